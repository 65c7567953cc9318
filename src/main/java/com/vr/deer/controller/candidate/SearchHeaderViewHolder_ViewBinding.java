/*
 * Binds the header's title TextView to headerTitle by resource id and clears it on unbind.
 * Unbinding throws if it has already run.
 */
package com.vr.deer.controller.candidate;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class SearchHeaderViewHolder_ViewBinding implements Unbinder {
  private SearchHeaderViewHolder target;

  public SearchHeaderViewHolder_ViewBinding(SearchHeaderViewHolder target, View source) {
    this.target = target;

    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.invitation_header, "field 'headerTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchHeaderViewHolder target = this.target;
    // The target is cleared right after this check, so a repeated call always throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerTitle = null;
  }
}
