/*
 * Attaches FilterFragment's view fields to the views in its inflated layout, and detaches them
 * again. The constructor looks up each id in source and assigns the matching field; each lookup
 * carries the field's name for the error raised when the view is missing or of the wrong type.
 * unbind nulls the same fields and can succeed only once: a second call throws
 * IllegalStateException.
 */
package com.vr.deer.controller.filter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class FilterFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private FilterFragment target;

  public FilterFragment_ViewBinding(FilterFragment target, View source) {
    this.target = target;

    target.btnClose = Utils.findRequiredViewAsType(source, R.id.filter_close, "field 'btnClose'", ImageView.class);
    // btnLocation and btnGender are plain View fields, so these two lookups check no type.
    target.btnLocation = Utils.findRequiredView(source, R.id.filter_location, "field 'btnLocation'");
    target.imgBtnLocation = Utils.findRequiredViewAsType(source, R.id.filter_location_checkbox, "field 'imgBtnLocation'", ImageView.class);
    target.btnGender = Utils.findRequiredView(source, R.id.filter_gender, "field 'btnGender'");
    target.imgBtnGender = Utils.findRequiredViewAsType(source, R.id.filter_gender_checkbox, "field 'imgBtnGender'", ImageView.class);
    target.mRadioFemale = Utils.findRequiredViewAsType(source, R.id.radio_f, "field 'mRadioFemale'", RelativeLayout.class);
    target.mtvFemale = Utils.findRequiredViewAsType(source, R.id.female_text, "field 'mtvFemale'", TextView.class);
    target.imgFemale = Utils.findRequiredViewAsType(source, R.id.female_quote, "field 'imgFemale'", ImageView.class);
    target.mtvMale = Utils.findRequiredViewAsType(source, R.id.male_text, "field 'mtvMale'", TextView.class);
    target.imgMale = Utils.findRequiredViewAsType(source, R.id.male_quote, "field 'imgMale'", ImageView.class);
    target.mRadioMale = Utils.findRequiredViewAsType(source, R.id.radio_m, "field 'mRadioMale'", RelativeLayout.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.filter_confirm, "field 'btnConfirm'", Button.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.filter_category_list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // A local copy keeps the fragment reachable so its fields can be cleared after this.target is
    // nulled.
    FilterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnClose = null;
    target.btnLocation = null;
    target.imgBtnLocation = null;
    target.btnGender = null;
    target.imgBtnGender = null;
    target.mRadioFemale = null;
    target.mtvFemale = null;
    target.imgFemale = null;
    target.mtvMale = null;
    target.imgMale = null;
    target.mRadioMale = null;
    target.btnConfirm = null;
    target.mRecyclerView = null;
  }
}
