package miui.globalbrowser.news.webconverter.model;

import miui.globalbrowser.news.webconverter.BaseConverterData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads js_function from the entry at position; a missing key yields an empty string.
 */
public class SubscribeConfig extends BaseConverterData {
    String jsFunction;

    @Override
    public void parse(JSONArray json) {
        super.parse(json);
        JSONObject jsonObject = json.optJSONObject(position);
        jsFunction = jsonObject.optString("js_function");
    }
}
