/*
 * Builds proxy page streams byte by byte, runs them through PageLoader.processStream into a
 * PageState, and checks what comes back: text, link addresses and styles, fonts, form items and
 * their post fields, images, and how unknown or cut-off input is handled. Stream writes the format
 * with chained calls and closes it with done. load is the single path from those bytes to a
 * finished page: it wraps the bytes, runs the loader to completion, stops it and flushes the page.
 * record, item and name then find layout records and form items in the page's parallel arrays.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Proxy page streams, built by hand in the client's format, read by PageLoader.processStream
 * into a page that PageView and ArrayUtil read back.
 */
public class PageStreamTest {

    @BeforeClass
    public static void start() throws Exception {
        // The loader asks the running BrowserApp for fonts, images and memory, so the phone has to
        // be started first.
        Phone.start(); // fonts, images and the BrowserApp the loader asks for memory
    }

    /** Writes a page stream: blocks, opcodes and their attributes. */
    static class Stream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Stream page(int code) throws IOException {
            // A block header: the block code, then fixed fields that these tests never vary.
            out.writeInt(code);
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(256);
            out.writeInt(2);
            return this;
        }

        Stream op(int code) throws IOException {
            out.writeByte(code);
            return this;
        }

        Stream tag(int code) throws IOException {
            return op(60 + code);
        }

        Stream a(int slot, String s) throws IOException {
            out.writeByte(80 + slot);
            ArrayUtil.writeBytes(out, ArrayUtil.stringToBytes(s));
            return this;
        }

        Stream i(int slot, int v) throws IOException {
            out.writeByte(60 + slot);
            out.writeInt(v);
            return this;
        }

        Stream f(int slot) throws IOException {
            return op(40 + slot);
        }

        Stream b(int slot, int v) throws IOException {
            op(20 + slot);
            return op(v);
        }

        Stream end() throws IOException {
            return op(0xFF);
        }

        Stream text(String s) throws IOException {
            op(0);
            // Opcode 0 is followed by the text's bytes in ArrayUtil's length-prefixed form.
            ArrayUtil.writeBytes(out, ArrayUtil.stringToBytes(s));
            return this;
        }

        Stream code(int v) throws IOException {
            out.writeInt(v);
            return this;
        }

        Stream image(String name, byte[] data) throws IOException {
            // An image block: block code 2, the data length, the address the image belongs to,
            // then the raw bytes.
            out.writeInt(2);
            out.writeInt(data.length);
            out.writeUTF(name);
            out.write(data);
            return this;
        }

        byte[] done() throws IOException {
            // A trailing int 0 ends the stream after the last block.
            out.writeInt(0);
            return bytes.toByteArray();
        }
    }

    static PageState load(byte[] data) {
        PageState page = new PageState();
        // The same ResponseStream is passed both inside the DataInputStream and on its own, so the
        // loader reads through it while it counts the bytes read.
        ResponseStream in = new ResponseStream(new ByteArrayInputStream(data));
        PageLoader loader = new PageLoader(Phone.app, null, page, new DataInputStream(in), in);
        // The stream is processed synchronously on this thread; stop and flushStreams then finish
        // the page before the assertions read it.
        loader.processStream(false);
        loader.stop();
        page.flushStreams();
        return page;
    }

    static int record(PageState p, int kind, int flag, int nth) {
        for (int i = 0; i <= p.topIndex; i++) {
            // The scan includes topIndex, and nth counts down on each match, so nth 1 returns the
            // second matching record.
            if (p.kinds[i] == kind && p.flags[i] == flag && nth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    static ListItem item(PageState p, int i) {
        return (ListItem) p.items.elementAt(i);
    }

    static String name(ListItem it) {
        return ArrayUtil.bytesToString(it.name);
    }

    @Test
    public void linksReadBackAsAddressStyleAndText() throws Exception {
        Stream s = new Stream().page(1).op(26).op(41).text("Hello").op(-41).op(1)
                .tag(4).a(0, "http://h/next").end().text("Next").text(" page").op(-4).op(1)
                .tag(4).a(0, "").end().text("plain").op(-4).op(-26);
        PageState page = load(s.done());
        // Each op(1) ends a line in the page text. The record of kind 0, flag -1 is plain text,
        // for which readTextAndStyle returns null.
        assertEquals("Hello\nNext page\nplain\n", Phone.text(page));
        int link = record(page, 4, 0, 0);
        assertEquals("http://h/next", PageView.readTextAndStyle(page, link)[0]);
        assertEquals((byte) 0, PageView.readTextAndStyle(page, link)[1]);
        assertNull(PageView.readTextAndStyle(page, record(page, 0, -1, 0)));

        // a WAP page laid out as WAP opens its links in WAP mode
        Prefs.wapLayout = true;
        try {
            page = load(new Stream().page(20001).op(26)
                    .tag(4).a(0, "http://h/w").end().text("W").op(-4).op(-26).done());
        } finally {
            Prefs.wapLayout = false;
        }
        assertEquals(20001, page.viewType);
        assertEquals((byte) 1, PageView.readTextAndStyle(page, record(page, 4, 0, 0))[1]);
    }

    /** Whether the font PageView paints text record i with is bold. */
    static boolean bold(PageState p, int i) {
        // Link records (flag 0) carry four more bytes before the font index than plain text
        // records do.
        int font = ArrayUtil.readInt(p.body, p.dataOffsets[i] + (p.flags[i] == 0 ? 4 : 0) + 8);
        return ((javax.microedition.lcdui.Font) p.fonts.elementAt(font)).isBold();
    }

    @Test
    public void styleBlocksNameTheFontTheTextIsPaintedWith() throws Exception {
        // a block closed inside a link ends only when the link does
        Stream s = new Stream().page(1).op(26)
                .tag(38).i(0, 1).end().text("bold").op(1)
                .tag(4).a(0, "http://h/l").end().text("link").op(-38).text(" still").op(-4)
                .text("plain").op(1).op(-26);
        PageState page = load(s.done());
        assertEquals("bold\nlink still\nplain\n", Phone.text(page));
        // "bold" and the link are bold. The next plain record, "plain", is not, because " still"
        // belongs to the link and takes the bold with it.
        assertTrue(bold(page, record(page, 0, -1, 0)));
        assertTrue(bold(page, record(page, 4, 0, 0)));
        assertFalse(bold(page, record(page, 0, -1, 1)));
    }

    @Test
    public void formControlsBecomeQueueItemsOfTheirForm() throws Exception {
        Stream s = new Stream().page(1).op(26)
                .tag(3).a(0, "http://h/search").b(0, 1).end()
                .tag(12).b(1, 0).a(2, "q").a(3, "hi").a(4, "q").end()
                .tag(12).b(1, 1).a(2, "pw").a(3, "").end()
                .tag(12).b(1, 2).a(2, "c").a(3, "yes").f(0).end()
                .tag(12).b(1, 3).a(4, "r").a(3, "r2").end()
                .tag(12).b(1, 7).a(2, "h").a(3, "$(q)!").end()
                .tag(12).b(1, 4).a(3, "nameless").end()
                .tag(14).a(0, "s").a(4, "s").end()
                .tag(16).a(0, "1").end().text("One").op(-16)
                .tag(16).a(0, "2").f(0).end().text("Two").op(-16).op(-14)
                .tag(14).a(0, "m").f(0).end()
                .tag(16).a(0, "a").f(0).end().text("A").op(-16)
                .tag(16).a(0, "b").end().text("B").op(-16)
                .tag(16).a(0, "c").f(0).end().text("C").op(-16).op(-14)
                .tag(18).a(0, "t").i(0, 3).end().text("old").text("line").op(-18)
                .tag(28).a(0, "b").end().text("Send").op(-28)
                .tag(4).a(0, "x").f(1).end().text("Go").op(-4)
                .op(-3)
                .tag(12).b(1, 0).a(2, "after").a(3, "z").end().op(-26);
        // Form 0 is item 0 and its controls follow in stream order. The nameless control yields no
        // item. A name can come from slot 4 when slot 2 is absent, as with r. The Go link inside
        // the form becomes an item named "wml:anchor". The control after the form closes gets arg
        // -1.
        PageState page = load(s.done());

        ListItem form = item(page, 0);
        assertEquals(3, form.type);
        assertEquals("http://h/search", ArrayUtil.bytesToString((byte[]) form.values.elementAt(0)));
        assertEquals(1, form.flags[0]);
        String names = "";
        for (int i = 1; i < page.items.size(); i++) {
            ListItem it = item(page, i);
            names += name(it) + ":" + it.subtype + ":" + it.label + ":" + it.arg + " ";
        }
        assertEquals("q:0:hi:0 pw:1::0 c:2:yes:0 r:3:r2:0 h:7:$(q)!:0 s:14:null:0 m:14:null:0"
                + " t:18:line:0 b:4:Send:0 wml:anchor:4:Go:0 after:0:z:-1 ", names);
        // c carries f(0) and is checked; r does not and is unchecked.
        assertTrue(item(page, 3).checked);
        assertFalse(item(page, 4).checked);
        ListItem one = item(page, 6);
        assertEquals("One", ((Object[]) one.options.elementAt(0))[0]);
        assertEquals("2", ArrayUtil.bytesToString((byte[]) ((Object[]) one.options.elementAt(1))[1]));
        // Each option holds its text and value bytes; only "Two" carries f(0), so selection is
        // {1}.
        assertArrayEquals(new byte[] {1}, one.selection);
        // The select m carries f(0), and each of its options with f(0) is selected: a and c, but
        // not b.
        assertArrayEquals(new byte[] {1, 0, 1}, item(page, 7).selection);

        String[][] post = new String[2][];
        ArrayUtil.readPostFields(post, page, 0, 0);
        // In the post, h's "$(q)!" takes q's value and escapes "!", giving hi%21. The unchecked r,
        // the button, the link and the control after the form are left out.
        assertEquals("q=hi&pw=&c=yes&h=hi%21&s=2&m=a&m=c&t=line", ArrayUtil.joinPairs(post[0], post[1]));
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is a real PNG of the given size, so the loader can decode it.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** The image PageView paints for an image record, or null for the placeholder box. */
    static Object painted(PageState p, int record) {
        // imageSlots maps the record's image address to an index in images, or to a negative value
        // when no image was decoded.
        int slot = p.imageSlots[p.imageUrls.indexOf(PageView.readLinkUrl(p, record))];
        return slot < 0 ? null : p.images.elementAt(slot);
    }

    @Test
    public void imageBlocksAttachToTheirSourceAndTheLayoutMakesRoomForThem() throws Exception {
        Stream s = new Stream().page(1).op(26)
                .tag(6).a(0, "http://h/a.png").a(1, "alt").end()
                .tag(4).a(0, "http://h/next").end()
                .tag(6).a(0, "http://h/b.png").i(0, 20).i(1, 10).end().op(-4)
                .tag(3).a(0, "http://h/f").end()
                .tag(12).b(1, 8).a(2, "go").a(0, "http://h/go.png").i(0, 8).i(1, 8).end().op(-3)
                .tag(6).a(0, "http://h/c.png").i(0, 9).i(1, 9).end().op(-26)
                .image("http://h/c.png", new byte[] {1, 2, 3, 4, 5})
                .image("http://h/a.png#1", png(16, 12))
                .image("http://h/b.png", png(5, 5));
        PageState page = load(s.done());
        int image = record(page, 6, -1, 0);
        // The image inside the link is a record of kind 4, flag 6; the image submit control is
        // kind 12, flag 8.
        int imageLink = record(page, 4, 6, 0);
        int imageSubmit = record(page, 12, 8, 0);
        assertEquals("http://h/a.png", PageView.readLinkUrl(page, image));
        assertEquals("http://h/b.png", PageView.readLinkUrl(page, imageLink));
        assertEquals("http://h/go.png", PageView.readLinkUrl(page, imageSubmit));
        assertEquals("go", name(item(page, page.itemIndices[imageSubmit])));
        assertEquals("http://h/next", PageView.readTextAndStyle(page, imageLink)[0]);
        assertEquals(16, page.widths[image]);
        assertEquals(16, ((javax.microedition.lcdui.Image) painted(page, image)).getWidth());
        // The declared width of 20 wins over the 5-pixel image that is painted.
        assertEquals(20, page.widths[imageLink]);
        assertEquals(5, ((javax.microedition.lcdui.Image) painted(page, imageLink)).getWidth());
        // The second plain image record is c.png; its five bytes are not an image, so it shows the
        // placeholder, and only two images are stored.
        int unsent = record(page, 6, -1, 1);
        assertNull(painted(page, unsent));
        // the layout made room for the size the image brought: the next line starts below it
        assertTrue(page.tops[unsent] >= page.tops[image] + 12);
        assertEquals(2, page.images.size());
    }

    @Test
    public void unknownOpcodesAreSkippedAndAnUnknownBlockEndsTheStream() throws Exception {
        // an opcode nobody handles, with every kind of attribute (the last an int list)
        Stream s = new Stream().page(1).op(26).text("one").op(1)
                .tag(47).i(0, 5).b(1, 2).f(2).op(3).code(2).code(7).code(8).end()
                .op(-45).text("two").op(1).op(-26)
                .page(30001).op(26).text("three").op(1).op(-26)
                .code(7).page(30001).op(26).text("never").op(1).op(-26);
        assertEquals("one\ntwo\nthree\n", Phone.text(load(s.done())));
    }

    @Test
    public void aTruncatedStreamKeepsWhatCameBefore() throws Exception {
        byte[] full = new Stream().page(1).op(26).text("kept").op(1)
                .tag(4).a(0, "http://h/l").end().text("link").op(-4)
                .text("lost at the cut").op(1).op(-26).done();
        // Cutting 12 bytes removes the 4-byte end marker, the two closing ops and the end of the
        // last text, which is therefore dropped.
        PageState page = load(java.util.Arrays.copyOf(full, full.length - 12));
        assertEquals("kept\nlink\n", Phone.text(page));
        assertEquals("http://h/l", PageView.readTextAndStyle(page, record(page, 4, 0, 0))[0]);
    }
}
