/*
 * Shared helpers. setUpServer points the settings at a fresh temporary folder and chooses central
 * or probe, capture collects log messages, await polls a condition, and column reads query results
 * as strings.
 */
package com.me.opmanager;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sets a test up as the start sets a server up, in a new temporary base folder, with its database
 * in memory.
 */
public class TestSupport {

    /**
     * Keeps the captured loggers strongly reachable. java.util.logging holds loggers weakly, so
     * otherwise a logger and its handler could be collected.
     */
    private static final List<Logger> loggers = new ArrayList<>();

    public static Path setUpServer(String serverName) throws Exception {
        Path base = Files.createTempDirectory("ee");
        System.setProperty("ee.base.dir", base.toString());
        // The properties are set first so that loadSettings runs with them in place; the region is
        // P1 whatever the server name.
        System.setProperty("ee.home", base.resolve(serverName).toString());
        System.setProperty("ee.region.id", "P1");
        EEServer.loadSettings();
        setCentral("central".equals(serverName));
        return base;
    }

    public static void setCentral(boolean central) {
        // The two flags are always set opposite, so exactly one of them is true.
        NmsUtil.isCentral = central;
        NmsUtil.isProbe = !central;
    }

    /**
     * The messages that the logger of this name logs from now on.
     */
    public static List<String> capture(String loggerName) {
        // A thread-safe list, since logging may run on other threads while the caller reads it.
        // Handlers are never removed, so each capture keeps collecting for the rest of the run.
        // getMessage gives the unformatted message.
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(loggerName);
        loggers.add(logger);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds, checking every 20 ms. A condition that is already true
        // returns at once, without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The first column of the query's rows.
     */
    public static List<String> column(String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query))) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
