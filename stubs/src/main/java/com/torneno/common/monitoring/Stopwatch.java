// Stand-in for the back end's stopwatch.
package com.torneno.common.monitoring;

/**
 * Measures the time since it was created.
 */
public class Stopwatch {
    private final long startNanos = System.nanoTime();

    public long measureMillis() {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
