package unnamed;

public final class ItemInfo {
    
    public String date;
    public String description;
    public String author;
    public String url;
    public String title;
    public int index = -1;
    public boolean selected;
    
    public ItemInfo() {
        title = "";
        url = "";
        author = "";
        description = "";
        date = "";
    }
}
