/*
 * Holds registered tunnels in insertion order and picks one for a request from a Properties
 * condition. Mode fixed returns the tunnel named by fixedTunid; any other mode, including none,
 * runs ordinal selection, which asks each listed tunnel whether it is usable and otherwise falls
 * back to a default or a first tunnel.
 */
package com.lanvatia.aiengine.tun;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EvalTunSet {
    static final String MODE = "mode"; // mode 为 "fixed" 或 "ordinal"
    static final String FIXED_TUNID = "fixedTunid";
    static final String TUNIDS = "tunids";
    static final String DEFAULT_TUNID = "defaultTunid";
    static final String HEALTHY_MIN = "healthMin";
    static final String MODE_FIXED = "fixed";
    static final String MODE_ORDINAL = "ordinal";
    private ArrayList<EvalTun> tuns = new ArrayList<EvalTun>();
    public EvalTunSet() {

    }
    public EvalTunSet add(@Nonnull EvalTun tun) {
        tuns.add(tun);
        return this;
    }
    public void remove(@Nonnull EvalTun tun) {
        tuns.remove(tun);
    }
    /**
     * An empty set returns null before the mode is read.
     */
    public @Nullable EvalTun select(@Nonnull Properties condition) {
        if (tuns.size() == 0) {
            XLog.d("EvalTunSet", "EvalTunSet-> select: not add tun, tun not select");
            return null;
        }
        String mode = condition.getProperty(MODE, "");
        if (mode.equals(MODE_FIXED)) {
            return fixedSelect(condition);
        } else if (mode.equals(MODE_ORDINAL)) {
            return ordinalSelect(condition);
        } else {
            return ordinalSelect(condition);
        }
    }
    /**
     * Returns null when fixedTunid is missing, empty or matches no registered tunnel.
     */
    private EvalTun fixedSelect(Properties condition) {
        String tunid = condition.getProperty(FIXED_TUNID);
        return findTunById(tunid);
    }
    /**
     * Ids in tunids are trimmed and looked up in listed order; unknown or blank ids are dropped
     * and a repeated id is checked twice. Each candidate gets its own clone of the condition, so a
     * change one tunnel makes is not seen by the next. Example: tunids "a, b, x" with only a and b
     * registered checks a, then b.
     */
    private EvalTun ordinalSelect(Properties condition) {
        ArrayList<EvalTun> useTuns = new ArrayList<EvalTun>();
        String tunidsStr = condition.getProperty(TUNIDS, "");
        String[] tunids = tunidsStr.split(",");
        for (int i = 0; i < tunids.length; i++) tunids[i] = tunids[i].trim();
        for (String tunid : tunids) {
            EvalTun t = findTunById(tunid);
            if (t != null) useTuns.add(t); //其它的id没有配置的，视为无效
        }
        for (EvalTun evalTun : useTuns) {
            if (evalTun.select((Properties) condition.clone())) {
                XLog.d("EvalTunSet", "EvalTunSet-> ordinalSelect: select tun id = " + evalTun.id);
                return evalTun;
            }
        }
        XLog.e("EvalTunSet", "EvalTunSet-> ordinalSelect: no tun were select of tunids");
        String defaultID = condition.getProperty(DEFAULT_TUNID);
        EvalTun defaultTun = findTunById(defaultID);

        // Fallback order when no candidate passes: the tunnel named by defaultTunid, else the
        // first listed candidate, else the first registered tunnel.
        if (defaultTun == null) {
            // 没有配置默认选中的服务
            if (useTuns.size() == 0) {
                XLog.d("EvalTunSet", "EvalTunSet-> default tun not find or not set, get first of tun list, tun = "+ tuns.get(0).id);
                return tuns.get(0);
            } else {
                XLog.d("EvalTunSet", "EvalTunSet-> default tun not find or not set, get first of tunids, tun = "+ useTuns.get(0).id);
                return useTuns.get(0);
            }
        }
        XLog.d("EvalTunSet", "EvalTunSet-> find default tun, default tun = "+ defaultTun.id);
        return defaultTun;
    }
    /**
     * Null or empty ids match nothing; the first tunnel with an equal id wins, so a later tunnel
     * with the same id is never found.
     */
    private EvalTun findTunById(String tunid) {
        if (tunid == null || tunid.isEmpty()) {
            return null;
        }
        for (EvalTun t : tuns) {
            if (t != null && tunid.equals(t.id)) {
                return t;
            }
        }
        return null;
    }
}
