/*
 * Binds the five views of the SMS verification screen into the activity's fields by id;
 * findRequiredViewAsType fails fast when a view is missing or has another type. The one-argument
 * constructor searches the window's decor view, and unbind clears the fields and may run only
 * once.
 */
package com.vr.deer.controller.smsReg;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class SmsVerifyActivity_ViewBinding implements Unbinder {
    private SmsVerifyActivity target;

    public SmsVerifyActivity_ViewBinding(SmsVerifyActivity target)
    {
        // The decor view is the root of the whole window, so every view set through setContentView
        // is found under it.
        this(target, target.getWindow().getDecorView());
    }

    public SmsVerifyActivity_ViewBinding(SmsVerifyActivity target, View source)
    {
        this.target = target;

        target.mBtnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'mBtnBack'", ImageView.class);
        target.mtvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_phone_num, "field 'mtvPhoneNumber'", TextView.class);
        target.mEtvVerificationCode = Utils.findRequiredViewAsType(source, R.id.etv_verification_code, "field 'mEtvVerificationCode'", EditText.class);
        target.mBtnConfirm = Utils.findRequiredViewAsType(source, R.id.sms_confirm_btn, "field 'mBtnConfirm'", Button.class);
        target.mtvCantReceive = Utils.findRequiredViewAsType(source, R.id.sms_cant_receive, "field 'mtvCantReceive'", TextView.class);
    }

    @Override
    public void unbind()
    {
        SmsVerifyActivity target = this.target;
        // A second unbind finds target already null and throws, so unbinding twice fails loudly
        // instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBtnBack = null;
        target.mtvPhoneNumber = null;
        target.mEtvVerificationCode = null;
        target.mBtnConfirm = null;
        target.mtvCantReceive = null;
    }
}
