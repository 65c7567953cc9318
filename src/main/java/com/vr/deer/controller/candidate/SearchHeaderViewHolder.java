package com.vr.deer.controller.candidate;

import a.a.c.b_2;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.R;

/**
 * Holder for a section header. headerTitle is assigned by SearchHeaderViewHolder_ViewBinding.
 */
public class SearchHeaderViewHolder extends b_2 {

    @BindView(R.id.invitation_header)
    TextView headerTitle;

    public SearchHeaderViewHolder(View view, a.a.b.b_2 adapter) {

        super(view, adapter);

        ButterKnife.bind(this, view);


    }
}
