import java.util.Date;
import java.util.Vector;

/**
 * One HTTP cookie, read from the text of a single Set-Cookie header value: "name=value" followed
 * by "; "-separated attributes (Domain, Path, Expires, Max-Age, Secure). Without a Domain the
 * cookie belongs to the host that sent it; without a Path it holds for the whole site. Two
 * cookies are equal when name, domain and path are, so a newer one replaces an older one.
 */
public final class CookieParser {
    private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep",
            "oct", "nov", "dec" };

    private String name;
    private String value;
    private String domain;
    /** Without a Domain attribute the cookie goes back only to the very host that sent it. */
    private boolean hostOnly = true;
    private String path = "/";
    private Date expires;
    private boolean secure;

    /**
     * Parses one cookie sent by host. Throws IllegalArgumentException when the text has no
     * "name=" or when its Domain does not cover host.
     */
    public CookieParser(String host, String text) {
        // A null host is read as "", and against "" every non-empty Domain attribute is refused
        // below.
        host = host == null ? "" : host.toLowerCase();
        int end = text.indexOf(';');
        String pair = (end < 0 ? text : text.substring(0, end)).trim();
        int eq = pair.indexOf('=');
        // A pair with no '=' (eq is -1) or with an empty name (eq is 0) is refused. Only the first
        // '=' splits, so the value may be empty or hold further '=' signs.
        if (eq <= 0) {
            throw new IllegalArgumentException("cookie without name");
        }
        name = pair.substring(0, eq).trim();
        value = pair.substring(eq + 1).trim();
        domain = host;
        // Long.MIN_VALUE marks that no Max-Age was seen. It is applied after the loop, so it wins
        // whatever order the attributes come in, and an unreadable Max-Age leaves an earlier one
        // in force.
        long maxAge = Long.MIN_VALUE;
        while (end >= 0) {
            int start = end + 1;
            end = text.indexOf(';', start);
            // An empty attribute, such as one after a trailing ';', has key "" and is ignored.
            // Names match in any case, and a later repeat overwrites an earlier one.
            String attr = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
            eq = attr.indexOf('=');
            String key = (eq < 0 ? attr : attr.substring(0, eq)).trim().toLowerCase();
            String val = eq < 0 ? "" : attr.substring(eq + 1).trim();
            if (key.equals("domain") && val.length() > 0) {
                // Dropping the leading dot makes ".example.com" and "example.com" the same domain
                // and so the same equality key.
                if (val.charAt(0) == '.') {
                    val = val.substring(1);
                }
                val = val.toLowerCase();
                if (!domainMatches(host, val)) {
                    throw new IllegalArgumentException("foreign domain");
                }
                domain = val;
                hostOnly = false;
            } else if (key.equals("path") && val.startsWith("/")) {
                // A Path that does not start with '/' leaves the default "/".
                path = val;
            } else if (key.equals("expires")) {
                // An unreadable Expires keeps any date that an earlier Expires gave.
                Date d = parseDate(val);
                if (d != null) {
                    expires = d;
                }
            } else if (key.equals("max-age")) {
                try {
                    maxAge = Long.parseLong(val);
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("secure")) {
                secure = true;
            }
        }
        // Max-Age wins over Expires; zero or less means the cookie is already gone.
        if (maxAge != Long.MIN_VALUE) {
            // Date 0 lies in the past. Max-Age 60 gives now plus 60000 ms.
            expires = new Date(maxAge <= 0 ? 0L : System.currentTimeMillis() + maxAge * 1000L);
        }
    }

    /** The expiry date, or null for a cookie that lasts the session. */
    public final Date getExpires() {
        return expires;
    }

    public final boolean isSecure() {
        return secure;
    }

    /**
     * True if the cookie goes with a request to host for path: host is the cookie's domain or
     * lies under it, and path is the cookie's path or lies below it.
     */
    public final boolean matches(String host, String path) {
        // A host-only cookie needs the exact host, while a Domain cookie also goes to subdomains.
        // The host is lowercased because the stored domain is lowercase.
        if (host == null || !domainMatches(host.toLowerCase(), domain)
                || (hostOnly && !host.toLowerCase().equals(domain))) {
            return false;
        }
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (!path.startsWith(this.path)) {
            return false;
        }
        // A prefix match alone would let "/ab" take cookie path "/a". Path "/a" matches "/a",
        // "/a/x" and "/a?q", but not "/ab". charAt is in range because the request path is longer
        // here.
        return path.length() == this.path.length() || this.path.endsWith("/") || path.charAt(this.path.length()) == '/'
                || path.charAt(this.path.length()) == '?';
    }

    private static boolean domainMatches(String host, String domain) {
        // The '.' check keeps "badexample.com" off "example.com". The index is at least 0 because
        // a host that ends with a different domain is longer than it.
        return host.equals(domain) || (host.endsWith(domain) && host.charAt(host.length() - domain.length() - 1) == '.');
    }

    /** The cookie as it goes into a Cookie request header: "name=value". */
    public final String toString() {
        return name + "=" + value;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof CookieParser)) {
            return false;
        }
        CookieParser c = (CookieParser) o;
        // The name is compared case-sensitively and the domain is already lowercase. hashCode uses
        // the same three fields.
        return name.equals(c.name) && domain.equals(c.domain) && path.equals(c.path);
    }

    public final int hashCode() {
        return name.hashCode() ^ domain.hashCode() ^ path.hashCode();
    }

    /**
     * Splits a Set-Cookie header value that may hold several cookies separated by commas into
     * the single cookie texts. The comma after the day name inside an Expires date is kept.
     */
    public static Vector parse(String header) {
        Vector result = new Vector();
        if (header == null) {
            return result;
        }
        int start = 0;
        // Start of the current attribute, so each comma is judged by the attribute it ends.
        int attrStart = 0;
        int len = header.length();
        for (int i = 0; i < len; i++) {
            char c = header.charAt(i);
            if (c == ';') {
                attrStart = i + 1;
            } else if (c == ',' && !inExpiresDayName(header, attrStart, i)) {
                addPart(result, header.substring(start, i));
                start = i + 1;
                attrStart = start;
            }
        }
        addPart(result, header.substring(start));
        return result;
    }

    /**
     * True if header[attrStart..comma) is "expires=" followed by letters only, i.e. the comma
     * ends the day name of a date such as "Wed, 09 Jun 2021 10:18:14 GMT".
     */
    private static boolean inExpiresDayName(String header, int attrStart, int comma) {
        String attr = header.substring(attrStart, comma).trim();
        int eq = attr.indexOf('=');
        if (eq < 0 || !attr.substring(0, eq).trim().toLowerCase().equals("expires")) {
            return false;
        }
        String day = attr.substring(eq + 1).trim();
        // A comma straight after "expires=" still splits.
        if (day.length() == 0) {
            return false;
        }
        for (int i = 0; i < day.length(); i++) {
            char c = day.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    private static void addPart(Vector result, String part) {
        part = part.trim();
        // Blank parts from ",," or a trailing comma are dropped.
        if (part.length() > 0) {
            result.addElement(part);
        }
    }

    /**
     * Parses an HTTP date in any of the forms RFC 2616 allows ("Sun, 06 Nov 1994 08:49:37 GMT",
     * "Sunday, 06-Nov-94 08:49:37 GMT", "Sun Nov  6 08:49:37 1994"), always read as GMT. The
     * tokens are told apart by their shape, as RFC 6265 does. Returns null if a part is missing.
     */
    public static Date parseDate(String text) {
        int day = -1, month = -1, year = -1, hour = -1, minute = -1, second = -1;
        int len = text.length();
        int i = 0;
        while (i < len) {
            // Any character other than a digit, letter or ':' separates tokens, so "06-Nov-94"
            // gives "06", "Nov" and "94".
            while (i < len && !isTokenChar(text.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < len && isTokenChar(text.charAt(i))) {
                i++;
            }
            if (start == i) {
                break;
            }
            String token = text.substring(start, i);
            // Only the first token with a colon after its first character is the time. "08:49" has
            // no seconds and gives second 0.
            if (hour < 0 && token.indexOf(':') > 0) {
                int c1 = token.indexOf(':');
                int c2 = token.indexOf(':', c1 + 1);
                hour = toInt(token.substring(0, c1));
                minute = toInt(c2 < 0 ? token.substring(c1 + 1) : token.substring(c1 + 1, c2));
                second = c2 < 0 ? 0 : toInt(token.substring(c2 + 1));
            } else if (Character.isDigit(token.charAt(0))) {
                int n = toInt(token);
                // A token that starts with a digit but is not a whole number, such as "1994GMT",
                // is skipped.
                if (n < 0) {
                    continue;
                }
                // The first number of one or two digits is the day, and the next number is the
                // year. For example, "6" then "1994", or "06" then "94".
                if (day < 0 && token.length() <= 2) {
                    day = n;
                } else if (year < 0) {
                    year = n;
                }
            } else if (month < 0 && token.length() >= 3) {
                String m = token.substring(0, 3).toLowerCase();
                for (int k = 0; k < 12; k++) {
                    if (MONTHS[k].equals(m)) {
                        month = k;
                    }
                }
            }
        }
        // For example, 94 becomes 1994 and 21 becomes 2021.
        if (year >= 0 && year < 70) {
            year += 2000;
        } else if (year >= 70 && year < 100) {
            year += 1900;
        }
        if (day < 1 || day > 31 || month < 0 || year < 1601 || hour < 0 || hour > 23 || minute < 0 || minute > 59
                || second < 0 || second > 59) {
            return null;
        }
        long days = daysFromEpoch(year, month + 1, day);
        // days is a long, so the millisecond product does not overflow int.
        return new Date(((days * 24 + hour) * 60 + minute) * 60000L + second * 1000L);
    }

    private static boolean isTokenChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ':';
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Days from 1970-01-01 to the given date of the proleptic Gregorian calendar. */
    private static long daysFromEpoch(int year, int month, int day) {
        // January and February count as months 11 and 12 of the year before, so a leap day ends
        // the shifted year. For (1970, 1, 1): y=1969, era 4, yoe 369, doy 306, doe 135080, and
        // 4*146097+135080-719468 = 0.
        long y = month <= 2 ? year - 1 : year;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }
}
