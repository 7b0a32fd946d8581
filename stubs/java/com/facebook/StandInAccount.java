// Part of the stand-in for the Facebook Android SDK 4.x (com.facebook), a sign-in service that
// can't be reached here. Not an SDK class: it holds the stand-in's settings and records.
// - profile: the Facebook account signed in on this device (id, access_token, first_name,
//   last_name, gender, birthday MM/dd/yyyy, email), read from the class-path resource
//   /facebook-account.properties (stubs/resources); a test may change it.
// - shared: what the app shared or posted, in order (ShareContent from the share dialog, and
//   GraphPost for Graph API posts).
package com.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class StandInAccount {

    private static final String RESOURCE = "/facebook-account.properties";

    public static final Properties profile = new Properties();

    public static final List<Object> shared = Collections.synchronizedList(new ArrayList<Object>());

    static {
        load();
    }

    private StandInAccount() {
    }

    /** Reloads the profile from the settings file, forgets what was shared and signs Facebook out. */
    public static void reset() {
        profile.clear();
        load();
        shared.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    public static String getId() {
        return profile.getProperty("id");
    }

    public static String getToken() {
        return profile.getProperty("access_token");
    }

    private static void load() {
        try (InputStream in = StandInAccount.class.getResourceAsStream(RESOURCE)) {
            if (in == null)
                throw new IllegalStateException("Facebook stand-in: missing class-path resource " + RESOURCE);
            profile.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Facebook stand-in: can't read " + RESOURCE, e);
        }
    }
}
