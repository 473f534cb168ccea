/*
 * Counts up from 1 across the process; the atomic increment keeps concurrent callers from getting
 * the same value.
 */
package com.elvoza.Mp3.Yuni.Shara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a fresh int on each call, such as a PendingIntent's request code.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
