import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Builds the WML deck shown in place of a direct reply whose status is not 200.
 */
public final class ErrorPage {

    /**
     * Returns a UTF-8 WML deck giving the status code, the message and the description.
     */
    public static InputStream build(String description, int code, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\"");
        sb.append(" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
        sb.append("<wml><card id=\"error\" title=\"");
        // The code is an int, so it goes in unescaped; 404 gives the title uiStrings[70] + " 404".
        sb.append(WebClient.uiStrings[70]).append(' ').append(code);
        sb.append("\"><p>");
        sb.append(code).append(' ');
        // The message and the description come from the reply, so they are escaped to keep the
        // deck parseable.
        escape(sb, message);
        sb.append("<br/>");
        escape(sb, description);
        sb.append("</p></card></wml>");
        return new ByteArrayInputStream(ArrayUtil.stringToBytes(sb.toString()));
    }

    // Appends text with the XML markup characters escaped and '$' doubled (a WML variable).
    private static void escape(StringBuffer sb, String text) {
        // Null text adds nothing, and the deck stays well formed.
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '$':
                    sb.append("$$");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }
}
