import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Holds a URL for subclasses, each of which opens a StreamConnection to it for a given
 * connectionMedia string.
 */
public abstract class UrlConnector {

    protected String url;

    public UrlConnector(String url)
    {
        this.url = url;
    }

    public abstract StreamConnection openConnection(String connectionMedia) throws IOException;

    public final String getUrl()
    {
    	return this.url;
    }
    
}
