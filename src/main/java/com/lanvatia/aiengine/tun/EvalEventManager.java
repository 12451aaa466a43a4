package com.lanvatia.aiengine.tun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

/**
 * Runs a session's events one at a time, in offer order, on a thread of its own, from run() on.
 * An event returns EVENT_NEXT to let the next one run, or EVENT_END to end the queue.
 */
class EvalEventManager {
    /**
     * Any other return value lets the queue go on.
     */
    static final int EVENT_END = 2;
    static final int EVENT_NEXT = 3;

    private final List<IntSupplier> pending = new ArrayList<>();
    private ExecutorService executor;
    private boolean ended = false;

    synchronized void offer(IntSupplier event) {
        if (ended) {
            return;
        }
        // Before run, events are held and later queued ahead of any that come after.
        if (executor == null) {
            pending.add(event);
        } else {
            executor.execute(() -> runEvent(event));
        }
    }

    synchronized void run() {
        // Starts the thread only once; after cancel or EVENT_END it does nothing.
        if (ended || executor != null) {
            return;
        }
        executor = Executors.newSingleThreadExecutor();
        for (IntSupplier event : pending) {
            executor.execute(() -> runEvent(event));
        }
        pending.clear();
    }

    /**
     * Drops what is queued, ends the thread and then runs onCanceled.
     */
    synchronized void cancel(Runnable onCanceled) {
        ended = true;
        pending.clear();
        if (executor != null) {
            // Drops queued events and interrupts the one that is running.
            executor.shutdownNow();
        }
        // Runs on the caller's thread while the lock is held.
        onCanceled.run();
    }

    private void runEvent(IntSupplier event) {
        // Checked before each event, so after EVENT_END or cancel, queued events are skipped. The
        // lock is not held while an event runs, so an event can offer more.
        synchronized (this) {
            if (ended) {
                return;
            }
        }
        if (event.getAsInt() == EVENT_END) {
            synchronized (this) {
                ended = true;
            }
        }
    }
}
