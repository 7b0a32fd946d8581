/*
 * Static helpers for user display text, profile images, relative time and distance labels,
 * pull-to-refresh setup, age calculation and two gate dialogs. The name helpers build strings from
 * the Parse user fields "name" and "surname". populateUserBox combines these with
 * displayUserProfilePic to fill a user box. The dialog helpers read and set flags through
 * SessionHelper.
 */
package it.drabevan.gogojobo.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.MyProfileFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.IntentHelper;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExtraHelper {

	/**
	 * Reduces a string to its first letter, capitalized, followed by a period: "bar" gives "B.".
	 * Null or empty gives "".
	 */
	public static String cutString(String str) {
		return (str != null && str.length() > 0) ? capitalizeFirstLetter(str.substring(0, 1)) + "." : "";
	}

	/**
	 * Capitalizza la prima lettera del parametro
	 * 
	 * @param str
	 *            String da capitalizzare
	 */
	@SuppressLint("DefaultLocale")
	public static String capitalizeFirstLetter(String str) {
		// Only the first character is uppercased, in the default locale; the rest is kept as is,
		// so "fOO" gives "FOO" and "foo" gives "Foo".
		return (str != null && str.length() > 0) ? str.substring(0, 1).toUpperCase() + str.substring(1) : "";
	}

	/**
	 * Genera il nome di visualizzazione 'Nome C.'
	 * 
	 * @param user
	 *            Oggetto utente
	 * @return Nome visualizzabile
	 */
	public static String getCondensedName(ParseUser user) {
		// generazione nome usr
		String str = "";
		try {
			// With name "foo" and surname "bar" this gives "Foo B."; a missing surname still
			// leaves a trailing space, "Foo ".
			str = capitalizeFirstLetter(user.getString("name")) + " " + cutString(user.getString("surname"));
		} catch (Exception e) {
			// An exception, such as a null user, is printed and the method returns "" instead of
			// throwing.
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Genera il nome di visualizzazione 'Nome Cognome'
	 * 
	 * @param user
	 *            Oggetto utente
	 * @return Nome visualizzabile
	 */
	public static String getCompleteName(ParseUser user) {
		// generazione nome usr
		String str = "";
		try {
			str = capitalizeFirstLetter(user.getString("name")) + " " + capitalizeFirstLetter(user.getString("surname"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Ottiene l'URL dell'immagine di profilo
	 * 
	 * @param user
	 *            Oggetto utente
	 * @return URL immagine di profilo
	 */
	public static String getProfilePicture(ParseUser user) {
		if (user != null) {
			ParseFile picFile = user.getParseFile("profilepicture");
			// A user without a profilepicture file and a null user both give null.
			return (picFile != null) ? picFile.getUrl() : null;
		}
		return null;
	}

	/* Popolamento UI----------------------------------------------------- */

	/**
	 * Popola una casella di visualizzazione dati utente
	 * 
	 * @param root
	 *            view radice
	 * @param user
	 *            user data
	 * @param fullName
	 *            true se visualizzare nome completo
	 */
	public static void populateUserBox(View root, ParseUser user, boolean fullName) {
		// The picture is set before the null check because displayUserProfilePic handles a null
		// user itself, falling back to the unknown-profile drawable.
		displayUserProfilePic(root, user);

		// rating_avg is doubled and truncated to an int progress: 3.5 gives 7, 3.74 gives 7 as
		// well.
		if (user != null) {
			((TextView) root.findViewById(R.id.txtUser)).setText((fullName) ? getCompleteName(user) : getCondensedName(user));
			((RatingBar) root.findViewById(R.id.ratingReviewAvg)).setProgress((int) (user.getDouble("rating_avg") * 2));
			((TextView) root.findViewById(R.id.txtReviewNum)).setText("(" + user.getInt("rating_num") + ")");
		} else {
			((TextView) root.findViewById(R.id.txtUser)).setText("---");
			((RatingBar) root.findViewById(R.id.ratingReviewAvg)).setProgress(0);
			((TextView) root.findViewById(R.id.txtReviewNum)).setText("");
		}

	}

	/**
	 * Imposta l'immagine di profilo di un utente
	 * 
	 * @param root
	 *            root dove caricare l'immagine
	 * @param user
	 *            utente da caricare
	 */
	private static void displayUserProfilePic(View root, ParseUser user) {
		if (user != null) {
			ParseFile profilePicFile = user.getParseFile("profilepicture");
			if (profilePicFile != null) {
				// Users without a picture get a UserPlaceholderDrawable built from the user, while
				// a null user gets the static profilo_ignoto image.
				ImageLoader.getInstance().displayImage(user.getParseFile("profilepicture").getUrl(), (ImageView) root.findViewById(R.id.imgProfile));
			} else {
				((ImageView) root.findViewById(R.id.imgProfile)).setImageDrawable(new UserPlaceholderDrawable(root.getContext(), user));
			}
		} else {
			((ImageView) root.findViewById(R.id.imgProfile)).setImageResource(R.drawable.profilo_ignoto);
		}

	}

	/**
	 * Turns a past timestamp into a relative label by stepwise integer division. Example:
	 * 5,400,000 ms ago gives 5400 s, then 90 min (not below 60), then 1 hour, which is below 2, so
	 * time_1ora is returned.
	 */
	public static String forgeFriendlyTimestamp(Context ctx, long tsmillis) {
		// A timestamp in the future makes the difference negative, which falls into the first
		// branch.
		long diffTs = (System.currentTimeMillis() - tsmillis) / 1000;
		// Each later branch divides diffTs in place, so the order of the tests matters: units go
		// seconds, minutes, hours, days.
		if (diffTs < 60)
			return ctx.getString(R.string.time_poco);
		else if ((diffTs /= 60) < 2)
			return ctx.getString(R.string.time_1min);
		else if (diffTs < 60)
			return ctx.getString(R.string.time_xmin, diffTs);
		else if ((diffTs /= 60) < 2)
			return ctx.getString(R.string.time_1ora);
		else if (diffTs < 24)
			return ctx.getString(R.string.time_xore, diffTs);
		else if ((diffTs /= 24) < 2)
			return ctx.getString(R.string.time_1gg);
		else
			return ctx.getString(R.string.time_xgg, diffTs);
	}

	public static String forgeDistance(Context ctx, ParseGeoPoint pgeopoint) {
		String distLabel;
		// Without a location fix, the label is built with an empty distance string.
		if (LocationHelper.isLocationFixed()) {
			double locationDistance = pgeopoint.distanceInKilometersTo(new ParseGeoPoint(LocationHelper.getLastLocation().getLatitude(), LocationHelper.getLastLocation().getLongitude()));
			// Distances over 999 km show "999+"; others are rounded with Math.rint, which rounds
			// halves to even, so 12.5 km shows 12.
			distLabel = (locationDistance > 999) ? ctx.getString(R.string.distance_label_km, "999+") : ctx.getString(R.string.distance_label_km, String.valueOf((int) (Math.rint(locationDistance))));
		} else
			distLabel = ctx.getString(R.string.distance_label_km, "");
		return distLabel;
	}

	public static int getIdFromTag(Context ctx, Object tag) {
		// Looks up an "id" resource whose name is the tag's string form, in the app's own package;
		// a null tag gives 0, the same value getIdentifier returns when no such name exists.
		return (tag != null) ? ctx.getResources().getIdentifier(tag.toString(), "id", ctx.getPackageName()) : 0;
	}

	public static String getEdContent(View root, int viewId) {
		// Returns the trimmed text, or "" when root is null or has no view with that id; the view
		// must be an EditText or the cast fails.
		return (root != null && root.findViewById(viewId) != null) ? ((EditText) root.findViewById(viewId)).getText().toString().trim() : "";
	}

	public static void setPTRLabels(final View ptr) {
		((PullToRefreshListView) ptr).getLoadingLayoutProxy().setIndicatorOnly();
	}

	public static void initPTR(final PullToRefreshBase.OnRefreshListener<ListView> refrListener, final View ptr) {
		// Refreshes the list automatically 750 ms after the call, through the listener the view
		// would use on a pull; ptr must be a PullToRefreshListView for the cast to succeed.
		ptr.postDelayed(new Runnable() {

			@Override
			public void run() {
				refrListener.onRefresh((PullToRefreshListView) ptr);
			}
		}, 750);
	}

	public static int getAge(Date birthdate) {
		// find now
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);

		// find the day they turn this year
		Calendar dob = new GregorianCalendar();
		dob.setTime(birthdate);

		int dobmonth = dob.get(Calendar.MONTH);
		int dobday = dob.get(Calendar.DAY_OF_MONTH);

		// The year difference overstates the age until this year's birthday is reached, so it is
		// reduced by one while today's month and day come before the birth month and day.
		int age = year - dob.get(Calendar.YEAR);

		if (month < dobmonth || (month == dobmonth && day < dobday)) {
			age--;
		}

		return age;
	}
	
	public static void displayLeaveReview(final Activity act) {
		// Shows nothing once the review flag is set. "No" and "ok" set the flag, while the neutral
		// remind button only closes the dialog, so it appears again on the next call.
		if (!SessionHelper.isAppReviewLeaved()) {
			new AlertDialog.Builder(act).setTitle(R.string.reviewapp_title).setMessage(act.getString(R.string.reviewapp_message)).setNegativeButton(R.string.reviewapp_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SessionHelper.setAppReviewLeaved();
				}
			}).setNeutralButton(R.string.reviewapp_remind, null).setPositiveButton(R.string.reviewapp_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					IntentHelper.openMarket(act);
					SessionHelper.setAppReviewLeaved();
				}
			}).create().show();
		}
	}
	
	public static boolean displayFeedbackLock(final FragmentActivity act) {
		boolean result;
		// Returns the lock state so the caller can stop its action; when locked, the dialog is
		// shown before returning and its positive button opens the profile on the btTab1 tab.
		if (result = SessionHelper.isFeedbackLocked()) {
			new AlertDialog.Builder(act).setMessage("Non puoi utilizzare Gogojobo finchè hai dei feedback da lasciare").setNegativeButton("Chiudi", null).setPositiveButton("Vai al profilo", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					FragmentHelpers.changeFragmentWithBack(act.getSupportFragmentManager(), MyProfileFragment.createInstance(R.id.btTab1), null);
				}
			}).create().show();
		}
		return result;
	}

}
