/*
 * Reads the js_function script from the plan chosen by planIndex, after the base setPlans has run
 * on the same JSON array of plans.
 */
package miui.globalbrowser.news.webconverter.model;

import miui.globalbrowser.news.webconverter.BaseConverterData;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeConfig extends BaseConverterData {
    String jsFunction;

    @Override
    public void setPlans(JSONArray json) {
        super.setPlans(json);
        JSONObject jsonObject = json.optJSONObject(planIndex);
        jsFunction = jsonObject.optString("js_function");
    }
}
