// Stand-in for com.facebook.GraphResponse of the Facebook Android SDK 4.x (a sign-in service that
// can't be reached here): the answer of a stand-in GraphRequest. Only called members.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's JSON, or null when the request failed. */
    public final JSONObject getJSONObject() {
        return jsonObject;
    }
}
