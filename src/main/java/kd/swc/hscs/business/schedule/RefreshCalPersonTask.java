/*
 * Applies a refresh of a task's person list in three steps: it deletes removed persons with their
 * dependent rows, points updated persons at new file versions, then adds new versions as persons.
 * The params carry the removed person ids, a map from person id to new file version id, and the
 * version ids to add. The task's person count is updated last, so it reflects all three steps.
 * Proration rows are touched only when the task has proration handling switched on.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

import org.apache.commons.collections.MapUtils;

/**
 * 更新核算名单：删除、切换档案版本、添加
 */
public class RefreshCalPersonTask {

    public void execute(Map<String, Object> params) {
        Long calTaskId = MapUtils.getLong(params, "calTaskId");
        List<Long> delPersonIds = (List<Long>) params.get("delPersonIds");
        AddCalPersonHelper personHelper = new AddCalPersonHelper();
        // The four deletes share one id list and remove the person rows, their result rows, their
        // proration rows and their cover data.
        personHelper.delCalPerson(delPersonIds);
        personHelper.delCalPersonAndDelCalPersonMark(calTaskId, delPersonIds);
        personHelper.deleteProration(delPersonIds);
        personHelper.cleanPersonCoverData(delPersonIds);

        DynamicObject task = CalPersonHelper.queryCalPayRollTask(calTaskId, RequestContext.get().getCurrUserId());
        boolean isHandleProration = task.getBoolean("ishandleproration");
        Map<Long, Long> updatePersonVids = (Map<Long, Long>) params.get("updatePersonVids");
        if (isHandleProration) {
            // The old proration of updated persons is dropped first, so the loop below writes one
            // new row per person.
            personHelper.deleteProration(new ArrayList<>(updatePersonVids.keySet()));
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Ids in the map that no longer exist are not returned by the query and are therefore
        // skipped.
        for (DynamicObject person : calPersonHelper.query("id,salaryfilev", new QFilter("id", "in", updatePersonVids.keySet()).toArray())) {
            Long salaryFileVid = updatePersonVids.get(person.getLong("id"));
            person.set("salaryfilev", salaryFileVid);
            calPersonHelper.save(person);
            if (isHandleProration) {
                // The new period uses the new version's dates, clipped to the task period by
                // saveProration.
                CalAddPersonService.saveProration(task, person.getLong("id"), salaryFileHelper.queryOne("id,bsed,bsled", salaryFileVid));
            }
        }

        // Versions whose file is already in the task are skipped, and their fail entries are
        // discarded. isApi true means no progress cache entry is needed.
        new CalAddPersonService(task, (List<Long>) params.get("addVids"), new HashMap<>(16), true).batchAddCalPerson();
        personHelper.updatePersonCount(calTaskId);
    }
}
