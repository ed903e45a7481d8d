/*
 * Holds the bookmark and history sync switches, where 1 means on. It is read from the decrypted
 * load JSON and written back as the save request body.
 */
package com.miui.org.chromium.chrome.browser.signin.usercenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户云同步配置
 */
public class UserSyncConfig {
    // 1 - 开启云同步; 0 - 关闭云同步
    private int history = 1;
    private int bookmark = 1;

    /**
     * The parameters come in the order bookmark, then history, which is the reverse of the field
     * order.
     */
    public UserSyncConfig(int bookmark, int history) {
        this.bookmark = bookmark;
        this.history = history;
    }

    public UserSyncConfig() {

    }

    /**
     * A missing object or key keeps the default of 1, so a null input gives both switches on.
     */
    public static UserSyncConfig fromJson(JSONObject jsonObject) {
        UserSyncConfig config = new UserSyncConfig();
        if (jsonObject != null && jsonObject.optJSONObject("userSyncConfig") != null) {
            JSONObject userSyncConfig = jsonObject.optJSONObject("userSyncConfig");
            config.bookmark = userSyncConfig.optInt("syncBookMark", 1);
            config.history = userSyncConfig.optInt("syncHistory", 1);
        }
        return config;
    }

    public int getBookmark() {
        return bookmark;
    }

    public int getHistory() {
        return history;
    }

    /**
     * The values are written as strings, for example
     * {"userSyncConfig":{"syncHistory":"1","syncBookMark":"0"}}; optInt in fromJson reads such
     * numeric strings back as ints. Returns null if building the JSON fails.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject syncConfig = new JSONObject();
        try {
            syncConfig.put("syncHistory", String.valueOf(this.history));
            syncConfig.put("syncBookMark", String.valueOf(this.bookmark));
            jsonObject.put("userSyncConfig", syncConfig);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
