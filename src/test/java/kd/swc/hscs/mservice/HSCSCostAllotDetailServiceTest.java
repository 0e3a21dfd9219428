/*
 * Checks cost allocation detail generation. generateAllotDetails validates each record map and
 * writes the outcome into that same map. Its overall result only reports whether the batch itself
 * was acceptable. Passing records lead to messages in MessageQueue carrying the calculation person
 * ids, and the tests read those in order. The failure helper reloads the fixture, breaks one piece
 * of data and returns the message, so each case in the validation test meets exactly one failed
 * check.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class HSCSCostAllotDetailServiceTest extends FixtureTest {

    /**
     * Salary files go into a mutable list. The record map itself is changed by the service, so it
     * is read after the call.
     */
    private static Map<String, Object> record(Object calTask, String strategy, Object... files) {
        Map<String, Object> record = new HashMap<>();
        record.put("caltask", calTask);
        record.put("strategy", strategy);
        record.put("salaryfiles", new ArrayList<>(Arrays.asList(files)));
        return record;
    }

    /**
     * The records are wrapped under the "data" key of the parameter map.
     */
    private static Map<String, Object> generate(List<Map<String, Object>> data) {
        Map<String, Object> param = new HashMap<>();
        param.put("data", data);
        return new HSCSCostAllotDetailService().generateAllotDetails(param);
    }

    private static Object message(Map<String, Object> record) {
        generate(Collections.singletonList(record));
        return record.get("message");
    }

    @Test
    public void generateAllotDetailsChecksEachRecordAndPublishesBatches() {
        Map<String, Object> passing = record(1001L, "1");
        passing.put("batchId", "x");
        Map<String, Object> noTask = record(null, "1");
        // The batch reports success even though one record failed, because each record carries its
        // own success and message.
        assertEquals(true, generate(Arrays.asList(passing, noTask)).get("success"));
        long allotTaskId = (Long) passing.get("costallottask");
        // After the call, the passing record holds only caltask, strategy, the created
        // costallottask and success. Its salaryfiles and batchId entries have been removed.
        assertEquals(new HashMap<String, Object>() {{
            put("caltask", 1001L); put("strategy", "1"); put("costallottask", allotTaskId); put("success", true);
        }}, passing);
        assertEquals("字段“caltask”必填。", noTask.get("message"));
        assertEquals(false, noTask.get("success"));
        // The first published message covers persons 3001 and 3002 and adaption 601. Its recordId
        // points to a new pcs_costrecord with count 2.
        Map<String, Object> message = (Map<String, Object>) MessageQueue.messages().get(0).get("message");
        assertEquals(Arrays.asList(3001L, 3002L), message.get("calPersonIdList"));
        assertEquals(601L, message.get("costAdaptionId"));
        assertEquals(row("pcs_costrecord", (Long) message.get("recordId")).getLong("count"), 2L);

        // A second run for the same task reuses the existing allocation task, so pcs_allottask
        // still has one row. Strategy "2" with file 2002 sends only person 3002.
        Map<String, Object> again = record(1001L, "2", 2002L);
        generate(Collections.singletonList(again));
        assertEquals(allotTaskId, again.get("costallottask"));
        assertEquals(1, EntityStore.query("pcs_allottask", null, null).size());
        assertEquals(Collections.singletonList(3002L), ((Map) MessageQueue.messages().get(1).get("message")).get("calPersonIdList"));

        // An empty data list fails the batch, and 1001 records are rejected with the size message.
        assertEquals(false, generate(new ArrayList<>()).get("success"));
        assertEquals("Data size over 1000!", generate(Collections.nCopies(1001, new HashMap<>())).get("message"));
    }

    @Test
    public void generateAllotDetailWithBlankBatchIdSendsTheGivenPersons() {
        // With a blank batchId, the given persons and record id 77 are sent as they are, and no
        // pcs_costrecord row is created.
        new HSCSCostAllotDetailService().generateAllotDetail(1001L, 77L, Arrays.asList(3002L), "1", new ArrayList<>(), "");
        Map<String, Object> message = (Map<String, Object>) MessageQueue.messages().get(0).get("message");
        assertEquals(Arrays.asList(3002L), message.get("calPersonIdList"));
        assertEquals(77L, message.get("recordId"));
        assertEquals(0, EntityStore.query("pcs_costrecord", null, null).size());
    }

    private String failure(Map<String, Object> record, Runnable change) throws Exception {
        loadFixture();
        change.run();
        return (String) message(record);
    }

    @Test
    public void validationChainNamesTheFirstFailedCheck() throws Exception {
        Runnable none = () -> { };
        // An empty string caltask and a null strategy both count as missing, and the message lists
        // both fields together. Strategy "2" needs salary files, and strategy "4" is unknown.
        assertEquals("字段“caltask、strategy”必填。", failure(record("", null), none));
        assertEquals("生成策略为“部分档案生成”，薪资档案必填。", failure(record(1001L, "2"), none));
        assertEquals("生成策略不存在。", failure(record(1001L, "4"), none));
        // Task 1009 does not exist. A taskstatus of "3" and a tasktype of "2" are each refused
        // with their own message.
        assertEquals("核算任务不存在。", failure(record(1009L, "1"), none));
        assertEquals("核算任务任务状态不能是“已创建、未计算、已废弃、处理中”。",
                failure(record(1001L, "1"), () -> set("hsas_calpayrolltask", 1001, "taskstatus", "3")));
        assertEquals("薪资核算任务的任务类型不能为“历史数据导入”。",
                failure(record(1001L, "1"), () -> set("hsas_calpayrolltask", 1001, "tasktype", "2")));
        // The post-calculation scheme must have its cost allocation switch on. An allocation task
        // with costtaskstatus "2" counts as still calculating.
        assertEquals("核算任务的核算场景关联的核算后处理方案需打开成本分摊开关。",
                failure(record(1001L, "1"), () -> set("hsas_payrollscene", 401, "schemeaftercal", new DynamicObject())));
        assertEquals("核算任务关联的成本分摊任务正在计算中，无法生成分摊明细。", failure(record(1001L, "1"), () -> {
            DynamicObject allotTask = new DynamicObject();
            allotTask.set("caltask", 1001L);
            allotTask.set("costtaskstatus", "2");
            EntityStore.save("pcs_allottask", allotTask);
        }));
        // An adaption map with status "B" leaves no cost dimension scheme. A rule with no item
        // marked iscostallot leaves nothing to allocate.
        assertEquals("核算任务所属薪资核算组没有对应的人力成本维度方案，无法生成分摊明细。",
                failure(record(1001L, "1"), () -> set("pcs_costadaptionmap", 501, "status", "B")));
        assertEquals("核算任务计算规则中无参与成本分摊的薪酬项目，无法生成分摊明细。", failure(record(1001L, "1"), () -> {
            DynamicObject rule = row("hsas_calrule", 301);
            rule.getDynamicObjectCollection("calruleitementry").get(0).set("iscostallot", false);
            EntityStore.save("hsas_calrule", rule);
        }));
        // A costallocation status of "0" means no allocation structure was generated. The next two
        // cases remove a rate in each direction: one deletes row 531, the other gives row 532 an
        // expiry equal to its start.
        assertEquals("核算任务没有生成分摊结构，无法生成分摊明细。",
                failure(record(1001L, "1"), () -> set("pcs_costallocation", 511, "costtaskstatus", "0")));
        assertEquals("在“T”汇率表中，未找到日期为2026-11-30“CNY”兑“USD”的汇率。",
                failure(record(1001L, "1"), () -> EntityStore.delete("bd_exrate", new QFilter("id", "=", 531).toArray())));
        assertEquals("在“T”汇率表中，未找到日期为2026-11-30“USD”兑“CNY”的汇率。",
                failure(record(1001L, "1"), () -> set("bd_exrate", 532, "expdate", row("bd_exrate", 532).get("effdate"))));
        // Moving both setup results to another hrorg leaves the task with no structure. Disabling
        // one of them is reported as an invalid structure.
        assertEquals("核算任务无对应的成本分摊结构。", failure(record(1001L, "1"), () -> {
            set("pcs_costsetuprst", 521, "hrorg", 9L);
            set("pcs_costsetuprst", 522, "hrorg", 9L);
        }));
        assertEquals("核算任务对应的成本分摊结构任务存在无效成本分摊结构。",
                failure(record(1001L, "1"), () -> set("pcs_costsetuprst", 522, "enable", "0")));
        // Strategy "3" needs an audited record not yet allocated, so marking both persons "B"
        // leaves none. A detail already saved for file 2002 leaves no eligible file under strategy
        // "2".
        assertEquals("核算任务下没有已审核且分摊状态不为已生成的核算记录，无法生成分摊明细。", failure(record(1001L, "3"), () -> {
            set("hsas_calperson", 3001, "allotstatus", "B");
            set("hsas_calperson", 3002, "allotstatus", "B");
        }));
        assertEquals("核算任务下没有符合条件的档案，无法生成分摊明细。", failure(record(1001L, "2", 2002L), () -> {
            DynamicObject detail = new DynamicObject();
            detail.set("caltask", 1001L);
            detail.set("salaryfile", 2002L);
            EntityStore.save("pcs_allotdetail", detail);
        }));
        // Unknown file 2099 is named in the message. File 2003 belongs to another task. When file
        // 2002 loses setup result 522, the message names it as lacking a structure.
        assertEquals("薪资档案不存在：“2099”。", failure(record(1001L, "2", 2001L, 2099L), none));
        assertEquals("薪资档案关联的核算名单的核算任务与当前传入的核算任务不一致：“2003”。", failure(record(1001L, "2", 2001L, 2003L), none));
        assertEquals("所选薪资档案“2002”未生成分摊结构，不能生成分摊明细。", failure(record(1001L, "2", 2001L, 2002L),
                () -> EntityStore.delete("pcs_costsetuprst", new QFilter("id", "=", 522).toArray())));
    }

    @Test
    public void salaryFilesAreParsedAsNumbers() {
        // Leading digits are parsed: "12abc" gives 12, while "abc" and an object that is not a
        // number give null.
        assertEquals(12L, HSCSCostAllotDetailService.getNumber("12abc"));
        assertNull(HSCSCostAllotDetailService.getNumber("abc"));
        assertNull(HSCSCostAllotDetailService.getNumber(new Object()));
        // The string "2001" is accepted, but "abc" becomes null, so the not-found message names
        // null.
        assertEquals("薪资档案不存在：“null”。", message(record(1001L, "2", "2001", "abc")));
        // 2002.7 is truncated to file 2002, and the record passes without a message.
        Map<String, Object> truncated = record(1001L, "2", 2002.7);
        assertNull(message(truncated));
        assertEquals(true, truncated.get("success"));
    }
}
