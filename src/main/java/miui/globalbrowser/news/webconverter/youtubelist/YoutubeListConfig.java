/*
 * Reads the list page scripts from the plan chosen by planIndex, after the base setPlans has run.
 */
package miui.globalbrowser.news.webconverter.youtubelist;

import miui.globalbrowser.news.webconverter.BaseConverterData;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeListConfig extends BaseConverterData {
    String getDataJs;
    String loadMoreJs;
    String hasSubscribeJs;
    public String getAvatarJs;
    public String getNameJs;

    /**
     * optString yields an empty string for a missing key, so an absent script is empty rather than
     * null. An empty get_avatar_js, for example, makes syncAccount skip the avatar sync.
     */
    @Override
    public void setPlans(JSONArray json) {
        super.setPlans(json);
        JSONObject jsonObject = json.optJSONObject(planIndex);
        getDataJs = jsonObject.optString("get_data_js");
        loadMoreJs = jsonObject.optString("load_more_js");
        hasSubscribeJs = jsonObject.optString("has_subscribe_js");
        jsonObject.optString("has_more_js");
        getAvatarJs = jsonObject.optString("get_avatar_js");
        getNameJs = jsonObject.optString("get_name_js");
    }
}
