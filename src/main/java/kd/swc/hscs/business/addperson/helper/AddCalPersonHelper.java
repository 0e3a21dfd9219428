/*
 * Reads and deletes the payroll-task person list ("hsas_calperson") and the rows that depend on
 * it, and writes a summary log of an add run. The static methods query persons by task, file or
 * status. addAddPersonLog copies counters from the "hsas" app cache entry keyed
 * "cache_addperson_key_" plus the task id, so that entry must already exist when it is called.
 * Each instance delete method removes one kind of row by person id: the person rows, the task's
 * "hsas_caltable" rows, proration rows or cover data. Callers run them one after another on the
 * same id list and then refresh the task's person count.
 */
package kd.swc.hscs.business.addperson.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 核算名单添加与删除帮助类
 */
public class AddCalPersonHelper {

    /**
     * @return 核算名单id - 薪酬档案id；档案为空时返回任务下全部核算名单
     */
    public static Map<Long, Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // With a null or empty file list no file filter is added, so every person of the task is
        // returned.
        if (!SWCListUtils.isEmpty(fileIds)) {
            filter.and("salaryfile.id", "in", fileIds);
        }
        Map<Long, Long> existPersonFileIdMap = new HashMap<>(16);
        // Keys are person ids, so two persons that point at the same file both stay in the map.
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile.id", filter.toArray())) {
            existPersonFileIdMap.put(person.getLong("id"), person.getLong("salaryfile.id"));
        }
        return existPersonFileIdMap;
    }

    /**
     * 未计算的核算名单
     */
    public static List<Long> getUncalPerson(Set<Long> personIds) {
        // Only persons with status "1" are kept, and the result follows the query order, not the
        // order of the given set.
        QFilter filter = new QFilter("id", "in", personIds).and("calstatus", "=", "1");
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("id", filter.toArray());
        return Arrays.stream(persons).map(person -> person.getLong("id")).collect(Collectors.toList());
    }

    public static void addAddPersonLog(Long calTaskId, Boolean isExc) {
        // If no progress entry is cached, progress is null and the first getter below throws, so
        // the add run must have stored its progress first.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(
                String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        DynamicObject addPersonLog = new DynamicObject();
        addPersonLog.set("caltask", calTaskId);
        addPersonLog.set("isexc", isExc);
        // The int counters are widened to long for the log fields.
        addPersonLog.set("total", (long) progress.getTotal());
        addPersonLog.set("success", (long) progress.getSuccess());
        addPersonLog.set("fail", (long) progress.getFail());
        addPersonLog.set("creator", RequestContext.get().getCurrUserId());
        addPersonLog.set("createtime", new Date());
        new SWCDataServiceHelper("hsas_addpersonlog").save(addPersonLog);
    }

    public void delCalPerson(List<Long> personIds) {
        new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("id", "in", personIds).toArray());
    }

    public void delCalPersonAndDelCalPersonMark(Long calTaskId, List<Long> personIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and("calperson", "in", personIds);
        // Only the task's result rows in "hsas_caltable" are removed here; delCalPerson deletes
        // the person rows themselves.
        new SWCDataServiceHelper("hsas_caltable").deleteByFilter(filter.toArray());
    }

    public void deleteProration(List<Long> personIds) {
        new SWCDataServiceHelper("hsas_calpersonproration").deleteByFilter(new QFilter("calperson", "in", personIds).toArray());
    }

    public void cleanPersonCoverData(List<Long> personIds) {
        new SWCDataServiceHelper("hsas_coverdata").deleteByFilter(new QFilter("calperson", "in", personIds).toArray());
    }

    public void updatePersonCount(Long calTaskId) {
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
    }
}
