/*
 * Runs the server as central and checks, in a fixed order, how batches dropped into its inbox
 * reach the registered listeners and are acknowledged and written to the acknowledgement tables.
 * It also checks how priority and the notice without data behave, and what happens with no
 * listener, with the database down and at shutdown. The tests share the registrations, the poller
 * and the settings, so a later test sees what earlier ones left, such as the database flag that
 * test 6 sets to dead.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;
import com.me.opmanager.itomee.fw.ack.EEAckDynamicTableHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;

import static com.me.opmanager.TestSupport.await;
import static com.me.opmanager.TestSupport.capture;
import static com.me.opmanager.TestSupport.column;
import static com.me.opmanager.TestSupport.setUpServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Central receiving what probe P1 puts into its inbox, through SPPNOCHandler's registration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunicationTest {

    private static Path base;

    @BeforeAll
    static void startCentral() throws Exception {
        base = setUpServer("central");
        // Set before polling starts, so data kept while the database is down lands in a folder
        // that test 6 can read.
        ListenerRegistration.pendingDataBuffer = new Buffer(FileHandler.getFilePath("pending"));
        SPPNOCHandler.getInstance().startPolling();
    }

    /**
     * Records what it receives; "bad" data fails, "block" data waits for the latch.
     */
    static class Listener implements ModuleListener {
        final int type;
        final List<DataObject> received = new CopyOnWriteArrayList<>();
        /**
         * One countDown releases every call waiting in setRequest.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile so that the test thread sees the flag whichever thread calls shutDown.
         */
        volatile boolean shutDown = false;

        Listener(int type) {
            this.type = type;
        }

        @Override
        public Properties setRequest(DataObject dataObject) {
            // Recorded before blocking, so the test sees "block" data arrive while its call still
            // waits.
            received.add(dataObject);
            try {
                if ("block".equals(dataObject.getObjectData())) {
                    latch.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The reason, "it's, " plus 600 x's, is 606 characters long; test 2 expects it stored
            // as "its " plus 494 x's, 498 characters.
            return "bad".equals(dataObject.getObjectData()) ? EEFrameworkUtil.sendACKResponse("it's, " + "x".repeat(600)) : null;
        }

        @Override
        public int getModuleID() {
            return type;
        }

        @Override
        public void shutDown() {
            shutDown = true;
        }
    }

    private static DataObject data(String dataID, int type, Object payload) {
        // The data id may be null, as in tests 3 to 6.
        DataObject dataObject = DataObjectUtil.getDataObject(payload);
        dataObject.setDataID(dataID);
        dataObject.setNotificationType(type);
        return dataObject;
    }

    /**
     * Puts a batch from P1 into central's inbox, as the transfer does.
     */
    private static Path drop(String fileName, int priority, DataObject... data) throws Exception {
        DataObject batch = DataObjectUtil.getDataObject(new Vector<>(List.of(data)));
        batch.setRegionID("P1");
        batch.setDataPriority(priority);
        // The batch takes the notification type of its first item.
        batch.setNotificationType(data[0].getNotificationType());
        Path file = base.resolve(fileName);
        // The file is written in full under the base folder and only then moved into the inbox, so
        // it reaches the inbox complete. The returned path lets test 6 check that the file stays.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(batch);
        }
        return Files.move(file, ITOMEEDataTransfer.getInstance().getInbox("central").resolve(fileName));
    }

    @Test
    @Order(1)
    void oneListenerPerType() throws Exception {
        SPPNOCHandler.getInstance().registerForNotification(300, new Listener(300));
        // A second listener for a type already taken is refused. After deRegister the type can be
        // registered again, and that listener stays for the rest of the run.
        Exception refused = assertThrows(Exception.class, () -> SPPNOCHandler.getInstance().registerForNotification(300, new Listener(300)));
        assertEquals("Already registered for this notification Type", refused.getMessage());
        SPPNOCHandler.getInstance().deRegister(300);
        SPPNOCHandler.getInstance().registerForNotification(300, new Listener(300));
    }

    @Test
    @Order(2)
    void deliversInOrderAndAcknowledgesEachDataIdAndFile() throws Exception {
        Listener listener = new Listener(301);
        SPPNOCHandler.getInstance().registerForNotification(301, listener);
        drop("HP_P1_1", 1, data("P1_1", 301, "good"), data("P1_2", 301, "bad"));

        // Each poll's answer is merged into acks, so ids seen in different calls add up. Waiting
        // ends once status 6, which carries the file name, appears. Per the assertion, status 5
        // holds P1_1, whose listener returned null, and status 7 holds P1_2, whose listener
        // returned a failure.
        Map<Integer, List> acks = new HashMap<>();
        await(() -> {
            EEACKHandler.getInstance().getACKforProbe("P1").forEach((status, ids) -> acks.merge((Integer) status, (List) ids, (a, b) -> {
                a.addAll(b);
                return a;
            }));
            return acks.containsKey(6);
        });
        assertEquals(Map.of(5, List.of("P1_1"), 7, List.of("P1_2"), 6, List.of("HP_P1_1")), acks);
        assertEquals(List.of("good", "bad"), listener.received.stream().map(DataObject::getObjectData).toList());

        String auditTable = EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable();
        await(() -> {
            // Flushes the queued rows on every poll until the success row for P1_1 is in today's
            // audit table.
            EEACKHandler.getInstance().dbOperation();
            try {
                return column("SELECT DATAID FROM " + auditTable).equals(List.of("P1_1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the failure reason without , and ' and cut to 498 characters
        assertEquals(List.of("its " + "x".repeat(494)), column("SELECT DESCRIPTION FROM EEDTFailures WHERE DATAID = 'P1_2'"));
        // No file row remains in EERFTStatus after the flushes.
        assertEquals(List.of(), column("SELECT FILENAME FROM EERFTStatus"));
    }

    @Test
    @Order(3)
    void priorityZeroPassesQueuedDataAndCancelsTheTimeoutNotice() throws Exception {
        Listener listener = new Listener(302);
        SPPNOCHandler.getInstance().registerForNotification(302, listener, 2);
        drop("HP_P1_2", 1, data(null, 302, "block"));
        await(() -> listener.received.size() == 1);
        // Priority 0 data reaches the listener while the priority 1 "block" call still waits, so
        // it is not queued behind that call.
        drop("HP_P1_3", 0, data(null, 302, "now"));
        await(() -> listener.received.size() == 2);
        listener.latch.countDown();
        // After the latch is released, 2.5 seconds pass with no third call. Test 4 shows the call
        // that would otherwise come: an Element with an Error attribute.
        Thread.sleep(2500);
        assertEquals(2, listener.received.size(), "no timeout notice after the priority 0 data");
    }

    @Test
    @Order(4)
    void timeoutNoticeWithoutData() throws Exception {
        Listener listener = new Listener(303);
        SPPNOCHandler.getInstance().registerForNotification(303, listener, 1);
        // No data is dropped for type 303, yet one call arrives, and it carries an Element rather
        // than data from the inbox.
        await(() -> listener.received.size() == 1);
        Element error = (Element) listener.received.get(0).getObjectData();
        assertEquals("No response from the DMS. The DMS may be down", error.getAttribute("Error"));
    }

    @Test
    @Order(5)
    void dataWithoutListenerIsLost() throws Exception {
        // Captured before the drop so that no message is missed; type 399 has no listener.
        List<String> errors = capture("DISTERR");
        drop("HP_P1_4", 1, data(null, 399, "lost"));
        await(() -> errors.contains("Data from Probe P1 is lost: no module was registered to process it."));
        assertTrue(errors.stream().anyMatch(message -> message.startsWith("Data lost for Region P1 ")));
    }

    @Test
    @Order(6)
    void databaseDownStopsProcessingAndKeepsTheDataPending() throws Exception {
        List<String> errors = capture("DISTERR");
        Listener listener = new Listener(306);
        SPPNOCHandler.getInstance().registerForNotification(306, listener);
        // Both are set before the drop, so the batch takes the path for a dead database.
        NmsUtil.isDBConnectionAlive = false;
        System.setProperty("enableDataLossPrevention", "true");
        drop("HP_P1_5", 1, data(null, 306, "first"), data(null, 306, "second"));
        // logged once the data is written to the pending buffer
        await(() -> errors.stream().anyMatch(message -> message.startsWith("DB not Alive so adding the data to Pending files")));
        assertTrue(ListenerRegistration.halt_data_processing);

        // Buffer flushes after each write, so its open file can be read here. The file holds the
        // whole batch at priority -1, including "first", which the listener had already received:
        // one call was made for two items.
        File[] pending = new File(FileHandler.getFilePath("pending")).listFiles();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pending[0]))) {
            DataObject kept = (DataObject) in.readObject();
            assertEquals("P1", kept.getRegionID());
            assertEquals(-1, kept.getDataPriority());
            assertEquals(List.of("first", "second"), ((Vector<DataObject>) kept.getObjectData()).stream().map(DataObject::getObjectData).toList());
        }
        assertEquals(1, listener.received.size());

        Path waiting = drop("HP_P1_6", 1, data(null, 306, "later"));
        Thread.sleep(1500);
        // With halt_data_processing set, the later file is not taken, so the path that drop
        // returned still exists.
        assertTrue(Files.exists(waiting), "no file is taken while processing is halted");
    }

    @Test
    @Order(7)
    void shutDownShutsTheListenersDown() throws Exception {
        Listener listener = new Listener(307);
        SPPNOCHandler.getInstance().registerForNotification(307, listener);
        SPPNOCHandler.getInstance().shutDown();
        // SPPNOCHandler.shutDown has called the listener's shutDown by the time it returns, as
        // this immediate check needs.
        assertTrue(listener.shutDown);
    }
}
