import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One page request, run as a thread owned by a tab. WAP pages (mode 1) are fetched from their
 * server and parsed as WML. Other pages, and the u: commands (url null), go to the gateway, whose
 * answer is the token stream PageLoader.processStream reads. The object is also the deck's
 * request record, which Browser.startLoader replays to load the page again.
 */
public final class BrowserCanvas extends Thread {

    /**
     * User-Agent values by Config.userAgentType. The first sends none.
     */
    public static String[] userAgents = {
        "",
        "Mozilla/5.0 (Java ME; Profile/MIDP-2.0 Configuration/CLDC-1.1) Mobile",
        "UP.Browser/6.2.3 (GUI) MMP/2.0",
        "Opera/9.80 (J2ME/MIDP; Opera Mini/4.2; U; en) Presto/2.4.15"
    };

    /**
     * Sent to the gateway as X-Client. Made on first use and kept in the saved state.
     */
    private static String clientId = null;

    /**
     * Clicks on ext:as: and ext:es: items by item name, kept in the saved state.
     */
    private static Hashtable actionCounts = new Hashtable();

    private final Browser browser;
    private final MenuNavigator nav;
    public final Deck deck;

    // The request, as Browser.startLoader replays it.
    public String url;
    public byte method;
    public String[] paramNames;
    public String[] paramValues;
    public String[] headerNames;
    public String[] headerValues;
    public String[] referers;
    public byte mode;
    /**
     * The address finally loaded: after redirects for a WAP page, the target for the gateway.
     */
    public String directUrl = null;
    /**
     * Address of the page the request came from, the target of WML prev.
     */
    public String previous = null;

    /**
     * 0 normal, 2 pre-read (the tab is left alone), 5 start-up command query.
     */
    private final int requestType;
    private boolean background;
    /**
     * The deck had been loaded before and is loaded again in place.
     */
    private final boolean reload;

    // Transaction state. StreamCloser sets status after closing output, unless sequence moved on.
    public short sequence = 0;
    public DataOutputStream output = null;
    /**
     * 1 while the request is alive, -1 while the request body is being closed, 0 once it failed
     * or was cancelled. WmlParser stops on 0.
     */
    public volatile byte status = 1;
    /**
     * 0 once cancelled. PageLoader.processStream stops on it.
     */
    public volatile int running = 1;
    private HttpConnection connection = null;
    private InputStream input = null;

    // Read and written by PageLoader and WmlParser while the page is parsed.
    /**
     * Charset of the response, the default XML encoding. Empty means UTF-8.
     */
    public String charset = "";
    /**
     * Fragment of the address: the card to show.
     */
    public String startCard = null;
    /**
     * Image addresses met while parsing, loaded afterwards by loadPendingImages.
     */
    public Vector pendingImages = null;
    /**
     * The page's address while it is parsed; then the follow-up target of a timer, refresh or
     * onenterforward, possibly "seconds;address".
     */
    public String currentUrl = null;
    public String statusText = null;
    public boolean refreshing = false;
    public boolean forward = false;
    /**
     * Method of the follow-up request: 1 POST, 0 GET.
     */
    public byte followMethod = 0;
    /**
     * The link the page marks, pre-read once the page is shown, or -1.
     */
    public int focusIndex = -1;
    /**
     * Fields of the follow-up request, which PageLoader leaves in paramNames and paramValues.
     */
    private String[] followNames = null;
    private String[] followValues = null;

    public BrowserCanvas(Browser browser, MenuNavigator nav, Deck deck, String url, byte method,
            String[] paramNames, String[] paramValues, String[] headerNames,
            String[] headerValues, String[] referers, byte mode, Deck fromDeck) {
        this(browser, nav, deck, url, method, paramNames, paramValues, headerNames, headerValues,
                referers, mode, fromDeck, 0);
    }

    public BrowserCanvas(Browser browser, MenuNavigator nav, Deck deck, String url, byte method,
            String[] paramNames, String[] paramValues, String[] headerNames,
            String[] headerValues, String[] referers, byte mode, Deck fromDeck,
            int requestType) {
        this.browser = browser;
        this.nav = nav;
        this.deck = deck;
        this.url = url;
        this.method = method;
        this.paramNames = paramNames;
        this.paramValues = paramValues;
        this.headerNames = headerNames;
        this.headerValues = headerValues;
        this.referers = referers;
        this.mode = mode;
        this.requestType = requestType;
        // Background requests never change the tab's mode, caption or progress bar.
        background = requestType == 2 || requestType == 5;
        // This must be decided before the next lines replace deck.request with this request.
        reload = deck.request != null;
        // A reload has no page it came from and keeps the one of the first load.
        if (fromDeck != null) {
            previous = fromDeck.url;
        } else if (reload) {
            previous = deck.request.previous;
        }
        deck.request = this;
    }

    public final void run() {
        boolean completed = false;
        try {
            if (!background) {
                nav.setMode(1);
            }
            setCaption("Connecting");
            // A null url is a u: command, which goes to the gateway even in WAP mode.
            boolean wap = mode == 1 && url != null;
            int code;
            String message = null;
            try {
                code = wap ? requestPage() : requestGateway();
                message = connection.getResponseMessage();
            } catch (InterruptedIOException e) {
                // These codes below 100 mark local failures (8 time-out, 2 I/O, 1 other). None
                // passes the 2xx test, so they lead to the error page.
                code = 8;
                message = describe(e);
            } catch (IOException e) {
                code = 2;
                message = describe(e);
            } catch (RuntimeException e) {
                code = 1;
                message = describe(e);
            }
            // A cancelled load shows nothing. The finally block still closes the connection.
            if (running == 0) {
                return;
            }
            if (code / 100 == 2) {
                // A non-page response is offered for download only on a normal request. A pre-read
                // drops it.
                if (wap && !isPage(connection.getType())) {
                    endLoad();
                    if (requestType == 0) {
                        browser.showDownloadDialog(nav, directUrl);
                    }
                    return;
                }
                completed = parse(input, wap);
            } else if (requestType != 5) {
                endLoad();
                // The failed address is kept on the deck so the error page can be reloaded.
                if (deck.url == null) {
                    deck.setUrl(url);
                }
                // The error page is a single card, shown whatever card the address named.
                startCard = null;
                charset = "UTF-8";
                parse(WmlParser.errorStream(code, message), true);
            }
        } catch (Throwable e) {
        } finally {
            endLoad();
            // This always runs, so a failure or an exception still ends loading mode through
            // end(false).
            end(completed);
        }
    }

    /**
     * Sends the request to the gateway and returns the HTTP status. The gateway always takes a
     * POST; the target's own method goes in X-Method.
     */
    private int requestGateway() throws IOException {
        directUrl = url;
        if (url != null) {
            deck.setUrl(url);
        }
        // Each connection gets a new sequence, so a StreamCloser of an earlier one no longer sets
        // status.
        sequence++;
        WebClient client = browser.webClient;
        String gateway = client != null ? client.getAppProperty("Gateway-URL") : null;
        HttpConnection c = open(gateway.trim());
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (url != null) {
            c.setRequestProperty("X-Url", url);
        }
        c.setRequestProperty("X-Method", method == 1 ? "POST" : "GET");
        if (referers != null && Strings.notEmpty(referers[0])) {
            c.setRequestProperty("X-Referer", referers[0]);
        }
        c.setRequestProperty("X-Client", clientId());
        String agent = userAgents[Config.userAgentType];
        if (Strings.notEmpty(agent)) {
            c.setRequestProperty("X-User-Agent", agent);
        }
        c.setRequestProperty("X-Image-Quality", String.valueOf(Config.imageQuality));
        c.setRequestProperty("X-Sub-Paragraph", String.valueOf(Config.dataSize));
        c.setRequestProperty("X-Screen-Width", String.valueOf(Browser.contentWidth));
        c.setRequestProperty("X-Screen-Height", String.valueOf(Browser.contentHeight));
        addHeaders(c);
        // The fields always go in the POST body, even when the target's method is GET.
        send(Url.buildQuery(paramNames, paramValues));
        int code = c.getResponseCode();
        if (code / 100 == 2) {
            input = c.openInputStream();
        }
        return code;
    }

    /**
     * Requests the WAP page from its server and returns the HTTP status. GET fields go into the
     * query, POST fields into the body. Redirects are followed, at most five, with GET.
     */
    private int requestPage() throws IOException {
        String target = url;
        if (target.indexOf("://") == -1) {
            target = "http://" + target;
        }
        // The fragment comes off before the query is added, so the query does not end up after
        // '#'.
        target = takeFragment(target);
        byte requestMethod = method;
        String query = Url.buildQuery(paramNames, paramValues);
        if (requestMethod != 1 && query.length() > 0) {
            // For example, "a.wml?x=1" with query "y=2" gives "a.wml?x=1&y=2".
            target = target + (target.indexOf('?') == -1 ? '?' : '&') + query;
        }
        String referer = referers != null ? referers[0] : null;
        for (int hops = 0;; hops++) {
            sequence++;
            HttpConnection c = open(target);
            prepare(browser, c, target, referer);
            c.setRequestMethod(requestMethod == 1 ? HttpConnection.POST : HttpConnection.GET);
            addHeaders(c);
            if (requestMethod == 1) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                send(query);
            }
            int code = c.getResponseCode();
            // Cookies are stored from every answer, redirects included, before the next hop is
            // sent.
            storeCookies(browser, c, target);
            String location = c.getHeaderField("Location");
            // After five redirects followed, the sixth 3xx answer is returned as it is and leads
            // to the error page.
            if (code / 100 != 3 || location == null || hops >= 5 || running == 0) {
                directUrl = target;
                deck.setUrl(target);
                if (code / 100 == 2) {
                    charset = charsetOf(c.getType());
                    input = c.openInputStream();
                }
                return code;
            }
            closeConnection();
            // A fragment in the redirect target replaces startCard.
            target = takeFragment(Url.resolve(target, location));
            // After a redirect the method is GET with no body. POST fields are not sent again.
            requestMethod = 0;
        }
    }

    /**
     * Returns the address without its fragment, which becomes startCard.
     */
    private String takeFragment(String address) {
        int hash = address.indexOf('#');
        if (hash == -1) {
            return address;
        }
        startCard = address.substring(hash + 1);
        return address.substring(0, hash);
    }

    /**
     * Synchronized with closeConnection, so a cancel from another thread sees either no connection
     * or the open one.
     */
    private synchronized HttpConnection open(String address) throws IOException {
        connection = (HttpConnection) Connector.open(address);
        return connection;
    }

    /**
     * Sets the User-Agent, Referer and Cookie headers of a request to a web server.
     */
    static void prepare(Browser browser, HttpConnection c, String address, String referer)
            throws IOException {
        String agent = userAgents[Config.userAgentType];
        if (Strings.notEmpty(agent)) {
            c.setRequestProperty("User-Agent", agent);
        }
        // The browser's own ext: pages are not named to a server.
        if (Strings.notEmpty(referer) && !referer.startsWith("ext:")) {
            c.setRequestProperty("Referer", referer);
        }
        String cookies = browser.cookieJar.getCookieHeader(address);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
    }

    /**
     * Hands every Set-Cookie header of the response to the browser's cookie jar.
     */
    static void storeCookies(Browser browser, HttpConnection c, String address)
            throws IOException {
        String value;
        for (int i = 0; (value = c.getHeaderField(i)) != null; i++) {
            String key = c.getHeaderFieldKey(i);
            // Header names are compared case-insensitively. The loop ends at the first index
            // without a value.
            if (key != null && "set-cookie".equals(key.toLowerCase())) {
                browser.cookieJar.addCookie(address, value);
            }
        }
    }

    private void addHeaders(HttpConnection c) throws IOException {
        if (headerNames == null || headerValues == null) {
            return;
        }
        // Pairs up to the shorter array. Empty names and null values are skipped.
        for (int i = 0; i < headerNames.length && i < headerValues.length; i++) {
            if (Strings.notEmpty(headerNames[i]) && headerValues[i] != null) {
                c.setRequestProperty(headerNames[i], headerValues[i]);
            }
        }
    }

    /**
     * Writes the request body and has StreamCloser close it, since closing may block. Waits until
     * the close has ended or the request was cancelled.
     */
    private void send(String body) throws IOException {
        output = connection.openDataOutputStream();
        output.write(Strings.toBytes(body));
        // status must be -1 before StreamCloser starts, or the wait below could miss its result.
        status = -1;
        new StreamCloser(this).start();
        while (status == -1) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        // status 0 means the close failed or the request was cancelled meanwhile.
        if (status != 1) {
            throw new IOException("Request not sent");
        }
    }

    /**
     * Parses the response into the deck: WML through PageLoader.load, the gateway's token stream
     * through PageLoader.processStream. A page the tab is to show is added to it first, so it
     * shows while it is built. Returns whether the whole page was read.
     */
    private boolean parse(InputStream in, boolean wml) {
        // Only the network response counts into the traffic total, not the built-in error page.
        boolean response = in == input;
        if (reload) {
            // A reload empties the deck before the new content is parsed into it.
            deck.reset(true);
        }
        ChunkStream source = new ChunkStream(in);
        DataInputStream data = new DataInputStream(source);
        PageLoader loader = new PageLoader(browser, nav, deck, data, source);
        loader.loader = this;
        // Only a normal first load adds the deck to the tab. Reloads and pre-reads do not.
        if (requestType == 0 && !reload) {
            nav.addItem(deck);
        }
        setCaption("Loading");
        if (wml) {
            // PageLoader.load writes the follow-up fields into paramNames and paramValues, which
            // belong to this request, so they are moved to followNames and followValues.
            String[] names = paramNames;
            String[] values = paramValues;
            paramNames = null;
            paramValues = null;
            currentUrl = deck.url;
            // LoaderThread places loaded images under the same lock.
            synchronized (deck) {
                loader.load();
            }
            followNames = paramNames;
            followValues = paramValues;
            paramNames = names;
            paramValues = values;
        } else {
            loader.processStream(false);
            endLoad();
            // Bookmark records the answer brought (favorec) replace the stored bookmarks.
            FavoriteHandler.flushPending();
        }
        // Complete only when nothing failed and the request was not cancelled.
        boolean completed = status == 1 && running != 0;
        if (completed) {
            loader.finish();
        } else {
            loader.stop();
        }
        loader.release();
        // The bytes received count into the traffic total.
        if (response) {
            Browser.trafficBytes += source.position;
        }
        return completed;
    }

    /**
     * After the load: marks a complete page, reports the start-up query to the splash, then
     * follows a timer or onenterforward target, or leaves loading mode and pre-reads the link
     * the page marks. A cancelled load leaves the tab alone.
     */
    private void end(boolean completed) {
        if (completed) {
            deck.flags &= ~2;
            if (requestType == 0 && !reload) {
                Browser.addRecentEntry(deck, null);
            }
        }
        if (requestType == 5) {
            if (completed) {
                browser.getStartPage(true);
            }
            browser.forwardAction(4);
        }
        if (running == 0) {
            return;
        }
        // Only a complete normal load follows. If a follow-up starts, the tab stays in loading
        // mode.
        if (completed && (refreshing || forward) && requestType == 0 && follow()) {
            return;
        }
        synchronized (this) {
            // Only the tab's current request ends loading mode, so an older one cannot end a newer
            // one's. The lock matches notifyProgress.
            if (!background && nav.animator == this) {
                nav.setMode(0);
                // The bottom bar drops "Loading" and shows the page's soft keys again.
                nav.requestRepaint(8);
            }
        }
        if (completed && focusIndex != -1) {
            browser.preReadLink(focusIndex, nav, deck);
        }
    }

    /**
     * Loads the follow-up target in a new request of its own, after the delay that currentUrl
     * may start with ("seconds;address", or a refresh value "seconds;url=address"). The tab stays
     * in loading mode meanwhile, so Back cancels. Returns false when there is nothing to follow:
     * an immediate reload of the same page is not followed.
     */
    private boolean follow() {
        String page = deck.url;
        String target = currentUrl;
        int seconds = 0;
        int semicolon = target.indexOf(';');
        // For example, "5;url=next.wml" gives 5 seconds and "next.wml". "next.wml" alone has no
        // number, so the target is taken as it is with no delay.
        String head = (semicolon == -1 ? target : target.substring(0, semicolon)).trim();
        if (isNumber(head)) {
            seconds = Strings.parseInt(head);
            target = semicolon == -1 ? "" : target.substring(semicolon + 1).trim();
            if (target.toLowerCase().startsWith("url=")) {
                target = target.substring(4).trim();
            }
        }
        // An empty target means the page itself, which is followed only after a delay.
        target = target.length() == 0 ? page : Url.resolve(page, target);
        if (target == null || (seconds == 0 && target.equals(page))) {
            return false;
        }
        // The wait polls every 100 ms, so a cancel ends it within about a tenth of a second.
        long due = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < due) {
            if (running == 0) {
                return true;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        if (running == 0) {
            return true;
        }
        // The follow-up loads into a new deck with this page as its referer and as the page it
        // came from.
        Deck next = new Deck();
        next.contentType = deck.contentType;
        BrowserCanvas loader = new BrowserCanvas(browser, nav, next, target, followMethod, followNames,
                followValues, null, null, new String[] {page, "", ""}, mode, deck);
        // The new request becomes the tab's animator, so Back cancels it and its end leaves
        // loading mode.
        nav.setAnimator(loader);
        loader.start();
        return true;
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the transaction: the response and the connection are closed, and the deck no longer
     * counts as loading.
     */
    public final void endLoad() {
        closeConnection();
        deck.loadState = 1;
    }

    private synchronized void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        connection = null;
        input = null;
    }

    /**
     * Stops the request: the parsers stop at their next check, a pending body close no longer
     * counts, and the connection is closed. The tab is not touched afterwards. Harmless once the
     * thread has ended.
     */
    public final void cancel() {
        // A new sequence keeps a StreamCloser still running from setting status after the cancel.
        sequence++;
        status = 0;
        running = 0;
        closeConnection();
    }

    /**
     * Shows the load's progress, percent of 100, in the tab's bottom bar. phase 1 is parsing, 2
     * loading images, 3 done; the bar shows the percent alone.
     */
    public final void showProgress(int position, int percent, int phase) {
        if (background || running == 0) {
            return;
        }
        // Clamped to 0..99, so the bar never reads 100 while the load runs. For example, 130 shows
        // 99.
        nav.scrollPos = percent < 0 ? 0 : percent > 99 ? 99 : percent;
        nav.scrollStep = 100;
        nav.requestRepaint(8);
    }

    /**
     * Progress as done out of total (bytes of the page, or an estimate for images).
     */
    public final void showProgress(int position, int done, int total, int phase, int unit) {
        // Multiplied as long. 30,000,000 bytes times 100 would overflow an int.
        showProgress(position, total > 0 ? (int) ((long) done * 100 / total) : 0, phase);
    }

    /**
     * A background pre-read whose deck the tab now shows: the tab shows the load from here on.
     */
    public final void notifyProgress(int position, int percent, int phase) {
        synchronized (this) {
            // Only a deck still loading (loadState 0) and not cancelled is taken over by the tab.
            if (deck.loadState != 0 || running == 0) {
                return;
            }
            background = false;
            nav.setMode(1);
        }
        setCaption("Loading");
        showProgress(position, percent, phase);
    }

    private void setCaption(String caption) {
        if (!background && running != 0) {
            nav.caption = caption;
            nav.requestRepaint(8);
        }
    }

    /**
     * Notes an image of the WML page, loaded once the page has been parsed.
     */
    public final void loadImage(String src) {
        if (pendingImages == null) {
            pendingImages = new Vector();
        }
        // An address noted twice is queued once.
        if (!pendingImages.contains(src)) {
            pendingImages.addElement(src);
        }
    }

    /**
     * Queues the noted images to the browser's LoaderThread, which downloads them (index -1).
     */
    public final void loadPendingImages() {
        for (int i = 0; i < pendingImages.size(); i++) {
            browser.enqueueLoad(deck, (String) pendingImages.elementAt(i), -1);
        }
        // Cleared after queuing, so a second call queues nothing again.
        pendingImages.removeAllElements();
        browser.wakeLoader();
    }

    /**
     * The server has a newer navigation entry named name than the stored one, so the command
     * query is made due again.
     */
    public final void addLink(String name) {
        Config.lastQueryTime = 0L;
    }

    /**
     * Whether the load still runs (it was not cancelled): only then is the marked link taken up.
     */
    public final boolean isRunning() {
        return running != 0;
    }

    private static boolean isPage(String type) {
        if (type == null) {
            // A response without a Content-Type is treated as a page.
            return true;
        }
        type = type.toLowerCase();
        // For example, "application/xhtml+xml" counts as a page and "image/png" does not.
        return type.startsWith("text/") || type.indexOf("xhtml") != -1;
    }

    /**
     * The charset parameter of a Content-Type value, or "".
     */
    private static String charsetOf(String type) {
        if (type == null) {
            return "";
        }
        int at = type.toLowerCase().indexOf("charset=");
        if (at == -1) {
            return "";
        }
        String value = type.substring(at + 8);
        int end = value.indexOf(';');
        if (end != -1) {
            value = value.substring(0, end);
        }
        value = value.trim();
        // A quoted value loses its quotes: charset="utf-8" gives utf-8. A lone quote character is
        // kept.
        if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        return Strings.isEmpty(message) ? e.toString() : message;
    }

    private static String clientId() {
        if (clientId == null) {
            Random random = new Random();
            // The sign bit is cleared so the base-36 text has no '-'. The time in base 36 follows
            // it.
            clientId = Long.toString(random.nextLong() & Long.MAX_VALUE, 36)
                    + Long.toString(System.currentTimeMillis(), 36);
        }
        return clientId;
    }

    /**
     * Counts a click on the ext:as: or ext:es: item named item.
     */
    public static void recordAction(String item, int count) {
        Integer old = (Integer) actionCounts.get(item);
        // Adds count, which may be more than one click.
        actionCounts.put(item, new Integer((old == null ? 0 : old.intValue()) + count));
    }

    /**
     * Reads what writeState wrote: the client id, then the click counts.
     */
    public static void readState(DataInputStream in) throws IOException {
        clientId = in.readUTF();
        int count = in.readInt();
        // Cleared first, so the loaded counts replace the current ones instead of merging with
        // them.
        actionCounts.clear();
        for (int i = 0; i < count; i++) {
            String item = in.readUTF();
            actionCounts.put(item, new Integer(in.readInt()));
        }
    }

    public static void writeState(DataOutputStream out) throws IOException {
        // clientId() makes an id when there is none, so the saved state always holds one.
        out.writeUTF(clientId());
        out.writeInt(actionCounts.size());
        for (Enumeration e = actionCounts.keys(); e.hasMoreElements();) {
            String item = (String) e.nextElement();
            out.writeUTF(item);
            out.writeInt(((Integer) actionCounts.get(item)).intValue());
        }
    }
}
