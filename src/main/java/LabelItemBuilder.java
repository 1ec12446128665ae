/**
 * Builds a new TextItem on each getComponent call: it copies index, binds and refreshes the item
 * in the given context, sets the go command, attaches it, then applies layoutData.
 */
public final class LabelItemBuilder extends Item2
{

	public int index2;
	
    public LabelItemBuilder()
    {
        super((byte) 0);
    }

    public final Item getComponent(Context context)
    {
    	
        TextItem item = new TextItem(null, null, null);

        item.itemIndex = index;

        item.setContext(context);
        item.refresh(true);
        item.setCommand(Context.goCommand, false);

        item.attach(context);

        item.applyLayout(layoutData, context);

        return item;
        
    }
}
