package it.drabevan.gogojobo.helpers;

import android.content.Context;

public class PushHelper {

	/**
	 * Splits the action on ':' like dispatchNotification. Nothing is done on receive.
	 */
	public static void handlePushReceive(Context ctx, String customAction) {
		String[] payload = customAction.split(":");
		// no action is taken on receive for any known type
		if ("accepted_application".equals(payload[0]) || "rejected_application".equals(payload[0])
				|| "expired_job".equals(payload[0]) || "new_application".equals(payload[0])
				|| !"new_feedback".equals(payload[0])) {
		}
	}

}
