/**
 * An address split into scheme (default "http"), host (with its port, if any) and path (from the
 * first '/' after the host, with the query; default "/").
 */
public final class UrlParts {
    String scheme;
    String host;
    String path;

    public UrlParts(String url) {
        // Null reads as empty, giving host "" and path "/".
        if (url == null) {
            url = "";
        }
        scheme = "http";
        int i = url.indexOf("://");
        if (i != -1) {
            scheme = url.substring(0, i);
            url = url.substring(i + 3);
        }
        int end = url.length();
        for (int k = 0; k < url.length(); k++) {
            char c = url.charAt(k);
            // The host stops at the first '/', '?' or '#': "a.com:80?x=1" gives host "a.com:80"
            // and path "/?x=1".
            if (c == '/' || c == '?' || c == '#') {
                end = k;
                break;
            }
        }
        host = url.substring(0, end);
        path = url.substring(end);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
    }

    /** host[:port] + path, for ArrayUtil.splitHostPort. */
    public static String build(UrlParts p) {
        return p.host + p.path;
    }
}
