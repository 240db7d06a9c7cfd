/*
 * Builds a page model for one deck from the server's byte stream, through a PageBuilder kept in
 * renderer. load() hands the chunk source to a WmlParser and then turns the deck's timer, forward
 * and refresh events into a follow-up request on the BrowserCanvas. processStream() reads
 * int-tagged packages from input: page layouts go to parseTokens, which decodes elements with
 * readToken into widgets; images are decoded or skipped by free memory; other packages swap in a
 * length-limited stream or read link and navigation records. The streams, renderer and parser
 * belong to this object: closeStreams runs when processStream ends, finish and stop release the
 * renderer, and release drops every reference.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageLoader
{

    /**
     * Deck being loaded; supplies url, contentType, viewMode, contentHeight and resources, and
     * receives the parsed events in load.
     */
    private Deck                deck                =   null;
    /**
     * Reader for commands and tokens; parseTokens and command 40001 put a length-limited
     * ChunkInputStream here, and the close of element 26 sets it back to a plain reader over
     * source.
     */
    private DataInputStream     input               =   null;
    /**
     * Underlying chunk stream; its position feeds the progress calls and the byte skip after a
     * failed image read.
     */
    private ChunkStream         source              =   null;
    /**
     * Created from the deck in the constructor; finish, stop and release release it and set it to
     * null, and setBusy checks for null before use.
     */
    public  PageBuilder         renderer            =   null;
    /**
     * Starts at 1 and is overwritten by each page header; it is both the layout width for
     * setupPage and the byte limit of the content chunk read by parseTokens.
     */
    private int                 width               =   1;
    /**
     * Running total of image package sizes, starting at 1, which also keeps the first progress
     * estimate above zero.
     */
    private int                 progressTotal       =   1;
    /**
     * Layout height, used as the multiplier in the image progress estimate; a positive
     * deck.contentHeight seeds it, and each page header overwrites it.
     */
    private int                 height              =   1;
    /**
     * Number of image packages read, the divisor that turns progressTotal into an average per
     * image.
     */
    private int                 chunkCount          =   0;
    /**
     * Browser used for memory reclaim, cookies, the font and isValueChanged checks; release sets
     * it to null.
     */
    Browser                     platform            =   null;
    /**
     * Target of repaint requests; finish uses it without a null check, so finish needs it set.
     */
    private MenuNavigator       display             =   null;
    /**
     * Not set by the constructors; the caller assigns it, and it receives progress, the follow-up
     * URL, focus and links.
     */
    public  BrowserCanvas       loader              =   null;
    /**
     * Set by a dwurl parameter and used as the cookie key for a later dwcookie parameter, so dwurl
     * has to arrive first.
     */
    private String              downloadUrl         =   null;
    /**
     * Holds the parser during load so that release can free it; load's finally block releases it
     * and clears this field.
     */
    private WmlParser           loadListener        =   null;
    /**
     * Created on the first 40002 or 40003 package and emptied by release.
     */
    private Hashtable           sessionData         =   null;
    /**
     * Only bit 1 is tested: when it is set, setupPage gets false as its third argument and element
     * 26 skips scrollToCursor and newLine.
     */
    private int                 flags               =   0;

    /**
     * @param platform
     * @param canvas
     * @param deck
     * @param inBuffer
     * @param infoBuffer
     */
    public PageLoader
        (
            Browser         platform,
            MenuNavigator   canvas,
            Deck            deck,
            DataInputStream inBuffer,
            ChunkStream     infoBuffer
        )
    {
        // Passes flags 0, so every Util.hasFlag(flags, 1) check in this class is false.
        this(platform, canvas, deck, inBuffer, infoBuffer, 0, null);
    }

    /**
     * @param platform
     * @param canvas
     * @param deck
     * @param inBuffer
     * @param infoBuffer
     * @param flags
     * @param renderer
     */
    public PageLoader
        (
            Browser         platform,
            MenuNavigator   canvas,
            Deck            deck,
            DataInputStream inBuffer,
            ChunkStream     infoBuffer,
            int             flags,
            PageBuilder     renderer
        )
    {
        this.deck      = deck;
        this.input     = inBuffer;
        this.source    = infoBuffer;
        this.platform  = platform;
        this.display   = canvas;
        this.flags     = flags;

        try
        {
            // If creation throws, renderer stays null; setBusy, stop, finish and release check for
            // that, while the parsing paths call it directly.
            this.renderer = PageBuilder.create(this.deck);
        }
        catch(Exception ioe)
        {
        }
    }

    /**
     * Drops the parser, the renderer and the session table and then closes both streams; after
     * this, deck, platform and display are null, so the loader cannot be reused.
     */
    public final void release()
    {
        if(loadListener!=null){ loadListener.release(); loadListener=null; }
        this.display  = null;
        this.platform = null;
        if(renderer!=null)
        {
            renderer.release();
            renderer = null;
        }
        this.deck = null;

        if(sessionData!=null) { sessionData.clear(); }
        sessionData = null;
        downloadUrl = null;

        // Runs last so that the streams are closed even after the renderer has gone.
        closeStreams();
    }

    /**
     * Each stream closes in its own try, so a failure on input still lets source close; a field is
     * set to null only after its close succeeds.
     */
    private final void closeStreams()
    {
        try
        {
            if(input!=null)
            {
                input.close();
                input = null;
            }
        }
        catch(Exception e)
        {
        }
        // When input wraps source, as it does after element 26 closes, DataInputStream.close has
        // already closed source, and a failure here is ignored.
        try
        {
            if(source!=null)
            {
                source.close();
                source = null;
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Draws the finished page before the streams close: it shows final progress, pauses 50 ms,
     * renders with busy set, yields, then asks for a repaint and services pending repaints.
     */
    public final void finish()
    {
        if(loader!=null) loader.showProgress(0, 99, 3);
        Util.sleep(50L);
        setBusy(true);

        Thread.yield();

        // display is dereferenced without a check, so finish must not run after release.
        display.requestRepaint(30);

        if(display.app!=null) display.app.serviceRepaints();

        // Streams close before the renderer goes, so a render started above still has its builder.
        closeStreams();

        if(renderer!=null)
        {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Returns -1 on every path, whether parsing succeeds or throws; the finally block still
     * handles images, events and focus, so its work does not depend on a clean parse.
     */
    public final int load()
    {
        WmlParser parser = new WmlParser(this.platform, display,
                loader, renderer, deck);

        // Kept in the field so release can free the parser if load is cut short.
        loadListener = parser;

        parser.imageCanvas = loader;

        try
        {
            String url      = deck.url;
            // loader is dereferenced here, so a null loader throws, load returns -1 and only the
            // finally block runs.
            String startCard = loader.startCard;
            parser.builder.initPage(512, 4);
            parser.baseUrl   = url;
            parser.cardId    = startCard;
            // $(name) in the deck's text reads a copy of its variables (release clears it).
            parser.contextVariables = Util.collectVariables(deck, null, 0, -2);
            parser.builder.newLine();
            parser.parse(source);
            parser.builder.scrollToCursor();
        }
        catch(Throwable e)
        {
            // The finally block still runs, so events that were parsed before the failure can
            // still trigger a follow-up request.
            return -1;
        }
        finally
        {
            try
            {
                // Read before the parser is released at the end of this block.
                BrowserCanvas imageCanvas = parser.imageCanvas;
                if(loader!=null)
                {
                    loader.endLoad();
                }

                // Pending images load only when the list has entries; busy rendering runs whenever
                // the list exists at all.
                if(imageCanvas!=null && imageCanvas.pendingImages!=null)
                {
                    if(imageCanvas.pendingImages.size()>0)
                    {
                        loader.showProgress(0, 60, 2);
                        loader.loadPendingImages();
                    }
                    setBusy(true);
                    Thread.yield();
                }
                // The parser's event list moves to the deck so it outlives the parser released
                // below.
                deck.events = parser.events;

                if(deck.events!=null && deck.events.size()!=0)
                {
                    int             size        = deck.events.size();
                    boolean         refresh     = false;
                    boolean         forward     = false;
                    int             autoseek    = 0;
                    String          refreshTime = null;
                    Event           event       = null;

                    // Stop at the first timer event or forward event with a target.
                    for(int t=0;t<size;t++)
                    {
                        // event keeps the last Event examined whatever its type, and a refresh
                        // string does not stop the scan, so a later string or timer can still take
                        // over.
                        Object obj = deck.events.elementAt(t);

                        if(obj instanceof Event)
                        {
                            event = (Event)obj;
                            if("ontimer".equals(event.type))
                            {
                                refresh = true;
                                break;
                            }
                            if("onenterforward".equals(event.type) && event.actionIndex != -1)
                            {
                                forward = true;
                                break;
                            }
                            // An onenterforward with no action but refresh 1 only writes its
                            // variables into the deck, and the scan carries on.
                            if("onenterforward".equals(event.type) &&
                                event.refresh==1 && event.variables instanceof Hashtable)
                            {
                                Util.applyVariables
                                ((Hashtable)(event.variables), deck, 1);
                            }
                        }
                        else if(obj instanceof String)
                        {
                            String data = (String)obj;
                            // Strings have the form name|value, and the name is matched
                            // case-insensitively; for example "Refresh|abc" gives name "refresh"
                            // and refreshTime "abc".
                            int i = data.indexOf('|');
                            if(i!=-1)
                            {
                                String name = data.substring(0,i).toLowerCase();
                                String value = data.substring(i+1,data.length());
                                if(name.equals("refresh"))
                                {
                                    refreshTime = value;
                                    refresh = true;
                                }
                            }
                        }
                    }

                    // An event is available, so it is triggered.
                    if(refresh || forward)
                    {
                        // env stays null unless the target comes from an Event, and that decides
                        // below whether method and parameters are copied.
                        String      url = null;
                        Envelope    env = null;
                        // An Event with an action has priority; refreshTime is used only when the
                        // last Event examined has actionIndex -1 or no Event was seen.
                        if(event!=null && event.actionIndex != -1)
                        {
                            try
                            {
                                // The first entry of the action's envelope holds the target
                                // address as bytes.
                                env = (Envelope)deck.resources.elementAt(event.actionIndex);
                                byte[] addr
                                    = (byte[])env.entries.elementAt(0);
                                url = Strings.toText(addr);

                                // Relative targets resolve against the page currently shown by the
                                // loader.
                                url = Url.resolve(loader.currentUrl,url);
                                // A target with this prefix is not followed as a URL; autoseek
                                // then only sets loader.forward further down.
                                if( url!=null &&
                                    url.startsWith("http://10.0.0.172"))
                                {
                                    url      = null;
                                    autoseek = 1;
                                }
                                // For a timer, the parser's timerValue and a semicolon are put
                                // before the target; for example, timerValue 50 gives "50;"
                                // followed by the resolved URL.
                                if(null!=parser && parser.timerValue!=-1L && url!=null && refresh)
                                {
                                    url = new StringBuffer().append(parser.timerValue).append(";").append(url).toString();
                                }
                            }
                            catch(Exception ioe)
                            {
                            }
                        }
                        else if(refreshTime!=null)
                        {
                            // A refresh string is used unchanged as the next URL.
                            url = refreshTime;
                        }

                        try
                        {
                            // A blank URL leaves the loader untouched except in the autoseek case.
                            if(loader!=null && !Strings.isBlank(url))
                            {
                                // Resets the request state so the follow-up starts with no status
                                // text, no parameters and method 0 unless an envelope sets them.
                                loader.statusText  = "";
                                loader.currentUrl  = url;
                                loader.refreshing  = refresh;
                                loader.forward     = forward;
                                loader.paramNames  = null;
                                loader.paramValues = null;
                                loader.followMethod = 0;

                                if(env!=null)
                                {
                                    // The envelope's first scratch value becomes the request
                                    // method, and fillParams puts parameter names into wrapper[0]
                                    // and values into wrapper[1].
                                    loader.followMethod = env.scratch[0];
                                    String[][] wrapper = new String[2][];
                                    Util.fillParams
                                    ( wrapper,deck,event.actionIndex,0);
                                    loader.paramNames  = wrapper[0];
                                    loader.paramValues = wrapper[1];
                                }
                            }
                            else if(autoseek!=0)
                            {
                                // Only the forward flag is set; currentUrl keeps its old value.
                                loader.forward = true;
                            }
                        }
                        catch(Exception e){}
                    }
                }

                // Focus moves to the parser's marked element only while the loader is still
                // running.
                if(this.loader!=null && this.loader.isRunning())
                {
                    this.loader.focusIndex = parser.markedIndex;
                }
            }
            catch(Throwable t){}
            // The parser is freed here, so after load returns, release has no parser left to free.
            if(loadListener!=null){ loadListener.release(); loadListener=null; }
            System.gc();
        }

        return -1;
    }

    /**
     * Scan incoming byte stream. Parse each token, and construct
     * an abstract web page model.
     * @param needInitialize
     * @return
     */
    public final int processStream( boolean needInitialize )
    {
        // Reads commands until one is unknown, the loader stops or reading fails; both exits close
        // the streams and return -1, and the incoming needInitialize is replaced per page before
        // parseTokens reads it.
        try
        {
            try
            {
                if(platform!=null)
                    platform.reclaimMemory(81920, 3);
                // Only a positive deck height is taken, and each page header overwrites it.
                if ( deck.contentHeight > 0 )
                {
                    height = deck.contentHeight;
                }
                read:
                for( ; ; )
                {
                    // Every package starts with an int command; the running check comes after this
                    // read, so a command read once the loader has stopped is dropped.
                    int cmd = input.readInt();
                    if( loader != null && loader.running == 0 ) break;
                    switch( cmd )
                    {
                        case 1:
                        case 20001:
                        case 20003:
                        case 20004:
                        case 20005:
                            // Commands accepted by Util.supportsVariables mark the deck as content
                            // type 1 while reload is enabled in Config.
                            if(Util.supportsVariables(cmd)&&Config.reloadEnabled)
                            {
                                deck.contentType = 1;
                            }
                            // A viewMode of -9 is never overwritten by a page command.
                            if(deck.viewMode != -9)
                            {
                                deck.viewMode = (short)cmd;
                            }

                            // Commands 20001, 20004 and 20005 read the page body through a chunk
                            // limited to width bytes; commands 1 and 20003 read it straight from
                            // input.
                            needInitialize = cmd != 1 && cmd != 20003;

                            try
                            {
                                // load package size, package contents, and page layout
                                input.readInt();
                                // The header is a size int and a UTF string, both dropped, then
                                // width and height.
                                input.readUTF();
                                width = input.readInt();
                                height = input.readInt();
                                // Reserves four units per width unit in the shared cache; for
                                // example, width 240 reserves 960.
                                WebClient.cache.reserve(width<<2);

                                // The third argument is true unless flag bit 1 is set.
                                renderer.setupPage
                                (
                                    width,
                                    height,
                                    !Util.hasFlag(flags, 1),
                                    true
                                );
                                // Parse failures are swallowed, so a repaint is still requested
                                // for whatever was built.
                                parseTokens(needInitialize);
                            }
                            catch(Throwable e)
                            {
                            }

                            if( display != null )
                            {
                                display.requestRepaint(30);
                            }
                            break;

                        // Image package: size, then a name, then size bytes of image data.
                        case 2:
                        case 10010:
                        case 10011:
                        case 10012:
                        {
                            Thread.yield();

                            // s keeps the source position from before the image bytes so a failed
                            // read can be skipped to the package end; 0 means no skip.
                            int s = 0;
                            int size = 0;

                            try
                            {
                                size = input.readInt();
                                progressTotal += size;
                                chunkCount ++;
                                Thread.yield();

                                if(loader!=null)
                                {
                                    // Worked example: with one image of 3000 bytes, progressTotal
                                    // is 3001, and with height 320 the estimate is 960320 and
                                    // confirmed is 576192 + 900 = 577092; the products are int
                                    // arithmetic and wrap past Integer.MAX_VALUE.
                                    int estimate = progressTotal*height/chunkCount;
                                    int confirmed = estimate*3/5;

                                    // Assume 3/10 are confirmed,
                                    // 7/10 can be overrided in the future.
                                    confirmed += progressTotal*3/10;
                                    loader.showProgress
                                    (
                                        source.position,
                                        confirmed,
                                        estimate,
                                        2,
                                        1
                                    );
                                }

                                // The name may carry a size suffix, handled below.
                                String name = input.readUTF();

                                // Images that cannot get enough memory are skipped.
                                if
                                (
                                    !platform.reclaimMemory((size<<1)+30024, 3)
                                &&  Browser.isMemoryLow( size + 20240 )
                                )
                                {
                                    input.skipBytes(size);
                                }
                                else
                                {
                                    // Position taken just before the data, so s + size is where
                                    // this package ends.
                                    s = source.position;
                                    byte[] imageData = Strings.readBytes
                                    (input, size, -1);
                                    int width = 0, height = 0;
                                    int index = name.lastIndexOf('#');

                                    // The name may end with "#width,height".
                                    if(index!=-1)
                                    {
                                        // Example: "logo.png#16,12" gives width 16, height 12 and
                                        // name "logo.png"; without a comma the suffix is still
                                        // removed and the size stays 0.
                                        String str = name.substring
                                            (index+1,name.length());
                                        int idx = str.indexOf(',');
                                        if(idx!=-1)
                                        {
                                            width = Strings.parseInt
                                            (str.substring(0,idx));
                                            height = Strings.parseInt
                                            (str.substring(idx+1,str.length()));
                                        }
                                        name = name.substring(0,index);
                                    }

                                    Image image = null;
                                    // Without a positive declared size the data is decoded now to
                                    // learn the size; with one, image stays null and only the raw
                                    // bytes go to the renderer.
                                    if( width<=0 || height<=0 )
                                    {
                                        image = Image.createImage
                                        (imageData,0,size);
                                        width = image.getWidth();
                                        height = image.getHeight();
                                    }
                                    renderer.setImage
                                            (name,image,imageData,width,height);
                                }
                            }
                            catch(OutOfMemoryError e)
                            {
                                // Asks the platform for size times 512 bytes, for example 512000
                                // for a 1000-byte image.
                                platform.ensureFreeMemory(size<<9);
                            }
                            catch(Exception e)
                            {
                                try
                                {
                                    int rest;
                                    // Example: s 4000, size 1000 and position 4600 skip the
                                    // remaining 400 bytes; if position has already passed 5000
                                    // nothing is skipped.
                                    if(s!=0 && size!=0 && (rest = s + size - source.position)>0)
                                    {
                                        source.skip(rest);
                                    }
                                }
                                catch(Exception e1)
                                {
                                }
                            }

                            if( display != null )
                            {
                                display.requestRepaint(30);
                            }
                            break;
                        }

                        // Reads a byte limit and a UTF string that is dropped; later commands read
                        // through a ChunkInputStream over source limited to that many bytes.
                        case 40001:
                            try
                            {
                                int limit = input.readInt();
                                input.readUTF();
                                input = null;
                                ChunkInputStream bh = new ChunkInputStream(source);
                                bh.limit = limit;
                                input = new DataInputStream(bh);
                            }
                            catch(Exception e)
                            {
                            }
                            break;

                        // Both packages share the int and UTF header, which is read and dropped
                        // before the records.
                        case 40002:
                        case 40003:
                            try
                            {
                                input.readInt();
                                input.readUTF();
                                // Created lazily, so sessionData stays null until one of these
                                // packages arrives.
                                if(sessionData==null)
                                {
                                    sessionData = new Hashtable();
                                }
                                switch(cmd)
                                {
                                    case 40002:
                                        readLinks();
                                        break;
                                    case 40003:
                                        readNaviRecords();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            catch(Exception e)
                            {
                            }
                            break;

                        // An unknown command ends the loop normally, and the streams are closed
                        // after it.
                        default:
                            break read;
                    }
                }
            }
            catch(Exception e)
            {
                throw e;
            }
            catch(OutOfMemoryError e)
            {
                // Frees memory before the error reaches the outer handler, which closes the
                // streams and returns -1.
                platform.reclaimMemoryDefault();
                throw e;
            }
        }
        catch(Throwable e)
        {
            // Any failure ends the load with the streams closed and -1 returned, the same result
            // as a normal end.
            closeStreams();
            return -1;
        }
        closeStreams();
        return -1;
    }

    /**
     * Like finish but without the pause, yield and repaint servicing, and the streams stay open;
     * display is checked for null here.
     */
    public final void stop()
    {
        if(loader!=null) loader.showProgress(0, 99, 3);
        setBusy(true);
        if(display!=null)
            display.requestRepaint(30);
        if(renderer!=null)
        {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Reads elements until element 26 closes, memory runs out or reading throws, such as at end of
     * stream. Text collects in buffer and goes to the renderer as plain text or as the label of
     * the link, anchor, title, option or button around it. readToken clears the shared attribute
     * arrays on every call, so a case must copy what it needs before it reads again.
     */
    private void parseTokens(boolean useContent)
    {
        // Sizes match readToken's limits: five string slots, four ints, two bytes and four flags.
        byte[][]              strings   = { null, null, null, null, null };
        int[]                 integers  = new int[4];
        byte[]                singles   = new byte[2];
        boolean[]             booleans  = new boolean[4];
        ByteArrayOutputStream buffer    = null;
        try
        {
            ChunkInputStream bh = null;
            // The content chunk is limited to width bytes, and the close of element 26 skips what
            // is left of it.
            if(useContent)
            {
                input = null;
                bh = new ChunkInputStream(source);
                bh.limit = width;
                input = new DataInputStream(bh);
            }

            // Nesting state: linkId is -1 outside a link, cardIndex -1 outside a card, listKind -1
            // outside a list, 0 for element 7 and 1 for element 9.
            int         inTitle         =  0;
            int         linkId          = -1;
            int         anchorOpen      =  0;
            int         cardIndex       = -1;
            int         resourceId      = -1;
            int         enableAnchor    =  0;
            Stack       listStack       =  null;
            int         listKind        = -1;
            int         tokenCount      =  0;
            // The first time content passes the screen bottom, a single repaint is made.
            int         repaintDue      =  1;
            int         progressStep    = 32;
            byte[]      selectTitle     =  null;
            byte[]      selectName      =  null;
            boolean     selectMultiple  =  false;
            boolean     selectFlag      =  false;
            Vector      selectionText   =  null;
            byte        selectedIndex   = -1;
            byte        optionIndex     = -1;
            int         optionWidth     =  0;
            int         inOption        =  0;
            Object[]    selectionItems  =  null;
            buffer = new ByteArrayOutputStream();

            parse:
            for( ; ; )
            {
                int token = readToken
                    (input, strings, integers, singles, booleans, null);
                tokenCount++;
                // Non-negative tokens open an element, negative ones close it.
                int opening = token>=0 ? 1 : 0;
                // True for counts 0 to 63, 128 to 191 and so on, so memory is checked on every
                // token in alternate runs of 64; for example, count 64 gives 64 & 64 = 64, and the
                // check is skipped.
                if((tokenCount&0x40)==0)
                {
                    // Parsing stops only when memory is low and neither reclaim call frees any.
                    if(Browser.isMemoryLow(1024) && !platform.reclaimMemory(0, 1) && !platform.reclaimMemoryDefault())
                        break;
                    Thread.yield();
                }
                if(repaintDue!=0 && renderer.cursorY>Browser.screenHeight)
                {
                    if( display != null )
                        display.repaintIfCurrent();
                    repaintDue = 0;
                }
                else if((tokenCount%progressStep)==0)
                {
                    if(loader!=null)
                    {
                        loader.showProgress( source.position, source.position, width, 1, 1 );
                    }
                    if(progressStep<256) progressStep <<= 1;
                }

                // From here token is non-negative, and opening holds the direction.
                if(opening==0) token = -token;

                if(token==0)
                {
                    // Read text
                    byte[] text = Strings.readBytes(input);
                    // Empty text, one space and two spaces are dropped, so layout is not padded
                    // with blank runs.
                    if(text.length==0 ||
                       (text.length==1 && text[0]==' ') ||
                       (text.length==2 && text[0]==' ' && text[1]==' '))
                    {
                        continue;
                    }
                    // Outside links and anchors the buffer is flushed once it exceeds 1500 bytes,
                    // before new text is added; inside them text is never flushed, so the whole
                    // label stays in one piece.
                    if(linkId==-1 && anchorOpen==0)
                    {
                        if(buffer.size()>1500)
                        {
                            renderer.addBytes(buffer.toByteArray());
                            buffer.reset();
                        }
                        buffer.write(text, 0, text.length);
                    }
                    else
                    {
                        buffer.write(text, 0, text.length);
                    }
                }
                else if(inTitle==0 && anchorOpen==0 && inOption==0 && linkId==-1 && buffer.size()>0)
                {
                    renderer.addBytes(buffer.toByteArray());
                    buffer.reset();
                }

                // Even element numbers are handled here and odd ones in the second switch; for
                // example, 4 is a link and 3 a resource.
                if((token & 0x01)==0)
                {
                    switch(token)
                    {
                        case 2:
                            inTitle = opening;
                            if(opening==0)
                            {
                                // The title is the text gathered since the title opened, which the
                                // rule above kept in the buffer.
                                renderer.setTitle(Strings.toText(buffer.toByteArray()));
                                buffer.reset();
                            }
                            break;

                        case 4:
                            if(opening!=0)
                            {
                                // Flag 0 marks the link and flag 1 makes it an anchor; a link
                                // still open is dropped, and its buffered text joins the new
                                // link's label.
                                boolean marked   = booleans[0];
                                boolean isAnchor = booleans[1];
                                if(linkId!=-1)
                                {
                                    linkId = -1;
                                }
                                if(isAnchor)
                                {
                                    // An anchor opens no record here; its label is emitted as a
                                    // button when the element closes.
                                    anchorOpen = 1;
                                    continue;
                                }
                                linkId = renderer.addRecord(cardIndex, isAnchor, marked, deck.contentType, strings[0]);
                                break;
                            }
                            // The closing side emits the link text with its record id, or the
                            // anchor as a button labelled with the buffer, using the current
                            // resource id.
                            if(linkId!=-1)
                            {
                                if(buffer.size()>0)
                                {
                                    renderer.addBytes(buffer.toByteArray(), linkId);
                                }
                                linkId = -1;
                            }
                            if(anchorOpen!=0)
                            {
                                byte[] anchorType = Strings.toBytes("wml:anchor");
                                renderer.addSimpleButton(anchorType, buffer.toByteArray(), resourceId, 4, null, anchorType);
                                anchorOpen = 0;
                            }
                            buffer.reset();
                            // A resetAnchor postponed by element 38 closing inside the link runs
                            // here.
                            if(enableAnchor!=0)
                            {
                                enableAnchor = 0;
                                renderer.resetAnchor();
                            }
                            break;

                        case 6:
                            if(opening!=0)
                            {
                                byte[] src = strings[0];
                                byte[] alt = strings[1];
                                // The image block takes the current linkId, so an image inside a
                                // link joins that link.
                                renderer.addBlock(src, integers[0], integers[1], booleans[0], linkId, alt);
                            }
                            break;

                        case 12:
                            if(opening!=0)
                            {
                                // Type comes from single byte 1; title and name fall back on each
                                // other, and when both are null the input is skipped.
                                byte   type  = singles[1];
                                byte[] title = strings[2];
                                byte[] value = strings[3];
                                byte[] name  = strings[4];
                                if(title==null)
                                {
                                    title = name;
                                }
                                if(name==null && title!=null)
                                {
                                    name = title;
                                }
                                if(name==null && title==null)
                                {
                                    break;
                                }
                                switch(type)
                                {
                                    // Types 0 and 1 become a one-line text field, 2 and 3 a
                                    // toggle, 6 is ignored, 7 is hidden and 8 an image field; any
                                    // other type becomes a simple button.
                                    case 0:
                                    case 1:
                                        renderer.addTextField(title, value, name, 1, integers[2], integers[3],
                                                type, resourceId, cardIndex, booleans[0], booleans[1], booleans[2]);
                                        break;
                                    case 2:
                                    case 3:
                                        renderer.addToggle(title, value, resourceId, booleans[0], type, name,
                                                booleans[1], booleans[3]);
                                        break;
                                    case 6:
                                        break;
                                    case 7:
                                        renderer.addHidden(title, value, resourceId, name);
                                        break;
                                    case 8:
                                    {
                                        byte[] src = strings[0];
                                        byte[] alt = strings[1];
                                        // When imageQuality is 0, the given size is replaced by
                                        // one character's width and the font height.
                                        if(Config.imageQuality==0)
                                        {
                                            integers[0] = platform.font.charWidth('\u7f2c');
                                            integers[1] = platform.font.getHeight();
                                        }
                                        renderer.addFormField(resourceId, title, name, src, alt,
                                                integers[0], integers[1], booleans[0]);
                                        break;
                                    }
                                    default:
                                        renderer.addSimpleButton(title, value, resourceId, type, strings[3], name);
                                        break;
                                }
                            }
                            break;

                        case 14:
                            if(opening!=0)
                            {
                                // The title falls back on the name; options are collected in
                                // selectionText until the select closes.
                                selectTitle = strings[0];
                                selectName  = strings[4];
                                if(selectTitle==null) selectTitle = selectName;
                                selectMultiple = booleans[0];
                                selectFlag     = booleans[1];
                                selectionText  = new Vector();
                                selectedIndex  = -1;
                                optionIndex    = -1;
                                break;
                            }
                            // Adds the select with its options, its selected index and the widest
                            // option text measured so far.
                            renderer.addChoice(selectTitle, selectName, selectMultiple, selectFlag,
                                    resourceId, cardIndex, selectedIndex, selectionText, optionWidth);
                            selectionText = null;
                            break;

                        case 16:
                        {
                            if(opening!=0)
                            {
                                // Each option is an array of text, value bytes and a selected
                                // Boolean; in single-choice mode the first selected option sets
                                // selectedIndex.
                                inOption = 1;
                                optionIndex++;
                                selectionItems = new Object[3];
                                selectionItems[1] = strings[0];
                                selectionItems[2] = new Boolean(booleans[0]);
                                if(!selectMultiple && booleans[0] && selectedIndex==-1)
                                {
                                    selectedIndex = optionIndex;
                                }
                                break;
                            }
                            inOption = 0;
                            // The option text is the buffer, kept from flushing by inOption, and
                            // its width is measured in the renderer's default font.
                            String text = Strings.toText(buffer.toByteArray());
                            buffer.reset();
                            int textWidth;
                            if((textWidth = renderer.defaultFont.stringWidth(text)) > optionWidth)
                            {
                                optionWidth = textWidth;
                            }
                            selectionItems[0] = text;
                            selectionText.addElement(selectionItems);
                            selectionItems = null;
                            break;
                        }

                        case 18:
                            if(opening!=0)
                            {
                                // Attributes are copied before the loop below, because each
                                // readToken call clears the arrays; columns come from int 0 and
                                // rows from int 1.
                                byte[]  name  = strings[4];
                                byte[]  title = strings[0];
                                boolean incr  = booleans[0];
                                boolean inv   = booleans[1];
                                int     cols  = integers[0];
                                int     rows  = integers[1];
                                StringBuffer value = new StringBuffer();
                                if(title==null)
                                {
                                    title = name;
                                }
                                // Collect the enclosed text up to the closing tag.
                                byte next;
                                // Reading stops only at element 18 closing; an end of stream
                                // throws, which ends the whole parse.
                                do
                                {
                                    if((next = readToken(input, strings, integers, singles, booleans, null))==0)
                                    {
                                        value.append(Strings.toText(Strings.readBytes(input)));
                                    }
                                } while(next!=-18);
                                renderer.addTextField(title, value.toString(), name, rows, cols, -1, 18,
                                        resourceId, cardIndex, incr, inv, 0);
                            }
                            break;

                        case 26:
                            // Closing 26 ends the page body: the rest of the limited chunk is
                            // skipped, input reads source directly again and parsing ends; for
                            // example, limit 5000 with 4200 consumed skips 800 bytes.
                            if(opening==0)
                            {
                                if(!Util.hasFlag(flags, 1))
                                {
                                    renderer.scrollToCursor();
                                }
                                if(useContent)
                                {
                                    int rest;
                                    if((rest = bh.limit - bh.consumed) > 0)
                                    {
                                        bh.skipRemaining(rest);
                                    }
                                    input = null;
                                    input = new DataInputStream(source);
                                }
                                break parse;
                            }
                            // Opening 26 only starts a new line, and neither side does layout when
                            // flag bit 1 is set.
                            if(!Util.hasFlag(flags, 1))
                            {
                                renderer.newLine();
                            }
                            break;

                        case 28:
                        {
                            // Attributes are taken before the loop for the same reason as in
                            // element 18; the content is the last text read before 28 closes.
                            byte[] title   = strings[0];
                            byte[] value   = strings[1];
                            byte[] content = null;
                            byte[] name    = strings[4];
                            byte   kind    = singles[0];
                            if(title==null)
                            {
                                title = name;
                            }
                            // Collect the enclosed text up to the closing tag.
                            byte next;
                            do
                            {
                                if((next = readToken(input, strings, integers, singles, booleans, null))==0)
                                {
                                    content = Strings.readBytes(input);
                                }
                            } while(next!=-28);
                            // Kind 1 makes a button of type 5, any other kind type 4; the enclosed
                            // tokens are read in both directions, but only an opening adds the
                            // button.
                            int type = 4;
                            if(kind==1)
                            {
                                type = 5;
                            }
                            if(opening!=0)
                            {
                                renderer.addButton(title, value, content, resourceId, type, name);
                            }
                            break;
                        }

                        case 34:
                        {
                            byte[] value = strings[0];
                            if(opening!=0 && value!=null)
                            {
                                renderer.addAnchor(Strings.toText(value));
                            }
                            break;
                        }

                        case 36:
                            // Runs on both opening and closing, using the first two int
                            // attributes.
                            renderer.setPageId(integers[0], integers[1]);
                            break;

                        case 38:
                            if(opening!=0)
                            {
                                renderer.setAnchorId(integers[0]);
                                break;
                            }
                            // Inside a link the reset is postponed to the link's close by
                            // enableAnchor; otherwise it runs at once.
                            if(linkId!=-1)
                            {
                                enableAnchor = 1;
                                break;
                            }
                            renderer.resetAnchor();
                            break;

                        case 40:
                            if(opening!=0)
                            {
                                renderer.pushState(integers[0], true);
                                break;
                            }
                            renderer.popState(true);
                            break;

                        case 50:
                            // The extra string is read and dropped so the next token starts in
                            // step; element 51 does the same.
                            input.readUTF();
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch(token)
                    {
                        case 1:
                            renderer.breakAndFlag();
                            break;

                        case 3:
                            if(opening!=0)
                            {
                                // A resource takes three string attributes and single byte 0, and
                                // its id goes to the inputs, buttons and selects that follow.
                                resourceId = renderer.addResource(strings[0], strings[1], strings[2],
                                        singles[0], deck.contentType);
                                break;
                            }
                            // Closing keeps the resource id inside a card and clears it outside
                            // one, with a break.
                            if(cardIndex==-1) resourceId = -1;
                            if(cardIndex==-1) renderer.breakAndFlag();
                            break;

                        case 5:
                            if(opening!=0)
                            {
                                renderer.tryBreakLine();
                                renderer.setBreakFlag();
                                // Indent by the nesting depth, at most four levels.
                                StringBuffer idNum = new StringBuffer(2);
                                // The stack holds only the enclosing lists, so a top-level item
                                // gets no indent and one nested level gets two no-break spaces.
                                if(listStack!=null)
                                {
                                    for(int t=0;t<listStack.size() && t<4;t++)
                                    {
                                        idNum.append('\u00a0').append('\u00a0');
                                    }
                                }
                                renderer.addLine(idNum.toString());
                            }
                            break;

                        case 7:
                        case 9:
                            if(opening!=0)
                            {
                                // The enclosing kind is pushed only if a list is already open; for
                                // example, 7 then 9 pushes 0 and sets kind 1, closing pops back to
                                // 0 and drops the empty stack, and the next close sets -1.
                                if(listKind>=0)
                                {
                                    if(listStack==null)
                                    {
                                        listStack = new Stack();
                                    }
                                    listStack.push(new Integer(listKind));
                                }
                                if(token==9)
                                {
                                    listKind = 1;
                                    break;
                                }
                                listKind = 0;
                                break;
                            }
                            if(listStack!=null)
                            {
                                try { listKind=((Integer)listStack.pop()).intValue(); } catch(Exception e) {}
                                if(listStack.empty()) listStack=null;
                                break;
                            }
                            listKind = -1;
                            break;

                        case 19:
                            if(opening!=0)
                            {
                                byte[] name = strings[0];
                                byte[] text = strings[1];
                                try
                                {
                                    // Name and value go to handleParameter, and any failure is
                                    // ignored so parsing goes on.
                                    handleParameter(Strings.toText(name), Strings.toText(text));
                                }
                                catch(Exception e)
                                {
                                }
                            }
                            break;

                        case 23:
                            renderer.breakAndFlag();
                            break;

                        case 27:
                            if(opening!=0)
                            {
                                renderer.finish();
                            }
                            break;

                        case 41:
                            if(opening!=0)
                            {
                                // Inputs and selects take cardIndex, and it goes back to -1 when
                                // the card closes.
                                cardIndex = renderer.addCard();
                                break;
                            }
                            cardIndex = -1;
                            break;

                        case 51:
                            input.readUTF();
                            break;

                        default:
                            break;
                    }
                }

                if(token==-1) break;
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            // Runs on every exit, including the low-memory break and exceptions.
            try { if(buffer!=null) buffer.close(); } catch(Exception e) {}
        }
    }

    /**
     * Reads one element: a byte of 60 or more is opening element byte minus 60, followed by
     * attributes; smaller bytes, including negative closings and 0 for text, come back with no
     * attributes.
     */
    private static byte readToken(DataInputStream input,
        byte[][] strings,
        int[] numbers,
        byte[] singles,
        boolean[] booleans,
        int[] size) throws IOException
    {
        byte  token;
        byte  attributeToken;
        byte  attributeId;

        // Clearing every slot first means an attribute missing from this element reads as null, 0
        // or false.
        for( int i=0; i<strings.length; i++ )    { strings[i] = null; }
        for( int i=0; i<numbers.length; i++ )    { numbers[i] = 0; }
        for( int i=0; i<singles.length; i++ )    { singles[i] = 0; }
        for( int i=0; i<booleans.length; i++ )   { booleans[i] = false; }

        // For example, byte 64 returns 4, an opening link, with its attributes read.
        if( (token=input.readByte())>=60 )
        {
            token -= 60;

            // Attributes follow until -1.
            while( (attributeToken=input.readByte())!=-1 )
            {
                // The attribute code picks the type by range and the slot by offset; for example,
                // 84 puts a string in strings[4]; the payload is read even when the slot is out of
                // range.
                if( attributeToken>=80 )
                {
                    attributeId = (byte)(attributeToken - 80);
                    byte[] attribute = Strings.readBytes(input);
                    if( attributeId>=0 && attributeId<5 )
                    {
                        strings[ attributeId ] = attribute;
                    }
                    continue;
                }

                if( attributeToken>=60 )
                {
                    attributeId = (byte)(attributeToken - 60);
                    int value   = input.readInt();
                    if( attributeId>=0 && attributeId<4 )
                    {
                        numbers[ attributeId ] = value;
                    }
                    continue;
                }

                // A flag attribute has no payload; its presence alone sets the slot.
                if( attributeToken>=40 )
                {
                    attributeId = (byte)(attributeToken - 40);
                    if( attributeId>=0 && attributeId<4 )
                    {
                        booleans[ attributeId ] = true;
                    }
                    continue;
                }

                if( attributeToken>=20 )
                {
                    attributeId = (byte)(attributeToken - 20);
                    byte value = input.readByte();
                    if( attributeId>=0 && attributeId<2 )
                    {
                        singles[ attributeId ] = value;
                    }
                    continue;
                }

                // An integer array, read and dropped.
                int length = input.readInt();
                if( length<0 )
                {
                    throw new IOException();
                }
                for( int i=0; i<length; i++)
                {
                    input.readInt();
                }
            }
        }
        return token;
    }

    /**
     * Names are matched case-insensitively and values case-sensitively, except for the pt value;
     * any failure, such as a null value, is ignored.
     */
    private void handleParameter(String name,String value)
    {
        try
        {
            name = name.toLowerCase();
            if("show_model".equals(name))
            {
                this.renderer.handleCommand(value);
                return;
            }

            else if("dwurl".equals(name))
            {
                // Only stored here; a later dwcookie uses it as the cookie's URL.
                downloadUrl = value;
                return;
            }

            else if(name.equals("dwcookie"))
            {
                platform.setCookie(downloadUrl, value);
                return;
            }

            else if(name.equals("download_prompt"))
            {
                // prompt, install or open, and transform map to help tips 1, 2 and 16; other
                // values add nothing.
                if(value.equals("prompt"))
                {
                    renderer.addHelpTip(1);
                }
                else if(value.equals("install")||value.equals("open"))
                {
                    renderer.addHelpTip(2);
                }
                else if (value.equals("transform"))
                {
                    renderer.addHelpTip(16);
                }
            }

            else if(name.toLowerCase().equals("favorec"))
            {
                FavoriteHandler.queueEntry(value);
                return;
            }

            else if(name.equals("pt"))
            {
                // Adds two records outside any card, Upload and Download, each on its own line.
                if (value.toLowerCase().equals("favoinfo") && renderer != null) {
                    byte[] favUrl = Strings.toBytes("ext:upload_favo");
                    int uploadRef = renderer.addRecord(-1, false, false, (byte) 0, favUrl);
                    renderer.addString("Upload", uploadRef);
                    renderer.breakAndFlag();

                    byte[] bsdUrl = Strings.toBytes("u:bsd");

                    int downloadRef = renderer.addRecord(-1, false, false,
                            (byte) 0, bsdUrl);
                    renderer.addString("Download", downloadRef);
                    renderer.breakAndFlag();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * @param busy
     */
    public final void setBusy( boolean busy )
    {
        // Does nothing once the renderer has been released.
        if(renderer!=null)
            renderer.render(busy);
    }

    /**
     * Reads navigation records sent by the server and stores
     * the first allowed one as a menu item.
     */
    private void readNaviRecords()
    {
        // Each record is a dropped UTF string, a category, a url, a size and size bytes; the
        // payload of every other record is skipped to keep the stream in step.
        try
        {
            int count = input.readInt();
            boolean stored = false;

            for( int i=0; i<count; i++ )
            {
                input.readUTF();

                String category = input.readUTF();
                String url      = input.readUTF();
                int size        = input.readInt();

                // !stored comes first, so isValueChanged is not called again once a record has
                // been stored.
                if
                (
                    !stored &&
                    "lp_navi".equals(category) &&
                    !Strings.isBlank(url) &&
                    platform.isValueChanged(category,url)
                )
                {
                    byte[] content = new byte[size];

                    input.readFully(content);
                    MenuItem item = new MenuItem();
                    item.name     = category;
                    item.value    = url;
                    item.data     = content;

                    Config.addMenuItem(item);
                    // The records after it are still read, so the stream stays in step.
                    stored = true;
                    continue;
                }
                input.skip(size);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Reads links sent by the server and passes the allowed
     * ones to the loader.
     */
    private void readLinks()
    {
        // Each entry is a category and a url; every lp_navi entry with a non-blank url that
        // isValueChanged accepts passes its category string to addLink.
        try
        {
            int count = input.readInt();

            for( int i=0; i<count; i++ )
            {
                String category = input.readUTF();

                String url      = input.readUTF();

                if
                (
                    "lp_navi".equals(category) &&
                    !Strings.isBlank(category) &&
                    !Strings.isBlank(url) &&
                    platform.isValueChanged(category,url) &&
                    loader != null
                )
                {
                    loader.addLink(category);
                }
            }
        }
        catch(Exception e)
        {
        }
    }
}
