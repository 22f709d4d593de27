/*
 * Stores lists of entries on disk in numbered files so that they outlive a restart. add copies
 * each entry into memory and writes a file once batchSize entries are held, and transferData
 * writes whatever is held. A consumer calls getNextBatch and then deleteFirst to take the oldest
 * file. The folder listing is the only record of which files wait, and every public method holds
 * the same lock.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Entries kept in files under a folder, batchSize entries a file, so that they outlive a restart.
 * Files are numbered in the order they are written, and read back oldest first.
 */
public class BatchBuffer {

    private File folder = null;

    private int batchSize = 0;

    /**
     * Entries not yet written. They are swapped for a new Vector only after a file is written, so
     * entries from a failed write stay for the next call.
     */
    private Vector entries = new Vector();

    /**
     * Each number becomes a zero-padded 19-digit name, so name order is number order: 9 becomes
     * 0000000000000000009.buf and sorts before 10.
     */
    private long nextFileNumber = 0;

    public BatchBuffer(String path, int batchSize) {
        this.folder = new File(path);
        this.batchSize = batchSize;
        folder.mkdirs();
        File[] files = getFiles();
        if (files.length > 0) {
            // Numbering resumes after the highest number on disk: with ...0041.buf last, the next
            // file is number 42.
            nextFileNumber = Long.parseLong(files[files.length - 1].getName().replace(".buf", "")) + 1;
        }
    }

    /**
     * Keeps a copy of the entry, with copies of the lists and maps in it, since they may be views
     * or change afterwards. A full batch is written at once.
     */
    public synchronized void add(List entry) {
        List copy = new ArrayList();
        for (Object item : entry) {
            copy.add(item instanceof List ? new ArrayList((List) item) : item instanceof Map ? new HashMap((Map) item) : item);
        }
        entries.add(copy);
        // With batchSize 1 or less, every add writes a file of its own.
        if (entries.size() >= batchSize) {
            transferData();
        }
    }

    /**
     * Writes the entries held to a file, and returns how many files wait.
     */
    public synchronized int transferData() {
        if (!entries.isEmpty()) {
            File file = new File(folder, String.format("%019d.buf", nextFileNumber++));
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(entries);
                entries = new Vector();
            } catch (IOException e) {
                OpManagerLogger.EE_ERR_TRACKER.fail("The buffer file " + file + " could not be written", e);
            }
        }
        return getFiles().length;
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty() && getFiles().length == 0;
    }

    /**
     * The entries of the oldest file.
     */
    public synchronized Vector getNextBatch() throws IOException, ClassNotFoundException {
        File[] files = getFiles();
        if (files.length == 0) {
            return null;
        }
        // Reads without deleting, so two calls return the same batch until deleteFirst removes the
        // file.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
            return (Vector) in.readObject();
        }
    }

    public synchronized void deleteFirst() {
        File[] files = getFiles();
        if (files.length > 0) {
            files[0].delete();
        }
    }

    private File[] getFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".buf"));
        Arrays.sort(files);
        return files;
    }
}
