/**
 * Listener of a link's text item in a page built by a CommandSet: choosing the item opens the
 * link's target in that page.
 */
final class MemoryReliefListener implements ActionListener {
    private final CommandSet owner;
    private final String url;

    public MemoryReliefListener(CommandSet owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void onCommand(MenuCommand c, Item item) {
        // A null or empty target makes choosing the item do nothing, so no empty address is ever
        // opened.
        if (url != null && url.length() > 0) {
            owner.openLink(url);
        }
    }
}
