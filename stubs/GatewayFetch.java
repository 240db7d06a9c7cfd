/*
 * Part of the plain stand-in for the maker's transcoding gateway (see Gateway.java).
 * Fetches a target from its origin server for one client: its method, fields, referer,
 * user agent and the cookies the gateway keeps for that client; follows redirects.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GatewayFetch {

    private static final int MAX_REDIRECTS = 10;

    /** What one client has left with the gateway: its cookies and its uploaded bookmarks. */
    static final class Client {
        private final List<StoredCookie> cookies = new ArrayList<StoredCookie>();
        private String favoData;

        synchronized String favoData() {
            return favoData;
        }

        synchronized void setFavoData(String data) {
            favoData = data;
        }

        /** Drops every cookie; returns how many there were. */
        synchronized int clearCookies() {
            int n = cookies.size();
            cookies.clear();
            return n;
        }

        synchronized void store(URI uri, List<String> setCookies) {
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            String defaultPath = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/";
            for (String header : setCookies) {
                List<HttpCookie> parsed;
                try {
                    parsed = HttpCookie.parse(header);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                for (HttpCookie c : parsed) {
                    StoredCookie s = new StoredCookie();
                    s.cookie = c;
                    if (c.getDomain() == null || c.getDomain().length() == 0) {
                        s.hostOnly = true;
                        s.domain = host;
                    } else {
                        String d = c.getDomain().toLowerCase(Locale.ROOT);
                        s.domain = d.startsWith(".") ? d.substring(1) : d;
                        if (!domainMatches(host, s.domain, false)) {
                            continue;
                        }
                    }
                    s.path = c.getPath() == null || !c.getPath().startsWith("/") ? defaultPath : c.getPath();
                    for (Iterator<StoredCookie> it = cookies.iterator(); it.hasNext();) {
                        StoredCookie old = it.next();
                        if (old.cookie.getName().equals(c.getName()) && old.domain.equals(s.domain)
                                && old.path.equals(s.path)) {
                            it.remove();
                        }
                    }
                    if (!c.hasExpired()) {
                        cookies.add(s);
                    }
                }
            }
        }

        /** The Cookie header for uri, or null when no kept cookie applies. */
        synchronized String header(URI uri) {
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            StringBuilder b = new StringBuilder();
            for (Iterator<StoredCookie> it = cookies.iterator(); it.hasNext();) {
                StoredCookie s = it.next();
                if (s.cookie.hasExpired()) {
                    it.remove();
                    continue;
                }
                if (!domainMatches(host, s.domain, s.hostOnly) || !pathMatches(path, s.path)) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append("; ");
                }
                b.append(s.cookie.getName()).append('=').append(s.cookie.getValue());
            }
            return b.length() == 0 ? null : b.toString();
        }

        private static boolean domainMatches(String host, String domain, boolean hostOnly) {
            if (host.equals(domain)) {
                return true;
            }
            return !hostOnly && host.endsWith("." + domain);
        }

        private static boolean pathMatches(String path, String cookiePath) {
            if (path.equals(cookiePath)) {
                return true;
            }
            if (!path.startsWith(cookiePath)) {
                return false;
            }
            return cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/';
        }
    }

    private static final class StoredCookie {
        HttpCookie cookie;
        String domain;
        String path;
        boolean hostOnly;
    }

    /** One fetched resource. */
    static final class Response {
        String url;
        int status;
        String message;
        String contentType;
        byte[] body;

        /** The media type in lower case, without parameters; "" when unknown. */
        String mediaType() {
            if (contentType == null) {
                return "";
            }
            int i = contentType.indexOf(';');
            return (i == -1 ? contentType : contentType.substring(0, i)).trim().toLowerCase(Locale.ROOT);
        }

        /** The charset parameter of the content type, or null. */
        String charset() {
            if (contentType == null) {
                return null;
            }
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    String cs = p.substring(8).trim();
                    if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() >= 2) {
                        cs = cs.substring(1, cs.length() - 1);
                    }
                    return cs.length() == 0 ? null : cs;
                }
            }
            return null;
        }
    }

    private GatewayFetch() {
    }

    /** The address without its #fragment, which is never sent to a server. */
    static String withoutFragment(String url) {
        int i = url.indexOf('#');
        return i == -1 ? url : url.substring(0, i);
    }

    /**
     * Fetches url. GET sends form (already form-urlencoded) in the query; POST sends it as the
     * body. headers are extra request headers. file: addresses (the start page's own images) are
     * read as they are.
     */
    static Response fetch(Client client, String url, String method, String form, String referer,
            String userAgent, List<String[]> headers) throws IOException {
        String target = withoutFragment(url);
        boolean post = "POST".equalsIgnoreCase(method);
        if (!post && form != null && form.length() > 0) {
            target = target + (target.indexOf('?') == -1 ? "?" : "&") + form;
        }
        if (target.regionMatches(true, 0, "file:", 0, 5)) {
            return readFile(target);
        }
        byte[] body = post ? (form == null ? "" : form).getBytes("ISO-8859-1") : null;
        for (int hop = 0; ; hop++) {
            URI uri = toUri(target);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IOException("unsupported address scheme \"" + scheme + "\" in " + target);
            }
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (headers != null) {
                for (String[] h : headers) {
                    conn.addRequestProperty(h[0], h[1]);
                }
            }
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (referer != null && (referer.startsWith("http://") || referer.startsWith("https://"))) {
                conn.setRequestProperty("Referer", withoutFragment(referer));
            }
            String cookie = client.header(uri);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = conn.getResponseCode();
            List<String> setCookies = new ArrayList<String>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                    setCookies.addAll(e.getValue());
                }
            }
            client.store(uri, setCookies);
            String location = conn.getHeaderField("Location");
            if (status >= 300 && status < 400 && status != 304 && location != null) {
                conn.disconnect();
                if (hop >= MAX_REDIRECTS) {
                    throw new IOException("more than " + MAX_REDIRECTS + " redirects from " + url);
                }
                target = withoutFragment(uri.resolve(toUri(location.trim())).toString());
                post = false;
                body = null;
                continue;
            }
            Response r = new Response();
            r.url = target;
            r.status = status;
            r.message = conn.getResponseMessage();
            r.contentType = conn.getContentType();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            r.body = in == null ? new byte[0] : readAll(in);
            conn.disconnect();
            return r;
        }
    }

    /** The address as a URI; characters a URI may not hold are quoted. */
    static URI toUri(String address) throws IOException {
        try {
            return new URI(address);
        } catch (Exception e) {
            try {
                if (address.indexOf(':') == -1 || address.startsWith("/")) {
                    return new URI(null, null, address, null);
                }
                URL u = new URL(address);
                return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
                        null);
            } catch (Exception e2) {
                throw new IOException("bad address " + address);
            }
        }
    }

    private static Response readFile(String target) throws IOException {
        URLConnection conn = new URL(target).openConnection();
        Response r = new Response();
        r.url = target;
        r.status = 200;
        r.message = "OK";
        r.contentType = URLConnection.guessContentTypeFromName(target);
        try (InputStream in = conn.getInputStream()) {
            r.body = readAll(in);
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
