/*
 * Part of the PIM stand-in (see PIM): one contact. Field numbers are JSR-75's Contact constants:
 * 105 FORMATTED_NAME, 106 NAME (family, given), 115 TEL.
 */
package javax.microedition.pim;

final class Contact implements PIMItem {
    static final int FORMATTED_NAME = 105;
    static final int NAME = 106;
    static final int TEL = 115;

    private final String name;
    private final String tel;

    Contact(String name, String tel) {
        this.name = name;
        this.tel = tel;
    }

    public int countValues(int field) {
        if (field == TEL) {
            return tel == null || tel.length() == 0 ? 0 : 1;
        }
        return field == FORMATTED_NAME || field == NAME ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == FORMATTED_NAME && index == 0) {
            return name;
        }
        if (field == TEL && index == 0 && countValues(TEL) == 1) {
            return tel;
        }
        throw new IndexOutOfBoundsException("field " + field + " index " + index);
    }

    public String[] getStringArray(int field, int index) {
        if (field != NAME || index != 0) {
            throw new IndexOutOfBoundsException("field " + field + " index " + index);
        }
        // NAME is split here from the formatted name, last word as family name, unlike JSR-75,
        // which returns the stored name parts.
        int cut = name.lastIndexOf(' ');
        return cut < 0 ? new String[] {name, null} : new String[] {name.substring(cut + 1), name.substring(0, cut)};
    }
}
