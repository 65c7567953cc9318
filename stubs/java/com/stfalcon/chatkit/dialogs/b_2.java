// Stand-in for ChatKit 0.3.x dialogs.DialogsListAdapter (com.stfalcon.chatkit, not served here;
// the build named it dialogs.b_2): the rows of the dialogs list, each inflated from the item
// layout the app gives and filled through the ids dialogAvatar, dialogName, dialogDate,
// dialogLastMessage, dialogLastMessageUserAvatar and dialogUnreadBubble.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.a.ImageLoader;
import com.stfalcon.chatkit.a.ViewHolder;
import com.stfalcon.chatkit.a.a.Message;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class b_2<DIALOG extends com.stfalcon.chatkit.a.a.a_2> extends RecyclerView.Adapter<b_2.a_2> {

    private final int itemLayoutId;
    private final ImageLoader imageLoader;
    /** The list given to setItems itself, so the caller sees every change made here. */
    private List<DIALOG> items = new ArrayList<>();
    private c_2<DIALOG> onDialogClickListener;
    private d_2<DIALOG> onDialogLongClickListener;
    private DateFormatter.a_3 datesFormatter;

    public b_2(int itemLayoutId, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.imageLoader = imageLoader;
    }

    @Override
    public a_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(a_2 holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<DIALOG> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateItem(int position, DIALOG item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    /** Replaces the row that has the same id. */
    public void updateItemById(DIALOG item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(item.getId())) {
                updateItem(i, item);
                return;
            }
        }
    }

    public void deleteById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void setDatesFormatter(DateFormatter.a_3 datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    public void setOnDialogClickListener(c_2<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(d_2<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    private static int id(View view, String name) {
        Context context = view.getContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private class DialogViewHolder extends a_2<DIALOG> {
        private final ImageView avatar;
        private final TextView name;
        private final TextView date;
        private final TextView lastMessage;
        private final ImageView lastMessageUserAvatar;
        private final TextView unreadBubble;

        DialogViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(id(itemView, "dialogAvatar"));
            name = itemView.findViewById(id(itemView, "dialogName"));
            date = itemView.findViewById(id(itemView, "dialogDate"));
            lastMessage = itemView.findViewById(id(itemView, "dialogLastMessage"));
            lastMessageUserAvatar = itemView.findViewById(id(itemView, "dialogLastMessageUserAvatar"));
            unreadBubble = itemView.findViewById(id(itemView, "dialogUnreadBubble"));
        }

        @Override
        public void onBind(DIALOG dialog) {
            Message message = dialog.getLastMessage();
            name.setText(dialog.getDialogName());
            lastMessage.setText(message.getText());
            date.setText(datesFormatter != null ? datesFormatter.format(message.getCreatedAt())
                    : DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            unreadBubble.setText(String.valueOf(dialog.getUnreadCount()));
            unreadBubble.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            if (imageLoader != null) {
                imageLoader.loadImage(avatar, dialog.getDialogPhoto());
            }
            String authorAvatar = message.getUser().getAvatar();
            lastMessageUserAvatar.setVisibility(authorAvatar != null && imageLoader != null ? View.VISIBLE : View.GONE);
            if (authorAvatar != null && imageLoader != null) {
                imageLoader.loadImage(lastMessageUserAvatar, authorAvatar);
            }
            itemView.setOnClickListener(v -> {
                if (onDialogClickListener != null) {
                    onDialogClickListener.onDialogClick(dialog);
                }
            });
            itemView.setOnLongClickListener(v -> {
                if (onDialogLongClickListener != null) {
                    onDialogLongClickListener.onDialogLongClick(dialog);
                }
                return onDialogLongClickListener != null;
            });
        }
    }

    /** BaseDialogViewHolder: the base of every row holder. */
    public abstract static class a_2<DIALOG extends com.stfalcon.chatkit.a.a.a_2> extends ViewHolder<DIALOG> {
        public a_2(View itemView) {
            super(itemView);
        }
    }

    /** OnDialogClickListener */
    public interface c_2<DIALOG extends com.stfalcon.chatkit.a.a.a_2> {
        void onDialogClick(DIALOG dialog);
    }

    /** OnDialogLongClickListener */
    public interface d_2<DIALOG extends com.stfalcon.chatkit.a.a.a_2> {
        void onDialogLongClick(DIALOG dialog);
    }
}
