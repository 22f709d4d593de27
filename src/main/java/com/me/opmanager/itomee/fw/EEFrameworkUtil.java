/*
 * Builds the Properties that a listener returns to report a failure, with the reason under
 * FailureReason.
 */
package com.me.opmanager.itomee.fw;

import java.util.Properties;

public class EEFrameworkUtil {

    /**
     * The response of a listener that could not process its data; an exception without a message
     * gives an empty reason.
     */
    public static Properties sendACKResponse(String reason) {
        Properties response = new Properties();
        response.setProperty("FailureReason", reason == null ? "" : reason);
        return response;
    }
}
