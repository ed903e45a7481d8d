/*
 * Turns the raw text of a search-suggestion response into the echoed query and a list of
 * suggestion strings. Empty text, or text without a bracket pair, gets one shared empty result.
 */
package miui.globalbrowser.news.webconverter.youtube;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class YtmSearchFunction implements Function<String, YtmSearchFunction.SearchResult> {

    public static class SearchResult {
        SearchResult(String query, List<String> suggestions) {
            this.query = query;
            this.suggestions = suggestions;
        }

        private String query;
        private List<String> suggestions;

        public String getQuery() {
            return query;
        }

        public List<String> getSuggestions() {
            return suggestions;
        }
    }

    /**
     * Shared by every empty answer: its query is null and its list cannot be modified.
     */
    private static final SearchResult EMPTY_RESULT = new SearchResult(null, Collections.<String>emptyList());


    @Override
    public SearchResult apply(String s) throws Exception {
        if (TextUtils.isEmpty(s)) {
            return EMPTY_RESULT;
        }
        // The response wraps a JSON array [query, [[suggestion, ...], ...]] in extra text
        int position = s.indexOf('[');
        int lastPosition = s.lastIndexOf(']');
        // The first '[' and the last ']' must both exist and be in that order; otherwise the empty
        // result is returned instead of throwing.
        if (position != -1 && lastPosition != -1
                && position < lastPosition) {
            String result = s.substring(position, lastPosition + 1);
            Log.d("YTMSearchFunction", "json=" + result);
            // Text between the brackets that is not valid JSON throws JSONException out of apply.
            JSONArray array = new JSONArray(result);
            String query = array.optString(0);
            JSONArray suggestionArray = array.optJSONArray(1);
            List<String> suggestions = new ArrayList<>();
            // Only the first element of each inner array is kept. Example: ["cat",[["cat
            // video",0],["cats",0]]] gives query "cat" and suggestions "cat video" and "cats".
            for (int i = 0; i < suggestionArray.length(); i++) {
                suggestions.add(suggestionArray.optJSONArray(i).optString(0));
            }
            return new SearchResult(query, suggestions);
        }
        return EMPTY_RESULT;
    }
}
