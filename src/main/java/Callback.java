/*
 * Fetches pages for a small mobile browser on a background thread, and also downloads queued
 * images. Pages come either through an assigned proxy server, which answers with a binary header
 * block, tagged records and a page stream, or directly over HTTP. The proxy path runs
 * checkNetwork, assignServer, tryServers and sendRequests, which posts a tagged body from
 * buildCommandBlob; processResponse then reads the reply and hands the stream to a PageLoader. The
 * direct path runs fetchPage, fetchWithRedirects and sendRequest. Every step checks busyState, so
 * clearing it from another thread cancels the job at the next check. Connection settings, the
 * reassignment flag and per-host request counts are static and shared by all instances, and
 * syncStats posts those counts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Runs one network job per thread. The state given at construction picks the job: 0, 2, 3 and 5
 * load a page, 1 drains the image queue, and 4 does nothing. After run() ends, releaseResources()
 * has dropped the streams, form data and image queue, so an instance is not reused.
 */
public final class Callback extends Thread
{
    /**
     * The HTTP connection of the current step. closeStreams() closes it but keeps the reference,
     * and sendRequests leaves the last piece's connection open so processResponse can read the
     * proxy's reply from it.
     */
    private HttpConnection connection = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;
    /**
     * Wraps the reply stream. PageLoader is given both this wrapper and the DataInputStream built
     * on it, and fetchImage reads all bytes from its data field.
     */
    private ResponseStream responseStream = null;
    /**
     * The page being filled. The main constructor writes pageUrl on it without a null check, so
     * jobs built that way need a non-null page.
     */
    private PageState page = null;
    /**
     * The page the request came from, or null. Null marks a fresh page: the proxy path then resets
     * the page and keeps it off the view history, and the direct WML path clears it instead of
     * pushing it. Its title and URL go into the request body as tags 73 and 75.
     */
    private PageState referrerPage = null;
    /**
     * Media type of a direct reply, without parameters. fetchPage forces it to WML for any non-200
     * reply so that the generated error page is rendered like a normal page.
     */
    private String contentType = null;
    Hashtable headerCache = null;
    /**
     * -1 means no pending id. Otherwise run() passes it to finishPending after a direct load that
     * had a referrer page.
     */
    int pendingId = -1;
    /**
     * Parsed from the proxy's remain header. A value of 1 together with a request id makes run()
     * send another round carrying that id; 0 makes processResponse stop the loader once the stream
     * is read.
     */
    private int remainSeconds = 0;
    /**
     * Taken from the reqid header and written as tag 69 in the next request body. processResponse
     * clears it before reading new headers, so only the latest reply decides whether it is sent
     * again.
     */
    private String requestId = null;
    /**
     * Set when the proxy names another server or hands the page to the direct path, and by
     * fetchPage for text replies. processResponse stops right after the headers when it is set.
     */
    private boolean redirected = false;
    /**
     * Recomputed at the start of every attempt in run(). When true, processResponse skips the
     * command records and the history push, and shows message 6 instead of message 1.
     */
    private boolean reuseRequest = false;
    private boolean gotResponse = false;
    /**
     * Set when the job has to switch between proxy and direct loading. run() then goes round its
     * attempt loop again, as long as the job is still busy.
     */
    private boolean needsReload = false;
    /**
     * Cookie text from the proxy's cookie header, held until the page URL record arrives so it can
     * be stored under that page's host.
     */
    private String pendingCookie = null;
    private BrowserApp appState = null;
    PageView view = null;
    String url = null;
    /**
     * 0 is GET, with form data appended to the query string; 1 is POST, with the data sent as the
     * body. Every followed redirect resets it to 0.
     */
    byte method = 0;
    /**
     * Bit set read by hasFlag and written by setFlag, addressed by bit number. Bits 1 and 2 mark
     * command jobs and stop run() from calling pageLoaded; bit 2 also keeps the page off the view
     * history; bit 3 resets the page after the proxy headers; bit 5 marks a fired timed jump; bits
     * 16 and 17 mark cd_query and cd_update commands.
     */
    private int flags = 0;
    /**
     * The full command URL with its query, kept because url loses the query in the constructor.
     * buildCommandBlob reads the cd_req parameter from it for cd_update jobs.
     */
    private String commandQuery = null;
    /**
     * Status texts indexed by step; postMessage shows them only for jobs allowed to report status.
     */
    private String[] messages = null;
    String referer = null;
    /**
     * From meta[1]. buildCommandBlob sends 1 for multipart/form-data and 0 for any other non-empty
     * value.
     */
    private String formEnctype = null;
    /**
     * From meta[2]. Used to encode a direct POST body and sent to the proxy as tag 68.
     */
    private String formCharset = null;
    String charset = null; // charset of a direct reply, from its Content-Type
    /**
     * 0 loads through the proxy (processResponse), 1 fetches the address directly (fetchPage). A
     * proxy directwap header switches it to 1, and a direct HTML or other text reply switches it
     * back to 0.
     */
    byte loadMode = 0;
    /**
     * 1 while a job runs. When another thread sets it to 0 through clearBusy, the next isBusy
     * check stops the job and most steps return without setting an error.
     */
    byte busyState = 0;
    String fragment = null;
    /**
     * Parallel arrays: formValues[i] belongs to formNames[i]. Entries with a null name or value
     * are skipped when the request is built.
     */
    String[] formNames = null;
    String[] formValues = null;
    /**
     * Numeric field ids as text, paired with extraValues by index. buildCommandBlob writes each as
     * tag 71 with the parsed id as a short.
     */
    private String[] extraNames = null;
    private String[] extraValues = null;
    /**
     * Shared by all instances and by syncStats. Each main constructor copies it from Prefs; 1
     * connects straight to the host, any other value goes through the gateway. A first-run
     * assignment may change it.
     */
    private static byte networkMode = 0;
    /**
     * Index into userAgents used by buildUserAgent. Also copied from Prefs by each main
     * constructor and changed while a first-run assignment tries other settings.
     */
    private static byte userAgentIndex = 1;
    private byte state = 0;
    /**
     * Holds MenuItems whose label is an image URL. Only the image constructor creates it, so
     * queueImage works only on image jobs.
     */
    private Vector imageQueue = null;
    /**
     * Index of the last queue item already handled; -1 means none. fetchImage advances it by one
     * per item.
     */
    private int lastFetchedIndex = -1;
    public byte drainState = 0;
    /**
     * Receives each fetched image; fetchImage casts it to Metrics and attaches the image under the
     * queued URL.
     */
    private Object imageSink = null;
    /**
     * Set from outside to make the direct path fetch again. A retry waits before fetching;
     * fetchPage clears both flags once it handles a reply, and run() keeps looping while either is
     * set and the job is busy.
     */
    public boolean retryPending = false;
    public boolean reloadPending = false;
    /**
     * True only for jobs from the main constructor. It lets the proxy's ext header and page URL
     * record change shared and page state; image jobs leave it false.
     */
    private boolean metaAllowed = false;
    /**
     * 1 means run() should show an alert at the end; errorFlags picks which one and errorMessage
     * supplies the text.
     */
    private int errorCode = 0;
    private int errorFlags = 0;
    private String errorMessage = null;
    /**
     * Command strings gathered through addCommand during a cd_query job and sent together as one
     * cd_update when the job ends.
     */
    private Vector pendingCommands = null;
    /**
     * Count of direct requests per host, shared by all instances. fetchWithRedirects updates it,
     * syncStats posts it, and getStats exposes it.
     */
    private static Hashtable hostRequestCounts = new Hashtable();
    private static byte requestsSinceSync = 0;
    /**
     * When true, assignServer asks for a new server even if one is already set. requestAssignment
     * clears it after a single try, and a proxy reply header can set it.
     */
    private static boolean reassign = false;
    /**
     * How many times connectTo tries to open a connection. It is 1 during a first-run assignment,
     * so each failed setting costs a single try, and 2 otherwise.
     */
    private static byte maxAttempts = 2;
    /**
     * Indexed by userAgentIndex. The empty first and last entries make buildUserAgent return an
     * empty string, and connectTo then sends no User-Agent header.
     */
    private static String[] userAgents = new String[]{"", "MINIBROWSER/6.0",
            "Profile/MIDP-2.0 Configuration/CLDC-1.1", "OPENWAVE",
            "Mozilla/4.0 (compatible; MSIE 4.0; ) Opera", ""};

    /**
     * This constructor is for image draining only (state 1). Form data, view and app state are
     * left null.
     */
    public Callback(PageState page, Metrics imageSink)
    {
        // Image jobs get no view, app state or form data, and metaAllowed stays false.
        this.page = page;
        this.imageSink = imageSink;
        this.state = 1;
        new Vector(6);
        // The queue starts empty; queueImage fills it while drainImages is running.
        this.imageQueue = new Vector(6);
    }

    public Callback(BrowserApp appState, PageView view, PageState page,
            String url, byte method,
            String[] formNames, String[] formValues,
            String[] extraNames, String[] extraValues, String[] meta,
            byte loadMode, PageState referrerPage)
    {
        // Delegates with initial state 0, the ordinary page-loading job.
        this(appState, view, page, url, method, formNames, formValues,
                extraNames, extraValues, meta, loadMode, referrerPage, 0);
    }

    public Callback(BrowserApp appState, PageView view, PageState page,
            String url, byte method,
            String[] formNames, String[] formValues,
            String[] extraNames, String[] extraValues, String[] meta,
            byte loadMode, PageState referrerPage, int initialState)
    {
        this.page = page;
        this.referrerPage = referrerPage;
        this.appState = appState;
        this.view = view;
        this.state = (byte) initialState;
        // The request is stored on the page only the first time, and a page that already has a
        // header keeps it. fetchPage later restores the page's URL and title from this header, and
        // buildCommandBlob falls back to its referrer title.
        if (page != null && (page.header == null))
        {
            page.header = new Header();
            page.header.url = url;
            page.header.method = method;
            page.header.formNames = formNames;
            page.header.formValues = formValues;
            page.header.extraNames = extraNames;
            page.header.extraValues = extraValues;
            page.header.meta = meta;
            page.header.loadMode = loadMode;
            if (referrerPage != null)
            {
                page.header.refererTitle = referrerPage.pageTitle;
            }
        }
        this.url = url;
        this.method = method;
        // meta holds the referer, form encoding type and form charset at indexes 0, 1 and 2. With
        // null meta all three stay null.
        if (meta != null)
        {
            this.referer = meta[0];
            this.formEnctype = meta[1];
            this.formCharset = meta[2];
        }
        this.loadMode = loadMode;
        this.formNames = formNames;
        this.formValues = formValues;
        this.extraNames = extraNames;
        this.extraValues = extraValues;
        this.page.pageUrl = url;
        this.messages = WebClient.loadingMessages;
        this.metaAllowed = true;
        // Each job starts from the saved connection settings; assignServer may change these shared
        // copies and writes them back only when a changed setting led to an assignment.
        networkMode = Prefs.networkMode;
        userAgentIndex = Prefs.userAgentIndex;
        // A command URL turns the job into state 5. The query is kept in commandQuery, url keeps
        // only the part before '?', and the ctype parameter picks flag 16 or 17. For example, a
        // query with ctype=cd_update&cd_req=a:1 sets flag 17 and progress 51.
        if (url != null && url.indexOf("command/command=null") != -1)
        {
            int queryStart = this.url.indexOf("?");
            String commandType = ArrayUtil.getParam("ctype", this.url);
            this.commandQuery = this.url;
            this.state = 5;
            this.url = this.url.substring(0, queryStart);
            if ("cd_query".equals(commandType))
            {
                this.setFlag(16);
            }
            else if ("cd_update".equals(commandType))
            {
                this.setFlag(17);
                this.appState.setProgress(51);
            }
            // Both command kinds set flags 1 and 2, so run() never reports pageLoaded for them and
            // processResponse never pushes their page onto the view history.
            this.setFlag(1);
            this.setFlag(2);
        }
    }

    /**
     * Cancels the job by clearing busyState. A state 5 command job ignores a non-forced clear, so
     * only clearBusy(true) stops it; the timed-jump path uses the non-forced form.
     */
    public final void clearBusy(boolean force)
    {
        if (force || this.state != 5)
        {
            this.busyState = 0;
        }
    }

    public final boolean isBusy()
    {
        return this.busyState == 1;
    }

    /**
     * Takes a bit number, not a mask: hasFlag(16) tests the mask 1 << 16.
     */
    private final boolean hasFlag(int bit)
    {
        return ArrayUtil.hasBit(this.flags, 1 << bit);
    }

    private final void setFlag(int bit)
    {
        this.flags |= 1 << bit;
    }

    /**
     * Dispatches on state. Every path ends in releaseResources, and an Error escaping the job
     * clears busy with force and asks the app to report status.
     */
    public final void run()
    {
        Thread.yield();
        try
        {
            switch (this.state)
            {
                case 0:
                case 2:
                case 3:
                case 5:
                    try
                    {
                        // Busy is set before anything else, so a cancel from this point on is seen
                        // by every later check.
                        this.busyState = 1;
                        boolean cancelled = false;
                        // "t:" addresses are timed: "t:slp:" waits before loading
                        if (this.url != null && this.url.startsWith("t:"))
                        {
                            if (this.url.startsWith("t:slp:"))
                            {
                                this.handleSleepUrl();
                            }
                            // The sleep clears busy when the page is no longer current, and that
                            // counts as a cancel here.
                            cancelled = !this.isBusy();
                        }
                        if (!cancelled)
                        {
                            // At most 8 attempts. An attempt repeats only while busy and when the
                            // step set needsReload or the proxy reported remain 1. Example: the
                            // proxy answers with directwap, so loadMode becomes 1 and attempt 2
                            // fetches the page directly; if that reply is HTML, fetchPage sets
                            // loadMode back to 0 and attempt 3 goes through the proxy.
                            int attempt = 0;
                            this.postMessage(this.messages[0], 1);
                            // A '#fragment' is split off before the first request so it is never
                            // sent; readCommands adds it back to the page URL the proxy reports.
                            this.splitFragment();
                            while (++attempt <= 8)
                            {
                                // A follow-up round happens only when the previous proxy reply
                                // gave remain 1 and a request id; both come from readHeaders.
                                this.reuseRequest = this.remainSeconds == 1 && this.requestId != null;
                                this.needsReload = false;
                                this.redirected = false;
                                if (this.loadMode == 0)
                                {
                                    this.processResponse();
                                }
                                else if (this.loadMode == 1)
                                {
                                    // The direct path loops inside one attempt while a retry or
                                    // reload is pending, splitting any new fragment each time and
                                    // dropping it after the fetch.
                                    do
                                    {
                                        this.splitFragment();
                                        this.fetchPage();
                                        this.fragment = null;
                                    }
                                    while ((this.retryPending || this.reloadPending)
                                            && this.isBusy());
                                }
                                if (!((this.needsReload || this.remainSeconds == 1) && this.isBusy()))
                                {
                                    break;
                                }
                            }
                            Thread.yield();
                            // Reached only when the loop ends without an exception; the page is
                            // marked finished even if a step stopped early.
                            this.page.loadState = 1;
                            if (!this.hasFlag(1) && !this.hasFlag(2))
                            {
                                this.appState.pageLoaded(this.page);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        try
                        {
                            // After a timed jump has loaded, and only when the job was not
                            // cancelled, the page's remaining timed jumps are dropped.
                            if (this.hasFlag(5) && this.isBusy()
                                    && this.page.timedJumps != null)
                            {
                                this.page.timedJumps.removeAllElements();
                                this.page.timedJumps = null;
                            }
                            // A finished cd_query that gathered commands sends a single cd_update
                            // job for all of them; with no commands, or when cancelled, the update
                            // ends at once. Example: commands a and b, where a has stored value 3
                            // and b has none, give
                            // command/command=null?ctype=cd_update&cd_req=a:3;b:0.
                            if (this.hasFlag(16))
                            {
                                if (this.isBusy())
                                {
                                    boolean submitted = false;
                                    int count;
                                    if (this.pendingCommands != null
                                            && (count = this.pendingCommands.size()) > 0)
                                    {
                                        submitted = true;
                                        StringBuffer request;
                                        (request = new StringBuffer()).append("command/command=null?ctype=cd_update&cd_req=");
                                        for (int i = 0; i < count; ++i)
                                        {
                                            String command = (String) this.pendingCommands.elementAt(i);
                                            String storedValue;
                                            if ((storedValue = this.appState.getStoredValue(command)) == null)
                                            {
                                                storedValue = "0";
                                            }
                                            request.append(command).append(":").append(storedValue);
                                            if (i != count - 1)
                                            {
                                                request.append(";");
                                            }
                                        }
                                        this.appState.submitRequest(null, request.toString(), null,
                                                (byte) 0, null, 5, -1);
                                    }
                                    if (!submitted)
                                    {
                                        this.appState.finishUpdate();
                                    }
                                }
                                else
                                {
                                    this.appState.finishUpdate();
                                }
                            }
                            else if (this.hasFlag(17))
                            {
                                this.appState.finishUpdate();
                            }
                            // Direct loads that started from a referrer page and carry a pending
                            // id report back with the view and the loaded page.
                            if (this.loadMode == 1 && this.pendingId != -1
                                    && this.referrerPage != null)
                            {
                                this.appState.finishPending(this.pendingId, this.view, this.page);
                            }
                            // Only one alert is shown: the first bit set among 16, 1, 8, 4 and 2,
                            // in that order. An out-of-memory error (16) therefore outranks a
                            // failed proxy (8), a failed assignment (4) or a failed direct request
                            // (2).
                            if (this.errorCode == 1)
                            {
                                int errorBits = this.errorFlags;
                                String message = this.errorMessage;
                                if (ArrayUtil.hasBit(errorBits, 16))
                                {
                                    this.view.showAlert(16, message);
                                }
                                else if (ArrayUtil.hasBit(errorBits, 1))
                                {
                                    this.view.showAlert(1, message);
                                }
                                else if (ArrayUtil.hasBit(errorBits, 8))
                                {
                                    this.view.showAlert(8, message);
                                }
                                else if (ArrayUtil.hasBit(errorBits, 4))
                                {
                                    this.view.showAlert(4, message);
                                }
                                else if (ArrayUtil.hasBit(errorBits, 2))
                                {
                                    this.view.showAlert(2, message);
                                }
                            }
                            if (this.page != null)
                            {
                                this.page.trimAll();
                            }
                            // The cache is saved only when the app does not already mark it dirty
                            // and the job was not cancelled.
                            if (!this.appState.cacheDirty && this.isBusy())
                            {
                                this.appState.saveCache();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            // This inner finally clears busy and empties the status text even if
                            // the cleanup above threw.
                            this.busyState = 0;
                            this.postMessage("", 0);
                        }
                    }
                    break;
                case 1:
                    // The image job stays busy while draining; drainState starts at 0 so the drain
                    // keeps waiting for queued images.
                    this.busyState = 1;
                    this.drainState = 0;
                    this.drainImages();
                    this.busyState = 0;
                    break;
                case 4:
                    // State 4 only toggles busy and does no network work.
                    this.busyState = 1;
                    this.busyState = 0;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception escaping the job clears busy with force, which also stops state 5
            // command jobs.
            this.clearBusy(true);
        }
        catch (Error e)
        {
            this.clearBusy(true);
            if (this.appState != null)
            {
                this.appState.reportStatus();
            }
        }
        finally
        {
            this.releaseResources();
        }
    }

    /**
     * The list is created on first use; each call appends, so the same command added twice is sent
     * twice.
     */
    public final void addCommand(Object command)
    {
        if (this.pendingCommands == null)
        {
            this.pendingCommands = new Vector();
        }
        this.pendingCommands.addElement(command);
    }

    /**
     * Closes the streams and connection, then drops the references to them and to the form data
     * and image queue; page, view and appState stay referenced.
     */
    private final void releaseResources()
    {
        this.closeStreams();
        this.connection = null;
        this.responseStream = null;
        this.inputStream = null;
        this.outputStream = null;
        this.extraNames = null;
        this.extraValues = null;
        this.formNames = null;
        this.formValues = null;
        this.imageSink = null;
        this.imageQueue = null;
        this.fragment = null;
        this.headerCache = null;
    }

    /**
     * Decides only whether status reaches the view. State 3 and 5 jobs stay silent, and a state 2
     * job is silent when its page's silentMode is 1.
     */
    private final boolean isSendAllowed()
    {
        if (this.state == 3 || this.state == 5)
        {
            return false;
        }
        if (this.state == 2 && this.page.silentMode == 1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public final void showMessage(String message)
    {
        this.postMessage(message, 127);
    }

    // kind 127 shows a progress message, other kinds switch the view's mode
    private void postMessage(String text, int kind)
    {
        if (this.isSendAllowed())
        {
            this.view.statusText = text;
            // Kind 127 first switches an idle view (mode 0) into mode 1 so the text shows, then
            // pulses it; other kinds set the view mode directly and request a repaint. run() uses
            // kind 1 at the start and kind 0 with empty text at the end.
            if (kind == 127)
            {
                if (this.view.mode == 0)
                {
                    this.view.setMode((byte) 1);
                }
                this.view.pulse();
            }
            else
            {
                this.view.setMode((byte) kind);
                this.view.requestRepaint();
            }
        }
    }

    /**
     * Passes load progress to the view, under the same silence rule as status text.
     */
    public final void notifyPage(int current, int total, int phase)
    {
        if (this.isSendAllowed())
        {
            this.view.setLoadProgress(current, total, (byte) phase);
            this.view.pulse();
        }
    }

    // the url has the form "t:slp:<seconds>|<target>"
    private final void handleSleepUrl()
    {
        // For t:slp:5|ext:a:example.com the spec is 5|ext:a:example.com, the delay 5 seconds, and
        // the target example.com is loaded directly with loadMode 1; an ext:e: prefix picks the
        // proxy path instead. A negative count is treated as 0.
        String spec;
        int separator = (spec = this.url.substring("t:slp:".length(), this.url.length())).indexOf('|');
        int seconds;
        if ((seconds = ArrayUtil.parseInt(spec.substring(0, separator))) < 0)
        {
            seconds = 0;
        }
        try
        {
            Thread.sleep(seconds * 1000);
            // The load goes on only if the page is still the view's current page. Otherwise the
            // job stops quietly.
            if (this.page == this.view.getActivePage() && this.isBusy())
            {
                // Flag 5 makes run() drop the page's timed jumps later, and clearing referrerPage
                // makes the load treat the page as fresh.
                this.setFlag(5);
                this.referrerPage = null;
                String target = spec;
                int index;
                // The target is taken after '|' only when the bar sits within the first four
                // characters, so the seconds field can have at most three digits.
                if ((index = spec.indexOf('|')) != -1 && index < 4)
                {
                    target = target.substring(index + 1, target.length());
                }
                if (target.startsWith("ext:a:"))
                {
                    this.loadMode = 1;
                    target = target.substring("ext:a:".length(), target.length());
                }
                else if (target.startsWith("ext:e:"))
                {
                    this.loadMode = 0;
                    target = target.substring("ext:e:".length(), target.length());
                }
                this.url = target;
            }
            else
            {
                this.clearBusy(false);
            }
        }
        catch (Exception e)
        {
            this.clearBusy(false);
        }
    }

    /**
     * Loads url directly and acts on the reply type: WML goes to a PageLoader, other text and
     * XHTML switch the job to the proxy path, and any other type goes to showUnsupported. Failures
     * set errorCode 1 with bit 2, or bit 16 for out-of-memory, and the connection is closed and
     * the view repainted at the end.
     */
    private void fetchPage()
    {
        if (this.reloadPending)
        {
            this.postMessage(WebClient.loadingMessages[11], 127);
        }
        else if (this.retryPending)
        {
            this.postMessage(WebClient.loadingMessages[11], 127);
            int delay = 5000;
            int separator;
            // an optional "<seconds>;" prefix sets the delay
            if ((separator = this.url.indexOf(';')) != -1)
            {
                int seconds;
                if ((seconds = ArrayUtil.parseInt(this.url.substring(0, separator))) != 0)
                {
                    delay = seconds * 1000;
                }
                this.url = this.url.substring(separator + 1, this.url.length());
            }
            try
            {
                Thread.sleep(delay);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            if (!this.isBusy())
            {
                return;
            }
            if (!this.url.startsWith("http://"))
            {
                this.url = ArrayUtil.concat("http://", this.url);
                if (this.page.header != null)
                {
                    this.page.header.url = this.url;
                }
            }
            // A failed send while still busy sets bit 2 and errorCode 1; a cancelled job returns
            // without an error.
            if (!this.fetchWithRedirects() && this.isBusy())
            {
                this.errorFlags = ArrayUtil.setBit(this.errorFlags, 2);
                this.errorCode = 1;
                return;
            }
            this.postMessage(this.messages[9], 127);
            if (this.connection == null)
            {
                throw new IOException();
            }
            Thread.yield();
            // A cancel after the send closes everything; contentType then stays as it was and the
            // type dispatch below is skipped while not busy.
            if (!this.isBusy())
            {
                this.closeStreams();
            }
            else
            {
                int responseCode = this.connection.getResponseCode();
                String responseMessage = ArrayUtil.normalize(this.connection.getResponseMessage());
                InputStream stream;
                // Any status other than 200 becomes a generated error page typed as WML, so it
                // goes through the same branch as a real WML page. 404, 415 and 500 get their own
                // descriptions, every other code a generic one, plus the code and the server's
                // message.
                if (responseCode != HttpConnection.HTTP_OK)
                {
                    this.closeStreams();
                    this.contentType = "text/vnd.wap.wml";
                    String description;
                    switch (responseCode)
                    {
                        case HttpConnection.HTTP_NOT_FOUND:
                            description = "The server has not found anything matching the requested URI (Uniform Resource Identifier).";
                            break;
                        case HttpConnection.HTTP_UNSUPPORTED_TYPE:
                            description = "The server is refusing to service the request because the entity of the request is in a format not supported by the requested resource for the requested method.";
                            break;
                        case HttpConnection.HTTP_INTERNAL_ERROR:
                            description = "The server encountered an unexpected condition that prevented it from fulfilling the request.";
                            break;
                        default:
                            description = "http request error";
                            break;
                    }
                    stream = ErrorPage.build(description, responseCode, responseMessage);
                }
                else
                {
                    stream = this.connection.openInputStream();
                    String contentTypeHeader = this.connection.getHeaderField("Content-Type");
                    this.connection.getLength();
                    // parseContentType splits the header into the bare type and its charset, which
                    // are kept in contentType and charset.
                    String[] type = ArrayUtil.parseContentType(contentTypeHeader);
                    this.contentType = type[0];
                    this.charset = type[1];
                }
                this.responseStream = new ResponseStream(stream);
                this.inputStream = new DataInputStream(this.responseStream);
            }
            this.page.pageUrl = this.url;
            Thread.yield();
            if (this.isBusy() && this.contentType != null)
            {
                if ("text/vnd.wap.wml".equals(this.contentType))
                {
                    // State 2 jobs load into the page as it is. Others prepare it first: a fresh
                    // page is cleared and gets its URL and title back from the header, a page with
                    // a referrer is pushed onto the view history, and a retried or reloaded page
                    // is cleared and stays in direct mode.
                    if (this.state != 2)
                    {
                        if (this.referrerPage == null)
                        {
                            this.page.clearAll();
                            if (this.page.header != null)
                            {
                                this.page.pageUrl = this.page.header.url;
                                this.page.pageTitle = this.page.header.refererTitle;
                            }
                        }
                        else if (!this.retryPending && !this.reloadPending)
                        {
                            this.view.pushPage(this.page);
                        }
                        else
                        {
                            this.page.clearAll();
                            this.page.pageUrl = this.url;
                            this.page.loadMode = 1;
                        }
                    }
                    this.retryPending = false;
                    this.reloadPending = false;
                    PageLoader loader;
                    (loader = new PageLoader(this.appState, this.view, this.page, this.inputStream, this.responseStream)).cb = this;
                    // Progress is set to 99 of 100 just before the loader starts reading.
                    this.notifyPage(99, 100, 3);
                    loader.startLoad(1);
                }
                else if (this.contentType.startsWith("text/")
                        && !this.contentType.equals("text/vnd.sun.j2me.app-descriptor")
                        || "application/vnd.wap.xhtml+xml".equals(this.contentType)
                        || "application/xhtml+xml".equals(this.contentType))
                {
                    this.retryPending = false;
                    this.reloadPending = false;
                    this.needsReload = true;
                    this.redirected = true;
                    this.requestId = null;
                    this.remainSeconds = 0;
                    this.loadMode = 0;
                    this.page.loadMode = 0;
                    // For a submitted form, the fields are rebuilt from the referrer page into
                    // form and extra sets, passed through removeNamed, and replace the submitted
                    // arrays for the proxy request.
                    if (this.formNames != null && this.formValues != null)
                    {
                        this.formNames = null;
                        this.formValues = null;
                        String[][] formFields = new String[2][];
                        String[][] extraFields = new String[2][];
                        ArrayUtil.fillNames(formFields, this.referrerPage);
                        ArrayUtil.fillValues(extraFields, this.referrerPage);
                        ArrayUtil.removeNamed(formFields, extraFields);
                        this.formNames = formFields[0];
                        this.formValues = formFields[1];
                        this.extraNames = extraFields[0];
                        this.extraValues = extraFields[1];
                    }
                }
                else
                {
                    // Unsupported types are passed to the app with the address and referer, and
                    // the connection is closed.
                    this.retryPending = false;
                    this.reloadPending = false;
                    this.appState.showUnsupported(this.url, this.referer);
                    this.closeStreams();
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // Out of memory while busy records bit 16 with the error text; run() shows it ahead of
            // any other alert.
            if (this.isBusy())
            {
                this.errorFlags = ArrayUtil.setBit(this.errorFlags, 16);
                this.errorMessage = e.toString();
                this.errorCode = 1;
            }
        }
        catch (Exception e)
        {
            if (this.isBusy())
            {
                this.errorFlags = ArrayUtil.setBit(this.errorFlags, 2);
                this.errorCode = 1;
            }
        }
        finally
        {
            this.closeStreams();
            this.view.requestRepaint();
        }
    }

    /**
     * Builds the final address and sends it, following redirects. Returns false for an empty url,
     * a send that could not start or was cancelled, or an exception, which also fills
     * errorMessage. On true the connection holds the last reply.
     */
    private final boolean fetchWithRedirects()
    {
        boolean ok = true;
        if (this.url == null || this.url.length() == 0)
        {
            return false;
        }
        else
        {
            // an address through the 10.0.0.172 gateway takes the host of the referring page
            if (this.url != null && this.url.indexOf(WebClient.wapGateway) != -1
                    && this.referer != null && this.referer.startsWith("http://"))
            {
                UrlParts urlParts;
                String path = (urlParts = new UrlParts(this.url)).path;
                String refererHost = new UrlParts(this.referer).host;
                this.url = urlParts.scheme + "://" + refererHost + path;
            }
            String body = "";
            // A '$' in the address means form values are put into the address instead of being
            // sent as a body. Without form data of its own, all fields of the referrer page are
            // used. The first value for a name is kept unless it still contains '$', in which case
            // a later value replaces it.
            if (this.url.indexOf('$') != -1)
            {
                Hashtable variables = new Hashtable();
                if (this.formNames == null || this.formNames.length == 0)
                {
                    if (this.referrerPage != null)
                    {
                        String[][] fields;
                        ArrayUtil.fillAll(fields = new String[2][], this.referrerPage, 1);
                        this.formNames = fields[0];
                        this.formValues = fields[1];
                    }
                }
                if (this.formNames != null)
                {
                    for (int i = 0; i < this.formNames.length; ++i)
                    {
                        if (this.formValues[i] != null && this.formNames[i] != null)
                        {
                            String existing;
                            if ((existing = (String) variables.get(this.formNames[i])) == null || existing.indexOf('$') != -1)
                            {
                                variables.put(this.formNames[i], this.formValues[i]);
                            }
                        }
                    }
                }
                this.url = ArrayUtil.replaceVars(this.url, variables);
            }
            else
            {
                // Without '$' the form fields become the request body, used as the query for GET
                // and the posted body for POST.
                body = ArrayUtil.joinPairs(this.formNames, this.formValues);
            }
            if (this.method == 0 && body != null && body.length() > 0)
            {
                boolean hasQuery;
                if (this.url.indexOf("?") != -1)
                {
                    hasQuery = true;
                }
                else
                {
                    hasQuery = false;
                }
                if (hasQuery)
                {
                    this.url = ArrayUtil.concat3(this.url, "&", body);
                }
                else
                {
                    this.url = ArrayUtil.concat3(this.url, "?", body);
                }
            }
            // Each pass sends once. A 300 to 307 reply with a new Location is followed up to 8
            // times as a GET without body, the old address becoming the referer; a 502 is resent
            // once. Any other reply, a ninth redirect, or a 3xx without a usable Location ends the
            // loop with true.
            int redirects = 0;
            int badGatewayRetried = 0;
            while (true)
            {
                UrlParts parts;
                String host = (parts = new UrlParts(this.url)).host;
                String path = parts.path;
                try
                {
                    if (!this.sendRequest(this.method == 1, body, host, path))
                    {
                        return false;
                    }
                    // per-host request statistics
                    if (requestsSinceSync >= 60)
                    {
                        hostRequestCounts.clear();
                    }
                    else if (requestsSinceSync >= 10)
                    {
                        (new Thread(new Cleanup())).start();
                        requestsSinceSync = 0;
                    }
                    else
                    {
                        if (hostRequestCounts.containsKey(host))
                        {
                            int count = ((Integer) hostRequestCounts.get(host)).intValue() + 1;
                            hostRequestCounts.put(host, new Integer(count));
                        }
                        else
                        {
                            hostRequestCounts.put(host, new Integer(1));
                        }
                        ++requestsSinceSync;
                    }
                    Thread.yield();
                    if (!this.isBusy())
                    {
                        this.closeStreams();
                        return false;
                    }
                    int responseCode = this.connection.getResponseCode();
                    // Cookies are stored from every reply, redirects included, before the status
                    // is examined.
                    this.appState.cookieManager.storeCookies(host, path, this.connection);
                    if (responseCode >= 300 && responseCode <= 307)
                    {
                        String location;
                        // Location is looked up in three spellings; the first one found wins.
                        if ((location = this.connection.getHeaderField("Location")) == null)
                        {
                            location = this.connection.getHeaderField("location");
                        }
                        if (location == null)
                        {
                            location = this.connection.getHeaderField("LOCATION");
                        }
                        if (location != null && location.length() != 0 && !location.equals(this.url)
                                && ++redirects <= 8)
                        {
                            if (this.isSendAllowed())
                            {
                                // The bracketed number is the request about to go out, so the
                                // first redirect shows [2].
                                this.postMessage(ArrayUtil.concatAll(WebClient.loadingMessages[11], "[", String.valueOf(redirects + 1), "]"), 127);
                            }
                            this.referer = this.url;
                            this.url = ArrayUtil.resolveUrl(this.url, location);
                            this.method = 0;
                            body = "";
                            this.connection.close();
                            continue;
                        }
                    }
                    else if (responseCode == HttpConnection.HTTP_BAD_GATEWAY && badGatewayRetried == 0)
                    {
                        badGatewayRetried = 1;
                        continue;
                    }
                }
                catch (ConnectionNotFoundException e)
                {
                    ok = false;
                    this.errorMessage = e.toString();
                }
                catch (Exception e)
                {
                    ok = false;
                    this.errorMessage = e.toString();
                }
                return ok;
            }
        }
    }

    /**
     * Opens a connection to url and sets the method, a Referer header, a Cookie header and, for
     * POST, the body. Returns false when no connection was obtained or the job was cancelled; on
     * true the reply is read by the caller.
     */
    private boolean sendRequest(boolean post, String body, String host,
            String path) throws IOException
    {
        this.closeStreams();
        try
        {
            this.connection = this.openConnection(this.url);
        }
        catch (Exception e)
        {
        }
        if (this.connection == null)
        {
            return false;
        }
        Thread.yield();
        if (!this.isBusy())
        {
            this.closeStreams();
            return false;
        }
        else
        {
            if (post)
            {
                this.connection.setRequestMethod("POST");
            }
            else
            {
                this.connection.setRequestMethod("GET");
            }
            // The referer is left out when empty or when it is the literal home.
            if (this.referer != null && this.referer.length() > 0
                    && !"home".equals(this.referer))
            {
                this.connection.setRequestProperty("Referer", this.referer);
            }
            String cookie;
            if ((cookie = this.appState.cookieManager.getCookieHeader(host)) != null && cookie.length() != 0)
            {
                this.connection.setRequestProperty("Cookie", cookie);
            }
            if (post && body != null && body.length() > 0)
            {
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream stream = this.connection.openOutputStream();
                byte[] bytes;
                try
                {
                    // The body is encoded in the form's charset when one is given, else UTF-8; an
                    // unknown charset falls back to the platform default encoding.
                    if (ArrayUtil.hasText(this.formCharset))
                    {
                        bytes = body.getBytes(this.formCharset);
                    }
                    else
                    {
                        bytes = body.getBytes("UTF-8");
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    bytes = body.getBytes();
                }
                stream.write(bytes);
                stream.close();
            }
            return true;
        }
    }

    /**
     * Runs one proxy round: send the request, then read the reply in order, first a header block,
     * then tagged records unless this is a follow-up round, then the page stream through a
     * PageLoader. It returns early when cancelled or redirected. Exceptions only trigger
     * reportStatus; out of memory also sets error bit 16.
     */
    private final void processResponse()
    {
        try
        {
            if (!this.isBusy())
            {
                return;
            }
            boolean gotResponse = this.checkNetwork();

            String contentTypeHeader;
            if (!this.isBusy())
            {
                return;
            }
            else
            {
                // A reply typed as WML is not taken as the proxy's answer: the status changes to
                // message 6 and the whole network step runs once more, and only that second result
                // counts.
                if (gotResponse && this.connection != null)
                {
                    if ((contentTypeHeader = this.connection.getHeaderField("Content-Type")) != null
                            && contentTypeHeader.toLowerCase().indexOf("text/vnd.wap.wml") >= 0)
                    {
                        this.postMessage(this.messages[6], 127);
                        Thread.yield();
                        gotResponse = this.checkNetwork();
                    }
                }

                // Only jobs that may show status stop here on a failed send with errorCode 1;
                // silent jobs go on to the reading steps.
                if (this.isSendAllowed())
                {
                    if (!gotResponse)
                    {
                        this.postMessage(this.messages[7], 127);
                        this.errorCode = 1;
                        return;
                    }

                    if (!this.reuseRequest)
                    {
                        this.postMessage(this.messages[1], 127);
                    }
                    else
                    {
                        this.postMessage(this.messages[6], 127);
                    }
                }

                // The previous round's id and remain count have already been sent, so they are
                // cleared and only this reply's headers decide whether another round follows.
                this.requestId = null;
                this.remainSeconds = 0;
                if (!this.isBusy())
                {
                    return;
                }
                else
                {
                    Thread.yield();
                    if (this.connection == null)
                    {
                        throw new IOException();
                    }
                    else
                    {
                        String reassignHeader;
                        // A true value in this reply header makes the next assignServer call ask
                        // for a new server.
                        if ((reassignHeader = this.connection.getHeaderField("reassing")) != null && "true".equals(reassignHeader))
                        {
                            reassign = true;
                        }

                        this.responseStream = new ResponseStream(this.connection.openInputStream());
                        this.inputStream = null;
                        this.inputStream = new DataInputStream(this.responseStream);
                        // The reply starts with the header block, which must be read before the
                        // records and page that follow it in the same stream.
                        this.readHeaders(this.inputStream);
                        if (this.redirected)
                        {
                            return;
                        }
                        else if (!this.isBusy())
                        {
                            return;
                        }
                        else
                        {
                            if (!this.reuseRequest)
                            {
                                // A first round reads the command records, then keeps the title,
                                // URL and loaded flag so a reset page can get them back.
                                this.readCommands();
                                String savedTitle = this.page.pageTitle;
                                String savedUrl = this.page.pageUrl;
                                boolean savedLoaded = this.page.loaded;
                                // Without a referrer the page is treated as fresh: flag 3 resets
                                // it and flag 2 keeps it off the view history.
                                if (this.referrerPage == null)
                                {
                                    this.setFlag(2);
                                    this.setFlag(3);
                                }

                                if (!this.isBusy())
                                {
                                    return;
                                }

                                if (this.hasFlag(3))
                                {
                                    // resetState(true) wipes the page, and the three saved values
                                    // are put back so the records just read are not lost.
                                    this.page.resetState(true);
                                    this.page.pageTitle = savedTitle;
                                    this.page.pageUrl = savedUrl;
                                    this.page.loaded = savedLoaded;
                                }

                                if (!this.hasFlag(2))
                                {
                                    this.view.pushPage(this.page);
                                }
                            }

                            if (this.hasFlag(16))
                            {
                                // A cd_query empties the app's fetched items before the new list
                                // is read from the stream.
                                this.appState.clearFetchedItems();
                            }

                            PageLoader loader;
                            (loader = new PageLoader(this.appState, this.view, this.page, this.inputStream, this.responseStream)).cb = this;
                            this.postMessage(this.messages[2], 127);
                            if (!this.isBusy())
                            {
                                return;
                            }
                            else
                            {
                                // The loader reads the rest of the stream, saving automatically
                                // when Prefs.autoSave says so; it is stopped only when the proxy
                                // announced no remaining time.
                                loader.processStream(Prefs.autoSave);
                                if (this.remainSeconds == 0)
                                {
                                    loader.stop();
                                }

                                this.postMessage(this.messages[3], 127);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            this.appState.reportStatus();
        }
        catch (OutOfMemoryError e)
        {
            this.appState.reportStatus();
            if (this.isBusy())
            {
                this.errorFlags = ArrayUtil.setBit(this.errorFlags, 16);
                this.errorMessage = e.toString();
                this.errorCode = 1;
            }
        }
        finally
        {
            try
            {
                BrowserApp.homeUrl.equals(this.page.pageUrl);
                // The app is refreshed only once CellPainter reports ready; errors here are
                // ignored and the connection is still closed.
                if (CellPainter.isReady())
                {
                    this.appState.refresh();
                }
            }
            catch (Exception e)
            {
            }

            this.closeStreams();
        }
    }

    // reads tagged records: 0 page url, 1 serial number, 2 loaded flag
    private void readCommands() throws IOException
    {
        if (this.inputStream == null)
        {
            throw new IOException();
        }
        else
        {
            // Records are read until a tag byte below 0 ends the list or the job is cancelled;
            // tags 0, 1 and 2 are each followed by one UTF string.
            while (this.isBusy())
            {
                byte tag;
                if ((tag = this.inputStream.readByte()) < 0)
                {
                    return;
                }

                if (tag == 0)
                {
                    String pageUrl;
                    pageUrl = this.inputStream.readUTF();
                    // A cookie from the headers is stored under the host of this page URL. The
                    // host's list is first replaced by an empty one and addCookies then adds the
                    // new cookie. A parse error drops the cookie, and the pending value is cleared
                    // in both cases.
                    if (this.pendingCookie != null && this.pendingCookie.length() > 0
                            && pageUrl != null && pageUrl.length() > 0)
                    {
                        try
                        {
                            CookieManager cookieMgr = this.appState.cookieManager;
                            Cookie cookie = CookieManager.parseSetCookie(this.pendingCookie);
                            Vector cookies;
                            (cookies = new Vector()).addElement(cookie);
                            String host = new UrlParts(pageUrl).host;
                            int index;
                            // the host's cookie list starts afresh
                            if ((index = cookieMgr.findCookieIndex(host)) != -1)
                            {
                                cookieMgr.cookieStore.removeElementAt(index);
                                Vector emptyList = new Vector(6);
                                Object[] entry;
                                (entry = new Object[2])[0] = host;
                                entry[1] = emptyList;
                                cookieMgr.cookieStore.addElement(entry);
                            }
                            cookieMgr.addCookies(host, cookies);
                        }
                        catch (Exception e)
                        {
                        }

                        this.pendingCookie = null;
                    }

                    if (this.fragment != null)
                    {
                        pageUrl = pageUrl + '#' + this.fragment;
                    }

                    if (this.metaAllowed)
                    {
                        this.page.pageUrl = pageUrl;
                    }
                }
                else if (tag == 1)
                {
                    String serial;
                    serial = this.inputStream.readUTF();
                    // A serial is taken only when the stored one is missing or shorter than 5
                    // characters and the new one is longer than 5; it is then saved with the
                    // account.
                    if (BrowserApp.serialNumber == null || BrowserApp.serialNumber.length() < 5)
                    {
                        if (serial != null && serial.length() > 5)
                        {
                            BrowserApp.serialNumber = serial;
                            Prefs.saveAccount();
                        }
                    }
                }
                else if (tag == 2)
                {
                    String value;
                    value = this.inputStream.readUTF();
                    // Any casing of true marks the page as loaded; every other value clears it.
                    this.page.loaded = value.toLowerCase().equals("true");
                }
            }
        }
    }

    /**
     * Reads an int count and that many UTF key/value pairs; unknown keys are skipped. After the
     * pair at index 21 the loop stops, so at most 22 pairs are read whatever the count says.
     */
    private void readHeaders(DataInputStream input) throws IOException
    {
        if (input == null)
        {
            throw new IOException();
        }
        else
        {
            int pairCount = input.readInt();

            for (int i = 0; i < pairCount; ++i)
            {
                String key = input.readUTF();
                String value = input.readUTF();
                // The ext value is stored app-wide and sent back as tag 76 in later requests.
                if (key.equals("ext") && this.metaAllowed)
                {
                    if (value != null)
                    {
                        BrowserApp.extParam = value;
                    }
                }
                else if (key.equals("remain"))
                {
                    // Example: remain 1 together with a reqid header makes run() send another
                    // round carrying that id.
                    this.remainSeconds = ArrayUtil.parseInt(value);
                }
                else if (key.equals("reqid"))
                {
                    this.requestId = value;
                }
                else
                {
                    if (key.equals("redirect"))
                    {
                        // A redirect switches the shared assigned server and stops reading at
                        // once, leaving later pairs unread; processResponse then returns without
                        // reading the page.
                        this.redirected = true;
                        BrowserApp.assignedServer = value;
                        this.requestId = null;
                        this.remainSeconds = 0;
                        return;
                    }

                    if (key.equals("pageinfo"))
                    {
                        this.page.pageTitle = value;
                    }
                    else if (key.equals("directwap"))
                    {
                        // directwap hands the page to the direct path: run() repeats the attempt
                        // with loadMode 1, and the request id and remain count are dropped.
                        this.needsReload = true;
                        this.redirected = true;
                        this.requestId = null;
                        this.remainSeconds = 0;
                        this.loadMode = 1;
                        this.page.loadMode = 1;
                    }
                    else if (key.equals("cookie"))
                    {
                        this.pendingCookie = value;
                    }
                    else if (key.equals("dn"))
                    {
                        BrowserApp.deviceName = value;
                    }
                }

                if (i > 20)
                {
                    break;
                }
            }
        }
    }

    private final boolean checkNetwork()
    {
        // Runs three steps in order: obtain an assigned server, fetch the remote config, whose
        // result is not used, then send the request. True means the last piece was sent and its
        // connection is open for reading.
        this.closeStreams();
        boolean assigned = false;
        // Assignment failing while still busy sets error bit 4, and the proxy failing bit 8. Failing
        // after cancellation reports false without marking an error.
        assigned = this.assignServer();
        if (!assigned && this.isBusy())
        {
            this.errorFlags = ArrayUtil.setBit(this.errorFlags, 4);
            return false;
        }
        else
        {
            this.fetchRemoteConfig();
            if (!this.isBusy())
            {
                this.closeStreams();
                return false;
            }
            else if (this.tryServers())
            {
                return true;
            }
            else
            {
                if (this.isBusy())
                {
                    this.errorFlags = ArrayUtil.setBit(this.errorFlags, 8);
                }
                return false;
            }
        }
    }

    /**
     * Sends to the assigned server up to four times, 30 ms apart, then forces a new assignment and
     * sends once more to the new server, five sends at most. Example: four failures set reassign,
     * assignServer asks for a new server, and that last send decides the result.
     */
    private boolean tryServers()
    {
        boolean ok = false;
        ok = this.sendRequests(BrowserApp.assignedServer, "/");
        if (!this.isBusy())
        {
            this.closeStreams();
            return false;
        }

        if (!ok)
        {
            for (int attempt = 0; attempt < 3; ++attempt)
            {
                try
                {
                    Thread.sleep(30L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                ok = this.sendRequests(BrowserApp.assignedServer, "/");
                if (ok)
                {
                    break;
                }
            }
        }

        if (!ok)
        {
            this.closeStreams();
            reassign = true;
            if (this.assignServer())
            {
                ok = this.sendRequests(BrowserApp.assignedServer, "/");
            }
        }

        return ok;
    }

    // posts the request in pieces of at most 1000 bytes, one connection per piece
    private boolean sendRequests(String host, String path)
    {
        try
        {
            if (host == null || host.length() == 0)
            {
                this.closeStreams();
                return false;
            }
            // The body is cut into pieces of at most 1000 bytes, and every piece goes out on its
            // own connection with the same random request key.
            byte[][] chunks = ArrayUtil.split(this.buildCommandBlob(), 1000);
            long requestKey = new Random().nextLong();

            for (int chunkIndex = 0; chunkIndex < chunks.length; ++chunkIndex)
            {
                byte[] chunk = chunks[chunkIndex];
                if (!this.isBusy())
                {
                    this.closeStreams();
                    return false;
                }

                this.closeStreams();
                this.connection = this.openConnectionFor(host, path);
                if (this.connection == null)
                {
                    this.closeStreams();
                    return false;
                }

                if (!this.isBusy())
                {
                    this.closeStreams();
                    return false;
                }

                this.postMessage(this.messages[8], 127);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "text/xml");
                boolean lastChunk = chunkIndex >= chunks.length - 1;
                ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
                DataOutputStream frame = new DataOutputStream(frameBytes);

                // With more than one piece, each frame starts with tag 1 and the low 32 bits of
                // the key, then tag 2 and the 1-based piece number. Every frame then has tag 15, a
                // byte that is 1 only on the last piece, and the piece bytes.
                if (chunks.length > 1)
                {
                    frame.writeByte(1);
                    frame.writeInt((int) requestKey);
                    frame.writeByte(2);
                    frame.writeShort(chunkIndex + 1);
                }

                frame.writeByte(15);
                if (lastChunk)
                {
                    frame.writeByte(1);
                }
                else
                {
                    frame.writeByte(0);
                }

                frame.write(chunk);
                byte[] data = frameBytes.toByteArray();
                frame.close();
                frameBytes.close();
                this.appState.reportStatus();
                if (!this.isBusy())
                {
                    this.closeStreams();
                    return false;
                }

                this.outputStream = this.connection.openDataOutputStream();
                this.outputStream.write(data, 0, data.length);

                if (!this.isBusy())
                {
                    this.closeStreams();
                    return false;
                }

                try
                {
                    if (this.outputStream != null)
                    {
                        this.outputStream.close();
                        this.outputStream = null;
                    }

                    if (!this.isBusy())
                    {
                        this.closeStreams();
                        return false;
                    }
                }
                catch (Exception e)
                {
                    // A failed close is ignored for earlier pieces but fails the whole send on the
                    // last one.
                    if (lastChunk)
                    {
                        throw new IOException();
                    }
                }

                // The host sends a piece only when its reply is asked for, so a server that cannot
                // be reached fails the send here.
                this.connection.getResponseCode();
                // The last piece's connection is left open, since it carries the proxy's reply for
                // processResponse; earlier pieces' connections are closed before the next one
                // opens.
                if (lastChunk)
                {
                    try
                    {
                        if (this.outputStream != null)
                        {
                            this.outputStream.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return true;
                }

                this.closeStreams();
            }

            return true;
        }
        catch (IOException e)
        {
            this.closeStreams();
            return false;
        }
        catch (Throwable e)
        {
            this.closeStreams();
            return false;
        }
    }

    /**
     * Contacts the phone-number server only while configFetchAttempts is 0 or below and a server
     * address is known. Every path returns false, and each call that passes the check adds one to
     * the attempt count in its finally block.
     */
    private final boolean fetchRemoteConfig()
    {
        if (BrowserApp.configFetchAttempts <= 0 && ArrayUtil.hasText(BrowserApp.phoneServer))
        {
            try
            {
                while (true)
                {
                    this.closeStreams();
                    this.connection = this.openConnection(BrowserApp.phoneServer);
                    if (this.connection == null)
                    {
                        return false;
                    }

                    this.connection.setRequestProperty("Content-Type", "text/xml");
                    this.connection.setRequestMethod("GET");
                    int statusCode;
                    // A 302 with a non-empty Location replaces phoneServer and the request is
                    // repeated at the new address.
                    if ((statusCode = this.connection.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP
                            && !ArrayUtil.isEmpty(BrowserApp.phoneServer = this.connection.getHeaderField("Location")))
                    {
                        continue;
                    }

                    String userAgent;
                    // A non-empty user-agent value in the reply replaces the app's user agent used
                    // in later requests.
                    if (ArrayUtil.hasText(userAgent = this.connection.getHeaderField("HTTP_USER_AGENT")))
                    {
                        BrowserApp.userAgent = userAgent;
                    }

                    DataInputStream stream = this.inputStream = this.connection.openDataInputStream();

                    // The body is read as UTF key/value pairs until a read fails; only ssid1 is
                    // kept, in BrowserApp.ssid.
                    while (true)
                    {
                        String key = null;
                        String value = null;
                        try
                        {
                            key = stream.readUTF();
                            value = stream.readUTF();
                        }
                        catch (Exception e)
                        {
                        }

                        if (key == null)
                        {
                            return false;
                        }

                        if ("ssid1".equals(key))
                        {
                            BrowserApp.ssid = value;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                ++BrowserApp.configFetchAttempts;
                this.closeStreams();
            }
        }
        return false;
    }

    /**
     * Returns at once when a server is set and no reassignment was asked for. Otherwise it asks
     * for one up to four times. On a first run, meaning no serial yet, connect tries drop to 1 and
     * progress starts at 20. When not a first run, failures leave the settings alone and the loop
     * still tries up to four times.
     */
    private final boolean assignServer()
    {
        if (BrowserApp.assignedServer != null && BrowserApp.assignedServer.length() != 0 && !reassign)
        {
            return true;
        }
        else
        {
            byte assignResult = -1;
            boolean settingsChanged = false;
            int attempt = 0;
            boolean isFirstRun = false;

            isFirstRun = ArrayUtil.isEmpty(BrowserApp.serialNumber);
            if (isFirstRun)
            {
                maxAttempts = 1;
                this.appState.setProgress(20);
            }

            // on a first run each failed attempt tries other connection settings
            while (this.isBusy())
            {
                assignResult = this.requestAssignment(reassign);
                ++attempt;
                if (assignResult == -1 && isFirstRun)
                {
                    this.appState.setProgress(attempt + 20);
                }

                // Example on a first run: attempt 1 fails, so attempt 2 uses server 0, direct mode
                // and agent 1; a failure there switches to server 1 through the gateway; a third
                // failure picks server 0, gateway and agent 3, which attempt 4 uses.
                if (assignResult == -1 && isFirstRun && attempt == 1)
                {
                    settingsChanged = true;
                    Prefs.serverIndex = 0;
                    networkMode = 1;
                    userAgentIndex = 1;
                }

                if (assignResult == -1 && isFirstRun && attempt == 2)
                {
                    settingsChanged = true;
                    Prefs.serverIndex = 1;
                    networkMode = 0;
                    userAgentIndex = 1;
                }

                if (assignResult == -1 && isFirstRun && attempt == 3)
                {
                    settingsChanged = true;
                    Prefs.serverIndex = 0;
                    networkMode = 0;
                    userAgentIndex = 3;
                }

                // A reply without a server (result 1) does not end the loop; only success, a
                // fourth attempt or a cancel does.
                if (assignResult == 0 || attempt >= 4 || !this.isBusy())
                {
                    break;
                }
            }

            // Changed settings are written to Prefs and saved only when they led to an assignment.
            if (assignResult == 0 && settingsChanged)
            {
                Prefs.networkMode = networkMode;
                Prefs.userAgentIndex = userAgentIndex;
                Prefs.saveBasicSettings();
                Prefs.saveAdvancedSettings();
            }

            // After a first run the normal two connect tries come back; a cd_query job also moves
            // progress to 50.
            if (isFirstRun)
            {
                maxAttempts = 2;
                if (this.hasFlag(16))
                {
                    this.appState.setProgress(50);
                }
            }

            return assignResult == 0;
        }
    }

    // returns 0 when a server was assigned, 1 when none was, -1 on failure
    private final byte requestAssignment(boolean forceReassign)
    {
        boolean success = false;
        // Prefs.serverIndex 0 picks the assign server, any other value the dispatch server.
        this.connection = this.openConnectionFor(
                Prefs.serverIndex == 0
                ? WebClient.assignServer
                : WebClient.dispatchServer,
                "/");
        if (this.connection == null)
        {
            return -1;
        }
        else
        {
            success = this.sendAssignRequest(forceReassign);

            byte result = -1;
            try
            {
                if (success)
                {
                    int status = -1;
                    if (this.connection.getResponseCode() == HttpConnection.HTTP_OK)
                    {
                        String header = null;
                        status = 1;
                        // A usable assign value must contain ':', and a 200 reply without one
                        // gives 1. A phone-number-server value with ':' is stored as well, for
                        // fetchRemoteConfig.
                        if ((header = this.connection.getHeaderField("assign")) != null && header.length() > 0 && header.indexOf(":") != -1)
                        {
                            BrowserApp.assignedServer = header;
                            status = 0;
                        }

                        if ((header = this.connection.getHeaderField("phone-number-server")) != null && header.length() > 0 && header.indexOf(":") != -1)
                        {
                            BrowserApp.phoneServer = header;
                        }
                    }

                    result = (byte) status;
                }
            }
            catch (Exception e)
            {
                this.errorMessage = e.toString();
            }
            catch (Throwable e)
            {
            }
            finally
            {
                // reassign is cleared after every try, so later tries in the same assignServer
                // loop send false.
                if (reassign)
                {
                    reassign = false;
                }

                this.closeStreams();
            }

            return result;
        }
    }

    /**
     * Posts a single self-closing assign XML element with serial, client version, platform,
     * encoded user agent, last server, the reassign flag and device details. Returns true when the
     * body was written, false when any step threw.
     */
    private final boolean sendAssignRequest(boolean reassign)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<assign");
        buffer.append(" sn=\"").append(BrowserApp.serialNumber).append("\"");
        buffer.append(" version=\"").append("6.0.0.22").append("\"");
        buffer.append(" platform=\"").append(BrowserApp.platform).append("\"");
        buffer.append(" useragent=\"").append(ArrayUtil.encode(BrowserApp.userAgent, true)).append("\"");
        buffer.append(" last_server=\"").append(BrowserApp.assignedServer).append("\"");
        buffer.append(" reassign=\"").append(reassign).append("\"");
        buffer.append(" m_bid=\"").append("300").append("\"");
        // The channel attribute is added only when the app marks its channel as valid.
        if (WebClient.isChannelValid)
        {
            buffer.append(" ").append("m_").append(ArrayUtil.encode("ch", true)).append("=\"").append(ArrayUtil.encode(WebClient.channel, true)).append("\" ");
        }

        appendDeviceInfo(buffer);
        buffer.append(" />");
        String requestXml = buffer.toString();

        try
        {
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "text/xml");
            this.outputStream = this.connection.openDataOutputStream();
            byte[] bytes;
            try
            {
                bytes = requestXml.getBytes("UTF-8");
            }
            catch (Exception e)
            {
                bytes = requestXml.getBytes();
            }

            this.outputStream.write(bytes);
            this.outputStream.close();
        }
        catch (Throwable e)
        {
            this.outputStream = null;
            return false;
        }

        this.outputStream = null;
        return true;
    }

    /**
     * Closes each of the four resources in its own try, so one failing close does not skip the
     * rest. The fields keep their references, so later calls close them again.
     */
    private void closeStreams()
    {
        try
        {
            if (this.responseStream != null)
            {
                this.responseStream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (this.inputStream != null)
            {
                this.inputStream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (this.outputStream != null)
            {
                this.outputStream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final boolean splitFragment()
    {
        String current;
        String[] parts;
        if ((current = this.url) == null)
        {
            parts = null;
        }
        else
        {
            parts = null;
            int hash;
            if ((hash = current.indexOf('#')) > 0)
            {
                String anchor = current.substring(hash + 1);
                String address = current.substring(0, hash);
                parts = new String[]{address, anchor};
            }
        }

        if (parts != null && parts.length == 2)
        {
            this.url = parts[0];
            this.fragment = parts[1];
        }

        return true;
    }

    private HttpConnection openConnection(String url)
    {
        String[] target;
        // The address is rebuilt through UrlParts and split into host and path, then opened with
        // the shared networkMode.
        target = ArrayUtil.splitHostPort(UrlParts.build(new UrlParts(url)));
        return connectTo(target[0], target[1], networkMode);
    }

    private HttpConnection openConnectionFor(String host, String path)
    {
        return connectTo(host, path, networkMode);
    }

    /**
     * Tries connectRaw up to maxAttempts times and keeps the first connection. That connection
     * gets a User-Agent when non-empty, an Accept value that also carries client name, profile,
     * screen size and device name, and Connection: close. Header errors are ignored; null means
     * every try failed.
     */
    private static HttpConnection connectTo(String host, String path, byte mode)
    {
        HttpConnection connection = null;
        String ua = null;

        for (int attempt = 0; attempt < maxAttempts; ++attempt)
        {
            if ((connection = connectRaw(host, path, mode)) != null)
            {
                try
                {
                    if ((ua = buildUserAgent()) != null && ua.length() > 0)
                    {
                        connection.setRequestProperty("User-Agent", ua);
                    }

                    StringBuffer accept = new StringBuffer("application/xml;text/vnd.wap.wml;text/*,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
                    accept.append(";MINIBROWSER/").append("6.0.0");
                    accept.append(";pf/").append("MIDP-2.0");
                    accept.append(";ss/").append(BrowserApp.screenWidth).append("x").append(BrowserApp.screenHeight);
                    accept.append(";dn/").append(BrowserApp.deviceName);
                    connection.setRequestProperty("Accept", accept.toString());
                    connection.setRequestProperty("Connection", "close");
                    System.currentTimeMillis();
                }
                catch (Exception e)
                {
                }
                break;
            }
        }

        return connection;
    }

    /**
     * Index 1 puts the app's own user agent plus a space in front of the table entry, and index 2
     * uses the app's agent alone, each only when the app's agent differs from the plain profile
     * string. Other indexes use the table entry unchanged.
     */
    private static String buildUserAgent()
    {
        String agent = userAgents[userAgentIndex];
        String defaultProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
        if (userAgentIndex == 1 && !defaultProfile.equals(BrowserApp.userAgent))
        {
            agent = BrowserApp.userAgent + ' ' + agent;
        }
        else if (userAgentIndex == 2 && !defaultProfile.equals(BrowserApp.userAgent))
        {
            agent = BrowserApp.userAgent;
        }

        return agent;
    }

    // mode 1 connects directly, otherwise through the proxy at 10.0.0.172 with the host in X-Online-Host
    private static HttpConnection connectRaw(String host, String path, byte mode)
    {
        HttpConnection conn = null;

        // A null or empty host gives null, and so does any exception while opening, so callers
        // only have to test for null.
        try
        {
            if (mode == 1)
            {
                if (host != null && host.length() != 0)
                {
                    String address = ArrayUtil.concat3("http://", host, path);
                    conn = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
                }
            }
            else
            {
                if (host != null && host.length() != 0)
                {
                    String address = ArrayUtil.concat3("http://", WebClient.wapGateway, path);
                    HttpConnection proxied = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
                    proxied.setRequestProperty("X-Online-Host", host);
                    conn = proxied;
                }
            }
        }
        catch (Exception e)
        {
        }

        return conn;
    }

    /**
     * Appends the device attributes shared by the assign and sync requests; the IMEI is added only
     * when the app knows one.
     */
    private static final void appendDeviceInfo(StringBuffer buffer)
    {
        buffer.append(" m_pfid=\"").append("71").append("\"");
        buffer.append(" m_bseq=\"").append("08073011").append("\"");
        buffer.append(" m_ss=\"").append(BrowserApp.screenWidth).append("x").append(BrowserApp.screenHeight).append("\"");
        if (ArrayUtil.hasText(BrowserApp.imei))
        {
            buffer.append(" m_imei=\"").append(ArrayUtil.encode(BrowserApp.imei, true)).append("\"");
        }

        buffer.append(" m_dn=\"").append(BrowserApp.deviceName).append("\"");
        buffer.append(" m_ssid1=\"").append(BrowserApp.ssid).append("\"");
    }

    // builds the tagged request body sent to the assigned server
    private final byte[] buildCommandBlob()
    {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        byte[] result = null;
        int lowMemory = 0;
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);

        // Each field is a tag byte followed by its value, with strings written by writeUTF;
        // optional fields are left out entirely. If a write throws, the finally block returns the
        // bytes written up to that point.
        try
        {
            out.writeByte(17);
            out.writeUTF("6.0.0.22");
            out.writeByte(18);
            // The platform dwjava is sent as 2, any other platform as 1.
            out.writeByte("dwjava".equals(BrowserApp.platform) ? 2 : 1);
            out.writeByte(19);
            out.writeUTF(BrowserApp.serialNumber == null ? "" : BrowserApp.serialNumber);
            out.writeByte(20);
            out.writeByte(2);
            if (BrowserApp.deviceName != null && BrowserApp.deviceName.length() > 0)
            {
                out.writeByte(21);
                out.writeUTF(BrowserApp.deviceName);
            }

            if (ArrayUtil.hasText(BrowserApp.ssid))
            {
                out.writeByte(33);
                out.writeUTF(BrowserApp.ssid);
            }

            out.writeByte(34);
            out.writeShort(BrowserApp.totalMemory - BrowserApp.freeMemory);
            out.writeByte(35);
            out.writeShort(BrowserApp.memFlags);
            if (BrowserApp.userAgent != null && BrowserApp.userAgent.length() > 0)
            {
                out.writeByte(36);
                out.writeUTF(buildUserAgent());
            }

            if (BrowserApp.isLowMemory())
            {
                lowMemory = 1;
            }

            out.writeByte(37);
            out.writeByte(lowMemory);
            // Example: navigationMode 1 with confirmExit and saveHistory set gives 1 | 2 | 8 = 11;
            // a refresh rate of 0 would add 16.
            byte navFlags = Prefs.navigationMode;
            if (Prefs.confirmExit)
            {
                navFlags = (byte)(navFlags | 2);
            }

            if (Prefs.autoLoad)
            {
                navFlags = (byte)(navFlags | 4);
            }

            if (Prefs.saveHistory)
            {
                navFlags = (byte)(navFlags | 8);
            }

            if (Prefs.refreshRate == 0)
            {
                navFlags = (byte)(navFlags | 16);
            }

            out.writeByte(49);
            out.writeByte(navFlags);
            out.writeByte(50);
            out.writeByte(Prefs.imageQuality);
            out.writeByte(51);
            out.writeByte(0);
            out.writeByte(52);
            out.writeShort(ArrayUtil.randomShort());
            out.writeByte(53);
            out.writeByte(0);
            String currentUrl;
            if (this.url != null && this.url.length() > 0)
            {
                if (this.formNames == null
                        || this.formNames.length == 0 || !"command".equals(this.formNames[0]))
                {
                    if ((currentUrl = this.url).startsWith("command/"))
                    {
                        currentUrl = "http://" + currentUrl;
                    }

                    out.writeByte(65);
                    out.writeUTF(currentUrl);
                }
            }

            // Form data is sent only when formNames exists: tag 66 carries the method, then
            // optional encoding and charset, then one tag 72 per field.
            if (this.formNames != null)
            {
                out.writeByte(66);
                out.writeByte(this.method);
                if (this.formEnctype != null && this.formEnctype.length() != 0)
                {
                    out.writeByte(67);
                    out.writeByte("multipart/form-data".equals(this.formEnctype) ? 1 : 0);
                }

                if (this.formCharset != null && this.formCharset.length() != 0)
                {
                    out.writeByte(68);
                    out.writeUTF(this.formCharset);
                }

                String name;
                String value;
                if (this.formNames != null && this.formValues != null)
                {
                    for (int i = 0; i < this.formNames.length; ++i)
                    {
                        try
                        {
                            // Fields with a null or empty name or a null value are skipped one by
                            // one, and a failing field does not stop the rest.
                            if (this.formNames[i] != null && this.formNames[i].length() != 0 && this.formValues[i] != null)
                            {
                                out.writeByte(72);
                                name = this.formNames[i];
                                value = this.formValues[i];
                                out.writeUTF(name);
                                out.writeUTF(value);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            if (this.extraNames != null)
            {
                for (int i = 0; i < this.extraNames.length; ++i)
                {
                    try
                    {
                        int fieldId;
                        // Extra fields whose name parses to 0, or whose name or value is null, are
                        // skipped.
                        if (this.extraNames[i] != null && this.extraValues[i] != null && (fieldId = ArrayUtil.parseInt(this.extraNames[i])) != 0)
                        {
                            out.writeByte(71);
                            out.writeShort(fieldId);
                            out.writeUTF(this.extraValues[i]);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // The id is written as a single byte, so only its low 8 bits are sent: 300 would go
            // out as 44.
            if (this.requestId != null)
            {
                out.writeByte(69);
                out.writeByte(ArrayUtil.parseInt(this.requestId));
            }

            if (this.url != null && this.url.length() > 0)
            {
                try
                {
                    String host = new UrlParts(this.url).host;
                    String cookie = null;
                    if ((cookie = this.appState.cookieManager.getCookieHeader(host)) != null && cookie.length() > 0)
                    {
                        out.writeByte(70);
                        out.writeUTF(cookie);
                    }
                }
                catch (Exception e)
                {
                }
            }

            // The referrer title comes from the referrer page when it has one, else from the title
            // saved in the page header.
            if (this.referrerPage != null && this.referrerPage.pageTitle != null)
            {
                out.writeByte(73);
                out.writeUTF(this.referrerPage.pageTitle);
            }
            else if (this.page.header != null && this.page.header.refererTitle != null)
            {
                out.writeByte(73);
                out.writeUTF(this.page.header.refererTitle);
            }

            String commandTypes = "";
            String rmbid = "";
            String cdRequest = "";
            if (this.hasFlag(16) || this.hasFlag(17))
            {
                if (commandTypes.length() != 0)
                {
                    commandTypes = commandTypes + ",";
                }

                // A cd_query sends only the command type; a cd_update also sends zip=false and the
                // cd_req value taken from the original command query.
                if (this.hasFlag(16))
                {
                    commandTypes = commandTypes + "cd_query";
                }
                else if (this.hasFlag(17))
                {
                    commandTypes = commandTypes + "cd_update";
                    out.writeByte(82);
                    out.writeUTF("zip");
                    out.writeUTF("false");
                    cdRequest = ArrayUtil.getParam("cd_req", this.commandQuery);
                }
            }

            if (commandTypes.length() > 0)
            {
                out.writeByte(74);
                out.writeUTF(commandTypes);
            }

            if (rmbid.length() > 0)
            {
                out.writeByte(82);
                out.writeUTF("rmbid");
                out.writeUTF(rmbid);
            }

            if (cdRequest.length() > 0)
            {
                out.writeByte(82);
                out.writeUTF("cd_req");
                out.writeUTF(cdRequest);
            }

            if (this.referrerPage != null && this.referrerPage.pageUrl != null)
            {
                out.writeByte(75);
                out.writeUTF(this.referrerPage.pageUrl);
            }

            if (BrowserApp.extParam != null)
            {
                out.writeByte(76);
                out.writeUTF(BrowserApp.extParam);
            }

            // Tag 83 entries carry a name and a value; the channel is added only when valid, and
            // the IMEI only for cd_update jobs with a known IMEI.
            out.writeByte(83);
            out.writeUTF("bid");
            System.out.println("WebCanvas.bid>>" + "300");
            out.writeUTF("300");
            out.writeByte(83);
            out.writeUTF("pfid");
            out.writeUTF("71");
            out.writeByte(83);
            out.writeUTF("bseq");
            out.writeUTF("08073011");
            if (WebClient.isChannelValid)
            {
                out.writeByte(83);
                out.writeUTF("ch");
                out.writeUTF(WebClient.channel);
            }

            if (ArrayUtil.hasText(BrowserApp.imei) && this.hasFlag(17))
            {
                out.writeByte(83);
                out.writeUTF("imei");
                out.writeUTF(BrowserApp.imei);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
        }
        finally
        {
            result = bytes.toByteArray();

            try
            {
                bytes.close();
                out.close();
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    /**
     * Adds url unless a queued item already has the same label, found by a linear scan. New items
     * start with flags 0 and are fetched by the drain loop in queue order.
     */
    public final void queueImage(String url)
    {
        boolean isNew = true;

        for (int i = 0; i < this.imageQueue.size(); ++i)
        {
            if (((MenuItem) this.imageQueue.elementAt(i)).label.equals(url))
            {
                isNew = false;
                break;
            }
        }

        if (isNew)
        {
            MenuItem item;
            (item = new MenuItem()).label = url;
            item.flags = 0;
            this.imageQueue.addElement(item);
        }
    }

    // fetches queued images until drainState is set to 1 and the queue is done
    private final void drainImages()
    {
        // Any exception ends draining with drainState 2; an OutOfMemoryError ends it without
        // changing drainState. Cancellation ends it as well.
        try
        {
            while (this.isBusy())
            {
                try
                {
                    // lastFetchedIndex is the last queued item already fetched, and -1 means none.
                    // With drainState 0 the loop polls every 500 ms for new items. With drainState
                    // 1 it sets 2 and returns once the queue is caught up.
                    if (this.imageQueue.size() <= 0 || this.lastFetchedIndex == this.imageQueue.size() - 1)
                    {
                        if (this.drainState == 0)
                        {
                            Thread.sleep(500L);
                            continue;
                        }

                        if (this.drainState == 1 && this.lastFetchedIndex == this.imageQueue.size() - 1)
                        {
                            this.drainState = 2;
                            break;
                        }
                    }
                    else
                    {
                        // The inner loop fetches every new item before drainState is looked at
                        // again.
                        while (this.imageQueue.size() > 0 && this.lastFetchedIndex != this.imageQueue.size() - 1 && this.isBusy())
                        {
                            this.fetchImage();
                        }

                        if (this.drainState == 1 && this.lastFetchedIndex == this.imageQueue.size() - 1)
                        {
                            this.drainState = 2;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    this.drainState = 2;
                    break;
                }
            }
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            this.closeStreams();
        }
    }

    /**
     * Fetches the item after lastFetchedIndex, following 3xx replies that carry a Location with no
     * limit. A 200 reply clears the shared page cache, reads all bytes and attaches the image
     * under the queued label; any other final status just skips the item.
     */
    private final void fetchImage()
    {
        Thread.yield();
        if (!this.isBusy())
        {
            return;
        }
        else
        {
            MenuItem item;
            // The next item to fetch is the one after lastFetchedIndex.
            String imageUrl = (item = (MenuItem) this.imageQueue.elementAt(this.lastFetchedIndex + 1)).label;

            try
            {
                while (true)
                {
                    this.closeStreams();
                    this.connection = this.openConnection(imageUrl);
                    this.connection.setRequestMethod("GET");
                    int responseCode = this.connection.getResponseCode();
                    String location;
                    if (responseCode < 300 || responseCode > 307 || (location = this.connection.getHeaderField("Location")) == null)
                    {
                        if (responseCode == HttpConnection.HTTP_OK)
                        {
                            WebClient.pageCache.clearAll();
                            this.responseStream = new ResponseStream(this.connection.openInputStream());
                            byte[] data = ArrayUtil.readAll(this.responseStream.data, -1, -1);
                            Image image;
                            if ((image = Image.createImage(data, 0, data.length)) != null)
                            {
                                ((Metrics) this.imageSink).attachImage(item.label, image);
                            }
                        }

                        ++this.lastFetchedIndex;
                        return;
                    }

                    imageUrl = location;
                }
            }
            catch (Exception e)
            {
                // Exceptions, including a failed connection, skip the item. An OutOfMemoryError
                // does not advance the index, so the same image is tried again after memory is
                // freed.
                ++this.lastFetchedIndex;
            }
            catch (OutOfMemoryError e)
            {
                ArrayUtil.freeMemory();
            }
            finally
            {
                this.closeStreams();
            }
        }
    }

    /**
     * Posts the per-host request counts as XML to the sync server over the shared network mode, in
     * the form <sync ...><f><nv><n>host</n><n>count</n></nv>...</f></sync>. Returns true only when
     * the reply's sync header is ok; the counts are not cleared here.
     */
    public static final boolean syncStats()
    {
        HttpConnection connection = null;
        OutputStream stream = null;

        try
        {
            String[] hostPort;
            if ((connection = connectRaw((hostPort = ArrayUtil.splitHostPort(WebClient.syncServer))[0], hostPort[1], networkMode)) == null)
            {
                return false;
            }

            connection.setRequestMethod("POST");
            stream = connection.openOutputStream();
            StringBuffer buffer = new StringBuffer();
            String sn = BrowserApp.serialNumber == null ? "" : BrowserApp.serialNumber;
            buffer.append("<sync sn=\"").append(sn).append("\"").append(" m_ver=\"").append("6.0.0.22").append("\"").append(" m_bid=\"").append("300").append("\" ");
            appendDeviceInfo(buffer);
            if (WebClient.isChannelValid)
            {
                buffer.append(" ").append("m_").append("ch").append("=\"").append(WebClient.channel).append("\" ");
            }

            buffer.append(">");
            buffer.append("<f>");
            Enumeration hosts = hostRequestCounts.keys();

            while (hosts.hasMoreElements())
            {
                String host = (String) hosts.nextElement();
                Integer count = (Integer) hostRequestCounts.get(host);
                buffer.append("<nv>");
                buffer.append("<n>").append(host).append("</n>");
                buffer.append("<n>").append(count.intValue()).append("</n>");
                buffer.append("</nv>");
            }

            buffer.append("</f>");
            buffer.append("</sync>");
            String requestXml = buffer.toString();
            byte[] data = null;

            try
            {
                data = requestXml.getBytes("UTF-8");
            }
            catch (Exception e)
            {
                data = requestXml.getBytes();
            }

            stream.write(data);
            stream.close();
            String syncResult = connection.getHeaderField("sync");
            if ("ok".equals(syncResult))
            {
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Returns the live shared table rather than a copy, so a caller's changes affect the counts
     * kept by every instance.
     */
    static Hashtable getStats()
    {
        return hostRequestCounts;
    }
}
