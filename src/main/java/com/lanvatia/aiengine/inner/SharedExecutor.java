package com.lanvatia.aiengine.inner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static, so the one thread is shared by every engine in the process.
 */
public class SharedExecutor {
    /**
     * One thread for all evaluations, so tasks run in the order they are queued.
     */
    public static final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
}
