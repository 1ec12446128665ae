/**
 * Handler of the tags and text of the documents a page (Component) loads: the page hands each
 * tag registered for the owner to handleTag, its text to appendText, and asks handleUrl before
 * it loads an address. The defaults take nothing.
 */
public abstract class ScreenOwner {
    public ScreenOwner() {
    }

    /**
     * The owner starts to work for host; it registers its tags there.
     */
    public void attach(Component host) {
    }

    /**
     * A start (start true) or end tag. Returns true if the tag has no content to be looked at.
     */
    public boolean handleTag(String tag, boolean start, ObjectHashMap attrs) {
        // False by default: the page goes on to look at the tag's content itself.
        return false;
    }

    /**
     * Asked before url is loaded (refresh: loaded again); returns true if the owner took it, so
     * the page loads nothing.
     */
    public boolean handleUrl(String url, boolean refresh, ObjectHashMap params) {
        // False by default: the page loads url itself.
        return false;
    }

    /** Text of the document. */
    public void appendText(String text) {
    }
}
