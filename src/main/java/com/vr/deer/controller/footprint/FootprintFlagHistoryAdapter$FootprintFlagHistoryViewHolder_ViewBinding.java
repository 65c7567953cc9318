/*
 * Binds the holder's two text fields to the views with ids flag_sentences and flag_timestamp under
 * the row root, then nulls both fields and the stored target on unbind.
 */
package com.vr.deer.controller.footprint;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class FootprintFlagHistoryAdapter$FootprintFlagHistoryViewHolder_ViewBinding implements Unbinder {
  private FootprintFlagHistoryAdapter.FootprintFlagHistoryViewHolder target;

  public FootprintFlagHistoryAdapter$FootprintFlagHistoryViewHolder_ViewBinding(
      FootprintFlagHistoryAdapter.FootprintFlagHistoryViewHolder target, View source) {
    this.target = target;

    // The quoted field name appears in the error raised when the view is absent or not a TextView.
    target.mtvFlagSentence = Utils.findRequiredViewAsType(source, R.id.flag_sentences, "field 'mtvFlagSentence'", TextView.class);
    target.mtvFlagTimestamp = Utils.findRequiredViewAsType(source, R.id.flag_timestamp, "field 'mtvFlagTimestamp'", TextView.class);
  }

  @Override
  public void unbind() {
    FootprintFlagHistoryAdapter.FootprintFlagHistoryViewHolder target = this.target;
    // Unbinding twice fails here, because the first call cleared the stored target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mtvFlagSentence = null;
    target.mtvFlagTimestamp = null;
  }
}
