/*
 * Immutable tag of appKey, user id and protocol that LogBus adds to each event it records;
 * instances come only from create.
 */
package com.lanvatia.aiengine.logbus;

/**
 * Who a session's diagnostic events belong to.
 */
public class LogBusContext {
    final String appKey;
    final String userId;
    final int protocol;

    private LogBusContext(String appKey, String userId, int protocol) {
        this.appKey = appKey;
        this.userId = userId;
        this.protocol = protocol;
    }

    public static LogBusContext create(String appKey, String userId, int protocol) {
        return new LogBusContext(appKey, userId, protocol);
    }
}
