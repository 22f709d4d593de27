/*
 * Runs the server as probe P1 and checks, in a fixed order, the acknowledgement bookkeeping: id
 * numbering, sending the pending ids, moving rows by central's answer, central's answer itself,
 * batched inserts, replay of failed writes, concurrent queuing and shutdown. Rows left by one test
 * are the input of the next, such as HP_P1_kept, which test 5 leaves and test 7 removes.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEDataACKListener;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.me.opmanager.TestSupport.capture;
import static com.me.opmanager.TestSupport.column;
import static com.me.opmanager.TestSupport.setCentral;
import static com.me.opmanager.TestSupport.setUpServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The acknowledgement framework of probe P1, and central's answer to its DATA_ACK.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AcknowledgementTest {

    private static String auditTable;

    @BeforeAll
    static void startProbe() throws Exception {
        setUpServer("P1");
        // Made once here, so every test compares against today's table.
        auditTable = EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable();
    }

    private static Map<String, EEDataRequestStatusCache> caches(String... dataIDs) {
        Map<String, EEDataRequestStatusCache> caches = new HashMap<>();
        for (String dataID : dataIDs) {
            // Every row gets status 1, notification type 17 and the file BUF7.dmp.
            EEDataRequestStatusCache cache = new EEDataRequestStatusCache(dataID, 1, "entity", "type", "request", System.currentTimeMillis(), 17);
            cache.setFileName("BUF7.dmp");
            caches.put(dataID, cache);
        }
        return caches;
    }

    private static Object readInbox(String serverName) throws Exception {
        File[] files = ITOMEEDataTransfer.getInstance().getInbox(serverName).toFile().listFiles();
        // Exactly one file must wait. It is deleted after reading, so the next call again finds
        // only one.
        assertEquals(1, files.length);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
            DataObject batch = (DataObject) in.readObject();
            DataObject data = (DataObject) ((Vector) batch.getObjectData()).get(0);
            assertEquals(17, data.getNotificationType());
            files[0].delete();
            return data.getObjectData();
        }
    }

    @Test
    @Order(1)
    void dataIdsGoOnAfterTheHighestStoredOne() {
        EEACKUtil.getInstance().addDataToTable("EEDTStatus", List.of("P1_7"), caches("P1_7"));
        EEACKUtil.getInstance().addDataToTable("EEDTFailures", List.of("P1_12"), caches("P1_12"));
        EEACKUtil.getInstance().addDataToTable("EEDTAudit", List.of("P1_9"), caches("P1_9"));
        // The stored ids are 7, 12 and 9 across the three tables. The next id is P1_14, which
        // follows the highest, 12, and not the id in EEDTStatus.
        assertEquals("P1_14", EEACKHandler.getInstance().getDataID());
    }

    @Test
    @Order(2)
    void probeSendsItsPendingIdsAndMovesThemByTheirStatus() throws Exception {
        EEDataACKListener listener = EEDataACKListener.getInstance();
        // Obtaining the listener leaves one message in central's inbox, holding only P1_7, the id
        // in EEDTStatus; the failure and audit ids are not sent.
        assertEquals(List.of("P1_7"), readInbox("central"));
        EEACKHandler.getInstance().dbOperation();
        // the DATA_ACK message was recorded against BUF<n>.dmp and its file HP_P1_<n>
        List<String> sentIDs = column("SELECT DATAID FROM EEDTStatus WHERE DATAID <> 'P1_7'");
        assertEquals(List.of("P1_15"), sentIDs);
        List<String> files = column("SELECT FILENAME FROM EERFTStatus");
        assertEquals(1, files.size());
        // Its file row is among the pending ids under FILERFTID.
        assertTrue(((List) EEACKUtil.getInstance().getPendingIDs().get("FILERFTID")).containsAll(files));

        // a file entry that no pending data id needs any more goes too
        EEACKHandler.getInstance().createStatusCache("P1", "HP_P1_unwanted", 1);
        EEACKHandler.getInstance().dbOperation();

        // Status 5 moves P1_7 to the audit table, status 7 moves P1_15 to EEDTFailures, and status
        // 6 settles the file rows. The HP_P1_unwanted row goes as well, leaving both status tables
        // empty.
        Map<Integer, List> answer = new HashMap<>();
        answer.put(5, new ArrayList<>(List.of("P1_7")));
        answer.put(7, new ArrayList<>(sentIDs));
        answer.put(6, new ArrayList<>(files));
        listener.setRequest(DataObjectUtil.getDataObject(answer));
        EEACKHandler.getInstance().dbOperation();
        assertEquals(List.of(), column("SELECT DATAID FROM EEDTStatus"));
        assertEquals(List.of(), column("SELECT FILENAME FROM EERFTStatus"));
        // P1_9 is there from test 1, which wrote it under the name EEDTAudit.
        assertEquals(List.of("P1_7", "P1_9"), column("SELECT DATAID FROM " + auditTable + " ORDER BY DATAID"));
        assertEquals(List.of("P1_12", "P1_15"), column("SELECT DATAID FROM EEDTFailures ORDER BY DATAID"));
    }

    @Test
    @Order(3)
    void centralAnswersWithTheStatusOfEachIdAndReportsUnknownIdsInChunks() throws Exception {
        List<String> errors = capture("EE_ERR_TRACKER");
        List<String> unknown = IntStream.range(0, 30).mapToObj(index -> "P1_UNKNOWN_" + index).collect(Collectors.toList());
        List<String> asked = new ArrayList<>(List.of("P1_12", "P1_9"));
        asked.addAll(unknown);
        DataObject request = DataObjectUtil.getDataObject(asked);
        request.setRegionID("P1");
        // Central's role is taken only for this call and restored in finally, since the rest of
        // the class runs as the probe.
        setCentral(true);
        try {
            assertEquals(null, EEDataACKListener.getInstance().setRequest(request));
        } finally {
            setCentral(false);
        }
        // Known ids are answered by their table: P1_12, in EEDTFailures, under 7, and P1_9, in the
        // audit table, under 5. The 30 unknown ids are left out of the answer.
        assertEquals(Map.of(7, List.of("P1_12"), 5, List.of("P1_9")), readInbox("P1"));

        List<String> chunks = errors.stream().filter(message -> message.startsWith("DATA_STATUS_UNKNOWN :: "))
                .map(message -> message.substring("DATA_STATUS_UNKNOWN :: ".length())).collect(Collectors.toList());
        // The 30 unknown ids with their commas take 410 characters (10 of 13 and 20 of 14), so
        // chunks of at most 250 characters need at least two.
        assertTrue(chunks.size() > 1);
        chunks.forEach(chunk -> assertTrue(chunk.length() <= 250, chunk));
        assertEquals(String.join(",", unknown) + ",", String.join("", chunks));
    }

    @Test
    @Order(4)
    void insertsHoldAtMost2000ValuesAndTakeEveryRow() throws Exception {
        // 10 columns: 150 rows in one pass, 450 in three batches, 400 in two and an empty third
        for (int rows : new int[] {150, 450, 400}) {
            String[] keys = IntStream.range(0, rows).mapToObj(index -> "B" + rows + "_" + index).toArray(String[]::new);
            EEACKUtil.getInstance().addDataToTable("EEDTFailures", List.of(keys), caches(keys));
            // The escaped underscore matches itself rather than any single character, so each
            // count covers only that run's keys.
            assertEquals(String.valueOf(rows), column("SELECT COUNT(*) FROM EEDTFailures WHERE DATAID LIKE 'B" + rows + "\\_%'").get(0));
        }
        // No insert failed, so bufferack holds no file to replay.
        assertEquals(0, new File(FileHandler.getFilePath("bufferack")).list().length, "nothing kept to replay");
    }

    @Test
    @Order(5)
    void failedWritesAreKeptAndReplayedAndDuplicatesDropped() throws Exception {
        // With the table gone, the write fails and the row is kept as one file in bufferack.
        NmsUtil.relapi.getPreparedStatement("DROP TABLE EERFTStatus").execute();
        EEACKHandler.getInstance().createStatusCache("P1", "HP_P1_kept", 1);
        EEACKHandler.getInstance().dbOperation();
        assertEquals(1, new File(FileHandler.getFilePath("bufferack")).list().length);

        // Recreates the dropped table from the schema script; the kept file is then replayed into
        // it.
        NmsUtil.relapi.getPreparedStatement("RUNSCRIPT FROM 'classpath:/ee_schema.sql'").execute();
        EEACKUtil.getInstance().moveFailedDataToDataBase();
        assertEquals(List.of("HP_P1_kept"), column("SELECT FILENAME FROM EERFTStatus"));

        EEACKHandler.getInstance().createStatusCache("P1", "HP_P1_kept", 1);
        EEACKHandler.getInstance().dbOperation();
        // The same file name queued again already has its row, and that insert is not kept for
        // replay.
        assertEquals(0, new File(FileHandler.getFilePath("bufferack")).list().length, "a duplicate is not kept");
    }

    @Test
    @Order(6)
    void keysQueuedBySeveralThreadsDuringFlushesAreAllWritten() throws Exception {
        // one thread for each probe, as central's notifiers queue, while flushes run
        for (boolean add : new boolean[] {true, false}) {
            List<Thread> threads = new ArrayList<>();
            for (int probe = 0; probe < 4; probe++) {
                String name = "R" + probe;
                // Four threads queue 500 keys each, 2000 rows in all, and the second pass removes
                // the same keys.
                threads.add(new Thread(() -> IntStream.range(0, 500).forEach(index -> {
                    if (add) {
                        EEACKHandler.getInstance().createStatusCache(name, "HP_" + name + "_" + index, 1);
                    } else {
                        EEACKHandler.getInstance().removeFromTable("HP_" + name + "_" + index, "EERFTStatus");
                    }
                })));
            }
            threads.forEach(Thread::start);
            for (Thread thread : threads) {
                // Flushes keep running while the threads queue. A thread that is no longer alive
                // has finished all its calls, and the final dbOperation writes whatever they
                // queued after the last flush.
                while (thread.isAlive()) {
                    EEACKHandler.getInstance().dbOperation();
                }
            }
            EEACKHandler.getInstance().dbOperation();
            assertEquals(add ? "2000" : "0", column("SELECT COUNT(*) FROM EERFTStatus WHERE FILENAME LIKE 'HP\\_R%'").get(0));
        }
    }

    @Test
    @Order(7)
    void shutdownWritesWhatIsQueued() throws Exception {
        // The HP_P1_kept row from test 5 is the only one left, so shutdown must write its removal
        // for the table to end empty.
        EEACKHandler.getInstance().removeFromTable("HP_P1_kept", "EERFTStatus");
        EEACKHandler.getInstance().shutdown();
        assertEquals(List.of(), column("SELECT FILENAME FROM EERFTStatus"));
    }
}
