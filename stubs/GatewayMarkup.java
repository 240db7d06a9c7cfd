/*
 * Part of the plain stand-in for the maker's transcoding gateway (see Gateway.java).
 * Transcodes an HTML document, or a WML deck, into the tokens of a GatewayPage. Only the
 * markup those tokens carry is kept: text, title, links, images, line breaks, forms and their
 * controls, selects, textareas and rules.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Walks a jsoup tree depth first, either the HTML body or the one WML card that the address
 * fragment picks, and turns each element it keeps into open, close, text, lineBreak and literal
 * calls on a GatewayPage; it descends into the children of elements it does not recognise. Each
 * call to html or wml makes a fresh instance whose fields carry the walk state: inLink and inForm
 * keep links and forms from nesting and turn breaks inside a link into spaces, and preDepth sends
 * text inside pre blocks to preformatted output. Images come from a map the caller fills
 * beforehand, and imageSources lists the addresses to fetch for it. Each image is sized by
 * displaySize, encoded once per address, and replaced by its alt text when it is missing or fails
 * to encode. For WML, collectVariables first records setvar values and field defaults so that
 * substitute can replace variables while leaving references to the card's own fields, and template
 * do elements that the card does not override are added after it.
 */
final class GatewayMarkup {

    private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList(
            "head", "script", "style", "template", "iframe", "frame", "frameset", "object", "embed",
            "applet", "svg", "math", "canvas", "video", "audio", "map", "noembed", "datalist", "title",
            "meta", "link", "base"));

    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dl", "dt", "dd", "table",
            "tr", "caption", "blockquote", "section", "article", "header", "footer", "nav", "aside",
            "main", "figure", "figcaption", "address", "center", "fieldset", "legend", "details",
            "summary", "hgroup", "menu", "dir", "noscript", "body", "html", "card"));

    private static final Set<String> TEXT_INPUTS = new HashSet<String>(Arrays.asList(
            "text", "search", "email", "url", "tel", "number", "date", "datetime-local", "datetime",
            "month", "week", "time", "color", "range"));

    private static final Pattern VARIABLE = Pattern.compile(
            "\\$(?:\\$|\\(([A-Za-z_][A-Za-z0-9_.]*)(?::([A-Za-z]+))?\\)|([A-Za-z_][A-Za-z0-9_]*))");

    private final GatewayPage page;
    private final Map<String, BufferedImage> images;
    private final int quality;
    private final int screenWidth;
    private boolean inLink;
    private boolean inForm;
    private int preDepth;

    // WML state: the card's variables and the names of its input and select fields.
    private final Map<String, String> variables = new HashMap<String, String>();
    private final Set<String> fields = new HashSet<String>();
    private String baseUrl;

    /**
     * images maps an image address to the decoded image; null means images are not sent.
     * quality is the X-Image-Quality value; screenWidth the width wider images are scaled to.
     */
    private GatewayMarkup(GatewayPage page, Map<String, BufferedImage> images, int quality, int screenWidth) {
        this.page = page;
        this.images = images;
        this.quality = quality;
        this.screenWidth = screenWidth;
    }

    // ---------------------------------------------------------------- image handling

    /** The image addresses a document refers to (to be fetched before transcoding). */
    static Set<String> imageSources(Document doc, boolean wml, String baseUrl) {
        Set<String> srcs = new LinkedHashSet<String>();
        if (wml) {
            GatewayMarkup m = new GatewayMarkup(null, null, 0, 0);
            Element card = selectCard(doc, baseUrl);
            if (card != null) {
                m.collectVariables(card);
                for (Element img : card.getElementsByTag("img")) {
                    String src = GatewayFetch.withoutFragment(StringUtil.resolve(baseUrl,
                            m.substitute(img.attr("src").trim(), true, false)));
                    if (src.startsWith("http://") || src.startsWith("https://")) {
                        srcs.add(src);
                    }
                }
            }
            return srcs;
        }
        for (Element img : doc.select("img[src], input[type=image][src]")) {
            String src = img.absUrl("src");
            if (src.startsWith("http://") || src.startsWith("https://") || src.startsWith("file:")) {
                srcs.add(src);
            }
        }
        return srcs;
    }

    private static int dimension(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.endsWith("px")) {
            v = v.substring(0, v.length() - 2).trim();
        }
        if (v.length() == 0 || v.length() > 6) {
            return -1;
        }
        for (int i = 0; i < v.length(); i++) {
            if (v.charAt(i) < '0' || v.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(v);
    }

    /** The shown size: the width/height attributes when given, at most the screen width. */
    static int[] displaySize(int naturalWidth, int naturalHeight, int width, int height, int screenWidth) {
        int w = naturalWidth;
        int h = naturalHeight;
        if (width > 0 && height > 0) {
            w = width;
            h = height;
        } else if (width > 0) {
            w = width;
            h = Math.max(1, (int) Math.round((double) naturalHeight * width / naturalWidth));
        } else if (height > 0) {
            h = height;
            w = Math.max(1, (int) Math.round((double) naturalWidth * height / naturalHeight));
        }
        if (screenWidth > 0 && w > screenWidth) {
            h = Math.max(1, (int) Math.round((double) h * screenWidth / w));
            w = screenWidth;
        }
        return new int[] {w, h};
    }

    /**
     * Registers the image block for src and returns its shown size, or null when the image is
     * not sent (no images, not fetched, not readable).
     */
    private int[] picture(String src, String width, String height) {
        if (images == null || src == null) {
            return null;
        }
        BufferedImage img = images.get(src);
        if (img == null) {
            return null;
        }
        int[] size = displaySize(img.getWidth(), img.getHeight(), dimension(width), dimension(height), screenWidth);
        if (!page.hasPicture(src)) {
            try {
                byte[] data = GatewayImages.encode(GatewayImages.scale(img, size[0], size[1]), quality);
                page.addPicture(src, data, size[0], size[1]);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        return size;
    }

    private void image(String src, String alt, String width, String height) {
        int[] size = picture(src, width, height);
        if (size == null) {
            if (alt != null && alt.trim().length() > 0) {
                page.text(" " + alt.trim() + " ");
            }
            return;
        }
        page.open(new GatewayPage.Tag(GatewayPage.IMAGE).str(0, src).str(1, blankToNull(alt))
                .num(0, size[0]).num(1, size[1]));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().length() == 0 ? null : s;
    }

    // ---------------------------------------------------------------- HTML

    /** Transcodes an HTML document. */
    static void html(GatewayPage page, Document doc, Map<String, BufferedImage> images, int quality,
            int screenWidth) {
        GatewayMarkup m = new GatewayMarkup(page, images, quality, screenWidth);
        if (doc.body() != null) {
            m.children(doc.body());
        }
    }

    private void children(Element e) {
        for (Node child : e.childNodes()) {
            node(child);
        }
    }

    private void node(Node n) {
        if (n instanceof TextNode) {
            text(((TextNode) n).getWholeText());
            return;
        }
        if (!(n instanceof Element)) {
            return;
        }
        Element e = (Element) n;
        String tag = e.normalName();
        if (SKIPPED.contains(tag)) {
            return;
        }
        if (tag.equals("br")) {
            if (inLink) {
                page.text(" ");
            } else {
                page.lineBreak(true);
            }
        } else if (tag.equals("hr")) {
            if (!inLink) {
                page.rule();
            }
        } else if (tag.equals("a")) {
            link(e);
        } else if (tag.equals("img")) {
            image(e.absUrl("src"), e.attr("alt"), e.attr("width"), e.attr("height"));
        } else if (tag.equals("form")) {
            form(e);
        } else if (tag.equals("input")) {
            input(e);
        } else if (tag.equals("button")) {
            button(e);
        } else if (tag.equals("select")) {
            select(e);
        } else if (tag.equals("textarea")) {
            textarea(e);
        } else if (tag.equals("pre") || tag.equals("listing") || tag.equals("plaintext") || tag.equals("xmp")) {
            block();
            preDepth++;
            children(e);
            preDepth--;
            block();
        } else if (tag.equals("td") || tag.equals("th")) {
            page.text(" ");
            children(e);
            page.text(" ");
        } else if (BLOCKS.contains(tag)) {
            block();
            children(e);
            block();
        } else {
            children(e);
        }
    }

    /** Text as it stands in a pre block (outside links), else as flowing text. */
    private void text(String text) {
        if (preDepth > 0 && !inLink) {
            page.preformatted(text);
        } else {
            page.text(text);
        }
    }

    private void block() {
        if (inLink) {
            page.text(" ");
        } else {
            page.lineBreak(false);
        }
    }

    private static boolean followable(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("tel:") || u.startsWith("wtai:");
    }

    private void link(Element e) {
        String href = e.hasAttr("href") ? e.absUrl("href") : "";
        String raw = e.attr("href").trim();
        int colon = raw.indexOf(':', 7);
        if ((raw.startsWith("ext:as:") || raw.startsWith("ext:es:")) && colon != -1) {
            // A counted link (ext:as:item:address, Browser counts the item): its address resolved.
            href = raw.substring(0, colon + 1) + StringUtil.resolve(e.baseUri(), raw.substring(colon + 1));
        }
        if (inLink || !followable(href) && !href.startsWith("ext:")) {
            children(e);
            return;
        }
        page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, href));
        inLink = true;
        children(e);
        inLink = false;
        page.close(GatewayPage.LINK);
    }

    private void form(Element e) {
        if (inForm) {
            children(e);
            return;
        }
        String action = e.hasAttr("action") && e.attr("action").trim().length() > 0
                ? e.absUrl("action") : e.ownerDocument() == null ? e.baseUri() : e.ownerDocument().location();
        boolean post = "post".equalsIgnoreCase(e.attr("method").trim());
        block();
        page.open(new GatewayPage.Tag(GatewayPage.FORM).str(0, GatewayFetch.withoutFragment(action))
                .small(0, post ? 1 : 0));
        inForm = true;
        children(e);
        inForm = false;
        page.close(GatewayPage.FORM);
    }

    private static String nameOf(Element e) {
        String name = e.attr("name");
        return name.length() == 0 ? null : name;
    }

    /**
     * A control needs a name or a title to be shown, and the client posts a pressed button under
     * its title. An unnamed button gets the title the client gives its own buttons ("wml:do"),
     * which the gateway leaves out of what it sends on, so that it posts nothing, as in HTML.
     */
    private static final String UNNAMED = "wml:do";

    private void control(int type, String name, String value) {
        GatewayPage.Tag tag = new GatewayPage.Tag(GatewayPage.CONTROL).small(1, type).str(3, value).str(4, name);
        if (name == null) {
            tag.str(2, UNNAMED);
        }
        page.open(tag);
    }

    private void input(Element e) {
        if (e.hasAttr("disabled")) {
            return;
        }
        String type = e.attr("type").trim().toLowerCase(Locale.ROOT);
        String name = nameOf(e);
        String value = e.hasAttr("value") ? e.attr("value") : null;
        if (type.length() == 0 || TEXT_INPUTS.contains(type) || type.equals("password")) {
            if (name == null) {
                return;
            }
            GatewayPage.Tag tag = new GatewayPage.Tag(GatewayPage.CONTROL)
                    .small(1, type.equals("password") ? GatewayPage.PASSWORD : GatewayPage.TEXT_FIELD)
                    .str(3, value == null ? "" : value).str(4, name);
            int max = dimension(e.attr("maxlength"));
            if (max > 0) {
                tag.num(3, max);
            }
            page.open(tag);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            if (name == null) {
                return;
            }
            page.open(new GatewayPage.Tag(GatewayPage.CONTROL)
                    .small(1, type.equals("checkbox") ? GatewayPage.CHECKBOX : GatewayPage.RADIO)
                    .str(3, value == null ? "on" : value).str(4, name).flag(0, e.hasAttr("checked")));
        } else if (type.equals("hidden")) {
            if (name == null) {
                return;
            }
            page.open(new GatewayPage.Tag(GatewayPage.CONTROL).small(1, GatewayPage.HIDDEN)
                    .str(3, value == null ? "" : value).str(4, name));
        } else if (type.equals("submit") || type.equals("reset")) {
            String label = value == null ? type.equals("submit") ? "Submit" : "Reset" : value;
            control(type.equals("submit") ? GatewayPage.SUBMIT : GatewayPage.RESET, name, label);
        } else if (type.equals("image")) {
            String src = e.absUrl("src");
            String alt = e.attr("alt");
            int[] size = picture(src, e.attr("width"), e.attr("height"));
            String label = alt.length() > 0 ? alt : value != null ? value : "Submit";
            if (size == null) {
                control(GatewayPage.SUBMIT, name, label);
                return;
            }
            GatewayPage.Tag tag = new GatewayPage.Tag(GatewayPage.CONTROL).small(1, GatewayPage.IMAGE_BUTTON)
                    .str(0, src).str(1, blankToNull(alt)).num(0, size[0]).num(1, size[1]).str(4, name);
            if (name == null) {
                tag.str(2, UNNAMED);
            }
            page.open(tag);
        }
    }

    private void button(Element e) {
        String type = e.attr("type").trim().toLowerCase(Locale.ROOT);
        if (e.hasAttr("disabled") || type.equals("button")) {
            children(e);
            return;
        }
        String label = e.text().trim();
        if (label.length() == 0) {
            label = e.hasAttr("value") ? e.attr("value") : type.equals("reset") ? "Reset" : "Submit";
        }
        control(type.equals("reset") ? GatewayPage.RESET : GatewayPage.SUBMIT, nameOf(e), label);
    }

    private void select(Element e) {
        String name = nameOf(e);
        if (name == null || e.hasAttr("disabled")) {
            return;
        }
        page.open(new GatewayPage.Tag(GatewayPage.SELECT).str(4, name).flag(0, e.hasAttr("multiple")));
        for (Element option : e.getElementsByTag("option")) {
            String label = option.hasAttr("label") && option.text().trim().length() == 0
                    ? option.attr("label") : option.text().trim();
            String value = option.hasAttr("value") ? option.attr("value") : option.text().trim();
            page.open(new GatewayPage.Tag(GatewayPage.OPTION).str(0, value).flag(0, option.hasAttr("selected")));
            page.literal(label);
            page.close(GatewayPage.OPTION);
        }
        page.close(GatewayPage.SELECT);
    }

    private void textarea(Element e) {
        String name = nameOf(e);
        if (name == null || e.hasAttr("disabled")) {
            return;
        }
        GatewayPage.Tag tag = new GatewayPage.Tag(GatewayPage.TEXTAREA).str(4, name);
        int cols = dimension(e.attr("cols"));
        int rows = dimension(e.attr("rows"));
        if (cols > 0) {
            tag.num(0, cols);
        }
        if (rows > 0) {
            tag.num(1, rows);
        }
        page.open(tag);
        page.literal(e.wholeText());
        page.close(GatewayPage.TEXTAREA);
    }

    // ---------------------------------------------------------------- WML

    /** The card named by the address's #fragment, else the deck's first card. */
    static Element selectCard(Document deck, String url) {
        int hash = url == null ? -1 : url.indexOf('#');
        if (hash != -1) {
            String id = url.substring(hash + 1);
            for (Element card : deck.getElementsByTag("card")) {
                if (id.equals(card.attr("id"))) {
                    return card;
                }
            }
        }
        return deck.getElementsByTag("card").first();
    }

    /** The title of the card that wml() shows. */
    static String wmlTitle(Document deck, String url) {
        Element card = selectCard(deck, url);
        if (card == null) {
            return null;
        }
        GatewayMarkup m = new GatewayMarkup(null, null, 0, 0);
        m.collectVariables(card);
        return m.substitute(card.attr("title"), false, false);
    }

    /**
     * Transcodes one card of a WML deck, for a page of code 20003, whose variables the client
     * substitutes (Util.supportsVariables). References to the card's input and select fields
     * are left in addresses and postfields for the client, which fills in the fields' current
     * values; other variables are replaced by the values the card gives them. A <go> with
     * postfields becomes a form of its own: its postfields are hidden fields, and its anchor or
     * do the form's submit anchor (token 4 with the anchor flag), as WmlParser builds them.
     */
    static void wml(GatewayPage page, Document deck, String url, Map<String, BufferedImage> images, int quality,
            int screenWidth) {
        GatewayMarkup m = new GatewayMarkup(page, images, quality, screenWidth);
        m.baseUrl = url;
        Element card = selectCard(deck, url);
        if (card == null) {
            return;
        }
        m.collectVariables(card);
        Set<String> cardDoNames = new HashSet<String>();
        for (Element d : card.getElementsByTag("do")) {
            cardDoNames.add(d.attr("name").length() > 0 ? d.attr("name") : d.attr("type"));
        }
        m.wmlChildren(card);
        for (Element template : deck.getElementsByTag("template")) {
            for (Element d : template.getElementsByTag("do")) {
                String name = d.attr("name").length() > 0 ? d.attr("name") : d.attr("type");
                if (!cardDoNames.contains(name)) {
                    page.lineBreak(false);
                    m.wmlDo(d);
                }
            }
        }
    }

    private void collectVariables(Element card) {
        for (Element setvar : card.select("onevent setvar, refresh setvar")) {
            variables.put(setvar.attr("name"), setvar.attr("value"));
        }
        for (Element input : card.getElementsByTag("input")) {
            String name = input.attr("name");
            if (name.length() > 0) {
                fields.add(name);
                if (!variables.containsKey(name)) {
                    variables.put(name, input.attr("value"));
                }
            }
        }
        for (Element select : card.getElementsByTag("select")) {
            String name = select.attr("name");
            if (name.length() > 0) {
                fields.add(name);
                if (!variables.containsKey(name)) {
                    String value = select.attr("value");
                    if (value.length() == 0 && !"true".equals(select.attr("multiple"))
                            && select.getElementsByTag("option").size() > 0) {
                        value = select.getElementsByTag("option").first().attr("value");
                    }
                    variables.put(name, value);
                }
            }
        }
    }

    /**
     * Replaces $(name), $(name:conversion), $name and $$; in addresses the default is escaping.
     * With keepFields, a field's variable is left as $(name) (Url.substituteVariables reads the
     * name before a colon and drops the conversion, so none is written).
     */
    private String substitute(String s, boolean address, boolean keepFields) {
        if (s.indexOf('$') == -1) {
            return s;
        }
        Matcher m = VARIABLE.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String replacement;
            String name = m.group(1) != null ? m.group(1) : m.group(3);
            if (name == null) {
                replacement = keepFields ? "$$" : "$";
            } else if (keepFields && fields.contains(name)) {
                replacement = "$(" + name + ")";
            } else {
                String conversion = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
                String value = variables.containsKey(name) ? variables.get(name) : "";
                try {
                    if (conversion.equals("e") || conversion.equals("escape")
                            || conversion.length() == 0 && address) {
                        value = URLEncoder.encode(value, "UTF-8");
                    } else if (conversion.equals("u") || conversion.equals("unesc")) {
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // The value stays as it is.
                }
                replacement = value;
            }
            m.appendReplacement(b, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** An absolute address from a WML attribute, or null when it is empty. */
    private String url(String value, String base) {
        String v = substitute(value.trim(), true, true);
        if (v.length() == 0) {
            return null;
        }
        if (v.startsWith("#")) {
            return GatewayFetch.withoutFragment(base) + v;
        }
        String resolved = StringUtil.resolve(base, v);
        return resolved.length() == 0 ? null : resolved;
    }

    private void wmlChildren(Element e) {
        for (Node child : e.childNodes()) {
            wmlNode(child);
        }
    }

    private static boolean isTask(String tag) {
        return tag.equals("go") || tag.equals("prev") || tag.equals("refresh") || tag.equals("noop");
    }

    /** The last task (go, prev, refresh, noop) among an anchor's or do's children, or null. */
    private static Element taskOf(Element e) {
        Element task = null;
        for (Element child : e.children()) {
            if (isTask(child.tagName())) {
                task = child;
            }
        }
        return task;
    }

    private void wmlNode(Node n) {
        if (n instanceof TextNode) {
            text(substitute(((TextNode) n).getWholeText(), false, false));
            return;
        }
        if (!(n instanceof Element)) {
            return;
        }
        Element e = (Element) n;
        String tag = e.tagName().toLowerCase(Locale.ROOT);
        if (tag.equals("br")) {
            if (inLink) {
                page.text(" ");
            } else {
                page.lineBreak(true);
            }
        } else if (tag.equals("p") || tag.equals("fieldset") || tag.equals("tr") || tag.equals("table")) {
            block();
            wmlChildren(e);
            block();
        } else if (tag.equals("td")) {
            page.text(" ");
            wmlChildren(e);
            page.text(" ");
        } else if (tag.equals("pre")) {
            block();
            preDepth++;
            wmlChildren(e);
            preDepth--;
            block();
        } else if (tag.equals("a")) {
            String href = url(e.attr("href"), baseUrl);
            if (inLink || href == null || !followable(href)) {
                wmlChildren(e);
            } else {
                page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, href));
                inLink = true;
                wmlChildren(e);
                inLink = false;
                page.close(GatewayPage.LINK);
            }
        } else if (tag.equals("anchor")) {
            wmlTask(taskOf(e), e, null);
        } else if (tag.equals("do")) {
            wmlDo(e);
        } else if (tag.equals("img")) {
            String src = GatewayFetch.withoutFragment(StringUtil.resolve(baseUrl,
                    substitute(e.attr("src").trim(), true, false)));
            image(src.length() == 0 ? null : src, substitute(e.attr("alt"), false, false), e.attr("width"),
                    e.attr("height"));
        } else if (tag.equals("input")) {
            wmlInput(e);
        } else if (tag.equals("select")) {
            wmlSelect(e);
        } else if (tag.equals("b") || tag.equals("i") || tag.equals("u") || tag.equals("em")
                || tag.equals("strong") || tag.equals("big") || tag.equals("small")) {
            wmlChildren(e);
        }
        // onevent, timer, setvar, postfield, tasks outside anchors, head, access, meta: no output.
    }

    private void wmlDo(Element d) {
        Element task = taskOf(d);
        String label = d.attr("label").trim();
        if (label.length() == 0) {
            label = d.attr("name").length() > 0 ? d.attr("name") : d.attr("type");
        }
        wmlTask(task, null, substitute(label, false, false));
    }

    /** An anchor's or do's task, shown with the anchor's content or the do's label. */
    private void wmlTask(Element task, Element content, String label) {
        String tag = task == null ? "noop" : task.tagName();
        String href = null;
        if (tag.equals("go")) {
            href = url(task.attr("href"), baseUrl);
        } else if (tag.equals("prev")) {
            href = "ext:back";
        } else if (tag.equals("refresh")) {
            href = baseUrl;
        }
        boolean form = tag.equals("go") && task.getElementsByTag("postfield").size() > 0;
        if (href == null || inLink || !form && !href.equals("ext:back") && !followable(href)) {
            if (content != null) {
                wmlContent(content);
            } else {
                page.text(" " + label + " ");
            }
            return;
        }
        if (form) {
            page.open(new GatewayPage.Tag(GatewayPage.FORM).str(0, href)
                    .small(0, "post".equalsIgnoreCase(task.attr("method").trim()) ? 1 : 0));
            for (Element postfield : task.getElementsByTag("postfield")) {
                page.open(new GatewayPage.Tag(GatewayPage.CONTROL).small(1, GatewayPage.HIDDEN)
                        .str(3, substitute(postfield.attr("value"), false, true)).str(4, postfield.attr("name")));
            }
            page.open(new GatewayPage.Tag(GatewayPage.LINK).flag(1, true));
        } else {
            page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, href));
        }
        inLink = true;
        if (content != null) {
            wmlContent(content);
        } else {
            page.text(label);
        }
        inLink = false;
        page.close(GatewayPage.LINK);
        if (form) {
            page.close(GatewayPage.FORM);
        }
    }

    private void wmlContent(Element anchor) {
        for (Node child : anchor.childNodes()) {
            if (child instanceof Element && isTask(((Element) child).tagName())) {
                continue;
            }
            wmlNode(child);
        }
    }

    private void wmlInput(Element e) {
        String name = e.attr("name");
        if (name.length() == 0) {
            return;
        }
        GatewayPage.Tag tag = new GatewayPage.Tag(GatewayPage.CONTROL)
                .small(1, "password".equals(e.attr("type")) ? GatewayPage.PASSWORD : GatewayPage.TEXT_FIELD)
                .str(3, variables.get(name)).str(4, name);
        int max = dimension(e.attr("maxlength"));
        if (max > 0) {
            tag.num(3, max);
        }
        page.open(tag);
    }

    private void wmlSelect(Element e) {
        String name = e.attr("name");
        List<Element> options = e.getElementsByTag("option");
        if (name.length() == 0) {
            // A select without a name is a menu: each option with an onpick is a link.
            block();
            for (Element option : options) {
                String href = url(option.attr("onpick"), baseUrl);
                if (href == null || !followable(href)) {
                    continue;
                }
                page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, href));
                inLink = true;
                page.text(substitute(option.text(), false, false));
                inLink = false;
                page.close(GatewayPage.LINK);
                page.lineBreak(false);
            }
            return;
        }
        boolean multiple = "true".equals(e.attr("multiple"));
        Set<String> chosen = new HashSet<String>(Arrays.asList(variables.get(name).split(";")));
        Set<String> chosenIndexes = new HashSet<String>(Arrays.asList(e.attr("ivalue").split(";")));
        page.open(new GatewayPage.Tag(GatewayPage.SELECT).str(4, name).flag(0, multiple));
        int index = 0;
        for (Element option : options) {
            index++;
            String value = option.attr("value");
            boolean selected = chosen.contains(value) || chosenIndexes.contains(String.valueOf(index));
            page.open(new GatewayPage.Tag(GatewayPage.OPTION).str(0, value).flag(0, selected));
            page.literal(substitute(option.text().trim(), false, false));
            page.close(GatewayPage.OPTION);
        }
        page.close(GatewayPage.SELECT);
    }
}
