/*
 * Runs the conversations list and a single conversation end to end under Robolectric, against the
 * local backend and the chat server. Helpers create users who already have a chat account, switch
 * the signed-in user, send messages from another account by briefly swapping the chat login, and
 * read rows and message bodies from list views. The first test covers the list's order, the reuse
 * of row views and the return to the main screen. The second goes from failed openings to a job's
 * message button, a two-way exchange and a reopened conversation.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.DialogsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The conversations list and a conversation. */
public class ChatTest extends AppTestCase {

	/** A signed-in user who has used the chat before, so others can write to them. */
	static QBUser chatUser(String name) throws Exception {
		// Ending the previous session first lets one test create several users; the new user stays
		// signed in afterwards.
		SessionHelper.destroySession();
		newUser(name);
		// Logging in to chat creates the chat account that others send to, and the test fails here
		// if that login fails.
		assertTrue(ChatService.getInstance().login(ParseUser.getCurrentUser()));
		return ChatService.getInstance().getCurrentUser();
	}

	static void signIn(String email) throws Exception {
		SessionHelper.destroySession();
		// Idling runs the main-thread work left by the old session before the next user logs in.
		idle();
		ParseUser.logIn(email, PASSWORD);
		SessionHelper.initSession();
	}

	/** The other person writes from their own device. */
	static void sendAs(QBUser from, QBUser to, String text) throws Exception {
		QBChatService chat = QBChatService.getInstance();
		// The app's own chat user is kept so its connection can be restored after sending as
		// someone else.
		QBUser me = chat.getUser();
		chat.login(from);
		QBPrivateChatManager chats = chat.getPrivateChatManager();
		// An existing private chat with the recipient is reused; otherwise a new one is created
		// with no listener.
		QBPrivateChat with = chats.getChat(to.getId());
		QBChatMessage message = new QBChatMessage();
		message.setBody(text);
		(with != null ? with : chats.createChat(to.getId(), null)).sendMessage(message);
		// Logging back in and then idling lets the app handle the incoming message before the
		// caller checks.
		chat.login(me);
		idle();
	}

	/**
	 * The tests pass 0 in FRAGMENT_TO_LOAD for the conversations list, and 1 for a conversation
	 * with the user whose profile id is OPPONENT_PARSE_ID.
	 */
	static ActivityController<QbChatActivity> openChat(int fragment, String opponent) {
		return Robolectric.buildActivity(QbChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				QbChatActivity.class).putExtra("FRAGMENT_TO_LOAD", fragment).putExtra("OPPONENT_PARSE_ID", opponent)).setup();
	}

	static LocationManager enableLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int i, int id) {
		// Gives null rather than failing while row i is not laid out yet, so idleUntil conditions
		// can poll it.
		return list.getChildCount() > i ? text(list.getChildAt(i), id) : null;
	}

	static String body(ListView messages, int i) {
		// Reads the adapter rather than the row views, so messages that are off screen are counted
		// too.
		return ((QBChatMessage) messages.getAdapter().getItem(i)).getBody();
	}

	static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
		idle();
	}

	/**
	 * The progress bar being gone marks the history as loaded; the null check covers a
	 * conversation view that is not attached yet.
	 */
	static ListView messagesWhenLoaded(Activity chat) {
		idleUntil("the history", () -> chat.findViewById(R.id.progressBar) != null
				&& chat.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return chat.findViewById(R.id.messagesContainer);
	}

	@Test
	public void conversationsList() throws Exception {
		// Each of the three logs in to chat once, so each has a chat account; the chat login
		// doubles as the profile id in the DELETE below.
		QBUser dario = chatUser("Dario"), bruno = chatUser("Bruno"), carla = chatUser("Carla");
		// Dario has left: his chat account stays, his profile is gone.
		rest("DELETE", "/users/" + dario.getLogin(), null);
		SessionHelper.destroySession();
		newUser("Anna");
		SessionHelper.setWelcomeDone();
		enableLocation();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btMessages).performClick();
		ActivityController<QbChatActivity> first = Robolectric.buildActivity(QbChatActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// Before any message exists, the list shows its empty-state text.
		idleUntil("the empty list", () -> first.get().findViewById(R.id.txtView_dialogsNone).getVisibility() == View.VISIBLE);
		QBUser anna = ChatService.getInstance().getCurrentUser();

		sendAs(dario, anna, "Sono Dario");
		sendAs(bruno, anna, "Sono Bruno");
		sendAs(carla, anna, "Sono Carla");
		// Coming back to the list loads it again.
		first.pause().resume();
		QbChatActivity list = first.get();
		ListView rooms = list.findViewById(R.id.roomsList);
		// Only the top two rows are checked; the conversation with the deleted user is still in
		// the adapter and is found below by its last message.
		idleUntil("two conversations, newest first", () -> "Carla Rossi".equals(row(rooms, 0, R.id.textView_message_username))
				&& "Bruno Rossi".equals(row(rooms, 1, R.id.textView_message_username)));
		assertEquals("Sono Carla", row(rooms, 0, R.id.textView_message_message));
		assertEquals("Sono Bruno", row(rooms, 1, R.id.textView_message_message));
		assertEquals(View.GONE, list.findViewById(R.id.txtView_dialogsNone).getVisibility());
		// Carla's row, reused for Dario's conversation, keeps nothing of Carla.
		int d = 0;
		while (!"Sono Dario".equals(((QBDialog) rooms.getAdapter().getItem(d)).getLastMessage()))
			d++;
		// Row 0's view is passed as the convertView, so binding must replace its name; the name
		// stays empty because that sender's profile is gone.
		View reused = rooms.getAdapter().getView(d, rooms.getChildAt(0), rooms);
		idleUntil("Dario's row", () -> "Sono Dario".equals(text(reused, R.id.textView_message_message)));
		assertEquals("", text(reused, R.id.textView_message_username));
		// The name is filled in asynchronously, so the test waits for it after binding row 0 into
		// the same view again.
		rooms.getAdapter().getView(0, reused, rooms);
		idleUntil("Carla's row again", () -> "Carla Rossi".equals(text(reused, R.id.textView_message_username)));

		list.findViewById(R.id.btBack).performClick();
		// Back from the list starts the main activity.
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Carla's first message came while the list was open; the list's listener of it outlives the list's views.
		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		ListView messages = messagesWhenLoaded(list);
		// This message can only reach the screen through the listener the list registered while it
		// was open.
		sendAs(carla, anna, "Ci sei?");
		assertEquals("Ci sei?", body(messages, messages.getAdapter().getCount() - 1));
	}

	@Test
	public void conversation() throws Exception {
		// This user never logs in to chat, so opening a conversation with them ends in the server
		// error toast.
		String carlo = newUser("Carlo").getObjectId();
		QBUser bruno = chatUser("Bruno");
		String brunoEmail = ParseUser.getCurrentUser().getEmail();
		// The job's point has latitude in [36, 46) and longitude in [7, 18); the main screen is
		// later located at that same point.
		double lat = 36 + Math.random() * 10, lon = 7 + Math.random() * 11;
		JSONObject category = rest("GET", "/classes/Category?limit=1", null).getJSONArray("results").getJSONObject(0);
		// The job is written with the master key, and its boss pointer uses the chat login as the
		// profile id.
		rest("POST", "/classes/Job", new JSONObject().put("price", 20).put("text", "Tagliare l'erba").put("location", "Qui")
				.put("boss", pointer("_User", bruno.getLogin()))
				.put("category", pointer("Category", category.getString("objectId")))
				.put("geolocation", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon)));

		SessionHelper.destroySession();
		newUser("Anna");
		SessionHelper.setWelcomeDone();
		ActivityController<QbChatActivity> noChat = openChat(1, carlo);
		String serverError = noChat.get().getString(R.string.server_error);
		idleUntil("the server error", () -> serverError.equals(ShadowToast.getTextOfLatestToast()));
		noChat.pause().stop().destroy();
		// The chat server refuses a conversation with an unknown chat account after the screen has closed.
		rest("PUT", "/users/" + carlo, new JSONObject().put("qbloxid", "999999"));
		ActivityController<QbChatActivity> closed = openChat(1, carlo);
		// Stepping one task at a time stops as soon as the name appears, so the screen closes
		// before the refusal is handled.
		stepUntil("Carlo's name", () -> "Carlo Rossi".equals(text(closed.get(), R.id.txtTitle)));
		closed.pause().stop().destroy();
		// Idling then lets the refusal arrive while no screen is open.
		idle();

		ActivityController<MainActivity> main = startMainAt(lat, lon);
		ListView jobs = ((PullToRefreshListView) main.get().findViewById(R.id.lvContents)).getRefreshableView();
		// A one-element array lets the lambda record the index it finds.
		int[] job = {-1};
		idleUntil("Bruno's job", () -> {
			// The adapter can be null before the first load, and the loop keeps the last matching
			// row.
			for (int i = 0; jobs.getAdapter() != null && i < jobs.getAdapter().getCount(); i++)
				if (bruno.getLogin().equals(((ParseObject) jobs.getAdapter().getItem(i)).getParseUser("boss").getObjectId()))
					job[0] = i;
			return job[0] >= 0;
		});
		// The message button on a freshly bound row starts the chat activity for the job's boss.
		jobs.getAdapter().getView(job[0], null, jobs).findViewById(R.id.message).performClick();
		ActivityController<QbChatActivity> chat = Robolectric.buildActivity(QbChatActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		ListView messages = messagesWhenLoaded(chat.get());
		assertEquals("Bruno Rossi", text(chat.get(), R.id.txtTitle));
		// A blank text is not sent: after it and a real message, one message is listed and the box
		// is empty.
		send(chat.get(), "   ");
		send(chat.get(), "Ciao Bruno");
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("", text(chat.get(), R.id.messageEdit));
		QBUser anna = ChatService.getInstance().getCurrentUser();
		// Without the chat connection the message is not sent: it stays in the box, and the user is told.
		QBChatService.getInstance().logout();
		// Clearing the toasts means the error checked below must come from this send.
		ShadowToast.reset();
		send(chat.get(), "Ci sei?");
		assertEquals("Ci sei?", text(chat.get(), R.id.messageEdit));
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals(serverError, ShadowToast.getTextOfLatestToast());
		chat.pause().stop().destroy();
		main.pause().stop().destroy();

		// The boss now signs in to see the conversation from their side.
		signIn(brunoEmail);
		ActivityController<QbChatActivity> brunosChats = openChat(0, null);
		QbChatActivity list = brunosChats.get();
		ListView rooms = list.findViewById(R.id.roomsList);
		idleUntil("Anna's conversation", () -> "Anna Rossi".equals(row(rooms, 0, R.id.textView_message_username)));
		assertEquals("Ciao Bruno", row(rooms, 0, R.id.textView_message_message));
		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		idle();
		// Opening a conversation from the list adds one back-stack entry, which Back later pops.
		assertEquals(1, list.getSupportFragmentManager().getBackStackEntryCount());
		messages = messagesWhenLoaded(list);
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("Ciao Bruno", body(messages, 0));
		send(list, "Ciao Anna");
		sendAs(anna, bruno, "Come stai?");
		// Sent and received messages go into the same adapter, in the order they happened.
		assertEquals(3, messages.getAdapter().getCount());
		assertEquals("Ciao Anna", body(messages, 1));
		assertEquals("Come stai?", body(messages, 2));

		// Leaving the conversation and coming back opens the chat again: a new message still shows once.
		Object shown = messages.getAdapter();
		// Pausing and resuming loads the history into a new adapter, and the wait on a different
		// adapter confirms it.
		brunosChats.pause().resume();
		idleUntil("the history again", () -> ((ListView) list.findViewById(R.id.messagesContainer)).getAdapter() != shown);
		int count = messages.getAdapter().getCount();
		sendAs(anna, bruno, "Ci sei?");
		// After the reload, one incoming message raises the count by exactly one.
		assertEquals(count + 1, messages.getAdapter().getCount());

		list.findViewById(R.id.btBack).performClick();
		// Back pops the conversation, which leaves the conversations list in the placeholder.
		idle();
		assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof DialogsFragment);
		// The returning list must show the newest message as its top row's last message.
		idleUntil("the new last message", () -> "Ci sei?".equals(row(list.findViewById(R.id.roomsList), 0, R.id.textView_message_message)));
	}
}
