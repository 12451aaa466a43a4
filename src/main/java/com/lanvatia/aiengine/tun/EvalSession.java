/*
 * Base for a tunnel session: subclasses implement send and close, and this class tracks a
 * lifecycle state and runs at most one timeout timer. The state moves forward one step at a time
 * in enum order and can jump to DESTROYED from any state; stateLock guards every change. The timer
 * is a single-thread scheduler guarded by timeoutTmLock, and a second start is ignored until
 * stopTimeoutTm clears it.
 */
package com.lanvatia.aiengine.tun;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public abstract class EvalSession {
    protected enum State {
        INITIALIZED,
        CONNECTED,
        STARTED,
        STOPED,
        DESTROYED;

        /**
         * Enum compareTo returns the ordinal difference, so this is true only for the constant
         * right after this one: CONNECTED.isNextState(STARTED) is true,
         * INITIALIZED.isNextState(STARTED) is false.
         */
        public boolean isNextState(@Nonnull State state) {
            return compareTo(state) == -1;
        }
    }
    protected interface TimeoutListener {
        void onTimeout(EvalSession session);
    }
    public interface MsgListener {
        void onMsg(EvalSession session, EvalMsg msg);
    }
    public interface ErrorListener {
        void onError(EvalSession session, Error error);
    }
    private volatile State mState = State.INITIALIZED; // 当前状态
    private Object stateLock = new Object();
    private Object timeoutTmLock = new Object();
    private ScheduledExecutorService timeoutTimer;
    public MsgListener msgLsn;
    public ErrorListener errorLsn;
    public abstract void send(@Nonnull EvalMsg msg);
    public abstract void close();
    protected boolean isCompleted() {
        synchronized (stateLock) {
            return mState == State.DESTROYED;
        }
    }
    protected void completed() {
        synchronized (stateLock) {
            moveToState(State.DESTROYED);
        }
    }
    protected State getCurrentState() {
        synchronized (stateLock) {
            return mState;
        }
    }
    /**
     * Returns whether the state changed. DESTROYED is always accepted, even from DESTROYED; any
     * other target must be the immediate successor, so a repeated or skipped step returns false
     * and keeps the state.
     */
    protected boolean moveToState(State nextState) {
        synchronized (stateLock) {
            if (nextState == State.DESTROYED) {
                mState = State.DESTROYED;
                return true;
            }
            boolean move = false;
            if (mState.isNextState(nextState)) {
                mState = nextState;
                move = true;
            }
            return move;
        }
    }
    /**
     * Stopping first is required because startTimeoutTm does nothing while a timer exists; the
     * reentrant lock keeps another thread from starting one in between.
     */
    protected void stopAndReStartTimeoutTm(final TimeoutListener listener, int timeoutSeconds) {
        synchronized (timeoutTmLock) {
            stopTimeoutTm();
            startTimeoutTm(listener, timeoutSeconds);
        }
    }
    protected void startTimeoutTm(final TimeoutListener listener, int timeoutSeconds) {
        synchronized (timeoutTmLock) {
            startTimeoutTm(listener, timeoutSeconds, 0);
        }
    }
    /**
     * With periodSeconds of zero or less the listener fires once after timeoutSeconds; otherwise
     * with 10 and 2 it fires at 10s, 12s, 14s and so on until stopped, on the timer's own thread.
     */
    protected void startTimeoutTm(final TimeoutListener listener, int timeoutSeconds, int periodSeconds) {
        synchronized (timeoutTmLock) {
            if (timeoutTimer != null) return; // 已经开启了
            timeoutTimer = Executors.newSingleThreadScheduledExecutor();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTimeout(EvalSession.this);
                    }
                }
            };
            if (periodSeconds <= 0) {
                timeoutTimer.schedule(task, timeoutSeconds * 1000, TimeUnit.MILLISECONDS);
            } else {
                timeoutTimer.scheduleAtFixedRate(task, timeoutSeconds * 1000, periodSeconds * 1000, TimeUnit.MILLISECONDS);
            }
        }
    }
    protected void stopTimeoutTm() {
        synchronized (timeoutTmLock) {
            if (timeoutTimer == null) return;
            // shutdownNow cancels pending runs and tries to interrupt a running listener; the
            // field is then nulled so the next start builds a new executor.
            timeoutTimer.shutdownNow();
            timeoutTimer = null;
        }
    }
}
