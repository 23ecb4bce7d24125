package unnamed;

/**
 * One entry of a community's mood band: who set which mood text and icon, and when.
 */
public final class MoodEntry {
    public int id;
    public String time = "";
    public String nick = "";
    /**
     * Starts at -1, not 0, until an icon is assigned.
     */
    public int moodIconId = -1;
    public String moodText = "";
}
