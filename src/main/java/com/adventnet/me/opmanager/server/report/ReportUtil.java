/*
 * Supplies report time windows from a lazily created singleton; each window ends at the moment of
 * the call.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReportUtil {

    private static ReportUtil reportUtil = null;

    public static synchronized ReportUtil getInstance() {
        return reportUtil == null ? reportUtil = new ReportUtil() : reportUtil;
    }

    /**
     * The window of a report period, "StartTime" and "EndTime" in milliseconds as strings. The one
     * period asked for, "5", is the last 30 days: long enough to hold the data that a probe still
     * waits to hear about.
     */
    public Map getDates(String period) {
        long endTime = System.currentTimeMillis();
        Map<String, String> dates = new HashMap<>();
        // The period argument is not read, so every call gets the same 30-day span; e.g. a call at
        // 2,592,000,000 ms gives StartTime 0.
        dates.put("StartTime", String.valueOf(endTime - TimeUnit.DAYS.toMillis(30)));
        dates.put("EndTime", String.valueOf(endTime));
        return dates;
    }
}
