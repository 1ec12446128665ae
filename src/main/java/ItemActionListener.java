/**
 * Callback that receives an Item and a byte parameter.
 */
public interface ItemActionListener
{
    void onItemAction(Item item, byte param);
}
