/* Stand-in for JSR-75's PIMItem: the calls that the program makes (see PIM). */
package javax.microedition.pim;

/**
 * Only three of JSR-75's PIMItem methods.
 */
public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
