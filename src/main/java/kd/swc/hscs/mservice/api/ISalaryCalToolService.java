/*
 * Declares tools that return a task's generated calculation class as bytes and report data for
 * chosen persons.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 薪酬核算工具服务接口
 */
public interface ISalaryCalToolService {

    byte[] getCalClass(Long calTaskId) throws Exception;

    Map<String, Object> getCalPerformanceReportData(Long calTaskId, List<Long> calPersonIdList) throws Exception;
}
