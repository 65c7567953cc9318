package com.vr.deer.controller.pastInvitations;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;

import com.vr.deer.R;

public class PastInvitationsAdapter$PastInvitationViewHolder_ViewBinding implements Unbinder {
    private PastInvitationsAdapter.PastInvitationViewHolder target;

    public PastInvitationsAdapter$PastInvitationViewHolder_ViewBinding(PastInvitationsAdapter.PastInvitationViewHolder target, View source) {
        this.target = target;

        target.imgQuote = a_2.a(source, R.id.quote, "field 'imgQuote'", ImageView.class);
        target.imgCat = a_2.a(source, R.id.cat_img, "field 'imgCat'", ImageView.class);
        target.imgLocation = a_2.a(source, R.id.locator, "field 'imgLocation'", ImageView.class);
        target.tvTitle = a_2.a(source, R.id.title, "field 'tvTitle'", TextView.class);
        target.btnInvite = a_2.a(source, R.id.invite_btn_root, "field 'btnInvite'", LinearLayout.class);
        target.tvTimestamp = a_2.a(source, R.id.timestamp, "field 'tvTimestamp'", TextView.class);
        target.progressBar = a_2.a(source, R.id.past_invitation_progressbar, "field 'progressBar'", SeekBar.class);
    }

    public void unbind() {
        PastInvitationsAdapter.PastInvitationViewHolder target = this.target;
        // A second unbind throws here instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields so that any later unbind call fails at the check
        // above.
        this.target = null;

        target.imgQuote = null;
        target.imgCat = null;
        target.imgLocation = null;
        target.tvTitle = null;
        target.btnInvite = null;
        target.tvTimestamp = null;
        target.progressBar = null;
    }
}
