/*
 * Manages the payroll calculation person list of a calculation task: adding persons asynchronously
 * when a task is created or on request, adding them synchronously for API callers, refreshing the
 * list, and building a refresh list. The asynchronous entry points first take a per-task lock
 * through CalPersonHelper.tryLock and return its error text if that fails. Otherwise they capture
 * the caller's RequestContext and hand a job to a ThreadPools pool, then return null at once. The
 * job copies that context onto its thread and releases the lock in finally. The add paths share a
 * progress record in the "hsas" app cache, and the synchronous paths resolve salary file versions
 * before adding persons and return the resulting calculation person IDs.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.schedule.AddCalPersonAsyncTask;
import kd.swc.hscs.business.schedule.AddCalPersonForApiTask;
import kd.swc.hscs.business.schedule.GetRefreshListTask;
import kd.swc.hscs.business.schedule.RefreshCalPersonTask;
import kd.swc.hscs.business.schedule.helper.GetRefreshListHelper;
import kd.swc.hscs.business.schedule.helper.UpdateCalPersonHelper;
import kd.swc.hscs.mservice.api.ICalPersonService;

/**
 * 核算名单服务
 */
public class CalPersonService implements ICalPersonService {
    private static final Log log = LogFactory.getLog(CalPersonService.class);
    /**
     * A fixed pool of two threads shared by every instance, used only by addCalPersonForApi; with
     * more than two batches, the extra batches wait in its queue.
     */
    private static final ExecutorService addPersonExecutorService = ThreadPools.newExecutorService("apiAddCapPersonPool", 2);

    /**
     * 创建任务时添加人员，异步执行
     *
     * @param calTaskId
     * @return 错误信息，如果没有错误信息即为null
     */
    @Override
    public String addCalPersonWhenCreateTask(Long calTaskId) {

        // A non-empty result means the ADD lock for this task could not be taken, and the caller
        // gets that message with nothing scheduled; on success the lock is owned by the background
        // job, whose finally releases it.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if(SWCStringUtils.isNotEmpty(error)){
            return error;
        }
        log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
        // Returns as soon as the job is queued, so a null result means "scheduled", not
        // "finished".
        addCalPersonWhenCreateTask(calTaskId, null);
        log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    /**
     * Shared by both create-task entry points; the caller must already hold the ADD lock, because
     * the job below releases it unconditionally.
     */
    private String addCalPersonWhenCreateTask(Long calTaskId, Long trackerId){
        log.info("add calperson handle request start,calTaskId={}", calTaskId);

        // 为异步线程准备数据
        RequestContext ctx = RequestContext.get();
        // 添加人员传递参数
        final Map<String, Object> addpersonParams = new HashMap<String, Object>(16);
        // isExc false marks a normal add rather than the exception-person add, which selects the
        // OP_ADDCALPERSON release in the other add path.
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("isExc", Boolean.FALSE);

        // The progress record is cached before the job is dispatched, so a poller finds an entry
        // with status 0 and page size 500 even before the candidate files are known.
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setPageSize(500);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        // For task 123 the key is "cache_addperson_key_123"; addCalPerson reads the same key, so
        // both paths must keep this exact format.
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);

        // The request context is thread bound, so the context captured above is copied onto the
        // pool thread before any helper call.
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            log.info("asyncService.addPerson");
            try {
                // trackerId is null on the plain create-task path and set on the template path;
                // the candidate list drives the progress counts, e.g. 1,200 files gives total
                // 1,200 and remain 1,200.
                List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId, trackerId);
                progress.setFileIds(couldAddPersonList);
                progress.setTotal(couldAddPersonList.size());
                progress.setRemain(couldAddPersonList.size());
                // Put again after the counts and file IDs are set, so the cached entry carries
                // them and not just the initial status.
                SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);
                addpersonParams.put("fileIdList",couldAddPersonList);
                final AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                asyncService.execute(addpersonParams);
            } catch (Exception e) {
                log.error("添加人员报错", e);
                // Rethrown on the pool thread, so it does not reach the caller, which has already
                // returned null.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // Runs on success or failure, so a failed add still clears the task's operation
                // mark and the per-task lock.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                CalPersonHelper.releaseLock(calTaskId);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public String addCalPersonByTemplateWhenCreateTask(Long calTaskId, Long trackerId) {
        // Uses the same ADD lock as the other add methods, so a template add and a manual add
        // cannot run at the same time for one task.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if(SWCStringUtils.isNotEmpty(error)){
            return error;
        }
        log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
        // Passing trackerId makes the candidate list come from the template-driven lookup instead
        // of the plain one.
        addCalPersonWhenCreateTask(calTaskId, trackerId);
        log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public String addCalPerson(Long calTaskId, List<Long> fileIdList, Boolean isExc) {
        // Same lock contract as the create-task path: a message means another operation holds the
        // task and nothing is scheduled.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
        if(SWCStringUtils.isNotEmpty(error)){
            return error;
        }
        log.info("add calperson handle request start,calTaskId={}", calTaskId);

        // 为异步线程准备数据
        // 添加人员传递参数
        final Map<String, Object> addpersonParams = new HashMap<String, Object>(16);
        addpersonParams.put("calTaskId", calTaskId);
        // The map holds the caller's list itself, and the job later removes ineligible IDs from it
        // in place, so the task receives the pruned list and the list must be mutable.
        addpersonParams.put("fileIdList", fileIdList);
        addpersonParams.put("isExc", isExc);

        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);

            // Reads the record already cached under this task's key and only overrides the page
            // size; its total and success counts come from that existing record.
            CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
            progress.setPageSize(500);
            SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);

            final AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
            try {
                // Only normal adds are checked against the eligible candidates; exception adds
                // pass the list through unchanged.
                if(!isExc) {
                    List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId);
                    // Example: input [1,2,3] and eligible [1,3] give [2]; 2 is removed from the
                    // input list and recorded in the fail map with its message.
                    List<Long> unenableFiles = fileIdList.stream().filter(id -> !couldAddPersonList.contains(id)).collect(Collectors.toList());
                    if(unenableFiles.size() > 0){
                        fileIdList.removeAll(unenableFiles);
                    }
                    for(Long unenableFile : unenableFiles){
                        progress.getFailMap().put(unenableFile, ResManager.loadKDString("无符合添加条件的档案版本。", "ExcCalPersonF7List_1", "swc-hsas-formplugin"));
                    }

                    // Example: cached total 3, success 0 and one failure gives fail 1, finish 1,
                    // remain 2; finish is set from the fail count at this point.
                    progress.setFail(progress.getFailMap().size());
                    progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
                    progress.setFinish(progress.getFailMap().size());

                    SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);
                }
                // Executes with the pruned list, since addpersonParams holds the same list object.
                asyncService.execute(addpersonParams);
            } catch (Throwable e) {
                log.error("添加人员报错", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // Releases the operation key that matches the kind of add, exception or normal.
                if (isExc) {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                            CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey());
                } else {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                            CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                }
                // The lock is released before the add-person log is written, and the log is
                // written whether the add succeeded or failed.
                CalPersonHelper.releaseLock(calTaskId);
                //写添加人员日志
                AddCalPersonHelper.addAddPersonLog(calTaskId, isExc);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIdList, Boolean updateExistPerson) {

        // Sized to the input; it stays empty if the batches time out or an exception is caught
        // below.
        List<Long> personIdList = new ArrayList<Long>(fileIdList.size());

        log.info("taskId:{},fileIdList:{}", calTaskId, fileIdList);
        //已经有对应核算人员的档案
        Map<Long, Long> existPersonFileIdMap = AddCalPersonHelper.assembleExistFileIdList(calTaskId, fileIdList);
        log.info("existPersonFileIdMap:{}", existPersonFileIdMap);

        // With an empty file list and no update requested, nothing is added and only the existing
        // person IDs are returned.
        if (fileIdList.size() == 0 && !updateExistPerson) {
            return existPersonFileIdMap.keySet().stream().collect(Collectors.toList());
        }

        // Update mode: existing persons not yet calculated are deleted and their file IDs
        // re-appended to fileIdList so they are added afresh; calculated persons are left
        // untouched.
        if (existPersonFileIdMap.size() > 0 && updateExistPerson) {
            List<Long> waitDelPersonIdList = new ArrayList<Long>(existPersonFileIdMap.size());
            List<Long> uncalPerson = AddCalPersonHelper.getUncalPerson(existPersonFileIdMap.keySet());
            for (Map.Entry<Long, Long> entry : existPersonFileIdMap.entrySet()) {
                Long personId = entry.getKey();
                if (uncalPerson.contains(personId)) {
                    waitDelPersonIdList.add(personId);
                    //未计算的核算名单删除后重新添加
                    fileIdList.add(entry.getValue());
                }
            }
            //删除待更新的核算名单
            deleteExistPerson(calTaskId, waitDelPersonIdList);

        }
        //根据薪酬档案V查询规则
        List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIdList));
        log.info("salaryFileVidList:{}", salaryFileVidList);
        // The set removes duplicate file IDs before version lookup, and the versions are split
        // into batches of 500, e.g. 1,250 versions give batches of 500, 500 and 250.
        List<List<Long>> partitions = Lists.partition(salaryFileVidList, 500);
        log.info("addCalPersonForApi.partitions.size:{}", partitions.size());

        List<Future<List<Long>>> futureList = new ArrayList<>(partitions.size());

        // The latch is sized to the batch count and handed to every task; the await below reports
        // success only once it has reached zero.
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());

        List<AddCalPersonForApiTask> taskList = new ArrayList(partitions.size());
        for (List<Long> partition : partitions) {
            // The context is taken on the calling thread and passed into each task, because pool
            // threads do not carry it.
            AddCalPersonForApiTask task = new AddCalPersonForApiTask(countDownLatch, calTaskId, partition, RequestContext.get());
            taskList.add(task);
        }
        try {
            // invokeAll blocks until every task completes and returns futures in batch order; the
            // latch wait is then capped at 60 minutes, and a timeout returns the still-empty list.
            futureList.addAll(addPersonExecutorService.invokeAll(taskList));
            boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
            if (await) {
                dealCalPersonIdList(personIdList, futureList);
                return personIdList;
            }
        } catch (Exception exception) {
            // Any exception, including interruption, is only logged, and the method returns
            // whatever the list holds, possibly nothing.
            log.error("api 添加核算名单失败", exception);
        }
        return personIdList;
    }

    /**
     * 处理需要删除的核算名单
     *
     * @param calTaskId
     * @param waitDelPersonIdList
     */
    private void deleteExistPerson(Long calTaskId, List<Long> waitDelPersonIdList) {

        // Deletes the persons' rows, calculation marks, proration dates and cover data, then
        // recounts the task's persons last so the count reflects the deletions.
        AddCalPersonHelper personHelper = new AddCalPersonHelper();
        //删除核算名单
        personHelper.delCalPerson(waitDelPersonIdList);
        //删除核算标记
        personHelper.delCalPersonAndDelCalPersonMark(calTaskId, waitDelPersonIdList);
        //删除核算档案核算开始和结束日期
        personHelper.deleteProration(waitDelPersonIdList);
        //删除覆盖
        personHelper.cleanPersonCoverData(waitDelPersonIdList);
        //更新任务核算人数
        personHelper.updatePersonCount(calTaskId);

    }

    /**
     * 汇总各批次添加成功的核算名单ID
     *
     * @param personIdList
     * @param futureList
     */
    private void dealCalPersonIdList(List<Long> personIdList, List<Future<List<Long>>> futureList) {
        // A batch whose future fails is logged at info level and skipped, so the result holds IDs
        // only from successful batches, in batch order.
        futureList.forEach(future -> {
            try {
                personIdList.addAll(future.get());
            } catch (Exception exception) {
                log.info("dealCalPersonIdList Error:", exception);
            }
        });
    }

    @Override
    public String updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
                                  List<Long> updateFileIdList) {
        // Takes the UPDATE lock rather than ADD; as with the add paths, a message means nothing is
        // scheduled.
        String error = CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);
        if(SWCStringUtils.isNotEmpty(error)){
            return error;
        }
        log.info("refresh calperson handle request start,calTaskId={}", calTaskId);

        // 为异步线程准备数据
        final Map<String, Object> refreshPersonParams = new HashMap<String, Object>(16);
        // Put before the job runs; putAll below overwrites this entry if the helper's map also has
        // a "calTaskId" key.
        refreshPersonParams.put("calTaskId", calTaskId);

        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("UPDATE_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            try {
                // The add, update and delete ID map is built on the pool thread, so the caller is
                // not held up by that query.
                Map<String, Object> refreshListParams = UpdateCalPersonHelper.getRefreshIdMap(calTaskId, addFileIdList, updateFileIdList, delFileIdList);
                refreshPersonParams.putAll(refreshListParams);

                final RefreshCalPersonTask asyncService = new RefreshCalPersonTask();
                asyncService.execute(refreshPersonParams);
            } catch (Exception e) {
                log.error("更新人员报错", e);
            } finally {
                CalPersonHelper.releaseLock(calTaskId);
            }
        });
        log.info("refresh calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public String getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType) {
        // Takes no lock; the pool name includes the task ID, e.g.
        // "SALARYREFRESHPERSON_POOL_ASYNC123" for task 123.
        log.info("get calPersonRefreshList handle request start,calTaskId={}", calTaskId);

        // 为异步线程准备数据
        RequestContext ctx = RequestContext.get();

        ThreadPools.executeOnce("SALARYREFRESHPERSON_POOL_ASYNC" + calTaskId, () -> {
            try {
                RequestContext.copyAndSet(ctx);
                Map<String, Object> getRefreshListParams = GetRefreshListHelper.getRefreshIdMap(calTaskId, selectIds);
                // An empty map means there is nothing to refresh, so the job ends without running
                // the refresh task.
                if (getRefreshListParams.isEmpty()) {
                    return;
                }
                // Added after the helper's map, so these two values override any entries of the
                // same name from it.
                getRefreshListParams.put("refreshType", refreshType);
                getRefreshListParams.put("calTaskId", calTaskId);
                log.info("asyncService.addPerson");
                final GetRefreshListTask asyncService = new GetRefreshListTask();
                asyncService.execute(getRefreshListParams);
            } catch (Exception exception) {
                log.error("获取更新列表失败", exception);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public List<Long> addPerson(Long calTaskId, List<Long> fileIdList) {
        // Synchronous add: the caller waits for the batch add and gets back person IDs for the
        // given files.
        log.info("taskId:{},fileIdList:{}", calTaskId, fileIdList);
        //已经有对应核算人员的档案
        Map<Long, Long> existPersonFileIdMap = AddCalPersonHelper.assembleExistFileIdList(calTaskId, fileIdList);
        log.info("existPersonFileIdMap:{}", existPersonFileIdMap);
        // With an empty file list nothing is added, and the existing person IDs for the task are
        // returned.
        if (fileIdList.size() == 0) {
            return existPersonFileIdMap.keySet().stream().collect(Collectors.toList());
        }

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        //查询任务
        DynamicObject task = taskHelper.queryOriginalOne(getTaskSelectProp(), calTaskId);
        // The task is loaded with the fields in getTaskSelectProp, which include tasktype,
        // startdate and enddate used here.
        String taskType = task.getString("tasktype");

        // Task type "0" selects the exception path; any other value selects the rule-based path.
        Boolean isExc =  SWCStringUtils.equals("0", taskType )? Boolean.TRUE : Boolean.FALSE;

        List<Long> salaryFileVidList;
        // Exception path: eligible files are intersected with the input, and if none remain an
        // empty list is returned without adding anything.
        if (isExc){
            //获取可以添加的档案
            List<Long> validSalaryFileIdList = assembleValidSalaryFileId(calTaskId);
            //保留和传入数据一致的档案
            validSalaryFileIdList.removeIf(single -> !fileIdList.contains(single));

            if (SWCListUtils.isEmpty(validSalaryFileIdList)) {
                log.info("可添加的档案集合为空");
                return new ArrayList<>(0);
            }
            // Drops files held from calculation by the task end date, then picks one version per
            // remaining file inside the task period.
            validSalaryFileIdList = filterOnHold(task.getDate("enddate"), validSalaryFileIdList);
            salaryFileVidList = getEXCFileVids(task, validSalaryFileIdList);
        }else{
            CalPersonHelper.queryCalPayRollTask(calTaskId, RequestContext.get().getCurrUserId());
            log.info("matchSalaryFileVIdList.fileIdList:{}", fileIdList);
            // The rule-based path resolves versions from the deduplicated input through the task's
            // rules.
            salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIdList));
        }
        //添加核算人员
        CalAddPersonService service = new CalAddPersonService(task, salaryFileVidList, new HashMap<>(0), true);
        service.setExc(isExc);
        // The person count is refreshed afterwards, and the final query is by task and input file
        // IDs, so the result also includes persons that already existed for those files.
        service.batchAddCalPerson();
        // 更新核算任务上的人数
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
        //返回添加成功的
        return getCalPersonIdsByTaskAndSalaryFile(calTaskId, fileIdList);
    }

    /**
     * Returns one version ID per salary file: the latest-starting valid version that overlaps the
     * task period.
     */
    private List<Long> getEXCFileVids(DynamicObject taskDy, List<Long> validSalaryFileIdList) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");

        // 在职状态
        QFilter filter = new QFilter("boid", "in", validSalaryFileIdList);
        // The history version filter is added to the boid filter before the status and period
        // conditions are chained on.
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("paystatus", "=", "1");
        filter.and("salaryfile.status", "=", "C");
        filter.and(getDateFilter(taskDy.getDate("startdate"), taskDy.getDate("enddate")));

        Set<Long> fileIds = new HashSet<>(validSalaryFileIdList.size());
        List<Long> fileVids = new ArrayList<>(validSalaryFileIdList.size());
        // Rows are ordered by boid, then by start date descending, so the first row per boid is
        // the latest version; Set.add returns false for later rows. Example: a file with versions
        // starting in January and March, both overlapping, keeps the March version.
        try (DataSet dataSet = fileHelper.queryDataSet("getSalaryFileVid", "id,boid,bsed", filter.toArray(),"boid asc,bsed desc")){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                if (fileIds.add(row.getLong("boid"))){
                    fileVids.add(row.getLong("id"));
                }
            }
        }catch (Exception exception){
            log.error("getEXCFileVids error", exception);
            // Query failures are logged and rethrown wrapped, so addPerson stops before adding
            // anyone.
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        }
        return fileVids;
    }

    /**
     * Matches versions overlapping the period: starting on or before the end, and ending on or
     * after the start or having no end. For a March task, a version from Feb 15 with no end
     * matches, while one ending Feb 28 does not.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter bsledFilter = new QFilter("bsled",">=",startDate);
        QFilter filter = new QFilter("bsed","<=",endDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * 需要排除当前不可算的薪酬档案
     * 1、在停薪停发表中查询是否是不允许核算的情况
     * 如果不允许核算，计薪止日期在需要添加的核算任务中就要被排除
     *
     * @param taskEndDate   任务的止日期
     * @param fileIds      要添加的薪酬档案
     * @return
     */
    private List<Long> filterOnHold(Date taskEndDate, List<Long> fileIds) {
        // A set, so a file can be added and later removed as its hold records are read in order.
        Set<Long> retSalaryFileIdSet = new HashSet<>(fileIds.size());
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter filter = new QFilter("salaryfile.id", "in", fileIds);
        DynamicObjectCollection onHoldFileDyArr = onHoldFileHelper.queryOriginalCollection("salaryfile.id,status,startdate,isallowcal",
                filter.toArray(), "createtime asc");
        // With no hold records at all, the input list itself is returned unchanged.
        if (onHoldFileDyArr == null || onHoldFileDyArr.size() == 0) {
            return fileIds;
        }
        // Groups hold records by salary file, keeping their creation-time order within each group.
        Map<Long, List<DynamicObject>> onHoldMap = new HashMap<>(16);
        for (DynamicObject onHoldFileObj : onHoldFileDyArr) {
            Long salaryFileId = onHoldFileObj.getLong("salaryfile.id");
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            if (onHoldFileList == null) {
                onHoldFileList = new ArrayList<>(10);
            }
            onHoldFileList.add(onHoldFileObj);
            onHoldMap.put(salaryFileId, onHoldFileList);
        }
        // Files without any hold record are always kept.
        for (Long salaryFileId : fileIds) {
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            if (onHoldFileList == null || onHoldFileList.size() == 0) {
                retSalaryFileIdSet.add(salaryFileId);
                continue;
            }
            // 再判断最后状态
            for (DynamicObject onHoldFileObj : onHoldFileList) {
                // isallowcal "1" keeps the file whatever the record's status.
                String isAllowCal = onHoldFileObj.getString("isallowcal");
                if (SWCStringUtils.equals(isAllowCal, "1")) {
                    retSalaryFileIdSet.add(salaryFileId);
                    continue;
                }
                String status = onHoldFileObj.getString("status");

                if (SWCStringUtils.equals(status, " ") ||
                        SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                    retSalaryFileIdSet.add(salaryFileId);
                } else if (SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())) ||
                        SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                        || SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                    // A hold record without a start date leaves the file's current state
                    // unchanged, as do statuses not listed here.
                    Date startDate = onHoldFileObj.getDate("startdate");
                    if (startDate == null) {
                        continue;
                    }
                    //日期设置为当天的23:59:59
                    startDate = HandleProrationHelper.replaceDateTime(startDate, "23:59:59");
                    // Both dates are set to 23:59:59, so the comparison is by day only; a hold
                    // starting on the task's last day counts as not later and excludes the file.
                    taskEndDate =HandleProrationHelper.replaceDateTime(taskEndDate, "23:59:59");
                    // 停发起始日期与核算结束日期判断
                    if (startDate.getTime() > taskEndDate.getTime()){
                        //如果停发起始日期晚于核算结束日期的档案需要核算
                        retSalaryFileIdSet.add(salaryFileId);
                    }else{
                        //停发生效日期 <= 核算结束日期 不核算
                        retSalaryFileIdSet.remove(salaryFileId);
                    }
                }
            }
        }
        // Built from a hash set, so the input order is not preserved.
        return new ArrayList<>(retSalaryFileIdSet);
    }



    //获取可以添加的薪酬档案
    private List<Long> assembleValidSalaryFileId(Long calTaskId) {

        // Loads the task, then excludes files that already have persons in it by using a "not in"
        // on their IDs.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("payrollgroup.id,taskstatus,startdate,enddate", calTaskId);
        List<Long> fileIdsByTask = CalPersonHelper.getFileIdsByTask(calTaskId);

        List<QFilter> filterList = new ArrayList<>(10);

        QFilter fileIdsByTaskFilter = new QFilter("boid", "not in", fileIdsByTask);
        QFilter payrollGroupFilter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        // The current-version history filter is attached to the payroll group condition.
        BaseDataHisHelper.addHisCurrFilter(payrollGroupFilter);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
        // A null rule list yields a condition that can never match, so no files qualify; an empty
        // list adds no restriction; otherwise every rule is applied.
        if (authorizedDataRuleQFilter == null) {
            filterList.add(new QFilter("1", "=", 2));
        } else if (!authorizedDataRuleQFilter.isEmpty()) {
            filterList.addAll(authorizedDataRuleQFilter);
        }
        //非离职
        QFilter statusFilter = new QFilter("status", "=", "C");
        filterList.add(statusFilter);
        filterList.add(fileIdsByTaskFilter);
        filterList.add(payrollGroupFilter);

        helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only IDs are queried; an empty result gives a new empty list for the caller to filter.
        DynamicObjectCollection salaryFileObjs = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[0]));
        if (SWCListUtils.isEmpty(salaryFileObjs)){
            return new ArrayList<>(0);
        }else {
            return salaryFileObjs.stream().map(single -> single.getLong("id"))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the IDs of calculation persons in the task whose salary file is in the given list,
     * whether added now or earlier.
     */
    public List<Long> getCalPersonIdsByTaskAndSalaryFile(Long taskId, List<Long> salaryFileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{filter});

        return datas.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Field list for loading the task in addPerson; the same task object is passed on to
     * CalAddPersonService.
     */
    private String getTaskSelectProp(){
        return  "id,tasktype,startdate,enddate,calrulev.id,payrolldate,period,period.id,period.name,paydate,exratedate,calfrequency.id," +
                "calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id";
    }
}
