/*
 * Hands out rising request codes from one process-wide atomic counter, so concurrent callers never
 * get the same value.
 */
package com.elvenix.TamerAshour;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents are matched ignoring their extras, so each one
 * that carries its own extras needs its own code. The count starts from the clock, so that codes
 * given out before a restart of the app are not handed out again at once.
 */
public final class RequestCodeGenerator {

    /**
     * The cast keeps only the low 32 bits of the clock, so the start may be negative;
     * incrementAndGet wraps past Integer.MAX_VALUE without error.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
