/*
 * Holds, in a lazily created singleton map keyed by probe name, only the latest processing record
 * of each probe. Every addProcessingTime replaces the probe's previous pair, which
 * createProcessingSlownessEvent later reads.
 */
package com.manageengine.opmanager.server.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for each probe, when its data was last processed and how long that data had waited.
 */
public class EEDataProcessingStatHandler {

    private static EEDataProcessingStatHandler statHandler = null;

    private Map<String, long[]> processingStats = new ConcurrentHashMap<>();

    public static synchronized EEDataProcessingStatHandler getInstance() {
        return statHandler == null ? statHandler = new EEDataProcessingStatHandler() : statHandler;
    }

    public void addProcessingTime(String probeName, long dataCreatedTime) {
        long processedTime = System.currentTimeMillis();
        // The wait is processing time minus creation time; e.g. data created at 1,000 and
        // processed at 4,500 ms waited 3,500 ms. A fresh array per call means readers never see a
        // half-updated pair.
        processingStats.put(probeName, new long[] {processedTime, processedTime - dataCreatedTime});
    }

    /**
     * {when the probe's data was last processed, how many ms it had waited}, or null when no data
     * of the probe has been processed.
     */
    public long[] getLastProcessingStat(String probeName) {
        return processingStats.get(probeName);
    }
}
