/*
 * Orders items by kind and score. Kind 27, which the constructor sets, ranks above kind 28 when
 * the two meet: compareTo returns 1 for 27 against 28. Against any other kind, a 27 or 28 item is
 * compared by score alone. Items of other kinds compare by kind value.
 */
package unnamed;

public final class RankedItem implements IndexResolver
{
    public byte kind;
    public int score;
    public long timestamp;
    public int zoom; 
    public int tileX; 
    public int tileY;  
    public int mapMode;
        
    int pendingIndex = 0;
    boolean flagged = false;
    
    public RankedItem(){
        kind = 27;
    }
    
    /**
     * Casts the argument to RankedItem. Example: a kind-27 item with score 5 against a kind-28
     * item with score 9 still returns 1, because kind decides that pair before score.
     */
    public final int compareTo(final Object other){
        RankedItem that;
        
        that = (RankedItem)other;
        if (kind == 27) {
            if (that.kind == 28) {
                return 1;
            }
            
            if (score > that.score) {
                return 1;
            }
            
            if (score < that.score) {
                return -1;
            }
            
            if (score == that.score) {
                return 0;
            }
        }
        
        if (kind == 28) {
            if (that.kind == 27) {
                return -1;
            }
            
            if (score > that.score) {
                return 1;
            }
            
            if (score < that.score) {
                return -1;
            }
            
            if (score == that.score) {
                return 0;
            }
        }
        
        if (kind > that.kind) {
            return 1;
        }
        
        if (kind < that.kind) {
            return -1;
        }
        
        if (kind == that.kind) {
            return 0;
        }
        
        return 1;
    }
}
