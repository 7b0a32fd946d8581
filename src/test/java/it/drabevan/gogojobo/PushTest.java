/*
 * Checks the chat push path end to end under Robolectric. Signing in starts the registration
 * service, and running it stores a subscription id in shared prefs that a second run keeps
 * unchanged. Each message sent to the signed-in user then starts the push intent service. notified
 * runs that service, reads the notification it posted and returns the intent the notification
 * opens, which carries the fragment and the opponent to load. The unread counter and the open
 * conversation list are checked to change only once a push is handled, and after the session ends
 * a message starts no push service.
 */
package it.drabevan.gogojobo;

import static it.drabevan.gogojobo.ChatTest.chatUser;
import static it.drabevan.gogojobo.ChatTest.enableLocation;
import static it.drabevan.gogojobo.ChatTest.openChat;
import static it.drabevan.gogojobo.ChatTest.row;
import static it.drabevan.gogojobo.ChatTest.sendAs;
import static it.drabevan.gogojobo.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.chat.pushnotifications.GCMIntentService;
import it.drabevan.gogojobo.chat.pushnotifications.RegistrationIntentService;
import it.drabevan.gogojobo.data.App;
import it.drabevan.gogojobo.data.SessionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push registration, incoming chat pushes, and the subscription ending with the session. */
public class PushTest extends AppTestCase {

	/** The next service the app started of this kind (others are skipped); null when there is none. */
	static Intent started(Class<?> service) {
		// Runs pending work first, so any service it starts is already in the started-service
		// queue before the scan.
		idle();
		// getNextStartedService removes each intent it returns, so services of other kinds met
		// here are consumed and no later call sees them; the loop stops when the queue is empty.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(service.getName()))
				return i;
		// A null result lets a test assert that nothing of this kind started, as the end of push
		// does.
		return null;
	}

	/** Runs the push service on what the receiver handed it and gives back where the notification leads. */
	static Intent notified(Intent push, String title) {
		// Builds the service with the pushed intent, runs onCreate, then calls handleIntent
		// directly on this thread, so the push is handled before the next line.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		idle();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push uses the same notification id, so this reads the latest notification posted,
		// which replaced any earlier one.
		Notification n = shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
		CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TITLE);
		// The title is compared as a String or null; passing null asserts the notification has no
		// title at all, as for the unknown sender.
		assertEquals(title, shown == null ? null : shown.toString());
		// The pending intent's saved intent is copied, so callers get an Intent they can reuse to
		// start the activity.
		Intent opens = new Intent(shadowOf(n.contentIntent).getSavedIntent());
		// Whatever the sender, the notification must open the chat activity.
		assertEquals(QbChatActivity.class.getName(), opens.getComponent().getClassName());
		return opens;
	}

	@Test
	public void push() throws Exception {
		QBUser carla = chatUser("Carla"), bruno = chatUser("Bruno");
		SessionHelper.destroySession();
		newUser("Anna");
		SessionHelper.setWelcomeDone();
		ActivityController<QbChatActivity> list = openChat(0, null);
		// A one-slot array lets the lambda keep the intent it found, since a captured local must
		// be effectively final.
		Intent[] register = {null};
		idleUntil("the registration", () -> (register[0] = started(RegistrationIntentService.class)) != null);
		QBUser anna = ChatService.getInstance().getCurrentUser();
		Robolectric.buildIntentService(RegistrationIntentService.class, register[0]).create().handleIntent();
		// Zero is the default passed to getInt, so a nonzero value means the registration run
		// stored a subscription.
		idleUntil("the subscription", () -> App.shPrefs.getInt("subscription_id", 0) != 0);
		int subscription = App.shPrefs.getInt("subscription_id", 0);
		// Registering a second time with the same intent must leave the stored subscription id as
		// it was, checked next.
		Robolectric.buildIntentService(RegistrationIntentService.class, register[0]).create().handleIntent();
		idle();
		assertEquals(subscription, App.shPrefs.getInt("subscription_id", 0));
		// The chat list is destroyed before the main screen is built, so the next pushes are
		// checked with only the main activity alive.
		list.pause().stop().destroy();

		enableLocation();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		sendAs(bruno, anna, "Ci sei?");
		Intent fromBruno = notified(started(GCMIntentService.class), "Bruno Rossi");
		// For a known sender the opened intent carries fragment 1 and the sender's login as
		// opponent; the unknown sender below gets fragment 0.
		assertEquals(1, fromBruno.getIntExtra("FRAGMENT_TO_LOAD", -1));
		assertEquals(bruno.getLogin(), fromBruno.getStringExtra("OPPONENT_PARSE_ID"));
		// Each handled push raises the unread count by one: 1 after the first sender, 2 after the
		// second.
		assertEquals("1", text(main.get(), R.id.txtView_unreadMessageCount));
		sendAs(carla, anna, "Domani?");
		assertEquals(carla.getLogin(), notified(started(GCMIntentService.class), "Carla Rossi").getStringExtra("OPPONENT_PARSE_ID"));
		assertEquals("2", text(main.get(), R.id.txtView_unreadMessageCount));
		main.pause().stop();

		// Starting the chat activity with the notification's own intent must land on that sender's
		// conversation, checked by its title.
		ActivityController<QbChatActivity> chat = Robolectric.buildActivity(QbChatActivity.class, fromBruno).setup();
		idleUntil("the chat with Bruno", () -> "Bruno Rossi".equals(text(chat.get(), R.id.txtTitle)));
		chat.pause().stop().destroy();
		QbChatActivity chats = openChat(0, null).get();
		ListView rooms = chats.findViewById(R.id.roomsList);
		idleUntil("Bruno's conversation", () -> "Ci sei?".equals(row(rooms, 1, R.id.textView_message_message)));
		sendAs(bruno, anna, "Arrivo");
		// The row still shows the older text after the send; only handling the push, on the next
		// line, changes it to the new message.
		assertEquals("Ci sei?", row(rooms, 1, R.id.textView_message_message));
		notified(started(GCMIntentService.class), "Bruno Rossi");
		assertEquals("Arrivo", row(rooms, 1, R.id.textView_message_message));

		// A push whose user id matches no chat user must still open the chat activity, with no
		// title and fragment 0.
		Intent unknown = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "?").putExtra("user_id", "nessuno");
		assertEquals(0, notified(unknown, null).getIntExtra("FRAGMENT_TO_LOAD", -1));

		SessionHelper.destroySession();
		sendAs(bruno, anna, "Pronto?");
		// Once the session is destroyed, a new message must start no push service.
		assertNull(started(GCMIntentService.class));
	}
}
