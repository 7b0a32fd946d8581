package it.drabevan.gogojobo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.facebook.StandInAccount;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests bound to a place: each test gets a random place of its own (away from the other groups'
 * area), where the device is and where its geocoder knows the addresses the test gives it.
 */
@Config(shadows = PlaceTestCase.PlacesGeocoder.class)
public abstract class PlaceTestCase extends AppTestCase {

	protected double lat, lon;
	protected ActivityController<? extends android.app.Activity> controller;

	/** Jobs of earlier runs stay open for days: the place must have none within the list's radius. */
	@Before
	public void newPlace() throws Exception {
		JSONObject where;
		int tries = 0;
		do {
			lat = 50 + Math.random() * 10;
			lon = 20 + Math.random() * 20;
			JSONObject point = new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon);
			where = new JSONObject().put("closed", new JSONObject().put("$ne", true)).put("geolocation",
					new JSONObject().put("$nearSphere", point).put("$maxDistance", (AppConfig.DEFAULT_DISTANCE + 10) / 6371.0));
		} while (rest("GET", "/classes/Job?limit=1&where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results").length() > 0 && ++tries < 1000);
		PlacesGeocoder.places.clear();
		LocationHelper.resetLocation();
	}

	@After
	public void closeScreens() {
		StandInAccount.reset();
		try {
			controller.pause().stop().destroy();
		} catch (Exception e) {}
	}

	/** The device's geocoder, answering from the addresses of the test. */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		static final List<Address> places = new CopyOnWriteArrayList<>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> found = new ArrayList<>();
			for (Address a : places)
				if (found.isEmpty() || dist(a, lat, lon) < dist(found.get(0), lat, lon))
					found.add(0, a);
			return found.subList(0, Math.min(max, found.size()));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<>();
			for (Address a : places)
				if (found.size() < max && a.getAddressLine(0).toLowerCase().contains(name.toLowerCase()))
					found.add(a);
			return found;
		}

		private static double dist(Address a, double lat, double lon) {
			return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon);
		}
	}

	static Address address(String street, String town, double lat, double lon) {
		Address a = new Address(Locale.ITALY);
		a.setAddressLine(0, street + ", " + town);
		a.setLocality(town);
		a.setLatitude(lat);
		a.setLongitude(lon);
		PlacesGeocoder.places.add(a);
		return a;
	}

	/** Opens the job list with the device at this test's place, and waits for its first load. */
	protected MainActivity startMain() {
		controller = startMainAt(lat, lon);
		waitFor("the job list", () -> view(R.id.frProgress).getVisibility() == View.GONE);
		return (MainActivity) controller.get();
	}

	/** Runs the main looper, its clock moving on, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		idleUntil(what, Duration.ofMillis(50), condition);
	}

	protected View view(int id) {
		return controller.get().findViewById(id);
	}

	protected String text(int id) {
		return text(controller.get(), id);
	}

	protected Fragment current() {
		return current((FragmentActivity) controller.get());
	}

	/** The labels of a menu dialog's entries. */
	protected static List<String> labels(AlertDialog d) {
		List<String> labels = new ArrayList<>();
		ListAdapter adapter = d.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			labels.add(((Pair<?, ?>) adapter.getItem(i)).first.toString());
		return labels;
	}

	protected static void install(String... packages) {
		for (String p : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = p;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** A finger drag on the view by dy pixels, held still before release (no fling). */
	protected static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** An open job of the boss saved on the server (test setup). */
	protected JSONObject newJob(ParseUser boss, String text, String place) throws Exception {
		String category = rest("GET", "/classes/Category?order=title&limit=1", null).getJSONArray("results").getJSONObject(0).getString("objectId");
		return rest("POST", "/classes/Job", new JSONObject().put("boss", pointer("_User", boss.getObjectId()))
				.put("category", pointer("Category", category)).put("price", 30).put("text", text).put("location", place)
				.put("geolocation", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon))
				.put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
	}

	/** Makes the Facebook account on this device a new one, with its own e-mail; returns the e-mail. */
	protected static String newFacebookAccount() {
		String id = String.valueOf(100000000000000L + (long) (Math.random() * 1e14));
		String email = newEmail("marco");
		StandInAccount.profile.setProperty("id", id);
		StandInAccount.profile.setProperty("access_token", "token-" + UUID.randomUUID());
		StandInAccount.profile.setProperty("email", email);
		return email;
	}
}
