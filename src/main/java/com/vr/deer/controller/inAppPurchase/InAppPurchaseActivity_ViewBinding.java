/*
 * Binds InAppPurchaseActivity's six view fields by id and clears them on unbind. The one-argument
 * constructor searches the activity's window decor view, so it must run after setContentView,
 * while the two-argument form searches any given root. Each lookup fails if its id is absent or
 * the view has another type.
 */
package com.vr.deer.controller.inAppPurchase;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synnapps.carouselview.CarouselView;
import com.vr.deer.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class InAppPurchaseActivity_ViewBinding implements Unbinder {
    private InAppPurchaseActivity target;

    public InAppPurchaseActivity_ViewBinding(InAppPurchaseActivity target) {
        // Uses the whole window as the search root, so ids anywhere in the content view are found.
        this(target, target.getWindow().getDecorView());
    }

    public InAppPurchaseActivity_ViewBinding(InAppPurchaseActivity target, View source) {
        this.target = target;

        target.mBtnBuyIap = Utils.findRequiredViewAsType(source, R.id.iap_btn_buy, "field 'mBtnBuyIap'", Button.class);
        target.mIapLoadingProgress = Utils.findRequiredViewAsType(source, R.id.iap_buy_loading, "field 'mIapLoadingProgress'", MaterialProgressBar.class);
        target.carouselView = Utils.findRequiredViewAsType(source, R.id.carouselView, "field 'carouselView'", CarouselView.class);
        target.btnNoThanks =Utils.findRequiredViewAsType(source, R.id.btn_no_thanks, "field 'btnNoThanks'", TextView.class);
        target.tvIapPrice = Utils.findRequiredViewAsType(source, R.id.iap_price, "field 'tvIapPrice'", TextView.class);
        target.tvDescliamer = Utils.findRequiredViewAsType(source, R.id.terms_desc, "field 'tvDescliamer'", TextView.class);
    }

    @Override
    public void unbind() {
        InAppPurchaseActivity target = this.target;
        // On a second call target is already null, so this throws rather than nulling the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to its views, and any later access
        // reads null.
        target.mBtnBuyIap = null;
        target.mIapLoadingProgress = null;
        target.carouselView = null;
        target.btnNoThanks = null;
        target. tvIapPrice = null;
        target.tvDescliamer = null;
    }
}
