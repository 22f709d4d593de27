/*
 * Resolves names against the server's home folder, reading ee.home on every call, so EEServer must
 * set that property before the first call.
 */
package com.me.opmanager.extranet.utils.server;

import java.nio.file.Paths;

public class FileHandler {

    /**
     * The path of a file or folder in this server's home folder, the setting ee.home.
     */
    public static String getFilePath(String name) {
        return Paths.get(System.getProperty("ee.home"), name).toString();
    }
}
