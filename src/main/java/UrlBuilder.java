/**
 * Builds a URL from a base string and key/value parameters, appended as ?key=value pairs joined by
 * &. Values are URL-encoded as UTF-8, while keys are appended as given. The result is cached and
 * rebuilt only after a parameter changes.
 */
public final class UrlBuilder {
    private String baseUrl = null;
    private String urlCache = null;
    private ObjectHashMap params;
    private String url;
    private boolean dirty = true;

    public UrlBuilder(String url, byte unused) {
        this(url);
    }

    private UrlBuilder(String url) {
        this.baseUrl = url;
        this.urlCache = null;
        this.params = new ObjectHashMap((byte) 0);
    }

    public final UrlBuilder addParam(String key, String value) {
        putParam(key, value);
        return this;
    }

    public final UrlBuilder addIntParam(String key, int value) {
        putParam(key, new Integer(value));
        return this;
    }

    /**
     * Marks the cached string stale so the next toString rebuilds it.
     */
    public final void putParam(Object key, Object value) {
        this.params.put(key, value);
        this.dirty = true;
    }

    /**
     * With base "p" and params a=1 and b=2 the result is "p?a=1&b=2", in the order keys() returns.
     * With no params it is the base alone.
     */
    public final String toString() {
        if (dirty) {
            StringBuffer sb = new StringBuffer();
            StringBuffer paramsBuf = new StringBuffer();
            sb.append(this.baseUrl);

            if (this.params.size > 0) {
                paramsBuf.append('?');
                Object[] keys = this.params.keys();
                int i = 0;

                Object key;
                while (i < keys.length) {
                    key = keys[i];
                    Object value = this.params.get(key);
                    paramsBuf.append(key);
                    paramsBuf.append('=');
                    paramsBuf.append(AppUtil.encodeUrl(value.toString(), "utf-8"));

                    if (i < keys.length - 1) {
                        paramsBuf.append('&');
                    }

                    ++i;
                }

                sb.append(paramsBuf.toString());
                this.url = sb.toString();
            }

            this.url = sb.toString();
            this.dirty = false;
        }

        return this.url;
    }
}
