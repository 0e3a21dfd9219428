// Stand-in for the platform's request context: the current user and trace id of a thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final long currUserId;
    private final String traceId;

    public RequestContext(long currUserId, String traceId) {
        this.currUserId = currUserId;
        this.traceId = traceId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext ctx) {
        CURRENT.set(ctx == null ? null : new RequestContext(ctx.currUserId, ctx.traceId));
    }

    public String getTraceId() {
        return traceId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
