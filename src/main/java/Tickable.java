/**
 * Something advanced by an update call that carries a time and a Bounds.
 */
public interface Tickable {
    void update(long time, Bounds bounds);
}
