/* Part of the PIM stand-in (see PIM): the contact list read from the contacts file. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class ContactList implements PIMList {
    private final Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() {
        return contacts.elements();
    }
}
