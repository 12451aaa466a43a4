/*
 * One health sample passed to EvalTun.sessionReport; TunSelector counts it only while
 * reportTimestamp lies inside its validity window and sums a duration only when the matching
 * status is true.
 */
package com.lanvatia.aiengine.tun;

public class HealthyReport {
    boolean connectStatus; // failure 或者 timeout 就设置为false
    boolean ioStatus; // failure 或者 timeout 就设置为false
    long reportTimestamp; //当前时间戳，毫秒，从1970年起
    long connectTimeMs; //成功就设置连接时长，失败的话设置为0
    long serverTimeMs; //成功就设置服务器响应时长，失败的话设置为0
    @Override
    public String toString() {
        return "HealthyReport{" +
                "connectStatus=" + connectStatus +
                ", ioStatus=" + ioStatus +
                ", reportTimestamp=" + reportTimestamp +
                ", connectTimeMs=" + connectTimeMs +
                ", serverTimeMs=" + serverTimeMs +
                '}';
    }
}
