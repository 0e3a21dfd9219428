/*
 * Runs the compiled rule for the chosen persons of a task and returns one row per person without
 * saving anything. The rule is compiled once and reused for every person. Each row holds the
 * person id and the given calculation type, followed by the item results in rule order.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hscs.business.cal.helper.SalaryCalHelper;

import org.codehaus.janino.SimpleCompiler;

/**
 * 税前核算：只计算，不保存
 */
public class PreTaxCalService {

    public List<Map<String, Object>> salaryCal(Long calTaskId, List<Long> calPersonIdList, String calType) {
        SimpleCompiler compiler = SalaryCalHelper.compile(calTaskId);
        List<Map<String, Object>> rows = new ArrayList<>(calPersonIdList.size());
        // Rows follow the query order and leave out ids that are not in the task.
        for (DynamicObject calPerson : SalaryCalHelper.queryCalPersons(calTaskId, calPersonIdList)) {
            Map<String, Object> row = new LinkedHashMap<>(16);
            row.put("calPersonId", calPerson.getLong("id"));
            row.put("calType", calType);
            row.putAll(SalaryCalHelper.calPerson(compiler, calTaskId, calPerson));
            rows.add(row);
        }
        return rows;
    }
}
