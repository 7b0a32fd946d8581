// Stand-in for com.facebook.GraphRequest of the Facebook Android SDK 4.x (a sign-in service that
// can't be reached here). Only called members. Answers from the stand-in's account
// (StandInAccount.profile) instead of the Graph API:
// - "me": the profile fields asked in the "fields" parameter (default id and name) that the
//   account has and the token's permissions allow (email needs "email", birthday
//   "user_birthday");
// - a post: needs "publish_actions"; it is kept in StandInAccount.shared and answers {"id"}.
// Without a current token, or with the token of another account, the answer has no JSON.
// The app passes no callbacks (it reads the answer executeAndWait returns): none is called.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final JSONObject graphObject;
    private final boolean post;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, boolean post) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.post = post;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, false);
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, graphObject, true);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Runs the request on this thread. */
    public final GraphResponse executeAndWait() {
        return new GraphResponse(answer());
    }

    private JSONObject answer() {
        if (accessToken == null || !accessToken.getUserId().equals(StandInAccount.getId())
                || !accessToken.getToken().equals(StandInAccount.getToken()))
            return null;
        try {
            return post ? post() : me();
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject me() throws JSONException {
        if (!"me".equals(graphPath))
            return null;
        String fields = parameters.getString("fields", "id,name");
        JSONObject result = new JSONObject();
        for (String field : fields.split(",")) {
            field = field.trim();
            String value = "name".equals(field)
                    ? StandInAccount.profile.getProperty("first_name", "") + " " + StandInAccount.profile.getProperty("last_name", "")
                    : StandInAccount.profile.getProperty(field);
            if (value != null && accessToken.getPermissions().contains(permissionFor(field)))
                result.put(field, value.trim());
        }
        return result;
    }

    private static String permissionFor(String field) {
        if ("email".equals(field))
            return "email";
        if ("birthday".equals(field))
            return "user_birthday";
        return "public_profile";
    }

    private JSONObject post() throws JSONException {
        if (!accessToken.getPermissions().contains("publish_actions"))
            return null;
        String postId;
        synchronized (StandInAccount.shared) {
            StandInAccount.shared.add(new GraphPost(graphObject));
            postId = accessToken.getUserId() + "_" + StandInAccount.shared.size();
        }
        return new JSONObject().put("id", postId);
    }
}
