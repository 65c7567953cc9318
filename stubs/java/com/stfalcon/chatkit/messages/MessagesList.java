// Stand-in for ChatKit 0.3.x messages.MessagesList (com.stfalcon.chatkit, not served here): the
// RecyclerView that shows a MessagesListAdapter, newest message at the bottom.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.layoutManager = layoutManager;
        super.setAdapter(adapter);
    }
}
