/*
 * Base class for chat screens that takes two optional roles from the activity it is attached to: a
 * session holder, through which listeners learn of a recreated chat session, and a navigator that
 * opens a chat page. Each field is set only when the activity implements that interface, so each
 * getter returns null otherwise and after onDetach.
 */
package it.drabevan.gogojobo.fragments;

import android.app.Activity;
import android.content.Context;

import com.quickblox.chat.model.QBDialog;

import it.drabevan.gogojobo.chat.SessionRecreatedListener;

public class BaseChatFragment extends GenericFragment {
    //
    // Host activity
    //

    public interface HostActivity {
        boolean isSessionActive();
        void setSessionRecreatedListener(SessionRecreatedListener sessionRecreatedListener);
        void removeSessionRecreatedListener(SessionRecreatedListener sessionRecreatedListener);
    }

    HostActivity host;

    /**
     * Both onAttach overloads make the same checks, so the fields are set whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  HostActivity)
            host = (HostActivity)activity;
        if (activity instanceof Navigator)
            navigator = (Navigator)activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  HostActivity)
            host = (HostActivity)context;
        if (context instanceof Navigator)
            navigator = (Navigator)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        host = null;
        navigator = null;
    }

    HostActivity getHostActivity() {
        return host;
    }

    //
    // Navigator
    //

    private Navigator navigator;

    public interface Navigator {
        void navigateToChatPage(QBDialog dialog, String parseOpponentId);
    }

    Navigator getNavigator() {
        return navigator;
    }
}
