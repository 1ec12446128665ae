/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 does not have. It answers only the calls
 * that the program makes. The phone's contacts are read from a plain UTF-8 text file named by the system
 * property "pim.contacts": one contact a line, "name;number" (a line without ';' is a name with no
 * number). Every contact is in the one contact list "Contacts".
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    static final String LIST_NAME = "Contacts";

    private static final PIM INSTANCE = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public String[] listPIMLists(int type) {
        return type == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    /**
     * The mode is ignored, and an unknown list gives IOException, where JSR-75 throws
     * PIMException.
     */
    public PIMList openPIMList(int type, int mode, String name) throws IOException {
        if (type != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new IOException("No such list: " + name);
        }
        Vector contacts = new Vector();
        String file = System.getProperty("pim.contacts");
        if (file != null && file.length() > 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().length() > 0) {
                        int cut = line.indexOf(';');
                        contacts.addElement(cut < 0 ? new Contact(line.trim(), null)
                                : new Contact(line.substring(0, cut).trim(), line.substring(cut + 1).trim()));
                    }
                }
            } finally {
                in.close();
            }
        }
        return new ContactList(contacts);
    }
}
