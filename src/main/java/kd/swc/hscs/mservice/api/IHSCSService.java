/*
 * Declares the salary calculation entry points: background calculation and its cancellation, a
 * pre-tax trial and a synchronous run that return result rows, and attendance data integration.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 薪资管理工程服务接口
 */
public interface IHSCSService {

    void calculate(Long calTaskId, Long recordId, String calType, boolean resultCheck);

    void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType);

    List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> calPersonIdList, String calType);

    List<Map<String, Object>> syncSalaryCal(Long calTaskId, Long recordId, String calType);

    void integrateAttData(Long batchLogId, Long creatorId);
}
