/**
 * Holder of an offset, length, capacity and key string, with no behaviour of its own.
 */
final class Slot {
    public int offset;
    public int length;
    public int capacity;
    public String key;
}
