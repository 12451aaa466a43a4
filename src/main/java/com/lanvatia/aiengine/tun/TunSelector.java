/*
 * Decides whether a tunnel is usable from its recent health reports. reportHealthy queues each
 * report; select rebuilds the healthy field from reports inside the validity window, dropping
 * older ones, then compares it against four thresholds from the healthMin property, all of which
 * checkCondition requires to pass. checkCondition reads the healthy field that select has just
 * set, so it runs only after countHealthy returned a non-null value.
 */
package com.lanvatia.aiengine.tun;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class TunSelector {
    private static final String TUN_SEL_TAG = "TunSelector";
    private static final String DEFAULT_HEALTH_STATUS_RATE = "1";
    private static final String DEFAULT_EVAL_STATUS_RATE = "1";
    private static final String DEFAULT_CONNECT_TIMESEC = "5";
    private static final String DEFAULT_SERVER_TIMESEC = "60";
    private static final long DEFAULT_VALID_TIME_MS_AREA = 5 * 60 * 1000; // 5分钟
    /**
     * A concurrent queue, so reports can be offered while countHealthy iterates and prunes it.
     */
    private Queue<HealthyReport> healthyReports = new LinkedBlockingQueue<HealthyReport>();
    private Healthy healthy;
    private long validTimeMsArea = DEFAULT_VALID_TIME_MS_AREA; // 毫秒
    TunSelector() {}
    /**
     * A negative window keeps the 5 minute default; zero is kept and expires every report whose
     * timestamp is not in the future, so select then returns true.
     */
    TunSelector(long validTimestpArea) {
        if (validTimestpArea >= 0) {
            validTimeMsArea = validTimestpArea;
        }
    }
    public boolean select(Properties condition) {
        healthy = countHealthy();
        // With no report inside the window the tunnel counts as usable.
        if (healthy == null) {
            XLog.d(TUN_SEL_TAG, "TunSelector-> select: not healthy history, selected");
            return true;
        }
        XLog.d(TUN_SEL_TAG, "TunSelector-> select: current healthy = " + healthy.toString());
        String healthSel = condition.getProperty(EvalTunSet.HEALTHY_MIN);
        String[] minCondArray = (healthSel == null || healthSel.isEmpty()) ? new String[0]:healthSel.split(",");
        // healthMin is a comma list in the order connect success percent, connect time seconds, io
        // success percent, server time seconds; missing, negative or non-numeric entries keep
        // these defaults and extra entries are ignored. Example: "80,3" gives {80, 3, 1, 60}.
        String[] conditionArray = {DEFAULT_HEALTH_STATUS_RATE,DEFAULT_CONNECT_TIMESEC,DEFAULT_EVAL_STATUS_RATE,DEFAULT_SERVER_TIMESEC};
        for (int i = 0; i < minCondArray.length && i < conditionArray.length; i++) {
            String minCondStr = minCondArray[i].trim();
            int min = -1;
            try {
                min = Integer.parseInt(minCondStr);
            } catch (NumberFormatException e) {
                XLog.d(TUN_SEL_TAG, "TunSelector-> select: parse selector faild, NumberFormatException");
            }
            if (min >= 0) {
                conditionArray[i] = minCondStr;
            }
        }
        XLog.d(TUN_SEL_TAG, "TunSelector-> select: conditionArray = " +Arrays.toString(conditionArray));
        return checkCondition(conditionArray);
    }
    public void reportHealthy(HealthyReport report) {
        healthyReports.offer(report);
    }

    /**
     * Removes reports aged validTimeMsArea or more while counting the rest. Durations are summed
     * only for successful steps but divided by all valid reports: 4 reports with 3 connects of 200
     * ms give connectOKRate 0.75 and avgConnectTime 150.
     */
    private Healthy countHealthy() {
        long currentTimeMillis = System.currentTimeMillis();
        Iterator<HealthyReport> each = healthyReports.iterator();
        int validReport = 0;
        int connectOKCount = 0;
        int ioOKCount = 0;
        long connectTimeMsSum = 0;
        long serverTimeMsSum = 0;
        while (each.hasNext()) {
            HealthyReport report = each.next();
            if (currentTimeMillis - report.reportTimestamp >= validTimeMsArea) {
                each.remove(); // 旧的数据删除
                continue;
            }
            validReport++; //当前有效的纪录
            if (report.connectStatus) {
                connectOKCount++;
                connectTimeMsSum += report.connectTimeMs;
            }
            if (report.ioStatus) {
                ioOKCount++;
                serverTimeMsSum += report.serverTimeMs;
            }
        }
        if (validReport == 0) return null;
        Healthy healthy = new Healthy();
        healthy.connectOKRate = 1.f*connectOKCount/validReport;
        healthy.ioOKRate = 1.f*ioOKCount/validReport;
        healthy.avgConnectTime = connectTimeMsSum/validReport;
        healthy.avgServerTime = serverTimeMsSum/validReport;
        return healthy;
    }
    /**
     * Percent entries are divided by 100 and need a rate at or above them; second entries become
     * milliseconds through 1000L and need an average at or below them. With the defaults a tunnel
     * passes when at least 1% of connects and of io succeed, average connect time is at most 5000
     * ms and average server time at most 60000 ms.
     */
    private boolean checkCondition(String[] conditionArray) {
        boolean isOkRate = false;
        boolean isEvalOkRate = false;
        boolean isConnTimestp = false;
        boolean isSvrTimestp = false;
        int min;
        min = Integer.parseInt(conditionArray[0]);
        float okRate = min / 100.f;
        if (healthy.connectOKRate >= okRate) {
            isOkRate = true;
        }
        min = Integer.parseInt(conditionArray[1]);
        long connTimestp = min*1000L; // 变为毫秒
        if (healthy.avgConnectTime <= connTimestp) {
            isConnTimestp = true;
        }
        min = Integer.parseInt(conditionArray[2]);
        float evalOkRate = min / 100.f;
        if (healthy.ioOKRate >= evalOkRate){
            isEvalOkRate = true;
        }
        min = Integer.parseInt(conditionArray[3]);
        long svrTimestp = min*1000L;
        if (healthy.avgServerTime <= svrTimestp) {
            isSvrTimestp = true;
        }
        return isOkRate && isConnTimestp && isEvalOkRate && isSvrTimestp;
    }
}
