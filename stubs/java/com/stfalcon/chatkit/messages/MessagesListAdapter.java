// Stand-in for ChatKit 0.3.x messages.MessagesListAdapter (com.stfalcon.chatkit, not served here):
// the messages of one chat, newest at position 0, with a date header above each day's messages
// and a selection mode.
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    /** Each entry holds a MESSAGE or the Date of a header. */
    private final List<Item> items = new ArrayList<>();
    LinearLayoutManager layoutManager;
    private SelectionListener selectionListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private DateFormatter.Formatter dateHeadersFormatter;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == MessageHolders.VIEW_TYPE_DATE_HEADER) {
            return new DateHeaderViewHolder(parent.getContext());
        }
        return holders.create(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item item = items.get(position);
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            ((MessageHolders.BaseMessageViewHolder) holder).imageLoader = imageLoader;
            // Selection is shown on the whole row view here, while in ChatKit the holder keeps the
            // selected flag and its default holders mark only the bubble as selected.
            holder.itemView.setSelected(item.selected);
            holder.itemView.setOnClickListener(v -> onClick(item));
            holder.itemView.setOnLongClickListener(v -> onLongClick(item));
        }
        holder.onBind(item.data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position).data;
        if (data instanceof Date) {
            return MessageHolders.VIEW_TYPE_DATE_HEADER;
        }
        return holders.getViewType((IMessage) data, senderId);
    }

    /** Adds a newer message at the bottom, after a date header when it starts a new day. */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = items.isEmpty()
                || !DateFormatter.isSameDay(((IMessage) items.get(0).data).getCreatedAt(), message.getCreatedAt());
        if (newDay) {
            items.add(0, new Item(message.getCreatedAt()));
        }
        items.add(0, new Item(message));
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /** Replaces the message that has the same id. */
    public void update(MESSAGE message) {
        int position = indexOf(message.getId());
        if (position >= 0) {
            items.get(position).data = message;
            notifyItemChanged(position);
        }
    }

    /** Removes the message that has the same id, and its date header if the day is now empty. */
    public void delete(MESSAGE message) {
        int position = indexOf(message.getId());
        if (position < 0) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        if (position < items.size() && items.get(position).data instanceof Date
                && (position == 0 || items.get(position - 1).data instanceof Date)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        // A null listener is stored here and turns selection off, because clicks then skip toggle
        // and long clicks return false. ChatKit instead throws IllegalArgumentException for null
        // and offers disableSelectionMode for that.
        this.selectionListener = selectionListener;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    /** The selected messages, newest first. */
    @SuppressWarnings("unchecked")
    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (Item item : items) {
            if (item.selected) {
                selected.add((MESSAGE) item.data);
            }
        }
        return selected;
    }

    public void unselectAllItems() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                notifyItemChanged(i);
            }
        }
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }

    /** Puts the selected messages on the clipboard, oldest first, one a line. */
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean deselectAfterCopy) {
        ArrayList<MESSAGE> selected = getSelectedMessages();
        Collections.reverse(selected);
        StringBuilder text = new StringBuilder();
        for (MESSAGE message : selected) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(formatter != null ? formatter.format(message) : message.getText());
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("messages", text.toString()));
        if (deselectAfterCopy) {
            unselectAllItems();
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object data = items.get(i).data;
            if (data instanceof IMessage && ((IMessage) data).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private int selectedCount() {
        int count = 0;
        for (Item item : items) {
            if (item.selected) {
                count++;
            }
        }
        return count;
    }

    private void toggle(Item item) {
        item.selected = !item.selected;
        notifyItemChanged(items.indexOf(item));
        selectionListener.onSelectionChanged(selectedCount());
    }

    @SuppressWarnings("unchecked")
    private void onClick(Item item) {
        if (selectionListener != null && selectedCount() > 0) {
            toggle(item);
        } else if (onMessageClickListener != null) {
            onMessageClickListener.onMessageClick((MESSAGE) item.data);
        }
    }

    private boolean onLongClick(Item item) {
        if (selectionListener == null) {
            return false;
        }
        toggle(item);
        return true;
    }

    private static class Item {
        Object data;
        boolean selected;

        Item(Object data) {
            this.data = data;
        }
    }

    private class DateHeaderViewHolder extends ViewHolder<Date> {
        DateHeaderViewHolder(Context context) {
            super(new TextView(context));
            TextView header = (TextView) itemView;
            header.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setGravity(Gravity.CENTER);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding);
        }

        @Override
        public void onBind(Date date) {
            ((TextView) itemView).setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(date) : DateFormatter.format(date, "d MMMM yyyy"));
        }
    }

    /** The text copied for one message. */
    public interface Formatter<MESSAGE extends IMessage> {
        String format(MESSAGE message);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    /** Told the number of selected messages whenever it changes. */
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }
}
