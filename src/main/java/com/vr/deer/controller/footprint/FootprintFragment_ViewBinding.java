/*
 * Looks up each view of the footprint screen's layout by resource id and stores it in the matching
 * field of a FootprintFragment, then clears those same fields on unbind. The constructor does
 * every lookup at once through Utils.findRequiredViewAsType, which fails if an id is missing or
 * the view is of another class, so the layout must contain every listed id. unbind may run only
 * once per binding. When a view is added or removed, the constructor assignments and the unbind
 * nulling must stay in step.
 */
package com.vr.deer.controller.footprint;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class FootprintFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. unbind sets it to null, and that is how a repeated unbind is
   * detected.
   */
  private FootprintFragment target;

  /**
   * source is the root of the fragment's inflated layout, and each lookup searches it by id. The
   * quoted field name is used only in the error raised when a view is absent or has the wrong
   * type.
   */
  public FootprintFragment_ViewBinding(FootprintFragment target, View source) {
    this.target = target;

    target.mBtnViewPremium = Utils.findRequiredViewAsType(source, R.id.btn_premium_view, "field 'mBtnViewPremium'", Button.class);
    target.mtvAccountUpgradeTitle = Utils.findRequiredViewAsType(source, R.id.account_upgrade_title, "field 'mtvAccountUpgradeTitle'", TextView.class);
    target.mRecyclerViewFlag = Utils.findRequiredViewAsType(source, R.id.account_flag_recyclerview, "field 'mRecyclerViewFlag'", RecyclerView.class);
    target.mtvNoFlag = Utils.findRequiredViewAsType(source, R.id.no_flag_history, "field 'mtvNoFlag'", TextView.class);
    target.mtvInviteSuccessCount = Utils.findRequiredViewAsType(source, R.id.invite_success_count, "field 'mtvInviteSuccessCount'", TextView.class);
    target.mtvChosenCount = Utils.findRequiredViewAsType(source, R.id.chosen_count, "field 'mtvChosenCount'", TextView.class);
    target.mtvFlagTimes = Utils.findRequiredViewAsType(source, R.id.flag_times, "field 'mtvFlagTimes'", TextView.class);
    target.mtvKeywordViolate = Utils.findRequiredViewAsType(source, R.id.keyword_violation, "field 'mtvKeywordViolate'", TextView.class);
    target.mtvTotalConversation = Utils.findRequiredViewAsType(source, R.id.total_conversation, "field 'mtvTotalConversation'", TextView.class);
    // These three are bound as Switch and the gender and category entries below as RelativeLayout,
    // ImageView or LinearLayout, so the layout must declare those classes or their subclasses.
    target.mSwitchLocation = Utils.findRequiredViewAsType(source, R.id.switch_location, "field 'mSwitchLocation'", Switch.class);
    target.mSwitchGender = Utils.findRequiredViewAsType(source, R.id.switch_gender, "field 'mSwitchGender'", Switch.class);
    target.mSwitchCategory = Utils.findRequiredViewAsType(source, R.id.switch_category, "field 'mSwitchCategory'", Switch.class);
    target.mBtnFemale = Utils.findRequiredViewAsType(source, R.id.btn_gender_female, "field 'mBtnFemale'", RelativeLayout.class);
    target.mBtnMale = Utils.findRequiredViewAsType(source, R.id.btn_gender_male, "field 'mBtnMale'", RelativeLayout.class);
    target.mImgFemale = Utils.findRequiredViewAsType(source, R.id.gender_female_selector, "field 'mImgFemale'", ImageView.class);
    target.mImgMale = Utils.findRequiredViewAsType(source, R.id.gender_male_selector, "field 'mImgMale'", ImageView.class);
    target.mGenderRoot = Utils.findRequiredViewAsType(source, R.id.gender_selection_root, "field 'mGenderRoot'", LinearLayout.class);
    target.mCatRoot = Utils.findRequiredViewAsType(source, R.id.category_root, "field 'mCatRoot'", LinearLayout.class);
    target.mBtnTravel = Utils.findRequiredViewAsType(source, R.id.btn_cat_travel, "field 'mBtnTravel'", RelativeLayout.class);
    target.mBtnPet = Utils.findRequiredViewAsType(source, R.id.btn_cat_pet, "field 'mBtnPet'", RelativeLayout.class);
    target.mBtnMusic = Utils.findRequiredViewAsType(source, R.id.btn_cat_music, "field 'mBtnMusic'", RelativeLayout.class);
    target.mBtnSport = Utils.findRequiredViewAsType(source, R.id.btn_cat_sport, "field 'mBtnSport'", RelativeLayout.class);
    target.mBtnHeart = Utils.findRequiredViewAsType(source, R.id.btn_cat_heart, "field 'mBtnHeart'", RelativeLayout.class);
    target.mViewBtnLayout = Utils.findRequiredViewAsType(source, R.id.iap_btn_view_set, "field 'mViewBtnLayout'", RelativeLayout.class);
    target.mtvExpiryDate = Utils.findRequiredViewAsType(source, R.id.iap_expiry_date, "field 'mtvExpiryDate'", TextView.class);
    target.mExpiryDateLayout = Utils.findRequiredViewAsType(source, R.id.iap_expiry_date_set, "field 'mExpiryDateLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FootprintFragment target = this.target;
    // On a second call the field is already null, so this throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the view fields so that the binding no longer holds the fragment.
    this.target = null;

    // After this, every bound field reads null, so fragment code touching these views after unbind
    // must check for null first.
    target.mBtnViewPremium = null;
    target.mtvAccountUpgradeTitle = null;
    target.mRecyclerViewFlag = null;
    target.mtvNoFlag = null;
    target.mtvInviteSuccessCount = null;
    target.mtvChosenCount = null;
    target.mtvFlagTimes = null;
    target.mtvKeywordViolate = null;
    target.mtvTotalConversation = null;
    target.mSwitchLocation = null;
    target.mSwitchGender = null;
    target.mSwitchCategory = null;
    target.mBtnFemale = null;
    target.mBtnMale = null;
    target.mImgFemale = null;
    target.mImgMale = null;
    target.mGenderRoot = null;
    target.mCatRoot = null;
    target.mBtnTravel = null;
    target.mBtnPet = null;
    target.mBtnMusic = null;
    target.mBtnSport = null;
    target.mBtnHeart = null;
    target.mViewBtnLayout = null;
    target.mtvExpiryDate = null;
    target.mExpiryDateLayout = null;
  }
}
