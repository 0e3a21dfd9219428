/*
 * Turns a payroll task's calculation rule into Java source, compiles it with Janino and runs it
 * once per person. compile builds one class named "CalTask" plus the task id, with a static
 * cal(Map) method that holds one double local per salary item in rule order, so a formula can use
 * the numbers of the items above it. calPerson loads the person's attendance data as the input
 * map, invokes cal by reflection through the compiler's class loader and rounds each result. The
 * remaining methods query persons and set the task status that the calculation services share.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.SimpleCompiler;

/**
 * 将核算任务的计算规则编译为一个核算类：每个薪酬项目一行，按规则中的顺序计算
 */
public class SalaryCalHelper {

    private static final int FIRST_ITEM_LINE = 4;

    public static String getCalClassName(Long calTaskId) {
        return "CalTask" + calTaskId;
    }

    public static DynamicObjectCollection getCalRuleItems(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").queryOne(task.getLong("calrulev.id"));
        return calRule.getDynamicObjectCollection("calruleitementry");
    }

    public static SimpleCompiler compile(Long calTaskId) {
        DynamicObjectCollection items = getCalRuleItems(calTaskId);
        StringBuilder source = new StringBuilder("public class ").append(getCalClassName(calTaskId))
                .append(" {\npublic static java.util.Map cal(java.util.Map $in) {\njava.util.Map $out = new java.util.LinkedHashMap();\n");
        for (DynamicObject item : items) {
            String number = item.getString("salaryitem.number");
            String formula = item.getString("formula");
            // 无公式的项目取人员的输入值，没有输入时为0
            if (!StringUtils.isNotBlank(formula)) {
                // The item number serves both as the map key and as the local variable name, so it
                // has to be a valid Java identifier.
                formula = String.format("$in.containsKey(\"%1$s\") ? ((Number) $in.get(\"%1$s\")).doubleValue() : 0", number);
            }
            // Each item becomes "double N = formula; $out.put("N", Double.valueOf(N));", so a
            // later formula sees earlier items as plain doubles.
            source.append(String.format("double %1$s = %2$s; $out.put(\"%1$s\", Double.valueOf(%1$s));\n", number, formula));
        }
        source.append("return $out;\n}\n}\n");
        SimpleCompiler compiler = new SimpleCompiler();
        try {
            compiler.cook(source.toString());
        } catch (CompileException e) {
            int index = e.getLocation() == null ? -1 : e.getLocation().getLineNumber() - FIRST_ITEM_LINE;
            String itemName = index >= 0 && index < items.size() ? items.get(index).getString("salaryitem.name") : "";
            throw new KDBizException(e, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("薪酬项目“{0}”的计算公式有误：{1}",
                    "SalaryCalHelper_0", "swc-hscs-business"), itemName, e.getMessage())));
        }
        return compiler;
    }

    /**
     * @return 薪酬项目编码 - 计算结果（2位小数，四舍五入）
     */
    public static Map<String, Object> calPerson(SimpleCompiler compiler, Long calTaskId, DynamicObject calPerson) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("salaryfile", "=", calPerson.getLong("salaryfile.id"));
        Map<String, Object> input = new HashMap<>(16);
        // The input is keyed by attendance item, and the values stay BigDecimal, which the default
        // formula reads through Number.doubleValue.
        for (DynamicObject attData : new SWCDataServiceHelper("hsas_attdata").query("item,value", filter.toArray())) {
            input.put(attData.getString("item"), attData.getBigDecimal("value"));
        }
        Map<String, Double> output;
        try {
            // The class is loaded by its task-based name from this compiler's loader, so the
            // compiler passed in must come from compile for the same task id.
            output = (Map<String, Double>) compiler.getClassLoader().loadClass(getCalClassName(calTaskId))
                    .getMethod("cal", Map.class).invoke(null, input);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
        Map<String, Object> values = new LinkedHashMap<>(output.size());
        // BigDecimal.valueOf goes through Double.toString, so 10.005 rounds half up to 10.01
        // instead of carrying the binary error. The LinkedHashMap keeps rule order.
        output.forEach((number, value) -> values.put(number, BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)));
        return values;
    }

    public static DynamicObject[] queryCalPersons(Long calTaskId, List<Long> calPersonIdList) {
        // The task filter drops any given id that does not belong to this task.
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("id", "in", calPersonIdList);
        return new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile.id", filter.toArray());
    }

    public static boolean hasCalculatedPerson(Long calTaskId) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("calstatus", "=", "2");
        // True as soon as one person of the task has status "2".
        return new SWCDataServiceHelper("hsas_calperson").queryOne("id", filter.toArray()) != null;
    }

    public static void updateTaskStatus(Long calTaskId, CalPayrollTaskStateEnum state) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        task.set("taskstatus", state.getCode());
        taskHelper.save(task);
    }
}
