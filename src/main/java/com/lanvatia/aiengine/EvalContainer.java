package com.lanvatia.aiengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluations of an engine that still run.
 */
class EvalContainer {
    /**
     * Guarded by this object's lock; every access goes through the synchronized methods.
     */
    private final List<Eval> mEvals = new ArrayList<>();

    synchronized void add(Eval eval) {
        mEvals.add(eval);
    }

    synchronized void remove(Eval eval) {
        // Removes one occurrence; an eval not in the list is ignored.
        mEvals.remove(eval);
    }

    /**
     * A copy to iterate while evals are added or removed.
     */
    synchronized List<Eval> getBackupOfEvals() {
        return new ArrayList<>(mEvals);
    }

    synchronized void removeAll() {
        mEvals.clear();
    }
}
