import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet started in its host opens the browser on the start page from the stand-in, and
 * saves the recent pages when paused and closed.
 */
public class StartTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        Phone.start();
        PageState page = Phone.page();
        assertEquals("ext:home", page.pageUrl);
        String fields = "";
        // Collects the names of every form item on the page, space-separated.
        for (int i = 0; i < page.items.size(); i++) {
            ListItem item = (ListItem) page.items.elementAt(i);
            fields += ArrayUtil.bytesToString(item.name) + " ";
        }
        assertTrue(fields, fields.contains("ext:uip") && fields.contains("keyword"));
        // pausing and closing save the recent pages
        WebClient midlet = (WebClient) org.microemu.MIDletBridge.getCurrentMIDlet();
        // pauseApp alone must save the recent pages; this is checked before destroyApp runs.
        midlet.pauseApp();
        assertNotNull(Prefs.loadHistoryData());
        midlet.destroyApp(true);
    }
}
