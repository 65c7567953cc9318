/*
 * Binds the fragment's rootLinearLayout field to the conversation_dialog_root view, failing if
 * that view is absent, and unbind clears it. Unbinding a second time throws IllegalStateException
 * because the target is dropped on the first call.
 */
package com.vr.deer.controller.dialogs;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class ConversationDialogFragment_ViewBinding implements Unbinder {
  private ConversationDialogFragment target;

  public ConversationDialogFragment_ViewBinding(ConversationDialogFragment target, View source) {
    this.target = target;

    target.rootLinearLayout = Utils.findRequiredViewAsType(source, R.id.conversation_dialog_root, "field 'rootLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ConversationDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLinearLayout = null;
  }
}
