/*
 * Search form that suggests lines from /suggest.txt as the user types and starts a network search
 * on request. performSearch asks SearchManager for a request and queues a DownloadTask with this
 * form as listener. onRequestComplete then passes the response bytes and query text back to
 * SearchManager and shows the results when it accepts them. onResume rebuilds resultList from the
 * suggestions, or from items when the query is empty.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

public final class MapForm extends SearchForm2 implements CommandListener2 {

	private Vector suggestions;
	
	public MapForm(String[] hints) {
		super(hints);
		// onResume does nothing while this is null.
		suggestions = MiscUtil.readResourceLines("/suggest.txt");
	}
	
	public final void onUpdate() {
		SearchManager searchManager = SearchManager.getInstance();
		searchManager.resetSearch();
		super.onUpdate();
	}
	
	public final void performSearch(String searchQuery) {
		// No request is queued when no session can be used.
		if (YandexMapsMidlet.canUseSession()) {
			SearchManager mngr = SearchManager.getInstance();
			mngr.resetPaging();
			HttpLoader searcher = mngr.buildSearchUrl(searchQuery, null, false);
			DownloadTask loader = new DownloadTask((CommandListener2)this, searcher, SearchListScreen.searchCaption(searchQuery));
			FormManager.instance.addElement(loader);
		}
	}
	
	public final void onProgress(HttpLoader dl) { }
	
	public final void onRequestComplete(HttpLoader dl) {
		byte[] bytes = dl.getData();
		SearchManager searchManager = SearchManager.getInstance();
		if (searchManager.handleSearchResponse(bytes, queryField.getText()))
			searchManager.showResults(this);
	}
	
	public final void onRequestError(int percentage,
			HttpLoader dl) {
	}
	
	public final boolean handleStream(HttpLoader dl,
			int bytesLoaded, InputStream response) {
		return false;
	}
	
	public final boolean canHandle(HttpLoader task) {
		return false;
	}
	
	public final void onComplete(HttpLoader task) { }
	
	public final void onResume() {
		if (suggestions != null) {
			Theme theme = new Theme();
			theme.foreColor = 0xFFFFFF;
			Theme defTheme = new Theme();
			defTheme.foreColor = 0x808080;
			resultList.enabled = false;
			resultList.clear();
			String line1;
			line1 = MiscUtil.toUpper(queryField.getText());
			int size = suggestions.size();
			// Matching ignores case because both sides go through MiscUtil.toUpper.
			if ((line1.length()) > 0) {
				boolean foundLine = false;
				int i = 0;
				while (i < size) {
					String line2 = (String) suggestions.elementAt(i);
					if (MiscUtil.toUpper(line2).startsWith(line1)) {
						foundLine = true;
						Label item = new Label(line2);
						item.marked = true;
						item.ownStyle = theme;
						item.style = defTheme;
						resultList.addChild(item);
					} else {
						// Scanning stops at the first miss after a hit, so matching lines must sit
						// together, as in a sorted file: query "MO" takes "MOSCOW" and "MOZHAISK",
						// then stops at "MURMANSK".
						if (foundLine) {
							break;
						}
					}
					i++;
				}
				resultList.onDestroy();
			} else {
				// With an empty query the list shows items instead, and these rows get no grey
				// default style.
				if ((items != null) && (items.length > 0)) {
					int length = items.length;
					int i = 0;
					while (i < length) {
						Label item = new Label(items[i]);
						item.marked = true;
						item.ownStyle = theme;
						resultList.addChild(item);

						i++;
					}
				}
				resultList.onDestroy();
			}
			// The list becomes selectable only when it holds at least one row.
			if (resultList.size() > 0) resultList.enabled = true;
			MapCanvas.getInstance().requestRepaint();
		}
	}
}
