/*
 * Binds the six views of a filter category row to the holder's fields by their ids, and clears
 * them again in unbind. Each lookup goes through ButterKnife's required-view helper, which fails
 * when a view is missing or has the wrong type. The quoted field name in each call is used only in
 * that failure message.
 */
package com.vr.deer.controller.filter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class FilterCategoryAdapter$CategoryViewHolder_ViewBinding implements Unbinder {
    private FilterCategoryAdapter.CategoryViewHolder target;

    /**
     * Must run after the row layout is inflated, because every id below has to exist in view.
     */
    public FilterCategoryAdapter$CategoryViewHolder_ViewBinding(FilterCategoryAdapter.CategoryViewHolder target, View view) {
        this.target = target;
        target.itemRoot = Utils.findRequiredViewAsType(view, R.id.category_item_root, "field \'itemRoot\'", RelativeLayout.class);
        target.cardView = Utils.findRequiredViewAsType(view, R.id.category_item_cardview, "field \'cardView\'", CardView.class);
        target.categoryTick = Utils.findRequiredViewAsType(view, R.id.category_tick, "field \'categoryTick\'", ImageView.class);
        target.categoryBg = Utils.findRequiredViewAsType(view, R.id.category_selector, "field \'categoryBg\'", RelativeLayout.class);
        target.imgCategory = Utils.findRequiredViewAsType(view, R.id.category_img, "field \'imgCategory\'", ImageView.class);
        target.tvCategory = Utils.findRequiredViewAsType(view, R.id.category_title, "field \'tvCategory\'", TextView.class);
    }

    @Override
    public void unbind() {
        FilterCategoryAdapter.CategoryViewHolder target = this.target;
        // A second unbind finds target already null and throws, so each binding can be cleared
        // only once.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The binding's reference is dropped before the holder's fields are cleared.
            this.target = null;
            target.itemRoot = null;
            target.cardView = null;
            target.categoryTick = null;
            target.categoryBg = null;
            target.imgCategory = null;
            target.tvCategory = null;
        }
    }
}
