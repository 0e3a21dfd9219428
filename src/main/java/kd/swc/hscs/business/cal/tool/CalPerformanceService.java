package kd.swc.hscs.business.cal.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hscs.business.cal.helper.SalaryCalHelper;

import org.codehaus.janino.SimpleCompiler;

/**
 * 核算性能工具：核算类字节码与按人员计时的试算报告
 */
public class CalPerformanceService {

    public byte[] getCalClass(Long calTaskId) {
        // Each call compiles afresh, and the map lookup uses the same class name that compile
        // generated.
        return SalaryCalHelper.compile(calTaskId).getBytecodes().get(SalaryCalHelper.getCalClassName(calTaskId));
    }

    /**
     * Compiles the rule once, calculates each chosen person without saving and records each
     * person's milliseconds along with the total for the run.
     */
    public Map<String, Object> calPerformanceReportData(Long calTaskId, List<Long> calPersonIdList) {
        long start = System.currentTimeMillis();
        SimpleCompiler compiler = SalaryCalHelper.compile(calTaskId);
        List<Map<String, Object>> persons = new ArrayList<>(calPersonIdList.size());
        for (DynamicObject calPerson : SalaryCalHelper.queryCalPersons(calTaskId, calPersonIdList)) {
            // The per-person time covers the attendance query and the reflective call, but not the
            // compile.
            long personStart = System.currentTimeMillis();
            // The result is discarded; only the elapsed time is kept.
            SalaryCalHelper.calPerson(compiler, calTaskId, calPerson);
            Map<String, Object> person = new LinkedHashMap<>(2);
            person.put("calPersonId", calPerson.getLong("id"));
            person.put("millis", System.currentTimeMillis() - personStart);
            persons.add(person);
        }
        Map<String, Object> report = new LinkedHashMap<>(8);
        report.put("calTaskId", calTaskId);
        // itemCount reads the rule again, and this query runs before totalMillis is taken, so the
        // total includes it as well as the compile.
        report.put("itemCount", SalaryCalHelper.getCalRuleItems(calTaskId).size());
        report.put("personCount", persons.size());
        report.put("totalMillis", System.currentTimeMillis() - start);
        report.put("persons", persons);
        return report;
    }
}
