/*
 * Checks HSCSService and SalaryCalToolService on task 1002, which has persons 3201 and 3202.
 * Results are read from hsas_caltable ordered by calperson, so index 0 is 3201 whenever both rows
 * exist. In the assertions, a person's calstatus is "1" before calculation and "2" after. The task
 * status is "4" while a calculated person remains and "2" when none does. Background calls are
 * followed by await().
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SalaryCalculationTest extends FixtureTest {

    private final HSCSService service = new HSCSService();

    private static List<DynamicObject> results() {
        return EntityStore.query("hsas_caltable", new QFilter("caltask", "=", 1002L).toArray(), "calperson asc");
    }

    private static String status() {
        return row("hsas_calpayrolltask", 1002).getString("taskstatus");
    }

    private static String calStatus(long calPersonId) {
        return row("hsas_calperson", calPersonId).getString("calstatus");
    }

    @Test
    public void calculateSavesResultsInTheBackground() throws Exception {
        // Runs type "1" for record 9001 without a result check. Both persons get rows tagged with
        // that record.
        service.calculate(1002L, 9001L, "1", false);
        await();
        List<DynamicObject> results = results();
        assertEquals(2, results.size());
        assertEquals(new BigDecimal("11000.00"), results.get(0).get("total"));
        assertEquals(new BigDecimal("800.06"), results.get(1).get("bonus"));
        assertEquals(9001L, results.get(1).getLong("calrecord"));
        assertEquals("2", calStatus(3202));
        assertEquals("4", status());
    }

    @Test
    public void resultCheckSkipsPersonsWithNegativeValues() throws Exception {
        // With result check on, the person whose values go negative (3202, whose net is negative
        // in the synchronous test) is not saved and stays "1".
        service.calculate(1002L, 9001L, "1", true);
        await();
        assertEquals(1, results().size());
        assertEquals("1", calStatus(3202));
        assertEquals("4", status());
        set("hsas_attdata", 4001, "value", new BigDecimal("100"));
        set("hsas_calperson", 3201, "calstatus", "1");
        EntityStore.delete("hsas_caltable", null);
        service.calculate(1002L, 9002L, "1", true);
        await();
        assertEquals(0, results().size());
        assertEquals("2", status());
    }

    @Test
    public void syncSalaryCalReturnsTheSavedRows() {
        // Returns one map per person, keyed by fields such as calPersonId and net. Its id matches
        // the saved row, so the synchronous run persists results too.
        List<Map<String, Object>> rows = service.syncSalaryCal(1002L, 9001L, "1");
        assertEquals(2, rows.size());
        Map<String, Object> row = rows.stream().filter(r -> r.get("calPersonId").equals(3202L)).findFirst().get();
        assertEquals(new BigDecimal("-313.41"), row.get("net"));
        assertEquals(row.get("id"), results().get(1).get("id"));
    }

    @Test
    public void cancelCalByPersonsAndByRecord() throws Exception {
        service.syncSalaryCal(1002L, 9001L, "1");
        // Type "1" cancels only the listed person. The task stays "4" because 3202 is still
        // calculated.
        service.cancelCal(1002L, 9001L, Arrays.asList(3201L), "1");
        await();
        assertEquals(Arrays.asList("1", "2", "4"), Arrays.asList(calStatus(3201), calStatus(3202), status()));
        service.syncSalaryCal(1002L, 9002L, "1");
        // Type "2" cancels by record, with a null person list. Only the 9002 row survives.
        // Cancelling 9002 then reverts both persons and sets the task to "2".
        service.cancelCal(1002L, 9001L, null, "2");
        await();
        assertEquals(9002L, results().get(0).getLong("calrecord"));
        assertEquals(1, results().size());
        service.cancelCal(1002L, 9002L, null, "2");
        await();
        assertEquals(Arrays.asList("1", "1", "2"), Arrays.asList(calStatus(3201), calStatus(3202), status()));
    }

    @Test
    public void salaryCalPreTaxSavesNothingAndMissingInputsAreZero() {
        EntityStore.delete("hsas_attdata", new QFilter("id", "=", 4001L).toArray());
        // An empty calType comes back as "preTaxCal". Missing attendance data counts as zero, and
        // nothing is saved or re-marked.
        List<Map<String, Object>> rows = service.salaryCalPreTax(1002L, Arrays.asList(3201L), "");
        assertEquals("preTaxCal", rows.get(0).get("calType"));
        assertEquals(new BigDecimal("0.00"), rows.get(0).get("total"));
        assertEquals(0, results().size());
        assertEquals("1", calStatus(3201));
    }

    @Test
    public void integrateAttDataReplacesTheInputs() {
        // Integrating batch 7001 for creator 8 leaves three attendance rows and marks the log
        // status "2" with count 2. A pre-tax run then shows the new base for 3202 without saving
        // anything.
        service.integrateAttData(7001L, 8L);
        assertEquals(3, EntityStore.query("hsas_attdata", null, null).size());
        assertEquals("2", row("hsas_attintegratelog", 7001).getString("status"));
        assertEquals(2L, row("hsas_attintegratelog", 7001).getLong("count"));
        assertEquals(new BigDecimal("9500.00"), service.salaryCalPreTax(1002L, Arrays.asList(3202L), "x").get(0).get("base"));
    }

    @Test
    public void aFormulaThatDoesNotCompileNamesItsItem() {
        DynamicObject rule = row("hsas_calrule", 301);
        // The fourth rule item gets a formula that cannot compile. The thrown KDBizException must
        // name that item, and the task is left at "2".
        rule.getDynamicObjectCollection("calruleitementry").get(3).set("formula", "total >");
        EntityStore.save("hsas_calrule", rule);
        try {
            service.syncSalaryCal(1002L, 9001L, "1");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("个税"));
        }
        assertEquals("2", status());
    }

    @Test
    public void calculationTools() throws Exception {
        SalaryCalToolService tool = new SalaryCalToolService();
        // The bytes start with the class-file header, and defining them in a fresh loader yields
        // class CalTask1002.
        byte[] bytes = tool.getCalClass(1002L);
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}, Arrays.copyOf(bytes, 4));
        Class<?> calClass = new ClassLoader() {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
        assertEquals("CalTask1002", calClass.getName());
        // The report counts 5 items and 2 persons and lists both persons, and it saves no results.
        Map<String, Object> report = tool.getCalPerformanceReportData(1002L, Arrays.asList(3201L, 3202L));
        assertEquals(Arrays.asList(5, 2), Arrays.asList(report.get("itemCount"), report.get("personCount")));
        assertEquals(2, ((List) report.get("persons")).size());
        assertEquals(0, results().size());
    }
}
