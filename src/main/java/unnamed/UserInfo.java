/*
 * Mutable holder of a title, value, count, URL and flags; no behaviour.
 */
package unnamed;

public final class UserInfo {
    public String title;
    public String value;
    public int count;
    public String url;
    public int flags;
}
