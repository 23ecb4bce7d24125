/*
 * Holds one place's fields, each set by the constructor to an empty value (ids and sortOrder -1),
 * and builds a display caption from them in describe.
 */
package unnamed;

/**
 * address extended info
 */
public final class PlaceInfo 
{
    public String kind;                
    public GeoPoint location;   
    
    public int id;
    public String title;
    public String details;
    public String street;
    public String summary;
        
    public int sortOrder;
    public GeoPoint[] points;  
    public String[] tags;
    
    public PlaceInfo(){
        kind = "";
        location = new GeoPoint();
        id = -1;
        title = "";
        details = "";
        street = "";
        summary = "";
        sortOrder = -1;
        points = new GeoPoint[0];
        tags = new String[0];
    }
    
    /**
     * Builds the caption in stages. First come optional bold tags around the title and, for kind
     * "house", a comma and the street; show 1 returns at that point. Otherwise a newline (shorten)
     * or a comma follows, show 2 clears everything so far, and details is appended. Example: title
     * "A", kind "house", street "B", details "C", shorten false and show 0 give "A, B, C"; show 2
     * gives "C".
     */
    public final String describe(final boolean shorten, final int show){
        // Only an initial capacity; the StringBuffer grows as text is appended.
        final int area = summary.length() + 10;
        StringBuffer caption;
        boolean isHouse;
        String parts[];
        int size;
        
        caption = new StringBuffer(area);
        isHouse = "house".equals(kind);
        size = 0;
        parts = new String[10];
        
        if (shorten) {
            caption.append("<b>");
        }
        
        // print the title
        
        if (title.length() > 0) {
            size++;
            parts[0] = title;
            caption.append(title);
        }
        
        // add street
        if (isHouse) {
            if ((street != null) && (street.length() > 0))
            {
                caption.append(", ");                
                parts[size] = street;
                caption.append(street);                
            }
        }
        
        if (shorten) {
            caption.append("</b>");
        }
        
        // title only, without details
        if (show == 1) {
            return caption.toString();
        }
        
        if (shorten) {
            caption.append("\n");
        }
        else {
            caption.append(", ");
        }
        
        if (show == 2) {
            caption.setLength(0);
        }
        
        caption.append(details);
        
        return caption.toString();
    }
}
