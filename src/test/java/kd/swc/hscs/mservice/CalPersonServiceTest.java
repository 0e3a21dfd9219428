/*
 * Checks CalPersonService against the fixture that FixtureTest reloads before each test. Adds and
 * refreshes run in the background, so each test calls await() before reading rows. Add progress is
 * read from the hsas app cache under cache_addperson_key_ plus the task id, and refresh results
 * under cache_refreshlist_ plus the task id. A test that takes a task lock releases it in a
 * finally or at its end. A null from tryLock after a service call shows that the service freed its
 * own lock.
 */
package kd.swc.hscs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;

public class CalPersonServiceTest extends FixtureTest {

    private final CalPersonService service = new CalPersonService();

    /**
     * The rows come back in id order, so the list shows the versions in the order the persons were
     * inserted.
     */
    private static List<Long> fileVids(long calTaskId) {
        return rows("hsas_calperson", "caltask", calTaskId).stream().map(p -> p.getLong("salaryfilev")).collect(Collectors.toList());
    }

    private static CalPersonAddProgressInfo progress(long calTaskId) {
        return SWCAppCache.get("hsas").get("cache_addperson_key_" + calTaskId, CalPersonAddProgressInfo.class);
    }

    @Test
    public void addCalPersonWhenCreateTaskAddsTheNewestVersionInThePeriod() throws Exception {
        // Null means the add was accepted. For each file, the version kept is the newest one
        // within the task's period.
        assertNull(service.addCalPersonWhenCreateTask(1003L));
        await();
        assertEquals(Arrays.asList(2101L, 2102L, 2105L), fileVids(1003));
        assertEquals(1, progress(1003).getStatus());
        assertEquals(3, progress(1003).getSuccess());
        assertEquals(0, progress(1003).getRemain());
        assertEquals(3L, row("hsas_calpayrolltask", 1003).getLong("personcount"));
        List<DynamicObject> prorations = EntityStore.query("hsas_calpersonproration", null, "id asc");
        // The second proration row starts and the third ends inside the period, so partial-period
        // persons get clipped dates.
        assertEquals("2026-11-16", String.format("%tF", prorations.get(1).getDate("startdate")));
        assertEquals("2026-11-20", String.format("%tF", prorations.get(2).getDate("enddate")));
        // tryLock succeeding here proves the background add released its ADD lock. The line after
        // releases the lock this test just took.
        assertNull(CalPersonHelper.tryLock(1003L, CalPersonLockEnum.ADD));
        CalPersonHelper.releaseLock(1003L);
    }

    @Test
    public void aLockedTaskIsRefused() throws Exception {
        // While an UPDATE lock is held, both add entry points return a refusal message and no
        // person row is written.
        CalPersonHelper.tryLock(1003L, CalPersonLockEnum.UPDATE);
        try {
            assertNotNull(service.addCalPersonWhenCreateTask(1003L));
            assertNotNull(service.addCalPerson(1003L, new ArrayList<>(), false));
            await();
            assertEquals(0, fileVids(1003).size());
        } finally {
            CalPersonHelper.releaseLock(1003L);
        }
    }

    @Test
    public void addCalPersonByTemplateTakesTheTrackersFiles() throws Exception {
        // Only the files recorded on tracker 5001 are added, so file versions 2101 and 2105 appear
        // but not 2102.
        service.addCalPersonByTemplateWhenCreateTask(1003L, 5001L);
        await();
        assertEquals(Arrays.asList(2101L, 2105L), fileVids(1003));
    }

    @Test
    public void addCalPersonRecordsFailuresAndLogs() throws Exception {
        // Progress is seeded with a total of 3. The same object is cached under both task keys,
        // and the assertions later read each key back.
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(3);
        SWCAppCache.get("hsas").put("cache_addperson_key_1003", progress);
        SWCAppCache.get("hsas").put("cache_addperson_key_1004", progress);
        service.addCalPerson(1003L, new ArrayList<>(Arrays.asList(2001L, 2003L, 2004L)), false);
        service.addCalPerson(1004L, new ArrayList<>(Arrays.asList(2001L)), true);
        await();
        assertEquals(Arrays.asList(2101L, 2105L), fileVids(1003));
        // File 2003 has no version that meets the add conditions, so it lands in the fail map with
        // that message. Remain still reaches 0 because failures count as handled.
        assertEquals("无符合添加条件的档案版本。", progress(1003).getFailMap().get(2003L));
        assertEquals(0, progress(1003).getRemain());
        // isExc true is stored on the person row and also on that task's add log.
        assertTrue(rows("hsas_calperson", "caltask", 1004L).get(0).getBoolean("isexc"));
        List<DynamicObject> logs = EntityStore.query("hsas_addpersonlog", null, "caltask asc");
        // The first log, for task 1003, holds 2 successes and 1 failure, which matches the three
        // files passed.
        assertEquals(Arrays.asList(2L, 1L), Arrays.asList(logs.get(0).getLong("success"), logs.get(0).getLong("fail")));
        assertTrue(logs.get(1).getBoolean("isexc"));
    }

    @Test
    public void addCalPersonForApiReaddsUncalculatedPersons() {
        // Two files give two new person ids. A second call with no files returns the same ids, so
        // existing persons are reported back.
        List<Long> ids = service.addCalPersonForApi(1003L, new ArrayList<>(Arrays.asList(2001L, 2002L)), false);
        assertEquals(2, ids.size());
        assertEquals(ids, service.addCalPersonForApi(1003L, new ArrayList<>(), false));
        set("hsas_calperson", ids.get(1), "calstatus", "2");
        // With updateExistPerson true, the person still uncalculated is replaced by a new row for
        // file 2001. The row marked calstatus 2 is kept. The task ends with the kept row followed
        // by the new one, and personcount stays 2.
        List<Long> readded = service.addCalPersonForApi(1003L, new ArrayList<>(Arrays.asList(2001L, 2002L)), true);
        assertEquals(1, readded.size());
        assertTrue(row("hsas_calperson", readded.get(0)).getLong("salaryfile") == 2001L);
        assertEquals(Arrays.asList(ids.get(1), readded.get(0)),
                rows("hsas_calperson", "caltask", 1003L).stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        assertEquals(2L, row("hsas_calpayrolltask", 1003).getLong("personcount"));
    }

    @Test
    public void addPersonDropsFilesOnHoldFromExceptionTasks() {
        // Task 1003 keeps one of files 2001 and 2003. Task 1004 drops file 2002 because of its
        // on-hold record, leaving versions 2101 and 2105.
        assertEquals(1, service.addPerson(1003L, new ArrayList<>(Arrays.asList(2001L, 2003L))).size());
        assertEquals(2, service.addPerson(1004L, new ArrayList<>(Arrays.asList(2001L, 2002L, 2004L))).size());
        assertEquals(Arrays.asList(2101L, 2105L), fileVids(1004));
    }

    /**
     * Reloads the fixture and then applies alternating field name and value pairs to on-hold row
     * 5101. It returns how many persons file 2002 yields for task 1004, so 0 means the hold
     * blocked it and 1 means it passed. An odd number of arguments would index past the array.
     */
    private int onHoldKept(Object... fieldValues) throws Exception {
        loadFixture();
        for (int i = 0; i < fieldValues.length; i += 2) {
            set("hsas_onholdfile", 5101, (String) fieldValues[i], fieldValues[i + 1]);
        }
        return service.addPerson(1004L, new ArrayList<>(Collections.singletonList(2002L))).size();
    }

    @Test
    public void filterOnHoldBranches() throws Exception {
        // The unchanged hold blocks the file. Setting isallowcal to "1" or status to "0" lifts it.
        // Of the two start dates one day apart, the later one lets the file through and the
        // earlier one blocks it, which pins the boundary. A missing start date still blocks.
        assertEquals(0, onHoldKept());
        assertEquals(1, onHoldKept("isallowcal", "1"));
        assertEquals(1, onHoldKept("status", "0"));
        assertEquals(1, onHoldKept("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01")));
        assertEquals(0, onHoldKept("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-30")));
        assertEquals(0, onHoldKept("startdate", null));
        // Adds a released copy of the hold as row 5102 with no createtime. With that copy present,
        // file 2002 passes even though row 5101 alone, with no start date, blocked it.
        DynamicObject released = row("hsas_onholdfile", 5101);
        released.set("id", 5102L);
        released.set("status", "0");
        released.set("createtime", null);
        EntityStore.save("hsas_onholdfile", released);
        set("hsas_onholdfile", 5101, "startdate", null);
        assertEquals(1, service.addPerson(1004L, new ArrayList<>(Collections.singletonList(2002L))).size());
    }

    @Test
    public void getCalRefreshListCachesTheChanges() throws Exception {
        // Refresh type "1" with no selection caches the file ids to add, update and delete for
        // task 1005, together with the type. The ids are compared as Integer lists, which equal
        // only lists of Integer, not of Long.
        service.getCalRefreshList(1005L, new ArrayList<>(), "1");
        await();
        Map<String, Object> refresh = SWCAppCache.get("hsas").get("cache_refreshlist_1005", Map.class);
        assertEquals(Arrays.asList(2008), refresh.get("addFileIds"));
        assertEquals(Arrays.asList(2006), refresh.get("updateFileIds"));
        assertEquals(Arrays.asList(2007), refresh.get("delFileIds"));
        assertEquals("1", refresh.get("refreshType"));
    }

    @Test
    public void getCalRefreshListOfSelectedPersons() throws Exception {
        // Selecting only person 3501 caches nothing. Adding 3502 to the selection caches the
        // update of file 2006 and an empty add list.
        service.getCalRefreshList(1005L, Arrays.asList(3501L), "2");
        await();
        assertNull(SWCAppCache.get("hsas").get("cache_refreshlist_1005", Map.class));
        service.getCalRefreshList(1005L, Arrays.asList(3501L, 3502L), "2");
        await();
        Map<String, Object> refresh = SWCAppCache.get("hsas").get("cache_refreshlist_1005", Map.class);
        assertEquals(Arrays.asList(2006), refresh.get("updateFileIds"));
        assertEquals(Arrays.asList(), refresh.get("addFileIds"));
    }

    @Test
    public void updateCalPersonAppliesTheChangesAndFreesTheLock() throws Exception {
        set("hsas_calpayrolltask", 1005, "ishandleproration", true);
        DynamicObject oldProration = new DynamicObject();
        oldProration.set("calperson", 3502L);
        oldProration.set("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-01"));
        oldProration.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-09"));
        EntityStore.save("hsas_calpersonproration", oldProration);
        // A null add list with empty update and delete lists is still accepted.
        assertNull(service.updateCalPerson(1005L, null, new ArrayList<>(), new ArrayList<>()));
        await();
        // After the changes, the task holds versions 2205, 2216 and 2208. Result rows in
        // hsas_caltable and hsas_coverdata are gone, and personcount is 3.
        assertNull(service.updateCalPerson(1005L, Arrays.asList(2008L), Arrays.asList(2007L), Arrays.asList(2006L)));
        await();
        assertEquals(Arrays.asList(2205L, 2216L, 2208L), fileVids(1005));
        assertEquals(0, EntityStore.query("hsas_caltable", null, null).size() + EntityStore.query("hsas_coverdata", null, null).size());
        assertEquals(3L, row("hsas_calpayrolltask", 1005).getLong("personcount"));
        List<DynamicObject> prorations = rows("hsas_calpersonproration", "calperson", 3502L);
        assertEquals(1, prorations.size());
        // The seeded proration of 3502 is replaced by a single row that starts the day after the
        // seeded one ended and runs to the end of the period.
        assertEquals("2026-11-10..2026-11-30", String.format("%tF..%tF", prorations.get(0).getDate("startdate"), prorations.get(0).getDate("enddate")));
        // An update with nothing to change is also accepted. The lock check after it shows the
        // update lock was freed.
        assertNull(service.updateCalPerson(1005L, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        await();
        assertNull(CalPersonHelper.tryLock(1005L, CalPersonLockEnum.ADD));
        CalPersonHelper.releaseLock(1005L);
    }
}
