import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a WML deck fetched directly and lays out one card through Metrics, with the same records
 * the proxy stream produces. Images go to an image job (Callback state 1); timer, onenterforward
 * and refresh targets go to events for PageLoader.
 */
public final class NetworkLoader {

    /** Address of the deck, the base of relative addresses. */
    String url = null;

    /** Encoding to read the deck with; null or empty takes the XML declaration (or UTF-8). */
    String charset = null;

    /** Image job fetching the card's images, null when the card has none. */
    Callback imageJob = null;

    /** Attribute entries (ontimer, onenterforward) and "refresh|<secs>;<url>" strings. */
    Vector events = null;

    /** Not filled for WML decks; the caller clears it. */
    Hashtable forms = null;

    /** WML variables used for $(name) in text and attribute values. */
    Hashtable variables = null;

    /** Timer delay in seconds, -1 when the card has no timer. */
    int timerSeconds = -1;

    /** Not used for WML decks; the caller sets and clears it. */
    Hashtable requestHeaders = null;

    /** Not filled for WML decks; the caller copies it to the Callback. */
    Hashtable responseHeaders = null;

    /** The whole deck as read. */
    byte[] buffer = null;

    /** The stream the XML reader reads from. */
    InputStream input = null;

    private Callback cb = null;
    private Metrics layout = null;
    private PageState page = null;
    private KXmlParser xml = null;

    /**
     * Defaults of 512 bytes and 4 image slots apply until setLimits is called.
     */
    private int readSize = 512;
    private int imageSlots = 4;

    // Text waiting to be laid out, or the label of an open anchor or option.
    private StringBuffer text = new StringBuffer();
    private boolean lineStart = true;
    private boolean inLabel = false;
    // Link-stream offset of the open <a>, -1 outside a link.
    private int link = -1;

    // The last <go> read: href, method, enctype, accept-charset and postfields {name, value}.
    private String goHref = null;
    private byte goMethod = 0;
    private String goEnctype = null;
    private String goCharset = null;
    private Vector goFields = null;

    private String doLabel = null;
    private String eventType = null;
    private Hashtable setvars = null;

    // The open <select> and <option>.
    private Vector options = null;
    private String selectName = null;
    private boolean selectMultiple = false;
    private String selectValue = null;
    private int selectDefault = -1;
    private int selectWidth = 0;
    private String optionValue = null;

    public NetworkLoader(BrowserApp app, PageView v, Callback cb, Metrics layout, PageState page) {
        this.cb = cb;
        this.layout = layout;
        this.page = page;
    }

    /**
     * The first value is the initial read buffer size, the second the image slot count given to
     * Metrics.init.
     */
    void setLimits(int readSize, int imageSlots) {
        this.readSize = readSize;
        this.imageSlots = imageSlots;
    }

    /**
     * Drops the XML reader.
     */
    void release() {
        xml = null;
        input = null;
    }

    /**
     * Reads the deck and lays out the card named by the address fragment, or else the first card.
     */
    void load(InputStream in) throws IOException, XmlPullParserException {
        // The whole deck is buffered because readDeck may parse it a second time.
        ByteArrayOutputStream out = new ByteArrayOutputStream(readSize);
        byte[] chunk = new byte[readSize];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        buffer = out.toByteArray();

        variables = new Hashtable();
        // a page laid out here came directly, so its links and forms load directly too
        page.loadMode = 1;
        layout.init(4096, imageSlots);
        try {
            String cardId = cb != null ? cb.fragment : null;
            // A fragment that names no card falls back to the first card. Without a fragment, the
            // deck is parsed only once.
            if (!readDeck(cardId) && cardId != null) {
                readDeck(null);
            }
        } finally {
            // Placed in finally, so the wait also happens when parsing throws.
            if (imageJob != null) {
                // The image job clears its stop flag when it starts; wait until it has, so the
                // caller's stop request is not lost.
                while (imageJob.isAlive() && imageJob.drainState != 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                Thread.yield();
            }
        }
    }

    // Reads the deck up to the wanted card (null for the first) and lays it out. False when no
    // such card was found.
    private boolean readDeck(String cardId) throws IOException, XmlPullParserException {
        // Each pass needs a new parser and stream, because the first pass consumed its own.
        xml = new KXmlParser();
        input = new ByteArrayInputStream(buffer);
        // A null encoding lets the parser take it from the XML declaration.
        xml.setInput(input, charset != null && charset.length() > 0 ? charset : null);
        // nbsp and shy are not predefined XML entities, so they are defined here: a no-break space
        // and nothing.
        xml.defineEntityReplacementText("nbsp", "\u00a0");
        xml.defineEntityReplacementText("shy", "");
        // Reset on each pass, so refresh events from a pass that found no card do not carry over.
        events = new Vector();
        int type;
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = xml.getName();
            if ("card".equals(tag)) {
                if (cardId == null || cardId.equals(xml.getAttributeValue(null, "id"))) {
                    layoutCard();
                    return true;
                }
                // Other cards are skipped whole, text included. Templates are skipped too, so
                // their do elements make no buttons.
                xml.skipSubTree();
            } else if ("template".equals(tag)) {
                xml.skipSubTree();
            } else if ("meta".equals(tag)) {
                // Only meta tags before the chosen card are read, because reading stops once the
                // card is laid out.
                readMeta();
            }
        }
        return false;
    }

    // <meta http-equiv="refresh" content="<secs>;url=<address>"> becomes a refresh event.
    private void readMeta() {
        if (!"refresh".equalsIgnoreCase(xml.getAttributeValue(null, "http-equiv"))) {
            return;
        }
        String content = xml.getAttributeValue(null, "content");
        if (content == null) {
            return;
        }
        // Content without ';' has no target and is ignored. "5;url=next.wml" gives "refresh|5;"
        // plus next.wml resolved against url.
        int semi = content.indexOf(';');
        if (semi == -1) {
            return;
        }
        String target = content.substring(semi + 1).trim();
        // The lower-case copy is used only for the test, so the address keeps its case.
        if (target.toLowerCase().startsWith("url=")) {
            target = target.substring(4).trim();
        }
        if (target.length() > 0) {
            events.addElement("refresh|" + content.substring(0, semi).trim() + ";" + resolve(target));
        }
    }

    private void layoutCard() throws IOException, XmlPullParserException {
        // Card attributes must be read here, before next() moves past the card's start tag.
        String title = attr("title");
        String target = attr("ontimer");
        if (target != null) {
            addEvent("ontimer", addGo(target, (byte) 0, null, null));
        }
        target = attr("onenterforward");
        if (target != null) {
            addEvent("onenterforward", addGo(target, (byte) 0, null, null));
        }
        layout.newLine();
        lineStart = true;

        // The card's own depth: the END_TAG at this depth is </card>, which ends the loop.
        int depth = xml.getDepth();
        int type;
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.TEXT) {
                addText(xml.getText());
            } else if (type == XmlPullParser.START_TAG) {
                startTag(xml.getName());
            } else if (type == XmlPullParser.END_TAG) {
                if (xml.getDepth() == depth) {
                    break;
                }
                endTag(xml.getName());
            }
        }
        // The last waiting text is laid out before the line is flushed.
        flushText();
        layout.flushLine();
        layout.adjustScroll();
        // after the card's setvars
        if (title != null) {
            page.pageTitle = substitute(title);
        }
    }

    private void startTag(String tag) {
        if ("p".equals(tag)) {
            flushText();
            layout.flushLine();
            // marked as newLine marks, so the re-layout once the images have their sizes breaks here
            layout.markFlushed();
            lineStart = true;
        } else if ("br".equals(tag)) {
            flushText();
            layout.newLine();
            lineStart = true;
        } else if ("a".equals(tag)) {
            flushText();
            String href = attr("href");
            if (href != null) {
                // If addLinkTarget returns -1, the text inside stays plain and the style bit is
                // left alone.
                link = layout.addLinkTarget(-1, false, false, (byte) 1,
                        ArrayUtil.stringToBytes(resolve(href)));
                if (link != -1) {
                    layout.enableStyleBit();
                }
            }
        } else if ("anchor".equals(tag)) {
            flushText();
            // Anchor text is gathered as the button label; flushText lays out nothing while
            // inLabel is set.
            inLabel = true;
            goHref = null;
        } else if ("do".equals(tag)) {
            flushText();
            doLabel = substitute(attr("label"));
            // Cleared so that a do with no go adds no button.
            goHref = null;
        } else if ("onevent".equals(tag)) {
            eventType = attr("type");
            goHref = null;
            setvars = null;
        } else if ("go".equals(tag)) {
            goHref = attr("href");
            // "post" in any case gives 1; anything else, including a missing method, gives 0.
            goMethod = (byte) ("post".equalsIgnoreCase(attr("method")) ? 1 : 0);
            goEnctype = attr("enctype");
            goCharset = attr("accept-charset");
            goFields = new Vector();
        } else if ("postfield".equals(tag)) {
            if (goFields != null) {
                goFields.addElement(new String[] { attr("name"), attr("value") });
            }
        } else if ("refresh".equals(tag)) {
            // setvars is collected only inside refresh; a setvar elsewhere finds it null and is
            // ignored.
            setvars = new Hashtable();
        } else if ("setvar".equals(tag)) {
            String name = attr("name");
            String value = attr("value");
            if (setvars != null && name != null && value != null) {
                value = substitute(value);
                setvars.put(name, value);
                // Stored in variables at once, so later $(name) uses in the card, and the card
                // title, see the value.
                variables.put(name, value);
            }
        } else if ("timer".equals(tag)) {
            // WML gives tenths of a second
            timerSeconds = (toInt(substitute(attr("value"))) + 9) / 10;
        } else if ("input".equals(tag)) {
            flushText();
            addInput();
        } else if ("select".equals(tag)) {
            flushText();
            selectName = attr("name");
            selectMultiple = "true".equals(attr("multiple"));
            // A variable of the same name wins over the value attribute.
            selectValue = selectName != null ? (String) variables.get(selectName) : null;
            if (selectValue == null) {
                selectValue = substitute(attr("value"));
            }
            selectDefault = -1;
            selectWidth = 0;
            options = new Vector();
        } else if ("option".equals(tag)) {
            optionValue = attr("value");
            // Text is collected fresh for each option. Text between options was already dropped by
            // addText.
            text.setLength(0);
            inLabel = true;
        } else if ("img".equals(tag)) {
            flushText();
            addImg();
        }
    }

    private void endTag(String tag) {
        if ("p".equals(tag)) {
            flushText();
            layout.newLine();
            lineStart = true;
        } else if ("a".equals(tag)) {
            flushText();
            // The style is closed only if this <a> opened a link.
            if (link != -1) {
                layout.disableStyleBit();
                link = -1;
            }
        } else if ("anchor".equals(tag)) {
            String label = takeLabel();
            if (goHref != null) {
                addButton(label);
            } else {
                // prev, noop or refresh: the label stays as text
                text.append(label);
                flushText();
            }
            goHref = null;
        } else if ("do".equals(tag)) {
            if (goHref != null) {
                addButton(doLabel);
            }
            goHref = null;
            doLabel = null;
        } else if ("onevent".equals(tag)) {
            // An ontimer or onenterforward with a go becomes a go-task event. An onenterforward
            // with only a refresh carries its setvars as a type-1 Attribute.
            if (("ontimer".equals(eventType) || "onenterforward".equals(eventType))
                    && goHref != null) {
                addEvent(eventType, addGoTask());
            } else if ("onenterforward".equals(eventType) && setvars != null) {
                Attribute a = new Attribute();
                a.name = eventType;
                a.type = 1;
                a.value = setvars;
                events.addElement(a);
            }
            goHref = null;
            eventType = null;
            setvars = null;
        } else if ("option".equals(tag)) {
            if (options != null) {
                String label = takeLabel();
                // An option without a value uses its label as the value.
                String value = optionValue != null ? substitute(optionValue) : label;
                boolean selected = selectValue != null
                        && (";" + selectValue + ";").indexOf(";" + value + ";") != -1;
                // The first selected option becomes the default; if none is selected, it stays -1.
                if (selected && selectDefault == -1) {
                    selectDefault = options.size();
                }
                options.addElement(Metrics.makeTuple(label, value, selected));
                // The list is made as wide as its widest label.
                int w = layout.baseFont.stringWidth(label);
                if (w > selectWidth) {
                    selectWidth = w;
                }
            }
        } else if ("select".equals(tag)) {
            if (options != null) {
                byte[] name = ArrayUtil.stringToBytes(selectName);
                layout.addSelectList(name, name, selectMultiple, false, -1, -1,
                        (byte) selectDefault, options, selectWidth);
                lineStart = false;
            }
            // Clearing options ends select mode, so text after </select> is laid out again.
            options = null;
        }
    }

    // Collapses white space; text inside a select but outside an option is dropped.
    private void addText(String s) {
        if (options != null && !inLabel) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                int n = text.length();
                // Runs of white space become one space, with no leading space at a line start: "
                // a\n b" gives "a b".
                if (n > 0 ? text.charAt(n - 1) != ' ' : !lineStart) {
                    text.append(' ');
                }
            } else {
                text.append(c);
            }
        }
    }

    // Lays out the waiting text: link text inside <a>, plain text otherwise.
    private void flushText() {
        if (inLabel || text.length() == 0) {
            return;
        }
        String s = substitute(text.toString());
        text.setLength(0);
        // A lone collapsed space is not laid out.
        if (s.length() == 0 || " ".equals(s)) {
            return;
        }
        if (link != -1) {
            layout.appendLinkText(ArrayUtil.stringToBytes(s), link);
        } else {
            layout.appendData(ArrayUtil.stringToBytes(s));
        }
        lineStart = false;
    }

    private String takeLabel() {
        String label = substitute(text.toString().trim());
        text.setLength(0);
        inLabel = false;
        return label;
    }

    private void addInput() {
        String name = attr("name");
        if (name == null) {
            return;
        }
        // A variable wins over the value attribute; when neither is present, the value is empty.
        String value = (String) variables.get(name);
        if (value == null) {
            value = substitute(attr("value"));
        }
        if (value == null) {
            value = "";
        }
        byte[] nameBytes = ArrayUtil.stringToBytes(name);
        // A missing size or maxlength reads as 0.
        layout.addInput(nameBytes, ArrayUtil.stringToBytes(value), nameBytes, 1, toInt(attr("size")),
                toInt(attr("maxlength")), "password".equals(attr("type")) ? 1 : 0, -1, -1,
                "true".equals(attr("emptyok")), false, false);
        lineStart = false;
    }

    // The image is laid out (as an image link inside <a>) and queued in the image job.
    private void addImg() {
        String src = attr("src");
        if (src == null) {
            return;
        }
        String address = resolve(substitute(src));
        // -1 means the image was not laid out, and it is then not queued either.
        if (layout.addImage(ArrayUtil.stringToBytes(address), toInt(attr("width")),
                toInt(attr("height")), false, link,
                ArrayUtil.stringToBytes(substitute(attr("alt")))) == -1) {
            return;
        }
        lineStart = false;
        // The job is created once, on the first image. drainState 1 is what load waits on to drop
        // to 0.
        if (imageJob == null) {
            imageJob = new Callback(page, layout);
            imageJob.drainState = 1;
            imageJob.start();
        }
        imageJob.queueImage(address);
    }

    // The last <go> as a submit button: the go task, the button bound to it, then its postfields.
    private void addButton(String label) {
        int go = addGo(goHref, goMethod, goEnctype, goCharset);
        // Every WML button shares the name "wml:anchor".
        byte[] name = ArrayUtil.stringToBytes("wml:anchor");
        layout.addButtonItem(name, ArrayUtil.stringToBytes(label), go, 4, name);
        addPostfields(go);
        lineStart = false;
    }

    // The last <go> as a task with its postfields, for an event.
    private int addGoTask() {
        int go = addGo(goHref, goMethod, goEnctype, goCharset);
        addPostfields(go);
        return go;
    }

    // A go task: an item holding the address, enctype, charset and method.
    private int addGo(String href, byte method, String enctype, String accept) {
        return layout.addForm(ArrayUtil.stringToBytes(resolve(href)),
                ArrayUtil.stringToBytes(enctype), ArrayUtil.stringToBytes(accept), method, (byte) 1);
    }

    // Postfields are hidden items owned by the go task; $(name) in values stays for the submit.
    private void addPostfields(int go) {
        // goFields is set by the same <go> that set goHref, so it is never null when a button or
        // task is added.
        for (int i = 0; i < goFields.size(); i++) {
            String[] field = (String[]) goFields.elementAt(i);
            // A postfield without a name is dropped; a missing value is sent as empty.
            if (field[0] != null) {
                byte[] name = ArrayUtil.stringToBytes(field[0]);
                layout.addHidden(name, ArrayUtil.stringToBytes(field[1] != null ? field[1] : ""),
                        go, name);
            }
        }
    }

    private void addEvent(String name, int go) {
        Attribute a = new Attribute();
        a.name = name;
        a.index = go;
        events.addElement(a);
    }

    private String attr(String name) {
        return xml.getAttributeValue(null, name);
    }

    // Replaces $(name) and $name with the values in variables.
    private String substitute(String s) {
        // Null and '$'-free strings come back unchanged.
        if (s == null || s.indexOf('$') == -1) {
            return s;
        }
        return ArrayUtil.replaceVars(s, variables);
    }

    private String resolve(String href) {
        return ArrayUtil.resolveUrl(url, href);
    }

    // The leading digits of s, 0 when there are none.
    private static int toInt(String s) {
        // "120px" gives 120; "abc", "" and null give 0. Signs are not read.
        int value = 0;
        if (s != null) {
            for (int i = 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
                value = value * 10 + (s.charAt(i) - '0');
            }
        }
        return value;
    }
}
