import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the proxy's requests and replies: Callback's framed request blob as the stand-in
 * takes it apart, and the stand-in's header pairs, records, page stream and image blocks as
 * Callback and PageLoader read them.
 */
public class ProxyProtocolTest {
    @BeforeClass
    public static void start() throws Exception {
        // Set before Phone.start, so the MIDlet starts with it.
        Prefs.navigationMode = 0; // the down key reaches each control in turn
        Phone.start();
    }

    @Test
    public void aRequestOverAThousandBytesGoesInPiecesAndArrivesWhole() throws Exception {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            // "é" takes 2 bytes and "中" 3 in UTF-8. 250 × 5 = 1250 bytes, more than a thousand.
            value.append("é中"); // 1250 bytes of UTF-8: the request blob goes in two pieces
        }
        Phone.enter(2, TestSite.BASE + "form.html");
        Phone.type(Phone.control("pt", null), value.toString());
        Phone.fire(Phone.control(null, "Send POST"));
        assertEquals("pt=" + value + "\n", Phone.echoed("POST"));
    }

    @Test
    public void headerPairsAndRecordsSetTitleAndAddress() throws Exception {
        Phone.enter(2, TestSite.BASE + "redirect?to=/setcookie#top");
        PageState p = Phone.page();
        assertEquals("cookie set", p.pageTitle);
        assertEquals(TestSite.BASE + "setcookie#top", p.pageUrl);
    }

    @Test
    public void pageStreamTextAndImageBlocksReadBackAsRecords() throws Exception {
        Phone.enter(2, TestSite.BASE + "codes.html");
        assertEquals("Grüße 你好\na  b\n  c\none\ntwo\ngone\n", Phone.text());
        PageState p = Phone.page();
        java.util.Set<Integer> rows = new java.util.HashSet<>();
        // Counts the distinct tops of the records before the first one of kind 6.
        for (int i = 0; i < p.size && p.kinds[i] != 6; i++) {
            rows.add(p.tops[i]);
        }
        assertEquals("a row each for the text, the two lines of pre and the two items", 5, rows.size());
        int images = 0;
        for (int i = 0; i < p.size; i++) {
            // 16 by 12 is the size of the test site's img.png.
            if (p.kinds[i] == 6 && p.widths[i] == 16 && p.heights[i] == 12) {
                images++;
            }
        }
        assertEquals(2, images);
    }
}
