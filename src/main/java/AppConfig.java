/**
 * Where the program's own server is. The address is never in the code: it is read from the
 * system property "gateway.url" (for example "http://host:port/path/"); without it serverUrl is
 * null and the features that need the server stay off.
 */
public final class AppConfig {
    /** Base address of the server, ending in "/", or null when none is configured. */
    public static String serverUrl = readServerUrl();

    private AppConfig() {
    }

    private static String readServerUrl() {
        String url = null;
        try {
            url = System.getProperty("gateway.url");
        } catch (Exception e) {
        }
        // A missing, blank or unreadable property leaves the server off rather than pointing it at
        // an empty address.
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The value of the "s" parameter of the server requests: the id of the current browsing
     * session, "" before one was handed out.
     */
    public static String getSign() {
        String sid = Context.getSessionId();
        return sid == null ? "" : sid;
    }

    /**
     * The gateway address that fetches url for the page: serverUrl + "p" with the load mode,
     * session (thread) id, page id, the url, and the page address when it differs from url.
     */
    public static String buildConnectionString(byte loadMode, String threadId, String pageId, String url, String pageUrl) {
        UrlBuilder builder = new UrlBuilder(PageReader.baseUrl + "p", (byte) 0);
        builder.addParam("url", url);
        builder.addIntParam("l", loadMode);
        // The value "-1" stands for a missing thread id, and the same holds for the page id on the
        // next line.
        builder.addParam("tid", threadId == null ? "-1" : threadId);
        builder.addParam("pid", pageId == null ? "-1" : pageId);
        builder.addParam("s", getSign());
        // The referring address is sent only when it adds something beyond url.
        if (pageUrl != null && !pageUrl.equals(url)) {
            builder.addParam("ref", pageUrl);
        }
        return builder.toString();
    }
}
