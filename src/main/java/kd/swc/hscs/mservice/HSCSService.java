/*
 * Exposes the payroll service entry points, each handing its work to a business-layer class.
 * Calculation and cancellation capture the caller's RequestContext, queue a task on a named thread
 * pool and return at once. The worker thread reinstalls that context before running the task.
 * Pre-tax calculation, synchronous pay calculation and attendance integration run on the calling
 * thread and return directly. The asynchronous calculate path and syncSalaryCal both drive
 * SalaryCalculateAsyncTask, differing in the boolean flags and in whether a result map is read
 * back.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.attintegrate.AttIntegrateService;
import kd.swc.hscs.business.cal.service.PreTaxCalService;
import kd.swc.hscs.business.schedule.CancelCalAsyncTask;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;
import kd.swc.hscs.mservice.api.IHSCSService;

/**
 * 薪资管理工程服务类
 *
 */
public class HSCSService implements IHSCSService {

    private static final Log log = LogFactory.getLog(HSCSService.class);

    /**
     * 薪资核算
     *
     * @param calTaskId  [薪酬核算任务id]
     * @param recordId   [薪酬核算列表id]
     * @param calType    [核算类型]
     * @param resultCheck[校验数据]
     */
    @Override
    public void calculate(final Long calTaskId, final Long recordId, String calType, boolean resultCheck) {
    	  log.info("async calculate request start,calTaskId={},recordId={}", calTaskId,recordId);
          // Read on the calling thread before the hand-off, so the lambda can install a copy of
          // the same user and trace context on the pooled worker through copyAndSet.
          final RequestContext ctx = RequestContext.get();
          ThreadPools.executeOnce("SALARYCAL_POOL_ASYNC",
                  () -> {
                      RequestContext.copyAndSet(ctx);
                      log.info("asyncService.execute,tranceId= {}",ctx.getTraceId());
                      SalaryCalculateAsyncTask asyncService = new SalaryCalculateAsyncTask();
                      // Passes false and a fresh map that nothing reads afterwards, so per-person
                      // results are not collected here; syncSalaryCal passes true and returns its
                      // map's contents.
                      asyncService.execute(calTaskId,recordId, calType, resultCheck,false ,new HashMap<>());
                  });
          // Logged right after submission, so it marks that the request was queued, not that the
          // calculation finished.
          log.info("async calculate request end,calTaskId={},recordId={}",calTaskId,recordId);
    }

    /**
     * 取消核算
     *
     * @param calTaskId       [核算任务id]
     * @param calRecordId     [核算列表id]
     * @param calPersonIdList [核算人员idList]
     * @param cancelType      [取消类型]
     */
    @Override
    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        log.info("async cancel cal request start,calTaskId={},calRecordId={}", calTaskId, calRecordId);
        // The map is the only input CancelCalAsyncTask receives, so all four arguments travel
        // under these keys; the initial capacity of 5 leaves room for them.
        Map<String, Object> params = new HashMap(5);
        params.put("calTaskId", calTaskId);
        params.put("calPersonIdList", calPersonIdList);
        params.put("calRecordId", calRecordId);
        params.put("cancelType", cancelType);
        final RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("CANCELCAL_POOL_ASYNC",
                () -> {
                    RequestContext.copyAndSet(ctx);
                    log.info("cancel Cal,traceId={}",ctx.getTraceId());
                    CancelCalAsyncTask asyncService = new CancelCalAsyncTask();
                    asyncService.execute(params);
                });
        log.info("async cancel cal request end,calTaskId={},calRecordId = {}", calTaskId, calRecordId);
    }

	/**
	 * 税前核算工具服务
	 *
	 * @param calType         核算类型,为空时默认为preTaxCal
	 */
	@Override
	public List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> calPersonIdList, String calType) {
		PreTaxCalService preTaxCalService = new PreTaxCalService();
		// For example, a null or empty calType becomes "preTaxCal", and any other value is passed
		// to salaryCal unchanged.
		if (SWCStringUtils.isEmpty(calType)) { //默认为preTaxCal
			calType = "preTaxCal";
		}
		return preTaxCalService.salaryCal(calTaskId, calPersonIdList, calType);
	}

	/**
	 * 薪酬算发薪核算
	 * 薪酬算发薪核算,同步发起发薪核算任务,并返回发薪数据
	 * @param calTaskId       核算任务id
	 * @param recordId        核算记录id
	 * @param calType         核算类型
	 */
	@Override
	public List<Map<String, Object>> syncSalaryCal(Long calTaskId, Long recordId, String calType) {
		log.info("syncSalaryCal start,calTaskId={},recordId={},calType={}", calTaskId, recordId, calType);
		// 返回值[key-calPersonId,value-当前行核算结果]
		Map<Long, Map<String, Object>> responseMap= new HashMap<>(16);
		// 发起发薪核算
		SalaryCalculateAsyncTask salaryCalculateAsyncTask = new SalaryCalculateAsyncTask();
		// Runs on the calling thread, so this call blocks until the task returns; resultCheck is
		// fixed to false, and the task is given responseMap to fill.
		salaryCalculateAsyncTask.execute(calTaskId, recordId, calType, false, true, responseMap);
		// Only the map's values are returned, and because responseMap is a HashMap, the list order
		// does not follow the order of persons in the task.
		log.info("syncSalaryCal end,calTaskId={},recordId={},calType={}", calTaskId, recordId, calType);
		// 返回发薪数据
		return responseMap.values().stream().collect(Collectors.toList());
	}

    @Override
    public void integrateAttData(Long batchLogId, Long creatorId) {
        // Runs synchronously: the service is built for this one batch log and creator, and
        // integrate() is called straight away.
        new AttIntegrateService(batchLogId,creatorId).integrate();
    }

}
