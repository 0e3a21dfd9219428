// Stand-in for the platform's thread pools: daemon threads that start without a request context, as the services expect.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.LoggerFactory;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService SHARED = Executors.newCachedThreadPool(daemon("executeOnce"));
    private static int pending;

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, daemon(name));
    }

    public static void executeOnce(String name, Runnable work) {
        synchronized (ThreadPools.class) {
            pending++;
        }
        SHARED.execute(() -> {
            try {
                RequestContext.copyAndSet(null);
                work.run();
            } catch (Throwable e) {
                LoggerFactory.getLogger(ThreadPools.class).error("work {} failed", name, e);
            } finally {
                synchronized (ThreadPools.class) {
                    pending--;
                    ThreadPools.class.notifyAll();
                }
            }
        });
    }

    /** Returns when no work queued through executeOnce is left. */
    public static synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) {
            ThreadPools.class.wait();
        }
    }

    private static ThreadFactory daemon(String name) {
        return work -> {
            Thread thread = new Thread(work, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
