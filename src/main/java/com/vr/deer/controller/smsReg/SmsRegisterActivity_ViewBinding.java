/*
 * Binds the register screen's four view fields by id: phone input, dial code input, send button
 * and back button. It nulls them again on unbind. The one-argument constructor looks them up under
 * the activity's window decor view, so the content view must already be set. A missing id or a
 * wrong view type fails at bind time.
 */
package com.vr.deer.controller.smsReg;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class SmsRegisterActivity_ViewBinding implements Unbinder {
  private SmsRegisterActivity target;

  public SmsRegisterActivity_ViewBinding(SmsRegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SmsRegisterActivity_ViewBinding(SmsRegisterActivity target, View source) {
    this.target = target;

    target.etvPhoneNo = Utils.findRequiredViewAsType(source, R.id.phone_no_input, "field 'etvPhoneNo'", EditText.class);
    target.etvDialCode = Utils.findRequiredViewAsType(source, R.id.dial_code, "field 'etvDialCode'", EditText.class);
    target.btnSmsRequest = Utils.findRequiredViewAsType(source, R.id.btn_sms_request, "field 'btnSmsRequest'", Button.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", ImageView.class);
  }

  @Override
  public void unbind() {
    SmsRegisterActivity target = this.target;
    // Bindings can be cleared only once. A repeated call throws rather than touching the target
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etvPhoneNo = null;
    target.etvDialCode = null;
    target.btnSmsRequest = null;
    target.btnBack = null;
  }
}
