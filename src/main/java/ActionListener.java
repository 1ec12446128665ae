/**
 * Receives a menu command together with the item it was issued for.
 */
public interface ActionListener {
	public void onCommand(MenuCommand c, Item item);
}
