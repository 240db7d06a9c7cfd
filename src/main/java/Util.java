import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Static helpers for the runtime: fonts, platform, flags, timing, item geometry and the form
 * fields and variables of a deck.
 */
public final class Util {

    /**
     * Page font and small font, made from Config.fontSize by loadFonts, which WebClient calls
     * before it creates the Browser.
     */
    public static Font font;
    public static Font smallFont;

    /**
     * Platform code, set by prepare: -1 when the platform is unknown, 1 for a named platform.
     * Codes 0, 2, 3 and 4 select device workarounds in Browser, MenuNavigator, WmlParser,
     * OffsetGraphics and PageBuilder.
     */
    public static int platform = -1;

    /** Bottom-bar clock text and the time it was last formatted. */
    public static String clockText = "";
    public static long clockUpdated = 0L;

    private Util() {
    }

    /**
     * Detects the platform from the microedition.platform property.
     */
    public static void prepare() {
        String name = System.getProperty("microedition.platform");
        // Only -1 or 1 is set here, and any non-empty property value gives 1.
        platform = Strings.isEmpty(name) ? -1 : 1;
    }

    /**
     * font in the size of Config.fontSize (0 small, 1 medium, 2 large); smallFont one size
     * smaller, but not below small.
     */
    public static void loadFonts() {
        int size = Font.SIZE_MEDIUM;
        int smallSize = Font.SIZE_SMALL;
        if (Config.fontSize == 0) {
            size = Font.SIZE_SMALL;
        } else if (Config.fontSize == 2) {
            size = Font.SIZE_LARGE;
            // With a large page font, smallFont is medium; in the other cases it stays small.
            smallSize = Font.SIZE_MEDIUM;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, smallSize);
    }

    // --- Flags, timing, memory ---

    /**
     * Whether every bit of mask is set in value.
     */
    public static boolean hasFlag(int value, int mask) {
        // A mask of 0 is always reported as set.
        return (value & mask) == mask;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is ignored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void gc() {
        System.gc();
    }

    // --- Text for display ---

    /**
     * Shows text in an alert for timeoutMs, then next. A null next, or an alert, keeps the
     * current screen after the alert.
     */
    public static void showAlert(Display d, String text, Displayable next, int timeoutMs) {
        Alert alert = new Alert(null, text, null, null);
        alert.setTimeout(timeoutMs);
        // Display.setCurrent(alert, next) rejects a null next and an Alert as next, so the
        // single-argument form is used for those.
        if (next == null || next instanceof Alert) {
            d.setCurrent(alert);
        } else {
            d.setCurrent(alert, next);
        }
    }

    /**
     * A byte count as bytes ("512B"), kilobytes ("300K") or megabytes with one decimal ("2.5M").
     */
    public static String formatSize(int bytes) {
        StringBuffer sb = new StringBuffer();
        if (bytes < 1024) {
            sb.append(bytes).append('B');
        } else if (bytes < 1048576) {
            // This truncates: 307200 bytes give "300K".
            sb.append(bytes >> 10).append('K');
        } else {
            // The multiply is done in long so large counts don't overflow. The result truncates:
            // 2621440 bytes give 26214400 >> 20 = 25, so "2.5M".
            long tenths = ((long) bytes * 10) >> 20;
            sb.append(tenths / 10).append('.').append(tenths % 10).append('M');
        }
        return sb.toString();
    }

    /**
     * Local time of millis as "HH:mm". Style 0, the bottom-bar clock, is the only style.
     */
    public static String formatTime(int style, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        StringBuffer sb = new StringBuffer(5);
        // Zero-padded to two digits: 9:05 gives "09:05".
        sb.append(hour < 10 ? "0" : "").append(hour).append(':');
        sb.append(minute < 10 ? "0" : "").append(minute);
        return sb.toString();
    }

    /**
     * s, or "None" when s is null or blank.
     */
    public static String displayText(String s) {
        return Strings.isBlank(s) ? "None" : s;
    }

    // --- Items ---

    /**
     * Image items: image links (4/6), images (6) and image buttons (12/8).
     */
    public static boolean isImage(int type, int subtype) {
        return (type == 4 && subtype == 6) || type == 6 || (type == 12 && subtype == 8);
    }

    /**
     * Items that get the focus border from Browser: images and the form controls that do not
     * paint their own selection (URL box -120 and option rows 30/31 do; hidden 7 is not drawn).
     */
    public static boolean isHighlightable(int type, int subtype) {
        return isImage(type, subtype)
                || (type == 12 && subtype != 7 && subtype != -120 && subtype != 30
                        && subtype != 31);
    }

    /**
     * Where item index lies against the view [scrollY, scrollY + viewHeight): 0 in view, -1 above
     * it, 1 below it. A wrapped text run stores its top and the top of its last row negated, so
     * its bottom is that row's top plus lineHeight.
     */
    public static int visibilityOf(Deck deck, int index, int lineHeight, int viewHeight) {
        int y = deck.yPos[index];
        int h = deck.heights[index];
        // A negative y marks a wrapped text run, and -y is its top.
        int top = y < 0 ? -y : y;
        // With h = -120 and lineHeight 14, the bottom is 134. An h of 0 is treated the same way,
        // giving a bottom of lineHeight.
        int bottom = h <= 0 ? lineHeight - h : top + h;
        // The view is half-open: an item starting exactly at scrollY + viewHeight is below it.
        if (top >= deck.scrollY + viewHeight) {
            return 1;
        }
        if (bottom <= deck.scrollY) {
            return -1;
        }
        return 0;
    }

    /**
     * Whether a page of this code is a WML deck, whose $(name) variables are substituted. 20003
     * is the code PageBuilder gives a card parsed here.
     */
    public static boolean supportsVariables(int code) {
        return code == 20003;
    }

    // --- Form fields and variables ---

    /**
     * Request headers of the deck: its "name|value" entries in events.
     */
    public static void collectHeaders(String[][] out, Deck deck) {
        Vector names = new Vector();
        Vector values = new Vector();
        if (deck.events != null) {
            for (int i = 0; i < deck.events.size(); i++) {
                Object entry = deck.events.elementAt(i);
                int bar;
                // An entry starting with '|' has an empty name and is skipped. Only the first '|'
                // splits, so the value may contain more.
                if (entry instanceof String && (bar = ((String) entry).indexOf('|')) > 0) {
                    names.addElement(((String) entry).substring(0, bar));
                    values.addElement(((String) entry).substring(bar + 1));
                }
            }
        }
        out[0] = toArray(names);
        out[1] = toArray(values);
    }

    /**
     * Names and values that the form of the focused field sends (the fields whose index is the
     * focused field's index).
     */
    public static void collectPostFields(String[][] out, Deck deck) {
        Envelope focused = focusedEnvelope(deck);
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < deck.resources.size(); i++) {
            Envelope env = (Envelope) deck.resources.elementAt(i);
            // Every field sharing the focused field's index is sent, but only the focused one
            // counts as pressed. So only that button adds its value.
            if (env.index == focused.index) {
                addPairs(env, env == focused, names, values);
            }
        }
        out[0] = toArray(names);
        out[1] = toArray(values);
    }

    /**
     * Appends the deck's variables to out, except names out already holds.
     */
    public static void collectVariableFields(String[][] out, Deck deck) {
        Vector names = toVector(out[0]);
        Vector values = toVector(out[1]);
        if (deck.variables != null) {
            for (Enumeration e = deck.variables.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // Names already in out win over deck variables of the same name.
                if (!names.contains(name)) {
                    names.addElement(name);
                    values.addElement(deck.variables.get(name));
                }
            }
        }
        out[0] = toArray(names);
        out[1] = toArray(values);
    }

    /**
     * The postfields of the WML action that the focused field belongs to.
     */
    public static void collectGoFields(String[][] out, Deck deck) {
        fillParams(out, deck, focusedEnvelope(deck).index, 1);
    }

    /**
     * Postfield names and values of the action at envelopeIndex, with $(name) substituted from
     * collectVariables(deck, action setvars, mode, envelopeIndex).
     */
    public static void fillParams(String[][] out, Deck deck, int envelopeIndex, int mode) {
        Envelope action = (Envelope) deck.resources.elementAt(envelopeIndex);
        Hashtable variables = collectVariables(deck, action.properties, mode, envelopeIndex);
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < deck.resources.size(); i++) {
            Envelope env = (Envelope) deck.resources.elementAt(i);
            // Postfields are the hidden fields (12/7) whose index is the action's envelope index.
            if (env.type == 12 && env.subtype == 7 && env.index == envelopeIndex) {
                names.addElement(Strings.toText(env.header));
                // A postfield with no value is sent as "".
                values.addElement(env.description == null ? ""
                        : Url.substituteVariables(env.description, variables));
            }
        }
        out[0] = toArray(names);
        out[1] = toArray(values);
    }

    /**
     * The variables for $(name) substitution: the deck's variables, then the values of its
     * fields (a multiple choice joins its values with ';'), then the setvars in scope. Mode 1
     * substitutes $(name) in the setvar values first. Fields of an action other than formIndex
     * are left out; formIndex -2 takes every field. Never null.
     */
    public static Hashtable collectVariables(Deck deck, Hashtable scope, int mode, int formIndex) {
        Hashtable variables = new Hashtable();
        if (deck.variables != null) {
            for (Enumeration e = deck.variables.keys(); e.hasMoreElements();) {
                Object name = e.nextElement();
                variables.put(name, deck.variables.get(name));
            }
        }
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < deck.resources.size(); i++) {
            Envelope env = (Envelope) deck.resources.elementAt(i);
            // Postfields are left out. A field is kept when its index is not an action, including
            // out-of-range indexes.
            if (env.subtype != 7
                    && (formIndex == -2 || env.index == formIndex || !isAction(deck, env.index))) {
                addPairs(env, false, names, values);
            }
        }
        Hashtable fields = new Hashtable();
        for (int i = 0; i < names.size(); i++) {
            Object name = names.elementAt(i);
            String value = (String) values.elementAt(i);
            // Pairs with the same name are joined: a choice with "a" and "b" selected gives "a;b".
            String previous = (String) fields.get(name);
            fields.put(name, previous == null ? value
                    : new StringBuffer(previous).append(';').append(value).toString());
        }
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            // Field values replace deck variables of the same name, and setvars below replace
            // both.
            variables.put(name, fields.get(name));
        }
        if (scope != null) {
            for (Enumeration e = scope.keys(); e.hasMoreElements();) {
                Object name = e.nextElement();
                String value = (String) scope.get(name);
                // In mode 1, a setvar sees the setvars put before it, in the Hashtable's
                // unspecified key order.
                variables.put(name, mode == 1 ? Url.substituteVariables(value, variables) : value);
            }
        }
        return variables;
    }

    /**
     * Stores the setvars vars in the deck's variables. Mode 1 substitutes $(name) in the values
     * from the deck's variables first.
     */
    public static void applyVariables(Hashtable vars, Deck deck, int mode) {
        if (deck.variables == null) {
            // The variables table is created on first use.
            deck.variables = new Hashtable();
        }
        for (Enumeration e = vars.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            String value = (String) vars.get(name);
            if (mode == 1) {
                // Substitution sees the deck's variables as updated so far in this loop.
                value = Url.substituteVariables(value, deck.variables);
            }
            deck.variables.put(name, value);
        }
    }

    /**
     * Field names and values of every form field of the deck; a later field replaces an earlier
     * one of the same name.
     */
    public static Hashtable parseParams(Deck deck) {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < deck.resources.size(); i++) {
            addPairs((Envelope) deck.resources.elementAt(i), false, names, values);
        }
        Hashtable params = new Hashtable();
        for (int i = 0; i < names.size(); i++) {
            params.put(names.elementAt(i), values.elementAt(i));
        }
        return params;
    }

    /**
     * Adds the pairs field env sends: text, password, textarea and hidden fields their text; a
     * checkbox or radio button its value when checked; a choice each selected option's value; a
     * button its value and an image button name.x and name.y only when pressed. A reset button
     * and the list rows send nothing.
     */
    private static void addPairs(Envelope env, boolean pressed, Vector names, Vector values) {
        String name = Strings.toText(env.header);
        // Only form controls with a non-empty name send anything.
        if (env.type != 12 || Strings.isEmpty(name)) {
            return;
        }
        switch (env.subtype) {
            case 0:
            case 1:
            case 7:
            case 18:
                addPair(names, values, name, env.description);
                break;
            case 2:
            case 3:
                if (env.closed) {
                    addPair(names, values, name, env.description);
                }
                break;
            case 14:
                for (int i = 0; i < env.items.size(); i++) {
                    // With scratch[0] 0 (single choice), buffer[0] is the selected option index.
                    // Otherwise a non-zero buffer[i] marks option i selected. option[1] holds the
                    // value bytes.
                    if (env.scratch[0] == 0 ? env.buffer[0] == i : env.buffer[i] != 0) {
                        Object[] option = (Object[]) env.items.elementAt(i);
                        addPair(names, values, name, Strings.toText((byte[]) option[1]));
                    }
                }
                break;
            case 8:
                if (pressed) {
                    // The click coordinates are always sent as 0.
                    addPair(names, values, new StringBuffer(name).append(".x").toString(), "0");
                    addPair(names, values, new StringBuffer(name).append(".y").toString(), "0");
                }
                break;
            case 4:
            case 9:
            case 28:
                if (pressed) {
                    addPair(names, values, name, env.description);
                }
                break;
            default:
                break;
        }
    }

    private static void addPair(Vector names, Vector values, String name, String value) {
        names.addElement(name);
        values.addElement(value == null ? "" : value);
    }

    private static boolean isAction(Deck deck, int index) {
        // An index out of range counts as no action.
        return index >= 0 && index < deck.resources.size()
                && ((Envelope) deck.resources.elementAt(index)).type == 3;
    }

    private static Envelope focusedEnvelope(Deck deck) {
        // resourceIds maps the selected item to the index of its envelope in resources.
        return (Envelope) deck.resources.elementAt(deck.resourceIds[deck.selected]);
    }

    private static String[] toArray(Vector v) {
        String[] array = new String[v.size()];
        v.copyInto(array);
        return array;
    }

    private static Vector toVector(String[] array) {
        Vector v = new Vector();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                v.addElement(array[i]);
            }
        }
        return v;
    }
}
