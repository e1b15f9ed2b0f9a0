/*
 * Screen that shows the price of the full version and starts the store's purchase flow. A price
 * cached by the service is shown at once. After binding, a billing callback updates the price when
 * details arrive and closes the screen once the purchase succeeds. Clicking the button asks the
 * bound service to launch the flow, and does nothing before the bind completes.
 */
package com.solvolor.babymonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

// Shows the price of the full version and starts the store's purchase flow
public class BuyActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView textPrice;
    private BackgroundService service;
    private final BillingCallback billingCallback = new BillingCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        textPrice = findViewById(R.id.textBuyPrice);
        findViewById(R.id.btnBuy).setOnClickListener(this);
        // Shows the price at once when the service already loaded store details, without waiting
        // for the bind.
        if (BackgroundService.getPurchases() != null) setPrice(BackgroundService.getPurchases());
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, BackgroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (service != null) {
            // service is set only in onServiceConnected, so unbinding is skipped when the
            // connection never came up.
            unbindService(serviceConnection);
            service = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (service != null) service.buy(this);
    }

    private void setPrice(final Map<String, SkuDetails> skuDetailsMap) {
        final SkuDetails skuDetails = skuDetailsMap.get(getString(R.string.sku_forever));
        if (skuDetails != null) {
            // setPrice is called from onCreate and from the billing callback, and posting to the
            // UI thread lets either update the view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textPrice.setText(skuDetails.getPrice());
                }
            });
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            service = ((BackgroundService.LocalBinder) iBinder).getService();
            service.setOnBillingCallback(billingCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    private class BillingCallback implements BackgroundService.ServiceBillingCallback {
        @Override
        public void billingPurchasesComplete(boolean status) {
            // Only a successful purchase closes the screen; a cancelled or failed flow leaves it
            // open to try again.
            if (status) finish();
        }

        @Override
        public void billingPurchasesAvailable(Map<String, SkuDetails> skuDetailsMap) {
            setPrice(skuDetailsMap);
        }
    }
}
