/*
 * Creates payroll-task persons from salary-file versions, skips files the task already holds, and
 * can write a proration period for each new person. batchAddCalPerson loads the versions and
 * collects the task's existing file ids. It then saves one person per new file and returns the new
 * person ids, while rejected files go into the caller's failMap. Outside API use it then folds its
 * counts into the shared progress entry in the "hsas" cache, which successive batches of the same
 * task update in turn.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 按薪酬档案版本添加核算名单
 */
public class CalAddPersonService {

    private final DynamicObject task;

    private final List<Long> salaryFileVidList;

    private final Map<Long, String> failMap;

    private final boolean isApi;

    /**
     * Stamped on every person this instance creates; it stays false unless setExc is called before
     * batchAddCalPerson.
     */
    private Boolean isExc = Boolean.FALSE;

    public CalAddPersonService(DynamicObject task, List<Long> salaryFileVidList, Map<Long, String> failMap, boolean isApi) {
        this.task = task;
        this.salaryFileVidList = salaryFileVidList;
        this.failMap = failMap;
        this.isApi = isApi;
    }

    public void setExc(Boolean isExc) {
        this.isExc = isExc;
    }

    public List<Long> batchAddCalPerson() {
        Long calTaskId = task.getLong("id");
        DynamicObject[] salaryFileVs = new SWCDataServiceHelper("hsas_salaryfile").query("id,boid,bsed,bsled",
                new QFilter("id", "in", salaryFileVidList).toArray());
        // Set.add returns false for a file that is already present. This also catches two versions
        // of one file inside the same batch, so the second version is reported as a duplicate.
        Set<Long> existFileIds = new HashSet<>(CalPersonHelper.getFileIdsByTask(calTaskId));
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> personIds = new ArrayList<>(salaryFileVs.length);
        for (DynamicObject salaryFileV : salaryFileVs) {
            Long fileId = salaryFileV.getLong("boid");
            if (!existFileIds.add(fileId)) {
                failMap.put(fileId, ResManager.loadKDString("档案已在核算名单中。", "CalAddPersonService_0", "swc-hscs-business"));
                continue;
            }
            DynamicObject person = new DynamicObject();
            person.set("caltask", calTaskId);
            person.set("salaryfile", fileId);
            person.set("salaryfilev", salaryFileV.getLong("id"));
            // New persons start uncalculated ("1"), which is the status that
            // SalaryCalculateAsyncTask picks up.
            person.set("calstatus", "1");
            person.set("isexc", isExc);
            personHelper.save(person);
            // The id is read after save, so it is the id the save gave the new person.
            personIds.add(person.getLong("id"));
            if (task.getBoolean("ishandleproration")) {
                saveProration(task, person.getLong("id"), salaryFileV);
            }
        }
        // API callers pass isApi true and get no progress update, so they need no cache entry.
        if (!isApi) {
            updateProgress(calTaskId, personIds.size());
        }
        return personIds;
    }

    /**
     * 核算期间与档案版本生效期间的交集
     */
    public static void saveProration(DynamicObject task, Long personId, DynamicObject salaryFileV) {
        Date startDate = task.getDate("startdate");
        Date endDate = task.getDate("enddate");
        Date bsed = salaryFileV.getDate("bsed");
        Date bsled = salaryFileV.getDate("bsled");
        DynamicObject proration = new DynamicObject();
        proration.set("calperson", personId);
        // The start is the later of the task start and the version start. For a task from 1 Jan to
        // 31 Jan and a version from 10 Jan, the start is 10 Jan.
        proration.set("startdate", bsed.after(startDate) ? bsed : startDate);
        // A null bsled means an open-ended version, so the task end is used. A version ending 20
        // Jan gives 20 Jan.
        proration.set("enddate", bsled != null && bsled.before(endDate) ? bsled : endDate);
        new SWCDataServiceHelper("hsas_calpersonproration").save(proration);
    }

    /**
     * Fail is the size of the merged fail map, so a file that a later batch reports again is
     * counted once. Finish and remain are derived from it: total 100, success 60 and fail 5 give
     * finish 65 and remain 35.
     */
    private void updateProgress(Long calTaskId, int success) {
        String key = String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId);
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(key, CalPersonAddProgressInfo.class);
        progress.setSuccess(progress.getSuccess() + success);
        progress.getFailMap().putAll(failMap);
        progress.setFail(progress.getFailMap().size());
        progress.setFinish(progress.getSuccess() + progress.getFail());
        progress.setRemain(progress.getTotal() - progress.getFinish());
        SWCAppCache.get("hsas").put(key, progress);
    }
}
