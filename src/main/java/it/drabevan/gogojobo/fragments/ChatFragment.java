/*
 * Runs a one-to-one chat screen: it loads the other user's Parse profile, opens or creates a
 * private QuickBlox dialog, shows up to 100 past messages and sends new ones. newInstance stores
 * an optional existing dialog and the opponent's Parse id. On resume, when the host session is
 * active, the Parse user is fetched in the background and fills the header. The dialog is then
 * reused, or created from the user's qbloxid, and startSingleChat opens a PrivateChatImpl and
 * loads history. onSessionRecreated repeats the resume steps. Asynchronous results check getView()
 * because views are unbound in onDestroyView.
 */
package it.drabevan.gogojobo.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.SessionRecreatedListener;
import it.drabevan.gogojobo.chat.android.ChatAdapter;
import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.chat.core.PrivateChatImpl;
import it.drabevan.gogojobo.chat.core.ShowMessaggeCallback;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.components.CircularImageView;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.components.dialogs.ContactDialog;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Receives incoming messages as the ShowMessaggeCallback handed to PrivateChatImpl, and session
 * restarts from the host activity.
 */
public class ChatFragment extends BaseChatFragment implements ShowMessaggeCallback, SessionRecreatedListener {
    public static final String TAG = "tag";

    /**
     * Attached with the value "1" to every message sent from here.
     */
    private static final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    public static final String EXTRA_DIALOG = "EXTRA_DIALOG";
    public static final String EXTRA_PARSE_OPPONENT_ID = "EXTRA_PARSE_OPPONENT_ID";

    /**
     * Filled by ChatFragment$$ViewBinder and set to null again in onDestroyView.
     */
    @Bind(R.id.messageEdit) EditText messageEditText;
    @Bind(R.id.messagesContainer) ListView messagesContainer;
    @Bind(R.id.chatSendButton) ImageButton sendButton;
    @Bind(R.id.progressBar) ProgressBar progressBar;
    @Bind(R.id.container) RelativeLayout container;

    @Bind(R.id.txtTitle) TextView mTitle;
    @Bind(R.id.txtSubTitle) TextView mSubTitle;
    @Bind(R.id.imgProfile) CircularImageView mProfileImage;
    @Bind(R.id.btBack) ImageButton mBack;
    @Bind(R.id.imgButton_call) ImageButton mCall;

    /**
     * Created by loadChatHistory, or lazily by showMessage if a message arrives first.
     */
    private ChatAdapter adapter;
    /**
     * Replaced on each initChat and released in onDestroy.
     */
    private PrivateChatImpl chat;
    /**
     * Null until a dialog is passed in or created; the send button does nothing while it is null.
     */
    private QBDialog mDialog;
    private String mOpponentParseId;
    private ParseUser mOpponentParseUser;

    /**
     * Passing a null dialog makes the fragment create one with the opponent once the Parse user
     * has loaded.
     */
    public static ChatFragment newInstance(QBDialog dialogToCreate, String parseOpponentId) {

        Bundle arguments = new Bundle();
        arguments.putSerializable(ChatFragment.EXTRA_DIALOG, dialogToCreate);
        arguments.putString(ChatFragment.EXTRA_PARSE_OPPONENT_ID, parseOpponentId);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments bundle that newInstance sets.
        mDialog = (QBDialog) getArguments().getSerializable(EXTRA_DIALOG);
        mOpponentParseId = getArguments().getString(EXTRA_PARSE_OPPONENT_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        ButterKnife.bind(this, view);
        temporeralyHideSubTitle();
        // Paired with the removal in onDestroyView, so only a fragment with live views hears
        // session recreation.
        getHostActivity().setSessionRecreatedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no active session nothing loads here; onSessionRecreated runs the same two steps
        // once the session exists.
        if(getHostActivity().isSessionActive()) {
            getParseUserAsync(mOpponentParseId);
            setupButton();
        }
    }

    private void temporeralyHideSubTitle() {
        mSubTitle.setVisibility(View.GONE);
    }

    /**
     * The create path needs mOpponentParseUser, so this runs only after getParseUserAsync has
     * finished.
     */
    private void createOrReuseDialog() {
        if(mDialog == null) {
            createChat(mOpponentParseUser);
        } else {
            startSingleChat(mDialog);
        }
    }

    /**
     * ParseHelper.getUser runs off the UI thread; onPostExecute runs on it.
     */
    private void getParseUserAsync(final String parseUserId) {
        AsyncTask<String, Void, ParseUser> customTask = new AsyncTask<String, Void, ParseUser>() {
            @Override
            protected ParseUser doInBackground(String... params) {
                String usrId = params[0];
                return ParseHelper.getUser(usrId);
            }

            @Override
            protected void onPostExecute(ParseUser parseUser) {

                // If the view has been destroyed, the result is dropped and no dialog is opened.
                if (getView() != null) {
                    mOpponentParseUser = parseUser;
                    // A null user leaves the header unchanged, but the dialog step still runs;
                    // createChat then gets opponent id 0 and reports an error.
                    if(mOpponentParseUser != null) {
                        setupGuiWithParseUser(parseUser);
                    }

                    createOrReuseDialog();
                }
            }
        };

        customTask.execute(parseUserId);
    }

    private void setupGuiWithParseUser(final ParseUser parseUser) {
        //Call button
        String mobilephone = parseUser.getString("mobilephone");
        // Both a missing and an empty number hide the call button. Otherwise tapping it opens
        // ContactDialog for this user.
        if (mobilephone == null || TextUtils.isEmpty(mobilephone)) {
            //user did not provide a phone number, we don't show the button
            mCall.setVisibility(View.GONE);
        } else {
            //enable call button
            mCall.setVisibility(View.VISIBLE);
            mCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactDialog.displayContactDialog(getActivity(), parseUser);
                }
            });
        }

        mTitle.setText(ExtraHelper.getCompleteName(parseUser));

        // With a stored profile picture the image is loaded through ImageLoader; otherwise a
        // placeholder drawable built from the user is shown.
        if(parseUser.getParseFile("profilepicture") != null) {
            ImageLoader.getInstance().displayImage(ExtraHelper.getProfilePicture(parseUser), mProfileImage);
        } else {
            UserPlaceholderDrawable placeHolder = new UserPlaceholderDrawable(getActivity(), parseUser);
            mProfileImage.setImageDrawable(placeHolder);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound views are null, which is why the asynchronous callbacks test
        // getView().
        ButterKnife.unbind(this);
        getHostActivity().removeSessionRecreatedListener(this);
    }

    private void setupButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = messageEditText.getText().toString();
                // Whitespace-only input is ignored, but the text that is sent keeps its untrimmed
                // form.
                if (TextUtils.isEmpty(messageText.trim())) return;
                // The progress bar stays visible until history loads or handleError hides it. Taps
                // before then do nothing and leave the text in place.
                if (progressBar.getVisibility() == View.GONE && mDialog != null) {
                    sendChatMessage(messageText);
                }
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HardwareHelper.closeKeyboard(getView());

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // If the dialogs fragment is still registered, going back returns to it;
                    // otherwise MainActivity is started again.
                    if (activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(FragmentToLoad.DIALOGS_FRAGMENT)) != null) {
                        activity.onBackPressed();
                    } else {
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Builds a PRIVATE dialog whose occupant list holds only the opponent's QuickBlox id; the
     * current user is only added to ChatService's dialog users.
     */
    private void createChat(final ParseUser parseUser) {
        List<QBUser> addedDialogUsers = new ArrayList<>();
        QBUser currentUser = ChatService.getInstance().getCurrentUser();
        addedDialogUsers.add(currentUser);
        ChatService.getInstance().addDialogsUsers(addedDialogUsers);

        QBDialog dialogToCreate = new QBDialog();
        dialogToCreate.setName("Dancing with myself");
        dialogToCreate.setType(QBDialogType.PRIVATE);

        ArrayList<Integer> occupantIdsList = new ArrayList<>();

        // 0 here means no Parse user, or a qbloxid that is missing or not a number.
        int opponentId = getOpponentIdFromParseUser(parseUser);

        if(opponentId == 0) {
            handleError();
        } else {
            occupantIdsList.add(opponentId);
            dialogToCreate.setOccupantsIds(occupantIdsList);

            // On success the new dialog goes to startSingleChat, the same path an existing dialog
            // takes.
            QBChatService.getInstance().getGroupChatManager().createDialog(dialogToCreate, new QBEntityCallback<QBDialog>() {
                @Override
                public void onSuccess(QBDialog dialog, Bundle args) {
                    startSingleChat(dialog);
                }

                @Override
                public void onError(QBResponseException errors) {
                    handleError();
                }
            });
        }
    }

    /**
     * Hiding the progress bar also makes the send button usable again.
     */
    private void handleError() {
        // An answer can arrive after the views are unbound and the fragment is detached.
        if (getView() == null) return;
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Examples: "42" gives 42. "abc" makes parseInt throw NumberFormatException, as does a null
     * value, so both give 0.
     */
    private int getOpponentIdFromParseUser(ParseUser parseUser) {
        int ret = 0;
         if(parseUser != null) {
             String strQbID = parseUser.getString("qbloxid");
             try {
                 ret =  Integer.parseInt(strQbID);

             } catch (NumberFormatException e) {
                 e.printStackTrace();
             }
         }
        return ret;
    }

    /**
     * Only logs connection events; startSingleChat adds it and onDestroy removes it.
     */
    ConnectionListener chatConnectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean authenticated) {
            Log.i(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Logs only countdowns divisible by five, for example 10 but not 7.
            if (seconds % 5 == 0) {
                Log.i(TAG, "reconnectingIn: " + seconds);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception error) {
            Log.i(TAG, "reconnectionFailed: " + error.getLocalizedMessage());
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup here happens on destroy, not on view destruction, so the chat outlives a
        // recreated view.
        ChatService.getInstance().removeConnectionListener(chatConnectionListener);
        if (chat != null) {
            chat.release();
        }
    }

    /**
     * Storing the dialog first lets the send button work even when the inactive session skips
     * initChat.
     */
    private void startSingleChat(QBDialog dialog) {
        mDialog = dialog;

        HostActivity activity = getHostActivity();
        if(activity != null && activity.isSessionActive()) {
            initChat();
        }

        ChatService.getInstance().addConnectionListener(chatConnectionListener);
    }

    private void initChat() {

        // Asks ChatService for the opponent's id from the dialog's occupants.
        Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(mDialog);
        // Each resume opens the chat again; the listener of the one before is released first.
        if (chat != null) {
            chat.release();
        }
        // Passing this fragment routes incoming messages to showMessage.
        chat = new PrivateChatImpl(this, opponentID);

        loadChatHistory();
    }

    private void sendChatMessage(String messageString) {

        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(messageString);
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1");
        // Date sent is in whole seconds: for example, 123456789 ms becomes 123456.
        chatMessage.setDateSent(new Date().getTime() / 1000);

        try {
            // A failure returns early, so the text stays in the box and nothing is added to the
            // list.
            chat.sendMessage(chatMessage);
        } catch (XMPPException e) {
            Log.e(TAG, "failed to send a message", e);
            handleError();
            return;
        } catch (SmackException sme) {
            Log.e(TAG, "failed to send a message", sme);
            handleError();
            return;
        }

        // The own message is added to the list once it is sent; a failed one stays in the box.
        messageEditText.setText("");

        showMessage(chatMessage);
    }

    /**
     * Requests the 100 newest messages, sorted by date_sent in descending order.
     */
    private void loadChatHistory() {
        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        customObjectRequestBuilder.setLimit(100);
        customObjectRequestBuilder.sortDesc("date_sent");

        QBChatService.getDialogMessages(mDialog, customObjectRequestBuilder,
                new QBEntityCallback<ArrayList<QBChatMessage>>() {
                    @Override
                    public void onSuccess(final ArrayList<QBChatMessage> messages, Bundle args) {

                        // A fresh adapter replaces any list that showMessage started, dropping
                        // messages shown before the history arrived.
                        if(getView() != null) {
                            adapter = new ChatAdapter(getActivity(), new ArrayList<QBChatMessage>());
                            messagesContainer.setAdapter(adapter);

                            // history arrives newest first, show it oldest first
                            for (int i = messages.size() - 1; i >= 0; --i) {
                                showMessage(messages.get(i));
                            }
                            // Hiding the bar here enables sending.
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(QBResponseException errors) {
                        Log.d(TAG, "onError: ");

                        handleError();
                    }
                });
    }

    /**
     * Used for history, for own sent messages, and by PrivateChatImpl, which gets this fragment as
     * its callback. The adapter is changed, notified and scrolled on the UI thread. Before the
     * history has loaded, or when it failed, the list starts here; a loaded history replaces it.
     */
    @Override
    public void showMessage(final QBChatMessage message) {

        // runOnUiThread runs the block at once when called on the UI thread, and otherwise posts
        // it there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    adapter = new ChatAdapter(getActivity(), new ArrayList<QBChatMessage>());
                    messagesContainer.setAdapter(adapter);
                }
                adapter.add(message);
                adapter.notifyDataSetChanged();
                scrollDown();
            }
        });
    }

    private void scrollDown() {
        // Selects the last item: with 5 messages it selects position 4.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    @Override
    public void processMessageSent(QBPrivateChat qbPrivateChat, QBChatMessage qbChatMessage) {
        Log.d(TAG, "processMessageSent: ");
    }

    @Override
    public void processMessageFailed(QBPrivateChat qbPrivateChat, QBChatMessage qbChatMessage) {
        Log.d(TAG, "processMessageFailed: ");
    }

    @Override
    public void onSessionRecreated() {
        getParseUserAsync(mOpponentParseId);
        setupButton();
    }
}
