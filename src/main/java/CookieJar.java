/*
 * Keeps cookies in memory for the session and turns them into request headers. addCookie reads one
 * Set-Cookie value against the request URL's host and directory (from splitUrl), replaces any
 * stored cookie with the same name, domain and path, and keeps the new one only if it has not
 * expired. getCookieHeader prunes expired cookies while it collects those whose domain and path
 * match the URL. Both public methods and clear lock the jar, so they never change the shared list
 * at the same time; parseDate serves only the Expires attribute.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Cookies received from servers, kept by domain and path for the running session.
 */
public final class CookieJar {

    /**
     * Cookie objects in the order they were stored.
     */
    private Vector cookies = new Vector();

    public synchronized void clear() {
        cookies.removeAllElements();
    }

    /**
     * Stores the cookie of one Set-Cookie header value received for url. Domain and path default
     * to the request's host and directory. A cookie for a domain that does not match the host is
     * ignored, and an expired one removes the stored cookie of the same name, domain and path.
     */
    public synchronized void addCookie(String url, String header) {
        if (url == null || header == null) {
            return;
        }
        String[] hostPath = splitUrl(url);
        long now = System.currentTimeMillis();
        Cookie cookie = new Cookie();
        cookie.domain = hostPath[0];
        String path = hostPath[1];
        int slash = path.lastIndexOf('/');
        // The cookie path defaults to the request's directory: "/a/b/page" gives "/a/b", while
        // "/page" has its slash at 0 and gives "/".
        cookie.path = slash > 0 ? path.substring(0, slash) : "/";
        boolean maxAgeSet = false;

        int start = 0;
        // Using <= lets the segment after the last ';' be read; a trailing ';' only yields an
        // empty segment, which is ignored because it has no known key.
        while (start <= header.length()) {
            int end = header.indexOf(';', start);
            if (end == -1) {
                end = header.length();
            }
            String part = header.substring(start, end).trim();
            start = end + 1;
            int eq = part.indexOf('=');
            String key = (eq == -1 ? part : part.substring(0, eq)).trim();
            String value = eq == -1 ? "" : part.substring(eq + 1).trim();
            if (cookie.name == null) {
                // The first segment must be name=value with a non-empty name; "=v" or a bare word
                // drops the whole header.
                if (eq <= 0) {
                    return;
                }
                cookie.name = key;
                cookie.value = value;
                continue;
            }
            key = key.toLowerCase();
            if (key.equals("domain") && value.length() > 0) {
                String domain = value.toLowerCase();
                if (domain.charAt(0) == '.') {
                    domain = domain.substring(1);
                }
                if (!domainMatches(hostPath[0], domain)) {
                    return;
                }
                cookie.domain = domain;
            } else if (key.equals("path") && value.startsWith("/")) {
                cookie.path = value;
            } else if (key.equals("max-age")) {
                try {
                    // Once Max-Age has been read, any later Expires is skipped. A Max-Age of 0 or
                    // less makes expiry <= now, so the old cookie is removed below and the new one
                    // is not stored.
                    cookie.expiry = now + Long.parseLong(value) * 1000L;
                    maxAgeSet = true;
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("expires") && !maxAgeSet) {
                cookie.expiry = parseDate(value);
            }
        }
        if (cookie.name == null) {
            return;
        }

        // Walks backwards so removeElementAt never shifts an element that has not been visited
        // yet.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie old = (Cookie) cookies.elementAt(i);
            if (old.name.equals(cookie.name) && old.domain.equals(cookie.domain)
                    && old.path.equals(cookie.path)) {
                cookies.removeElementAt(i);
            }
        }
        // An expiry of 0 marks a session cookie.
        if (cookie.expiry == 0L || cookie.expiry > now) {
            cookie.timestamp = now;
            cookies.addElement(cookie);
        }
    }

    /**
     * The Cookie header value for a request to url, or null when no stored cookie applies.
     * Expired cookies are dropped on the way.
     */
    public synchronized String getCookieHeader(String url) {
        if (url == null) {
            return null;
        }
        String[] hostPath = splitUrl(url);
        long now = System.currentTimeMillis();
        StringBuffer header = new StringBuffer();
        // The backward walk keeps removals safe and appends the newest cookies first.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie cookie = (Cookie) cookies.elementAt(i);
            if (cookie.expiry != 0L && cookie.expiry <= now) {
                cookies.removeElementAt(i);
            } else if (domainMatches(hostPath[0], cookie.domain)
                    && pathMatches(hostPath[1], cookie.path)) {
                header.append(cookie.toString());
            }
        }
        return header.length() == 0 ? null : header.toString();
    }

    /**
     * {host without port, lower case; path without query}.
     */
    private static String[] splitUrl(String url) {
        String[] hostPath = Url.splitHostPath(url);
        String host = hostPath[0].toLowerCase();
        // Drops the port, so "host:8080" matches cookies set for "host".
        int colon = host.indexOf(':');
        if (colon != -1) {
            host = host.substring(0, colon);
        }
        String path = hostPath[1];
        int query = path.indexOf('?');
        if (query != -1) {
            path = path.substring(0, query);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        hostPath[0] = host;
        hostPath[1] = path;
        return hostPath;
    }

    private static boolean domainMatches(String host, String domain) {
        // Matching on "." + domain keeps "badexample.com" from matching "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean pathMatches(String path, String cookiePath) {
        if (!path.startsWith(cookiePath)) {
            return false;
        }
        // Cookie path "/docs" matches "/docs" and "/docs/x" but not "/docsx".
        return path.length() == cookiePath.length() || cookiePath.endsWith("/")
                || path.charAt(cookiePath.length()) == '/';
    }

    /**
     * Reads an Expires date such as "Wed, 09 Jun 2021 10:18:14 GMT" or "Wed, 09-Jun-21 10:18:14
     * GMT" as milliseconds. A date that cannot be read gives 0, so the cookie lasts for the
     * session.
     */
    private static long parseDate(String text) {
        int day = -1;
        int month = -1;
        int year = -1;
        int[] time = null;
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            // A virtual space after the end flushes the last token.
            char c = i < length ? text.charAt(i) : ' ';
            if (c != ' ' && c != ',' && c != '-') {
                continue;
            }
            String token = text.substring(start, i);
            start = i + 1;
            if (token.length() == 0) {
                continue;
            }
            // "Jun" is found at offset 15, and 15 / 3 gives 5, Calendar's zero-based June. A miss
            // gives -1, and -1 % 3 is -1 in Java, so the token falls through to the next branch.
            int monthOffset = token.length() >= 3
                    ? "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(token.substring(0, 3).toLowerCase()) : -1;
            if (token.indexOf(':') != -1) {
                time = new int[3];
                int from = 0;
                for (int t = 0; t < 3; t++) {
                    int to = token.indexOf(':', from);
                    if (to == -1) {
                        to = token.length();
                    }
                    try {
                        time[t] = Integer.parseInt(token.substring(from, to));
                    } catch (NumberFormatException e) {
                        return 0L;
                    }
                    // Math.min keeps from inside the token, so "10:18" reaches an empty third
                    // field and returns 0.
                    from = Math.min(to + 1, token.length());
                }
            } else if (monthOffset % 3 == 0) {
                month = monthOffset / 3;
            } else if (token.charAt(0) >= '0' && token.charAt(0) <= '9') {
                int number;
                try {
                    number = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    return 0L;
                }
                // The first number of at most two digits is the day, and any other number is the
                // year: 21 becomes 2021 and 98 becomes 1998.
                if (day == -1 && token.length() <= 2) {
                    day = number;
                } else {
                    year = number < 70 ? number + 2000 : number < 100 ? number + 1900 : number;
                }
            }
        }
        // Without a day, month, year and time, the cookie counts as a session cookie.
        if (day == -1 || month == -1 || year == -1 || time == null) {
            return 0L;
        }
        // The fields are set in GMT, which is the zone Expires dates use.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, time[2]);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }
}
