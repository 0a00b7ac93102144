import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: big-endian readers and writers over byte arrays and streams, UTF-8 text,
 * string and address helpers, bit tests, the form helpers that walk a page's controls, UI tests,
 * fonts and placeholder images, and the record store names.
 */
public final class ArrayUtil {

    /** Record store names: [0] settings, [1] bookmarks and history, [2] dynamic data. */
    static String[] storeNames = { "settings", "records", "cdata" };

    /** Pages kept in a view's history. */
    static int historyLimit = 10;

    /** Time of the last clock update and the clock text shown in the bottom bar. */
    static long clockUpdatedAt;
    static String clockText;

    static Font mainFont;
    static Image logoImage;
    static Image checkedIcon;
    static Image uncheckedIcon;
    static Image collapsedIcon;
    static Image expandedIcon;
    static Image uipIcon;
    static Image keywordIcon;

    private ArrayUtil() {
    }

    // ---------------------------------------------------------------- bytes

    /** Signed big-endian int at off. */
    public static int readInt(byte[] b, int off) {
        // The top byte is not masked, so it carries the sign: bytes FF FF FF FE give -2.
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Unsigned big-endian 16-bit value at off. */
    public static int readShort(byte[] b, int off) {
        // Both bytes are masked, so the result is always 0..65535: bytes FF FE give 65534, not -2.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** Writes v big-endian at off. */
    public static void writeInt(byte[] b, int off, int v) {
        // Each cast keeps the low 8 bits, so >>> and >> would write the same bytes; off..off+3
        // must lie inside b.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Decodes len UTF-8 bytes at off into dst from dstOff and returns the number of chars; throws
     * when dst is too small.
     */
    public static int readChars(byte[] src, int off, int len, char[] dst, int dstOff) {
        // The whole range is decoded first, so n counts chars, not bytes. dst is left untouched
        // when it is too small.
        String s = bytesToString(src, off, len);
        int n = s.length();
        if (dstOff + n > dst.length) {
            throw new ArrayIndexOutOfBoundsException(dstOff + n);
        }
        s.getChars(0, n, dst, dstOff);
        return n;
    }

    /** Writes a u16 length and the bytes; null is written as length 0. */
    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        // Null and empty data both write length 0, so readBlock returns an empty array for either.
        int len = data == null ? 0 : data.length;
        out.writeShort(len);
        if (len > 0) {
            out.write(data, 0, len);
        }
    }

    /**
     * Reads a block written by writeBytes: a u16 big-endian length, then that many bytes.
     */
    public static byte[] readBlock(DataInputStream in) throws IOException {
        // readFully throws EOFException when the stream ends before the announced length.
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    /** Reads a writeUTF string at off; returns {String, Integer bytes consumed incl. the length}. */
    public static Object[] readUtf(byte[] b, int off) {
        int len = readShort(b, off);
        try {
            // The stream spans the 2 length bytes plus len bytes, and readUTF reads its own length
            // again. "ab" at off consumes 4 bytes. Malformed UTF-8 comes out as
            // IllegalArgumentException.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, off, len + 2));
            return new Object[] { in.readUTF(), new Integer(len + 2) };
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Reads exactly length bytes, or to the end of the stream when length is -1. max is not used
     * (every caller passes -1).
     */
    public static byte[] readAll(InputStream in, int length, int max) throws IOException {
        if (length >= 0) {
            byte[] b = new byte[length];
            int done = 0;
            // A read may return fewer bytes than asked, so this loops until length bytes have
            // arrived. An end of stream before that throws EOFException.
            while (done < length) {
                int n = in.read(b, done, length - done);
                if (n < 0) {
                    throw new EOFException();
                }
                done += n;
            }
            return b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until the end of the stream, 1024 bytes at a time.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Copies dst.length bytes from src at off. */
    public static void copyBytes(byte[] src, int off, byte[] dst) {
        // src must hold off + dst.length bytes, or arraycopy throws.
        System.arraycopy(src, off, dst, 0, dst.length);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Two nulls are equal; null and an array are not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** The record bytes: key followed by data. */
    public static byte[] concatBytes(byte[] key, byte[] data) {
        // key and data must both be non-null.
        byte[] r = new byte[key.length + data.length];
        System.arraycopy(key, 0, r, 0, key.length);
        System.arraycopy(data, 0, r, key.length, data.length);
        return r;
    }

    public static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    // ---------------------------------------------------------------- text

    /** UTF-8 bytes as a String; null gives null. */
    public static String bytesToString(byte[] b) {
        if (b == null) {
            return null;
        }
        return bytesToString(b, 0, b.length);
    }

    private static String bytesToString(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (IOException e) {
            // The fallback uses the platform's default encoding.
            return new String(b, off, len);
        }
    }

    /** The UTF-8 bytes of s; null gives null. */
    public static byte[] stringToBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    /** Splits at every sep, keeping empty fields; null gives an empty array. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        // Adjacent separators give empty fields: split("a,,b", ",") gives {"a", "", "b"}, and ""
        // gives {""}.
        while ((i = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    /** Cuts data into chunks of at most size bytes; empty data gives one empty chunk. */
    public static byte[][] split(byte[] data, int size) {
        // Ceiling division: 10 bytes with size 4 give 3 chunks of 4, 4 and 2. size must be above
        // 0.
        int count = data.length == 0 ? 1 : (data.length + size - 1) / size;
        byte[][] r = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = Math.min(size, data.length - i * size);
            r[i] = new byte[len];
            System.arraycopy(data, i * size, r[i], 0, len);
        }
        return r;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatAll(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /**
     * Percent-encodes the UTF-8 bytes of s, keeping letters, digits and "-_.*"; null gives "".
     * flag is not used (every caller passes true).
     */
    public static String encode(String s, boolean flag) {
        if (s == null) {
            return "";
        }
        byte[] b = stringToBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The mask keeps bytes above 127 positive, so they index the hex table. Non-ASCII text
            // is escaped byte by byte, and a space becomes "%20", not '+'.
            int c = b[i] & 0xFF;
            if (isUnreserved(c)) {
                sb.append((char) c);
            } else {
                appendHex(sb, c);
            }
        }
        return sb.toString();
    }

    /** Letters, digits and "-_.*", which encode and joinPairs leave as they are. */
    private static boolean isUnreserved(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_'
                || c == '.' || c == '*';
    }

    private static void appendHex(StringBuffer sb, int c) {
        // c is 0..255 here, so c >> 4 and c & 15 both index 0..15.
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
    }

    /** Trimmed s; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** The raw value of query parameter name in url, or "" when absent. */
    public static String getParam(String name, String url) {
        if (url == null) {
            return "";
        }
        int q = url.indexOf('?');
        if (q == -1) {
            return "";
        }
        // The query ends at the first '#' after the '?'. The first pair with a matching key wins,
        // and its value is returned still percent-encoded.
        int end = url.indexOf('#', q);
        String query = url.substring(q + 1, end == -1 ? url.length() : end);
        String[] pairs = split(query, "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String key = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
            if (key.equals(name)) {
                // A key with no '=' counts as present with the value "".
                return eq == -1 ? "" : pairs[i].substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * WML variable substitution: "$$" gives "$"; "$(name)", "$(name:conv)" and "$name" give the
     * value in vars, or "" when there is none.
     */
    public static String replaceVars(String text, Hashtable vars) {
        StringBuffer sb = new StringBuffer();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // A '$' at the end of text is copied as it is.
            if (c != '$' || i + 1 >= n) {
                sb.append(c);
                i++;
                continue;
            }
            char d = text.charAt(i + 1);
            String name = null;
            if (d == '$') {
                sb.append('$');
                i += 2;
                continue;
            } else if (d == '(') {
                int close = text.indexOf(')', i + 2);
                // An unclosed "$(" keeps the '$' literally and scanning goes on at the next char.
                if (close == -1) {
                    sb.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 2, close);
                int colon = name.indexOf(':');
                // Any ":conv" part is dropped, so "$(x:e)" with x = "1" gives "1" unconverted.
                if (colon != -1) {
                    name = name.substring(0, colon);
                }
                i = close + 1;
            } else {
                int j = i + 1;
                // A bare name runs over letters, digits and '_' only, so "$a-b" substitutes a and
                // keeps "-b".
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || Character.isLowerCase(text.charAt(j)) || Character.isUpperCase(text.charAt(j)))) {
                    j++;
                }
                // A '$' followed by any other char is copied as it is.
                if (j == i + 1) {
                    sb.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 1, j);
                i = j;
            }
            // The name is trimmed before lookup, and a missing variable writes nothing. vars must
            // be non-null.
            Object v = vars.get(name.trim());
            if (v != null) {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /**
     * "n1=v1&n2=v2..." with ASCII reserved characters escaped (space as '+'); other characters
     * are left for the caller's charset. Null names are skipped, null values are "".
     */
    public static String joinPairs(String[] names, String[] values) {
        StringBuffer sb = new StringBuffer();
        // values must have at least as many entries as names.
        if (names == null) {
            return "";
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            // '&' goes only between written pairs, so skipped null names leave no empty entries.
            if (sb.length() > 0) {
                sb.append('&');
            }
            escapeForm(sb, names[i]);
            sb.append('=');
            escapeForm(sb, values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    private static void escapeForm(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "a b&c" becomes "a+b%26c"; chars at 128 and above are copied unescaped.
            if (c == ' ') {
                sb.append('+');
            } else if (c < 128 && !isUnreserved(c)) {
                appendHex(sb, c);
            } else {
                sb.append(c);
            }
        }
    }

    /** Resolves ref against base (absolute, "//host", "/path", "?query", "#frag" or relative). */
    public static String resolveUrl(String base, String ref) {
        if (ref == null) {
            return null;
        }
        // A ref with a scheme is already absolute. With no base, ref is returned unchanged.
        if (base == null || hasScheme(ref)) {
            return ref;
        }
        UrlParts parts = new UrlParts(base);
        String scheme = parts.scheme;
        String origin = scheme + "://" + parts.host;
        String path = parts.path;
        // The parsed path may carry a query and a fragment, so both trimmed forms are kept for the
        // cases below.
        int hash = path.indexOf('#');
        String noFrag = hash == -1 ? path : path.substring(0, hash);
        int q = noFrag.indexOf('?');
        String noQuery = q == -1 ? noFrag : noFrag.substring(0, q);
        if (ref.startsWith("//")) {
            // A network-path ref keeps only the base scheme.
            return scheme + ":" + ref;
        }
        if (ref.startsWith("/")) {
            return origin + ref;
        }
        if (ref.startsWith("?")) {
            // A query ref replaces the base query and keeps the path.
            return origin + noQuery + ref;
        }
        if (ref.startsWith("#")) {
            // A fragment ref keeps the base path and query.
            return origin + noFrag + ref;
        }
        if (ref.length() == 0) {
            // An empty ref gives the base address without its fragment.
            return origin + noFrag;
        }
        return origin + removeDots(noQuery.substring(0, noQuery.lastIndexOf('/') + 1) + ref);
    }

    private static boolean hasScheme(String ref) {
        for (int i = 0; i < ref.length(); i++) {
            char c = ref.charAt(i);
            if (c == ':') {
                // A colon at index 0 is not a scheme. A '/', '?' or '#' before any colon makes ref
                // a path: "a/b:c" has no scheme, "mailto:x" has one.
                return i > 0;
            }
            if (c == '/' || c == '?' || c == '#') {
                return false;
            }
        }
        return false;
    }

    /** Collapses "./" and "seg/../" in a path (the query is left as it is). */
    private static String removeDots(String path) {
        int q = path.indexOf('?');
        String tail = "";
        if (q != -1) {
            tail = path.substring(q);
            path = path.substring(0, q);
        }
        // path must start with '/'; its first char is dropped before splitting. Empty segments
        // from "//" are kept.
        String[] segs = split(path.substring(1), "/");
        Vector out = new Vector();
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            if (segs[i].equals(".")) {
                if (last) {
                    // A trailing "." or ".." leaves an empty last segment, so the result ends in
                    // '/': "/a/b/.." gives "/a/".
                    out.addElement("");
                }
            } else if (segs[i].equals("..")) {
                // ".." at the root has nothing to remove and is dropped.
                if (out.size() > 0) {
                    out.removeElementAt(out.size() - 1);
                }
                if (last) {
                    out.addElement("");
                }
            } else {
                out.addElement(segs[i]);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            sb.append('/').append((String) out.elementAt(i));
        }
        // When every segment is gone the path is "/".
        if (sb.length() == 0) {
            sb.append('/');
        }
        return sb.append(tail).toString();
    }

    /** {authority, path} of an address with or without scheme; the path defaults to "/". */
    public static String[] splitHostPort(String s) {
        int i = s.indexOf("://");
        if (i != -1) {
            s = s.substring(i + 3);
        }
        int slash = s.indexOf('/');
        if (slash == -1) {
            return new String[] { s, "/" };
        }
        return new String[] { s.substring(0, slash), s.substring(slash) };
    }

    /** {media type in lower case, charset or null}; a null header gives {null, null}. */
    public static String[] parseContentType(String header) {
        String[] r = new String[2];
        if (header == null) {
            return r;
        }
        String[] parts = split(header, ";");
        // split never returns an empty array for a non-null string, so parts[0] always exists.
        r[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase().startsWith("charset=")) {
                String cs = p.substring(8).trim();
                // Quotes around the charset are stripped and its case is kept: 'text/html;
                // charset="UTF-8"' gives {"text/html", "UTF-8"}. A later charset parameter
                // overrides an earlier one.
                if (cs.length() > 1 && cs.charAt(0) == '"' && cs.charAt(cs.length() - 1) == '"') {
                    cs = cs.substring(1, cs.length() - 1);
                }
                r[1] = cs;
            }
        }
        return r;
    }

    /** The decimal value of s, or 0 when s is null or not a number. */
    public static int parseInt(String s) {
        try {
            // Null, text, and values outside int range all fall to 0. Surrounding blanks are
            // allowed: " 12 " gives 12.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---------------------------------------------------------------- bits

    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setBit(int value, int mask) {
        return value | mask;
    }

    /** The single-bit mask of flag number n (1 gives 1, 2 gives 2, 3 gives 4, ...). */
    public static int bitMask(int n) {
        // n must be 1..32 for a single-bit mask; 32 gives the sign bit.
        return 1 << (n - 1);
    }

    // ---------------------------------------------------------------- forms

    /** A form control that has a name and is neither a button nor a built-in box. */
    private static boolean isField(ListItem it) {
        // name is a byte array and must be non-empty.
        if (it.type != 12 || it.name == null || it.name.length == 0) {
            return false;
        }
        switch (it.subtype) {
        case -120:
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
        case 28:
            return false;
        default:
            return true;
        }
    }

    /** Appends the control's name/value pairs as it stands now (none for an unchecked box). */
    private static void addPairs(ListItem it, Vector names, Vector values) {
        String name = bytesToString(it.name);
        if (it.subtype == 14) {
            // flags[0] == 1 marks a multiple choice, where selection holds 0 or 1 per option. A
            // single choice keeps the chosen index in selection[0].
            boolean multiple = it.flags[0] == 1;
            for (int i = 0; i < it.options.size(); i++) {
                if (multiple ? it.selection[i] == 1 : it.selection[0] == i) {
                    Object[] opt = (Object[]) it.options.elementAt(i);
                    String v = bytesToString((byte[]) opt[1]);
                    names.addElement(name);
                    // An option with no value bytes sends its label, opt[0].
                    values.addElement(v != null ? v : opt[0]);
                }
            }
            return;
        }
        // An unchecked box sends nothing, not an empty value.
        if ((it.subtype == 2 || it.subtype == 3) && !it.checked) {
            return;
        }
        names.addElement(name);
        // label holds the control's current text value; null sends "".
        values.addElement(it.label == null ? "" : it.label);
    }

    private static void toArrays(String[][] out, Vector names, Vector values) {
        // The arrays in out are replaced, not filled, so out needs no sizes.
        out[0] = new String[names.size()];
        out[1] = new String[values.size()];
        names.copyInto(out[0]);
        values.copyInto(out[1]);
    }

    /** Names and current values of every named control of the page. mode is not used. */
    public static void fillAll(String[][] out, PageState page, int mode) {
        fill(out, page, false);
    }

    /** Names and current values of the page's controls that belong to a form or go task. */
    public static void fillNames(String[][] out, PageState page) {
        fill(out, page, true);
    }

    private static void fill(String[][] out, PageState page, boolean owned) {
        Vector names = new Vector();
        Vector values = new Vector();
        // A page with null items gives two empty arrays.
        for (int i = 0; page.items != null && i < page.items.size(); i++) {
            ListItem it = (ListItem) page.items.elementAt(i);
            // With owned, only controls whose arg points at a form or go task (arg >= 0) count.
            if (isField(it) && (!owned || it.arg >= 0)) {
                addPairs(it, names, values);
            }
        }
        toArrays(out, names, values);
    }

    /**
     * Numeric field ids and values of the page's controls. The page model keeps no field ids, so
     * both arrays are empty.
     */
    public static void fillValues(String[][] out, PageState page) {
        out[0] = new String[0];
        out[1] = new String[0];
    }

    /** Removes from a the pairs whose name is also in b. */
    public static void removeNamed(String[][] a, String[][] b) {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < a[0].length; i++) {
            boolean found = false;
            for (int j = 0; j < b[0].length && !found; j++) {
                // A null name in a never matches, so it is kept.
                found = a[0][i] != null && a[0][i].equals(b[0][j]);
            }
            if (!found) {
                names.addElement(a[0][i]);
                values.addElement(a[1][i]);
            }
        }
        toArrays(a, names, values);
    }

    /**
     * The post fields of the go task at items index goIndex: the controls whose arg is goIndex,
     * with WML variables replaced from the page's fields. mode is not used.
     */
    public static void readPostFields(String[][] out, PageState page, int goIndex, int mode) {
        String[][] all = new String[2][];
        fillAll(all, page, 1);
        Hashtable vars = new Hashtable();
        for (int i = 0; i < all[0].length; i++) {
            // For a name used twice, the first control's value becomes the variable.
            if (!vars.containsKey(all[0][i])) {
                vars.put(all[0][i], all[1][i]);
            }
        }
        Vector names = new Vector();
        Vector values = new Vector();
        // Unlike fill, this needs page.items to be non-null.
        for (int i = 0; i < page.items.size(); i++) {
            ListItem it = (ListItem) page.items.elementAt(i);
            if (isField(it) && it.arg == goIndex) {
                addPairs(it, names, values);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            String v = (String) values.elementAt(i);
            // Only values holding '$' are rewritten. The variables are the current values of every
            // field, so one field can refer to another.
            if (v.indexOf('$') != -1) {
                values.setElementAt(replaceVars(v, vars), i);
            }
        }
        toArrays(out, names, values);
    }

    /**
     * WML setvar: every control named in vars takes the value (text, selected option, or
     * checked when its value matches). mode is not used.
     */
    public static void applyVariables(Hashtable vars, PageState page, int mode) {
        for (int i = 0; page.items != null && i < page.items.size(); i++) {
            ListItem it = (ListItem) page.items.elementAt(i);
            if (!isField(it)) {
                continue;
            }
            String v = (String) vars.get(bytesToString(it.name));
            if (v == null) {
                continue;
            }
            if (it.subtype == 14) {
                for (int k = 0; k < it.options.size(); k++) {
                    Object[] opt = (Object[]) it.options.elementAt(k);
                    if (v.equals(bytesToString((byte[]) opt[1]))) {
                        // A multiple choice gains the matching option without losing others. A
                        // single choice takes the last matching option.
                        if (it.flags[0] == 1) {
                            it.selection[k] = 1;
                        } else {
                            it.selection[0] = (byte) k;
                        }
                    }
                }
            } else if (it.subtype == 2 || it.subtype == 3) {
                // A box is checked exactly when the variable equals its own value bytes, and
                // unchecked otherwise.
                it.checked = v.equals(bytesToString(it.value));
            } else {
                it.label = v;
            }
        }
    }

    // ---------------------------------------------------------------- UI tests

    /** Links, collapsible tags, tag rows and visible form controls take the focus. */
    public static boolean isFocusable(int kind, int flag) {
        return kind == 4 || kind == 44 || kind == -120 || (kind == 12 && flag != 7 && flag != 6);
    }

    /** Link text, whose body record starts with its link-record offset. */
    public static boolean isTextItem(int kind, int flag) {
        return kind == 4 && flag == 0;
    }

    public static boolean isCopyable(int kind, int flag) {
        return kind == 0 || (kind == 4 && flag == 0);
    }

    public static boolean isLabelType(int kind) {
        return kind == 0 || kind == 4;
    }

    /**
     * Where record i lies against the view (scrollTop .. scrollTop + viewHeight): 2 hidden or
     * empty, -1 above, 1 below (painting stops), 0 visible. Wrapped records store their start
     * and end line tops negated.
     */
    public static int visibility(PageState page, int i, int lineHeight, int viewHeight) {
        int height = page.heights[i];
        // A zero height, or a positive height with zero width, is never painted.
        if (height == 0 || (height > 0 && page.widths[i] == 0)) {
            return 2;
        }
        // Wrapped records keep negated tops, hence abs.
        int top = Math.abs(page.tops[i]);
        // A wrapped record's negated height is its last line's top, so its bottom is one line
        // below that. Heights -60 with lineHeight 12 give bottom 72.
        int bottom = height > 0 ? top + height : -height + lineHeight;
        // Both tests are strict, so a record touching an edge of the view counts as visible.
        if (bottom < page.scrollTop) {
            return -1;
        }
        if (top > page.scrollTop + viewHeight) {
            return 1;
        }
        return 0;
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** A release within 20 px of the press on both axes is a tap. */
    public static boolean isNear(int x, int y, int px, int py) {
        return Math.abs(x - px) <= 20 && Math.abs(y - py) <= 20;
    }

    /** How many leading chars of s fit in maxWidth. */
    public static int fitChars(String s, int maxWidth, Font f) {
        if (s == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += f.charWidth(s.charAt(i));
            // Returns the index of the first char that overflows: chars 5 px wide with maxWidth 12
            // give 2.
            if (w > maxWidth) {
                return i;
            }
        }
        return s.length();
    }

    /** s, or the part of s that fits in width followed by suffix ("..", when null). */
    public static String truncate(String s, int width, Font f, String suffix) {
        if (s == null || f.stringWidth(s) <= width) {
            return s;
        }
        // The suffix is added after the fitted part and is not counted in width.
        return s.substring(0, fitChars(s, width, f)) + (suffix == null ? ".." : suffix);
    }

    /** "HH:MM" of now. time and style are not used (every caller passes 0). */
    public static String formatTime(long time, int style) {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        // Pads to two digits: 9:05 gives "09:05". The time is read from the default Calendar.
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    /** Page codes 20001-20005 are WAP pages. */
    public static boolean isWmlResponse(int code) {
        // Every code 20000..29999 counts, not only 20001-20005.
        return code >= 20000 && code < 30000;
    }

    // ---------------------------------------------------------------- start

    /** The system font used before and apart from the settings. */
    public static Font getSystemFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /** A channel is valid when the descriptor gives a non-blank one. */
    public static boolean checkChannel(String ch) {
        return ch != null && ch.trim().length() > 0;
    }

    /** Creates the fonts and the placeholder images. */
    public static void init(WebClient app) {
        mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Icons are at least 8 px; a 16 px system font gives 12.
        int iconSize = Math.max(8, getSystemFont().getHeight() - 4);
        logoImage = Image.createImage(80, 24);
        checkedIcon = Image.createImage(iconSize, iconSize);
        uncheckedIcon = Image.createImage(iconSize, iconSize);
        collapsedIcon = Image.createImage(iconSize, iconSize);
        expandedIcon = Image.createImage(iconSize, iconSize);
        uipIcon = Image.createImage(iconSize, iconSize);
        keywordIcon = Image.createImage(iconSize, iconSize);
        // The boxes read ListItem.boxWidth and boxHeight, which must already be set and above 6 so
        // the mark's size stays positive.
        ListItem.checkedBox = box(false, true);
        ListItem.uncheckedBox = box(false, false);
        ListItem.radioOn = box(true, true);
        ListItem.radioOff = box(true, false);
    }

    /** A boxWidth x boxHeight square (or circle) with a filled mark when on. */
    private static Image box(boolean round, boolean on) {
        int w = ListItem.boxWidth;
        int h = ListItem.boxHeight;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        if (round) {
            g.drawArc(0, 0, w - 1, h - 1, 0, 360);
            if (on) {
                // The mark is inset 3 px on each side; a new mutable image starts white, so the
                // rest stays blank.
                g.fillArc(3, 3, w - 6, h - 6, 0, 360);
            }
        } else {
            g.drawRect(0, 0, w - 1, h - 1);
            if (on) {
                g.fillRect(3, 3, w - 6, h - 6);
            }
        }
        return img;
    }

    /** A first run is one where the store storeName (the settings store) has never been created. */
    public static boolean isFirstRun(String storeName) {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores, which counts as a first
        // run.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(storeName)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- memory

    public static void freeMemory() {
        System.gc();
    }

    /** Called after each image chunk; there is no shared buffer to drop. */
    public static void releaseBuffer() {
    }

    /** Called after each attached image; nothing is logged. */
    public static void logError() {
    }

    /** A random 16-bit request number. */
    public static int randomShort() {
        // A new Random per call; the mask gives 0..65535.
        return new Random().nextInt() & 0xFFFF;
    }

    /** State code of a page; 999 would keep its data. No page is protected, so 0. */
    public static int stateCode(PageState p) {
        return 0;
    }
}
