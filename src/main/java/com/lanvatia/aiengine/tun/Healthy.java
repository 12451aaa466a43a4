/*
 * Aggregated health of one tunnel over its recent reports, built by TunSelector.countHealthy; the
 * two averages divide by all valid reports, including failed ones.
 */
package com.lanvatia.aiengine.tun;

class Healthy {
    float connectOKRate; // 0到1之间的比例
    float ioOKRate;  // 0到1之间的比例
    long avgConnectTime; // ms
    long avgServerTime; // ms

    @Override
    public String toString() {
        return "Healthy{" +
                "connectOKRate=" + connectOKRate +
                ", ioOKRate=" + ioOKRate +
                ", avgConnectTime=" + avgConnectTime +
                ", avgServerTime=" + avgServerTime +
                '}';
    }
}
