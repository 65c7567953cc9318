// Stand-in for ChatKit 0.3.x dialogs.DialogsList (com.stfalcon.chatkit, not served here): the
// RecyclerView that shows a dialogs adapter as a vertical list.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DialogsList extends RecyclerView {

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
