/*
 * parse reads the JSON text leniently into an immutable object holding a code, a message and data,
 * and the getters hand these back. isOk is another name for isSuccess.
 */
package miui.globalbrowser.common.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of every response from the browser's own servers:
 * {"code": 0, "msg": "...", "data": ...}. A code of 0 means success; data may be a string (an
 * encrypted payload) or any JSON value, and is handed back as text.
 */
public class ApiResponse {
    private static final int CODE_SUCCESS = 0;

    private int code;
    private String message;
    private String data;

    private ApiResponse() {
    }

    /**
     * Throws JSONException when the text is not a JSON object. A missing code reads as -1, so such
     * a response is not a success.
     */
    public static ApiResponse parse(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("response is null");
        }
        JSONObject object = new JSONObject(json);
        ApiResponse response = new ApiResponse();
        // optInt also accepts a numeric string such as "0".
        response.code = object.optInt("code", -1);
        // Falls back from msg to message and then to an empty string, so the message is never
        // null.
        response.message = object.optString("msg", object.optString("message", ""));
        // isNull is true both for a missing key and for JSON null. An object or array is stored as
        // its JSON text, for example {"a":1}.
        response.data = object.isNull("data") ? null : object.opt("data").toString();
        return response;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data field as text, or null when absent.
     */
    public String getData() {
        return data;
    }

    public boolean isOk() {
        return isSuccess();
    }
}
