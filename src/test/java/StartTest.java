import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet started in its host opens the browser on the start page from the stand-in. */
public class StartTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        Phone.start();
        PageState page = Phone.page();
        assertEquals("ext:home", page.pageUrl);
        String fields = "";
        for (int i = 0; i < page.queue.size(); i++) {
            ListItem item = (ListItem) page.queue.elementAt(i);
            fields += ArrayUtil.bytesToString(item.primary) + " ";
        }
        assertTrue(fields, fields.contains("ext:uip") && fields.contains("keyword"));
        WebClient.browser.saveRecentPages();
    }
}
