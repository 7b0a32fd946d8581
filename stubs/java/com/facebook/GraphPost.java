// Part of the stand-in for the Facebook Android SDK 4.x (com.facebook): not an SDK class. A post
// made through the stand-in GraphRequest.newPostRequest, kept in StandInAccount.shared.
package com.facebook;

import org.json.JSONObject;

public final class GraphPost {

    public final String userId;
    public final String graphPath;
    public final JSONObject graphObject;
    public final String postId;

    GraphPost(String userId, String graphPath, JSONObject graphObject, String postId) {
        this.userId = userId;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.postId = postId;
    }
}
