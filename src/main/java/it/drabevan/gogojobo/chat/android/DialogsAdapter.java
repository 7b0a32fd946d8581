/*
 * Binds a list of QuickBlox chat dialogs to recycled rows, one row per dialog. Each bind stores
 * the dialog in the row's holder and starts a background lookup: the dialog's opponent, then that
 * opponent's Parse user. A second background task then computes the distance. Any result that
 * arrives after the row has been rebound to another dialog is dropped, so recycled rows never show
 * data from a stale lookup. Each row view also carries the opponent's QuickBlox id and the dialog
 * id as keyed tags, and these are set right away so they can be read before either task finishes.
 */
package it.drabevan.gogojobo.chat.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.components.CircularImageView;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.data.App;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;

import java.util.List;

public class DialogsAdapter extends BaseAdapter {

    /**
     * The adapter reads this list directly and holds no copy; getDataSource hands out the same
     * object.
     */
    private List<QBDialog> dataSource;
    private Activity ctx;
    private LayoutInflater inflater;

    public DialogsAdapter(List<QBDialog> dataSource, Activity ctx) {
        this.dataSource = dataSource;
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
    }

    public List<QBDialog> getDataSource() {
        return dataSource;
    }

    /**
     * The id is just the position, so ids shift whenever entries are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and builds a holder only when there is no recycled view, so the findViewById
        // lookups run once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_messagge, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        QBDialog dialog = dataSource.get(position);
        holder.setDataAsync(dialog, ctx);

        // Keyed tags are stored apart from the holder set with setTag(Object), so both can live on
        // the same view.
        convertView.setTag(R.id.qb_user_id, getNoCurrentUserId(dialog));
        convertView.setTag(R.id.qb_dialog_id, dialog.getId());

        return convertView;
    }

    /**
     * Returns the first occupant that is not the current user; for example occupants [5, 9] with
     * current user 5 give 9. It returns 0 when there is no current user, or when every occupant
     * matches it.
     */
    private Integer getNoCurrentUserId(QBDialog dialog) {
        for (int i : dialog.getOccupants()){
            QBUser currentUser = ChatService.getInstance().getCurrentUser();
            if (currentUser != null && i != currentUser.getId()){
                return i;
            }
        }
        return 0;
    }

    /**
     * The QuickBlox login is used as the Parse user key; this runs only inside doInBackground.
     */
    private static ParseUser getParseUserFromQbUser(QBUser user){
        return ParseHelper.getUser(user.getLogin());
    }

    /**
     * With a null user or view, the view keeps whatever image it already had.
     */
    private static void setCircularPictureInViewForUser(ParseUser user, ImageView view, Context ctx){
        if (user != null && view != null){
            // With a stored picture, the image loader fetches its URL; without one, a placeholder
            // drawn from the user is shown instead.
            ParseFile profilePicFile = user.getParseFile("profilepicture");
            if (profilePicFile != null){
                ImageLoader.getInstance().displayImage(profilePicFile.getUrl(), view);
            } else {
                // A picture still loading for the row's earlier user would cover the placeholder.
                ImageLoader.getInstance().cancelDisplayTask(view);
                view.setImageDrawable(new UserPlaceholderDrawable(ctx, user));
            }
        }
    }

    /**
     * Caches a row's child views and tracks the dialog that the row is currently bound to.
     */
    private static class ViewHolder {
        CircularImageView avatar;
        TextView name;
        TextView lastMessage;
        TextView date;
        TextView distance;
        View distanceContainer;
        // The dialog the row shows now; a lookup made for another one is dropped.
        QBDialog shownDialog;

        ViewHolder(View view) {
            name        = (TextView)        view.findViewById(R.id.textView_message_username);
            lastMessage = (TextView)        view.findViewById(R.id.textView_message_message);
            date        = (TextView)        view.findViewById(R.id.textView_message_time);
            avatar      = (CircularImageView) view.findViewById(R.id.imgProfile);
            distance    = (TextView)        view.findViewById(R.id.textView_message_distance);
            distanceContainer = view.findViewById(R.id.distanceContainer);
        }

        void setDistanceAsync(final ParseUser user, final TextView textView) {
            // Captures the binding at start so the result can be compared against whatever the row
            // shows when the task finishes.
            final QBDialog forDialog = shownDialog;
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Stays null when there are no preferences or no stored location, and the
                    // container is then hidden.
                    String distance = null;
                    ParseObject preferences = ParseHelper.getPreferencesForUser(user);
                    if (preferences != null){
                        ParseGeoPoint geoPoint = preferences.getParseGeoPoint("location");
                        if (geoPoint != null) {
                            distance = ExtraHelper.forgeDistance(App.get(), geoPoint);
                        }
                    }
                    return distance;
                }

                @Override
                protected void onPostExecute(String distance) {
                    if (forDialog != shownDialog) return;
                    if (textView != null && distance != null &&!TextUtils.isEmpty(distance)){
                        textView.setText(distance);
                        // INVISIBLE, unlike GONE, keeps the container's space, so the row layout
                        // does not shift between the two cases.
                        distanceContainer.setVisibility(View.VISIBLE);
                    } else {
                        //Just make the container invisible if no distance could be computed.
                        distanceContainer.setVisibility(View.INVISIBLE);
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Name, avatar and distance are set only when the opponent resolves to a Parse user, and
         * cleared otherwise. The last message and its time are always set.
         */
        void setDataAsync(final QBDialog dialog, final Context ctx){
            // Set before the task starts, so a later bind of this holder overrides it and makes
            // this task's result stale.
            shownDialog = dialog;
            new AsyncTask<QBDialog, Void, ParseUser>() {
                @Override
                protected ParseUser doInBackground(QBDialog... params) {
                    QBDialog  dialog = params[0];
                    // The opponent comes from ChatService's cached dialog users, keyed by the
                    // private dialog's opponent id; a missing entry leads to the cleared branch.
                    QBUser opponent = ChatService.getInstance().getDialogsUsers().get(ChatService.getInstance().getOpponentIDForPrivateDialog(dialog));
                    ParseUser parseUserInChat = null;
                    if (opponent != null){
                        parseUserInChat = getParseUserFromQbUser(opponent);
                    }
                    return parseUserInChat;
                }

                @Override
                protected void onPostExecute(final ParseUser parseUserInChat) {
                    // Staleness is decided by identity, so a rebind with the same dialog object
                    // still accepts the result.
                    if (dialog != shownDialog) return;
                    if (parseUserInChat != null) {
                        name.setText(ExtraHelper.getCompleteName(parseUserInChat));
                        setCircularPictureInViewForUser(parseUserInChat, avatar, ctx);
                        // Here distance is the holder's TextView field, not a string.
                        setDistanceAsync(parseUserInChat, distance);
                    } else {
                        name.setText("");
                        // Cancelling first keeps an image still loading for a previous dialog from
                        // landing on a row that should be empty.
                        ImageLoader.getInstance().cancelDisplayTask(avatar);
                        avatar.setImageDrawable(null);
                        distanceContainer.setVisibility(View.INVISIBLE);
                    }
                    lastMessage.setText(dialog.getLastMessage());
                    // Seconds are scaled to milliseconds; for example 1500000000 becomes
                    // 1500000000000.
                    date.setText(ExtraHelper.forgeFriendlyTimestamp(ctx, dialog.getLastMessageDateSent() * 1000));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
        }
    }

}
