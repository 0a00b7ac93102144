/*
 * Feeds fixed inputs straight to the utility calls and checks their exact outputs: address
 * resolution and splitting, per-host and per-domain cookie storage, query parameters, $ variables
 * and form pairs, the byte readers against DataOutputStream's layout, and the names and values
 * collected from form controls. Phone.start runs once before all tests, and the cookie test builds
 * its replies with reply.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of ArrayUtil, UrlParts and CookieManager that the jobs rest on. */
public class UtilRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(); // fonts and images need the phone
    }

    @Test
    public void relativeAddressesResolveAgainstThePage() {
        // The base has a port, a query and a fragment, so each case shows what survives: absolute
        // and mailto addresses come back unchanged, a scheme-relative one takes http, and a
        // leading slash keeps only the scheme, host and port.
        String base = "http://h:8080/a/b/c.html?x=1#f";
        assertEquals("https://o/p", ArrayUtil.resolveUrl(base, "https://o/p"));
        assertEquals("mailto:me@o", ArrayUtil.resolveUrl(base, "mailto:me@o"));
        assertEquals("http://o2/p", ArrayUtil.resolveUrl(base, "//o2/p"));
        assertEquals("http://h:8080/r?s", ArrayUtil.resolveUrl(base, "/r?s"));
        assertEquals("http://h:8080/a/b/d.html", ArrayUtil.resolveUrl(base, "d.html"));
        // ./d:1 is read as a path, not as an address with scheme d.
        assertEquals("http://h:8080/a/b/d:1", ArrayUtil.resolveUrl(base, "./d:1"));
        // Dot segments are resolved only in the path, so the ../z in the query stays as written.
        assertEquals("http://h:8080/a/d.html?q=../z", ArrayUtil.resolveUrl(base, "../d.html?q=../z"));
        // Climbing past the root stops at the root.
        assertEquals("http://h:8080/x", ArrayUtil.resolveUrl(base, "../../../x"));
        assertEquals("http://h:8080/a/", ArrayUtil.resolveUrl(base, "e/../.."));
        // A bare query replaces the old query and drops the fragment, a bare fragment keeps the
        // query, and an empty reference drops only the fragment.
        assertEquals("http://h:8080/a/b/c.html?y=2", ArrayUtil.resolveUrl(base, "?y=2"));
        assertEquals("http://h:8080/a/b/c.html?x=1#g", ArrayUtil.resolveUrl(base, "#g"));
        assertEquals("http://h:8080/a/b/c.html?x=1", ArrayUtil.resolveUrl(base, ""));
        // A base without a path counts as the root, and a base without a scheme is taken as http
        // with the host ending at the query.
        assertEquals("http://h/d", ArrayUtil.resolveUrl("http://h", "d"));
        assertEquals("http://h/d", ArrayUtil.resolveUrl("h?q=/p/", "d"));
    }

    @Test
    public void addressesSplitIntoSchemeHostAndPath() {
        // The host keeps its port and the path keeps its query, so the slash in x=/y splits
        // neither of them.
        UrlParts p = new UrlParts("https://h:81/p/q?x=/y");
        assertEquals("https", p.scheme);
        assertEquals("h:81", p.host);
        assertEquals("/p/q?x=/y", p.path);
        assertArrayEquals(new String[] {"h:81", "/p/q?x=/y"}, ArrayUtil.splitHostPort(UrlParts.build(p)));
        // Without a scheme, http is assumed, and a path that starts at the query gets a leading
        // slash.
        p = new UrlParts("h?x=/y");
        assertEquals("http", p.scheme);
        assertEquals("h", p.host);
        assertEquals("/?x=/y", p.path);
        assertEquals("/", new UrlParts(null).path);
        assertArrayEquals(new String[] {"sync:18074", "/"}, ArrayUtil.splitHostPort("http://sync:18074"));
    }

    /** A reply whose header fields are the given key/value pairs. */
    static HttpConnection reply(String... fields) {
        // The first argument is taken as the header index n and read from the pair at 2n and 2n+1:
        // getHeaderFieldKey gives the key and any other method the value, and past the last pair
        // both give null, as HttpConnection does for a field that is not there.
        return (HttpConnection) Proxy.newProxyInstance(UtilRulesTest.class.getClassLoader(),
                new Class<?>[] {HttpConnection.class}, (proxy, m, a) -> {
                    int i = (Integer) a[0] * 2;
                    if (i >= fields.length) {
                        return null;
                    }
                    return m.getName().equals("getHeaderFieldKey") ? fields[i] : fields[i + 1];
                });
    }

    @Test
    public void cookiesAreKeptPerHostAndParentDomain() throws Exception {
        CookieManager c = new CookieManager();
        c.storeCookies("a.example.com", "/", reply("Content-Type", "text/html",
                "Set-Cookie", "sid=1; Path=/; Expires=Wed, 09 Jun 2027 10:18:14 GMT",
                "set-cookie", "lang=en; domain=.example.com",
                "Set-Cookie", "tld=x; Domain=.com",
                "Set-Cookie", "far=y; domain=.other.org"));
        assertEquals("sid=1; lang=en; tld=x; far=y; ", c.getCookieHeader("a.example.com"));
        // Only lang reaches a sibling host, while tld (.com) and far (.other.org) go back to
        // a.example.com alone.
        assertEquals("lang=en; ", c.getCookieHeader("b.example.com"));
        assertEquals("", c.getCookieHeader("x.com"));
        assertEquals("", c.getCookieHeader("www.other.org"));
        assertEquals("", c.getCookieHeader("localhost"));

        // a cookie of the same name replaces the old one and moves to the end
        c.storeCookies("a.example.com", "/", reply("Set-Cookie", "sid=2"));
        assertEquals("lang=en; tld=x; far=y; sid=2; ", c.getCookieHeader("a.example.com"));
        // the domain's own host name counts as inside the domain
        c.storeCookies("example.com", "/", reply("Set-Cookie", "top=t; domain=.example.com"));
        assertEquals("lang=en; top=t; ", c.getCookieHeader("c.example.com"));

        // at most six hosts are kept: the oldest goes first
        for (int i = 0; i < 4; i++) {
            c.storeCookies("h" + i, "/", reply("Set-Cookie", "n=" + i));
        }
        // The own cookies of a.example.com are evicted, while the .example.com ones are still
        // sent.
        assertEquals("lang=en; top=t; ", c.getCookieHeader("a.example.com"));
        assertEquals("n=0; ", c.getCookieHeader("h0"));

        // a Set-Cookie after sixteen other headers counts too
        String[] many = new String[36];
        // Pairs 0 to 16 hold X- headers, so Set-Cookie is read at index 17.
        for (int i = 0; i < 34; i += 2) {
            many[i] = "X-" + i;
            many[i + 1] = "v";
        }
        many[34] = "Set-Cookie";
        many[35] = "late=1";
        c.storeCookies("h0", "/", reply(many));
        assertEquals("n=0; late=1; ", c.getCookieHeader("h0"));
    }

    @Test
    public void queryParametersAndVariables() {
        // Values come from the query only and are not decoded, and a bare name or an absent one
        // gives an empty string.
        String url = "http://h/p?a=1&b=x%20y&c&ab=2#b=9";
        assertEquals("x%20y", ArrayUtil.getParam("b", url));
        assertEquals("", ArrayUtil.getParam("c", url));
        assertEquals("", ArrayUtil.getParam("z", url));
        assertEquals("", ArrayUtil.getParam("a", "http://h/p#a=1"));

        Hashtable vars = new Hashtable();
        vars.put("name", "Ann");
        vars.put("n_2", "B");
        // Traced: $$ gives $, $(name) and $( name:e) give Ann, $name and $n_2 end at the / and at
        // the space, the unknown $missing gives nothing, and the unclosed $( and the lone $ stay
        // as text.
        assertEquals("$ Ann Ann Ann/B - $( x $", ArrayUtil.replaceVars(
                "$$ $(name) $( name:e) $name/$n_2 -$missing $( x $", vars));

        // A null name skips its pair and a null value is sent empty; a space becomes +, & = and ~
        // are percent-encoded, and é is kept as it is.
        assertEquals("a+b=x%26y%3D&c=&d=\u00e9%7E", ArrayUtil.joinPairs(
                new String[] {"a b", null, "c", "d"}, new String[] {"x&y=", "z", null, "\u00e9~"}));
    }

    @Test
    public void byteReadersReadWhatTheWritersWrote() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(9);
        out.writeInt(-2);
        out.writeShort(0xFFFE);
        out.writeUTF("h\u00e9 \u4f60");
        ArrayUtil.writeBytes(out, ArrayUtil.stringToBytes("\u4f60\u597d!"));
        ArrayUtil.writeBytes(out, null);
        byte[] b = bytes.toByteArray();

        assertEquals(-2, ArrayUtil.readInt(b, 1));
        assertEquals(0xFFFE, ArrayUtil.readShort(b, 5));
        Object[] utf = ArrayUtil.readUtf(b, 7);
        assertEquals("h\u00e9 \u4f60", utf[0]);
        // Two length bytes plus seven bytes of text (h 1, é 2, space 1, 你 3) make 9, the count of
        // bytes read rather than the end offset.
        assertEquals(2 + 7, ((Integer) utf[1]).intValue());
        // The writeBytes block follows at 7 + 9, with a length of 7: 你 and 好 take three bytes each
        // and ! takes one.
        int block = 7 + 9;
        assertEquals(7, ArrayUtil.readShort(b, block));
        char[] small = new char[2];
        try {
            // Three characters do not fit into two chars, so readChars throws rather than stopping
            // short.
            ArrayUtil.readChars(b, block + 2, 7, small, 0);
            fail("a too small buffer must throw");
        } catch (ArrayIndexOutOfBoundsException e) {
            // the callers retry with a buffer of the byte length
        }
        char[] big = new char[7];
        // The result is the count of chars decoded, written from offset 1 on.
        assertEquals(3, ArrayUtil.readChars(b, block + 2, 7, big, 1));
        assertEquals("\u4f60\u597d!", new String(big, 1, 3));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, block, b.length - block));
        assertEquals("\u4f60\u597d!", ArrayUtil.bytesToString(ArrayUtil.readBlock(in)));
        assertEquals(0, ArrayUtil.readBlock(in).length);
        assertEquals(-1, in.read());

        ArrayUtil.writeInt(b, 1, 0x01020304);
        assertEquals(0x01020304, ArrayUtil.readInt(b, 1));
    }

    @Test
    public void formFieldsCollectNamesAndCurrentValues() {
        PageState page = new PageState();
        Metrics m = Metrics.create(page);
        m.init(1024, 4);
        int form = m.addForm(b("http://h/s"), null, null, (byte) 1, (byte) 0);
        int other = m.addForm(b("http://h/t"), null, null, (byte) 0, (byte) 0);
        m.addInput(b("q"), b("a b"), b("q"), 1, 0, 0, 0, form, -1, false, false, false);
        m.addInput(b("pw"), b("s3"), b("pw"), 1, 0, 0, 1, form, -1, false, false, false);
        m.addCheckable(b("c"), b("v1"), form, true, 2, b("c"), false, false);
        m.addCheckable(b("c"), b("v2"), form, false, 2, b("c"), false, false);
        m.addCheckable(b("r"), null, form, true, 3, b("r"), false, false);
        Vector one = new Vector();
        one.addElement(Metrics.makeTuple("One", "1", false));
        one.addElement(Metrics.makeTuple("Two", "2", true));
        m.addSelectList(b("s"), b("s"), false, false, form, -1, (byte) 1, one, 10);
        Vector many = new Vector();
        many.addElement(Metrics.makeTuple("A", "a", true));
        many.addElement(Metrics.makeTuple("B", "b", false));
        many.addElement(Metrics.makeTuple("Three", null, true));
        m.addSelectList(b("m"), b("m"), true, false, form, -1, (byte) -1, many, 10);
        m.addHidden(b("h"), b("$(q)-$(r)"), form, b("h"));
        m.addButtonItem(b("go"), b("Go"), form, 4, b("go"));
        m.addInput(b("o"), b("other"), b("o"), 1, 0, 0, 0, other, -1, false, false, false);
        // free is given -1 as its form, while o belongs to the second form.
        m.addInput(b("free"), b("x"), b("free"), 1, 0, 0, 0, -1, -1, false, false, false);

        String[][] post = new String[2][];
        // Only the given form's controls are posted, in the order added: the unchecked v2 and the
        // Go button are left out, r without a value posts on, the multiple select posts a and the
        // label Three of its null-valued option, and $(q)-$(r) takes the current values.
        ArrayUtil.readPostFields(post, page, form, 0);
        assertEquals("[q, pw, c, r, s, m, m, h]", Arrays.toString(post[0]));
        assertEquals("[a b, s3, v1, on, 2, a, Three, a b-on]", Arrays.toString(post[1]));

        String[][] named = new String[2][];
        // fillNames takes the controls of every form, so o is included but free is not, and
        // fillAll with 1 adds free.
        ArrayUtil.fillNames(named, page);
        assertEquals("[q, pw, c, r, s, m, m, h, o]", Arrays.toString(named[0]));
        String[][] all = new String[2][];
        ArrayUtil.fillAll(all, page, 1);
        assertEquals("[q, pw, c, r, s, m, m, h, o, free]", Arrays.toString(all[0]));
        String[][] ids = new String[2][];
        ArrayUtil.fillValues(ids, page);
        assertEquals(0, ids[0].length);
        // removeNamed drops the names found in named while keeping the values aligned, which
        // leaves free and x.
        ArrayUtil.removeNamed(all, named);
        assertEquals("[free]", Arrays.toString(all[0]));
        assertEquals("[x]", Arrays.toString(all[1]));
    }

    static byte[] b(String s) {
        return ArrayUtil.stringToBytes(s);
    }
}
