/*
 * Tests the subscription purchase screen against a test server. The test first checks the price
 * and the error shown when the buy button yields no paid purchase. It then hands a purchase to the
 * screen's store listener, which the server refuses. While the server's answer is pending, the buy
 * button is disabled and back is ignored. Confirming the refusal dialog finishes the screen, opens
 * settings and leaves the server's answer stored as the latest transaction.
 */
package com.vr.deer.controller.inAppPurchase;

import static com.vr.deer.TestSupport.alertText;
import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.android.billingclient.api.Purchase;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.setting.SettingActivity;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Buying the subscription, unpaid in the store, and paid but refused by the server. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void unpaidPurchaseShowsTheErrorAndARefusedPaymentLeadsToSettings() throws Exception {
        signIn(newUser("buyer"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppPurchaseActivity.class)
                .putExtra("transit_from", "footprint");
        InAppPurchaseActivity iap = Robolectric.buildActivity(InAppPurchaseActivity.class, intent).setup().get();
        // Lets the price load before it is read.
        idle();
        assertEquals("US$0.99", ((TextView) iap.findViewById(R.id.iap_price)).getText().toString());

        iap.findViewById(R.id.iap_btn_buy).performClick();
        idle();
        // The buy attempt shows the subscription error text, formatted with 4.
        assertEquals(String.format(iap.getString(R.string.iap_subs_error), 4), alertText(iap));

        // paid in the store (the store's answer, handed to the app's listener), refused by the
        // server: back is blocked until the answer
        iap.onPurchasesUpdated(0, Collections.singletonList(new Purchase(
                "{\"productId\":\"" + InAppPurchaseActivity.IAP_MONTHLY + "\",\"purchaseToken\":\"token-1\"}", "")));
        // The buy button is disabled while the server is checking the purchase.
        assertFalse(iap.findViewById(R.id.iap_btn_buy).isEnabled());
        iap.onBackPressed();
        // Back is ignored until the server's answer arrives.
        assertFalse(iap.isFinishing());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        // The button is enabled again once the refusal dialog is showing.
        assertTrue(iap.findViewById(R.id.iap_btn_buy).isEnabled());
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        // Confirming the dialog finishes the purchase screen and starts the settings screen.
        assertTrue(iap.isFinishing());
        assertEquals(SettingActivity.class.getName(), shadowOf(iap).getNextStartedActivity().getComponent().getClassName());
        // The server's refusal is stored in preferences as the latest transaction.
        assertEquals("{\"is_valid\":false}", iap.getSharedPreferences("heymandi", Context.MODE_PRIVATE)
                .getString("latestTransaction", null));
    }
}
