package com.evretec.golfing.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
