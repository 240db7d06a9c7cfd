/*
 * Keeps a bookmark tree as one flat Vector of MenuItem records, each linked to its folder by
 * parentId, with -1 standing for the root. Folder listings and add or edit forms are built into
 * the context's current Deck with PageBuilder. A submitted form returns through onCommand, which
 * tells the forms apart by the url suffix the form set on the Deck. Changes are saved by
 * serializing the whole Vector, with the last issued id, through Config. Static methods let other
 * code queue "label|parent|url" lines, replace the stored set with them in flushPending, and
 * export the stored set as text; in mode 2 the page is a picker with Ok and Back instead of the
 * action menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final
 class FavoriteHandler
{
    /**
     * Opens the action menu. All commands are compared by identity in onCommand, so each one must
     * stay a distinct object.
     */
    private ActionCommand menuCommand = null;
    private ActionCommand backCommand = null;
    ActionMenu actionMenu = null;
    private Browser browser = null;
    private MenuNavigator context = null;
    private String bookmarkPath = null;
    /**
     * Id of the folder being listed, or -1 for the root. renderEntries lists the entries whose
     * parentId equals it.
     */
    private short currentIndex = -1;
    /**
     * Id of the row to highlight after the next redraw. enterFolder sets it only when the same
     * non-root folder is redrawn; otherwise it is -1.
     */
    private short selectedId = -1;
    private ActionCommand saveCommand = null;
    private ActionCommand closeCommand = null;
    private ActionCommand okCommand = null;
    /**
     * Holds the bookmarks and folders of every level in one list, in load and insert order. Folder
     * structure lives only in the parentId links.
     */
    private Vector entries = new Vector();
    /**
     * Highest id issued so far. It is incremented before each new entry and saved with the list,
     * so ids stay unique across loads.
     */
    private short lastEntryId = 0;
    private int mode = 0;
    /**
     * hashCode of the entry that had focus before the last redraw, or 0 for none. renderEntries
     * compares it with each entry's hashCode.
     */
    private int focusedHash = 0;
    /**
     * Lines queued by queueEntry. The list is created on first use and dropped by flushPending.
     */
    private static Vector pendingEntries = null;
    
    
    
    /**
     * Creates the bookmark page handler with its commands and
     * action menu.  Mode 2 is the selection mode.
     */
    public FavoriteHandler(Browser browser, MenuNavigator context, int mode)
    {
    	this.browser = browser;
    	this.context = context;
    	this.mode = mode;
    	this.menuCommand = new ActionCommand("Menu", (short)-1);
        this.backCommand = new ActionCommand("Back", (short)-1);
        this.saveCommand = new ActionCommand("Save", (short)-1);
        // Labelled Back like backCommand but a separate object, so onCommand can tell leaving a
        // form apart from going up a folder.
        this.closeCommand = new ActionCommand("Back", (short)-1);
        if (mode != 2)
        {
            // The option codes match the cases in handleOption: 11 edit, 12 delete, 21 add bookmark,
            // 22 add folder, 4 delete all, 5 sync. The three options given the Manage item as
            // parent form its submenu.
            this.actionMenu = new ActionMenu(10, -120, this.browser);
            // Each addItem call with a null parent adds a top-level item.
            this.actionMenu.addItem("Edit", (byte)11, null);
            this.actionMenu.addItem("Delete", (byte)12, null);
            MenuItem parent = this.actionMenu.addItem("Manage", (byte)0, null);
            this.actionMenu.addItem("Add Bookmark", (byte)21, parent);
            this.actionMenu.addItem("Add Folder", (byte)22, parent);
            this.actionMenu.addItem("Delete All", (byte)4, parent);
            this.actionMenu.addItem("Sync Bookmark", (byte)5, null);
            this.setCommands(this.menuCommand, this.backCommand);
        }
        else
        {
            // Selection mode has no action menu, so actionMenu stays null; handleAction and
            // onCommand check for that before using it.
            this.okCommand = new ActionCommand("Ok", (short)-1);
            this.setCommands(this.okCommand, this.backCommand);
        }
    }
    
    
    private void setCommands(ActionCommand actionLeft, ActionCommand actionRight)
    {
        // Without a context the soft commands are not set, and no error is raised.
        if (context != null)
        {
    	   context.setLinks(actionLeft, actionRight); 
        }
    }
    
    
    
    
    /**
     * Returns a repaintable canvas that is the target of the
     * current event action.
     */
    private Deck currentDisplay()
    {
        // Reads the same current item of the context as activeDisplay, so either may be used.
        Deck deck = this.context.getCurrentItem();
        return(deck);
    }
    
    
    /**
     * Returns the display on which the active event action should
     * be impacted.
     */
    private final Deck activeDisplay()
    {
        Deck deck = this.context.getCurrentItem();
        return(deck);
    }
    
    
    /**
     * Memorizes the currently focused item and schedules a repaint
     * on the appropriate display.
     */
    private final void rememberFocus()
    {
        Deck deck = this.context.getCurrentItem();
        if (deck != null)
        {
            Envelope item = null;
            // The assignment inside the test fetches the focused row. A null result means no row
            // is selected, and the remembered focus is cleared.
            if ((item = this.currentItem()) != null)
            {
                // The row's index carries the entry id, so it is looked up by id. If no entry
                // matches, focusedHash keeps its earlier value.
                MenuItem entry = this.findEntry(item.index);
                if (entry != null)
                {
                   this.focusedHash = entry.hashCode();
				}
            }
            else
            {
               this.focusedHash = 0;
            }
            // Called only after the selection has been read from this deck, since the focus is
            // taken from its current selected row.
            deck.reset(true);
        }
    }
    
    
    
    
    
    /**
     * Displays the top-level bookmark listing on the given
     * canvas.
     */
    public final void openRoot(Deck deck)
    {
       // Reloads from storage each time the page opens, so sets written by flushPending are seen.
       // loadEntries also returns currentIndex to the root.
       this.loadEntries();
       this.showFolderForm(deck, "/", (short)-1);
    }
    
    
    /**
     * Loads the persisted bookmark entries into RAM.
     */
    public final void loadEntries()
    {
        this.currentIndex = -1;
        // readEntries fills the shared Vector in place. When nothing is stored it returns 0 and
        // leaves the Vector as it was.
        this.lastEntryId = readEntries(this.entries);
    }
    
    
    
    
    
    /**
     * Adds the bookmark entry data into a page builder.
	 */
    private void renderEntries(Deck    deck,
                               PageBuilder builder)
    {
        // Uses the same state value as the edit form.
        deck.setState(7);
        int size = this.entries.size();
        MenuItem entry = null;
        boolean found = false;
        if(this.currentIndex != -1)
        {
            // Outside the root, a synthetic " .. " row comes first. Its id is the parent folder's
            // id, so opening it goes up one level, and flags 3 sets bits 1 and 2. Bit 1 is the bit
            // saved folders carry, and bit 2 is the bit removeEntry refuses to delete.
            entry = new MenuItem();
            entry.label = " .. ";
            entry.id = this.findEntry(this.currentIndex).parentId;
            entry.parentId = currentIndex;
            entry.flags = 3;
            builder.addMenuItem(entry);
            if((this.selectedId == -1) || (focusedHash == 0))
            {
              // With nothing remembered, the " .. " row is selected, using deck.itemIndex as it
              // stands after that row was added.
              deck.previousSelected = deck.selected = deck.itemIndex;
            }
        }
        // Only entries of the current folder are added to the page. The selection checks below,
        // however, run for every entry in the list.
        for(int i = 0;i < size;++i)
        {
            entry = (MenuItem)this.entries.elementAt(i);
            int hash = entry.hashCode();
            if(entry.parentId == this.currentIndex)
            {
                builder.addMenuItem(entry);
            }
            // A remembered row is kept once found; later entries do not move the selection.
            if (((this.selectedId != -1) && (this.selectedId == entry.id)) ||
                (this.focusedHash == hash))
            {
                deck.previousSelected = deck.selected = deck.itemIndex;
                found = true;
            }
            else if(!found && (this.currentIndex != -1) && (size > 1))
            {
                deck.selected = 1;
                deck.previousSelected = 1;
            }
            else if(!found)
            {
                deck.selected = 0;
                deck.previousSelected = 0;
            }
            
        }
        // Ends the last row after all matching entries are added.
        builder.breakAndFlag();
    }
    
    
    
    /**
     * Displays the bookmark listing of the folder with the given
     * path and id on the given display.
     */
    private void showFolderForm(Deck deck, String path, short parentId)
    {
        // Must run before the deck is rebuilt, while its selection still points at the old row.
        rememberFocus();
        this.bookmarkPath = path;
        this.currentIndex = parentId;
        PageBuilder builder = null;
        try
        {
            // The plain "ext:bookmark" url marks a listing. Edit forms append a two-letter code to
            // it, which onCommand reads on Save.
            deck.setUrl("ext:bookmark");
            deck.contentType = 4;
            // Sets bit 8 on the display flags and keeps the others. The edit form sets them to 0
            // instead.
            deck.displayFlags = deck.displayFlags | 8;
            builder = PageBuilder.create(deck);
            builder.initPage(512, 2);
            builder.newLine();
            String title = null;
            // In selection mode the title is left null.
            if (mode != 2)
            {
            	title = "Bookmarks" + this.bookmarkPath;
            }
            builder.setTitle(title);
            this.renderEntries(deck, builder);
            builder.scrollToCursor();
            builder.release();
        }
        catch (Exception error)
        {
        }
        catch (Throwable error)
        {
        	// Errors that are not Exceptions propagate. Exceptions from building the page are
        	// swallowed, and the method returns normally.
        	throw error;
        }
    }
    
    
    
    /**
     * Returns the bookmark entry with the supplied codename
     * if one is present, or null if none.
     */
    private MenuItem findEntry(int codename)
    {
        return findEntryById(this.entries, codename);
    }
    
    
    /**
     * Returns the bookmark entry with the given id or null if
     * there is no match.
     */
    private static MenuItem findEntryById(Vector entries, int codename)
    {
        MenuItem entryValue = null;
        MenuItem entry = null;
        int size = entries.size();
        // Linear scan that returns the first entry with the given id, or null when there is none.
        for(int i = 0;i < size;++i)
        {
           entry = (MenuItem)entries.elementAt(i);
           if(entry.id == codename)
           {
               entryValue = entry;
               break;
           }
        }
        return(entryValue);
    }
    
    
    
    /**
     * Adds folder path options selected with choice list to
     * the given page builder.
     */
    private void appendFolderOptions(PageBuilder builder)
    {
        Vector entries = new Vector();
        // The root option comes first with value "-1", so choosing it saves the bookmark at the
        // top level.
        entries.addElement(PageBuilder.makeEntry("/", "-1", true));
        int size = this.entries.size();
        MenuItem entry = null;
        for(int i = 0;i < size;++i)
        {
            entry = (MenuItem)this.entries.elementAt(i);
            // Bit 1 marks folders. Folders from every level are listed by label alone, not by
            // path.
            if((entry.flags & 1) == 1)
            {
               entries.addElement(PageBuilder.makeEntry(entry.label, String.valueOf(entry.id), false));
            }
        }
        // The choice is named "cl"; onCommand reads the chosen folder id back under that name.
        byte[] name = Strings.toBytes("cl");
        builder.addChoice(name, name, false, false, -1, -1, (byte)0, entries, Browser.contentWidth);
    }
    
    
    /**
     * Displays the bookmark form on a given display using the
     * supplied field data, target node id to modify, and form
     * type to render.
     */
    private void showEditForm(Deck deck, int type, byte[] title, byte[] url, int targetCodeName)
    {
        rememberFocus();
        PageBuilder builder = null;
        try
        {
            String param = null;
            String baseUrl = "ext:bookmark";
            builder = PageBuilder.create(deck);
            builder.initPage(512, 2);
            // Clears every display flag, including bit 8, which the listing sets.
            deck.displayFlags = 0;
            builder.newLine();
            boolean wapPage = false;
            // Type 4 sets wapPage and falls through to case 0: it draws the Add Bookmark form with
            // url "ext:bookmarkab" plus a hidden "w" field. Types 0 to 3 map to the suffixes ab,
            // ac, mb and mc.
            switch(type)
            {
            case 4:
                wapPage = true;
                type = 0;
            case 0:
                builder.setTitle("Add Bookmark");
                builder.addLine("Title");
                param = "ab";
                break;
            case 1:
                builder.setTitle("Add Folder");
                builder.addLine("Add Folder");
                param = "ac";
                break;
            case 2:
                builder.setTitle("Edit Bookmark");
                builder.addLine("Title");
                param = "mb";
                break;
            case 3:
                builder.setTitle("Modify Directory");
                builder.addLine("Add Folder");
                param = "mc";
                break;
            }
            deck.setUrl(baseUrl + param);
            deck.contentType = 4;
            deck.setState(7);
            builder.breakAndFlag();
            // The field names "n", "v", "i" and "w" are the keys that onCommand reads from the
            // parsed form.
            byte[] labelName = Strings.toBytes("n");
            builder.addTextField(labelName, title, labelName, 1, -1, 1024,
                                 0, -1, -1, false, false, false);
            // Only bookmark forms (0 and 2) get a url field. Only the add form (0) gets the folder
            // choice, so an edit keeps the entry's folder.
            if((type == 0) || (type == 2))
            {
                builder.addLine("Path");
                builder.breakAndFlag();
                byte[] urlName = Strings.toBytes("v");
                builder.addTextField(urlName, url, urlName, 1, -1, 1024,
                                     0, -1, -1, false, false, false);
                if(type == 0)
                {
                    builder.breakAndFlag();
                    builder.addLine("Contents");
                    builder.breakAndFlag();
                    this.appendFolderOptions(builder);
                }
            }
            
            // Edit forms carry the target id in a hidden field, because Save finds the entry to
            // change by that id.
            if((type == 2) || (type == 3))
            {
                byte[] codeName = Strings.toBytes("i");
                byte[] code = Strings.toBytes(String.valueOf(targetCodeName));
                // The hidden field is named "i"; onCommand parses it back to find the entry being
                // edited.
                builder.addHidden(codeName, code, -1, codeName);
            }
            
            if(wapPage)
            {
               byte[] wapName = Strings.toBytes("w");
               byte[] wapFlag = Strings.toBytes("1");
               builder.addHidden(wapName, wapFlag, -1, wapName);
            }
            builder.scrollToCursor();
            builder.release();
        }
        catch (Exception error)
        {
        }
    }
    
    
    
    /**
     * Repaints the current folder listing on the active display.
     */
    private void refresh()
    {
        // Passing the current folder makes enterFolder keep the highlighted row's id, so the
        // selection survives the redraw.
        this.enterFolder(this.currentIndex);
    }
    
    
    
    
    /**
     * Navigates to the indicated bookmark node (either the
     * parent directory or child directory of the currently
     * displayed node).
     */
    private void enterFolder(short codename)
    {
        // Moving to another folder, or to the root, drops the remembered row. Redrawing the same
        // non-root folder keeps the id of the focused row.
        if((this.currentIndex != codename) || (codename == -1))
        {
            this.selectedId = -1;
        }
        else
        {
            Envelope item = null;
            if((item = this.currentItem()) != null)
            {
                this.selectedId = (short)item.index;
            }
            else
            {
                this.selectedId = -1;
            }
        }
        this.currentIndex = codename;
        short id = this.currentIndex;
        String path = "/";
        MenuItem entry = null;
        Stack parents = new Stack();
        // Follows parentId links up to the root, pushing labels, then pops them so the path reads
        // top-down. For example, folder "B" inside "A" gives "/A/B/".
        while(id != -1)
        {
           entry = this.findEntry(id);
           parents.push(entry.label);
           id = entry.parentId;
        }
        String name = null;
        while(parents.size() != 0)
        {
           name = (String)parents.pop();
           path = path + name + "/";
        }
        this.bookmarkPath = path;
        this.showFolderForm(this.activeDisplay(), this.bookmarkPath, this.currentIndex);
        // Restores the listing's soft commands, because a form replaces them with Save and Back.
        if (mode != 2)
        {
            this.setCommands(this.menuCommand, this.backCommand);
        }
        else
        {
            this.setCommands(this.okCommand, this.backCommand);
        }
        this.context.requestRepaint(30);
    }
    
    
    
    /**
     * Displays the bookmark entry form under the given type,
     * using the given field data.
     */
    public final void openEditor(int formType, String title, String hyperlink)
    {
        byte[] urlTitle = null;
        byte[] reference = null;
        // Both values go into the form's text fields; callers pass null for empty add forms.
        urlTitle = Strings.toBytes(title);
        reference = Strings.toBytes(hyperlink);
        this.showEditForm(this.activeDisplay(), formType, urlTitle, reference, -1);
        // Save and Back stay active until the form is submitted or closed through onCommand.
        this.setCommands(this.saveCommand, this.closeCommand);
        // Sends one DOWN key to the context after the form is drawn.
        this.context.handleKey(Canvas.DOWN, 0);
    }
    
    
    /**
     * Returns the bookmark element that is currently targeted
     * for the active event action or null if the destination
     * item is not a bookmark directory or node.
     */
    private final Envelope currentItem()
    {
        Envelope item = null;
        Deck deck = this.currentDisplay();
        // A negative selected means nothing is selected. Otherwise the index is mapped
        // through resourceIds into deck.resources.
        short index = deck.selected;
        // A negative selection means no row is selected. Otherwise the row index is mapped through
        // resourceIds into resources.
        if(index < 0)
        {
           item = null;
        }
        else
        {
           item = (Envelope)deck.resources.elementAt(deck.resourceIds[index]);
        }
        return(item);
    }
    
    
    /**
     * Returns the index of the current bookmark entry scheduled
     * for the active event action.
     */
    private final int focusedIndex()
    {
        Deck deck = this.currentDisplay();
        // Returns the raw selection, which is negative when no row is selected.
        return(deck.selected);
    }
    
    
    /**
     * Draws the bookmark entry for *index* on *graphics* canvas
     * and directly based on the state of the page's display.
     */
    public static final void paintItem(OffsetGraphics graphics, Deck deck, int index, int clr)
    {
        // index must be valid for resourceIds and for the xPos, yPos, widths and heights arrays.
        Envelope item = (Envelope)deck.resources.elementAt(deck.resourceIds[index]);
        // The highlighted row gets a background filled with clr and white text. Other rows use the
        // fixed blue.
        boolean isHighlight = index == deck.selected;
        int x = deck.xPos[index];
        int y = deck.yPos[index];
        int height = deck.heights[index];
        String prefix = "";
        if(isHighlight)
        {
            graphics.saveState();
            graphics.setColor(clr);
            graphics.fillRect(x + 2, y, deck.widths[index] - 2, height);
            graphics.restoreState();
        }
        // Folder rows get a prefix. The up-one-level row, which has flag 2 in scratch[0], shows
        // "Back Up One Level" before its label instead of "[+]".
        if(item.subtype == 1)
        {
            if(Util.hasFlag(item.scratch[0], 2))
            {
               prefix = "Back Up One Level";
            }
            else
            {
               prefix = "[+]";
            }
        }
        if(isHighlight)
        {
           graphics.setColor(0xFFFFFF);
        }
        else
        {
             graphics.setColor(0x1C86EE);
        }
        // fitWidth gives how many characters fit in the row. When fewer than all fit, the label is
        // cut to that count and ".." is applied; for example, a 30-character label of which 18 fit
        // keeps those 18 characters.
        int count = Strings.fitWidth(item.description,deck.widths[index] - 2,
                           graphics.g.getFont());
        String fixed = null;
        if (count != (item.description).length())
        {
            fixed = (item.description).substring(0, count);
            fixed = Strings.ellipsize(fixed, "..");
        }
        else
        {
           fixed = item.description; 
        }
        graphics.drawString(prefix + fixed, x+2, y, deck.widths[index]-2, height, 1,
                         2, true);
    }
    
    
    /**
     * Responds to a link action on the bookmark page.
     */
    public final void onCommand(ActionCommand cmd)
    {
        if(cmd == null)
        {
           return;
        }
        else if (cmd == this.menuCommand)
        {
            // Opens the menu on the context and asks for a repaint.
            this.actionMenu.open(this.context);
            this.context.requestRepaint(30);
        }
        else if(cmd == this.backCommand)
        {
            // While the action menu is open (state 1), Back only closes it. Otherwise Back moves up
            // a folder, or leaves the page at the root.
            if ((this.actionMenu == null) || (this.actionMenu.state != 1))
            {
                // go up one folder, or leave the page at the root
                if(this.currentIndex != -1)
                {
                    // Going up uses the current folder's own parentId. At the root, Back closes
                    // the page instead.
                    MenuItem entry = this.findEntry(this.currentIndex);
                    this.enterFolder(entry.parentId);
                }
                else
                {
                    this.context.dispose();
                    this.browser.requestFullRepaint();
                }
            }
            else 
            {
                // close the menu
                this.actionMenu.hide();
                this.context.requestRepaint(30);
            }
        }
        else if(cmd == this.saveCommand)
        {
            Deck deck = this.currentDisplay();
            // Parses the form fields of the displayed deck into a table keyed by field name.
            Hashtable params = Util.parseParams(deck);
            String title = null;
            String url = null;
            Object flag = null;
            int codename = 0;
            MenuItem entry = new MenuItem();
            
            // The url suffix set by showEditForm tells which form is being saved.
            if(deck.url.equals("ext:bookmarkab"))
            {
                title = (String)params.get("n");
                url = (String)params.get("v");
                flag = params.get("w");
                codename = -1;
                try
                {
                   // A missing or non-numeric "cl" value falls back to -1, which places the
                   // bookmark at the root.
                   codename = Integer.parseInt((String)params.get("cl"));
                }
                catch(Exception error)
                {
                   codename = -1;
                }
                // A blank title or url returns without saving or redrawing, so the form stays
                // open.
                if(Strings.isBlank(title) || Strings.isBlank(url))
                {
                    return;
                }
                entry.label = Strings.normalize(title);
                entry.value = Strings.normalize(url);
                // Flags 4 marks a bookmark. Bit 0x10 is added when the hidden "w" field is
                // present, and activateFocused reads that bit later.
                entry.flags = 4;
                if(flag != null)
                {
                   entry.flags |= 0x10;
                }
                // The id is incremented before use, so on an empty store the first entry gets id
                // 1.
                ++this.lastEntryId;
                entry.id = this.lastEntryId;
                entry.parentId = (short)codename;
                this.addEntry(entry);
            }
            else if(deck.url.equals("ext:bookmarkac"))
            {
                title = (String)params.get("n");
                if((title == null) || (title.length() == 0))
                {
                    return;
                }
                entry.label = Strings.normalize(title);
                entry.value = "";
                entry.flags = 5;
                ++this.lastEntryId;
                entry.id = this.lastEntryId;
                // A new folder always goes into the folder being listed; this form has no folder
                // choice.
                entry.parentId = this.currentIndex;
                this.addEntry(entry);
            }
            else if(deck.url.equals("ext:bookmarkmb"))
            {
                title = (String)params.get("n");
                url = (String)params.get("v");
                if((title == null) || (title.length() == 0) || (url == null) || (url.length() == 0))
                {
                    return;
                }
                // The edited entry is found by the hidden "i" id. The title and url are stored as
                // typed, without the normalize step used on add.
                codename = Integer.parseInt((String)params.get("i"));
                entry = this.findEntry(codename);
                entry.label = title;
                entry.value = url;
                this.saveEntries();
            }
            else if(deck.url.equals("ext:bookmarkmc"))
            {
                title = (String)params.get("n");
                if((title == null) || (title.length() == 0))
                {
                    return;
                }
                codename = Integer.parseInt((String)params.get("i"));
                entry = this.findEntry(codename);
                entry.label = title;
                this.saveEntries();
            }
            
            // Selection mode closes the page after a save. Otherwise the listing is redrawn with
            // the selection kept.
            if (mode == 2)
            {
                this.context.dispose();
                this.browser.requestFullRepaint();
            }
            else
            {
               this.refresh();
            }
        }
        else if(cmd == this.closeCommand)
        {
            if (mode != 2)
            {
               this.refresh();
            }
            else
            {
               this.context.dispose();
               this.browser.requestFullRepaint();
            }
        }
        else if (cmd == this.okCommand)
        {
            this.activateFocused();
        }
        else
        {
            // Commands that are not this handler's own are passed on to the context.
            if(cmd != null)
            {
               this.context.dispatchLink(cmd);
            }
        }
    }
    
    
    /**
     * Responds to the menu command dispatched to this handler.
     */
    public final void handleOption(byte option)
    {
        Envelope item = null;
        MenuItem entry = null;
        Deck deck = null;
        int faveIdx = 0;
        switch(option)
        {
        case 1:
            // Option 1 acts like pressing FIRE on the focused row.
            this.handleAction(Canvas.FIRE);
            break;
        case 4:
            int size = this.entries.size();
            // Walks backwards so that removeElementAt does not shift entries not yet visited.
            // Locked entries (flag 8) are kept.
            for(int i = size - 1;i >= 0;--i)
            {
               entry = (MenuItem)this.entries.elementAt(i);
               if(!isLocked(entry))
               {
                  this.entries.removeElementAt(i);
               }
            }
            this.saveEntries();
            // After a purge the listing returns to the root, since the open folder may have been
            // deleted.
            this.enterFolder((short)-1);
            break;
        case 5:
            // Closes the page before opening the "u:bsc" url.
            this.context.dispose();
            this.browser.openUrl("u:bsc");
            break;
        case 11:
            faveIdx = this.focusedIndex();
            if(faveIdx >= 0)
            {
                try
                {
                    item = this.currentItem();
                    // Row subtype 0 (bookmark) gives form 2, Edit Bookmark, and subtype 1 (folder)
                    // gives form 3, Modify Directory.
                    int formType = item.subtype + 2;
                    byte[] name = Strings.toBytes(item.description);
                    byte[] url = item.payload;
                    deck = this.activeDisplay();
                    entry = this.findEntry(item.index);
                    // Locked entries and the up-one-level row (flag 2) cannot be edited.
                    if((entry == null) || isLocked(entry) || Util.hasFlag(item.scratch[0], 2))
                    {
                       // This break leaves the switch from inside the try block without showing a
                       // form.
                       break;
                    }
                    this.showEditForm(deck, formType, name, url, item.index);
                    this.setCommands(this.saveCommand, this.closeCommand);
                    this.context.handleKey(Canvas.DOWN, 0);
                }
                catch (Exception error)
                {
                }
            }
            break;
        case 12:
            faveIdx = this.focusedIndex();
            // The up-one-level row (flag 2) names the parent folder: it is not deleted.
            if(faveIdx >= 0 && !Util.hasFlag((item = this.currentItem()).scratch[0], 2))
            {
                this.removeEntry(item.index);
                this.saveEntries();
                this.refresh();
            }
            break;
        case 21:
            // This local variable hides the mode field. Value 0 opens the Add Bookmark form and 1
            // opens the Add Folder form.
            int mode = 0;
            this.openEditor(mode, null, null);
            break;
        case 22:
            mode = 1;
            this.openEditor(mode, null, null);
            break;
        case 31:
            // Options 31 and 32 are forwarded to the browser as actions 11 and 12.
            this.browser.dispatchAction((byte)11);
            break;
        case 32:
            this.browser.dispatchAction((byte)12);
            break;
        }
    }
    
   
    
    /**
     * Adds *entry* to the bookmark element list and reserializes
     * the set of bookmark entries to persistent memory.
     */
    private void addEntry(MenuItem entry)
    {
        this.entries.addElement(entry);
        // The whole list is rewritten on every add.
        saveEntries();
    }
    
    
    /**
     * Removes the bookmark element with the supplied codename
     * if one is present.  If the entry is actually a parent
     * directory, then the child entries are purged as well.
     */
    private final void removeEntry(int codename)
    {
        MenuItem entry = this.findEntry(codename);
        // Missing entries, locked entries and entries with flag 2 are left in place, and so are
        // their children.
        if((entry == null) || isLocked(entry) || Util.hasFlag(entry.flags,
                                                                2))
        {
           return;
        }
        int size = this.entries.size();
        // Children are copied to an array first, because the recursive calls remove elements from
        // the Vector that this loop would otherwise be scanning.
        Vector children = new Vector();
        MenuItem child = null;
        for(int i = 0;i < size;++i)
        {
           child = (MenuItem)this.entries.elementAt(i);
           if(child.parentId == codename)
           {
              children.addElement(child);
           }
        }
        MenuItem[] childList = new MenuItem[children.size()];
        children.copyInto(childList);
        if(childList.length > 0)
        {
           for(int i = 0;i < childList.length;++i)
           {
              // Each child's own children are removed by the same recursion before the child
              // itself.
              this.removeEntry(childList[i].id);
           }
        }
        this.entries.removeElement(entry);
    }
    
    
    /**
     * Tells whether the given bookmark entry should be kept in
     * persistent memory even if the user opts to purge all
     * elements.
     */
    private static final boolean isLocked(MenuItem entry)
    {
        // Flag 8 marks an entry that Delete All, Delete and export skip. A null entry counts as
        // unlocked.
        return((entry == null)?false:Util.hasFlag(entry.flags, 8));
    }
    
    
    
    
    
    /**
     * Responds to the indicated directive on an action level.
     * This may involve either invoking the action menu or carrying
     * out the designated action.
     */
    public final void handleAction(int cmd)
    {
        if (this.actionMenu == null)
        {
        }
        else
        {
            // While the menu is open (state 1), every key goes to the menu.
            if(this.actionMenu.state == 1)
            {
                this.actionMenu.handleKey(cmd);
                return;
            }
        }
        boolean isHandled = false;
        switch(cmd)
        {
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            // activateFocused returns true when it acted on the row, so only keys it did not use
            // are passed to the context.
            isHandled = !this.activateFocused();
            break;
        // Key -8 deletes the focused row when its type is -120. isHandled is then inverted, so the
        // key is forwarded only when nothing was deleted. For example, a -120 row gives true and
        // then false, and the key is not forwarded.
        case -8:
            Deck deck = this.currentDisplay();
            short index = deck.selected;
            if(index < 0)
            {
                isHandled = false;
            }
            else if(deck.types[index] != -120)
            {
                isHandled = false;
            }
            else
            {
                this.handleOption((byte)12);
                isHandled = true;
            }
            isHandled = !isHandled;
            this.context.requestRepaint(30);
            break;
        case -7:
            // Keys -7 and -6 trigger the context's pending and current links as commands.
            this.onCommand(this.context.pendingLink);
            break;
        case -6:
            this.onCommand(this.context.currentLink);
            break;
        default:
            isHandled = true;
            break;
        }
        if(isHandled)
        {
            this.context.dispatchCommand(cmd,0);
        }
    }
    
    private boolean activateFocused()
    {
        Deck deck = currentDisplay();
        short index = deck.selected;
        if(index < 0)
        {
            return false;
        }
        // Rows whose type is not -120 are not bookmark rows, so they are left to the caller.
        if(deck.types[index] != -120)
        {
            return false;
        }
        byte action = deck.subtypes[index];
        Envelope item = (Envelope)deck.resources.elementAt(deck.resourceIds[index]);
        // Subtype 1 opens the folder whose id is the row index. On the " .. " row that id is the
        // parent folder's, so the listing goes up one level.
        if(action == 1)
        {
           this.enterFolder((short)item.index);
        }
        else if(action == 0)
        {
            short codename = (short)item.index;
            MenuItem entry = this.findEntry(codename);
            // Flag 16, set on save from the hidden w field, selects navType 1 instead of -1.
            int navType = Util.hasFlag(entry.flags, 16)?1:-1;
            if (mode != 2)
            {
                this.browser.loadIntoCurrentTab(entry.value, null, navType);
            }
            else
            {
                if (entry.value != null)
                {
                    // In selection mode, a URL is opened only if it is not empty and
                    // Config.directOpenAllowed is set, and always with navType 1. The page
                    // closes either way.
                    if (   (entry.value.length() > 0)
                        && Config.directOpenAllowed)
                    {
                        this.browser.loadIntoCurrentTab(entry.value, null, 1);
                    }
                }            
            }
            // Opening a bookmark closes the page in both modes.
            this.context.dispose();
            this.browser.requestFullRepaint();
        }
        // True is returned for any -120 row, even when its subtype is neither 0 nor 1.
        return true;
    }
    
    
    /**
     * Serializes the set of bookmark entries to persistent memory.
     */
    private void saveEntries()
    {
        persistEntries(entries, lastEntryId);
    }
    
    private static void persistEntries(Vector entries, int lastId)
    {
        boolean saved = writeEntries(entries, lastId);
        // On a failed write, memory is freed and the write is tried once more. The result of the
        // retry is not checked.
        if(!saved)
        {
            // free memory and retry once
            WebClient.browser.ensureFreeMemory(122880);
            writeEntries(entries, lastId);
        }
    }
    private static boolean writeEntries(Vector entries, int lastId)
    {
        boolean saved = true;
        DataOutputStream stream = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        stream = new DataOutputStream(bytes);
        int size = entries.size();
        MenuItem entry = null;
        try
        {
            // Record layout: an int count, a short lastId, then for each entry a short id, a short
            // parentId, a byte of flags and UTF label and value. readEntries reads the same order,
            // so both must change together.
            stream.writeInt(size);
            // writeShort keeps only the low 16 bits of lastId.
            stream.writeShort(lastId);
            for(int i = 0;i < size;++i)
            {
                entry = (MenuItem)entries.elementAt(i);
                stream.writeShort(entry.id);
                stream.writeShort(entry.parentId);
                stream.writeByte(entry.flags);
                stream.writeUTF(entry.label);
                stream.writeUTF(entry.value);
            }
            byte[] data = bytes.toByteArray();
            // The save sits inside the try, so any Throwable here or in the writes, including a
            // null label or value passed to writeUTF, makes the method return false.
            Config.saveBytes(data);
        }
        catch (Throwable ignore)
        {
           saved = false;
        }
        finally
        {
            try
            {
                // The streams are closed whether or not the write succeeded. Errors from closing
                // them are ignored.
                stream.close();
                bytes.close();
            }
            catch (Exception ignore)
            {
            }
        }
        return(saved);
    }
    
    
    
    /**
     * Reads bookmark entries from persistent memory into the
     * given vector data structure.
     */
    private static short readEntries(Vector entries)
    {
        short lastId = 0;
        byte[] data = Config.loadBytes();
        // Without stored data, 0 is returned and the Vector is left as it was.
        if(data == null)
        {
            return(lastId);
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bytes);
        try
        {
            int size = stream.readInt();
            lastId = stream.readShort();
            // The Vector is cleared only after the header has been read. If a later read fails,
            // the entries read so far stay, along with the header's lastId.
            entries.removeAllElements();
            MenuItem entry = null;
            for(int i = 0;i < size;++i)
            {
                entry = new MenuItem();
                entry.id = stream.readShort();
                entry.parentId = stream.readShort();
                entry.flags = stream.readByte();
                entry.label = stream.readUTF();
                entry.value = stream.readUTF();
                entries.addElement(entry);
            }
            return lastId;
        }
        catch (Exception e)
        {
        }
        catch (Throwable e)
        {
        }
        finally
        {
            try
            {
                // The streams are closed on every path. Errors from closing them are ignored.
                stream.close();
                bytes.close();
            }
            catch (Exception ignore)
            {
            }
        }
        return lastId;
    }
    
    
    
    
    /**
     * Adds to the set of queued bookmark entries awaiting
     * insertion into persistent memory.
     */
    public static void queueEntry(String input)
    {
        // The list is created on first use. Each queued string is one "label|parent|url" line for
        // parseEntries.
        if(pendingEntries == null)
        {
            pendingEntries = new Vector();
        }
        pendingEntries.addElement(input);
    }
    
    /**
     * Inserts the bookmark entries *input* into *entries*.
     * Pass 0 takes only folders, pass 1 takes the remaining
     * entries.
     */
    private static short parseEntries(String[] input, Hashtable nodes, Vector entries,
                                     short lastId, int pass)
    {
        for(int i = 0;i < input.length;++i)
        {
            String field = input[i];
            // In pass 1, lines that pass 0 consumed, and set to null, are skipped.
            if((pass == 1) && (field == null))
            {
               continue;
            }
            // The label is the text before the first '|'. The rest is split at its next '|' into
            // the parent name and the url; without a second '|', the parent is null and the whole
            // rest is the url. For example, "News|Media|u" gives label News, parent Media and url
            // u.
            int idx = field.indexOf("|");
            String label = (field.substring(0, idx)).trim();
            String text = field.substring(idx + 1, field.length());
            idx = text.indexOf("|");
            String parent = null;
            if(idx == -1)
            {
               parent = null;
            }
            else
            {
               parent = (text.substring(0, idx)).trim();
            }
            String url = text.substring(idx + 1);
            // Pass 0 skips bookmarks, so every folder gets its id and its name entry before pass 1
            // resolves bookmark parents.
            if((pass == 0) && (url != null) && (url.length() > 0))
            {
               continue;
            }
            MenuItem entry = new MenuItem();
            entry.id = ++lastId;
            entry.label = Strings.normalize(label);
            if((url != null) && (url.length() > 0))
            {
                entry.value = Strings.normalize(url);
                entry.flags = 4;
            }
            else
            {
                entry.value = "";
                entry.flags = 5;
                // Folder names map to ids. A later folder with the same label replaces the earlier
                // mapping.
                nodes.put(entry.label, new Integer(entry.id));
            }
            if((parent != null) && (parent.length() != 0))
            {
                // An unknown parent name leaves parentId as it was on the new MenuItem. In pass 0
                // only folders earlier in the input can be found.
                Object codename = nodes.get(parent);
                if(codename != null)
                {
                   entry.parentId = ((Integer)codename).shortValue();
                }
            }
            entries.addElement(entry);
            // Marks the line as consumed, so pass 1 does not add it a second time.
            input[i] = null;
        }
        return lastId;
    }

            
    
    /**
     * Writes the set of pending bookmark entries to persistent
     * memory, replacing the stored entries.
     */
    public static void flushPending()
    {
        try
        {
            if(pendingEntries != null)
            {
                short lastId = 0;
                Vector entries = new Vector();
                Hashtable nodes = new Hashtable();
                {
                    // The queue is copied and dropped before parsing, so queueEntry calls made
                    // after this start a new list.
                    String[] fields = new String[pendingEntries.size()];
                    pendingEntries.copyInto(fields);
                    pendingEntries.removeAllElements();
                    pendingEntries = null;
                    lastId = parseEntries(fields, nodes, entries, lastId, 0);
                    lastId = parseEntries(fields, nodes, entries, lastId, 1);
                }
                // The stored set is replaced entirely, with ids numbered from 1.
                persistEntries(entries, lastId);
                entries.removeAllElements();
                nodes.clear();
            }
        }
        catch (Throwable ignore)
        {
        }
    }
    
    /**
     * Reports the bookmark entries currently present in the system
     * as a header and "label|parent|url" records, each followed by a backquote.
     */
    public static final String exportEntries()
    {
        Vector entries = new Vector();
        // Reads from storage, not from any handler's in-memory list.
        readEntries(entries);
        if(entries.size() == 0)
        {
           // Returns null when nothing is stored or nothing could be read.
           return null;
        }
        StringBuffer buffer = new StringBuffer("Name of web | higher level directory | URL `");
        MenuItem parent = null;
        MenuItem entry = null;
        for(int i = 0;i < entries.size();++i)
        {
           entry = (MenuItem)entries.elementAt(i);
           // Locked entries are left out. Root entries get an empty parent field; for example, a
           // bookmark "News" in folder "Media" with url u becomes "News|Media|u`", and a top-level
           // folder "Media" becomes "Media||`".
           if(!isLocked(entry))
           {
               buffer.append(entry.label).append("|");
               parent = findEntryById(entries, entry.parentId);
               if(parent != null)
               {
                  buffer.append(parent.label);
               }
               buffer.append("|");
               buffer.append(entry.value).append("`");
           }
        }
        return buffer.toString();
    }

}
