/**
 * Callback contract that compares two objects and returns an int result.
 */
public interface ObjectComparator {
    int compare(Object a, Object b);
}
