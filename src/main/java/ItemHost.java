/**
 * Declares item selection, current-item lookup and callback registration for an item host.
 */
public interface ItemHost {
    void setItemSelected(AttributeSet bounds, boolean flag);

    AttributeSet getCurrentItem();

    void setCallback(Bounds bounds);
}
