/**
 * One cookie of a host. toString gives the "name=value; " piece that
 * CookieManager.getCookieHeader appends for each cookie.
 */
public class Cookie {
    String domain;
    String name;
    String value;

    public String toString() {
        // A null name or value prints as empty; a cookie "a" with a null value gives "a=; ".
        return (name == null ? "" : name) + "=" + (value == null ? "" : value) + "; ";
    }
}
