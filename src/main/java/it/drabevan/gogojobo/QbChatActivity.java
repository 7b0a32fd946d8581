/*
 * Runs the chat screen. onCreate puts the first fragment in place only on a fresh start, because
 * restored fragments come back by themselves, and it always starts a background chat login. The
 * session flag goes false when the login starts and true only when the login succeeds. Fragments
 * read that flag through isSessionActive and register listeners that are called after a successful
 * login, so they can wait for the session. On failure a toast is shown and the flag stays false.
 * navigateToChatPage pushes a conversation over the current fragment with a back-stack entry.
 */
package it.drabevan.gogojobo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.parse.ParseUser;
import com.quickblox.chat.model.QBDialog;

import it.drabevan.gogojobo.chat.SessionRecreatedListener;
import it.drabevan.gogojobo.chat.core.ApplicationSessionStateCallback;
import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.chat.pushnotifications.RegistrationIntentService;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.fragments.BaseChatFragment;
import it.drabevan.gogojobo.fragments.ChatFragment;
import it.drabevan.gogojobo.fragments.DialogsFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the chat: the conversations list (FRAGMENT_TO_LOAD 0, tagged "0") or the conversation with
 * OPPONENT_PARSE_ID (1). Signs the Parse user in to the chat in the background; the fragments load once
 * the session is active, and the push registration starts then.
 */
public class QbChatActivity extends FragmentActivity implements BaseChatFragment.HostActivity,
        BaseChatFragment.Navigator, ApplicationSessionStateCallback {

    /**
     * False from the start of each login until it succeeds, and it stays false after a failure.
     */
    private boolean sessionActive;
    /**
     * Fragments waiting for the chat session. The same listener added twice is called twice, and
     * remove drops only one occurrence.
     */
    private final List<SessionRecreatedListener> sessionRecreatedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Any other value, including a missing extra, loads the conversations list; a
            // conversation opened from here gets no dialog, only the opponent's Parse id.
            if (intent.getIntExtra("FRAGMENT_TO_LOAD", FragmentToLoad.DIALOGS_FRAGMENT) == FragmentToLoad.CHAT_FRAGMENT) {
                FragmentHelpers.changeFragment(getSupportFragmentManager(),
                        ChatFragment.newInstance(null, intent.getStringExtra("OPPONENT_PARSE_ID")), null);
            } else {
                FragmentHelpers.changeFragment(getSupportFragmentManager(), DialogsFragment.newInstance(),
                        String.valueOf(FragmentToLoad.DIALOGS_FRAGMENT));
            }
        }

        // Runs after a recreation too, so a restored fragment waits on the new login through its
        // listener.
        recreateSession();
    }

    private void recreateSession() {
        onStartSessionRecreation();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A blocking network login, hence the worker thread; a null current user gives
                // false.
                return ChatService.getInstance().login(ParseUser.getCurrentUser());
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread, so the listeners and the toast are
                // reached there.
                onFinishSessionRecreation(success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStartSessionRecreation() {
        sessionActive = false;
    }

    @Override
    public void onFinishSessionRecreation(boolean success) {
        if (success) {
            sessionActive = true;
            // Push registration starts after every successful login, including the one after each
            // recreation of the activity.
            startService(new Intent(this, RegistrationIntentService.class));
            // A copy: a listener may register or unregister fragments while it is called.
            for (SessionRecreatedListener listener : new ArrayList<>(sessionRecreatedListeners)) {
                listener.onSessionRecreated();
            }
        } else {
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isSessionActive() {
        return sessionActive;
    }

    @Override
    public void setSessionRecreatedListener(SessionRecreatedListener sessionRecreatedListener) {
        sessionRecreatedListeners.add(sessionRecreatedListener);
    }

    @Override
    public void removeSessionRecreatedListener(SessionRecreatedListener sessionRecreatedListener) {
        sessionRecreatedListeners.remove(sessionRecreatedListener);
    }

    @Override
    public void navigateToChatPage(QBDialog dialog, String parseOpponentId) {
        // The back-stack entry lets back return to the screen underneath.
        FragmentHelpers.changeFragmentWithBack(getSupportFragmentManager(),
                ChatFragment.newInstance(dialog, parseOpponentId), null);
    }
}
