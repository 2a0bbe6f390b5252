/*
 * An immutable holder for the three top-level parts of a server answer. parse builds one from the
 * raw body, and the public constructor lets callers build one directly, for example with code 0
 * for a failure.
 */
package com.lormevio.accounting.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer {"code":1,"message":"...","data":{"results":...}}. Code 1 is success, 0 a
 * failure (also a network or parse failure, with a message), -5555 an expired sign-in.
 */
public class NetResponse {
    private final int code;
    private final String message;
    private final JSONObject data;

    public NetResponse(int code, String message, JSONObject data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /** Reads the server's JSON answer. */
    public static NetResponse parse(String body) throws JSONException {
        // Throws JSONException when the body is not a JSON object, leaving it to the caller to
        // report a garbled answer.
        JSONObject json = new JSONObject(body);
        // Missing keys fall back to defaults: code becomes 0 (failure), message becomes an empty
        // string, and data becomes null when it is absent or not an object.
        return new NetResponse(json.optInt("code", 0), json.optString("message", ""), json.optJSONObject("data"));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The answer's data (its results under "results"), or null when it has none. */
    public JSONObject getData() {
        return data;
    }
}
