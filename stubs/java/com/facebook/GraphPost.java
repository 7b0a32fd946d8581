// Part of the stand-in for the Facebook Android SDK 4.x (com.facebook): not an SDK class. A post
// made through the stand-in GraphRequest.newPostRequest, kept in StandInAccount.shared.
package com.facebook;

import org.json.JSONObject;

public final class GraphPost {

    public final JSONObject graphObject;

    GraphPost(JSONObject graphObject) {
        this.graphObject = graphObject;
    }
}
