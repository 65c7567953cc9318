/*
 * Binds the settings activity's views: the constructor looks up each view by id and expected type
 * under a root view and writes it into the matching field of SettingActivity, and unbind clears
 * those fields again. Lookups are required, so a missing view or one of the wrong type fails
 * during construction instead of leaving a field null.
 */
package com.vr.deer.controller.setting;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // With no root given, the whole window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The quoted field names are used only in the error message if a lookup fails.
   */
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.setting_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSwitchNoti = Utils.findRequiredViewAsType(source, R.id.noti_switch, "field 'mSwitchNoti'", Switch.class);
    target.mSwitchViolateWord = Utils.findRequiredViewAsType(source, R.id.violate_word_switch, "field 'mSwitchViolateWord'", Switch.class);
    target.mtvIgnoreList = Utils.findRequiredViewAsType(source, R.id.pref_clear_ignore_list, "field 'mtvIgnoreList'", TextView.class);
    target.mtvRestoreIap = Utils.findRequiredViewAsType(source, R.id.pref_restore_iap, "field 'mtvRestoreIap'", TextView.class);
    target.mtvPrefIapTitle = Utils.findRequiredViewAsType(source, R.id.pref_iap_title, "field 'mtvPrefIapTitle'", TextView.class);
    target.cardIap = Utils.findRequiredViewAsType(source, R.id.iap_card, "field 'cardIap'", CardView.class);
    target.mtvFb = Utils.findRequiredViewAsType(source, R.id.pref_fb, "field 'mtvFb'", TextView.class);
    target.mtvReport = Utils.findRequiredViewAsType(source, R.id.pref_report, "field 'mtvReport'", TextView.class);
    target.mtvFaq = Utils.findRequiredViewAsType(source, R.id.pref_faq, "field 'mtvFaq'", TextView.class);
    target.mRestoreMaterialProgressBar = Utils.findRequiredViewAsType(source, R.id.restore_loading_bar, "field 'mRestoreMaterialProgressBar'", MaterialProgressBar.class);
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mSwitchNoti = null;
    target.mSwitchViolateWord = null;
    target.mtvIgnoreList = null;
    target.mtvRestoreIap = null;
    target.mtvPrefIapTitle = null;
    target.cardIap = null;
    target.mtvFb = null;
    target.mtvReport = null;
    target.mtvFaq = null;
    target.mRestoreMaterialProgressBar = null;
  }
}
