/*
 * Shows the user's chat dialogs in a pull-to-refresh list, and marks a row bold with the newest
 * message text when a push broadcast or a private chat message arrives for that row's user. On
 * resume, on pull-to-refresh while a session is active, and when the host session is recreated,
 * the fragment reloads dialogs through ChatService and replaces its private chat manager listener.
 * The push receiver lives between onResume and onPause. The listener and the session callback are
 * removed in onDestroyView after the bound views are cleared, so asynchronous callbacks check
 * dialogsListView or getView before touching views.
 */
package it.drabevan.gogojobo.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.SessionRecreatedListener;
import it.drabevan.gogojobo.chat.android.DialogsAdapter;
import it.drabevan.gogojobo.chat.core.ChatService;

import java.util.ArrayList;
import java.util.List;

public class DialogsFragment extends BaseChatFragment implements SessionRecreatedListener {

    public static String TAG = "efrewfa";

    @Bind(R.id.roomsList)
    ListView dialogsListView;

    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    @Bind(R.id.txtView_dialogsNone)
    TextView mNoDialogsMessage;

    @Bind(R.id.btBack)
    ImageButton mBack;
    @Bind(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registered in onResume for local "new-push-event" broadcasts and unregistered in onPause; it
     * forwards the message text and sender id to updateDialog.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            // A missing "qbusr" extra yields 0.
            int qbUserId = intent.getIntExtra("qbusr", 0);
            // dialogsListView is null once ButterKnife.unbind has run, and updateDialog would
            // dereference it.
            if (dialogsListView != null) {
                updateDialog(message, qbUserId);
            }
        }
    };

    /**
     * Kept so the next registerPrivateMessagesUpdater call and onDestroyView can remove exactly
     * the listener that was added; null before the first registration.
     */
    private QBPrivateChatManagerListener privateChatManagerListener;

    public static DialogsFragment newInstance() {
        Bundle args = new Bundle();
        DialogsFragment fragment = new DialogsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each call returns a new listener; registerPrivateMessagesUpdater replaces the one before.
     */
    private QBPrivateChatManagerListener createPrivateChatManagerListener() {
        // When ChatService reports a new private chat, a message listener is attached to it on the
        // UI thread, and every incoming body updates the row of that chat's participant.
        return new QBPrivateChatManagerListener() {
            @Override
            public void chatCreated(final QBPrivateChat privateChat, final boolean createdLocally) {
                if (dialogsListView == null) return;
                // Captured once, so each later message of this chat targets the same row id.
                final int qbUserId = privateChat.getParticipant();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        privateChat.addMessageListener(new QBMessageListener() {
                            @Override
                            public void processMessage(QBChat qbChat, final QBChatMessage qbChatMessage) {
                                // The chat's thread hands the message over; the list is read on the UI
                                // thread, and the listener outlives the list's views.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view may be destroyed between post and run, so the
                                        // unbinding check is repeated here.
                                        if (dialogsListView == null) return;
                                        updateDialog(qbChatMessage.getBody(), qbUserId);
                                    }
                                });
                            }

                            @Override
                            public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {

                            }
                        });
                    }
                });

            }
        };
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialogs, container, false);
        ButterKnife.bind(this, v);

        // Stays visible until the first getDialogs callback hides it.
        showLoadingScreen();

        // Back!
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity ctx = getActivity();
                if (ctx != null) {
                    Intent intent = new Intent(ctx, MainActivity.class);
                    ctx.startActivity(intent);
                }
            }
        });

        // With no active session nothing is loaded here; onSessionRecreated does the same two
        // steps once the session is back.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getHostActivity().isSessionActive()) {
                    getDialogs();
                    registerPrivateMessagesUpdater();
                }
            }
        });
        // Scroller
        dialogsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Lascio vuoto
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first child view in pixels, or 0 when no rows exist, so an empty
                // list counts as scrolled to the top.
                int topRowVerticalPosition =
                        (dialogsListView == null || dialogsListView.getChildCount() == 0) ?
                                0 : dialogsListView.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only when the first item is visible and its top is
                // not above the list edge; for example, firstVisibleItem 0 with top -12 disables
                // it, so a downward swipe scrolls the list instead of refreshing.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Local
        getHostActivity().setSessionRecreatedListener(this);
        return v;
    }

    private void showLoadingScreen() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so pushes that arrive while paused are not
        // delivered to this fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPushReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPushReceiver,
                new IntentFilter("new-push-event"));
        // Runs on every resume, so returning to the screen always reloads the list and replaces
        // the listener.
        if (getHostActivity().isSessionActive()) {
            getDialogs();
            registerPrivateMessagesUpdater();
        }
    }

    /**
     * Asks ChatService for the dialogs. Success fills the list or shows the empty message, failure
     * shows a server error dialog, and both paths stop the progress bar and the refresh spinner.
     */
    private void getDialogs() {
        showLoadingScreen();
        ChatService.getInstance().getDialogs(new QBEntityCallback<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> dialogs, Bundle args) {
                // A null view means the callback came after onDestroyView, when the bound fields
                // are null.
                if (getView() != null) {
                    hideLoadingScreen();
                    // An empty result only shows the message, so an adapter set by an earlier load
                    // stays in place.
                    if(!dialogs.isEmpty())
                    {
                        mNoDialogsMessage.setVisibility(View.GONE);
                        buildListView(dialogs);
                    }
                    else
                    {
                        mNoDialogsMessage.setVisibility(View.VISIBLE);
                    }

                    // Ends the pull-to-refresh indicator, as the error path does.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                // Same guard as onSuccess: no views, no dialog.
                if (getView() == null) return;
                hideLoadingScreen();
                swipeRefreshLayout.setRefreshing(false);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(getString(R.string.server_error)).create().show();
            }
        });
    }

    private void hideLoadingScreen() {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Builds a new adapter on each load; the click listener captures that adapter, so a position
     * always maps into the list currently shown.
     */
    void buildListView(List<QBDialog> dialogs) {

        final DialogsAdapter adapter = new DialogsAdapter(dialogs, getActivity());
        dialogsListView.setAdapter(adapter);

        dialogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The opponent's login is looked up from ChatService's user map and passed along
                // with the dialog; it may be null.
                QBDialog selectedDialog = (QBDialog) adapter.getItem(position);

                // Prendo anche Parse ID
                getNavigator().navigateToChatPage(selectedDialog,
                        getParseIdFromQbUser(ChatService.getInstance()
                                .getOpponentIDForPrivateDialog(selectedDialog)));
            }
        });
    }

    /**
     * Returns the login of the QBUser stored under the opponent id in ChatService's dialog users
     * map, or null when that id has no entry.
     */
    private String getParseIdFromQbUser(Integer opponentIDForPrivateDialog)
    {
        QBUser user = ChatService.getInstance().getDialogsUsers().get(opponentIDForPrivateDialog);

        // Compute
        if (user != null)
            return user.getLogin();
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views first; the listeners removed below may still fire until then,
        // which is why they check for null views.
        ButterKnife.unbind(this);

        getHostActivity().removeSessionRecreatedListener(this);
        // Without this, ChatService would keep calling a listener of a fragment whose views are
        // gone.
        ChatService.getInstance().removePrivateChatManagerListener(privateChatManagerListener);
    }

    /**
     * Called by the host activity after a new chat session, as registered in onCreateView.
     */
    @Override
    public void onSessionRecreated() {
        getDialogs();
        registerPrivateMessagesUpdater();
    }

    // Usata solo per impostare il listener
    private void registerPrivateMessagesUpdater() {
        // Removing before adding keeps at most one listener from this fragment, so repeated
        // resumes or refreshes don't make each new chat get several message listeners.
        ChatService.getInstance().removePrivateChatManagerListener(privateChatManagerListener);
        privateChatManagerListener = createPrivateChatManagerListener();
        ChatService.getInstance().addPrivateChatManagerListener(privateChatManagerListener);
    }

    /**
     * Scans only the child views the list has created, that is the rows on screen; rows scrolled
     * away are not changed. qbUserId is boxed to Integer, so a row matches only when its
     * qb_user_id tag is an Integer of the same value; a push without "qbusr" looks for 0.
     */
    private void updateDialog(String message, int qbUserId) {
        int nItems = dialogsListView.getChildCount();
        for (int i = 0; i < nItems; i++) {
            View view = dialogsListView.getChildAt(i);
            if (view.getTag(R.id.qb_user_id).equals(qbUserId)) {

                // Both callers run on the UI thread: the push receiver, and the chat listener
                // through its handler.
                final TextView msgTextView = (TextView) view.findViewById(R.id.textView_message_message);
                // The bold typeface marks the row as having a new message until the adapter
                // rebuilds it.
                msgTextView.setText(message);
                msgTextView.setTypeface(Typeface.DEFAULT_BOLD);

            }
        }
    }
}
