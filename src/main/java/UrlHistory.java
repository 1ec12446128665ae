import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the URL prefixes and the recently entered URLs in the record store "t":
 * record 1 holds the prefixes, record 2 the entries.
 */
public final class UrlHistory {

    /**
     * Holds no state of its own; it only marks that the stored lists have been loaded into the
     * static Vectors.
     */
    private static UrlHistory instance;


    private UrlHistory() {

    }


    public static UrlHistory getInstance() {

        // Loading happens once: later calls return the same instance without rereading, and the
        // instance is returned even when loading stopped part way.
        if (instance == null) {
            instance = new UrlHistory();
            // The defaults are seeded before reading, and stored prefixes equal to them are
            // skipped, so they never appear twice in memory.
            prefixes.addElement("www.");
            prefixes.addElement("wap.");
            try {
                if (!storeOpen) {
                    openStore();
                }
                // add url entry histories and prefix history into
                // one store
                if (store.getNumRecords() <= 0) {
                    // Four zero bytes read back as a count of 0, which is an empty list; on a new
                    // store the two records get ids 1 and 2.
                    byte[] bias = {
                        0, 0, 0, 0
                    };
                    store.addRecord(bias, 0, bias.length);
                    store.addRecord(bias, 0, bias.length);
                } else {
                    byte[] bytes = store.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // Reads the count-prefixed format; any failure, such as an EOF from a
                        // count larger than the data, falls through to the text parser below.
                        int len = dis.readInt();
                        for (int i = 0; i < len; i++) {
                            String prefix = dis.readUTF();
                            if (!prefixes.contains(prefix)) {
                                prefixes.addElement(prefix);
                            }
                        }
                    } catch (Exception e) {
                        // process older version BEGIN
                        if (bytes != null) {
                            // Decoded with the platform default charset and split on '!', then
                            // rewritten in the count format with the seeded defaults included, so
                            // after a successful write later loads take the count path.
                            String aver = new String(bytes);
                            String sv[] = AppUtil.split(aver, '!');
                            for (int i = 0; i < sv.length; i++) {
                                if (!prefixes.contains(sv[i])) {
                                    prefixes.addElement(sv[i]);
                                }
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            byte[] ba = null;
                            int len = prefixes.size();
                            try {
                                dos.writeInt(len);
                                for (int i = 0; i < len; i++) {
                                    dos.writeUTF((String) prefixes.
                                                 elementAt(i));
                                }
                                ba = baos.toByteArray();
                            } catch (Exception ex) {
                            } finally {
                                try {
                                    baos.close();
                                    dos.close();
                                } catch (IOException ex) {
                                }
                            }
                            try {
                                if (!storeOpen) {
                                    openStore();
                                }
                                store.setRecord(1, ba, 0, ba.length);
                            } catch (Exception ex) {
                                closeStore();
                            }
                        }
                        // process older version END
                    }
                    bais.close();
                    dis.close();
                    // A store with only record 1 gets an empty entries record, which becomes id 2.
                    if (store.getNumRecords() == 1) {
                        byte[] bias = {
                            0, 0, 0, 0
                        };
                        store.addRecord(bias, 0, bias.length);
                    } else {
                        byte[] bytes2 = store.getRecord(2);
                        ByteArrayInputStream bais2 = new ByteArrayInputStream(bytes2);
                        DataInputStream dis2 = new DataInputStream(bais2);
                        try {
                            int len = dis2.readInt();
                            for (int i = 0; i < len; i++) {
                                // Entries are loaded as stored, with duplicates kept.
                                entries.addElement(dis2.readUTF());
                            }
                        } catch (Exception e) {
                            // process older version BEGIN
                            if (bytes2 != null) {
                                // Unlike the prefix fallback, these bytes are decoded as UTF-8.
                                String aver = new String(bytes2, "UTF-8");
                                String sv[] = AppUtil.split(aver, '!');
                                for (int i = 0; i < sv.length; i++) {
                                    entries.addElement(sv[i]);
                                }

                                ByteArrayOutputStream baos = new
                                        ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(baos);
                                byte[] ba = null;
                                int len = entries.size();
                                try {
                                    dos.writeInt(len);
                                    for (int i = 0; i < len; i++) {
                                        dos.writeUTF((String) entries.
                                                     elementAt(i));
                                    }
                                    ba = baos.toByteArray();
                                } catch (Exception ex) {
                                } finally {
                                    try {
                                        baos.close();
                                        dos.close();
                                    } catch (IOException ex) {
                                    }
                                }
                                try {
                                    if (!storeOpen) {
                                        openStore();
                                    }
                                    // Record 2 is overwritten when it exists; otherwise it is
                                    // added as the second record.
                                    if (store.getNumRecords() == 2) {
                                        store.setRecord(2, ba, 0, ba.length);
                                    } else if (store.getNumRecords() == 1) {
                                        store.addRecord(ba, 0, ba.length);
                                    }
                                } catch (Exception ex) {
                                    closeStore();
                                }
                            }
                            // process older version END
                        }
                        bais2.close();
                        dis2.close();
                    }
                }
            } catch (Exception e) {
                // Any failure here closes the store so a later call reopens it; the lists keep
                // whatever was loaded before the failure.
                closeStore();
            }
        }
        return instance;
    }


    /**
     * Creates store "t" if it is absent; a failure leaves store null and storeOpen false, so the
     * callers' store calls throw and land in their catch blocks, which call closeStore.
     */
    private static void openStore() {
        if (storeOpen == false) {
            try {
                store = RecordStore.openRecordStore("t", true);
                storeOpen = true;
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Resets both fields so the next load or write reopens the store.
     */
    public static void closeStore() {
        if (storeOpen) {
            AppUtil.closeQuietly(store);
            store = null;
            storeOpen = false;
        }
    }


    private static RecordStore store;
    private static Vector entries = new Vector();
    private static Vector prefixes = new Vector();
    public static boolean storeOpen = false;


    /**
     * Returns the field itself, so changes made by callers are included in the next write.
     */
    public static Vector getEntries() {
        return entries;
    }


    public static Vector getPrefixes() {
        return prefixes;
    }


    public static void addPrefix(String entry) {
        String revert = null;
        // There is no duplicate check, so the same prefix can be added twice.
        prefixes.addElement(entry);
        // Index 2 is removed so the first two prefixes, normally the seeded defaults, are kept;
        // adding a 31st prefix drops the oldest one after them and leaves 30.
        if (prefixes.size() > 30) {
            revert = (String) prefixes.elementAt(2);
            prefixes.removeElementAt(2);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;
        int len = prefixes.size();
        try {
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                dos.writeUTF((String) prefixes.elementAt(i));
            }
            bytes = baos.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (IOException ex) {
            }
        }
        try {
            if (!storeOpen) {
                openStore();
            }
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
            closeStore();
            // Rolls back memory: the dropped prefix goes back to index 2 and the new, last one is
            // removed.
            if (revert != null) {
                prefixes.insertElementAt(revert, 2);
            }
            prefixes.removeElementAt(prefixes.size() - 1);
        }
    }


    public static void clearPrefixes() {
        // Memory keeps only the defaults, but the record stores a zero count, since getInstance
        // reseeds the defaults on every load.
        prefixes.removeAllElements();
        prefixes.addElement("www.");
        prefixes.addElement("wap.");
        try {
            if (!storeOpen) {
                openStore();
            }
            // With no records yet there is nothing to overwrite, so only memory is cleared.
            if (store.getNumRecords() > 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(0);
                byte[] bytes = baos.toByteArray();
                store.setRecord(1, bytes, 0, bytes.length);
                baos.close();
                dos.close();
            }
        } catch (Exception e) {
            closeStore();
        }
    }


    public static void addEntry(String entry) {
        String revert = null;
        entries.addElement(entry);
        // The oldest entry, at index 0, is dropped past 30, so the list keeps the 30 most recent.
        if (entries.size() > 30) {
            revert = (String) entries.elementAt(0);
            entries.removeElementAt(0);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;
        int len = entries.size();
        try {
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                dos.writeUTF((String) entries.elementAt(i));
            }
            bytes = baos.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (IOException ex) {
            }
        }
        try {
            if (!storeOpen) {
                openStore();
            }
            // Record 2 is replaced when both records exist and added when only record 1 does; with
            // an empty store nothing is written, while the entry stays in memory.
            if (store.getNumRecords() == 2) {
                store.setRecord(2, bytes, 0, bytes.length);
            } else if (store.getNumRecords() == 1) {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            closeStore();
            // Rolls back memory: the dropped oldest entry returns to the head and the new last one
            // is removed.
            if (entries.size() > 0) {
                if (revert != null) {
                    entries.insertElementAt(revert, 0);
                }
                entries.removeElementAt(entries.size() - 1);
            }
        }
    }


    public static void clearEntries() {
        entries.removeAllElements();
        try {
            if (!storeOpen) {
                openStore();
            }
            // Record 2 is written only if it exists; otherwise only memory is cleared.
            if (store.getNumRecords() == 2) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(0);
                byte[] bytes = baos.toByteArray();
                store.setRecord(2, bytes, 0, bytes.length);
                baos.close();
                dos.close();
            }
        } catch (Exception e) {
            closeStore();
        }
    }
}
