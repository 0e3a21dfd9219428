/*
 * Works out what a refresh of one calculation task's list must change, returned as one map with
 * three entries. getRefreshIdMap turns added files into file versions through
 * CalPersonHelper.getSalaryFileHisByRule. It turns updated files into a map from existing person
 * row id to the version chosen by getFileVidMap. It turns deleted files into the person row ids
 * found by queryPersons. Every lookup is filtered by the same calTaskId, so rows of other tasks
 * never enter the result.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 更新核算名单所需的档案版本与核算名单
 */
public class UpdateCalPersonHelper {

    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> addFileIds, List<Long> updateFileIds,
            List<Long> delFileIds) {
        Map<String, Object> refreshIdMap = new HashMap<>(4);
        // The list is copied into a HashSet first, so a file passed twice is looked up once.
        refreshIdMap.put("addVids", CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(addFileIds)));

        Map<Long, Long> fileVidMap = getFileVidMap(calTaskId, updateFileIds);
        Map<Long, Long> updatePersonVids = new HashMap<>(16);
        // A person whose file got no version by rule is left out of updatePersonVids, so its row
        // keeps its current version. Example: fileVidMap {11→21} with persons (5, file 11) and (6,
        // file 12) gives {5→21}.
        for (DynamicObject person : queryPersons(calTaskId, updateFileIds)) {
            Long vid = fileVidMap.get(person.getLong("salaryfile.id"));
            if (vid != null) {
                updatePersonVids.put(person.getLong("id"), vid);
            }
        }
        refreshIdMap.put("updatePersonVids", updatePersonVids);
        refreshIdMap.put("delPersonIds", queryPersons(calTaskId, delFileIds).stream()
                .map(person -> person.getLong("id")).collect(Collectors.toList()));
        return refreshIdMap;
    }

    /**
     * @return 薪酬档案id - 按规则匹配的档案版本id
     */
    public static Map<Long, Long> getFileVidMap(Long calTaskId, List<Long> fileIds) {
        List<Long> vids = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIds));
        // The chosen versions are read back only to get boid, the file each version belongs to, so
        // the map can be keyed by file id.
        DynamicObject[] salaryFileVs = new SWCDataServiceHelper("hsas_salaryfile").query("id,boid", new QFilter("id", "in", vids).toArray());
        Map<Long, Long> fileVidMap = new HashMap<>(16);
        for (DynamicObject salaryFileV : salaryFileVs) {
            // If two versions share one boid, the one read last overwrites the earlier entry.
            fileVidMap.put(salaryFileV.getLong("boid"), salaryFileV.getLong("id"));
        }
        return fileVidMap;
    }

    private static List<DynamicObject> queryPersons(Long calTaskId, List<Long> fileIds) {
        // Only rows of this task match, so the same file listed under another task is not touched.
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("salaryfile.id", "in", fileIds);
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,salaryfile.id", filter.toArray());
    }
}
