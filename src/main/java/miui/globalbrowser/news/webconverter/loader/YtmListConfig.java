/*
 * Holds the two page scripts read from the list config's plan at planIndex: one that extracts the
 * page's video data and one that loads the next page.
 */
package miui.globalbrowser.news.webconverter.loader;

import miui.globalbrowser.news.webconverter.BaseConverterData;

import org.json.JSONArray;
import org.json.JSONObject;

public class YtmListConfig extends BaseConverterData {

    String getDataJs;
    String loadMoreJs;

    @Override
    public void setPlans(JSONArray array) {
        super.setPlans(array);
        JSONObject object = array.optJSONObject(planIndex);
        getDataJs = object.optString("get_data_js");

        loadMoreJs = object.optString("load_more_js");
        String hasMoreJs = object.optString("has_more_js");
    }
}
