/*
 * Gives every service test the same starting state and a few row helpers built on EntityStore
 * queries ordered by id. The row helpers read, change and save one row at a time. await blocks
 * until the thread pools are idle, so assertions see what background tasks wrote.
 */
package kd.swc.hscs.mservice;

import java.io.File;
import java.util.List;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceRunner;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Loads the shared fixture into a fresh entity store before each test. */
public abstract class FixtureTest {

    /**
     * Public so that a test can call it again in the middle to reset state between scenarios. The
     * stores are cleared before the fixture loads, so no row from an earlier test survives.
     */
    @Before
    public void loadFixture() throws Exception {
        EntityStore.clear();
        SWCAppCache.clear();
        MessageQueue.clear();
        ServiceRunner.load(new File("src/test/resources/fixture.json"));
        // Sets the calling thread's context to user 1, which service code running on this thread
        // can read.
        RequestContext.copyAndSet(new RequestContext(1L, "trace-1"));
    }

    protected static List<DynamicObject> rows(String entity, String property, Object value) {
        return EntityStore.query(entity, new QFilter(property, "=", value).toArray(), "id asc");
    }

    protected static DynamicObject row(String entity, long id) {
        // Throws IndexOutOfBoundsException when no row has that id, so a wrong id fails the test
        // at once.
        return rows(entity, "id", id).get(0);
    }

    /**
     * Reads the row, changes one field and saves the whole row back.
     */
    protected static void set(String entity, long id, String field, Object value) {
        DynamicObject row = row(entity, id);
        row.set(field, value);
        EntityStore.save(entity, row);
    }

    protected static void await() throws InterruptedException {
        ThreadPools.awaitIdle();
    }
}
