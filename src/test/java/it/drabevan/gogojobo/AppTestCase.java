package it.drabevan.gogojobo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.SessionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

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
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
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
		ParseUser.logIn(email, PASSWORD);
		SessionHelper.initSession();
		return ParseUser.getCurrentUser();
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
