/*
 * Holds the data script, the search and result URL templates and the load-more script of one plan
 * from a config array.
 */
package miui.globalbrowser.news.webconverter.youtube;

import org.json.JSONArray;
import org.json.JSONObject;

import miui.globalbrowser.news.webconverter.BaseConverterData;

public class YtmPageInfo extends BaseConverterData {

    String getDataJs;
    String searchUrl;
    String resultUrl;
    String loadMoreJs;

    @Override
    public void setPlans(JSONArray array) {
        super.setPlans(array);

        // planIndex is read after super.setPlans has run. Missing keys give empty strings through
        // optString.
        JSONObject obj = array.optJSONObject(planIndex);
        getDataJs = obj.optString("get_data_js");
        searchUrl = obj.optString("search_url");
        resultUrl = obj.optString("result_url");
        loadMoreJs = obj.optString("load_more_js");
        obj.optString("has_more_js");
    }
}
