/*
 * Checks how EvalTunSet picks a tunnel from selection properties and how each EvalTun's health,
 * fed by session reports, decides whether it can be picked. Fixed mode names one id and ignores
 * health; in other modes the code falls back from the first healthy listed id to the default id,
 * then to the first listed id that exists, then to the first tunnel added. The health tests send
 * report sequences to a fresh tunnel and read its select result, with and without healthMin. JUnit
 * builds a new instance per test, so reports sent to ws and http do not carry over between tests.
 */
package com.lanvatia.aiengine.tun;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvalTunSetTest {
    private final EvalTun ws = new EvalTun.Builder("websocket", "ws").build();
    private final EvalTun http = new EvalTun.Builder("http", "http").build();
    private final EvalTunSet set = new EvalTunSet().add(ws).add(http);

    private static Properties cond(String... kv) {
        Properties p = new Properties();
        // Every condition carries the same healthMin, and eachHealthMinPositionIsChecked exceeds
        // each of its four values in turn.
        p.setProperty("healthMin", "60, 10, 60, 30");
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    /**
     * The timestamp is set ageMs in the past, so a report can be made to look old.
     */
    private static HealthyReport report(boolean conn, long connMs, boolean io, long svrMs, long ageMs) {
        HealthyReport r = new HealthyReport();
        r.connectStatus = conn;
        r.connectTimeMs = connMs;
        r.ioStatus = io;
        r.serverTimeMs = svrMs;
        r.reportTimestamp = System.currentTimeMillis() - ageMs;
        return r;
    }

    private static HealthyReport failed() {
        return report(false, 0, false, 0, 0);
    }

    @Test
    public void failedSessionReportsTurnTunDown() {
        Properties c = cond("mode", "ordinal", "tunids", "ws, http");
        // The listed order decides while both tunnels are healthy.
        assertSame(ws, set.select(c));
        ws.sessionReport(failed());
        // A single failed report is enough to skip ws.
        assertSame(http, set.select(c));
    }

    @Test
    public void fixedModePicksIdWithoutFallback() {
        ws.sessionReport(failed());
        // Fixed mode returns the named tunnel even though it is down and ignores tunids; an
        // unknown fixed id gives null without using defaultTunid, and an empty set gives null.
        assertSame(ws, set.select(cond("mode", "fixed", "fixedTunid", "ws", "tunids", "http")));
        assertNull(set.select(cond("mode", "fixed", "fixedTunid", "nope", "defaultTunid", "ws")));
        assertNull(new EvalTunSet().select(cond()));
    }

    @Test
    public void ordinalFallsBackToDefaultThenFirstListedThenFirstAdded() {
        // Without a mode, the unknown id is skipped and the first listed tunnel that exists wins.
        assertSame(http, set.select(cond("tunids", "nope, http, ws")));
        ws.sessionReport(failed());
        http.sessionReport(failed());
        // With all tunnels down, defaultTunid is used even though http is listed first.
        assertSame(ws, set.select(cond("mode", "ordinal", "tunids", "http, ws", "defaultTunid", "ws")));
        // When the default is unknown as well, the first listed id that exists is used.
        assertSame(http, set.select(cond("mode", "ordinal", "tunids", "nope, http, ws", "defaultTunid", "nope")));
        // A list with nothing usable falls back to the first tunnel added.
        assertSame(ws, set.select(cond("mode", "ordinal", "tunids", " ,nope")));
    }

    @Test
    public void eachHealthMinPositionIsChecked() {
        // Two successes beside one failure keep the tunnel up, but one success beside one failure
        // brings it down.
        assertTrue(upAfter(report(true, 100, true, 100, 0), report(true, 100, true, 100, 0), failed()));
        assertFalse(upAfter(report(true, 100, true, 100, 0), failed()));
        // Each of these three single reports breaks one limit: a connect time of 10001 ms, a
        // failed io, or a server time of 30001 ms.
        assertFalse(upAfter(report(true, 10001, true, 100, 0)));
        assertFalse(upAfter(report(true, 100, false, 0, 0)));
        assertFalse(upAfter(report(true, 100, true, 30001, 0)));
        // One slow connect next to a fast one does not bring the tunnel down.
        assertTrue(upAfter(report(true, 20000, true, 100, 0), report(true, 0, true, 100, 0)));
        // A failed report that is five minutes old no longer counts.
        assertTrue(upAfter(report(false, 0, false, 0, 5 * 60 * 1000)));

        // without healthMin: at least 1% connects within 5 s, 1% io within 60 s
        EvalTun tun = new EvalTun.Builder("websocket", "t").build();
        // A connect of 2000 ms passes the built-in limits; after a 20000 ms connect is added, the
        // tunnel is no longer selectable.
        tun.sessionReport(report(true, 2000, true, 100, 0));
        assertTrue(tun.select(new Properties()));
        tun.sessionReport(report(true, 20000, true, 100, 0));
        assertFalse(tun.select(new Properties()));
    }

    private static boolean upAfter(HealthyReport... reports) {
        // A new tunnel per call, so only the given reports decide the outcome.
        EvalTun tun = new EvalTun.Builder("websocket", "t").build();
        for (HealthyReport r : reports) tun.sessionReport(r);
        return tun.select(cond());
    }
}
