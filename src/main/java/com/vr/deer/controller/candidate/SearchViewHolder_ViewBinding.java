/*
 * Links SearchViewHolder's @BindView fields to their views. ButterKnife.bind in the holder's
 * constructor finds this class by its name and runs this constructor. The constructor looks up
 * each id under the row's root view and assigns the view with the expected type. unbind releases
 * the same fields and may run only once.
 */
package com.vr.deer.controller.candidate;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.vr.deer.R;

public class SearchViewHolder_ViewBinding implements Unbinder {
    private SearchViewHolder target;

    public SearchViewHolder_ViewBinding(SearchViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view has the wrong type,
        // and the quoted text names the field in the message.
        target.imgCat = Utils.findRequiredViewAsType(source, R.id.search_cat_img, "field 'imgCat'", ImageView.class);
        target.imgQuote = Utils.findRequiredViewAsType(source, R.id.search_quote, "field 'imgQuote'", ImageView.class);
        target.searchSwipeRevealLayout = Utils.findRequiredViewAsType(source, R.id.search_wipe_reveal_layout, "field 'searchSwipeRevealLayout'", SwipeRevealLayout.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.candidateView = Utils.findRequiredView(source, R.id.search_candidate_card, "field 'candidateView'");
        target.imgLocator = Utils.findRequiredViewAsType(source, R.id.search_locator, "field 'imgLocator'", ImageView.class);
        target.deleteBtn = Utils.findRequiredView(source, R.id.search_right_view_ignore, "field 'deleteBtn'");
        target.reportBtn = Utils.findRequiredView(source, R.id.search_right_view_report, "field 'reportBtn'");
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", SeekBar.class);
        target.iconLeftSpace = Utils.findRequiredViewAsType(source, R.id.filters_icon_left_space, "field 'iconLeftSpace'", Space.class);
        target.iconLayoutRoot = Utils.findRequiredViewAsType(source, R.id.filters_icon, "field 'iconLayoutRoot'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SearchViewHolder target = this.target;
        // Because target is cleared first, any second unbind call hits this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the holder's references to the row's views.
        target.imgCat = null;
        target.imgQuote = null;
        target.searchSwipeRevealLayout = null;
        target.title = null;
        target.candidateView = null;
        target.imgLocator = null;
        target.deleteBtn = null;
        target.reportBtn = null;
        target.progressBar = null;
        target.iconLeftSpace = null;
        target.iconLayoutRoot = null;
    }
}
