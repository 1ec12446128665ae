/**
 * Callback interface that takes one Item per onItem call.
 */
public abstract interface ItemCallback {
	public abstract void onItem(Item item);
}
