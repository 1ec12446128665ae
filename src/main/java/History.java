/*
 * Keeps visited entries in order with a cursor, comparing entries by toString(). push skips an
 * entry equal to the one at the cursor, drops every entry after the cursor and releases its
 * MemoryManager data keyed by that string, then appends and moves the cursor to the end.
 * selectMatch and select move the cursor. saveAll releases each entry's data under a key made of
 * the screen's string plus the entry's, then empties the list.
 */
import java.util.Vector;

final public class History {

    Vector items;
    int cursor = -1;


    public History() {
        if (items == null) {
            items = new Vector();
        }
    }

    public final void push(Object item) {
        if (!items.isEmpty() && item.toString().equals(items.elementAt(cursor).toString())) {
            return;
        }
        // E.g. with five entries and the cursor at 2, entries 4 and 3 are removed and the new one
        // lands at index 3.
        if (!items.isEmpty() && cursor != items.size() - 1) {
            for (int i = items.size() - 1; i > cursor; i--) {
                MemoryManager.getInstance().remove(items.elementAt(i).toString());
                items.removeElementAt(i);
            }
        }
        items.addElement(item);
        cursor = items.size() - 1;
    }

    public final boolean selectMatch(String item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).toString().equals(item)) {
                cursor = i;
                return true;
            }
        }
        return false;
    }

    public final int indexOf(String item) {
        for (int i = 0; i < items.size(); i++) {
            if (item.equals(items.elementAt(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    public final Object select(int index) {
        cursor = index;
        return items.elementAt(index);
    }

    public final boolean contains(String item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).toString().equals(item)) {
                return true;
            }
        }
        return false;
    }

    public final void saveAll(Component screen) {
        for (int i = 0; i < items.size(); i++) {
            String namespace = new StringBuffer().append(screen.toString()).append(items.elementAt(i).toString()).toString();
            MemoryManager.getInstance().remove(namespace);
        }
        items.removeAllElements();
        cursor = 0;
    }
}
