/*
 * Looks up a payroll task's cost dimension scheme and saves the allocation task and record rows
 * that start a cost allocation run. The lookup goes from the task to its payroll group version and
 * then to a cost mapping row. Each of the two save methods inserts one row and returns the id read
 * after the save.
 */
package kd.swc.hscs.business.costallot.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * 成本分摊明细生成帮助类
 */
public class CostCreateAllotDetailHelper {

    /**
     * 核算任务所属薪资核算组对应的人力成本维度方案
     */
    public static DynamicObject queryCostAdapterByCalTaskId(Long calTaskId) {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        QFilter filter = new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        // Only mapping rows for payroll groups whose source is this group version and whose status
        // is "C" match, and queryOne takes a single one.
        filter.and("source", "=", calTask.getLong("payrollgroupv.id")).and("status", "=", "C");
        DynamicObject costAdaptionMap = new SWCDataServiceHelper("pcs_costadaptionmap").queryOne("costadaption", filter.toArray());
        // Returns null when no mapping exists, so callers have to handle a missing scheme.
        return costAdaptionMap == null ? null : costAdaptionMap.getDynamicObject("costadaption");
    }

    /**
     * 保存成本分摊任务
     */
    public static Long saveCostAllocationInfo(Long calTaskId, Long costAdaptionId) {
        DynamicObject allotTask = new DynamicObject();
        allotTask.set("caltask", calTaskId);
        allotTask.set("costadaption", costAdaptionId);
        // New allocation tasks start with status "1".
        allotTask.set("costtaskstatus", "1");
        new SWCDataServiceHelper("pcs_allottask").save(allotTask);
        return allotTask.getLong("id");
    }

    /**
     * 保存成本分摊记录
     */
    public static Long saveCostRecordInfo(int count, String calTaskId, String type) {
        DynamicObject costRecord = new DynamicObject();
        // The task id arrives as a string and is parsed here, so a non-numeric value throws
        // NumberFormatException.
        costRecord.set("caltask", Long.valueOf(calTaskId));
        costRecord.set("count", (long) count);
        costRecord.set("type", type);
        costRecord.set("creator", RequestContext.get().getCurrUserId());
        costRecord.set("createtime", new Date());
        new SWCDataServiceHelper("pcs_costrecord").save(costRecord);
        return costRecord.getLong("id");
    }
}
