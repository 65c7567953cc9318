/*
 * View holder for a search header row; ButterKnife fills headerTitle from the inflated view when
 * it is created.
 */
package com.vr.deer.controller.candidate;

import eu.davidea.viewholders.FlexibleViewHolder;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.R;

public class SearchHeaderViewHolder extends FlexibleViewHolder {

    @BindView(R.id.invitation_header)
    TextView headerTitle;

    public SearchHeaderViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {

        super(view, adapter);

        ButterKnife.bind(this, view);


    }
}
