/*
 * Works out which salary files of a task's person list need refreshing, for all persons or for a
 * chosen subset. For each person it compares the stored file version with the version that
 * UpdateCalPersonHelper.getFileVidMap returns for its file: no version means delete, and a
 * different one means update. Files that could be added are looked up only when nothing is
 * selected. All three lists hold file ids, not person ids.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 比较核算名单与当前规则匹配的档案版本，得出需要添加、更新、删除的档案
 */
public class GetRefreshListHelper {

    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> selectIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // A null or empty selection means every person of the task.
        if (!SWCListUtils.isEmpty(selectIds)) {
            filter.and("id", "in", selectIds);
        }
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
                "id,salaryfile.id,salaryfilev.id", filter.toArray());
        Map<Long, Long> fileVidMap = UpdateCalPersonHelper.getFileVidMap(calTaskId,
                persons.stream().map(person -> person.getLong("salaryfile.id")).collect(Collectors.toList()));
        List<Long> updateFileIds = new ArrayList<>(10);
        List<Long> delFileIds = new ArrayList<>(10);
        for (DynamicObject person : persons) {
            Long fileId = person.getLong("salaryfile.id");
            Long vid = fileVidMap.get(fileId);
            // A file with no matching version under the current rule is listed for deletion.
            if (vid == null) {
                delFileIds.add(fileId);
            } else if (vid != person.getLong("salaryfilev.id")) {
                updateFileIds.add(fileId);
            }
        }
        // With a selection, only existing persons are checked, so nothing is proposed for adding.
        List<Long> addFileIds = SWCListUtils.isEmpty(selectIds) ? CalPersonHelper.getCouldAddPersonList(calTaskId) : new ArrayList<>(0);
        Map<String, Object> refreshIdMap = new HashMap<>(8);
        // An empty map signals no change; otherwise all three keys are present, even when some of
        // the lists are empty.
        if (addFileIds.isEmpty() && updateFileIds.isEmpty() && delFileIds.isEmpty()) {
            return refreshIdMap;
        }
        refreshIdMap.put("addFileIds", addFileIds);
        refreshIdMap.put("updateFileIds", updateFileIds);
        refreshIdMap.put("delFileIds", delFileIds);
        return refreshIdMap;
    }
}
