/*
 * Entry point that makes one JVM either central or a probe. It merges the bundled settings into
 * the system properties and derives the server's home folder from the base folder and server name.
 * It then creates the communication, acknowledgement and self-monitoring parts in a fixed order.
 * Inbox polling starts only after those singletons exist, and self-monitoring runs on its own
 * scheduled thread. A shutdown hook stops polling, drains the communication layer and closes the
 * database.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts a server: "central", or "probe regionID".
 */
public class EEServer {

    public static void main(String[] args) throws Exception {
        // Accepts exactly one argument, "central", or two arguments with "probe" first; anything
        // else prints the usage and exits with status 2.
        boolean central = args.length == 1 && "central".equals(args[0]);
        if (!central && !(args.length == 2 && "probe".equals(args[0]))) {
            System.err.println("Usage: EEServer central | EEServer probe <regionID>");
            System.exit(2);
        }
        // Settings load before anything reads them; values given with -D on the command line take
        // precedence over the file.
        loadSettings();
        String serverName = central ? ITOMEEDataTransfer.CENTRAL : args[1];
        // Each server's home is ee.base.dir/<server name>; e.g. base /data/ee and region r1 give
        // /data/ee/r1. Central and probes on one machine therefore keep separate logs, buffers and
        // databases.
        String home = Paths.get(System.getProperty("ee.base.dir"), serverName).toAbsolutePath().toString();
        // Must be set before OpManagerLogger or FileHandler is first used, because both read it.
        System.setProperty("ee.home", home);
        // An empty ee.db.url selects a file database in the home folder.
        if (System.getProperty("ee.db.url").isEmpty()) {
            // H2 stays open for the shutdown hook, which writes the rows still queued and closes it
            System.setProperty("ee.db.url", "jdbc:h2:file:" + Paths.get(home, "database") + ";DB_CLOSE_ON_EXIT=FALSE");
        }
        if (!central) {
            // NOCServerCommAPI.getRegionID reads this property, so it is set before any probe
            // inbox is named.
            System.setProperty("ee.region.id", serverName);
        }
        // ITOMEEDataTransfer chooses probe or central behaviour from these flags, so they are set
        // before any sending or receiving begins.
        NmsUtil.isCentral = central;
        NmsUtil.isProbe = !central;

        ListenerRegistration.pendingDataBuffer = new Buffer(FileHandler.getFilePath("pending"));
        // Central uses SPPNOCHandler, whose inbox is "central"; a probe uses the base class, whose
        // inbox is its region id.
        NOCServerCommAPI commAPI = central ? SPPNOCHandler.getInstance() : NOCServerCommAPI.getInstance();
        // Called only to create these singletons before polling begins.
        EEACKHandler.getInstance();
        EEDataACKListener.getInstance();
        // Polled only now, so that an answer waiting in the inbox finds its listener registered.
        commAPI.startPolling();

        // The poll engine's part: the self-monitoring's polled data, every poll interval.
        Vector polledDatas = new Vector();
        // Central gets the unprocessed-folder and last-processing monitors and a probe gets the
        // basic monitor, each with the server name as agent.
        for (String name : central ? new String[] {"eeUnProcessedFolderMonitor", "EE last data processing monitor"} : new String[] {"eeBasicMonitor"}) {
            PolledData polledData = new PolledData();
            polledData.setName(name);
            polledData.setAgent(serverName);
            polledDatas.add(polledData);
        }
        // In seconds. The first round runs one interval after start, and with a fixed delay a slow
        // round pushes the next one back instead of overlapping it.
        long pollInterval = Long.parseLong(System.getProperty("ee.poll.interval"));
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
        poller.scheduleWithFixedDelay(() -> new EESelfMonitoringProvider().collectData(polledDatas), pollInterval, pollInterval, TimeUnit.SECONDS);

        // The hook stops scheduling monitor rounds, stops the inbox and lets the registration hand
        // on what it holds, and shuts the acknowledgement handler. It then issues SHUTDOWN to the
        // database, which the default URL keeps open for this step.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            poller.shutdown();
            commAPI.shutDown();
            EEACKHandler.getInstance().shutdown();
            try {
                NmsUtil.relapi.getPreparedStatement("SHUTDOWN").execute();
            } catch (SQLException e) {
                OpManagerLogger.DISTERR.fail("The database could not be closed", e);
            }
            OpManagerLogger.DISTOUT.log("EE server " + serverName + " stopped", 1);
        }));
        // main returns after this line; the JVM stays up because the scheduled executors' threads
        // are not daemon threads.
        OpManagerLogger.DISTOUT.log("EE server " + serverName + " started :: home " + home, 1);
    }

    /**
     * Sets the settings of ee_server.properties as system properties, but for those given already.
     */
    public static void loadSettings() throws IOException {
        // The file must sit at the classpath root; a missing resource yields a null stream, and
        // load then throws.
        Properties settings = new Properties();
        try (InputStream in = EEServer.class.getResourceAsStream("/ee_server.properties")) {
            settings.load(in);
        }
        settings.forEach((key, value) -> {
            // Only keys that are not yet set are copied, so a value given with -D is never
            // replaced.
            if (System.getProperty((String) key) == null) {
                System.setProperty((String) key, (String) value);
            }
        });
    }
}
