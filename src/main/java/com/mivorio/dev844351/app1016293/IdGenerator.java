/*
 * Hands out increasing request codes for PendingIntents from one counter shared by the whole
 * process.
 */
package com.mivorio.dev844351.app1016293;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that no two PendingIntents of the
 * process are taken for the same.
 */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The first code is 1; the counter is atomic, so calls from several threads never get the
        // same value.
        return last.incrementAndGet();
    }
}
