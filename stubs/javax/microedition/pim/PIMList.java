/* Stand-in for JSR-75's PIMList: the calls that the program makes (see PIM). */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Only items() of JSR-75's PIMList.
 */
public interface PIMList {
    Enumeration items();
}
