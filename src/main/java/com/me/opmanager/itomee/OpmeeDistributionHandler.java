/*
 * Logs distribution errors as "type :: message" to EE_ERR_TRACKER, without an exception, through
 * one instance made on first use.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * The server's log of distribution errors.
 */
public class OpmeeDistributionHandler {

    private static OpmeeDistributionHandler distributionHandler = null;

    /**
     * Synchronized so that concurrent first calls still make only one instance.
     */
    public static synchronized OpmeeDistributionHandler getInstance() {
        return distributionHandler == null ? distributionHandler = new OpmeeDistributionHandler() : distributionHandler;
    }

    public void addErrorEntry(String errorType, String message) {
        OpManagerLogger.EE_ERR_TRACKER.fail(errorType + " :: " + message, null);
    }
}
