package it.drabevan.gogojobo.data;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. No analytics service is used: events are written to the log.
 */
public class GTagHelper {

    private static final String TAG = "GTagHelper";

    public static void recordEvent(Context ctx, String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }
}
