package it.drabevan.gogojobo.data;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Facebook log-in settings, profile decoding and the job story published to Facebook.
 */
public class FacebookHelper {

    /** Read permissions of the log-in; they cover the profile fields SignupLiteFragment asks for. */
    public static final Collection<String> FB_LOGIN_PERMISSIONS = Collections.unmodifiableList(Arrays.asList("public_profile", "email", "user_birthday"));

    /** Request code of Facebook's log-in results. */
    public static final int FACEBOOK_REQ_CODE = 64206;

    /** Profile picture of a Facebook user; %s is the Facebook user id. */
    public static final String FB_PICTURE_URL = "https://graph.facebook.com/%s/picture?type=large";

    private static final String FB_PUBLISH_PERMISSION = "publish_actions";

    // Open Graph story: "<user> publishes a job"
    private static final String FB_NAMESPACE = "gogojobo";
    private static final String FB_OG_ACTION_TYPE = FB_NAMESPACE + ":publish";
    private static final String FB_OG_OBJECT = "job";
    private static final String FB_OG_OBJECT_TYPE = FB_NAMESPACE + ":job";

    /** Facebook's birthday format (MM/dd/yyyy). */
    private static final String FB_BIRTHDAY_FORMAT = "MM/dd/yyyy";

    public interface FBHelperCallback {
        void onResult(Boolean result);
    }

    /**
     * Facebook's "male"/"female" as the matching AppConfig.GENDERS pair; null for anything else.
     */
    public static Pair<String, String> decodeGender(Object fbGender) {
        if ("male".equals(fbGender))
            return AppConfig.getGender("M");
        if ("female".equals(fbGender))
            return AppConfig.getGender("F");
        return null;
    }

    /**
     * Facebook's full birthday (MM/dd/yyyy); null when missing or partial (MM/dd or yyyy).
     */
    public static Date decodeBirthdate(Object fbBirthday) {
        if (fbBirthday == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(FB_BIRTHDAY_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(fbBirthday.toString());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Whether the Facebook token has the publish permission; null when there is no token.
     */
    public static void checkWritePermAsync(final FBHelperCallback cb) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null)
                    return null;
                return token.getPermissions().contains(FB_PUBLISH_PERMISSION);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                cb.onResult(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks Facebook for the publish permission for the current user; the result comes back
     * through the fragment's onActivityResult.
     */
    public static void requestWritePermAsync(Fragment frg, final FBHelperCallback cb) {
        ParseFacebookUtils.linkWithPublishPermissionsInBackground(SessionHelper.getCurrentUser(), frg, Collections.singletonList(FB_PUBLISH_PERMISSION), new SaveCallback() {

            @Override
            public void done(ParseException e) {
                cb.onResult(e == null);
            }
        });
    }

    /**
     * Posts the job story on the user's timeline through the Graph API.
     */
    public static void directPostCustomStory(final ParseObject job, final FBHelperCallback cb) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONObject story = new JSONObject();
                    story.put("og:type", FB_OG_OBJECT_TYPE);
                    story.put("og:title", job.getParseObject("category").getString("title"));
                    story.put("og:description", job.getString("text"));
                    story.put(FB_NAMESPACE + ":location", job.getString("location"));
                    story.put(FB_NAMESPACE + ":price", job.getInt("price"));

                    JSONObject action = new JSONObject();
                    action.put(FB_OG_OBJECT, story);

                    GraphResponse response = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/" + FB_OG_ACTION_TYPE, action, null).executeAndWait();
                    return response.getJSONObject() != null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                cb.onResult(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The job story for the share dialog: category, text, place and price of the job.
     */
    public static ShareOpenGraphContent forgeShareableCustomStory(ParseObject job) {
        ShareOpenGraphObject story = new ShareOpenGraphObject.Builder()
                .putString("og:type", FB_OG_OBJECT_TYPE)
                .putString("og:title", job.getParseObject("category").getString("title"))
                .putString("og:description", job.getString("text"))
                .putString(FB_NAMESPACE + ":location", job.getString("location"))
                .putInt(FB_NAMESPACE + ":price", job.getInt("price"))
                .build();

        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType(FB_OG_ACTION_TYPE)
                .putObject(FB_OG_OBJECT, story)
                .build();

        return new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(FB_OG_OBJECT)
                .setAction(action)
                .build();
    }
}
