import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup menu. Entries added with a parent form that entry's submenu. The chosen code goes to
 * Browser.dispatchCommand: as the command itself, or, for a menu of negative kind, as the
 * argument of command kind. A keyed entry sends its key code to the navigator that opened the
 * menu, and the key its label starts with chooses it directly.
 */
public final class ActionMenu {

    /**
     * Width of every menu: the widest label added so far, with margins and the submenu mark.
     */
    static int width = 0;

    /**
     * 1 while the menu is open, 0 when it is closed.
     */
    int state = 0;
    /**
     * Where MenuNavigator.showOverlay places the menu. While posX is -1 the menu rises from the
     * bottom left corner of the content area.
     */
    int posX = -1;
    int posY = -1;
    /**
     * The navigator's soft-key links, held while the menu is open and handed back when it closes.
     */
    ActionCommand leftCommand = null;
    ActionCommand rightCommand = null;

    private Browser app;
    private int kind;
    private boolean keyed;
    private MenuItem[] items;
    private int[] keyCodes;
    private int count = 0;
    private MenuNavigator nav = null;
    /**
     * The highlighted entry on each open level; level 0 is the top list.
     */
    private int[] path;
    private int level = 0;
    /**
     * The first row shown on each open level, for lists taller than the content area.
     */
    private int[] first;

    /**
     * Entries are numbered in the order added: an entry's id is its index in items, and parentId
     * holds the index of its parent.
     */
    public ActionMenu(int capacity, Browser app) {
        this(capacity, 0, app, false);
    }

    public ActionMenu(int capacity, int kind, Browser app) {
        this(capacity, kind, app, false);
    }

    public ActionMenu(int capacity, int kind, Browser app, boolean keyed) {
        this.app = app;
        this.kind = kind;
        this.keyed = keyed;
        items = new MenuItem[capacity];
        keyCodes = new int[capacity];
        // Every level below the top is the submenu of an entry, so at most capacity levels can
        // open below the top list. That gives capacity + 1 slots.
        path = new int[capacity + 1];
        first = new int[capacity + 1];
    }

    /**
     * Adds an entry with the given command code, in the submenu of parent, or at the top when
     * parent is null. The returned entry can be the parent of later ones.
     */
    public final MenuItem addItem(String label, byte code, MenuItem parent) {
        MenuItem item = new MenuItem();
        item.id = (short) count;
        item.label = label;
        item.flags = code;
        if (parent != null) {
            item.parentId = parent.id;
        }
        // At most capacity entries fit. One more throws ArrayIndexOutOfBoundsException.
        items[count++] = item;

        Font font = app.font;
        // Label plus submenu mark plus three 4-pixel margins. For example, a 60 px label with a 6
        // px ">" gives 60 + 6 + 12 = 78.
        int w = font.stringWidth(label) + font.stringWidth(">") + 3 * 4;
        // Width only grows and is shared by every menu, so all menus are as wide as the widest
        // label of any of them.
        if (w > width) {
            width = w;
        }
        return item;
    }

    public final void addKeyedItem(String label, int keyCode, byte code, MenuItem parent) {
        // A key code of 0 counts as no key in choose, so such an entry sends its command code
        // instead.
        keyCodes[addItem(label, code, parent).id] = keyCode;
    }

    public final void open(MenuNavigator nav) {
        this.nav = nav;
        // These are saved before the menu takes over the soft keys, so that hide can give them
        // back.
        leftCommand = nav.currentLink;
        rightCommand = nav.pendingLink;
        level = 0;
        first[0] = 0;
        // Highlights the first top-level entry, or -1 when the top list is empty.
        path[0] = next(-1, -1, 1);
        state = 1;
        app.requestFullRepaint();
    }

    public final void hide() {
        // A second call does nothing, so choose can hide before it dispatches.
        if (state == 0) {
            return;
        }
        state = 0;
        nav.setLinks(leftCommand, rightCommand);
        app.requestFullRepaint();
    }

    /**
     * Up and down move through the open list, right or select enters a submenu, left goes back
     * out of one, select or the left soft key chooses and the right soft key closes the menu.
     */
    public final void handleKey(int keyCode) {
        // This is -1 when the open list has no entries. choose ignores it.
        int current = path[level];
        switch (keyCode) {
            case Canvas.UP:
                path[level] = next(parentOf(level), current, -1);
                break;
            case Canvas.DOWN:
                path[level] = next(parentOf(level), current, 1);
                break;
            case Canvas.LEFT:
                if (level > 0) {
                    // Going back keeps the upper level's highlight on the entry whose submenu was
                    // open.
                    level--;
                }
                break;
            case Canvas.RIGHT:
                // Right only opens submenus and never runs a command.
                if (current >= 0 && hasChildren(current)) {
                    choose(current);
                }
                break;
            case Canvas.FIRE:
            case -6:
                choose(current);
                break;
            case -7:
                hide();
                break;
            default:
                if (keyed) {
                    int parent = parentOf(level);
                    for (int i = 0; i < count; i++) {
                        String label = items[i].label;
                        if (items[i].parentId == parent && label.length() > 0
                                && label.charAt(0) == keyCode) {
                            path[level] = i;
                            choose(i);
                            break;
                        }
                    }
                }
                break;
        }
        app.requestFullRepaint();
    }

    /**
     * A tap on an entry chooses it, a tap on the bottom bar acts as the soft key on that side, and
     * a tap anywhere else closes the menu.
     */
    public final void handlePointer(int x, int y) {
        if (y > Browser.bottomBarBounds[0] && y < Browser.bottomBarBounds[1]) {
            // The left half of the bar acts as the left soft key (choose) and the right half as
            // the right one (close). On a 240 px screen x < 120 is left.
            handleKey(x < Browser.screenWidth >> 1 ? -6 : -7);
            return;
        }
        int[][] boxes = layout(app.font);
        int rowHeight = app.font.getHeight() + 4;
        // Deepest level first, because each submenu is drawn over its parent.
        for (int l = level; l >= 0; l--) {
            int[] box = boxes[l];
            if (x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3]) {
                // Minus 1 skips the top border. first[l] turns the visible row into the row within
                // the whole list.
                int row = (y - box[1] - 1) / rowHeight + first[l];
                int parent = parentOf(l);
                for (int i = 0; i < count; i++) {
                    // row counts down over the entries of this list. A tap on the bottom border
                    // falls past the last row and chooses nothing.
                    if (items[i].parentId == parent && row-- == 0) {
                        // Tapping an entry of an upper list drops the deeper levels.
                        level = l;
                        path[l] = i;
                        choose(i);
                        break;
                    }
                }
                app.requestFullRepaint();
                return;
            }
        }
        hide();
    }

    /**
     * Draws the open lists, each submenu over its parent next to the chosen entry. The clip and
     * the font are set by the caller; positions are screen positions.
     */
    public final void paint(OffsetGraphics g) {
        Graphics graphics = g.g;
        Font font = graphics.getFont();
        int rowHeight = font.getHeight() + 4;
        int markWidth = font.stringWidth(">");
        // layout also scrolls first[] so the highlighted row is visible, so first must not be read
        // before it.
        int[][] boxes = layout(font);
        for (int l = 0; l <= level; l++) {
            int x = boxes[l][0];
            int y = boxes[l][1];
            int w = boxes[l][2];
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x, y, w, boxes[l][3]);
            graphics.setColor(0x677CA7);
            graphics.drawRect(x, y, w - 1, boxes[l][3] - 1);

            int parent = parentOf(l);
            int rowY = y + 1;
            int row = 0;
            for (int i = 0; i < count; i++) {
                // row counts every entry of the list, including those scrolled off above first[l].
                if (items[i].parentId != parent || row++ < first[l]) {
                    continue;
                }
                // Stops at the first row that would cross the box's lower edge.
                if (rowY + rowHeight > y + boxes[l][3]) {
                    break;
                }
                if (i == path[l]) {
                    graphics.setColor(3239627);
                    graphics.fillRect(x + 1, rowY, w - 2, rowHeight);
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0);
                }
                // The label gets the menu width less the margins and the mark, the same sum
                // addItem adds.
                g.drawString(items[i].label, x + 4, rowY, w - markWidth - 3 * 4,
                        rowHeight, 1, 2, false);
                if (hasChildren(i)) {
                    g.drawString(">", x + w - markWidth - 4, rowY, markWidth, rowHeight, 1,
                            2, false);
                }
                rowY += rowHeight;
            }
        }
    }

    /**
     * Enters the submenu of entry index, or closes the menu and runs the entry.
     */
    private void choose(int index) {
        if (index < 0) {
            return;
        }
        if (hasChildren(index)) {
            // The submenu opens with its first entry highlighted.
            level++;
            first[level] = 0;
            path[level] = next(index, -1, 1);
            return;
        }
        // hide runs first, so the navigator has its soft keys back before the command runs.
        MenuNavigator opener = nav;
        hide();
        if (keyCodes[index] != 0) {
            opener.dispatchCommand(keyCodes[index], 0);
        } else if (kind < 0) {
            app.dispatchCommand((byte) kind, items[index].flags, null);
        } else {
            app.dispatchAction(items[index].flags);
        }
    }

    private int parentOf(int l) {
        // Level l lists the children of the entry highlighted one level up.
        return l == 0 ? -1 : path[l - 1];
    }

    private boolean hasChildren(int index) {
        for (int i = 0; i < count; i++) {
            if (items[i].parentId == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry after (step 1) or before (step -1) entry from in the list of parent, wrapping at
     * the ends. From -1 gives the first entry; -1 when the list is empty.
     */
    private int next(int parent, int from, int step) {
        // At most count steps cover the whole list once. With count 5, from 3, step 1 this checks
        // 3's successors 4, 0, 1, 2, 3.
        int i = from;
        for (int n = 0; n < count; n++) {
            i += step;
            if (i >= count) {
                i = 0;
            } else if (i < 0) {
                i = count - 1;
            }
            if (items[i].parentId == parent) {
                return i;
            }
        }
        return from;
    }

    /**
     * {x, y, width, height} of the list on each open level, kept inside the content area. A list
     * with more rows than fit shows as many as fit, from first[l], with the highlighted row among
     * them.
     */
    private int[][] layout(Font font) {
        int rowHeight = font.getHeight() + 4;
        int w = Math.min(width, Browser.screenWidth);
        int top = Browser.contentTop;
        int bottom = Browser.contentTop + Browser.contentHeight;
        // At least one row, even when the content area is lower than a row. For example, height
        // 200 and rowHeight 20 give 198 / 20 = 9 rows.
        int fit = Math.max(1, (Browser.contentHeight - 2) / rowHeight);
        int[][] boxes = new int[level + 1][];
        for (int l = 0; l <= level; l++) {
            int parent = parentOf(l);
            int rows = 0;
            int selectedRow = 0;
            for (int i = 0; i < count; i++) {
                if (items[i].parentId == parent) {
                    if (i == path[l]) {
                        selectedRow = rows;
                    }
                    rows++;
                }
            }
            // Scrolls just enough. With fit 9, first 0 and row 12 highlighted, first becomes 4.
            if (selectedRow < first[l]) {
                first[l] = selectedRow;
            } else if (selectedRow >= first[l] + fit) {
                first[l] = selectedRow - fit + 1;
            }
            int h = Math.min(rows, fit) * rowHeight + 2;
            int x;
            int y;
            if (l > 0) {
                // A submenu starts at the row of its entry, a quarter of the width to the right.
                int row = 0;
                // This row counts the parent's siblings before it, giving the parent's row in its
                // own list.
                for (int i = 0; i < parent; i++) {
                    if (items[i].parentId == items[parent].parentId) {
                        row++;
                    }
                }
                x = boxes[l - 1][0] + (w >> 2);
                // Uses first[l - 1], already adjusted for the parent level in the previous pass.
                y = boxes[l - 1][1] + 1 + (row - first[l - 1]) * rowHeight;
            } else if (posX < 0) {
                x = 0;
                y = bottom - h;
            } else {
                x = posX;
                // Opens upward from posY when the list would not fit below it.
                y = posY + h > bottom ? posY - h : posY;
            }
            // w is at most the screen width, so after this x is at least 0. The left clamp only
            // matters for posX.
            if (x + w > Browser.screenWidth) {
                x = Browser.screenWidth - w;
            }
            if (x < 0) {
                x = 0;
            }
            if (y + h > bottom) {
                y = bottom - h;
            }
            // The top clamp comes last, so the top of the list stays visible when the list is
            // taller than the space left.
            if (y < top) {
                y = top;
            }
            boxes[l] = new int[] { x, y, w, h };
        }
        return boxes;
    }
}
