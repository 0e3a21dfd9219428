/*
 * Exposes calculation diagnostics for a calculation task by delegating each call to a newly
 * created CalPerformanceService. One method returns a byte array produced for the task, and the
 * other returns report data for the selected persons. Any exception propagates unchanged to the
 * caller.
 */
package kd.swc.hscs.mservice;

import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cal.tool.CalPerformanceService;
import kd.swc.hscs.mservice.api.ISalaryCalToolService;

/**
 * 薪酬核算工具服务类
 *
 */
public class SalaryCalToolService implements ISalaryCalToolService {

    @Override
    public byte[] getCalClass(Long calTaskId) throws Exception {
        CalPerformanceService calPerformanceService = new CalPerformanceService();
        return calPerformanceService.getCalClass(calTaskId);
    }

    @Override
    public Map<String, Object> getCalPerformanceReportData(Long calTaskId, List<Long> calPersonIdList) throws Exception {
        CalPerformanceService calPerformanceService = new CalPerformanceService();
        return calPerformanceService.calPerformanceReportData(calTaskId, calPersonIdList);
    }
    
}
