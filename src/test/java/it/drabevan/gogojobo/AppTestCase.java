package it.drabevan.gogojobo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.SessionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests: the app runs under Robolectric against the local backend (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	public static final String SERVER = "http://127.0.0.1:1337/parse";
	public static final String PASSWORD = "segreta1";

	@After
	public void endSession() {
		try {
			SessionHelper.destroySession();
		} catch (Exception e) { e.printStackTrace(); }
		idle();
		ParseTestHelper.destroy();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on real threads finishes meanwhile). */
	public static void idleUntil(String what, Callable<Boolean> condition) {
		idleUntil(what, Duration.ZERO, condition);
	}

	/** The same, the main looper's clock moving on by step at each round (delayed work runs too). */
	public static void idleUntil(String what, Duration step, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			try {
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			} catch (Exception e) {}
		}
		assertTrue("timed out waiting for " + what, false);
	}

	public static String newEmail(String name) {
		return (name + "." + UUID.randomUUID().toString().substring(0, 8) + "@prova.it").toLowerCase();
	}

	/** Signs up a user with a complete profile and a verified e-mail, and leaves them signed in. */
	public static ParseUser newUser(String name) throws Exception {
		String email = newEmail(name);
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(PASSWORD);
		user.put("name", name);
		user.put("surname", "Rossi");
		user.put("gender", "M");
		user.put("birthday", new Date(0));
		user.put("mobilephone", "3331234567");
		user.put("profilecomplete", true);
		user.put("regulationaccepted", true);
		user.put("privacyaccepted", true);
		user.put("tutorialshowed", true);
		user.signUp();
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("emailVerified", true));
		signIn(user);
		return ParseUser.getCurrentUser();
	}

	public static void signIn(ParseUser user) throws Exception {
		ParseUser.logIn(user.getUsername(), PASSWORD);
		SessionHelper.initSession();
	}

	/** Starts the app's main screen (first use done) with the device's network location at lat, lon. */
	public static ActivityController<MainActivity> startMainAt(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SessionHelper.setWelcomeDone();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		return main;
	}

	/** The screen (fragment) the activity shows. */
	public static Fragment current(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
	}

	public static void waitFor(final FragmentActivity a, final Class<?> screen) {
		idleUntil(screen.getSimpleName(), () -> screen.isInstance(current(a)) && current(a).isResumed());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	public static void waitToast(int id, Object... args) {
		final String expected = str(id, args);
		idleUntil("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a new dialog (not a progress one) shown after the given one (null: any). */
	public static AlertDialog nextDialog(final AlertDialog before) {
		idleUntil("a dialog", Duration.ofMillis(50), () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper's tasks one at a time until the condition holds, leaving the tasks after it. */
	public static void stepUntil(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Waits for the app's background tasks, then runs what they left for the main thread. */
	public static void tasksDone() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil("the background tasks", () -> pool.getCompletedTaskCount() == pool.getTaskCount());
		idle();
	}

	protected static JSONObject pointer(String className, String id) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
	}

	/** A call to the backend's REST API with the master key (test setup only). */
	public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("X-Parse-Application-Id", "gogojobo");
		conn.setRequestProperty("X-Parse-Master-Key", "gogojobo-master-key");
		conn.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "{}";
		in.close();
		return new JSONObject(text);
	}
}
