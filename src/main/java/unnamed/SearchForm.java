/*
 * Search form that keeps the newest instance in a static field, so that releaseInstance can later
 * remove it from FormManager and drop the reference.
 */
package unnamed;

public final class SearchForm extends SearchForm2 {

    private static SearchForm instance;

    public SearchForm(String[] options) {
        super(options);
        instance = this;
    }

    /**
     * Runs the club-user search, records the query as recent, then shows a message quoting it.
     */
    public final void performSearch(String query) {
        ClubMoodManager manager = ClubMoodManager.getInstance();
        manager.searchClubUsers(query);
        manager.addRecentSearch(query);
        MessageScreen.show(new StringBuffer()
                .append("Поиск").append("...")
                .append("\n")
                .append("Запрос: ").append(query)
                .toString());
    }

    public static void releaseInstance() {
        if (instance != null) {
            FormManager.instance.removeElement(instance);
            instance = null;
        }
    }
}
