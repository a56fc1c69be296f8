/*
 * Feeds a chat's messages to a RecyclerView, picking a sent or received bubble for each row and
 * deciding which rows carry a date header. The current Professional, else the current User, is
 * captured once at construction. getItemViewType compares each message's owner id with that user,
 * and onCreateViewHolder inflates the matching layout and gives the holder the ChatActivity.
 * onBindViewHolder passes the holder the row's message, its type, the date flag, and the
 * activity's unread count and offset.
 */
package com.pelmemex.timbrit.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.User;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MessageViewAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    private List<Message> itemList;
    private ChatActivity context;
    /**
     * Must be non-null by the time rows are bound, since getItemViewType dereferences it.
     */
    private User currentUser;

    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTCOMING = 2;

    public MessageViewAdapter(ChatActivity context, List<Message> itemList) {
        this.itemList = itemList;
        this.context = context;

        if (Professional.getCurrent() != null)
            currentUser = Professional.getCurrent();
        else if (User.getCurrent() != null)
            currentUser = User.getCurrent();
    }

    @Override
    public int getItemViewType(int position) {
        Message currentMessage = itemList.get(position);
        // Ids are compared with equals, so an owner id equal in value to the current user's id
        // marks the row as sent.
        return currentMessage.getOwnerId().equals(currentUser.getId()) ? TYPE_OUTCOMING : TYPE_INCOMING;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = null;
        MessageViewHolder viewHolder = null;

        switch (viewType) {
            case TYPE_INCOMING:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_receive, null);
                viewHolder = new MessageViewHolder(layoutView);
                viewHolder.setActivity(this.context);
                break;
            case TYPE_OUTCOMING:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_send, null);
                viewHolder = new MessageViewHolder(layoutView);
                viewHolder.setActivity(this.context);
                break;
        }

        // getItemViewType only returns these two types, so every created holder gets a layout.
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message currentMessage = itemList.get(position);
        Boolean showDate = false;

        // A row shows a date when the message at position+1 falls on another calendar day, and the
        // last row always shows one; e.g. 09:00 on one day and 23:00 on the day before truncate to
        // different midnights, days is 1, and the date is shown.
        if (position < itemList.size() - 1) {
            Message nextMessage = itemList.get(position + 1);
            DateTime nextMessageDate = new DateTime(nextMessage.getCreatedAt()).withTimeAtStartOfDay();
            DateTime currentMessageDate = new DateTime(currentMessage.getCreatedAt()).withTimeAtStartOfDay();
            // Only zero versus non-zero matters here, so the order of the two arguments does not
            // change the outcome.
            int days = Days.daysBetween(nextMessageDate, currentMessageDate).getDays();

            if (days == 0) {
                showDate = false;
            } else {
                showDate = true;
            }

        } else {
            showDate = true;
        }

        holder.setMessage(currentMessage, getItemViewType(position), showDate, position, context.getUnreadedCount(), context.getUnreadedOffset());
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

}
