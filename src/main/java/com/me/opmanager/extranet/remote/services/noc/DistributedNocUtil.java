/*
 * Sends messages meant for users to the DISTERR log, through a lazily created singleton.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class DistributedNocUtil {

    private static DistributedNocUtil nocUtil = null;

    public static synchronized DistributedNocUtil getInstance() {
        return nocUtil == null ? nocUtil = new DistributedNocUtil() : nocUtil;
    }

    /**
     * The server's message to its users. No web client runs here, so it goes to the error log.
     */
    public void sendErrMsgtoClient(String message) {
        // Logged at SEVERE with no throwable, so only the message text is recorded.
        OpManagerLogger.DISTERR.fail(message, null);
    }
}
