// Stand-in for ChatKit 0.3.x dialogs.DialogsListAdapter (com.stfalcon.chatkit, not served here):
// the rows of the dialogs list, each inflated from the item layout the app gives and filled
// through the ids dialogAvatar, dialogName, dialogDate, dialogLastMessage,
// dialogLastMessageUserAvatar and dialogUnreadBubble.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.BaseDialogViewHolder> {

    private final int itemLayoutId;
    private final ImageLoader imageLoader;
    /** The list given to setItems itself, so the caller sees every change made here. */
    private List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;
    private DateFormatter.Formatter datesFormatter;

    public DialogsListAdapter(int itemLayoutId, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.imageLoader = imageLoader;
    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseDialogViewHolder holder, int position) {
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

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    /**
     * Finds a row view id by name in the app's own package at run time, unlike ChatKit, which uses
     * the ids compiled into its library resources; getIdentifier gives 0 for a name the app does
     * not define.
     */
    private static int id(View view, String name) {
        Context context = view.getContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private class DialogViewHolder extends BaseDialogViewHolder<DIALOG> {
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
            IMessage message = dialog.getLastMessage();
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

    /** The base of every row holder. */
    public abstract static class BaseDialogViewHolder<DIALOG extends IDialog> extends ViewHolder<DIALOG> {
        public BaseDialogViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }
}
