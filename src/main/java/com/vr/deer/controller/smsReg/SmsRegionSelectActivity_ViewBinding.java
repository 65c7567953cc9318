/*
 * Binds SmsRegionSelectActivity's recycler view and toolbar fields to views looked up by id, and
 * clears them again on unbind. The one-argument constructor searches the activity's window decor
 * view, so the content view must already be set.
 */
package com.vr.deer.controller.smsReg;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class SmsRegionSelectActivity_ViewBinding implements Unbinder {
  private SmsRegionSelectActivity target;

  public SmsRegionSelectActivity_ViewBinding(SmsRegionSelectActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SmsRegionSelectActivity_ViewBinding(SmsRegionSelectActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.choose_region_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.region_select_toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SmsRegionSelectActivity target = this.target;
    // A second unbind fails fast. The target reference is dropped before its fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mToolbar = null;
  }
}
