/*
 * Validates requests to generate cost-allocation details for payroll calculation tasks and then
 * starts generation by saving task records and sending batched messages. generateAllotDetail fills
 * a parameter map from its arguments and goes straight to generateAllotDetailCore without any
 * checks. generateAllotDetails runs each input record through doVerifyAndSave, which calls
 * checkMustInput and then checkValue. Each check writes success/message into the record and
 * returns false on the first failure, and only a record that passes every check reaches the core.
 * Checks share data through the record map: checkCostAdaptorExists stores "costadaption", which
 * checkRateExists and checkCalTaskCostSetup read later, so their order matters. exrateMap caches
 * exchange rates for the life of the service instance.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.util.CostAllotUtils;
import kd.swc.hscs.mservice.api.IHSCSCostAllotDetailService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HSCSCostAllotDetailService implements IHSCSCostAllotDetailService {

    private static final Log LOGGER = LogFactory.getLog(HSCSCostAllotDetailService.class);

    /**
     * Maximum number of calculation person ids per message; Lists.partition splits 25000 ids into
     * batches of 10000, 10000 and 5000.
     */
    private static final int BATCH_SIZE = 10000;
    
    /**
     * Result keys written both to the top-level map and to each record; both names are also in
     * RESERVE_FIELDS, so they survive filtering.
     */
    private static final String KEY_SUCCESS = "success";
    
    private static final String KEY_MESSAGE = "message";
    
    // 返回结果中保留的字段
    private static Set<String> RESERVE_FIELDS = new HashSet<>(
            Arrays.asList("caltask", "strategy", "costallottask", KEY_SUCCESS, KEY_MESSAGE));

    /**
     * Accepted strategy codes. In this class "2" restricts to the given salary files and "3"
     * excludes calculation persons whose allotstatus is B. "1" adds no filter, so every
     * calculation person of the task is used.
     */
    private static Set<String> STRATEGIES = new HashSet<>(Arrays.asList("1", "2", "3"));
    
    /**
     * Fields checked by checkMustInput; their order here sets the order of names in the
     * missing-field message.
     */
    private static List<String> MUST_INPUT_FIELDS = new ArrayList<>(Arrays.asList("caltask", "strategy"));
    
    /**
     * Rate cache keyed by currency pair, rate table and date, filled by getExrate. Only found
     * rates are stored and nothing is ever removed, so entries last as long as this service
     * instance.
     */
    private Map<String, ExchangeRateInfo> exrateMap = new HashMap<>(16);

    @Override
    public void generateAllotDetail(Long calTaskId, Long recordId, List<Long> calPersonIdList, String strategy,
            List<Long> salaryFileList, String batchId) {

        // Uses the same keys that generateAllotDetailCore reads. This path does no validation, and
        // the caller's calPersonIdList and recordId are used as given unless batchId is non-blank.
        Map<String, Object> param = new HashMap<>(16);
        param.put("caltask", calTaskId);
        param.put("recordId", recordId);
        param.put("batchId", batchId);
        param.put("strategy", strategy);
        param.put("calPersonIdList", calPersonIdList);
        param.put("salaryfiles", salaryFileList);

        generateAllotDetailCore(param);

    }

    /**
     * Expects "caltask" and "strategy" in the map. It also needs "calPersonIdList" whenever
     * batchId is blank, because the list is partitioned without a null check.
     */
    private void generateAllotDetailCore(Map<String, Object> param) {

        Long calTaskId = MapUtils.getLong(param, "caltask");
        Long recordId = MapUtils.getLong(param, "recordId");
        String batchId = MapUtils.getString(param, "batchId");
        String strategy = MapUtils.getString(param, "strategy");
        List<Long> calPersonIdList = (List<Long>)param.get("calPersonIdList");
        List<Long> salaryFileList = (List<Long>)param.get("salaryfiles");

        // A non-blank batchId means the caller's person list and record id are replaced. The
        // people are re-queried by strategy, and a new cost record is saved with their count.
        // Records from generateAllotDetails always take this branch because doVerifyAndSave sets
        // the trace id as batchId.
        if (StringUtils.isNotBlank(batchId)) {
            DynamicObject[] calPersonArr = queryCalPersonIdsByCalTaskId(calTaskId, salaryFileList, strategy);
            // 重新获取计算档案Id
            calPersonIdList = Arrays.stream(calPersonArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // 保存成本分摊记录
            recordId = CostCreateAllotDetailHelper.saveCostRecordInfo(calPersonArr.length, String.valueOf(calTaskId), "1");
        }
        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-1");

        // costAdapterObj is dereferenced below only when no allocation task exists yet, but it is
        // also passed to every batch message.
        DynamicObject costAdapterObj = CostCreateAllotDetailHelper.queryCostAdapterByCalTaskId(calTaskId);

        // 保存成本分摊任务
        Long costAllotDyId = null;
        // Reuses the existing pcs_allottask row for this calculation task, so repeated calls do
        // not create a second task; a new one is saved only when none is found.
        QFilter taskFilter = new QFilter("caltask", "=", calTaskId);
        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject allotTask = allotTaskHelper.queryOne("id", new QFilter[] {taskFilter});
        if (allotTask != null) {
            costAllotDyId = allotTask.getLong("id");
        } else {
            costAllotDyId = CostCreateAllotDetailHelper.saveCostAllocationInfo(calTaskId, costAdapterObj.getLong("id"));
        }
        // Written back into the map so that, on the generateAllotDetails path, the returned record
        // shows which allocation task was used; costallottask is a reserved field.
        param.put("costallottask", costAllotDyId);

        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-2");

        // 分批发送成本分摊消息
        List<List<Long>> subList = Lists.partition(calPersonIdList, BATCH_SIZE);
        for (List<Long> batchList : subList) {
            CostAllotUtils.sendBatchCostAllotMessage(calTaskId, costAllotDyId, recordId, strategy, costAdapterObj,
                batchList, calPersonIdList.size(), salaryFileList, batchId);
        }
        LOGGER.info("HSCSCostAllotDetailService generateAllotDetailCore 1-3");


    }

    /**
     * 生成分摊明细入口
     *
     * @param param
     *            入参，格式如下： { data:[{caltask:1001, strategy:'1/2/3', salaryfiles:[1100, 13200]}] }
     * @return 原入参，data列表中每条记录的success为true或false，为false时message字段说明错误
     */
    @Override
    public Map<String, Object> generateAllotDetails(Map<String, Object> param) {
        // A null request returns null rather than a map with an error message.
        if (null == param) {
            return null;
        }

        // Top-level success only reflects the two size checks below. Failures of individual
        // records are reported inside each record, so this stays TRUE even when every record
        // fails.
        param.put(KEY_SUCCESS, Boolean.TRUE);
        List<Map<String, Object>> data = (List)param.get("data");
        if (CollectionUtils.isEmpty(data)) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Input param is Empty!");
            return param;
        }
        // Requests are capped at 1000 records; 1001 records reject the whole request and process
        // none of them.
        if (data.size() > 1000) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Data size over 1000!");
            return param;
        }

        // Records are processed one by one. doVerifyAndSave catches exceptions itself, so a
        // failing record does not stop the following ones.
        for (Map<String, Object> rec : data) {
            doVerifyAndSave(rec);
        }

        return param;
    }

    private void doVerifyAndSave(Map<String, Object> record) {
        // An empty record is left untouched: it gets no success flag and is not filtered.
        if (MapUtils.isEmpty(record)) {
            return;
        }

        try {
            // 执行过程的默认处理
            record.put(KEY_SUCCESS, Boolean.TRUE);

            // checkMustInput runs first so that checkValue can rely on caltask and strategy being
            // present. The && stops at the first failure, so only that failure's message is kept.
            if (checkMustInput(record) && checkValue(record)) {
                // Setting batchId sends the core into its re-query branch, which recomputes the
                // people and saves a new cost record.
                record.put("batchId", RequestContext.get().getTraceId());

                // Strategies other than "2" clear the file list, so the core and its messages are
                // not limited to any files the caller passed.
                if (!"2".equals(MapUtils.getString(record, "strategy"))) {
                    record.put("salaryfiles", Collections.emptyList());
                }
                generateAllotDetailCore(record);
            }

        } catch (Exception exp) {
            // Any exception during checks or generation is logged with its stack trace, while the
            // record only gets a generic message.
            LOGGER.error("Execution Failure.", exp);
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, "Execution failure!");
        }
        // Runs on success and failure alike. It strips working keys such as salaryfiles, batchId,
        // recordId and costadaption, so only RESERVE_FIELDS entries are returned.
        filterParamRetentionFields(record);
    }

    /**
     * 必填检查
     */
    private boolean checkMustInput(Map<String, Object> record) {
        // Collects every missing field rather than stopping at the first; with both missing the
        // message lists "caltask、strategy".
        boolean isPass = true;
        List<String> notPassFields = new ArrayList<>(2);
        for (String field : MUST_INPUT_FIELDS) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                notPassFields.add(field);
            }
        }
        if (!isPass) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(
                            ResManager.loadKDString("字段“{0}”必填。", "HSCSCostAllotDetailService_0", "swc-hscs-mservice", new Object[0]),
                            notPassFields.stream().collect(Collectors.joining("、"))));
            return false;
        } else {
            // 生成明细选“2.部分档案生成”，档案为必填。
            List<Long> salaryFiles = getLongList((List<Object>)record.get("salaryfiles"));
            if ("2".equals(MapUtils.getString(record, "strategy")) && CollectionUtils.isEmpty(salaryFiles)) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, ResManager.loadKDString("生成策略为“部分档案生成”，薪资档案必填。",
                        "HSCSCostAllotDetailService_1", "swc-hscs-mservice", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 数据合法性校验
     */
    private boolean checkValue(Map<String, Object> record) {
        // The strategy check needs no database access and runs first. checkSalaryFiles runs only
        // after the calculation-task checks have passed.
        return checkStrategy(record) && checkCalTask(record) && checkSalaryFiles(record);
    }

    /**
     * 核算任务数据校验
     */
    private boolean checkCalTask(Map<String, Object> record) {
        Long calTaskId = MapUtils.getLong(record, "caltask");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task is loaded once here and handed to every dependent check, which read its fields
        // rather than re-querying it.
        DynamicObject calTask = helper.queryOne(calTaskId);

        if (SWCObjectUtils.isEmpty(calTask)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务不存在。", "HSCSCostAllotDetailService_2", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // Tasks in any of these four states cannot yield details; the set is rebuilt on each call.
        Set<String> invalidStatus = new HashSet<>(Arrays.asList(CalPayrollTaskStateEnum.CREATE.getCode(),
                CalPayrollTaskStateEnum.UNCAL.getCode(), CalPayrollTaskStateEnum.DISUSED.getCode(),
                CalPayrollTaskStateEnum.CALPROCESSING.getCode()));
        if (invalidStatus.contains(calTask.getString("taskstatus"))) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务任务状态不能是“已创建、未计算、已废弃、处理中”。",
                            "HSCSCostAllotDetailService_4", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // 历史数据导入的核算任务不能生成成本分摊明细
        if ("2".equals(calTask.getString("tasktype"))) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("薪资核算任务的任务类型不能为“历史数据导入”。",
                            "HSCSCostAllotDetailService_19", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // 开关未打开
        if (!checkCostAllotOpen(record, calTask)) {
            return false;
        }

        // 正在分摊的不能入参
        if (!checkCalculating(record, calTask)) {
            return false;
        }

        if (!checkCostAdaptorExists(record, calTask)) {
            return false;
        }

        if (!checkSalaryItemIsAllot(record, calTask)) {
            return false;
        }

        if (!checkStructExists(record, calTask)) {
            return false;
        }

        if (!checkRateExists(record, calTask)) {
            return false;
        }

        if (!checkCalTaskCostSetup(record, calTask)) {
            return false;
        }

        if (!checkCalPerson(record, calTask)) {
            return false;
        }

        return true;
    }

    /**
     * 生成策略数据校验
     */
    private boolean checkStrategy(Map<String, Object> record) {
        // MapUtils.getString converts the value with toString, so an Integer 2 passes as "2". Null
        // or any other code fails.
        if (!STRATEGIES.contains(MapUtils.getString(record, "strategy"))) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("生成策略不存在。", "HSCSCostAllotDetailService_6", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 薪资档案数据校验
     */
    private boolean checkSalaryFiles(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>)record.get("salaryfiles"));
        // Only strategy "2" with files is checked here. checkMustInput has already rejected "2"
        // without files, so other strategies always pass.
        if ("2".equals(MapUtils.getString(record, "strategy")) && !CollectionUtils.isEmpty(salaryFileIds)) {
            // Checks that the files exist, then that they belong to this task, then that they have
            // cost setup; the first failure's message is kept.
            return checkSalaryFileExists(record) && checkSalaryFileCalTask(record)
                    && checkCostSetupExists(record);
        }
        return true;
    }

    /**
     * 核算场景关联的核算后处理方案是否已打开成本分摊开关（hsas_payrollscene）
     */
    private boolean checkCostAllotOpen(Map<String, Object> record, DynamicObject calTask) {
        // The scene is looked up by the task's scene version id. The flag is read from the
        // after-calculation scheme linked to it, and a missing scene is treated the same as a
        // false flag.
        Long payrollSceneVid = calTask.getLong("payrollscenev.id");
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        DynamicObject payrollScene = sceneHelper.queryOne("schemeaftercal.costallot", payrollSceneVid);
        if (SWCObjectUtils.isEmpty(payrollScene) || !payrollScene.getBoolean("schemeaftercal.costallot")) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务的核算场景关联的核算后处理方案需打开成本分摊开关。",
                            "HSCSCostAllotDetailService_3", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 核算任务关联的成本分摊任务状态不能是"正在计算"
     */
    private boolean checkCalculating(Map<String, Object> record, DynamicObject calTask) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        // A task can have several allocation tasks; any one with costtaskstatus "2" blocks
        // generation.
        DynamicObject[] allotTasks = costAllocationHelper.query("id,caltask,costtaskstatus",
                new QFilter[] {new QFilter("caltask.id", "=", calTask.getLong("id"))});
        for (DynamicObject allotTask : allotTasks) {
            if ("2".equals(allotTask.getString("costtaskstatus"))) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE,
                        ResManager.loadKDString("核算任务关联的成本分摊任务正在计算中，无法生成分摊明细。",
                        "HSCSCostAllotDetailService_10", "swc-hscs-mservice", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断薪资核算组
     * 是否有和人力成本维度方案建立
     * 直接生效的配置的映射数据
     */
    private boolean checkCostAdaptorExists(Map<String, Object> record, DynamicObject calTask) {
        Long payrollGroupVid = calTask.getLong("payrollgroupv.id");
        SWCDataServiceHelper costAdaptionMapHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        DynamicObject[] costAdaptionMaps = costAdaptionMapHelper.query("costadaption,source",
                new QFilter[] {new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                        new QFilter("source", "=", payrollGroupVid), new QFilter("status", "=", "C")});
        // Only map entries for the payroll group version with status "C" count, and only the first
        // returned entry is used. It fails when there is none or when that entry has no dimension
        // scheme.
        if (SWCArrayUtils.isEmpty(costAdaptionMaps)
                || SWCObjectUtils.isEmpty(costAdaptionMaps[0].getDynamicObject("costadaption"))) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务所属薪资核算组没有对应的人力成本维度方案，无法生成分摊明细。",
                            "HSCSCostAllotDetailService_11", "swc-hscs-mservice", new Object[0]));
            return false;
        }
        // Stored for the rate and cost-setup checks that follow; filterParamRetentionFields
        // removes it before the record is returned.
        record.put("costadaption", costAdaptionMaps[0].getDynamicObject("costadaption"));

        return true;
    }

    /**
     * 判断核算任务的薪资项目是否参与成本分摊（hsas_calrule）
     */
    private boolean checkSalaryItemIsAllot(Map<String, Object> record, DynamicObject calTask) {
        Long calRuleVid = calTask.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        // Loads the calculation rule by version id and succeeds on the first item entry marked
        // iscostallot. A rule with no entries, or no rule, fails.
        DynamicObject[] calRuleHisObjs =
                calRuleHisHelper.query("fid,salaryitem,iscostallot", new QFilter[] {new QFilter("id", "=", calRuleVid)});
        for (DynamicObject calRuleHis : calRuleHisObjs) {
            DynamicObjectCollection calRuleItemEntryColl = calRuleHis.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject calRuleItemEntry : calRuleItemEntryColl) {
                if (calRuleItemEntry.getBoolean("iscostallot")) {
                    return true;
                }
            }
        }
        record.put(KEY_SUCCESS, Boolean.FALSE);
        record.put(KEY_MESSAGE,
                ResManager.loadKDString("核算任务计算规则中无参与成本分摊的薪酬项目，无法生成分摊明细。",
                        "HSCSCostAllotDetailService_12", "swc-hscs-mservice", new Object[0]));
        return false;
    }

    /**
     * 是否已创建核算任务对应的成本分摊结构
     */
    private boolean checkStructExists(Map<String, Object> record, DynamicObject calTask) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Only one allocation structure row is read, and it must have costtaskstatus "1"; a
        // missing row fails the same way.
        DynamicObject costAllocation = costAllocationHelper.queryOne("costtaskstatus,id,caltask",
                new QFilter[] {new QFilter("caltask.id", "=", calTask.getLong("id"))});
        if (!SWCObjectUtils.isEmpty(costAllocation)
                && SWCStringUtils.equals("1", costAllocation.getString("costtaskstatus"))) {
            return true;
        }
        record.put(KEY_SUCCESS, Boolean.FALSE);
        record.put(KEY_MESSAGE,
                ResManager.loadKDString("核算任务没有生成分摊结构，无法生成分摊明细。",
                        "HSCSCostAllotDetailService_13", "swc-hscs-mservice", new Object[0]));
        return false;
    }

    /**
     * 汇率是否存在
     */
    private boolean checkRateExists(Map<String, Object> record, DynamicObject calTask) {
        // 成本维度方案的币别
        DynamicObject costAdaption = (DynamicObject)record.get("costadaption");
        String currencyId = costAdaption.getString("currency.id");
        String currencyName = costAdaption.getString("currency.name");
        // 薪资核算组的汇率表与币别
        long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
        String exrateTableName = calTask.getString("payrollgroupv.exratetable.name");
        long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        String calCurrencyName = calTask.getString("payrollgroupv.currency.name");
        Date exrateDate = calTask.getDate("exratedate");
        String exrateDateStr = SWCDateTimeUtils.format(exrateDate, "yyyy-MM-dd");

        // Rates are required in both directions, calculation currency to cost currency and back.
        // Each failure uses the same message with the currency names swapped. When the two
        // currencies are equal, getExrate returns rate 1 without any lookup.
        ExchangeRateInfo calCurrency2CostCurrencyRate = getExrate(calCurrencyId, Long.valueOf(currencyId), exrateDate, exrateTableId);
        if (calCurrency2CostCurrencyRate == null) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。",
                            "HSCSCostAllotDetailService_14", "swc-hscs-mservice", new Object[0]),
                            exrateTableName, exrateDateStr, calCurrencyName,
                            currencyName));
            return false;
        }
        ExchangeRateInfo costCurrency2CalCurrencyRate = getExrate(Long.valueOf(currencyId), calCurrencyId, exrateDate, exrateTableId);
        if (costCurrency2CalCurrencyRate == null) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。",
                            "HSCSCostAllotDetailService_14", "swc-hscs-mservice", new Object[0]),
                            exrateTableName,
                        exrateDateStr,
                        currencyName,
                        calCurrencyName));
            return false;
        }

        return true;
    }

    /**
     * 核算任务是否存在分摊结构且均为有效
     */
    private boolean checkCalTaskCostSetup(Map<String, Object> record, DynamicObject calTask) {
        // Structures are matched on calculation task, on belongperiod equal to the task's payroll
        // date and on hrorg equal to the dimension scheme's creating org. At least one must exist,
        // and any row with enable "0" fails the task.
        QFilter qFilter = new QFilter("caltask.id", "=", calTask.getLong("id"));
        Date payrollDate = calTask.getDate("payrolldate");
        DynamicObject costAdaption = (DynamicObject)record.get("costadaption");
        Long orgId = costAdaption.getLong("createorg.id");
        qFilter.and(new QFilter("belongperiod", "=", payrollDate));
        qFilter.and(new QFilter("hrorg.id", "=", orgId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetuprst");
        DynamicObject[] costSetupRstArr = helper.query("caltask.id, enable", new QFilter[] {qFilter});
        if (SWCArrayUtils.isEmpty(costSetupRstArr)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务无对应的成本分摊结构。",
                            "HSCSCostAllotDetailService_15", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        for (DynamicObject costSetupRst : costSetupRstArr) {
            if ("0".equals(costSetupRst.getString("enable"))) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE,
                        ResManager.loadKDString("核算任务对应的成本分摊结构任务存在无效成本分摊结构。",
                                "HSCSCostAllotDetailService_16", "swc-hscs-mservice", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 核算任务是否存在符合条件的核算名单（hsas_calperson）
     */
    private boolean checkCalPerson(Map<String, Object> record, DynamicObject calTask) {
        // This sees the caller's original salaryfiles because doVerifyAndSave clears them only
        // after the checks. queryCalPersonIdsByCalTaskId uses them only for strategy "2".
        List<Long> salaryFileIds = getLongList((List<Object>)record.get("salaryfiles"));
        String strategy = MapUtils.getString(record, "strategy");
        Long calTaskId = calTask.getLong("id");
        DynamicObject[] calPersonArr = queryCalPersonIdsByCalTaskId(calTaskId, salaryFileIds, strategy);
        if (SWCArrayUtils.isEmpty(calPersonArr)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    ResManager.loadKDString("核算任务下没有已审核且分摊状态不为已生成的核算记录，无法生成分摊明细。",
                    "HSCSCostAllotDetailService_17", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        // Removes files that already have details for this task. For example, people on files {11,
        // 12, 13} with existing details for {11, 12} leave 13 and pass, while details for all
        // three fail. The remaining list is only used for this decision and is not passed on.
        List<Long> calSalaryFileIds = Arrays.stream(calPersonArr).map(dy -> dy.getLong("salaryfile.id")).collect(Collectors.toList());
        Set<Long> existsSalaryFileIds = Sets.newHashSet(getExistSalaryFileIds(calTaskId));
        calSalaryFileIds.removeIf(id -> existsSalaryFileIds.contains(id));
        if (CollectionUtils.isEmpty(calSalaryFileIds)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("核算任务下没有符合条件的档案，无法生成分摊明细。",
                    "HSCSCostAllotDetailService_18", "swc-hscs-mservice", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 薪资档案是否存在
     */
    private boolean checkSalaryFileExists(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>)record.get("salaryfiles"));

        // Every requested id missing from hsas_salaryfile is listed. A duplicated missing id
        // appears twice, and an unparseable input element appears as "null".
        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);
        SWCDataServiceHelper sfHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = sfHelper.query("id", new QFilter[] {sfFilter});
        Set<Long> salaryFileIdsInDB =
            Arrays.stream(salaryFiles).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        List<Long> notExistsList = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!salaryFileIdsInDB.contains(salaryFileId)) {
                notExistsList.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(notExistsList)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("薪资档案不存在：“{0}”。",
                            "HSCSCostAllotDetailService_7", "swc-hscs-mservice", new Object[0]),
                            notExistsList.stream()
                                .map(item -> String.valueOf(item))
                                .collect(Collectors.joining("、"))));
            return false;
        }

        return true;
    }

    /**
     * 对应薪资档案下的计算档案，核算任务与当前传入的核算任务一致（hsas_calperson）
     */
    private boolean checkSalaryFileCalTask(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>)record.get("salaryfiles"));
        Long calTaskId = MapUtils.getLong(record, "caltask");

        SWCDataServiceHelper cpHelper = new SWCDataServiceHelper("hsas_calperson");
        // A file passes only if some calculation person of this task references it; files that
        // exist but belong to other tasks are listed as invalid.
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        calPersonFilter.and("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] calPersons = cpHelper.query("salaryfile.id", new QFilter[] {calPersonFilter});
        Set<Long> correctSalaryFileIds =
            Arrays.stream(calPersons).map(dy -> dy.getLong("salaryfile.id")).collect(Collectors.toSet());
        List<Long> invalidIds = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!correctSalaryFileIds.contains(salaryFileId)) {
                invalidIds.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(invalidIds)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“{0}”。",
                            "HSCSCostAllotDetailService_8", "swc-hscs-mservice", new Object[0]),
                            invalidIds.stream()
                                .map(item -> String.valueOf(item))
                                .collect(Collectors.joining("、"))));
            return false;
        }

        return true;
    }
    
    /**
     * 已传入薪资档案是否有已生成的成本分摊结构（pcs_costsetuprst）
     */
    private boolean checkCostSetupExists(Map<String, Object> record) {
        List<Long> salaryFileIds = getLongList((List<Object>)record.get("salaryfiles"));
        Long calTaskId = MapUtils.getLong(record, "caltask");
        
        // 查询所选档案在核算任务下的成本分摊结构
        DynamicObject[] costSetupArr = queryCostSetUpArr(calTaskId, salaryFileIds);
        Set<Long> costSetupSalaryFileIds =
            Arrays.stream(costSetupArr).map(dy -> dy.getLong("salaryfile.id")).collect(Collectors.toSet());
        List<Long> unGenerateIds = new ArrayList<>(10);
        for (Long salaryFileId : salaryFileIds) {
            if (!costSetupSalaryFileIds.contains(salaryFileId)) {
                unGenerateIds.add(salaryFileId);
            }
        }
        if (CollectionUtils.isNotEmpty(unGenerateIds)) {
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE,
                    MessageFormat.format(ResManager.loadKDString("所选薪资档案“{0}”未生成分摊结构，不能生成分摊明细。",
                            "HSCSCostAllotDetailService_9", "swc-hscs-mservice", new Object[0]),
                            unGenerateIds.stream()
                                .map(item -> String.valueOf(item))
                                .collect(Collectors.joining("、"))));
            return false;
        }

        return true;
    }

    /**
     * 返回计算档案成本结构信息
     */
    private DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryfileList) {
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("salaryfile.id", "in", salaryfileList));
        return costSetupRstHelper.query("caltask,salaryfile", new QFilter[] {calTaskFilter});
    }

    /**
     * 过滤掉非保留字段，用于返回
     */
    private void filterParamRetentionFields(Map<String, Object> record) {
        // Removal goes through the iterator because removing from the map while looping over its
        // entry set would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, Object>> iterator = record.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (!RESERVE_FIELDS.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取汇率
     */
    private ExchangeRateInfo getExrate(Long oriCurId, Long targetCurId,
        Date exrateDate, Long exrateTableId) {

        // 原币币别与目标币别一样时，汇率默认为1
        if (oriCurId.equals(targetCurId)) {
            ExchangeRateInfo exchangeRateInfo = new ExchangeRateInfo();
            exchangeRateInfo.setExchangeRate(BigDecimal.ONE);
            return exchangeRateInfo;
        }

        // For example, currencies 1 and 7 with rate table 5 give "exrate_1_7_5_" followed by the date as yyyyMMdd.
        String exrateKey =
                String.format("exrate_%d_%d_%d_%s", oriCurId, targetCurId, exrateTableId, SWCDateTimeUtils.format(exrateDate, "yyyyMMdd"));
        // Failed lookups are not cached, so a missing rate is requested from ExchangeRateHelper
        // again on every later call with the same key.
        ExchangeRateInfo exchangeRateInfo = exrateMap.get(exrateKey);
        if (exchangeRateInfo == null) {
            // A helper exception is logged with its message only and then handled like a missing
            // rate, so the caller reports "rate not found" rather than an error.
            try {
                exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exrateTableId, exrateDate);
            } catch (Exception e) {
                LOGGER.error("获取汇率失败：{}", e.getMessage());
            }
            // A result without a rate value counts as missing and is not stored.
            if (exchangeRateInfo == null || exchangeRateInfo.getExchangeRate() == null) {
                return null;
            }
            exrateMap.put(exrateKey, exchangeRateInfo);
        }

        return exchangeRateInfo;
    }

    /**
     * 根据生成策略查询符合条件的计算档案
     */
    private DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileList, String strategy) {

        // Strategy "2" with an empty or null list adds no file filter and so returns every person
        // of the task, as strategy "1" does.
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);

        // 部分档案生成
        if ("2".equals(strategy) && !CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }

        // 排除分摊状态为B的计算档案
        if (SWCStringUtils.equals("3", strategy)) {
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        return calPersonHelper.query("id,caltask.id,salaryfile.id", new QFilter[] {calPersonFilter});
    }

    /**
     * Returns one entry per pcs_allotdetail row, so a file with several detail rows appears
     * several times; checkCalPerson turns the list into a set.
     */
    private List<Long> getExistSalaryFileIds(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[] {taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            salaryFileList.add(dynamicObject.getLong("salaryfile.id"));
        }
        return salaryFileList;
    }

    /**
     * Returns null, not an empty list, for null or empty input, so callers must treat null as "no
     * files". An element that cannot be read as a number becomes a null entry rather than being
     * dropped.
     */
    private List<Long> getLongList(List<Object> objects) {
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        List<Long> longList = new ArrayList<>(objects.size());
        for (Object obj : objects) {
            Number answer = getNumber(obj);
            Long value;
            if (answer == null) {
                value = null;
            } else {
                // Non-Long numbers are truncated by longValue, so a Double 1100.7 becomes 1100.
                value = answer instanceof Long ? (Long)answer : answer.longValue();
            }
            longList.add(value);
        }
        return longList;
    }

    /**
     * Numbers are returned unchanged. Strings go through the default-locale NumberFormat, which
     * reads the longest leading number, so "13200" gives 13200 and "12abc" gives 12. Text with no
     * leading number, or any other type, gives null.
     */
    public static Number getNumber(Object value) {
        if (value != null) {
            if (value instanceof Number) {
                return (Number)value;
            } else if (value instanceof String) {
                try {
                    return NumberFormat.getInstance().parse((String)value);
                } catch (ParseException e) {
                    return null;
                }
            }
        }

        return null;
    }

}
