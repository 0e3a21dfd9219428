/*
 * Copies the entries of one attendance batch log into the task's attendance data, one row per file
 * and item, and then marks the log done. Each entry first deletes any existing row with the same
 * task, file and item, so re-running a batch or applying a later one overwrites values instead of
 * duplicating them. The log's status becomes "2" and its count becomes the number of entries only
 * after every entry is saved.
 */
package kd.swc.hscs.business.attintegrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 集成考勤系统交来的数据到核算任务的考勤数据
 */
public class AttIntegrateService {

    private final Long batchLogId;

    private final Long creatorId;

    public AttIntegrateService(Long batchLogId, Long creatorId) {
        this.batchLogId = batchLogId;
        this.creatorId = creatorId;
    }

    public void integrate() {
        SWCDataServiceHelper batchLogHelper = new SWCDataServiceHelper("hsas_attintegratelog");
        SWCDataServiceHelper attDataHelper = new SWCDataServiceHelper("hsas_attdata");
        DynamicObject batchLog = batchLogHelper.queryOne(batchLogId);
        Long calTaskId = batchLog.getLong("caltask.id");
        DynamicObjectCollection entries = batchLog.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            Long salaryFileId = entry.getLong("salaryfile.id");
            QFilter filter = new QFilter("caltask", "=", calTaskId).and("salaryfile", "=", salaryFileId)
                    .and("item", "=", entry.getString("item"));
            // Deleting before inserting keeps at most one value per task, file and item, and the
            // new row records which batch log supplied it.
            attDataHelper.deleteByFilter(filter.toArray());
            DynamicObject attData = new DynamicObject();
            attData.set("caltask", calTaskId);
            attData.set("salaryfile", salaryFileId);
            attData.set("item", entry.getString("item"));
            attData.set("value", entry.getBigDecimal("value"));
            attData.set("batchlog", batchLogId);
            attData.set("creator", creatorId);
            attDataHelper.save(attData);
        }
        batchLog.set("status", "2");
        // The count is the entry total, including entries that only overwrote earlier values.
        batchLog.set("count", (long) entries.size());
        batchLogHelper.save(batchLog);
    }
}
