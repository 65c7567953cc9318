/*
 * Binds the search screen's views to its fields by resource id: the ad banner, its container
 * layout, the root layout and the candidate list. Each lookup is required and cast to the field's
 * type. unbind nulls those fields and drops the target reference.
 */
package com.vr.deer.controller.candidate;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.vr.deer.R;

public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    this.target = target;

    target.searchAdView = Utils.findRequiredViewAsType(source, R.id.search_bottom_adView, "field 'searchAdView'", AdView.class);
    target.searchRoot = Utils.findRequiredViewAsType(source, R.id.search_root, "field 'searchRoot'", RelativeLayout.class);
    target.candidateRecyclerView = Utils.findRequiredViewAsType(source, R.id.search_candidate_recyclerview, "field 'candidateRecyclerView'", RecyclerView.class);
    target.adRoot = Utils.findRequiredViewAsType(source, R.id.search_bottom_adView_layout, "field 'adRoot'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SearchFragment target = this.target;
    // A second unbind throws, since the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchAdView = null;
    target.searchRoot = null;
    target.candidateRecyclerView = null;
    target.adRoot = null;
  }
}
