/*
 * Keeps one tab's history of Deck objects with a cursor into it, the pair of commands bound to its
 * left and right keys, and the key handling and painting for the deck under the cursor. Navigators
 * chain through parentNavigator and childNavigator, and depth picks the starting commands and
 * blocks history moves in nested tabs. A key goes first to an input handler, then to an open panel
 * or overlay, and only then to dispatchCommand. dispatchCommand turns keys into Browser actions,
 * scrolling or selection changes in the current deck. Painting runs paintItems, which asks
 * computeVisibleRange for the visible rows and cells, stores them back into the deck so the next
 * scan starts near them, and hands each cell to paintItem by type. Cell layout comes from the
 * deck's parallel arrays (types, subtypes, xPos, yPos, widths, heights, offsets) and from ints
 * packed in its data bytes.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuNavigator {
    Browser app = null;
    /**
     * Panel opened by the menu command. While its state is 1 it receives keys and command labels
     * before the deck does, and getActiveScreen returns it ahead of the overlay.
     */
    ActionMenu currentPanel = null;
    MenuNavigator parentNavigator = null;
    MenuNavigator childNavigator = null;
    /**
     * currentLink is run by key -6 and pendingLink by key -7 in dispatchCommand. setLinks is the
     * only place that sets both, and reapplyLinks re-runs it with the stored pair.
     */
    ActionCommand currentLink = null;
    ActionCommand pendingLink = null;

    /**
     * Popup set by showOverlay. dispatchCommand drops it once a key leaves its state at 0.
     */
    ActionMenu overlay = null;
    /**
     * Deck history, oldest first. selectedIndex points into it, and addItem trims it and appends
     * at the end.
     */
    Vector items;
    /**
     * Decks held by string key outside the history. takeNamedItem removes them one at a time and
     * clearNamedItems deactivates and drops all of them.
     */
    Hashtable namedItems = new Hashtable();

    /**
     * -1 means no deck has been added yet. findNextIndex refuses to move from it and
     * getCurrentItem then yields null.
     */
    private int selectedIndex = -1;
    BrowserCanvas animator = null;
    /**
     * Modes 1 and 3 count as busy in isBusy, and dispose sets 2. setMode reassigns the commands
     * only on entering 0, 1 or 3.
     */
    private byte mode = 0;

    /**
     * 0 for a top-level tab. Above 0, moveCursor and canNavigate refuse, and hasHistory makes
     * addItem keep at most three decks.
     */
    byte depth = 0;
    String caption = null;
    int scrollPos = 0;
    int scrollStep = 1;

    /**
     * When set, handleKey and handleAction pass everything to it and skip this navigator's own
     * handling.
     */
    FavoriteHandler inputHandler = null;

    /**
     * Top-level navigator: depth 0 takes the main menu panel with the menu command on the left.
     */
    public MenuNavigator(Browser app) {
        this(app, (byte) 0);
    }

    /**
     * depth 1 gets save and cancel, depth 9 gets ok and cancel, and other nonzero depths start
     * with no commands. items must exist before the switch because setLinks calls findNextIndex,
     * which reads items.size().
     */
    public MenuNavigator(Browser theapp, byte thedepth) {
        this.app = theapp;
        this.depth = thedepth;
        this.items = new Vector();

        switch (thedepth) {
            case 0 :
                this.currentPanel = this.app.mainMenu;
                this.setLinks(this.app.menuCommand, null);
                break;
            case 1 :
                this.setLinks(theapp.saveCommand, theapp.cancelCommand);
                break;
            case 9 :
                this.setLinks(theapp.okCommand, theapp.cancelCommand);
                break;
            default :
                break;
        }
    }

    /**
     * Removes and returns a deck stored under key. If key is missing, it looks for a deck whose
     * url equals alt. With several url matches, the last one the Hashtable enumerates wins.
     * Always returns null while Config.wapPreRead is 0.
     */
    public final Deck takeNamedItem(String key, String alt) {
        if (Config.wapPreRead == 0) {
            return null;
        }

        Enumeration keys;
        Object result;
        // The direct key lookup runs first. The url scan runs only on a miss with a non-null alt,
        // and it walks every entry, so a later match replaces an earlier one.
        if ((result = this.namedItems.get(key)) == null && alt != null) {
            keys = this.namedItems.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                Deck d = (Deck) this.namedItems.get(k);
                if (alt.equals(d.url)) {
                    result = d;
                    // key is reassigned so the remove below drops the entry that matched by url.
                    key = k;
                }
            }
        }

        // Whichever way the deck was found, key now names its entry, so the deck leaves the table
        // and a second call with the same key returns null.
        if (result != null) {
            this.namedItems.remove(key);
            return (Deck) result;
        }
        return null;
    }

    /**
     * m must not be null, because its actionMenu is read at once. Making that menu currentPanel
     * lets getActiveScreen and dispatchCommand see it like any other panel.
     */
    public final void setInputHandler(FavoriteHandler m) {
        this.inputHandler = m;
        this.currentPanel = this.inputHandler.actionMenu;
    }

    /**
     * currentPanel wins when both it and the overlay are open. The result is null when neither has
     * state 1.
     */
    public final ActionMenu getActiveScreen() {
        if (this.currentPanel != null && this.currentPanel.state == 1) {
            return this.currentPanel;
        }

        if (this.overlay != null && this.overlay.state == 1) {
            return this.overlay;
        }

        return null;
    }

    /**
     * Follows childNavigator links down to the last one. It returns null, not this, when there is
     * no child. Example: for A with child B, which has child C, A and B both give C and C gives
     * null.
     */
    public final MenuNavigator getDeepestChild() {
        if (this.childNavigator != null) {
            MenuNavigator result;
            if ((result = this.childNavigator.getDeepestChild()) == null) {
                return this.childNavigator;
            }

            return result;
        }

        return null;
    }

    /**
     * An unchanged mode returns early, so the commands are not reset on every call.
     */
    public final void setMode(int newMode) {
        if (this.mode == newMode) {
            return;
        }

        this.mode = (byte) newMode;
        switch (newMode) {
            // Mode 1 shows only back on the right and restarts the scroll counters.
            case 1 :
                this.setLinks(null, this.app.backCommand);
                this.scrollPos = 0;
                this.scrollStep = 1;
                break;
            case 0 :
            case 3 :
                // First tries to write the menu command straight onto an open panel of the focused
                // tab. Only when none takes it are the commands stored through setLinks, which
                // then also works out the right command.
                if (!this.applyPanelLinks(this.app.menuCommand, null))
                    this.setLinks(this.app.menuCommand, null);
                this.caption = null;
                break;
            default :
                break;
        }

        // The animator is cancelled only on return to mode 0. Modes 1 and 3 leave it running.
        if (this.animator != null && newMode == 0) {
            this.animator.cancel();
            this.animator = null;
        }
    }

    /**
     * Writes the pair onto the open panel, currentPanel before overlay, but only while this
     * navigator is the focused tab. The return value tells setMode whether a panel took them.
     */
    private final boolean applyPanelLinks(ActionCommand l, ActionCommand r) {
        boolean handled = false;
        if (this.currentPanel != null && this.currentPanel.state == 1 && this == this.app.getFocusedTab()) {
            this.currentPanel.leftCommand = l;
            this.currentPanel.rightCommand = r;
            handled = true;
        } else if (this.overlay != null && this.overlay.state == 1 && this == this.app.getFocusedTab()) {
            this.overlay.leftCommand = l;
            this.overlay.rightCommand = r;
            handled = true;
        }
        return handled;
    }

    /**
     * Called after the cursor moves, so that setLinks can recompute whether the right command
     * should be fallbackCommand for the new position.
     */
    public final void reapplyLinks() {
        setLinks(this.currentLink, pendingLink);
    }

    /**
     * Pushes the pair to any open panel, then stores it as currentLink and pendingLink for
     * dispatchCommand.
     */
    public final void setLinks(ActionCommand left, ActionCommand right) {
        this.applyPanelLinks(left, right);
        ActionCommand l = left;
        ActionCommand r = right;

        this.currentLink = null;
        this.pendingLink = null;
        this.currentLink = l;
        this.pendingLink = r;

        // When the right command is empty or already the fallback, a top-level tab showing the
        // menu command gets fallbackCommand only if findNextIndex(-1) finds an earlier deck.
        // Example: with three decks and the cursor at 2, findNextIndex gives 1, so the fallback is
        // set; with the cursor at 0 it gives -1 and the right command becomes null.
        if (this.pendingLink == null || this.pendingLink == this.app.fallbackCommand)
            if (this.depth == 0 && l == this.app.menuCommand) {
                byte result;
                if ((result = this.findNextIndex(-1)) != -1) {
                    this.pendingLink = this.app.fallbackCommand;
                } else {
                    this.pendingLink = null;
                }
            }
    }

    /**
     * The old animator is cancelled only when it is replaced by a different object. Passing the
     * same one keeps it running, and passing null cancels it and leaves none.
     */
    public final void setAnimator(BrowserCanvas newAnimator) {
        if (this.animator != null && newAnimator != this.animator) {
            this.animator.cancel();
        }
        this.animator = null;
        this.animator = newAnimator;
    }

    //Itemlist Management
    //-----------

    public final void addItem(Deck deck) {

        // Null decks and decks with a negative contentType never enter the history.
        if (deck == null || deck.contentType < 0)
            return;

        // count is the cap on history length. Example: historyLimit() of 5 gives 6 decks at most;
        // a nested tab (depth above 0) is held to 3.
        int count = Strings.historyLimit() + 1;
        if (this.hasHistory()) {
            count = 3;
        }

        // remove is how many of the oldest decks must go so that, after the append, the history is
        // back at count. endPos is how many decks lie after the cursor.
        int remove = this.items.size() - (count - 1);
        int endPos = this.items.size() - this.selectedIndex - 1;

        // Going forward from a deck in the middle of the history first drops every deck after the
        // cursor, as processItems' first pass covers exactly that range.
        if (this.selectedIndex != this.items.size() - 1) {
            processItems((byte) 4, endPos, 0);
        }
        // Example with the cursor at the end, count 6 and 6 decks: remove is 1, so the oldest deck
        // is deactivated and removed and selectedIndex drops from 5 to 4, leaving 5. With 5 decks,
        // remove is 0 and nothing is dropped.
        processItems((byte) 4, remove, 0);

        this.items.addElement(deck);

        // The new deck is always selected, and setCursor requests a full repaint.
        this.setCursor((byte) (this.items.size() - 1));
    }

    /**
     * Applies an applyRange operation to up to count decks: first to every deck after the cursor,
     * then to the oldest decks from index 0 for whatever count is left. It returns how many decks
     * were touched. A Throwable ends the work and returns the count so far.
     */
    public final int processItems(byte action, int count, int offsetFromEnd) {
        int result = 0;
        try {
            if (this.selectedIndex == 0 && this.selectedIndex == -1) {
                return 0;
            }

            int totalSize;
            int endPos = (totalSize = this.items.size()) - offsetFromEnd - 1;
            // count is capped at size - offsetFromEnd - 1. Example: with 4 decks and offsetFromEnd
            // 0, at most 3 are processed, so removal always leaves at least one deck.
            count = count > endPos ? endPos : count;

            if (count <= 0 && action == 4) {
                return 0;
            }

            // With two decks or fewer, when not busy, onEnter and onLeave are sent to the whole
            // history in one pass, and the two-pass split below is skipped.
            if (count <= 1 && totalSize <= 2 && !this.isBusy() && (action == 1 || action == 2)) {
                return result = this.applyRange(action, 0, totalSize, 0);
            }

            // First pass: everything after the cursor, with its count carried into result.
            result = this.applyRange(action, this.selectedIndex + 1, totalSize, 0);

            int ecount;
            // Second pass: the oldest decks, as many as count still allows. Example: count 3 with
            // 1 deck after the cursor gives ecount 2, so indexes 0 and 1 are processed too.
            result = this.applyRange(action, 0, ecount = count - result, result);

            // Removing ecount decks from the front shifts every later deck down by ecount, so the
            // cursor follows its deck. Example: cursor 4 with 2 removed at the front becomes 2.
            if (action == 4 && ecount > 0) {
                this.selectedIndex -= ecount;
            }

            Util.gc();
        } catch (Throwable th) {
            return result;
        }
        return result;
    }

    /**
     * Operation 1 calls onEnter and 2 calls onLeave. Operation 3 deactivates a deck once and marks
     * it with flag 2, which moveCursor later reads as needing a reload. Operation 4 deactivates
     * the deck and then removes the range. Only non-null decks add to result.
     */
    private int applyRange(byte operation, int start, int end, int result) {
        for (int i = start; i < end; ++i) {
            Deck deck;
            if ((deck = this.getItemAt(i)) != null) {
                if (operation == 1) {
                    deck.onEnter();
                } else if (operation == 2) {
                    deck.onLeave();
                } else if (operation == 3) {
                    if (!Util.hasFlag(deck.flags, 2)) {
                        deck.setActive(false);
                        deck.flags |= 2;
                    }
                } else if (operation == 4) {
                    deck.setActive(false);
                }
                ++result;
            }
        }

        // Removal waits until the first loop is done so that its indexes stay valid. Each
        // removeElementAt(start) shifts the next deck into start, so end - start removals there
        // delete the whole range.
        for (int i = start; i < end; ++i) {
            if (operation == 4) {
                this.items.removeElementAt(start);
            }
        }

        return result;
    }

    /**
     * Returns null instead of throwing for a negative index, an empty or missing list, or an index
     * past the end, which elementAt rejects and the catch absorbs.
     */
    private Deck getItemAt(int index) {
        try {
            if (this.items == null || this.items.isEmpty() || index < 0) {
                return null;
            }

            return (Deck) this.items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The null check matters after dispose has cleared namedItems. Every held deck is deactivated
     * before the table is emptied.
     */
    public final void clearNamedItems() {
        if (this.namedItems == null || this.namedItems.isEmpty()) {
            return;
        }

        Enumeration be = this.namedItems.elements();
        while (be.hasMoreElements()) {
            Deck deck = (Deck) be.nextElement();
            deck.setActive(false);
        }
        this.namedItems.clear();
    }

    //  Utilities
    //-----------

    public final boolean moveCursor(byte delta) {
        if (this.depth > 0) {
            return false;
        }

        byte prevSelected;
        if ((prevSelected = this.findNextIndex(delta)) == -1) {
            return false;
        }

        // The target deck is looked up before setCursor, because getItemAtOffset works from the
        // current selectedIndex and after the move it would look one step further.
        Deck newlyItem = this.getItemAtOffset(delta);

        this.setCursor(prevSelected);

        this.requestRepaint(30);

        // A deck marked with flag 2 was deactivated by applyRange operation 3, so it is handed to
        // startLoader. Any other deck only needs the commands refreshed for the new position.
        if (newlyItem != null && Util.hasFlag(newlyItem.flags, 2)) {
            this.app.startLoader(newlyItem);
        } else {
            this.reapplyLinks();
        }
        return true;
    }

    /**
     * Every cursor change requests a full repaint from the app.
     */
    private void setCursor(byte index) {
        this.selectedIndex = index;
        this.app.requestFullRepaint();
    }

    /**
     * Searches for the next navigable item in the specified direction.
     * <p>
     * Steps one item in the given direction and wraps around (negative values = shift up, positive = shift down)
     * </p>
     *
     * @param direction Direction to search (-1 = previous, +1 = next)
     * @return Index of next valid item, or -1 if none found
     */
    private byte findNextIndex(int direction) {
        // Total item count in current context
        int count = this.items.size();

        // Selection is uninitialized
        if (this.selectedIndex == -1) {
            return -1;
        }

        // Already at top, cannot scroll further up
        if (this.selectedIndex == 0 && direction == -1) {
            return -1;
        }

        // Already at bottom, cannot scroll further down
        if (this.selectedIndex == count - 1 && direction == 1) {
            return -1;
        }

        // Step forward or backward from current position
        int candidate;
        // With the edge checks above, a step of 1 or -1 never leaves the range, so the wrap
        // branches matter only for larger steps. Example: 5 decks, cursor 3, direction 2 gives 5,
        // past 4, so it wraps to 0.
        if ((candidate = this.selectedIndex + direction) > count - 1) {
            candidate = 0;
        }
        if (candidate < 0) {
            candidate = count - 1;
        }

        // Return candidate if navigable
        Deck candidateNode;
        // Only the one candidate is checked. A deck whose status has flag 1 stops the search with
        // -1 instead of stepping past it.
        if ((candidateNode = this.getItemAt(candidate)) != null && !Util.hasFlag(candidateNode.status, 1)) {
            return (byte) candidate;
        }

        return -1;
    }

    /**
     * Tears down this navigator and its children and detaches it from its parent. After this, app
     * is null, so the repaint methods do nothing.
     */
    public final void dispose() {
        if (this.animator != null) {
            this.animator.cancel();
            // The yield lets other threads, including the cancelled animator's, run before the
            // fields they may read are cleared.
            Thread.yield();
        }
        this.animator = null;

        // Every deck in the history is deactivated before the list is emptied.
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            Deck deck;
            if ((deck = this.getItemAt(i)) != null) {
                deck.setActive(false);
            }
        }
        this.items.removeAllElements();

        Util.gc();
        // Must run before namedItems is set to null, because clearNamedItems reads the table.
        this.clearNamedItems();

        this.app = null;
        this.currentPanel = null;
        this.overlay = null;
        this.currentLink = null;
        this.pendingLink = null;
        this.items = null;
        this.namedItems = null;
        this.caption = null;
        this.mode = 2;

        // Children are disposed first, and each child then clears its own link in this navigator
        // through the parent branch below.
        if (this.childNavigator != null) {
            this.childNavigator.dispose();
            this.childNavigator = null;
        }

        // The parent's current deck gets redraw flag 2, so the parent's next paintItems does a
        // full background repaint over the area this tab used. Then both links between the two are
        // cleared.
        if (this.parentNavigator != null && this.parentNavigator.childNavigator != null) {
            MenuNavigator parent = this.parentNavigator;
            Deck parentItem;
            if ((parentItem = parent.getCurrentItem()) != null) {
                 parentItem.redrawFlags |= 2;
            }

            this.parentNavigator.childNavigator = null;
            this.parentNavigator = null;
        }
        Util.gc();
    }

    /**
     * Gives the deck that findNextIndex(delta) would move to, or null. A -1 from findNextIndex
     * makes getItemAt return null.
     */
    private Deck getItemAtOffset(byte delta) {
        try {
            return this.getItemAt(this.findNextIndex(delta));
        } catch (Exception e) {
        } catch (Throwable th) {
        }
        return null;
    }

    //  Properties
    //------------

    public final Deck getCurrentItem() {
        try {
            return this.getItemAt(this.selectedIndex);
        } catch (Exception e) {
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Modes 1 and 3 are busy. canNavigate and processItems' small-history branch read this, and so
     * does the platform -1 check in handleSelectionKey.
     */
    public final boolean isBusy() {
        return (this.mode == 1 || this.mode == 3);
    }

    public final boolean isPrimaryMode() {
        return (this.mode == 1);
    }

    /**
     * An input handler takes every key, and no other processing runs.
     */
    public final void handleKey(int keyCode, int keyGroup) {
        if (this.inputHandler != null) {
            this.inputHandler.handleAction(keyCode);
            return;
        }

        this.dispatchCommand(keyCode, keyGroup);
    }

    /**
     * Priority is the open panel, then the overlay, then this method's own key map. temp is the
     * current deck, and the cases that read its fields need one to exist.
     */
    public final void dispatchCommand(int keyCode, int keyGroup) {
        MenuNavigator nav = this;
        Deck temp = nav.getCurrentItem();

        if (nav.currentPanel != null && nav.currentPanel.state == 1) {
            nav.currentPanel.handleKey(keyCode);
            return;
        }

        if (nav.overlay != null && nav.overlay.state == 1) {
            nav.overlay.handleKey(keyCode);

            // The overlay reference is dropped once the key closed it, so getActiveScreen and
            // later keys stop reaching it.
            if (nav.overlay != null && nav.overlay.state == 0) {
                nav.overlay = null;
            }
            return;
        }

        switch (keyCode) {
            case -11 :
                // Acts only while the right command is the fallback and keyGroup is not 1.
                // Otherwise the switch ends and nothing happens.
                if (nav.pendingLink == nav.app.fallbackCommand && keyGroup != 1) {
                    nav.app.dispatchAction((byte) 12);
                    return;
                }
                break;

            // Key -7 runs pendingLink and -6 runs currentLink through handleAction, which ignores
            // a null command.
            case -7 :
                nav.handleAction(nav.pendingLink);
                return;

            case -6 :
                nav.handleAction(nav.currentLink);
                return;

            case -8 :
                nav.app.dispatchAction((byte) 24);
                return;

            // Dispatches and breaks, so nothing further runs after the action.
            case Canvas.KEY_POUND :
                nav.app.dispatchAction((byte) 120);
                break;

            // These keys go through canNavigate(false). It blocks nested tabs, busy modes, and
            // decks whose status has flag 4, and a blocked key drops out of the switch doing
            // nothing.
            case Canvas.KEY_STAR :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 14);
                    return;
                }

                break;

            case Canvas.KEY_NUM1 :
                nav.app.dispatchAction((byte) 102);
                return;

            case Canvas.KEY_NUM3 :
                nav.app.dispatchAction((byte) 21);
                return;

            case Canvas.KEY_NUM0 :
                if (!nav.canNavigate(false)) {
                    return;
                }

                nav.app.dispatchAction((byte) 1);
                return;

            // The key is consumed either way. When canNavigate(true) refuses, nothing is
            // dispatched.
            case Canvas.KEY_NUM7 :
                if (nav.canNavigate(true)) {
                    nav.app.dispatchAction((byte) 12);
                    return;
                }

                return;

            case Canvas.KEY_NUM9 :
                if (nav.canNavigate(true)) {
                    nav.app.dispatchAction((byte) 11);
                    return;
                }

                return;

            case -1012 :
                if (nav.canNavigate(false)) {
                    nav.app.toggleFullscreen();
                    return;
                }

                break;

            case -1011 :
                if (nav.canNavigate(false)) {
                    nav.app.toggleImageMode();
                    return;
                }

                break;

            case -1004 :
                nav.app.dispatchAction((byte) 22);
                return;

            case -1007 :
                nav.app.dispatchAction((byte) 24);
                return;

            case -1002 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 28);
                    return;
                }

                break;

            case -1001 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 2);
                    return;
                }

                break;

            case -1003 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 4);
                    return;
                }

                break;

            case -1005 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 13);
                    return;
                }

                break;

            case -1006 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 25);
                    return;
                }

                break;

            case -1008 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 62);
                    return;
                }

                break;

            case -1009 :
                if (nav.canNavigate(false)) {
                    nav.app.dispatchAction((byte) 30);
                    return;
                }

                break;

            // Jumps to the top or bottom of the deck, then repaints in full because the whole page
            // moved.
            case -1010 :
                nav.ensureVisible(temp);
                nav.app.requestFullRepaint();
                return;

            // These cases scroll the page by about one screen, with one line of overlap kept. A
            // viewMode -9 deck shifts horizontally by an eighth of the screen width instead.
            case Canvas.RIGHT :
            case Canvas.KEY_NUM4 :
            case Canvas.KEY_NUM6 :
            case Canvas.LEFT :
                if (temp.viewMode == -9) {
                    int shift = (Browser.screenWidth >> 3) * ((keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) ? -1 : 1);
                    // The offsets array is created zero-filled on the first horizontal move.
                    // Example: screenWidth 240 gives a shift of 30, and a LEFT press subtracts
                    // -30, adding 30 to scrollOffsets[0].
                    if (temp.scrollOffsets == null) {
                        temp.scrollOffsets = new short[2];
                    }
                    temp.scrollOffsets[0] -= shift;
                    nav.repaintIfCurrent();
                    return;
                }

                // Example: contentHeight 300, no offsets, font height 16 and defaultLineGap 2 give
                // 300 - 19 = 281 pixels per press, negated for LEFT and KEY_NUM4.
                int oldScrollY = temp.scrollY;

                scrollBy(temp,
                    ((Browser.contentHeight - (temp.scrollOffsets != null
                        ? temp.scrollOffsets[1]
                        : 0)) - (nav.app.font.getHeight() + (PageBuilder.defaultLineGap + 1))) *
                    ((keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) ? -1 : 1)
                );

                // scrollBy clamps at both ends, so a press at the end of the page leaves scrollY
                // unchanged and skips the repaint.
                if (oldScrollY != temp.scrollY) {
                    nav.repaintIfCurrent();
                }
            return;

            case Canvas.DOWN :
            case Canvas.UP :
            case Canvas.KEY_NUM8 :
            case Canvas.KEY_NUM2 :
                // keyGroup becomes scrollToSelectable's mode, where 1 picks the element nearest in
                // column and 0 takes the next navigable one. A repaint is requested even if
                // nothing moved.
                nav.scrollToSelectable(temp, (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) ? -1 : 1, keyGroup);
                nav.repaintIfCurrent();
                return;

            case Canvas.KEY_NUM5 :
            case Canvas.FIRE :
                handleSelectionKey(temp);
            return;
        }
    }

    /**
     * Activates the selected element of the current deck. Nothing happens on platform -1 while
     * the navigator is busy, or while the selection is off screen.
     */
    private void handleSelectionKey(Deck temp) {
        MenuNavigator nav = this;
        if (Util.platform == -1 && nav.isBusy()) {
            return;
        }

        // Beyond the checks in the doc comment, the element's type and subtype, read from the
        // parallel arrays at temp.selected, choose what happens.
        short selectedIndex = temp.selected;
        if (!isItemVisible(temp)) {
            return;
        }

        byte selType = temp.types[selectedIndex];
        byte selSubtype = temp.subtypes[selectedIndex];

        switch (selType) {
            case 4 : {
                // Type 4 is a stored address: readCurrentField gives the text and a type byte,
                // which go to loadIntoCurrentTab. Subtype 0 first writes 13639824 into the cell's
                // data. paintTextItem leaves that value unchanged when it reads it as the colour.
                Object[] field = nav.readCurrentField(temp);
                String url = (String) field[0];
                byte type = (Byte) field[1];
                if (selSubtype == 0) {
                    writeFieldValue(temp, temp.selected, 13639824);
                }

                nav.app.loadIntoCurrentTab(url, null, type);
                break;
            }

            case 12 :
                switch (selSubtype) {
                    case -120 :
                        // Subtype -120 goes to openExternalItem, which acts only on its one known
                        // identifier.
                        nav.openExternalItem(temp);
                        break;

                    case 0 :
                    case 1 :
                    case 18 : {
                        Envelope envelope;
                        short resourceIndex = temp.resourceIds[temp.selected];
                        // The field's current value is the envelope's description, and it becomes
                        // the TextBox's starting text.
                        String value = (envelope = (Envelope) temp.resources.elementAt(resourceIndex)).description;
                        // The maximum length is a big-endian 16-bit value from scratch[2..3].
                        int maxLength = ((envelope.scratch[2] & 255) << 8) + (envelope.scratch[3] & 255);
                        // TextBox needs a maximum of at least the initial text length. Longer text
                        // gets 2048 characters of headroom. A field with no value (null) opens an
                        // empty box.
                        if (value != null && value.length() > maxLength) {
                            maxLength = value.length() + 2048;
                        }

                        int forcedFlag = 0;
                        // Input constraints come from the int in scratch[4..7]. Subtype 1 also
                        // adds TextField.PASSWORD to hide the text.
                        forcedFlag |= Strings.readInt(envelope.scratch, 4);
                        if (temp.subtypes[temp.selected] == 1) {
                            forcedFlag |= TextField.PASSWORD;
                        }

                        TextBox input;
                        (input = new TextBox(
                            "", value,
                            maxLength, forcedFlag
                        )).addCommand(nav.app.okEditCommand);
                        // The Browser is the command listener, so the OK, paste, empty, copy and
                        // cancel choices are handled there.
                        input.addCommand(nav.app.pasteCommand);
                        input.addCommand(nav.app.emptyCommand);
                        input.addCommand(nav.app.copyCommand);
                        input.addCommand(nav.app.cancelTextCommand);
                        input.setCommandListener(nav.app);
                        nav.app.display.setCurrent(input);
                        break;
                    }

                    case 2 : {
                        Envelope checkbox;
                        short resourceIndex = temp.resourceIds[temp.selected];

                        (checkbox = (Envelope) temp.resources.elementAt(resourceIndex)).closed = !checkbox.closed;
                        if (checkbox.flagged) {
                            nav.app.loadIntoCurrentTab(null, temp, temp.contentType);
                        }

                        nav.repaintIfCurrent();
                        break;
                    }

                    case 3 :
                        // Subtype 3 is a one-of-group choice; toggleItemOf picks it and clears the
                        // others.
                        nav.toggleItemOf(temp);
                        break;

                    case 5 :
                    case 8 :
                    case 9 :
                    case 4 : {
                        byte subtype = temp.subtypes[temp.selected];
                        // Subtypes 4, 8 and 9 pass the deck to loadIntoCurrentTab. Subtype 28 is
                        // tested too but cannot reach this case. Subtype 5 resets its group
                        // through restoreItemData and repaints.
                        if (subtype == 4 || subtype == 28 || subtype == 9 || subtype == 8) {
                            nav.app.loadIntoCurrentTab(null, temp, temp.contentType);
                            break;
                        }

                        if (subtype == 5) {
                            restoreItemData(temp);
                            nav.requestRepaint(30);
                        }
                        break;
                    }

                    case 14 : {
                        Envelope e;
                        short index = temp.resourceIds[temp.selected];
                        e = (Envelope) temp.resources.elementAt(index);
                        // Subtype 14 hands its envelope to the app's option menu.
                        nav.app.showOptionMenu(e);
                        break;
                    }

                    case 30 :
                        nav.app.dispatchCommand((byte) 99, (byte) -128, nav.getCurrentItem());
                        break;

                    case 31 : {
                        Deck current = nav.getCurrentItem();
                        Envelope checkbox = (Envelope) current.resources.elementAt(
                            current.resourceIds[current.selected]
                        );
                        // Subtype 31 keeps its state as the Boolean in the first item entry,
                        // replaced by a new Boolean with the opposite value.
                        Object[] entry = (Object[]) checkbox.items.elementAt(0);
                        entry[1] = new Boolean(!((Boolean) entry[1]).booleanValue());
                        nav.repaintIfCurrent();
                        break;
                    }

                    default :
                        break;
                }
                break;

            default :
                break;
        }
    }

    /**
     * A null command, as when pendingLink was cleared, does nothing. With an input handler set,
     * the command goes there instead.
     */
    private void handleAction(ActionCommand l) {
        if (l == null) {
            return;
        }

        if (this.inputHandler != null) {
            this.inputHandler.onCommand(l);
            return;
        }

        this.dispatchLink(l);
    }

    /**
     * Each known command is matched by identity. Any other command with a code other than -1 or
     * -128 is sent to dispatchAction. A repaint is requested at the end in every case.
     */
    public final void dispatchLink(ActionCommand action) {
        if (this.currentPanel != null && action == this.app.menuCommand) {
            this.currentPanel.open(this);
        } else if (action == this.app.cancelCommand) {
            // The app is held in a local because the focused tab may be this navigator, and
            // dispose sets this.app to null. The trailing requestRepaint then does nothing.
            Browser browser = this.app;
            this.app.getFocusedTab().dispose();
            browser.requestFullRepaint();
        } else if (action == this.app.backCommand) {
            this.setMode(0);
        } else if (action == this.app.okCommand) {
            this.app.dispatchCommand((byte) 99, (byte) -128, this.getCurrentItem());
        } else if (action == this.app.saveCommand) {
            // Save dispatches command 100 with the current deck, shows the notice, and closes the
            // tab the same way cancel does.
            this.app.dispatchCommand((byte) 100, (byte) -128, this.getCurrentItem());
            this.app.showNotice("Saved Successfully");

            Browser browser = this.app;
            this.app.getFocusedTab().dispose();
            browser.requestFullRepaint();
        } else if (action.code != -1 && action.code != -128) {
            this.app.dispatchAction((byte) action.code);
        }
        this.requestRepaint(30);
    }

    /**
     * False for nested tabs (depth above 0), in busy modes, or when the current deck's status has
     * flag 4. The current deck must exist, because its status is read directly.
     */
    private final boolean canNavigate(boolean isUp) {
        boolean canMove = true;

        Deck item;
        if (isUp) {
            item = this.getCurrentItem();
        } else {
            item = this.getCurrentItem();
        }

        if (this.depth > 0 || this.isBusy() || Util.hasFlag(item.status, 4)) {
            canMove = false;
        }
        return canMove;
    }

    /**
     * Opens a popup panel. With no menu given, the panel kind follows the selected element. It is
     * placed under the visible selection, or at the given offset. Offsets of -1,-1 centre it
     * horizontally at five-eighths of screenHeight.
     */
    public final void showOverlay(Deck item, ActionMenu menu, int offsetX, int offsetY) {
        if (this.overlay != null) {
            // Only one overlay is shown at a time; the previous one is hidden first.
            this.overlay.hide();
        }

        boolean canshow = false;
        if (item != null) {
            canshow = isItemVisible(item);
        }

        if (offsetX == -1 && offsetY == -1) {
            // Shift binds looser than minus: (screenWidth - ActionMenu.width) / 2.
            offsetX = Browser.screenWidth - ActionMenu.width >> 1;
            // Example: screenHeight 320 gives 160 + 40 = 200, which is five eighths, and
            // screenWidth 240 with ActionMenu.width 100 gives x 70.
            offsetY = (Browser.screenHeight >> 1) + (Browser.screenHeight >> 3);
        }

        // A visible selection overrides the offsets passed in. x is the element's horizontal
        // centre and y its top converted to screen coordinates. Example: yPos 500, scrollY 400 and
        // contentTop 20 give y 120. Positions are stored signed, so their absolute values are
        // used.
        if (canshow) {
            short index = item.selected;
            int absX = Math.abs(item.xPos[index]);
            int absY = Math.abs(item.yPos[index]);
            short width = item.widths[index];

            offsetX = absX + ((width > 0) ? (width >> 1) : 0);
            offsetY = (absY - item.scrollY) + Browser.contentTop;
        }

        // An explicit menu wins. Otherwise images get toolsMenu, text links windowMenu, and
        // anything else or no visible selection navMenu.
        if (menu != null) {
            this.overlay = menu;
        } else if (canshow) {
            short index = item.selected;
            byte type = item.types[index];
            byte subtype = item.subtypes[index];
            if (Util.isImage(type, subtype)) {
                this.overlay = this.app.toolsMenu;
            } else if (Strings.isTextLink(type, subtype)) {
                this.overlay = this.app.windowMenu;
            } else {
                this.overlay = this.app.navMenu;
            }
        } else {
            this.overlay = this.app.navMenu;
        }
        // The position must be set before open, which receives this navigator.
        this.overlay.posX = offsetX;
        this.overlay.posY = offsetY;
        this.overlay.open(this);
    }

    /**
     * Visible means the element spans the whole view, or its top or its bottom lies inside it. A
     * negative height holds the element's bottom as an absolute y instead of a size. Example: top
     * 100, height 20, view 110 to 410: the bottom at 120 is inside, so it is visible.
     */
    private static boolean isItemVisible(Deck item) {
        boolean isSelVisible = false;
        short selected;
        if ((selected = item.selected) >= 0 && selected <= item.itemCount) {
            int selY = Math.abs(item.yPos[selected]);
            int selBottomY = item.heights[selected] < 0 ? Math.abs(item.heights[selected]) : selY + item.heights[selected];
            int vpTop = item.scrollY;
            int vpBottom = item.scrollY + Browser.contentHeight;

            isSelVisible = (selY <= vpTop && selBottomY >= vpBottom) || (selY >= vpTop && selY <= vpBottom) || (selBottomY >= vpTop && selBottomY <= vpBottom);
        }
        return isSelVisible;
    }

    /**
     * Only the identifier "ext:uip" triggers an action (dispatch 2). Any other identifier does
     * nothing, and any exception while reading the header is absorbed.
     */
    private void openExternalItem(Deck item) {
        short index = item.resourceIds[item.selected];
        Envelope envelope;
        envelope = (Envelope) item.resources.elementAt(index);

        try {
            String identifier;
            
            if ((identifier = Strings.toText(envelope.header)).equals("ext:uip")) {
                this.app.dispatchAction((byte) 2);
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A group is every envelope whose index equals the selected envelope's index, scanned from
     * that position to the end. Each gets its buffer from checksum, closed from locked and
     * description from extra. One failing envelope does not stop the rest.
     */
    private static void restoreItemData(Deck deck) {
        short index = deck.resourceIds[deck.selected];
        Envelope envelope = (Envelope) deck.resources.elementAt(index);
        int start = envelope.index;
        int count = deck.resources.size();

        // Reset every envelope of the same group to its stored state
        for (int i = start; i < count; i++) {
            Envelope current = (Envelope) deck.resources.elementAt(i);
            if (current.index == start) {
                try {
                    System.arraycopy(current.checksum, 0, current.buffer, 0, current.buffer.length);
                    current.closed = current.locked;
                    current.description = Strings.toText(current.extra);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Concatenates cell text. Filter 0 gives the selected cell, filter 1 gives the visible range,
     * and filter 2 gives every cell. Returns null if memory runs out.
     */
    final String getItemText(Deck item, int filter) {
        if (item == null) {
            item = this.getCurrentItem();
        }

        // Filter 0 asks getCellText for text links only (flags 0). The other filters ask for plain
        // text runs (flags 2). Filter 2 keeps start at 0.
        int filterFlags = (filter == 0) ? 0 : 2;
        short start = 0;
        int end = 0;

        // end is the last cell taken, as getVisibleRange gives it.
        if (filter == 0) {
            start = item.selected;
            end = start;
        } else if (filter == 1) {
            short[] range = getVisibleRange(item);

            start = range[2];
            end = range[3];
        } else if (filter == 2) {
            end = item.itemCount - 1;
        }

        StringBuffer sb = new StringBuffer();

        String result = null;
        try {
            // end is inclusive, so filter 0 reads exactly the selected cell. Cells that
            // getCellText rejects add nothing.
            for (int i = start; i <= end; i++) {
                String part = this.getCellText(item, i, filterFlags);
                if (part != null) {
                    sb.append(part);
                }
            }
            result = sb.toString();
        } catch (OutOfMemoryError oom) {
            result = null;
        }
        return result;
    }


    /**
     * Record layout from offset: text cells have 4 extra bytes, then 12 bytes, then the int index
     * into textStore. Any read failure returns null.
     */
    private String getCellText(Deck item, int index, int filterFlags) {
        if (index == -1) {
            return null;
        }

        if (item == null) {
            item = this.getCurrentItem();
        }

        byte type = item.types[index];
        byte subtype = item.subtypes[index];

        // filterFlags 0 keeps text links, 1 keeps inputs and 2 keeps text runs. Any other value
        // applies no filter.
        if (filterFlags == 0 && !Strings.isTextLink(type, subtype)) {
            return null;
        } else if (filterFlags == 1 && !Strings.isInput(type)) {
            return null;
        } else if (filterFlags == 2 && !Strings.isTextRun(type, subtype)) {
            return null;
        }

        int offset = item.offsets[index];

        String text = null;
        
        try {
            if (Strings.isTextLink(type, subtype)) {
                // Example: a text link at offset 40 reads its text index at 40 + 4 + 12 = 56. A
                // plain run at 40 reads it at 52.
                offset += 4;
            }
            offset += 4 + 8;

            int textIndex = Strings.readInt(item.data, offset);

            char[] chars = (char[]) item.textStore.elementAt(textIndex);
            text = new String(chars, 0, chars.length);
        } catch (Exception e) {
            return null;
        } catch (Throwable th) {
            return null;
        }
        return text;
    }

    /**
     * Returns the image source string for image-like cells, or null for other cells and on
     * failure.
     */
    public final String getStringAt(Deck item, int fid) {
        return (String) readStringField(item, fid, 0);
    }

    private static Object readStringField(Deck item, int index, int flags) {
        if (index == -1) {
            return null;
        }

        // Only type 4 subtype 6, type 6, and type 12 subtype 8 hold an image source index. load()
        // runs first so that data is filled in.
        if ((item.types[index] == 4 && item.subtypes[index] == 6) || item.types[index] == 6 || (item.types[index] == 12 && item.subtypes[index] == 8)) {
            int offset = item.offsets[index];

            try {
                item.load();

                if (item.types[index] == 4) {
                    offset += 4;
                }

                // The int at the cell's offset (plus 4 for type 4) indexes imageSources.
                int strIndex = Strings.readInt(item.data, offset);

                Object result = null;
                result = (String) item.imageSources.elementAt(strIndex);
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * For type 4 cells, returns {text, type byte}. Any other type, or index -1, gives null. A read
     * failure returns the array with whatever was filled, possibly two nulls.
     */
    public static Object[] readFieldPair(Deck item, int index ) {
        if (index == -1) {
            return null;
        }

        if (item.types[index] != 4 ) {
            return null;
        }

        Object[] result = new Object[2];
        int offset = item.offsets[index];

        try {
            item.load();

            // The int at the cell's offset is a position in stringData. Example: 100 puts the type
            // byte at 107, the 16-bit length at 108 and 109, and the encoded text from 110.
            int strIndex = Strings.readInt(item.data, offset);
            strIndex += 7;

            byte type = item.stringData[strIndex];
            strIndex++;
            int length = Strings.readShort(item.stringData, strIndex);
            strIndex += 2;

            StringBuffer buffer = new StringBuffer(length);
            Strings.decodeInto(item.stringData, strIndex, length, buffer, 0);

            result[0] = buffer.toString();
            result[1] = new Byte(type);

            buffer.setLength(0);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes value into the int four bytes past the cell's offset. The test passes for any type-4
     * cell and for any cell with subtype 0. With no data, or on an exception, nothing is written.
     */
    public static void writeFieldValue(Deck item, int index, int value) {
        try {
            if (index != -1) {
                byte type = item.types[index];
                byte subtype = item.subtypes[index];
                if (type == 4 || (subtype == 0)) {
                    int offset = item.offsets[index];

                    offset += 4;

                    if (item.data != null) {
                        Strings.writeInt(item.data, offset, value);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads the {text, type} pair for the deck's selected cell.
     */
    public final Object[] readCurrentField(Deck item) {
        return readFieldPair(item, item.selected);
    }

    //Actions
    //------

    private void toggleItemOf(Deck item) {
        // Acts only when the selected envelope is not yet closed. Picking an already chosen one
        // does nothing.
        short index = item.resourceIds[item.selected];

        Envelope envelope;
        envelope = (Envelope) item.resources.elementAt(index);
        if (!envelope.closed) {

            envelope.closed = true;
            int size = item.resources.size();
            for (int i = 0; i < size; i++) {
                Envelope current = (Envelope) item.resources.elementAt(i);

                // Reopens every other type 12, subtype 3 envelope with the same group index and an
                // equal header, so only the picked one stays closed. paintItem shows closed
                // envelopes with the other icon.
                if (current.type == 12 && current.subtype == 3 && i != index && current.index == envelope.index && Strings.equalsBytes(envelope.header, current.header)) {
                    current.closed = false;
                }
            }
            // A flagged choice passes the deck to loadIntoCurrentTab.
            if (envelope.flagged) {
                this.app.loadIntoCurrentTab(null, item, item.contentType);
            }
            this.repaintIfCurrent();
        }
    }

    /**
     * Moves the selection one step through the deck in direction, scrolling when the target is off
     * screen. It wraps at the ends only when displayFlags has flag 8; otherwise a quarter-screen
     * scroll is done. Synchronized because the same deck fields are read while painting.
     */
    private synchronized void scrollToSelectable(Deck item, int direction, int mode) {
        int selected = item.selected;
        int found = 0;
        int wrapped = 0;
        int iterations = 0;
        // The usable height excludes the vertical scroll offset and is reused for the
        // quarter-screen scroll steps.
        int screenHeight = Browser.contentHeight - (item.scrollOffsets == null ? 0 : item.scrollOffsets[1]);
        try {
            Util.sleep(5L);

            // With no selection the search starts at element 0. Going down, iterations is pre-set
            // to 1 so that element 0 itself may be picked; otherwise the starting element is
            // always skipped.
            if (selected < 0) {
                selected = 0;
                if (direction == 1) {
                    iterations = 1;
                }
            }

            do {
                int selY = Math.abs(item.yPos[selected]);
                int selBottomY = (item.yPos[selected] > 0 ? item.yPos[selected] + item.heights[selected] :
                    Math.abs(item.heights[selected]));
                
                // When the current selection is off screen (checked only before any wrap), the
                // search restarts at the first element whose top is at or below scrollY (down) or
                // the last whose bottom fits in the view (up), and that element itself may be
                // taken.
                if (((selBottomY < item.scrollY || selY > item.scrollY + screenHeight) && found == 0)) {
                    iterations = 1;
                    if (direction == 1) {
                        for (int i = 0; i < item.itemCount; i++) {
                            if (Math.abs(item.yPos[i]) >= item.scrollY) {
                                selected = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = item.itemCount - 1; i >= 0; i--) {
                            int height = 0;
                            if ((height = item.heights[i]) < 0) {
                                height = 0;
                            }
                            if (Math.abs(item.yPos[i]) + height <= item.scrollY + screenHeight) {
                                selected = i;
                                break;
                            }
                        }
                    }
                }

                int targetY = 0;
                int targetX = 0;
                // Mode 1 works by column: targetY is the edge of the current selection in the
                // direction of travel, and targetX its left edge, so the next row's element
                // nearest in x wins.
                if (mode == 1 && item.selected >= 0) {
                    int selY2 = 0;
                    if ((selY2 = item.yPos[item.selected]) > 0) {
                        if (direction == 1) {
                            targetY = selY2 + item.heights[item.selected];
                        } else {
                            targetY = selY2;
                        }
                        targetX = item.xPos[item.selected];
                    } else {
                        if (direction == 1) {
                            targetY = Math.abs(item.heights[item.selected]);
                        } else {
                            targetY = Math.abs(selY2);
                        }
                        targetX = Math.abs(item.xPos[item.selected]);
                    }
                }

                int resultIndex = -1;
                int bestY = -1;
                int bestDistance = -1;

                for (;;) {
                    byte nextTypeCopy;
                    byte nextSubtypeCopy;
                    short nextXCopy;
                    int nextYCopy;
                    short nextWidthCopy;
                    int nextHeightCopy;
                    if (selected < 0 || selected > item.itemCount - 1) {
                        // Running off either end ends the search. In mode 1 the best candidate
                        // found so far is used if there is one.
                        if (resultIndex != -1 && selected != resultIndex && mode == 1) {
                            selected = resultIndex;
                        }

                        break;
                    }

                    nextTypeCopy = item.types[selected];
                    nextSubtypeCopy = item.subtypes[selected];
                    nextXCopy = item.xPos[selected];
                    nextYCopy = item.yPos[selected];
                    nextWidthCopy = item.widths[selected];
                    nextHeightCopy = item.heights[selected];

                    // A candidate must be navigable with nonzero width and height. Mode 0, and any
                    // pass after a wrap, take the first such candidate.
                    if (iterations++ >= 1 && Strings.isNavigable(nextTypeCopy, nextSubtypeCopy) && nextWidthCopy != 0 && nextHeightCopy != 0) {
                        if (mode == 0) {
                            break;
                        } else if (found != 0) {
                            break;
                        }

                        int nextXNorm = Math.abs(nextXCopy);

                        if (direction == 1) {
                            int nextYAdjusted;
                            // Going down, only elements starting below targetY count. The first
                            // row found is scanned, and the scan stops at a change of row or when
                            // x distance stops shrinking. Example: targetX 50 with candidates at x
                            // 10, 40 and 80 gives distances 40, 10 and 30, so 40 wins when 80 is
                            // seen.
                            if ((nextYAdjusted = Math.abs(nextYCopy)) > targetY) {
                                if (nextYAdjusted != bestY && bestY != -1) {
                                    selected = resultIndex;
                                    break;
                                }

                                int distance;
                                // An x distance under 5 is taken at once as the same column.
                                if ((distance = Math.abs(nextXNorm - targetX)) < 5) {
                                    break;
                                }

                                if (distance >= bestDistance && bestDistance != -1) {
                                    selected = resultIndex;
                                    break;
                                }

                                bestDistance = distance;
                                bestY = nextYAdjusted;
                                resultIndex = selected;
                            }
                        } else {
                            int nextBottom;
                            // Going up is the mirror case, comparing element bottoms below targetY
                            // instead of tops.
                            if ((nextBottom = nextYCopy > 0 ? nextYCopy + nextHeightCopy : Math.abs(nextHeightCopy)) < targetY) {
                                if (nextBottom != bestY && bestY != -1) {
                                    selected = resultIndex;
                                    break;
                                }

                                int distance2;
                                if ((distance2 = Math.abs(nextXNorm - targetX)) < 5) {
                                    break;
                                }

                                if (distance2 >= bestDistance && bestDistance != -1) {
                                    selected = resultIndex;
                                    break;
                                }

                                bestDistance = distance2;
                                bestY = nextBottom;
                                resultIndex = selected;
                            }
                        }
                    }

                    selected += direction;
                }

                found = 0;

                if (selected < 0 || selected > item.itemCount - 1) {
                    // Without display flag 8, or after one wrap already, running off the end only
                    // scrolls a quarter screen. Example: screenHeight 300 gives 75 pixels.
                    if (!Util.hasFlag(item.displayFlags, 8) || wrapped != 0) {
                        scrollBy(item, (screenHeight >> 2) * direction);
                        return;
                    }

                    // ensureVisible jumps the view to the opposite end before the index wraps
                    // there.
                    ensureVisible(item);

                    found = 1;
                    // Wraps the index. Example: -1 with 10 items gives 9, and 10 gives 0. The loop
                    // runs again on the wrapped index with found set, so the first navigable
                    // element is taken; a deck with none wraps only once, then scrolls.
                    selected = (selected + item.itemCount) % item.itemCount;
                    wrapped = 1;
                }
            } while (found != 0);

            // After a wrap, the selection is set without the visibility check below, since
            // ensureVisible already moved the view.
            if (wrapped != 0) {
                byte selectedType = item.types[selected];
                byte selectedSubtype = item.subtypes[selected];

                if (Strings.isNavigable(selectedType, selectedSubtype)) {
                    item.selected = (short) selected;
                }
                return;
            }

            // A negative sum means a negative stored height, which then holds the absolute bottom.
            int itemY = Math.abs(item.yPos[selected]);
            int itemY2 = item.yPos[selected] + item.heights[selected];

            if (itemY2 < 0) {
                itemY2 = Math.abs(item.heights[selected]);
            }

            // If the element's top or bottom lies in view, it is selected, with a quarter-screen
            // scroll when one of its edges is still outside. If neither lies in view, only a
            // scroll happens and the selection stays.
            if ((itemY >= item.scrollY && itemY < item.scrollY + screenHeight) || (itemY2 >= item.scrollY && itemY2 < item.scrollY + screenHeight)) {
                if (itemY < item.scrollY || itemY >= item.scrollY + screenHeight ||
                    itemY2 < item.scrollY || itemY2 >= item.scrollY + screenHeight) {

                    scrollBy(item, (screenHeight >> 2) * direction);
                }

                byte selectedType = item.types[selected];
                byte selectedSubtype = item.subtypes[selected];

                if (Strings.isNavigable(selectedType, selectedSubtype)) {
                    item.selected = (short) selected;
                }
                return;
            }

            scrollBy(item, (screenHeight >> 2) * direction);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Jumps to the top when past the middle of the content, otherwise to the bottom
    private void ensureVisible(Deck item) {
        // Content no taller than the view never scrolls.
        if (item.contentHeight <= Browser.contentHeight) {
            return;
        }

        // Example: contentHeight 1000 with a view of 300 puts the midpoint at 350. scrollY 400
        // jumps to 0, and scrollY 100 jumps to 700.
        boolean isAtMiddle = item.scrollY >= (item.contentHeight - Browser.contentHeight) >> 1;
        if (isAtMiddle) {
            scrollItemTo(item, 0);
        } else {
            scrollItemTo(item, item.contentHeight - Browser.contentHeight);
        }
    }

    //utilities
    //-------

    public final void scrollItemTo(Deck item, int y) {
        // Turns an absolute target into a relative move so that scrollBy's clamping applies.
        int delta = y - item.scrollY;
        scrollBy(item, delta);
    }

    public static void scrollBy(Deck item, int dy) {
        // Redraw flag 2 is set even if clamping leaves scrollY unchanged, so the next paintItems
        // repaints in full.
        item.scrollY += dy;
        item.redrawFlags |= 2;

        int screenHeight = 0;
        screenHeight = Browser.contentHeight;
        short offsetY = (item.scrollOffsets == null) ? 0 : item.scrollOffsets[1];

        int maxScroll = 0;
        // The limit is contentHeight - (view - offsetY). Example: 1000, 300 and 0 give 700. The
        // clamp to 0 comes second, so content shorter than the view stays at 0, as 200 - 300 would
        // give -100.
        if (item.scrollY > (maxScroll = item.contentHeight - (screenHeight - offsetY))) {
            item.scrollY = maxScroll;
        }

        if (item.scrollY < 0) {
            item.scrollY = 0;
        }
    }

    /**
     * Result layout: [first visible row, last visible row, first visible cell, last visible cell].
     */
    public final short[] getVisibleRange(Deck item) {
        return computeVisibleRange(item, Browser.contentHeight);
    }

    private final short[] computeVisibleRange(Deck item, int viewHeight) {
        short[] result = null;
        try {
            result = new short[4];

            short index = item.itemCount;
            short row = item.lineCount;

            int maxRows = 0;
            int minRows = row;

            int topY = item.scrollY;
            int bottomY = item.scrollY + viewHeight;

            int firstVisibleRow = -1;
            int lastVisibleRow = -1;

            int scrollDelta = item.scrollY - item.prevScroll;

            // The previous paint's range narrows the row scan. margin is about one screen of rows.
            // Example: view 300 and font 16 give margin 16; after scrolling down from rows 10 to
            // 26, the rows scanned are 18 to 42, capped at lineCount - 1.
            if (item.firstVisible != -1 && item.lastVisible != -1) {
                int margin = viewHeight / (app.font.getHeight() + 2);

                if (scrollDelta > 0) {
                    maxRows = item.firstVisible + (margin >> 1);
                    minRows = item.lastVisible + margin;
                } else if (scrollDelta < 0) {
                    maxRows = item.firstVisible - margin;
                    minRows = item.lastVisible - (margin >> 1);
                } else if (scrollDelta == 0) {
                    maxRows = item.firstVisible;
                    minRows = item.lastVisible;
                }

                if (maxRows < 0) {
                    maxRows = 0;
                }
                if (minRows > row - 1) {
                    minRows = row - 1;
                }
            }

            // Without a previous range (firstVisible or lastVisible at -1) every row from 0 is
            // scanned. The upper bound is exclusive.
            for (int i = maxRows; i < minRows; i++) {
                // Row i is first visible when its top is at or above scrollY and the next row
                // starts at or below it, or i is the last row.
                if (firstVisibleRow == -1 &&
                    item.rowTops[i] <= topY && (i == row - 1 || item.rowTops[i + 1] >= topY)) {
                    firstVisibleRow = i;
                }
                if (i != row - 1) {
                    // The last visible row is the one after the row straddling the bottom edge.
                    // Reaching the final row without finding one takes that row.
                    if (lastVisibleRow == -1 && item.rowTops[i] <= bottomY &&
                        item.rowTops[i + 1] >= bottomY) {
                        lastVisibleRow = i + 1;
                    }
                } else if (lastVisibleRow == -1) {
                    lastVisibleRow = i;
                }

                if (firstVisibleRow != -1 && lastVisibleRow != -1) {
                    break;
                }
            }

            // An unfound first row becomes 0 and an unfound last row becomes lineCount - 1.
            result[0] = (short)(firstVisibleRow < 0 ? 0 : firstVisibleRow);
            result[1] = (short)(lastVisibleRow < 0 ? row - 1 : lastVisibleRow);
            // Cells come from colStart per row. The last cell becomes itemCount - 1 when the last
            // row is the final row or colStart is negative.
            result[2] = (item.colStart[result[0]] < 0
                ? 0
                : item.colStart[result[0]]);
            result[3] = (result[1] >= row - 1 ? (short)(index - 1) : item.colStart[lastVisibleRow]);
            result[3] = result[3] < 0 ? (short)(index - 1) : result[3];
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Draws a frame with clipped corners: lines that stop one pixel short of each corner, plus an
     * inner rectangle. fs first outlines the full box in the highlight colour. cl and cb go to
     * Util.isImage as type and subtype and switch the inner rectangle's colour.
     */
    void drawBorder(OffsetGraphics og, int x, int y, int ih, int h, int cl, int cb, boolean fs) {
        if (fs) {
            og.setColor(Browser.highlightColor);
            og.drawRect(x, y, ih - 1, h - 1);
        }
        og.setColor(3239627);

        og.drawLine(x + 1, y, x + ih - 2, y);
        og.drawLine(x + 1, y + h - 1, x + ih - 2, y + h - 1);
        og.drawLine(x, y + 1, x, y + h - 2);
        og.drawLine(x + ih - 1, y + 1, x + ih - 1, y + h - 2);

        if (Util.isImage(cl, cb)) {
            og.setColor( 16777215 );
        }
        og.drawRect(x + 1, y + 1, ih - 3, h - 3);
    }

    /**
     * n is OR-ed into the app's repaint flags, and only for the focused tab. After dispose, app is
     * null and the call does nothing.
     */
    public final void requestRepaint(int n) {
        if (this.app != null && this.app.getFocusedTab() == this) {
            this.app.repaintFlags |= n;
            this.app.requestRepaint();
        }
    }

    /**
     * Requests repaint flag 2 for the focused tab only. It is safe to call after dispose.
     */
    public final void repaintIfCurrent() {
        if (this.app == null) {
            return;
        }

        if (this.app.getFocusedTab() == this) {
            this.requestRepaint(2);
        }
    }

    //Rendering
    public final boolean paintItems(OffsetGraphics graphics) {
        boolean flag = false;
        Deck currentItem = this.getCurrentItem();
        if (currentItem == null) {
            return true;
        }
        Deck item;
        if ((item = this.getCurrentItem()) == null) {
            return true;
        }
        // A full repaint (flag true) happens when the selection is unchanged or either side is -1,
        // for viewMode -9, or when redraw flag 2 is set, as scrollBy does. Otherwise only the old
        // and new selected cells are redrawn. The flag is cleared once used.
        if (flag |= (item.selected == item.previousSelected || item.selected == -1 || item.previousSelected == -1 ) || (item.viewMode == -9 ||
            Util.hasFlag(item.redrawFlags, 2))) {
            item.redrawFlags = (byte) Util.clearFlag(item.redrawFlags, 2);
        }

        int minX = 0;
        // Maps deck coordinates to the screen. Example: scrollY 400 and contentTop 20 put deck y
        // 450 at screen y 70, shifted further by any scrollOffsets.
        int translationY = -item.scrollY + Browser.contentTop;

        if (item.scrollOffsets != null) {
            minX += item.scrollOffsets[0];
            translationY += item.scrollOffsets[1];
        }

        graphics.offsetX = minX;
        graphics.offsetY = translationY;

        try {
            boolean paintBackground = flag;

            int originY = Browser.contentTop;
            int width = Browser.screenWidth;
            int height = Browser.contentHeight;

            item.load();

            if (item.data != null) {
                int backgroundColor;

                // The value -1140850689 marks no colour set, and night mode forces the page
                // background. Both fall back to Browser.highlightColor.
                if (-1140850689 == item.backgroundColor || this.app.nightMode) {
                    backgroundColor = Browser.highlightColor;
                } else {
                    backgroundColor = item.backgroundColor;
                }

                if (paintBackground) {
                    //paint background
                    graphics.setColor(backgroundColor);
                    graphics.g.fillRect(0, originY, width, height);
                }

                graphics.setColor(0);

                graphics.setFont(item.font != null ? item.font : this.app.font);

                graphics.setStrokeStyle(0);

                // The range is written back into the deck so the next computeVisibleRange scans
                // only near it.
                short[] range = this.computeVisibleRange(item, height);

                item.prevScroll = item.scrollY;
                item.firstVisible = range[0];
                item.lastVisible = range[1];

                short firstVisibleCol = range[2];
                short lastVisibleCol = range[3];
                graphics.saveState();

                if (paintBackground) {
                    // Row backgrounds are skipped in night mode and for rows without a colour. A
                    // row ends at the next row's top, or at contentHeight for the last row.
                    for (int i = item.firstVisible; !this.app.nightMode && (i <= item.lastVisible); i++) {
                        int currentColor;
                        if ((currentColor = item.rowColors[i]) != -1140850689) {
                            int offY = i == item.lineCount - 1 ? item.contentHeight : item.rowTops[i + 1];
                            graphics.setColor(currentColor);
                            graphics.fillRect(0, item.rowTops[i], width, offY - item.rowTops[i]);
                        }
                    }
                }

                graphics.restoreState();
                int tempHeight = 0;
                tempHeight = graphics.g.getFont().getHeight();

                for (int i = firstVisibleCol; i <= lastVisibleCol; i++) {
                    int flags;
                    // visibilityOf 1 ends the loop, since later cells are past the view. States -1 and
                    // 2 skip just this cell.
                    if ((flags = Util.visibilityOf(item, i, tempHeight, height)) == 1) {
                        break;
                    }
                    else if (!(flags == -1 || flags == 2)) {
                        if (paintBackground || item.selected == i || item.previousSelected == i) {
                            // On a partial repaint, the cell that was selected is first filled
                            // with its row colour to erase the old highlight. This happens only
                            // when its position and size are all positive.
                            if (!paintBackground && item.previousSelected == i && item.previousSelected != -1 && item.xPos[i] > 0 && item.yPos[i] > 0 && item.widths[i] > 0 && item.heights[i] > 0) {

                                int ifill;
                                if ((ifill = item.rowColors[item.colorIndex[i]]) == -1140850689) {
                                    ifill = Browser.highlightColor;
                                }
                                graphics.setColor(ifill);
                                graphics.fillRect(item.xPos[i], item.yPos[i], item.widths[i], item.heights[i]);
                            }

                            this.paintItem(item, i, graphics, this.app, true);
                        }
                    }
                }
            } else {
                // A deck with no data after load() is shown as a blank page.
                graphics.g.setColor(Browser.highlightColor);
                graphics.g.fillRect(0, originY, width, height);
            }
        } catch (Throwable th) {
            return flag;
        } finally {
            if (item != null) {
                item.previousSelected = item.selected;
            }
            this.app.updateLayout();
        }
        return flag;
    }

    /**
     * Chooses the painter by cell type and subtype. Any exception skips the cell, and types
     * without a case draw nothing.
     */
    private final void paintItem(Deck deck, int index, OffsetGraphics image, Browser browser, boolean paintingCurrent) {
        try {
            byte type = deck.types[index];
            byte subtype = deck.subtypes[index];
            switch (type) {
                case -120 :
                    FavoriteHandler.paintItem(image, deck, index, 3239627);
                    return;

                case 0 :
                    paintTextItem(index, deck, image, browser);
                    return;

                case 4 :
                    if (subtype == 0) {
                        paintTextItem(index, deck, image, browser);
                        return;
                    }
                    if (subtype == 6) {
                        paintImageItem(index, deck, image, paintingCurrent);
                        return;
                    }
                    return;

                case 6 :
                    paintImageItem(index, deck, image, paintingCurrent);
                    return;

                case 12 : {
                    // Type 12 subtype 7 breaks out of the switch and is not drawn.
                    if (subtype == 7) {
                        break;
                    }

                    short headerIndex = deck.resourceIds[index];
                    Envelope envelope = (Envelope) deck.resources.elementAt(headerIndex);
                    switch (subtype) {
                        case -120 : {
                            if (index != -1 && envelope != null && deck != null && image != null) {
                                image.saveState();
                                try {
                                    int top = deck.yPos[index];
                                    int fullWidth = Browser.screenWidth;
                                    int rowHeight = deck.heights[index];
                                    int boxWidth = fullWidth - 8;
                                    int boxHeight = rowHeight - 8;
                                    // Centres the inset box in the row. Example: top 100 and
                                    // rowHeight 30 give boxHeight 22 and boxY 100 + 16 - 1 - 11 =
                                    // 104.
                                    int boxY = top + (rowHeight + 2) / 2 - 1 - boxHeight / 2;
                                    boolean isSelected = deck.selected == index;
                                    String label = null;
                                    Image icon = null;
                                    String identifier = Strings.toText(envelope.header);
                                    String title = Strings.toText(envelope.scratch);
                                    // For "ext:uip" the label is the last typed url, with icon
                                    // "13". Otherwise, or when that url is empty, the title from
                                    // scratch is shown.
                                    if (identifier.equals("ext:uip")) {
                                        icon = Strings.loadIcon("13");
                                        label = Browser.lastTypedUrl;
                                    }
                                    int[] palette = {12237498, 10658466, 16316671, 3500473, 9147030};
                                    image.fillStripes(new int[] {palette[0], palette[1]}, 0, top - 1, fullWidth, rowHeight + 2, true);
                                    int textX = paintButton(image, icon, 4, boxY, boxWidth, boxHeight, palette[2]);
                                    if (isSelected) {
                                        this.drawBorder(image, 1, boxY - 1 - 2, boxWidth + 6, boxHeight + 2 + 4,
                                            deck.types[index], deck.subtypes[index], false);
                                    }
                                    if (label == null || label.length() <= 0) {
                                        label = title;
                                    }
                                    int fit = Strings.fitWidth(label, fullWidth - 10, image.g.getFont());
                                    String shown;
                                    // Text wider than the row less 10 pixels is cut where it fits
                                    // and given "..".
                                    if (fit != label.length()) {
                                        shown = Strings.ellipsize(label.substring(0, fit), "..");
                                    } else {
                                        shown = label;
                                    }
                                    image.setColor(palette[3]);
                                    image.drawString(shown, textX, boxY, boxWidth - textX, boxHeight, 1, 2);
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            return;
                        }

                        case 0 :
                        case 1 : {
                            int maxWidth = 0;

                            String text = envelope.description;

                            image.saveState();

                            short itemX = deck.xPos[index];
                            int itemY = deck.yPos[index];

                            image.setColor(16316671);
                            image.fillRect(itemX, itemY, deck.widths[index], deck.heights[index]);

                            if (text != null && text.length() > 0) {
                                image.setColor(0);
                                maxWidth = deck.widths[index] - 10;

                                int dotsPos = Strings.fitWidth(text, maxWidth, image.g.getFont());

                                String shown = null;
                                // Subtype 1 always shows a fixed mask instead of the text. Other
                                // subtypes are cut to the field width less 10 with "..".
                                if (subtype != 1) {
                                    if (dotsPos != text.length()) {
                                        shown = Strings.ellipsize(text.substring(0, dotsPos), "..");
                                    } else {
                                        shown = text;
                                    }
                                } else {
                                    shown = "*********";
                                }

                                image.drawString(
                                    shown, itemX + 5, itemY,
                                    deck.widths[index] - 10,
                                    deck.heights[index], 1, 2
                                );
                            }

                            int[] highlight = new int[] {6250335};
                            int[] shadow = new int[] {12566206};

                            image.drawBeveledBorder(
                                itemX, itemY,
                                deck.widths[index],
                                deck.heights[index], highlight, shadow, true
                            );
                            image.restoreState();
                            return;
                        }

                        case 2 : {
                            boolean closed = envelope.closed;
                            // drawPanel shows the checked state from closed.
                            image.drawPanel(
                                closed, deck.xPos[index],
                                deck.yPos[index], deck.widths[index],
                                deck.heights[index]
                            );
                            return;
                        }

                        case 3 : {
                            // closed selects icon "19", open selects "18".
                            Image toggleImage = Strings.loadIcon(
                                envelope.closed ? "19" : "18"
                            );
                            image.drawImage(
                                toggleImage, deck.xPos[index],
                                deck.yPos[index], 0
                            );
                            return;
                        }

                        case 8 :
                            paintImageItem(index, deck, image, paintingCurrent);
                            return;

                        case 14 : {
                            image.saveState();
                            String optionText = null;

                            // The chosen option's text is shown only when scratch[0] is 0 and
                            // buffer[0] is a valid item index.
                            if (envelope.scratch[0] == 0 && envelope.buffer[0] >= 0 &&
                                envelope.buffer[0] < envelope.items.size()) {

                                Object[] entry = (Object[]) envelope.items.elementAt(
                                    envelope.buffer[0]
                                );

                                optionText = (String) entry[0];
                            }
                            image.setColor(16316671);
                            image.fillRect(
                                deck.xPos[index],
                                deck.yPos[index],
                                deck.widths[index],
                                deck.heights[index]
                            );
                            int left = deck.xPos[index];
                            int top = deck.yPos[index];
                            int right = (deck.xPos[index] + deck.widths[index]) - 1;
                            int bottom = (deck.yPos[index] + deck.heights[index]) - 1;
                            int arrowLeft;
                            // Down arrow

                            arrowLeft = right - 20;
                            image.setColor(13686753);
                            int upperHeight;
                            // The 20-pixel arrow strip is split into two shades. Example: height
                            // 21 gives an upper part of 10 and a lower part of 21 - 10 - 1 = 10.
                            image.fillRect(arrowLeft, top, 20, upperHeight = deck.heights[index] >> 1);
                            image.setColor(13028049);
                            image.fillRect(arrowLeft, top + upperHeight, 20, deck.heights[index] - upperHeight - 1);
                            image.setColor(6516608);
                            image.drawRect(deck.xPos[index], deck.yPos[index], deck.widths[index] - 1, deck.heights[index] - 1);
                            image.drawLine(arrowLeft, top, arrowLeft, bottom);
                            int arrowX = arrowLeft + ((right - arrowLeft) >> 1);
                            int arrowY = top + ((bottom - top) >> 1);
                            image.setColor(3159615);
                            // fillTriangle is called on the raw Graphics, so the OffsetGraphics
                            // offsets are added by hand.
                            image.g.fillTriangle(
                                arrowX + image.offsetX, arrowY + 2 + image.offsetY,
                                (arrowX - 4) + image.offsetX, arrowY - 2 + image.offsetY,
                                (arrowX + 4) + image.offsetX, arrowY - 2 + image.offsetY
                            );

                            if (Strings.notEmpty(optionText)) {
                                image.setColor(0);
                                image.drawString(
                                    optionText, left + 5, top,
                                    arrowLeft - left - 10, deck.heights[index],
                                    1, 2
                                );
                            }
                            image.restoreState();
                            return;
                        }

                        case 18 : {
                            String text = envelope.description;
                            // scratch[0] gives the number of rows, and the cell height is shared
                            // equally among them.
                            byte lineCount = envelope.scratch[0];

                            image.saveState();
                            short left = deck.xPos[index];
                            int top = deck.yPos[index];
                            int bottom = deck.yPos[index] + deck.heights[index];
                            image.setColor(16316671);
                            image.fillRect(left, top, deck.widths[index], deck.heights[index]);

                            if (text != null && text.length() > 0) {
                                image.setColor(0);
                                int lineY = top;
                                int lineHeight = deck.heights[index] / lineCount;
                                String remaining = text;
                                for (int line = 0; line < lineCount && lineY <= bottom; line++) {
                                    int maxWidth = deck.widths[index] - 5;

                                    // Each row takes as much of the remaining text as fits in the
                                    // width less 5. The loop ends once everything is drawn, the
                                    // row count is used up, or y passes the bottom.
                                    int lineEnd = Strings.fitWidth(remaining, maxWidth, image.g.getFont(), true);

                                    image.drawString(
                                        remaining.substring(0, lineEnd),
                                        left + 5, lineY,
                                        deck.widths[index] - 5, lineHeight, 1, 2
                                    );

                                    if (lineEnd == remaining.length()) {
                                        break;
                                    }

                                    lineY += lineHeight;
                                    remaining = remaining.substring(lineEnd, remaining.length());
                                }
                            }

                            int[] highlight = new int[] {6250335, 723984};
                            int[] shadow = new int[] {12566206, 723984};
                            image.drawBeveledBorder(
                                left, top, deck.widths[index],
                                deck.heights[index], highlight, shadow, true
                            );
                            image.restoreState();
                            return;
                        }

                        case 30 :
                        case 31 : {
                            image.saveState();
                            Envelope option = (Envelope) deck.resources.elementAt(deck.resourceIds[index]);

                            boolean isSelected = index == deck.selected;
                            // Subtype 31 reserves a 14 by 14 box before the label, while subtype
                            // 30 has none. The selected row's highlight starts after the box.
                            int boxWidth = option.subtype == 31 ? 14 : 0;
                            int boxHeight = option.subtype == 31 ? 14 : 0;
                            short itemX = deck.xPos[index];
                            int itemY = deck.yPos[index];
                            short iw = deck.widths[index];
                            int ih = deck.heights[index];
                            int checkboxY = itemY + (ih - boxHeight >> 1);

                            Object[] pair = (Object[]) option.items.elementAt(0);
                            String itemLabel = (String) pair[0];

                            int highlight = 3239627;

                            if (isSelected) {
                                image.setColor(highlight);
                                image.fillRect(
                                    itemX + boxWidth + 2, itemY,
                                    iw - boxWidth - 2, ih
                                );
                            }
                            if (option.subtype == 31) {
                                image.drawPanel(
                                    ((Boolean) pair[1]).booleanValue(), itemX, checkboxY,
                                    14, 14
                                );
                            }
                            image.setColor(isSelected ? 16777215 : 1602765);
                            image.drawString(
                                itemLabel, itemX + boxWidth + 4,
                                itemY, iw - boxWidth - 6, ih, 1, 2, true
                            );
                            image.restoreState();
                            return;
                        }

                        default : {
                            // Buttons show their label, or the description when the label is
                            // empty, centred over a striped fill.
                            String s4 = Strings.isEmpty(envelope.label) ? envelope.description : envelope.label;

                            image.saveState();

                            image.fillStripes(
                                new int[] {12834804, 11848428}, deck.xPos[index],
                                deck.yPos[index], deck.widths[index],
                                deck.heights[index], true
                            );

                            int outlineLeft = deck.xPos[index];
                            int outlineTop = deck.yPos[index];

                            image.setColor(7247559);
                            image.drawRect(
                                outlineLeft, outlineTop,
                                deck.widths[index] - 1,
                                deck.heights[index] - 1
                            );

                            image.restoreState();

                            if (s4 != null) {
                                image.setColor(3162975);
                                image.drawString(
                                    s4,
                                    deck.xPos[index], deck.yPos[index],
                                    deck.widths[index], deck.heights[index],
                                    2, 2
                                );
                            }
                            return;
                        }
                    }
                }

                case 27 : {
                    image.saveState();
                    int offset = deck.offsets[index];
                    // A rule cell stores three ints: thickness, dash mode and colour.
                    int size = Strings.readInt(deck.data, offset);
                    offset += 4;
                    int dashes = Strings.readInt(deck.data, offset);
                    offset += 4;
                    int color = Strings.readInt(deck.data, offset);

                    // A one-pixel rule with dash mode 0 is a single line in stroke style 1
                    // (Graphics.DOTTED). Otherwise size lines of the stored colour are drawn from
                    // x 0, solid when dash mode is 1.
                    if (dashes == 0 && size == 1) {
                        image.setStrokeStyle(1);
                        image.setColor( 6908265 );
                        image.drawLine(
                                deck.xPos[index],
                                deck.yPos[index],
                                deck.xPos[index] + deck.widths[index] - 1,
                                deck.yPos[index]
                        );
                    } else {
                        image.setColor( color );
                        for (int i = 0; i < size; i++) {
                            image.setStrokeStyle(dashes == 1 ? 0 : 1);
                            image.drawLine(
                                    0, deck.yPos[index] + i,
                                    deck.widths[index], deck.yPos[index] + i
                            );
                        }
                    }
                    image.restoreState();
                    return;
                }

                default :
                    return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a text cell. Single-line cells are drawn in place. Wrapped cells use lines[0] as a
     * count and lines[i] as break offsets, and later lines start at defaultLeftMargin on the next row.
     */
    private static final void paintTextItem(int index, Deck deck, OffsetGraphics image, Browser browser) {
        char[] chars = null;
        try {
            int offset = deck.offsets[index];

            byte type = deck.types[index];
            byte subtype = deck.subtypes[index];
            boolean isLink = false;
            if (isLink = Strings.isTextLink( type, subtype )) {
                offset += 4;
            }

            int color = Strings.readInt(deck.data, offset);

            // 260985 on deck 1 and 13639824 keep their stored colour
            if ((color != 260985 || deck.contentType != 1) && color != 13639824) {
                if (color != -1577058305 && (!browser.nightMode || isLink)) {
                    if (color == -1560281089 || (browser.nightMode && isLink)) {
                        color = browser.nightMode ? 2508917 : 1602765;
                    }
                } else {
                    color = browser.nightMode ? 4147541 : 0;
                }
            }

            // Skips 12 bytes to the text index, followed by a 16-bit index into lineBreaks.
            offset += 8;
            offset += 4;
            int isSelected = index == deck.selected ? 1 : 0;
            int setPrvs = index == deck.previousSelected ? 1 : 0;
            int textIndex = Strings.readInt(deck.data, offset);

            offset += 4;

            if (deck.textStore != null && (textIndex >= 0 && textIndex < deck.textStore.size())) {
               chars = (char[]) deck.textStore.elementAt(textIndex);
            }

            int lineIndex = Strings.readShort(deck.data, offset);
            int[] lines = lineIndex < deck.lineBreaks.length && lineIndex >= 0 ? (int[]) deck.lineBreaks[lineIndex] : null;

            // A cell without valid line breaks draws nothing.
            if (lines == null) {
                return;
            }

            Font f2 = image.g.getFont();
            int th = f2.getHeight();
            Font font = null;

            if ((font = deck.font) != null) {
                image.setFont(font);
                th = font.getHeight();
            }

            // The selected cell gets the selection colour. Other cells use their row colour, or
            // the page colour when the row has none.
            int clr = isSelected != 0 ? (browser.nightMode ? 2508917 : 4286945) : deck.rowColors[deck.colorIndex[index]];

            if (clr == -1140850689) {
                clr = Browser.highlightColor;
            }

            if (lines.length <= 1) {
                if (isSelected != 0 || setPrvs != 0) {
                   image.setColor(clr);
                   // The highlight box is the text width plus one pixel on each side, and one line
                   // high.
                   image.fillRect(deck.xPos[index] - 1, deck.yPos[index], font.charsWidth(chars, 0, chars.length) + 2, th);

                   if (isSelected != 0) {
                      color = browser.nightMode ? 4491491 : 16777215;
                   }
                }

                image.setColor(color);

                image.drawChars(
                    chars, 0, chars.length,
                    deck.xPos[index], deck.yPos[index],
                    20
                );
            } else {
                image.setColor(color);

                // A wrapped cell's first segment starts at its stored position negated.
                int x = -deck.xPos[index];
                int y = -deck.yPos[index];
                int row = deck.colorIndex[index];
                int begin = 0;
                // lines[0] counts itself, so the loop draws every segment up to the last break,
                // which is the end of the text.
                for (int i = 1; i < lines[0]; i++) {
                    row++;

                    // A segment is drawn only if its top-left or bottom-left corner falls inside
                    // the content area.
                    boolean clipOk = (Strings.inRect(
                        x + image.offsetX, y + image.offsetY, 0, Browser.contentTop,
                        Browser.screenWidth, Browser.contentHeight
                        ) || Strings.inRect(
                            x + image.offsetX, y + th + image.offsetY, 0, Browser.contentTop,
                            Browser.screenWidth, Browser.contentHeight
                        ));

                    if ((isSelected != 0 || setPrvs != 0) && clipOk) {
                        image.setColor(clr);
                        image.fillRect(x - 1, y, font.charsWidth( chars, begin, lines[i] - begin) + 2, th);

                        if (isSelected != 0) {
                            color = 16777215;
                        }

                        image.setColor(color);
                    }

                    if (clipOk) {
                        image.drawChars(chars, begin, lines[i] - begin, x, y, Graphics.TOP | Graphics.LEFT);
                    }

                    begin = lines[i];
                    // Later segments start at the left margin on the next row, whose top comes
                    // from rowTops.
                    x = PageBuilder.defaultLeftMargin;
                    y = deck.rowTops[row];
                }
            }

            // The font is restored only when the deck's own font replaced it.
            if (font != null) {
                image.setFont(f2);
            }
        } catch (Exception e) {
        }
    }

    private final void paintImageItem(int index, Deck deck, OffsetGraphics image, boolean paintingCurrent) {
		int offset;
		Image img = null;
		boolean localOnly = false;
        image.saveState();
        try {
			offset = deck.offsets[index];
			if (deck.types[index] == 4) {
				offset += 4;
			}
			// The int at the cell's offset (plus 4 for type 4) indexes imageSlots, which gives the
			// deck's image index. The label data follows four bytes later.
			int fieldIndex = Strings.readInt(deck.data, offset);
			offset += 4;

			short imageIndex = deck.imageSlots[fieldIndex];
			short x = deck.xPos[index];
            int y = deck.yPos[index];
			short w = deck.widths[index];
            int h = deck.heights[index];

            if (imageIndex >= 0 && imageIndex < deck.images.size()) {
                try {
					String imageURI = this.getStringAt(deck, index);
					// Load mode: 2 when not painting the current view, 1 on platforms other than
					// 0 and -1, else 0 for a synchronous load.
					int loadMode = paintingCurrent ? (Util.platform != 0 && Util.platform != -1 ? 1 : 0) : 2;
					// The app's cache is tried before the deck's own image list.
					img = this.app.getCachedImage(imageURI);

					if (img == null) {
						img = (Image) deck.images.elementAt(imageIndex);
					}

					// Loading is skipped when mode 2 applies or an image is already present. It is
					// also skipped when the slot is empty, or while a key repeats (pendingAction 2)
					// and the request is not synchronous.
					if ((loadMode == 2 || (this.app.pendingAction == 2 && loadMode != 0)) || img != null || deck.imageData.elementAt(imageIndex) == null) {
						;
					} else if (loadMode == 0) {
						img = deck.getImage(imageIndex);
					} else {
						this.app.enqueueLoad(deck, imageURI, imageIndex);
					}

					// localOnly marks a slot that has image data. When no image could be drawn, it
					// gets a plain fill instead of the framed placeholder.
					localOnly = deck.imageData.elementAt(imageIndex) != null;
				} catch (Exception e) {
				}
			}

            // The selected or previously selected image cell is filled with its row colour first,
            // to cover or erase the highlight.
            if (index == deck.selected || deck.previousSelected == index) {
                int bg = 0;
				bg = deck.rowColors[deck.colorIndex[index]];
                if (bg == -1140850689) {
                    bg = Browser.highlightColor;
                }
                image.setColor(bg);
                image.fillRect(x, y, w, h);
            }

			if (img != null && w > 0 && h > 0) {
				image.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (w > 0 && h > 0) {
				int fillColor = 6579300;
				int activeFillColor = 15000804;
                int color = 13092807;

				Object[] labels;
				String label = "";
				// The placeholder shows the stored label, or "Image" when it is empty.
				labels = Strings.readLabel(deck.data, offset);
				label = (String) labels[0];

				if (Strings.isEmpty(label)) {
					label = "Image";
				}

				if (localOnly) {
					image.setColor(14474460);
					image.fillRect(x, y, w, h);
				} else {
					image.setColor(color);
					image.fillRect(x, y, w, h);

					image.setColor(fillColor);
					image.drawLine(x, y, x + w - 1, y);
					image.drawLine(x, y, x, y + h - 1);

					image.setColor(activeFillColor);
					image.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
					image.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

					image.setColor(0);
					image.setFont(this.app.font);
					image.drawString(label, x + 1, y + 1, w - 2, h - 2, 1, 1);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            // State is restored even after an exception, so a failed cell does not leak its colour
            // or font to the next cell.
            image.restoreState();
        }
    }

    /**
     * The box is always drawn at x 4, with an optional icon clipped inside it at x 9 and centred
     * vertically. The return value is the x where text should start. Example: no icon gives 9, and
     * a 16-pixel icon gives 4 + 21 + 5 = 30.
     */
    private static int paintButton(OffsetGraphics image, Image background, int x, int y, int w, int h, int defaultBg) {
        image.saveState();

		int yOffset = y;
		int width = w;
		int height = h;
		image.setColor(defaultBg);
		image.fillRect(4, yOffset, width, height);

		int space = 4;
        try {
			if (background != null) {
				image.saveClip();
				image.setClipRect(4, yOffset, width, height);
				image.drawImage(background, 9, yOffset + (height - background.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				space = 4 + (background.getWidth() + 5);

				image.restoreClip();
            }
        } catch (Exception e) {
        }

        int[] lightEdge = new int[]{6250335};
        int[] darkEdge = new int[]{12566206};
		image.drawBeveledBorder(4, yOffset, width, height, lightEdge, darkEdge, true);
        image.restoreState();

        return space + 5;
    }

    /**
     * Nested tabs count as having history, so addItem keeps at most three of their decks.
     */
    public final boolean hasHistory() {
        return this.depth > 0;
    }
}
