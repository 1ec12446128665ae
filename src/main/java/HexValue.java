/**
 * Holds a public int and renders it in toString as unsigned lowercase hexadecimal through
 * Integer.toHexString, for example 255 as ff and -1 as ffffffff.
 */
public final class HexValue {

    public int value;
    private boolean dirty;
    transient Integer cachedString;

    public HexValue(int val, byte mode) {
        this(val);
    }

    private HexValue(int val) {
        this.value = val;
        this.dirty = false;
    }

    public final String toString() {
        try {
            return Integer.toHexString(this.value);
        } catch (IllegalStateException ex) {
            return super.toString();
        }
    }

    public HexValue() {
    }
}
