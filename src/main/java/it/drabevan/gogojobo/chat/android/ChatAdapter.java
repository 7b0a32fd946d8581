/*
 * Backs a ListView of one conversation with the message list that is passed in, used directly and
 * not copied. add appends to that same list, so callers must call notifyDataSetChanged afterwards
 * for the new message to show. Each row gets a type from its sender, so a recycled view is reused
 * only with the same layout. getView fills in the message body and a readable send time.
 */
package it.drabevan.gogojobo.chat.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.core.ChatService;
import it.drabevan.gogojobo.helpers.ExtraHelper;

import java.util.List;

/**
 * The messages of one conversation, oldest first. Own messages (sent from here, or by the current chat user) use
 * chat_item_mine, the other person's chat_item_other.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Row types. ListView uses them as indices, so they must stay within 0 to getViewTypeCount() -
     * 1.
     */
    private static final int TYPE_MINE = 0;
    private static final int TYPE_OTHER = 1;

    /**
     * The caller's own list: changes made through the caller's reference show here as well.
     */
    private final List<QBChatMessage> chatMessages;
    private final Context context;
    private final LayoutInflater inflater;

    public ChatAdapter(Context context, List<QBChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        this.inflater = LayoutInflater.from(context);
    }

    public void add(QBChatMessage message) {
        chatMessages.add(message);
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public QBChatMessage getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when messages are inserted before others.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A message without sender was sent from this device and not yet read back from the server.
     */
    @Override
    public int getItemViewType(int position) {
        Integer senderId = getItem(position).getSenderId();
        QBUser currentUser = ChatService.getInstance().getCurrentUser();
        // When no chat user is logged in, only messages without a sender count as mine.
        if (senderId == null || (currentUser != null && senderId.equals(currentUser.getId()))) {
            return TYPE_MINE;
        }
        return TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none can be recycled. ListView passes a convertView of the
        // same view type, so the layout chosen here still fits a reused view.
        if (convertView == null) {
            int layout = getItemViewType(position) == TYPE_MINE ? R.layout.chat_item_mine : R.layout.chat_item_other;
            convertView = inflater.inflate(layout, parent, false);
        }

        QBChatMessage message = getItem(position);
        ((TextView) convertView.findViewById(R.id.chatItemBody)).setText(message.getBody());
        // date_sent is in seconds, the formatter takes milliseconds.
        ((TextView) convertView.findViewById(R.id.chatItemTime)).setText(
                ExtraHelper.forgeFriendlyTimestamp(context, message.getDateSent() * 1000));

        return convertView;
    }
}
