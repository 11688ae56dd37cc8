// Stand-in for the back end's tracing: one open span per thread, which takes the tags set.
package com.torneno.tracing;

public final class TracingHelper {
    private static final ThreadLocal<CloseableSpan> CURRENT_SPAN = new ThreadLocal<>();

    private TracingHelper() {
    }

    public static CloseableSpan createCloseableSpan(String name) {
        CloseableSpan span = new CloseableSpan(name);
        CURRENT_SPAN.set(span);
        return span;
    }

    /**
     * Tags the current span; without one, the tag is dropped.
     */
    public static void setTag(String key, long value) {
        CloseableSpan span = CURRENT_SPAN.get();
        if (span != null) {
            span.setTag(key, value);
        }
    }

    static void endSpan(CloseableSpan span) {
        if (CURRENT_SPAN.get() == span) {
            CURRENT_SPAN.remove();
        }
    }
}
