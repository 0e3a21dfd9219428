// Stand-in for the payroll base library's person helper: task locks and the rules that pick salary file versions.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class CalPersonHelper {
    private static final Map<Long, CalPersonLockEnum> LOCKS = new ConcurrentHashMap<>();

    /** Null when the task was free and is now locked, else a message naming the operation that holds it. */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lock) {
        CalPersonLockEnum holder = LOCKS.putIfAbsent(calTaskId, lock);
        return holder == null ? null : String.format("核算任务正在执行“%s”操作，请稍后再试。", holder.getName());
    }

    public static void releaseLock(Long calTaskId) {
        LOCKS.remove(calTaskId);
    }

    public static List<Long> getFileIdsByTask(Long calTaskId) {
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("salaryfile.id",
                new QFilter("caltask", "=", calTaskId).toArray());
        return Arrays.stream(persons).map(person -> person.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    public static List<Long> getSalaryFileHisByRule(Long calTaskId, Set<Long> fileIds) {
        return new ArrayList<>(newestVersions(calTaskId, fileIds).values());
    }

    public static List<Long> getCouldAddPersonList(Long calTaskId) {
        return getCouldAddPersonList(calTaskId, null);
    }

    public static List<Long> getCouldAddPersonList(Long calTaskId, Long trackerId) {
        DynamicObject task = queryCalPayRollTask(calTaskId, 0L);
        QFilter filter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "=", "C").and("id", "not in", getFileIdsByTask(calTaskId));
        if (trackerId != null) {
            DynamicObject tracker = new SWCDataServiceHelper("hsas_calpersontracker").queryOne(trackerId);
            filter.and("id", "in", tracker.get("salaryfiles"));
        }
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id", filter.toArray());
        return new ArrayList<>(newestVersions(calTaskId,
                Arrays.stream(files).map(file -> file.getLong("id")).collect(Collectors.toSet())).keySet());
    }

    public static DynamicObject queryCalPayRollTask(Long calTaskId, long userId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /** File id to its newest valid, payable version that overlaps the task period. */
    private static Map<Long, Long> newestVersions(Long calTaskId, Collection<Long> fileIds) {
        DynamicObject task = queryCalPayRollTask(calTaskId, 0L);
        QFilter filter = new QFilter("boid", "in", fileIds);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus()).and("paystatus", "=", "1");
        filter.and("bsed", "<=", task.getDate("enddate"))
                .and(new QFilter("bsled", ">=", task.getDate("startdate")).or(QFilter.isNull("bsled")));
        Map<Long, Long> versions = new LinkedHashMap<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid",
                filter.toArray(), "boid asc,bsed desc")) {
            versions.putIfAbsent(version.getLong("boid"), version.getLong("id"));
        }
        return versions;
    }
}
