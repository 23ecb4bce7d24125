/*
 * Plain data record for a category: type, visibility, names, contact fields and two icon keys.
 */
package unnamed;

public final class CategoryItem {

    public int type;
    public boolean hidden;
    public String displayName;
    public String phone;
    public String email;
    public boolean enabled = true;
    public boolean editable;
    public String normalIconKey;
    public String disabledIconKey;
}
