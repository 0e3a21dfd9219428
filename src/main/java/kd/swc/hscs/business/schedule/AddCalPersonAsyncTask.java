/*
 * Runs a queued add of payroll-task persons for the chosen salary files, page by page, and reports
 * through the progress entry in the "hsas" cache. It resolves the file versions that match the
 * task rule and feeds each page to CalAddPersonService, which updates the cache itself. It then
 * refreshes the task's person count and sets the progress status to 1. The cache entry must exist
 * beforehand, because its page size and fail map are read first.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

import org.apache.commons.collections.MapUtils;

/**
 * 异步添加核算名单
 */
public class AddCalPersonAsyncTask {

    public void execute(Map<String, Object> params) {
        Long calTaskId = MapUtils.getLong(params, "calTaskId");
        List<Long> fileIdList = (List<Long>) params.get("fileIdList");
        String key = String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId);
        DynamicObject task = CalPersonHelper.queryCalPayRollTask(calTaskId, RequestContext.get().getCurrUserId());
        List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(fileIdList));
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(key, CalPersonAddProgressInfo.class);
        // Lists.partition needs a positive page size. A page size of 2 over 5 versions gives pages
        // of 2, 2 and 1.
        for (List<Long> page : Lists.partition(salaryFileVidList, progress.getPageSize())) {
            // Every page gets the same fail map, so later pages merge earlier failures again. The
            // fail count stays correct because it is the size of the merged map.
            CalAddPersonService service = new CalAddPersonService(task, page, progress.getFailMap(), false);
            service.setExc(MapUtils.getBoolean(params, "isExc"));
            service.batchAddCalPerson();
        }
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
        // The entry is read again because each page wrote a newer copy; writing back the copy from
        // before the loop would lose those counts.
        progress = SWCAppCache.get("hsas").get(key, CalPersonAddProgressInfo.class);
        progress.setStatus(1);
        SWCAppCache.get("hsas").put(key, progress);
    }
}
