/*
 * Supplies the self-monitoring measurements and threshold events. The measurements time central's
 * removal of a marker file and this server's disk read and write speed. The event checks cover the
 * backlog in this server's inbox and a probe's last processing delay. Every measurement returns -1
 * instead of throwing and reports the cause on EE_ERR_TRACKER; each event check returns true and
 * logs at INFO when its threshold is exceeded. The singleton keeps no state between calls, but the
 * thresholds and mail settings must exist as system properties.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The measurements and events of the self-monitoring. Its thresholds and mail come from the
 * settings: ee.monitor.unprocessed.threshold, ee.monitor.slowness.threshold.ms, mail.smtp.host,
 * mail.smtp.port, mail.from and ee.mail.to.
 */
public class EESelfMonitoringUtil {

    /**
     * 2^20 bytes, exactly 1 MB, so getSpeed reduces to one divided by the seconds taken.
     */
    private static final int TEST_FILE_SIZE = 1 << 20;

    /**
     * In milliseconds: 30 seconds.
     */
    private static final long RESPONSE_TIMEOUT = 30000L;

    private static EESelfMonitoringUtil monitoringUtil = null;

    public static synchronized EESelfMonitoringUtil getInstance() {
        return monitoringUtil == null ? monitoringUtil = new EESelfMonitoringUtil() : monitoringUtil;
    }

    public List<String> getInstanceList() {
        // Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList("ROUND_TRIP_TIME", "FILE_READ", "FILE_WRITE");
    }

    /**
     * The ms that central takes to take a marker file out of its inbox, or -1 when it does not
     * within 30 seconds.
     */
    public double getCentralResponseTime() {
        try {
            ITOMEEDataTransfer transfer = ITOMEEDataTransfer.getInstance();
            // The clock starts before the marker is created, so the creation is included in the
            // result.
            long startTime = System.currentTimeMillis();
            // The name carries the server name and start time, so markers of different probes or
            // rounds differ; if the file already exists, createFile throws and the catch returns
            // -1.
            Path marker = Files.createFile(transfer.getInbox(ITOMEEDataTransfer.CENTRAL)
                    .resolve(ITOMEEDataTransfer.MARKER + transfer.getServerName() + "_" + startTime));
            // Checks every 10 ms, so the result is accurate to about 10 ms; e.g. a marker removed
            // 1,234 ms after the start returns about 1,234.
            while (Files.exists(marker)) {
                if (System.currentTimeMillis() - startTime > RESPONSE_TIMEOUT) {
                    // On timeout the marker is removed here, so a late central does not find it
                    // and no marker is left behind.
                    Files.deleteIfExists(marker);
                    return -1;
                }
                Thread.sleep(10);
            }
            return System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EE self monitoring :: central's response time could not be measured :: ", e);
            return -1;
        }
    }

    /**
     * MB a second, reading a test file of 1 MB in the server's home folder.
     */
    public double getFileReadSpeed() {
        try {
            Path testFile = getTestFile();
            // If no test file exists yet, one is written first so the read covers 1 MB; the
            // write's speed is discarded.
            if (!Files.exists(testFile)) {
                getFileWriteSpeed();
            }
            long startTime = System.nanoTime();
            Files.readAllBytes(testFile);
            return getSpeed(startTime);
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EE self monitoring :: file read speed could not be measured :: ", e);
            return -1;
        }
    }

    /**
     * MB a second, writing a test file of 1 MB in the server's home folder to the disk.
     */
    public double getFileWriteSpeed() {
        try {
            Path testFile = getTestFile();
            long startTime = System.nanoTime();
            // DSYNC makes each write reach the device before returning, so the timing covers the
            // disk. TRUNCATE_EXISTING keeps a reused file at exactly 1 MB.
            Files.write(testFile, new byte[TEST_FILE_SIZE], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE, StandardOpenOption.DSYNC);
            return getSpeed(startTime);
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EE self monitoring :: file write speed could not be measured :: ", e);
            return -1;
        }
    }

    private Path getTestFile() throws Exception {
        // The test file is ee.home/selfmonitoring/speedtest.tmp; createDirectories does nothing
        // when the folder already exists.
        return Files.createDirectories(Paths.get(FileHandler.getFilePath("selfmonitoring"))).resolve("speedtest.tmp");
    }

    private double getSpeed(long startTime) {
        // Elapsed time is floored at 1 ns so the division never divides by zero; e.g. 1 MB in
        // 250,000,000 ns gives 1 / 0.25 = 4.0 MB/s.
        return TEST_FILE_SIZE / (1024.0 * 1024.0) / (Math.max(1, System.nanoTime() - startTime) / 1e9);
    }

    /**
     * The files that wait in this server's inbox, with the time each was put there, and
     * "totalFilesCount".
     */
    public HashMap<String, String> getUnprocessedFileList() {
        HashMap<String, String> files = new HashMap<>();
        // This lists this server's own inbox, so on central these are probe files that receive has
        // not yet taken; marker files are counted too.
        File[] waiting = ITOMEEDataTransfer.getInstance().getInbox(ITOMEEDataTransfer.getInstance().getServerName()).toFile().listFiles();
        for (File file : waiting) {
            // Date.toString renders the time in the JVM's default time zone.
            files.put(file.getName(), new Date(file.lastModified()).toString());
        }
        // Added after the loop; e.g. three waiting files give a map of four entries, with
        // totalFilesCount 3.
        files.put("totalFilesCount", String.valueOf(waiting.length));
        return files;
    }

    /**
     * Raises the event when more files than the threshold wait.
     */
    public boolean createUnProcessedFolderEvent(String totalCount) {
        // Read on every call, so a changed property takes effect on the next call; a missing or
        // non-numeric setting, or a non-numeric totalCount, throws NumberFormatException to the
        // caller.
        int threshold = Integer.parseInt(System.getProperty("ee.monitor.unprocessed.threshold"));
        // The comparison is strictly greater: with a threshold of 100, a count of 100 raises
        // nothing and 101 raises the event.
        if (Integer.parseInt(totalCount) > threshold) {
            OpManagerLogger.EE_ERR_TRACKER.log("eeUnProcessedFolderMonitor :: " + totalCount + " files wait unprocessed :: Threshold " + threshold, 1);
            return true;
        }
        return false;
    }

    public void sendMail(HashMap<String, String> files, String totalCount) {
        try {
            // The session reads mail.smtp.host and mail.smtp.port from the system properties
            // passed here.
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            // With no argument, the sender comes from the session's mail.from property.
            message.setFrom();
            // The string may hold several addresses separated by commas; setRecipients parses it.
            message.setRecipients(Message.RecipientType.TO, System.getProperty("ee.mail.to"));
            message.setSubject(totalCount + " files wait unprocessed on " + ITOMEEDataTransfer.getInstance().getServerName());
            StringBuilder text = new StringBuilder(totalCount + " files wait unprocessed:\n");
            // files still holds its totalFilesCount entry, so that line appears in the body too.
            files.forEach((name, time) -> text.append(name).append(" :: ").append(time).append('\n'));
            message.setText(text.toString());
            Transport.send(message);
        } catch (Exception e) {
            // A failure is logged, not thrown, so the caller's monitoring round carries on.
            OpManagerLogger.EE_ERR_TRACKER.fail("EE self monitoring :: mail of the unprocessed files could not be sent :: ", e);
        }
    }

    /**
     * Raises the event when the probe's data, when it was last processed, had waited longer than
     * the threshold.
     */
    public boolean createProcessingSlownessEvent(String probeName) {
        // null means this process has processed no data of the probe, and no event is raised.
        long[] stat = EEDataProcessingStatHandler.getInstance().getLastProcessingStat(probeName);
        long threshold = Long.parseLong(System.getProperty("ee.monitor.slowness.threshold.ms"));
        // Only the latest wait counts; e.g. with a threshold of 60,000, a wait of 75,000 ms raises
        // the event, but a slow batch followed by a fast one does not.
        if (stat != null && stat[1] > threshold) {
            OpManagerLogger.EE_ERR_TRACKER.log("EE last data processing monitor :: Probe " + probeName + " :: its data processed at "
                    + new Date(stat[0]) + " had waited " + stat[1] + " ms :: Threshold " + threshold + " ms", 1);
            return true;
        }
        return false;
    }
}
