/*
 * Three named java.util.logging loggers are built once, as the class loads, and each maps a small
 * importance number to a logging level. The constructor adds an appending file handler only if
 * ee.home is set when it runs, so the loggers' file output depends on that property being set
 * first. Without a file, messages still go to the parent handlers.
 */
package com.adventnet.me.opmanager.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The server's logs on java.util.logging: DISTOUT for the distribution's progress, DISTERR for its
 * errors and EE_ERR_TRACKER for the acknowledgement framework and the self-monitoring events. Each
 * writes to logs/NAME.log in the server's home folder (ee.home), when that is set before the first
 * use, and INFO and above also to the console.
 */
public class OpManagerLogger {
    public static final OpManagerLogger DISTOUT = new OpManagerLogger("DISTOUT");
    public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR");
    public static final OpManagerLogger EE_ERR_TRACKER = new OpManagerLogger("EE_ERR_TRACKER");

    private final Logger logger;

    private OpManagerLogger(String name) {
        logger = Logger.getLogger(name);
        // ALL lets FINE and FINER records pass the logger itself; whether they appear still
        // depends on each handler's level, and the default console handler stops below INFO.
        logger.setLevel(Level.ALL);
        String home = System.getProperty("ee.home");
        if (home != null) {
            try {
                Path logs = Files.createDirectories(Paths.get(home, "logs"));
                // true appends, so a restart adds to the same file instead of truncating it.
                Handler handler = new java.util.logging.FileHandler(logs.resolve(name + ".log").toString(), true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
            } catch (IOException e) {
                // If the file cannot be opened, the logger keeps working through its parent
                // handlers, and this warning goes there.
                logger.log(Level.WARNING, "Log file of " + name + " could not be opened", e);
            }
        }
    }

    /**
     * Level 1 is the most important: INFO. Level 2 is FINE, and 3 and above are FINER.
     */
    public void log(String message, int level) {
        // e.g. level 0 or a negative level also maps to INFO, and level 7 maps to FINER.
        logger.log(level <= 1 ? Level.INFO : level == 2 ? Level.FINE : Level.FINER, message);
    }

    public void fail(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
