/*
 * Writes acknowledgement rows to database tables and reads them back, keeping a file-backed buffer
 * for writes that fail. addDataToTable turns cached status entries into batched multi-row inserts,
 * and deleteDataFromTable deletes by key. When either throws, the table name, the keys and, for
 * inserts, a copy of the cache go into the BatchBuffer. moveFailedDataToDataBase later replays
 * those entries through the same two methods. Read helpers list pending IDs from EEDTStatus,
 * resolve statuses of outstanding IDs from the failure and archive tables, and rebuild cache
 * entries; one shared instance is created lazily.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.itomee.OpmeeDistributionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class EEACKUtil {

    private static EEACKUtil dbUtil = null;

    /**
     * File-backed queue under the "bufferack" path holding failed insert and delete entries until
     * they are replayed.
     */
    private BatchBuffer buffer = null;

    private EEACKUtil() {
        this.buffer = new BatchBuffer(FileHandler.getFilePath("bufferack"), 1);
    }

    public static synchronized EEACKUtil getInstance() {
        return dbUtil == null ? dbUtil = new EEACKUtil() : dbUtil;
    }

    public void moveFailedDataToDataBase() {
        try {
            // The file count taken here bounds the loop. Entries that fail again during the replay
            // are re-buffered, but they are not retried in this call.
            int noOFFiles = buffer.transferData();
            OpManagerLogger.DISTOUT.log("EEACK :: Pending files or Failed Files count :: " + noOFFiles, 4);
            while (!buffer.isEmpty() && noOFFiles != 0) {
                Vector queue = buffer.getNextBatch();

                while (queue != null && !queue.isEmpty()) {
                    List bufferEntry = (List) queue.remove(0);
                    // Entry layout is [operation, table name, keys, cache copy]. Anything other
                    // than "Add" is replayed as a delete.
                    if ("Add".equals(bufferEntry.get(0))) {
                        addDataToTable((String) bufferEntry.get(1), (List) bufferEntry.get(2), (Map) bufferEntry.get(3));
                    } else {
                        deleteDataFromTable((String) bufferEntry.get(1), (List) bufferEntry.get(2));
                    }
                }
                // The batch file is removed even when replays fail, because the add and delete
                // methods have already re-buffered the failing entries.
                buffer.deleteFirst();
                noOFFiles--;
            }
        } catch (Exception ex) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while updating the status from File System", ex);
        }
    }

    /**
     * Writes the cache entries for the keys in batches, removing each entry as it is written. It
     * returns true in every path, including when it buffers failures or does nothing for empty
     * keys or an empty cache.
     */
    public boolean addDataToTable(String tableName, List<String> keys, Map<String, EEDataRequestStatusCache> dataCache) {
        int noOfRows = keys.size();
        if (noOfRows != 0 && dataCache.size() != 0) {
            // Copied before entries are removed, so a failed batch can still be replayed with its
            // values.
            Map backUpMap = new ConcurrentHashMap(dataCache);
            String[] tableColumns = getColumns(tableName);
            String table = tableName;
            // Only the table that receives the insert changes. Columns, values and the buffered
            // entry keep the logical name EEDTAudit.
            if ("EEDTAudit".equals(tableName)) {
                table = EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable();
            }
            // Each insert holds at most 2000 values (rows × columns). With 10 columns and 450
            // rows: 2 extra batches, 200 rows each, giving [0,200), [200,400), [400,450). With
            // fewer rows than one batch holds, the single pass takes the whole list.
            int noOFBatchRequired = noOfRows / (2000 / tableColumns.length);
            // With no extra batches, these defaults make the single pass cover the whole list.
            int batchStartIndex = 0, batchEndIndex = keys.size(),
                maxRowsPerBatch = 2000 / tableColumns.length;
            // When the rows are an exact multiple of a batch, the last batch is empty. For
            // example, 400 rows × 10 columns ends with [400,400).
            for (int currentBatch = 0; currentBatch <= noOFBatchRequired; currentBatch++) {
                if (noOFBatchRequired > 0) {
                    batchStartIndex = maxRowsPerBatch * currentBatch;
                    batchEndIndex = batchStartIndex + maxRowsPerBatch;
                    if (batchEndIndex > noOfRows) {
                        batchEndIndex = noOfRows;
                    }
                }

                List<String> tempKeys = keys.subList(batchStartIndex, batchEndIndex);
                try {
                    InsertQueryImpl query = new InsertQueryImpl(table, noOfRows, tableColumns);
                    for (String key : tempKeys) {
                        // Removing the entry here means a second insert of the same key finds
                        // nothing and only logs it.
                        if (dataCache.get(key) != null) {
                            query.addValues(dataCache.get(key).getValues(tableName));
                            dataCache.remove(key);
                        } else {
                            OpManagerLogger.EE_ERR_TRACKER.log("EEACKFW :: Data insert cache not found:: key :: " + key + " Table :: " + table, 1);
                        }
                    }
                    DataAccess.add(query);
                } catch (Exception e) {
                    OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while inserting the Ack data in database... ", e);
                    // Duplicate-key errors and inserts with no values are dropped. Every other
                    // failure buffers this batch's keys with the backup copy.
                    if (!e.getMessage().contains(" Cannot insert duplicate key") && !e.getMessage().contains("Values to be inserted are not given")) {
                        List bufferEntry = new ArrayList();
                        bufferEntry.add("Add");
                        bufferEntry.add(tableName);
                        bufferEntry.add(tempKeys);
                        bufferEntry.add(backUpMap);
                        this.buffer.add(bufferEntry);
                        OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data Dump in DB ", "Table Insert :: " + tableName + " :: No of keys :: " + keys.size());
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Deletes by the table's first column, passing all keys as one criteria. An empty list returns
     * true without touching the database.
     */
    public boolean deleteDataFromTable(String tableName, List<String> keys) {
        try {
            int noOfRows = keys.size();
            if (noOfRows == 0) {
                return true;
            }
            String[] tableColumns = getColumns(tableName);
            Criteria cr = new Criteria(new Column(tableName, tableColumns[0]), keys.toArray(), 8);
            DataAccess.delete(cr);
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACKFW :: Error occurred while deleting the Ack data in database... ", e);
            List bufferEntry = new ArrayList();
            bufferEntry.add("Delete");
            bufferEntry.add(tableName);
            bufferEntry.add(keys);
            buffer.add(bufferEntry);
            OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data Dump in DB ", "Table delete :: " + tableName + " :: No of keys :: " + keys.size());
        }
        // Returns false only after the failed delete has been buffered.
        return false;
    }

    /**
     * Reads every EEDTStatus row into the DATAID list and a distinct FILENAME list. On a probe, it
     * also derives an RFT file ID for each file: "BUFabc.dmp" in region "R1" becomes "HP_R1_abc".
     * On a query error, the lists gathered so far are still returned.
     */
    public Map getPendingIDs() {
        List dataIDs = new ArrayList();
        List fileIDs = new ArrayList();
        List fileIDInRFTTable = new ArrayList();
        try {
            SelectQuery statusQuery = new SelectQueryImpl(new Table("EEDTStatus"));
            statusQuery.addSelectColumn(new Column("EEDTStatus", "*"));
            DataObject dObj = DataAccess.get(statusQuery);
            Iterator itr = dObj.getRows("EEDTStatus");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String key = (String) row.get("DATAID");
                dataIDs.add(key);
                if (!fileIDs.contains(row.get("FILENAME"))) {
                    String fileName = (String) row.get("FILENAME");
                    fileIDs.add(fileName);
                    if (NmsUtil.isProbe) {
                        String rftFileName = fileName.replace("BUF", "");
                        rftFileName = rftFileName.replace(".dmp", "");
                        fileIDInRFTTable.add("HP_" + NOCServerCommAPI.getInstance().getRegionID() + "_" + rftFileName);
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception occurred while getting data from Database :: ", e);
        }

        Map<String, List> toBeReturned = new HashMap();
        toBeReturned.put("DATAID", dataIDs);
        toBeReturned.put("FILEID", fileIDs);
        toBeReturned.put("FILERFTID", fileIDInRFTTable);
        return toBeReturned;
    }

    /**
     * Mutates the given list: found IDs are removed, so it must be modifiable. Failures map to
     * 7; IDs found in archive tables within the window map to 5.
     */
    public Map getStatusForDataIDs(List<String> dataIDs) {
        Map<Integer, List> statusMap = new HashMap();
        try {
            Criteria dataIDCriteria = new Criteria(new Column("EEDTFailures", "DATAID"), dataIDs.toArray(), 8);
            SelectQuery failureQuery = new SelectQueryImpl(new Table("EEDTFailures"));
            failureQuery.addSelectColumn(new Column("EEDTFailures", "DATAID"));
            failureQuery.addSelectColumn(new Column("EEDTFailures", "PROBENAME"));
            failureQuery.setCriteria(dataIDCriteria);
            DataObject dObj = DataAccess.get(failureQuery);
            Iterator itr = dObj.getRows("EEDTFailures");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String dataID = (String) row.get("DATAID");
                if (!statusMap.containsKey(7)) {
                    statusMap.put(7, new ArrayList());
                }
                statusMap.get(7).add(dataID);
                dataIDs.remove(dataID);
            }
            // The search window runs from the StartTime that ReportUtil returns up to now, over
            // the archive tables that EEAckDynamicTableHandler gives for that span.
            Map dates = ReportUtil.getInstance().getDates("5");
            long stTime = Long.parseLong((String) dates.get("StartTime"));
            long edTime = System.currentTimeMillis();
            List<String> archiveList = EEAckDynamicTableHandler.getInstance().getArchiveTables(stTime, edTime);
            for (String table : archiveList) {
                Criteria archiveCriteria = new Criteria(new Column(table, "DATAID"), dataIDs.toArray(), 8);
                SelectQuery dataIDselectQuery = new SelectQueryImpl(new Table(table));
                dataIDselectQuery.addSelectColumn(new Column(table, "DATAID"));
                dataIDselectQuery.addSelectColumn(new Column(table, "PROBENAME"));
                dataIDselectQuery.setCriteria(archiveCriteria);
                DataObject archiveDObj = DataAccess.get(dataIDselectQuery);
                Iterator archiveItr = archiveDObj.getRows(table);
                while (archiveItr.hasNext()) {
                    Row row = (Row) archiveItr.next();
                    String dataID = (String) row.get("DATAID");
                    if (!statusMap.containsKey(5)) {
                        statusMap.put(5, new ArrayList());
                    }
                    statusMap.get(5).add(dataID);
                    dataIDs.remove(dataID);
                }
            }
            // IDs that are still unresolved are reported in comma-joined chunks of at most 250
            // characters. Example: 240 characters so far plus a 12-character ID gives 253, so the
            // chunk is flushed first. The final report is sent even when empty.
            StringBuffer buff = new StringBuffer();
            for (String dataID : dataIDs) {
                if (buff.length() + dataID.length() + 1 > 250) {
                    OpmeeDistributionHandler.getInstance().addErrorEntry("DATA_STATUS_UNKNOWN", buff.toString());
                    buff = new StringBuffer();
                }
                buff.append(dataID).append(",");
            }
            OpmeeDistributionHandler.getInstance().addErrorEntry("DATA_STATUS_UNKNOWN", buff.toString());
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("Exception while getting Status of Pending data  ", e);
        }
        return statusMap;
    }

    /**
     * Rebuilds cache entries from EEDTStatus rows and gives every entry the given status. A null
     * DATACREATEDTIME or NOTIFICATIONTYPE fails when it is unboxed, and the entries built so far
     * are returned.
     */
    public Map loadRequestMap(List<String> dataList, int status) {
        Map requestMap = new ConcurrentHashMap();
        try {
            Criteria dataIDCriteria = new Criteria(new Column("EEDTStatus", "DATAID"), dataList.toArray(), 8);
            SelectQuery statusQuery = new SelectQueryImpl(new Table("EEDTStatus"));
            statusQuery.addSelectColumn(new Column("EEDTStatus", "*"));
            statusQuery.setCriteria(dataIDCriteria);
            DataObject dObj = DataAccess.get(statusQuery);
            Iterator itr = dObj.getRows("EEDTStatus");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String dataID = (String) row.get("DATAID");
                EEDataRequestStatusCache cache = new EEDataRequestStatusCache(dataID, status,
                        (String) row.get("ENTITYID"),
                        (String) row.get("ENTITYTYPE"),
                        (String) row.get("REQUESTTYPE"),
                        (long) row.get("DATACREATEDTIME"),
                        (int) row.get("NOTIFICATIONTYPE"));
                requestMap.put(dataID, cache);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception while loading the requestMap :: ", e);
        }
        return requestMap;
    }

    /**
     * Only these four logical table names are mapped; any other name returns null.
     */
    public String[] getColumns(String tableName) {
        switch (tableName) {
            case "EEDTAudit":
                return EEACKConstants.EEDT_AUDIT_COLUMNS;
            case "EEDTFailures":
                return EEACKConstants.EEDT_FAILURES_COLUMNS;
            case "EERFTStatus":
                return EEACKConstants.EERFT_STATUS_COLUMNS;
            case "EEDTStatus":
                return EEACKConstants.EEDT_STATUS_COLUMNS;
            default:
                return null;
        }
    }
}
