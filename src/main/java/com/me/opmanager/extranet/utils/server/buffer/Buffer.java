/*
 * Appends data objects to one serialized stream in a file named by timestamp. add opens the file
 * on first use and close ends it, so the next add starts a new file. Both methods share the
 * object's lock.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Data objects kept on disk: they are written, one after another, to a file "BUF<time>.dmp" in
 * the buffer's folder, which is opened at the first add after the buffer is made or closed.
 */
public class Buffer {

    private File folder = null;

    private ObjectOutputStream out = null;

    public Buffer(String folder) {
        this.folder = new File(folder);
    }

    public synchronized void add(DataObject dataObject) {
        try {
            if (out == null) {
                folder.mkdirs();
                out = new ObjectOutputStream(new FileOutputStream(new File(folder, "BUF" + System.currentTimeMillis() + ".dmp")));
            }
            out.writeObject(dataObject);
            // reset drops the stream's record of objects already written, so each add writes the
            // object in full even if it was written before. flush then puts the bytes in the file,
            // so a reader sees every object added so far.
            out.reset();
            out.flush();
        } catch (IOException e) {
            OpManagerLogger.DISTERR.fail("Data lost :: it could not be written to the buffer " + folder, e);
        }
    }

    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            OpManagerLogger.DISTERR.fail("The buffer " + folder + " could not be closed", e);
        }
        out = null;
    }
}
