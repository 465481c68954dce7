/*
 * Keeps a process-wide table of byte arrays keyed by string, mirrored into one record store named
 * by storeName. The first openStream, put or remove call loads every record into the table. Each
 * record holds the key written with writeUTF followed by the raw value bytes. flush deletes the
 * record store and writes one record per table entry.
 */
package com.altatro.redstar.client.extra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RmsStore {
    /**
     * Null until load runs; afterwards it is a table, empty if the store did not exist.
     */
    static Hashtable cache;

    static String storeName = "rmsData";

    public static DataInputStream openStream(String key) {
        if (cache == null) load();
        // Returns null for an unknown key; otherwise the stream reads the cached array itself.
        byte[] data = (byte[]) cache.get(key);
        if (null == data) {
            return null;
        } else {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
    }

    /**
     * With flush false only the in-memory table changes; a full store is reported to the caller.
     */
    public static void put(String key, byte[] data, boolean flush)
            throws RecordStoreFullException {
        if (cache == null) load();
        cache.put(key, data);
        if (flush) {
            flush();
        }
    }

    private synchronized static void flush() throws RecordStoreFullException {

        if (null == cache) return;
        synchronized (cache) {
            try {
                // Deleting first means the rewrite starts from nothing instead of adding to old
                // records; a missing store is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }

            RecordStore store = null;
            try {
                store =
                        RecordStore.openRecordStore(storeName, true);
                ByteArrayOutputStream ibuf = null;
                for (Enumeration e = cache.keys(); e.hasMoreElements();) {
                    ibuf = new ByteArrayOutputStream();
                    DataOutputStream obuf = new DataOutputStream(ibuf);
                    String key = (String) e.nextElement();
                    byte[] record = (byte[]) cache.get(key);
                    // Key then value bytes, the layout load expects.
                    obuf.writeUTF(key);
                    obuf.write(record);
                    record = ibuf.toByteArray();
                    obuf.close();
                    ibuf.close();
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
                store = null;
            } catch (RecordStoreFullException e) {
                throw e;
            } catch (Throwable t) {
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
            }

        }
    }

    /**
     * A full-store error during the flush is ignored.
     */
    public static void remove(String key, boolean flush) {
        if (cache == null) load();
        cache.remove(key);
        if (flush) {
            try {
                flush();
            } catch (RecordStoreFullException e) {
            }
        }
    }

    /**
     * A missing store leaves the table empty. Other failures are ignored, and records read before
     * the failure stay in the table.
     */
    private synchronized static void load() {
        RecordStore store = null;
        try {
            if (cache == null)
                cache = new Hashtable();

            synchronized (cache) {


                store = RecordStore.openRecordStore(storeName, false);
                DataInputStream      stream = null;
                ByteArrayInputStream b      = null;


                for (RecordEnumeration records = store.enumerateRecords(null, null, false);
                        records.hasNextElement();) {
                    byte[] record;

                    record = records.nextRecord();
                    b = new ByteArrayInputStream(record);
                    stream = new DataInputStream(b);
                    String key = stream.readUTF();
                    // available() on a byte array stream is the count of bytes left, so everything
                    // after the key becomes the value.
                    record = new byte[stream.available()];
                    stream.readFully(record);
                    cache.put(key, record);
                    stream.close();
                    b.close();
                }
                store.closeRecordStore();
                store = null;

            }

        } catch (RecordStoreNotFoundException e) {

        } catch (Throwable t) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

    }


}
