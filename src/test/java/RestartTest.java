import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/**
 * The MIDlet closed and started again on the same record store. The restarted MIDlet runs in a
 * class loader of its own (fresh statics, as on a phone), so it is read through reflection.
 */
public class RestartTest {
    @Test
    public void aRestartKeepsSettingsSerialRecentPagesFavouritesAndDataAndSkipsTheCheck() throws Exception {
        // the descriptor's assignment address is down: the network test finds the dispatch
        // server through the gateway, and changes the settings to do so
        Path jad = Paths.get("target/down.jad");
        // A copy of the descriptor with the assignment port changed to 1, where nothing answers.
        Files.write(jad, new String(Files.readAllBytes(Paths.get(Phone.JAD)), "UTF-8")
                .replace("Assign-Server: 127.0.0.1:18075", "Assign-Server: 127.0.0.1:1").getBytes("UTF-8"));
        TestSite.start();
        VendorStub.main(new String[] {"stubs/data"});
        WebClient.browser = null;
        org.microemu.RecordStoreManager stores = Phone.host(jad.toString(), null, image -> { });
        Phone.app = WebClient.browser;
        Phone.await(() -> Phone.app.display.getCurrent() == Phone.app);
        Phone.awaitLoaded();
        // The settings the network test chose for the first start; the restart must keep them.
        assertEquals("0 1 1", Prefs.networkMode + " " + Prefs.userAgentIndex + " " + Prefs.serverIndex);
        Phone.enter(2, TestSite.BASE + "fav.html");
        Phone.fire(Phone.link("AddFavorite('page2"));
        Phone.enter(2, TestSite.BASE + "index.html");
        String serial = BrowserApp.serialNumber;
        assertNotNull(serial);

        ((WebClient) org.microemu.MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        org.microemu.MIDletBridge.notifyDestroyed();
        // Only the requests made after this point belong to the restart.
        int before = VendorStub.received.size();
        Phone.host(jad.toString(), stores, image -> { });
        Phone.await(() -> VendorStub.received.subList(before, VendorStub.received.size()).contains("ext:home"));
        // Any step of the chain may fail while the browser, view or page is still missing. That
        // counts as not ready yet.
        Phone.await(() -> {
            try {
                return "ext:home".equals(get(call(call(get("WebClient", "browser"), "getActiveView"),
                        "resolveCurrentPage"), "pageUrl"));
            } catch (Exception e) {
                return false; // no page yet
            }
        });
        // From here the test's own WebClient, Prefs and BrowserApp are the first start's classes.
        // The restarted ones are read only through get and call.
        Object app = get("WebClient", "browser");
        String asked = String.join("|", VendorStub.received.subList(before, VendorStub.received.size()));
        // The first request is an assign carrying the saved serial, with no "cd_" in any request.
        assertTrue(asked, asked.startsWith("<assign sn=\"" + serial + "\"") && !asked.contains("cd_"));
        assertEquals("0 1 1", get("Prefs", "networkMode") + " " + get("Prefs", "userAgentIndex") + " "
                + get("Prefs", "serverIndex"));
        assertEquals(serial, get("BrowserApp", "serialNumber"));
        List<Object> recent = new ArrayList<>();
        for (Object item : (Vector<?>) get("BrowserApp", "recentPages")) {
            recent.add(get(item, "url"));
        }
        assertEquals("[" + TestSite.BASE + "fav.html, " + TestSite.BASE + "index.html]", recent.toString());
        assertEquals("[" + TestSite.BASE + "page2.html]", call("CellPainter", "getFavorites").toString());
        // The stored values of the first run, read back by the restarted app.
        assertEquals("1 2", call(app, "getStoredValue", "notice") + " " + call(app, "getStoredValue", "tips"));
    }

    /** A field of target, or a static field when target names a class of the running MIDlet. */
    static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? midletClass((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null target reads a static field.
        return f.get(target instanceof String ? null : target);
    }

    /** A method of target taking Strings, or a static one when target names a class. */
    static Object call(Object target, String name, String... args) throws Exception {
        Class<?> c = target instanceof String ? midletClass((String) target) : target.getClass();
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof String ? null : target, (Object[]) args);
    }

    static Class<?> midletClass(String name) throws Exception {
        // After a restart this is the strict loader that host set up, not the test's.
        return org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }
}
