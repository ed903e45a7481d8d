/*
 * Holds the data-extraction script read from the detail config's plan at the current planIndex.
 */
package miui.globalbrowser.news.webconverter.youtubedetail;

import miui.globalbrowser.news.webconverter.BaseConverterData;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailConfig extends BaseConverterData {
    String getDataJs;

    @Override
    public void setPlans(JSONArray array) {
        super.setPlans(array);
        JSONObject object = array.optJSONObject(planIndex);
        getDataJs = object.optString("get_data_js");
    }
}
