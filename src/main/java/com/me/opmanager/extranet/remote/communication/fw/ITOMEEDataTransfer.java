/*
 * Implements the folder transport. send stamps routing fields on a data object, wraps it in a
 * one-element batch and publishes the batch as a file in the target server's inbox. startReceiving
 * runs receive every second per inbox; receive reads the batches in age order, hands each to a
 * ListenerRegistration and deletes the file. On a probe, send registers the data with EEACKHandler
 * before and after the write. On central, receive records each file it takes, so sent and arrived
 * data can be matched. Which role applies comes from the NmsUtil flags and the region id that
 * EEServer sets at start.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Moves data objects between central and the probes through the folder "transfer" in the base
 * folder (ee.base.dir), which all servers share. Each server has an inbox there, named "central"
 * or after its region id. A file holds one serialized batch DataObject whose object data is a
 * Vector of data objects; it is written beside the inboxes and then moved into one, so that it
 * shows there whole.
 */
public class ITOMEEDataTransfer {

    public static final String CENTRAL = "central";

    /**
     * Files of this prefix carry no data: a probe times how long central takes to remove them.
     */
    public static final String MARKER = "RTT_";

    /**
     * In milliseconds: the fixed delay between the end of one receive pass and the start of the
     * next.
     */
    private static final long INBOX_POLL_INTERVAL = 1000L;

    private static ITOMEEDataTransfer dataTransfer = null;

    /**
     * Numbers the files sent; it starts at the current time so that a restart does not reuse one.
     */
    private AtomicLong fileCount = new AtomicLong(System.currentTimeMillis());

    public static synchronized ITOMEEDataTransfer getInstance() {
        return dataTransfer == null ? dataTransfer = new ITOMEEDataTransfer() : dataTransfer;
    }

    /**
     * From a probe to central.
     */
    public void sendData(DataObject dataObject, int moduleID, int priority, String entityId, String entityType, String requestType) throws IOException {
        send(dataObject, moduleID, CENTRAL, priority, entityId, entityType, requestType);
    }

    /**
     * From central to the probe of the region.
     */
    public void sendDataObj(String operation, DataObject dataObject, int moduleID, String regionID, int priority, String entityId, String entityType, String requestType) throws IOException {
        OpManagerLogger.DISTOUT.log("Sending " + operation + " :: Module " + moduleID + " :: Region " + regionID, 2);
        send(dataObject, moduleID, regionID, priority, entityId, entityType, requestType);
    }

    /**
     * On a probe the data object gets a data id first, and afterwards the data id is recorded
     * against "BUF<n>.dmp" and the file "HP_<region>_<n>": the two names that
     * EEACKUtil.getPendingIDs maps between.
     */
    private void send(DataObject dataObject, int moduleID, String target, int priority, String entityId, String entityType, String requestType) throws IOException {
        String sender = getServerName();
        // The module id doubles as the notification type, on this object and below on the batch.
        dataObject.setNotificationType(moduleID);
        dataObject.setDataPriority(priority);
        dataObject.setEntityId(entityId);
        dataObject.setEntityType(entityType);
        dataObject.setRequestType(requestType);
        dataObject.setRegionID(sender);
        long fileNumber = fileCount.incrementAndGet();
        // e.g. sender r1 and number 42 give HP_r1_42.
        String fileName = "HP_" + sender + "_" + fileNumber;
        if (NmsUtil.isProbe) {
            // The data id is assigned before the file is written, so it travels inside the
            // serialized object; the status cache entry is created with status 0.
            dataObject.setDataID(EEACKHandler.getInstance().getDataID());
            EEACKHandler.getInstance().createStatusCache(dataObject, 0, sender);
        }
        Vector dataObjects = new Vector();
        dataObjects.add(dataObject);
        // The batch gets its own creation time and copies of sender, priority and module id, so
        // receive can read the sender from the batch itself.
        DataObject batch = DataObjectUtil.getDataObject(dataObjects);
        batch.setRegionID(sender);
        batch.setDataPriority(priority);
        batch.setNotificationType(moduleID);

        Path inbox = getInbox(target);
        // The temporary file sits in the transfer folder, the inboxes' parent, so the move stays
        // within one file system; its name carries a random part and the .tmp suffix.
        Path file = Files.createTempFile(inbox.getParent(), fileName, ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(batch);
        }
        // If the write or the move throws, the IOException reaches the caller and the status
        // updates below do not run.
        Files.move(file, inbox.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);

        if (NmsUtil.isProbe) {
            List<String> dataIDs = new ArrayList<>();
            dataIDs.add(dataObject.getDataID());
            // Only after the move are the id linked to BUF<n>.dmp and the file recorded with
            // status 1; e.g. number 42 gives BUF42.dmp and HP_r1_42.
            EEACKHandler.getInstance().updateStatus(dataIDs, "BUF" + fileNumber + ".dmp");
            EEACKHandler.getInstance().createStatusCache(sender, fileName, 1);
        }
    }

    /**
     * Receives from the inbox every second, until the returned executor is shut down.
     */
    public ScheduledExecutorService startReceiving(String inboxName, ListenerRegistration registration) {
        ScheduledExecutorService inboxPoll = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, passes never overlap; if a pass throws, the executor runs no later
        // pass.
        inboxPoll.scheduleWithFixedDelay(() -> receive(inboxName, registration), 0, INBOX_POLL_INTERVAL, TimeUnit.MILLISECONDS);
        return inboxPoll;
    }

    /**
     * Publishes the batches that wait in the inbox, oldest first, and deletes their files. Central
     * records each file it takes. No file is taken while ListenerRegistration.halt_data_processing
     * is set.
     */
    public void receive(String inboxName, ListenerRegistration registration) {
        File[] files = getInbox(inboxName).toFile().listFiles();
        // Oldest modification time first, with a lexical file-name comparison breaking ties; e.g.
        // HP_r1_41 comes before HP_r1_42 when both share a timestamp.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) {
            // Checked before each file, so a halt set mid-pass leaves the remaining files for a
            // later pass.
            if (ListenerRegistration.halt_data_processing) {
                return;
            }
            // Marker files are deleted unread; that deletion is what getCentralResponseTime waits
            // for.
            if (!file.getName().startsWith(MARKER)) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    DataObject batch = (DataObject) in.readObject();
                    // Central records the file under the sending region with status 4 before the
                    // batch is published.
                    batch.setFileID(file.getName());
                    if (NmsUtil.isCentral) {
                        EEACKHandler.getInstance().createStatusCache(batch.getRegionID(), file.getName(), 4);
                    }
                    registration.publish(batch);
                } catch (Exception e) {
                    // An unreadable file is logged and still deleted below, so it is never
                    // retried.
                    OpManagerLogger.DISTERR.fail("Data lost :: the file " + file + " could not be read", e);
                }
            }
            // Runs only after publish has returned, or after a read failure.
            file.delete();
        }
    }

    /**
     * The inbox of a server, "central" or a region id; it is created when missing.
     */
    public Path getInbox(String serverName) {
        Path inbox = Paths.get(System.getProperty("ee.base.dir"), "transfer", serverName);
        // mkdirs also creates the transfer folder, and it returns false without error when the
        // folder already exists.
        inbox.toFile().mkdirs();
        return inbox;
    }

    /**
     * "central", or the region id of this probe.
     */
    public String getServerName() {
        // On a probe this is the ee.region.id property, read through NOCServerCommAPI.
        return NmsUtil.isProbe ? NOCServerCommAPI.getInstance().getRegionID() : CENTRAL;
    }
}
