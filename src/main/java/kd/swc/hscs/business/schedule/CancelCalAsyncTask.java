/*
 * Undoes calculation for some persons of a task by deleting their result rows and setting them
 * back to uncalculated. Cancel type "2" takes every person that has a result row under the given
 * record; any other type uses the given person id list. If no calculated person remains
 * afterwards, the task status goes back to uncalculated.
 */
package kd.swc.hscs.business.schedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hscs.business.cal.helper.SalaryCalHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 取消核算：1-取消所选人员，2-取消核算记录下的全部人员
 */
public class CancelCalAsyncTask {

    public void execute(Map<String, Object> params) {
        Long calTaskId = MapUtils.getLong(params, "calTaskId");
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        if ("2".equals(MapUtils.getString(params, "cancelType"))) {
            filter.and("calrecord", "=", MapUtils.getLong(params, "calRecordId"));
            // The person ids are collected before the delete below, because afterwards the
            // record's rows are gone.
            calPersonIdList = Arrays.stream(calTableHelper.query("calperson", filter.toArray()))
                    .map(calTable -> calTable.getLong("calperson")).collect(Collectors.toList());
        } else {
            filter.and("calperson", "in", calPersonIdList);
        }
        // The delete uses the same filter as the query, so it targets the rows the ids came from.
        calTableHelper.deleteByFilter(filter.toArray());

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus", new QFilter("id", "in", calPersonIdList).toArray());
        for (DynamicObject calPerson : calPersons) {
            // Status "1" makes these persons eligible for the next SalaryCalculateAsyncTask run.
            calPerson.set("calstatus", "1");
        }
        calPersonHelper.save(calPersons);
        // Checked after the reset, so this batch's persons no longer count as calculated.
        if (!SalaryCalHelper.hasCalculatedPerson(calTaskId)) {
            SalaryCalHelper.updateTaskStatus(calTaskId, CalPayrollTaskStateEnum.UNCAL);
        }
    }
}
