package com.dravelia.nikeardila;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so intents that differ only
 * in their extras are not merged by the system.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
