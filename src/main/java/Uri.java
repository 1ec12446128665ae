/**
 * Parses a URI into its scheme, authority, path, query, fragment, host and port
 */
public final class Uri {
    public String scheme;
    public String authority;
    public String path;
    public String query;
    public String fragment;
    public String host;
    /**
     * Stays 80 unless the authority supplies a port.
     */
    public int port = 80;
    public Uri(String url) {
        // A null or empty string leaves every part null.
        if(url==null)
            return;
        int length = url.length();
        if (length == 0) {
            return;
        }
        // Find the scheme, if specified
        int index = url.indexOf(':');
        int start = 0;
        if (index != -1) {
            // A trailing colon, as in "news:", sets only the scheme.
            if(index == length - 1) {
                scheme = url.substring(0, index);
                return;
            }
            // A scheme is taken only when "//" follows the colon, and start then points at the
            // first slash. For "mailto:x" no scheme is set and the whole string becomes the path.
            if (index < (length - 2) && url.charAt(index + 1) == '/' && url.charAt(index + 2) == '/') {
                scheme = url.substring(0,index);
                start = index + 1;
            }
        }
        
        if(url.indexOf(' ') != -1) {
            throw new RuntimeException();
        }
        
       int authEnd = length;
       int pathEnd= authEnd;
       int fragEnd = pathEnd;
       int hier = start;
       // hier skips the "//" to reach the authority; if it still equals start, there is no
       // authority.
       if (url.startsWith("//", hier)) {
           hier = hier+2;
       }
        index = url.indexOf('#',hier);
              
        if(index != -1) {
            // The authority, path and fragment ends all move to the '#', and index steps past it;
            // an empty fragment stays null.
            pathEnd = authEnd = fragEnd = index++;
            if(index < length )         
                fragment = url.substring(index, length);    
        } 
         
        
        index = url.indexOf('?', hier);
        if( index != -1 && index < fragEnd)
        {
            // The query runs from after the '?' up to the fragment.
            authEnd = pathEnd = index++;
            if(index < fragEnd)
                query = url.substring(index, fragEnd);
        }
        
        // Without an authority the path begins at start; otherwise it begins at the first '/'
        // after the authority.
        index = (hier == start) ? start : url.indexOf('/', hier);
        if(index != -1 && index < pathEnd) {
            authEnd = index;
            path = url.substring(index,pathEnd);
            
        }
        
        
       // Get authority
        if(hier < authEnd) {
            authority = url.substring(hier, authEnd);
            int hierLength = authority.length();
            // For a bracketed address, the port colon is searched for only after the ']'.
            index = authority.indexOf(']') == -1 ? authority.indexOf(':') : authority.indexOf(':',
                    authority.indexOf(']'));
            	int portEnd = hierLength;
            if (index != -1) {
                portEnd = index;
                // A colon with no digits after it keeps port 80; a non-numeric port or one outside
                // 1 to 65535 throws.
                if (++index < hierLength) {
                    try {
                        port = Integer
                                .parseInt(authority.substring(index, hierLength));
                    } catch (Exception e) {
                        throw new RuntimeException();
                    }

                    if (port <= 0) {
                        throw new RuntimeException();
                    }
                    // Check if the port number is valid
                    if (port == 0 || port > 65535) {
                        throw new RuntimeException();
                    }
                }

            }
            // Check for  a valid host.
            if (portEnd <= 0) {
                return;
            }

            host = authority.substring(0, portEnd);

            if (!Character.isDigit(host.charAt(0)) && host.charAt(0) != '[') {

                // Split the host name at its first dot

                int dlevel = host.indexOf('.');
                String tldname = null;
                String domain = null;
                if (dlevel != -1) {

                    tldname = host.substring(dlevel + 1, host.length());
                    domain = host.substring(0, dlevel);
                }
            }

        }
    }
    
    /*
     * Return the complete request as a string
     */
    public final String toString() {
        // Rebuilds the string from the stored parts; a port appears only as part of the authority.
        StringBuffer result = new StringBuffer();
        if(scheme != null)
        {
            result.append(scheme);
            result.append(':');
        }
        if(authority != null)
        {
            result.append('/');
            result.append('/');
            result.append(authority);
        }
        if(path != null)
            result.append(path);
        if(query != null)
        { 
            result.append('?');
            result.append(query);
        }
        if(fragment != null)
        {
            result.append('#');
            result.append(fragment);
        }
        return result.toString();
    }
}
