/*
 * Tracks the acknowledgement status of outgoing data and file requests in an in-memory cache, and
 * writes that status to database tables in the background. Callers create cache entries, update
 * their status, and queue keys per table through addToTable and removeFromTable. A single-thread
 * scheduler runs dbOperation every 10 seconds: it replays buffered failures, swaps out the pending
 * insert and delete maps, and hands each table's keys to EEACKUtil, whose inserts consume entries
 * from the shared cache. Acknowledgements meant for probes are grouped by probe and status until
 * getACKforProbe hands them out and resets them. The first getInstance call builds the singleton
 * and starts the scheduler.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeDistributionHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EEACKHandler {

    /**
     * Status entries keyed by data ID or file ID. EEACKUtil.addDataToTable removes each entry it
     * writes, so an entry can reach a table only once.
     */
    private Map<String, EEDataRequestStatusCache> requestCacheMap = new ConcurrentHashMap<>();
    /**
     * Table name to keys waiting for insert. dbOperation replaces this map as a whole, so keys
     * must be added only through the synchronized queueing methods.
     */
    private Map<String, List> insertMap = new ConcurrentHashMap<>();
    /**
     * Table name to keys waiting for deletion, swapped by dbOperation in the same way as
     * insertMap.
     */
    private Map<String, List> deleteMap = new ConcurrentHashMap<>();
    /**
     * Probe name to status code to the data IDs waiting to be acknowledged to that probe.
     */
    private Map<String, Map<Integer, List>> probeMap = new ConcurrentHashMap<>();

    /**
     * Counter for the numeric suffix of issued data IDs. On role 2 servers loadDataID replaces
     * it; otherwise it starts at 0.
     */
    private AtomicLong dataID = new AtomicLong(0);

    private Thread ackDBOperationThread = null;
    private ScheduledFuture scheduledFuture = null;
    private ScheduledExecutorService executorService = null;

    private static EEACKHandler handler = null;

    private EEACKHandler() {
        doInitialize();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and therefore start
     * only one scheduler.
     */
    public static synchronized EEACKHandler getInstance() {
        return handler == null ? handler = new EEACKHandler() : handler;
    }

    private void doInitialize() {
        executorService = Executors.newSingleThreadScheduledExecutor();
        // The Thread is only passed as a Runnable. The executor calls its run method on the
        // executor's own worker thread.
        ackDBOperationThread = new Thread(dbOperationRunnable, "Thread-ACKDBOperationHandler");
        // Runs first with no delay, then every 10 seconds. A fixed-rate task never overlaps
        // itself, and an exception escaping a run would cancel later runs, which is why
        // dbOperation catches everything.
        scheduledFuture = executorService.scheduleAtFixedRate(ackDBOperationThread, 0, 10, TimeUnit.SECONDS);

        // Only role 2 replays buffered failures and restores the counter from the database.
        if (NmsUtil.getServerRole() == 2) {
            EEACKUtil.getInstance().moveFailedDataToDataBase();
            loadDataID();
        }

        OpManagerLogger.DISTOUT.log("EE Acknowledgement framework is Initialized.. ", 1);
    }

    /**
     * Existing entries with the same key are overwritten by the new ones.
     */
    public void addAllCache(Map newData) {
        this.requestCacheMap.putAll(newData);
    }

    /**
     * Reads the newest DATAID, by creation time, from EEDTStatus, the current audit table and
     * EEDTFailures, and keeps the largest numeric suffix. Example: "R1_41", "R1_57" and no failure
     * rows give 57. The counter becomes 57 and is then bumped to 58, so the first getDataID
     * returns "R1_59".
     */
    private void loadDataID() {
        String strDataID = null;
        ResultSet rs = null;
        try {
            String query = "SELECT DATAID from " + "EEDTStatus" + " Order by DataCreatedtime DESC";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                strDataID = rs.getString("DATAID");
            }

            long maxDataID = 0;
            if (strDataID != null) {
                String[] dataIDSplit = strDataID.split("_");
                // The part after the last underscore must be numeric; otherwise
                // NumberFormatException goes to the catch below and the counter is not replaced.
                maxDataID = Long.parseLong(dataIDSplit[dataIDSplit.length - 1]);
                strDataID = null;
            }
            rs.close();
            query = "SELECT DATAID from " + EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable() + " Order by DataCreatedtime DESC";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                strDataID = rs.getString("DATAID");
            }
            if (strDataID != null) {
                String[] dataIDSplit = strDataID.split("_");
                long dataID = Long.parseLong(dataIDSplit[dataIDSplit.length - 1]);
                maxDataID = dataID > maxDataID ? dataID : maxDataID;
                strDataID = null;
            }

            rs.close();
            query = "SELECT DATAID from " + "EEDTFailures" + " Order by DataCreatedtime DESC";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                strDataID = rs.getString("DATAID");
            }
            if (strDataID != null) {
                String[] dataIDSplit = strDataID.split("_");
                long dataID = Long.parseLong(dataIDSplit[dataIDSplit.length - 1]);
                maxDataID = dataID > maxDataID ? dataID : maxDataID;
                strDataID = null;
            }

            this.dataID = new AtomicLong(maxDataID);
            OpManagerLogger.DISTOUT.log("EEACKFW :: Last DataID :: " + this.dataID, 1);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("EEACKFW :: Error occurred while loading DataID from Database :: ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        // Runs even after a load failure, so a failed load still leaves the counter at 1 or more.
        this.dataID.incrementAndGet();
    }

    /**
     * Atomic increment, so concurrent callers get distinct numbers. Example: region "R1" with the
     * counter at 58 returns "R1_59".
     */
    public String getDataID() {
        return NOCServerCommAPI.getInstance().getRegionID() + "_" + dataID.incrementAndGet();
    }

    /**
     * Creates the status cache entry for the given data object
     *
     * @param dObj
     * @param status
     * @param probeName
     */
    public void createStatusCache(DataObject dObj, int status, String probeName) {
        // Data objects without an ID are ignored. An entry with the same ID is replaced.
        if (dObj.getDataID() != null) {
            EEDataRequestStatusCache cache = new EEDataRequestStatusCache(dObj.getDataID(), status, dObj.getEntityId(), dObj.getEntityType(), dObj.getRequestType(), dObj.getCreatedTime(), dObj.getNotificationType());
            cache.setProbeName(probeName);
            this.requestCacheMap.put(dObj.getDataID(), cache);
        }
    }

    /**
     * Creates the status cache entry for a file and queues it for EERFTStatus
     *
     * @param probeName
     * @param fileID
     * @param status
     */
    public void createStatusCache(String probeName, String fileID, int status) {
        // The entry is only queued here; the next dbOperation run writes it to EERFTStatus.
        if (fileID != null) {
            EEDataRequestStatusCache cache = new EEDataRequestStatusCache(probeName, fileID, status);
            requestCacheMap.put(fileID, cache);
            addToTable(fileID, "EERFTStatus", true);
        }
    }

    public void updateStatus(String dataID, int status) {
        updateStatus(dataID, status, 0);
    }

    public void updateStatus(String dataID, int status, long time) {
        updateStatus(dataID, status, time, "");
    }

    /**
     * Unknown IDs are only logged and reported; no entry is created for them.
     */
    public void updateStatus(String dataID, int status, long time, String description) {
        if (!this.requestCacheMap.containsKey(dataID)) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: DataID is not present in the JVM Cache .. ", null);
            OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data missing in Cache ", "DataID :: " + dataID + " Missing in JVM Cache ");
            return;
        }
        // The shorter overloads pass an empty description and time 0, which skips this cleanup.
        if (description != null && !"".equals(description)) {
            // Remove , and ' from the description and cap its length
            description = description.replaceAll(",", "");
            description = description.replaceAll("'", "");
            // Example: a 600-character description keeps its first 498 characters.
            if (description.length() > 499) {
                description = description.substring(0, 498);
            }
        }
        this.requestCacheMap.get(dataID).setStatus(status).setDescription(description).setDataProcessedTime(time);
        // Status 7 is written to EEDTFailures at once, on the caller's thread, and that write
        // consumes the cache entry.
        if (status == 7) {
            addToTable(dataID, "EEDTFailures", false);
        }
    }

    /**
     * Marks the given data IDs with the file name and queues them for EEDTStatus
     *
     * @param dataIDs
     * @param fileName
     */
    public void updateStatus(List dataIDs, String fileName) {
        Iterator iterator = dataIDs.iterator();
        while (iterator.hasNext()) {
            String dataID = (String) iterator.next();
            if (!this.requestCacheMap.containsKey(dataID)) {
                OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: DataID is not present in the JVM Cache .. ", null);
                OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data missing in Cache ", "DataID :: " + dataID + " Missing in JVM Cache ");
                continue;
            }
            // Known IDs move to status 1. The whole list is still queued below, including IDs
            // missing from the cache, which addDataToTable logs and skips.
            this.requestCacheMap.get(dataID).setStatus(1).setFileName(fileName);
        }
        addToTable(dataIDs, "EEDTStatus");
    }

    /**
     * Queues the key for deletion in the db operation thread
     *
     * @param key
     * @param tableName
     */
    public synchronized void removeFromTable(String key, String tableName) {
        // Synchronized with the swap in dbOperation, so a key is never added to a map that has
        // already been taken.
        if (!this.deleteMap.containsKey(tableName)) {
            this.deleteMap.put(tableName, new ArrayList<>());
        }
        this.deleteMap.get(tableName).add(key);
    }

    public synchronized void removeFromTable(List keys, String tableName) {
        if (!this.deleteMap.containsKey(tableName)) {
            this.deleteMap.put(tableName, new ArrayList<>());
        }
        this.deleteMap.get(tableName).addAll(keys);
    }

    public synchronized void addToTable(List keys, String tableName) {
        if (!this.insertMap.containsKey(tableName)) {
            this.insertMap.put(tableName, new ArrayList<>());
        }
        this.insertMap.get(tableName).addAll(keys);
    }

    /**
     * Inserts the key right away, or queues it when isBatchInsert is set
     *
     * @param key
     * @param tableName
     * @param isBatchInsert
     */
    public void addToTable(String key, String tableName, boolean isBatchInsert) {
        // The immediate path is not synchronized with the scheduler. If the write fails, EEACKUtil
        // buffers the keys itself, and other exceptions are printed and dropped.
        try {
            List keys = new ArrayList();
            keys.add(key);
            if (!isBatchInsert) {
                EEACKUtil.getInstance().addDataToTable(tableName, keys, this.requestCacheMap);
            } else {
                addToTable(keys, tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the acknowledgement for the given probe
     *
     * @param dataID
     * @param probeName
     * @param status
     */
    public synchronized void returnACKtoProbe(String dataID, String probeName, int status) {
        // Creates the probe's map and the status list on first use. A data ID queued twice is
        // delivered twice.
        if (!probeMap.containsKey(probeName)) {
            probeMap.put(probeName, new ConcurrentHashMap());
        }
        Map<Integer, List> statusMap = probeMap.get(probeName);
        if (!statusMap.containsKey(status)) {
            statusMap.put(status, new ArrayList());
        }
        statusMap.get(status).add(dataID);
    }

    /**
     * Returns the queued acknowledgements of the probe and clears them
     *
     * @param probeName
     */
    public synchronized Map getACKforProbe(String probeName) {
        // Unknown probes get a fresh empty map. Otherwise the current map is returned and
        // replaced, so each queued acknowledgement is handed out once.
        if (!this.probeMap.containsKey(probeName)) {
            return new ConcurrentHashMap();
        }
        Map<Integer, List> statusMap = this.probeMap.get(probeName);
        this.probeMap.put(probeName, new ConcurrentHashMap());
        return statusMap;
    }

    /**
     * Replays the failure buffer first, then performs inserts before deletes. A key queued for
     * both in the same cycle is therefore inserted and then deleted.
     */
    public void dbOperation() {
        try {
            EEACKUtil.getInstance().moveFailedDataToDataBase();

            Map<String, List> tempInsertMap = null;
            // The pending map is copied and swapped under the lock that the queueing methods hold.
            // Callers then queue into the new map while this snapshot is written.
            synchronized (this) {
                tempInsertMap = new ConcurrentHashMap<>(this.insertMap);
                this.insertMap = new ConcurrentHashMap<>();
            }
            for (String tableName : tempInsertMap.keySet()) {
                // Keys whose cache entries are gone are logged and skipped inside addDataToTable.
                EEACKUtil.getInstance().addDataToTable(tableName, tempInsertMap.get(tableName), this.requestCacheMap);
            }
            Map<String, List> tempDeleteMap = null;
            synchronized (this) {
                tempDeleteMap = new ConcurrentHashMap<>(this.deleteMap);
                this.deleteMap = new ConcurrentHashMap<>();
            }
            for (String tableName : tempDeleteMap.keySet()) {
                EEACKUtil.getInstance().deleteDataFromTable(tableName, tempDeleteMap.get(tableName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so this is already set when doInitialize
     * schedules it.
     */
    private Runnable dbOperationRunnable = () -> {
        dbOperation();
    };

    /**
     * Stops further scheduled runs and waits for a running one, then flushes whatever is still
     * queued once on the caller's thread.
     */
    public void shutdown() {
        this.executorService.shutdown();
        try {
            this.executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Also runs when the wait was interrupted, so queued keys are still written.
        dbOperation();
    }

}
