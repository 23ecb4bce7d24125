/*
 * Holds one position reading as text fields that start empty rather than null, with sentenceKind
 * -1 until assigned.
 */
package unnamed;

public final class ItemInfo {
    
    public String longitude;
    public String latitude;
    public String speed;
    public String fixTime;
    public String course;
    public int sentenceKind = -1;
    public boolean noFix;
    
    public ItemInfo() {
        course = "";
        fixTime = "";
        speed = "";
        latitude = "";
        longitude = "";
    }
}
