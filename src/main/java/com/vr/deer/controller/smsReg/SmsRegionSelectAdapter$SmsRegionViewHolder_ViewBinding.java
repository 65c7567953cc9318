/*
 * Fills a region row holder's name and dial code text views from the row's item view, and clears
 * them on unbind. findRequiredViewAsType fails at bind time if either id is missing or has another
 * view type.
 */
package com.vr.deer.controller.smsReg;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class SmsRegionSelectAdapter$SmsRegionViewHolder_ViewBinding implements Unbinder {
  private SmsRegionSelectAdapter.SmsRegionViewHolder target;

  public SmsRegionSelectAdapter$SmsRegionViewHolder_ViewBinding(SmsRegionSelectAdapter.SmsRegionViewHolder target,
      View source) {
    this.target = target;

    target.regionName = Utils.findRequiredViewAsType(source, R.id.region_name, "field 'regionName'", TextView.class);
    target.dialCode = Utils.findRequiredViewAsType(source, R.id.dial_code, "field 'dialCode'", TextView.class);
  }

  @Override
  public void unbind() {
    SmsRegionSelectAdapter.SmsRegionViewHolder target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.regionName = null;
    target.dialCode = null;
  }
}
