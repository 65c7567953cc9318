/*
 * Fills a past-invitation row holder's view fields from its inflated layout and clears them again
 * on unbind. The constructor must run before the holder's views are used, and unbind can run only
 * once; after it, all seven view fields are null.
 */
package com.vr.deer.controller.pastInvitations;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class PastInvitationsAdapter$PastInvitationViewHolder_ViewBinding implements Unbinder {
    private PastInvitationsAdapter.PastInvitationViewHolder target;

    /**
     * Each lookup throws if the id is missing from source or the view has another type, so a
     * layout mismatch fails here at binding rather than later at first use.
     */
    public PastInvitationsAdapter$PastInvitationViewHolder_ViewBinding(PastInvitationsAdapter.PastInvitationViewHolder target, View source) {
        this.target = target;

        target.imgQuote = Utils.findRequiredViewAsType(source, R.id.quote, "field 'imgQuote'", ImageView.class);
        target.imgCat = Utils.findRequiredViewAsType(source, R.id.cat_img, "field 'imgCat'", ImageView.class);
        target.imgLocation = Utils.findRequiredViewAsType(source, R.id.locator, "field 'imgLocation'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
        target.btnInvite = Utils.findRequiredViewAsType(source, R.id.invite_btn_root, "field 'btnInvite'", LinearLayout.class);
        target.tvTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'tvTimestamp'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.past_invitation_progressbar, "field 'progressBar'", SeekBar.class);
    }

    public void unbind() {
        PastInvitationsAdapter.PastInvitationViewHolder target = this.target;
        // Clearing target first makes a second unbind throw instead of silently nulling the fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
