// Stand-in for ChatKit 0.3.x messages.MessageHolders (com.stfalcon.chatkit, not served here): which
// holder class and layout show each kind of message, and the holder base classes the app's
// holders extend.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;
    static final int VIEW_TYPE_TEXT_MESSAGE = 131;

    /**
     * Both text configs start unset here, unlike ChatKit, whose MessageHolders come with default
     * incoming and outgoing text holders and layouts. An adapter built with a plain new
     * MessageHolders() therefore needs them set before its first text message is shown.
     */
    private Class<? extends BaseMessageViewHolder> incomingTextHolder;
    private int incomingTextLayout;
    private Class<? extends BaseMessageViewHolder> outcomingTextHolder;
    private int outcomingTextLayout;
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        this.outcomingTextHolder = holder;
        this.outcomingTextLayout = layout;
        return this;
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        this.incomingTextHolder = holder;
        this.incomingTextLayout = layout;
        return this;
    }

    /** Messages the checker accepts for {@code type} get these holders. */
    public MessageHolders registerContentType(byte type, Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
                                               Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
                                               ContentChecker contentChecker) {
        // A type of 0 is accepted here, unlike ChatKit, which throws IllegalArgumentException for
        // it because the sign of a view type marks the direction.
        ContentTypeConfig config = new ContentTypeConfig();
        config.type = type;
        config.incomingHolder = incomingHolder;
        config.incomingLayout = incomingLayout;
        config.outcomingHolder = outcomingHolder;
        config.outcomingLayout = outcomingLayout;
        config.checker = contentChecker;
        contentTypes.add(config);
        return this;
    }

    /** Positive view types are incoming messages, negative ones outgoing. */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int type = VIEW_TYPE_TEXT_MESSAGE;
        if (message instanceof MessageContentType) {
            for (ContentTypeConfig config : contentTypes) {
                if (config.checker.hasContentFor(message, config.type)) {
                    type = config.type;
                    break;
                }
            }
        }
        return message.getUser().getId().equals(senderId) ? -type : type;
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType) {
        boolean outcoming = viewType < 0;
        Class<? extends BaseMessageViewHolder> holder = outcoming ? outcomingTextHolder : incomingTextHolder;
        int layout = outcoming ? outcomingTextLayout : incomingTextLayout;
        for (ContentTypeConfig config : contentTypes) {
            if (config.type == Math.abs(viewType)) {
                holder = outcoming ? config.outcomingHolder : config.incomingHolder;
                layout = outcoming ? config.outcomingLayout : config.incomingLayout;
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            Constructor<? extends BaseMessageViewHolder> constructor = holder.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + holder, e);
        }
    }

    /** The id the app's resources give to a view name ChatKit's layouts use. */
    static int id(Context context, String name) {
        // Looked up by name at run time rather than taken from ChatKit's compiled ids, so each
        // name must exist as an id in the app's resources; getIdentifier gives 0 for one that does
        // not.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static class ContentTypeConfig {
        byte type;
        Class<? extends BaseMessageViewHolder> incomingHolder;
        int incomingLayout;
        Class<? extends BaseMessageViewHolder> outcomingHolder;
        int outcomingLayout;
        ContentChecker checker;
    }

    /** Whether a message has content of a registered type. */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Incoming text bubble: ids bubble, messageText, messageTime and optional messageUserAvatar. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected View bubble;
        protected TextView text;
        protected TextView time;
        protected ImageView userAvatar;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            bubble = itemView.findViewById(id(context, "bubble"));
            text = itemView.findViewById(id(context, "messageText"));
            time = itemView.findViewById(id(context, "messageTime"));
            userAvatar = itemView.findViewById(id(context, "messageUserAvatar"));
        }

        @Override
        public void onBind(MESSAGE message) {
            text.setText(message.getText());
            time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            if (userAvatar != null) {
                String avatar = message.getUser().getAvatar();
                boolean shown = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(shown ? View.VISIBLE : View.GONE);
                if (shown) {
                    imageLoader.loadImage(userAvatar, avatar);
                }
            }
        }
    }

    /** Outgoing text bubble: ids bubble, messageText and messageTime. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected View bubble;
        protected TextView text;
        protected TextView time;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            bubble = itemView.findViewById(id(context, "bubble"));
            text = itemView.findViewById(id(context, "messageText"));
            time = itemView.findViewById(id(context, "messageTime"));
        }

        @Override
        public void onBind(MESSAGE message) {
            text.setText(message.getText());
            time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        }
    }
}
