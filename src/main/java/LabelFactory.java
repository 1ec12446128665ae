public final class LabelFactory extends TextItem2 {
	/**
	 * Builds a new wrapped text label each call; a null text becomes empty.
	 */
	public final Item getComponent(Context context) {
		TextItem label;
		(label = new TextItem(null, this.text == null?"":new String(this.text), null)).alignment = this.alignment;
		label.attachTo(context);
		label.setWrapped(true);
		label.setCommand(Context.goCommand, false);
		label.bindContext(context);
		label.applyColor(this.color, context);
		// The link's id, under which the page keeps its address (Context.getLinkUrl).
		label.itemIndex = this.index;
		// A WML anchor's task (go with postfields, prev, refresh) runs when the link is chosen.
		label.applyLayout(this.layoutData, context);
		return label;
	}

	public final void update() {
		// Clears the cached component so it is rebuilt.
		this.component = null;
	}

	public final int getItemColor() {
		return 2508917;
	}
}
