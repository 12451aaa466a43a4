/*
 * Base for a tunnel. A Builder collects the type, id, server and timeouts, build picks the
 * subclass by type, and the constructor copies the builder values into a TunProperties that
 * newSession hands to sessions. EvalTunSet calls select to ask whether the tunnel is usable, and
 * sessionReport receives health results.
 */
package com.lanvatia.aiengine.tun;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class EvalTun {
    public static final int VERSION_MAJOR = 0;
    public static final int VERSION_MINOR = 2;
    public static final int VERSION_PATCH = 2;
    public static final int VERSION_TWEAK = 0;
    public static final String VERSION_BUILD = "";
    public static final String TYPE_HTTP = "http";
    public static final String TYPE_WEBSOCKET = "websocket";
    public static final String TYPE_QUIC = "quic";
    private static final int DEFAULT_CONNECT_TIMEOUT = 20; // 20秒
    private static final int DEFAULT_SERVER_TIMEOUT = 60; // 60秒
    final String type;
    final String id;
    final TunProperties properties;
    /**
     * Per-tunnel settings read by the sessions that newSession creates.
     */
    final class TunProperties {
        String server; // 服务地址 或者 "ip:port" 的地址
        int connectTimeout; // 连接超时 秒
        int serverTimeout; // 服务超时 秒
    }
    public String getId() {
        return id;
    }
    public String getType() {
        return type;
    }
    public static final class Builder {
        String type;
        String id;
        String server;
        int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        int serverTimeout = DEFAULT_SERVER_TIMEOUT;
        public Builder(@Nonnull String type, @Nonnull String id) {
            this.type = type;
            this.id = id;
        }
        public Builder setServer(String server) {
            this.server = server;
            return this;
        }
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }
        public Builder setServerTimeout(int serverTimeout) {
            this.serverTimeout = serverTimeout;
            return this;
        }
        /**
         * Type is matched case-sensitively against the three TYPE constants; any other value,
         * including null, gives null.
         */
        public @Nullable EvalTun build() {
            if (TYPE_WEBSOCKET.equals(type)) {
                return new WebsocketEvalTun(this);
            } else if (TYPE_HTTP.equals(type)) {
                return new HttpEvalTun(this);
            } else if (TYPE_QUIC.equals(type)) {
                return new QuicEvalTun(this);
            } else {
                return null;
            }
        }
    }
    /**
     * Timeouts are normalised here: a negative connectTimeout becomes 20 seconds but zero is kept,
     * while a serverTimeout of zero or less becomes 60 seconds; builder values -1 and 0 give 20
     * and 60.
     */
    EvalTun(Builder builder) {
        id = builder.id;
        type = builder.type;
        properties = new TunProperties();
        properties.server = builder.server;
        properties.connectTimeout = builder.connectTimeout < 0 ?
                DEFAULT_CONNECT_TIMEOUT : builder.connectTimeout;
        properties.serverTimeout = builder.serverTimeout <= 0 ?
                DEFAULT_SERVER_TIMEOUT : builder.serverTimeout;
    }
    /* return:
        true 可以使用
        false 此Tun不可使用
     */
    abstract boolean select(Properties selector);
    public abstract EvalSession newSession();
    abstract void sessionReport(HealthyReport report);
}
