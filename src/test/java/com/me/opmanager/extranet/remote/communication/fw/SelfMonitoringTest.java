/*
 * Feeds named PolledData to EESelfMonitoringProvider as central and checks what each monitor name
 * produces: collected values, error events, a mail or a log line. A test SMTP server catches the
 * mail. The thresholds and probe names are set once, before the server settings load.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.poll.PolledData;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static com.me.opmanager.TestSupport.capture;
import static com.me.opmanager.TestSupport.column;
import static com.me.opmanager.TestSupport.setCentral;
import static com.me.opmanager.TestSupport.setUpServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The self-monitoring's polled data, as the poll engine hands them to the provider.
 */
class SelfMonitoringTest {

    @RegisterExtension
    static GreenMailExtension mailServer = new GreenMailExtension(ServerSetupTest.SMTP);

    @BeforeAll
    static void setUp() throws Exception {
        // Points mail at the test server's port.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        // Thresholds for the checks below: more than 2 waiting files, and 60000 ms since a probe's
        // last processing.
        System.setProperty("ee.monitor.unprocessed.threshold", "2");
        System.setProperty("ee.monitor.slowness.threshold.ms", "60000");
        // Two probes, so the slowness check has one probe over the threshold and one under it.
        System.setProperty("ee.probes", "P1:Probe P1,P2:Probe P2");
        setUpServer("central");
    }

    private static void collect(String name) {
        PolledData polledData = new PolledData();
        polledData.setName(name);
        polledData.setAgent(ITOMEEDataTransfer.getInstance().getServerName());
        // Each call passes a one-item vector, so one monitor runs per collect.
        new EESelfMonitoringProvider().collectData(new Vector<>(List.of(polledData)));
    }

    @Test
    void probeMeasuresCentralsResponseTimeAndItsFileSpeeds() throws Exception {
        // Runs as a probe only inside the try. The finally block stops polling and restores
        // central even when collection fails, so the other tests still run as central.
        setCentral(false);
        try {
            SPPNOCHandler.getInstance().startPolling();
            collect("eeBasicMonitor");
        } finally {
            SPPNOCHandler.getInstance().shutDown();
            setCentral(true);
        }
        // Rows are looked up under P1, the region id that setUpServer sets.
        assertEquals(List.of("FILE_READ", "FILE_WRITE", "ROUND_TRIP_TIME"),
                column("SELECT INSTANCE FROM CollectedData WHERE AGENT = 'P1' AND VAL > 0 ORDER BY INSTANCE"));
    }

    @Test
    void unprocessedFilesOverTheThresholdRaiseAnEventAndAMail() throws Exception {
        List<String> events = capture("EE_ERR_TRACKER");
        Path inbox = ITOMEEDataTransfer.getInstance().getInbox("central");
        Files.createFile(inbox.resolve("HP_P1_1"));
        Files.createFile(inbox.resolve("HP_P1_2"));
        // Two files equal the threshold, so there is no event and no mail.
        collect("eeUnProcessedFolderMonitor");
        assertEquals(List.of(), events);
        assertEquals(0, mailServer.getReceivedMessages().length);

        Files.createFile(inbox.resolve("HP_P1_3"));
        // A third file puts the count over 2, giving one event and one mail to admin@localhost
        // that names the files.
        collect("eeUnProcessedFolderMonitor");
        assertEquals(List.of("eeUnProcessedFolderMonitor :: 3 files wait unprocessed :: Threshold 2"), events);
        MimeMessage[] mails = mailServer.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
        String text = GreenMailUtil.getBody(mails[0]);
        assertTrue(text.startsWith("3 files wait unprocessed:") && text.contains("HP_P1_1 :: ") && text.contains("HP_P1_3 :: "), text);
    }

    @Test
    void slowProcessingOverTheThresholdRaisesAnEvent() {
        List<String> events = capture("EE_ERR_TRACKER");
        // P1 was last processed 120000 ms ago, over the 60000 ms threshold, and P2 1000 ms ago,
        // under it, so there is exactly one event, for P1.
        EEDataProcessingStatHandler.getInstance().addProcessingTime("P1", System.currentTimeMillis() - 120000);
        EEDataProcessingStatHandler.getInstance().addProcessingTime("P2", System.currentTimeMillis() - 1000);
        collect("EE last data processing monitor");
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("EE last data processing monitor :: Probe P1 :: ") && events.get(0).endsWith(" :: Threshold 60000 ms"), events.get(0));
    }

    @Test
    void unknownPolledDataIsLogged() {
        List<String> messages = capture("DISTOUT");
        // A name that no monitor handles is only logged to DISTOUT.
        collect("eeUnknownMonitor");
        assertEquals(List.of("Unwanted PD = eeUnknownMonitor, Unable to Process."), messages);
    }
}
