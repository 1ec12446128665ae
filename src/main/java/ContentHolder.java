//用于传递变量的
//历史，引擎，页面加载等等
public final class ContentHolder {

    //上下文引擎
    public Context engine;
    public PageLoader2 history;
    public PageLoader loader;
    public BaseScreen screen = null;

    /**
     * Calls releaseResources on the loader before clearing the references, so loader must be set;
     * screen is left as it is.
     */
    public final void release() {
        loader.releaseResources();
        engine = null;
        loader = null;
        history = null;
    }

    /**
     * Drops newline, carriage return, form feed and tab, and collapses each run of spaces to one.
     * Removed characters do not break a run, so "a \t b" gives "a b". Null gives an empty string.
     */
    public static String stripWhitespace(String str) {
        StringBuffer strBuffer = new StringBuffer();
        char ch;
        boolean bSpace = false;
        String temp = "";

        if (str != null) {
            int count = str.length();
            for (int pos = 0; pos < count; pos++) {
                ch = str.charAt(pos);
                if (ch == ' ' && bSpace) {
                    continue;
                }
                switch (ch) {
                    case '\n':
                    case '\r':
                    case '\f':
                    case '\t':
                        break;
                    default:
                        strBuffer.append(ch);
                        bSpace = (ch == ' ');
                }
            }

            temp = strBuffer.toString();
            strBuffer.delete(0, strBuffer.length());
        }

        return temp;
    }

}
