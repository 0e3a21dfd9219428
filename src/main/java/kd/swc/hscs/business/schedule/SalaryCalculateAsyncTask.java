/*
 * Calculates every uncalculated person of a task with the compiled rule and stores one result row
 * per person. The rule is compiled before the status changes, so a formula error leaves the task
 * status as it was. During the run the task is marked processing and each stored person moves to
 * status "2". At the end the task becomes calculated if any person has status "2", otherwise
 * uncalculated. With isSync, the stored rows are also copied into the caller's responseMap by
 * person id.
 */
package kd.swc.hscs.business.schedule;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hscs.business.cal.helper.SalaryCalHelper;

import org.codehaus.janino.SimpleCompiler;

/**
 * 核算任务下未计算人员的薪资核算
 */
public class SalaryCalculateAsyncTask {

    private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);

    public void execute(Long calTaskId, Long recordId, String calType, boolean resultCheck, boolean isSync,
            Map<Long, Map<String, Object>> responseMap) {
        SimpleCompiler compiler = SalaryCalHelper.compile(calTaskId);
        SalaryCalHelper.updateTaskStatus(calTaskId, CalPayrollTaskStateEnum.CALPROCESSING);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Only persons with status "1" are read, so a rerun skips those already calculated.
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("calstatus", "=", "1");
        for (DynamicObject calPerson : calPersonHelper.query("id,salaryfile.id,calstatus", filter.toArray())) {
            Long calPersonId = calPerson.getLong("id");
            Map<String, Object> values = SalaryCalHelper.calPerson(compiler, calTaskId, calPerson);
            // 校验数据：结果中有负数的人员不保存
            if (resultCheck && values.values().stream().anyMatch(value -> ((BigDecimal) value).signum() < 0)) {
                log.info("result check failed,calPersonId={},values={}", calPersonId, values);
                // Skipped persons keep status "1" and get no result row, so a later run tries them
                // again.
                continue;
            }
            DynamicObject calTable = new DynamicObject();
            calTable.set("caltask", calTaskId);
            calTable.set("calperson", calPersonId);
            calTable.set("calrecord", recordId);
            calTable.set("caltype", calType);
            // Each item number is used directly as a field name of the result row.
            values.forEach(calTable::set);
            calTableHelper.save(calTable);
            // The status changes only after the result row has been saved.
            calPerson.set("calstatus", "2");
            calPersonHelper.save(calPerson);
            if (isSync) {
                // The response copies the row's values at this point and adds the person id.
                Map<String, Object> response = new LinkedHashMap<>(calTable.getValues());
                response.put("calPersonId", calPersonId);
                responseMap.put(calPersonId, response);
            }
        }
        // A person counts as calculated if a result from this run or an earlier one set status
        // "2", so the task can end as CALED even after a run that stored nothing.
        SalaryCalHelper.updateTaskStatus(calTaskId, SalaryCalHelper.hasCalculatedPerson(calTaskId)
                ? CalPayrollTaskStateEnum.CALED : CalPayrollTaskStateEnum.UNCAL);
    }
}
