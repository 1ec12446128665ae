// 链接条目，存储标题和 URL
public final class Link2 {
    public String title;
    public String url;
    public int order;

    public Link2(String title, String url, byte priority) {
        this.title = title;
        this.url = url;
    }

    public Link2(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Returns only the title, so anything listing these links by string form shows titles, not
     * URLs.
     */
    public final String toString() {
        return title;
    }
}
