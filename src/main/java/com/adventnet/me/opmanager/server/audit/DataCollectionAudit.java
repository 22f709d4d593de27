/*
 * Keeps a running count and a running total of processing time for each probe-and-module pair in
 * one process-wide instance. After every increment it logs both totals on DISTOUT at level 2
 * (FINE). Entries are created on first use and never removed.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the data processed for each probe and module, and the time its processing took.
 */
public class DataCollectionAudit {

    private static DataCollectionAudit audit = null;

    /**
     * "probe :: module" to {data count, processing time in ms}.
     */
    private Map<String, long[]> moduleDataCount = new ConcurrentHashMap<>();

    public static synchronized DataCollectionAudit getInstance() {
        return audit == null ? audit = new DataCollectionAudit() : audit;
    }

    public void increamentModuleDataCount(String probeName, String moduleID, long time) {
        String key = probeName + " :: " + moduleID;
        // computeIfAbsent hands every caller of one key the same array, and locking on it keeps
        // count and time in step; e.g. calls with 5 and 7 ms leave {2, 12}.
        long[] totals = moduleDataCount.computeIfAbsent(key, k -> new long[2]);
        synchronized (totals) {
            totals[0]++;
            totals[1] += time;
            OpManagerLogger.DISTOUT.log("Data audit :: Probe :: Module " + key + " :: Data count " + totals[0] + " :: Processing time " + totals[1] + " ms", 2);
        }
    }
}
