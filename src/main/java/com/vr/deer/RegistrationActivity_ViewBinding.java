/*
 * Connects RegistrationActivity's five view fields to views in a layout and clears them again. The
 * one-argument constructor looks them up in the activity's decor view. Each lookup requires the
 * view to exist with the stated type, and the quoted field name is used in the error when it does
 * not. unbind nulls the fields and the stored target.
 */
package com.vr.deer;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synnapps.carouselview.CarouselView;

public class RegistrationActivity_ViewBinding implements Unbinder {
    private RegistrationActivity target;

    public RegistrationActivity_ViewBinding(RegistrationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public RegistrationActivity_ViewBinding(RegistrationActivity target, View source) {
        this.target = target;

        target.carouselView = Utils.findRequiredViewAsType(source, R.id.carouselView, "field 'carouselView'", CarouselView.class);
        target.btnRegistrationFb = Utils.findRequiredViewAsType(source, R.id.btn_registration_fb_login, "field 'btnRegistrationFb'", RelativeLayout.class);
        target.btnRegistrationSms = Utils.findRequiredViewAsType(source, R.id.btn_registration_sms_login, "field 'btnRegistrationSms'", Button.class);
        target.tvFbLogin = Utils.findRequiredViewAsType(source, R.id.facebook_login_textview, "field 'tvFbLogin'", TextView.class);
        target.mtvRegistrationPrivacy = Utils.findRequiredViewAsType(source, R.id.registration_privacy, "field 'mtvRegistrationPrivacy'", TextView.class);
    }

    @Override
    public void unbind() {
        RegistrationActivity target = this.target;
        // A null target marks the bindings as already cleared, so a second unbind call throws
        // instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.carouselView = null;
        target.btnRegistrationFb = null;
        target.btnRegistrationSms = null;
        target.tvFbLogin = null;
        target.mtvRegistrationPrivacy = null;
    }
}
