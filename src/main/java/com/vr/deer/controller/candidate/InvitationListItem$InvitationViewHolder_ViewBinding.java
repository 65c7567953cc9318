/*
 * Wires the invitation row's views into the holder's fields by resource id and clears them again.
 * The constructor looks up each required view in source, cast to the field's type where it is
 * narrower than View. unbind nulls every field and drops the target, so a second call throws.
 */
package com.vr.deer.controller.candidate;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.vanniktech.emoji.EmojiTextView;
import com.vr.deer.R;

public final class InvitationListItem$InvitationViewHolder_ViewBinding implements Unbinder {
  private InvitationListItem.InvitationViewHolder target;

  public InvitationListItem$InvitationViewHolder_ViewBinding(
      InvitationListItem.InvitationViewHolder target, View source) {
    this.target = target;

    target.invitationSwipeRevealLayout = Utils.findRequiredViewAsType(source, R.id.search_invitation_wipe_reveal_layout, "field 'invitationSwipeRevealLayout'", SwipeRevealLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.search_invitation_progressbar, "field 'progressBar'", SeekBar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.search_invitation_title, "field 'mTitle'", EmojiTextView.class);
    // The button fields are plain View, so the untyped lookup is enough and no cast is made.
    target.btnAccept = Utils.findRequiredView(source, R.id.search_invitation_accept_btn, "field 'btnAccept'");
    target.btnAcceptRoot = Utils.findRequiredView(source, R.id.search_invitation_accept, "field 'btnAcceptRoot'");
    target.btnReject = Utils.findRequiredView(source, R.id.search_invitation_delete, "field 'btnReject'");
    target.imgCat = Utils.findRequiredViewAsType(source, R.id.search_cat_img, "field 'imgCat'", ImageView.class);
    target.imgQuote = Utils.findRequiredViewAsType(source, R.id.search_quote, "field 'imgQuote'", ImageView.class);
    target.imgLocator = Utils.findRequiredViewAsType(source, R.id.invitation_locator, "field 'imgLocator'", ImageView.class);
  }

  @Override
  public void unbind() {
    InvitationListItem.InvitationViewHolder target = this.target;
    // Guards against unbinding twice, because the target reference is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.invitationSwipeRevealLayout = null;
    target.progressBar = null;
    target.mTitle = null;
    target.btnAccept = null;
    target.btnAcceptRoot = null;
    target.btnReject = null;
    target.imgCat = null;
    target.imgQuote = null;
    target.imgLocator = null;
  }
}
