/*
 * Callback that the category adapter calls with the tapped selector view and its adapter position.
 */
package com.vr.deer.controller.filter;

import android.view.View;

public interface FilterCategoryDelegate {
    public void onItemClick(View view, int position);
}
