/*
 * Tests purchases by calling BackgroundService's billing callbacks directly with built
 * BillingResult, Purchase and SkuDetails objects. The first test feeds answers that must leave the
 * app unpaid and checks that BuyActivity stays open with its waiting text. The second shows the
 * price from the SKU details on the main screen and in BuyActivity, runs the billing flow, then
 * delivers a completed purchase. After that, isPurchased is true and BuyActivity closes.
 */
package com.solvolor.babymonitor;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;

// Job 7. The store here answers "unavailable"; the test hands in the store's answers. b_ buys: it runs last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    private ServiceController<BackgroundService> service;

    @After
    public void tearDown() throws Exception {
        Start.stop(service);
    }

    /**
     * Only the response code is set; no debug message.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    // the store's JSON: purchaseState 0 purchased, 4 pending
    static List<Purchase> purchase(String sku, int state) throws Exception {
        // A single purchase with a fixed token; only the product id and the state vary between
        // calls.
        return Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\"}", ""));
    }

    static List<SkuDetails> sku() throws Exception {
        return Collections.singletonList(new SkuDetails("{\"productId\":\"sku_forever\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
    }

    // unpaid without the store's answer, with a failed one, another product or a pending purchase; no setting pays
    @Test
    public void a_unpaidUnlessBought() throws Exception {
        // A PURCHASES_BUY flag stored before the service starts must not count as a purchase.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSettings.SETTINGS, 0).edit()
                .putBoolean(UserSettings.PURCHASES_BUY, true).commit();
        service = Start.device();
        BackgroundService s = service.get();
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // Buy is pressed before any SKU details have arrived.
        buy.findViewById(R.id.btnBuy).performClick();
        // SKU details under an error code are ignored, so the price keeps the waiting text.
        s.onSkuDetailsResponse(result(ERROR), sku());
        s.onQueryPurchasesResponse(result(ERROR), purchase("sku_forever", 0));
        s.onPurchasesUpdated(result(USER_CANCELED), purchase("sku_forever", 0));
        s.onPurchasesUpdated(result(OK), purchase("sku_other", 0));
        s.onPurchasesUpdated(result(OK), purchase("sku_forever", 4));
        s.onPurchasesUpdated(result(OK), null);
        // getPurchases stays null: none of these answers was recorded.
        assertNull(BackgroundService.getPurchases());
        assertEquals(buy.getString(R.string.buy_price_wait), ((TextView) buy.findViewById(R.id.textBuyPrice)).getText());
        assertFalse(buy.isFinishing());
        assertFalse(BackgroundService.isPurchased());
    }

    @Test
    public void b_buyFromMainScreen() throws Exception {
        service = Start.device();
        BackgroundService s = service.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        s.onSkuDetailsResponse(result(OK), sku());
        // The main screen's buy text joins "Buy" and the price with CRLF.
        assertEquals("Buy\r\n$1.99", ((TextView) main.findViewById(R.id.textBuyActivity)).getText().toString());

        main.findViewById(R.id.btnBuyActivity).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), intent.getComponent().getClassName());
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        assertEquals("$1.99", ((TextView) buy.findViewById(R.id.textBuyPrice)).getText().toString());
        // the billing flow, store unavailable: its result reaches BuyActivity, nothing is bought
        buy.findViewById(R.id.btnBuy).performClick();
        // Idles the main looper so the flow's outcome is handled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buy.isFinishing());
        assertFalse(BackgroundService.isPurchased());
        // the store's answer to a purchase
        s.onPurchasesUpdated(result(OK), purchase("sku_forever", 0));
        // With the buy screen open, a completed sku_forever purchase both marks the app paid and
        // closes that screen.
        assertTrue(BackgroundService.isPurchased());
        assertTrue(buy.isFinishing());
    }
}
