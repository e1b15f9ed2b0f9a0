/*
 * Runs as a foreground service that the screens bind to, so the phone-to-phone link stays up while
 * screens come and go. onCreate opens the UDP stream and broadcast sockets, starts a broadcast
 * once a second of this phone's mode, IP and bought flag, and connects billing. onDestroy undoes
 * each of these. Stream datagrams are handled by the mode set in setTypeOutData: passed on raw in
 * mode 1, joined, parsed and decoded in mode 2, and dropped in mode 0. Billing and the free-time
 * counter report through static fields and the three callbacks, which the screens set after
 * binding.
 */
package com.solvolor.babymonitor;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// The hub the screens bind to: UDP stream and broadcast, billing and the free-time timer
public class BackgroundService extends Service implements UdpTransport.UdpCallbackInterface,
        UdpBroadcast.CallBackUdpBroadcast, BillingClientStateListener, SkuDetailsResponseListener,
        PurchasesResponseListener, PurchasesUpdatedListener {

    private static final String CHANNEL_ID = "background_service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period in milliseconds, also used as the first delay, so the first broadcast goes out one
     * second after creation.
     */
    private static final int BROADCAST_PERIOD = 1000;

    // true while the monitor's mode is set (setTypeOutData(2))
    public static boolean runParentActivity = false;

    /**
     * Store details keyed by SKU, null until the first successful details query. They are static,
     * so a screen can read them without binding, as BuyActivity does in onCreate.
     */
    private static Map<String, SkuDetails> purchases;
    /**
     * Set to true by checkPurchases once a purchase of the forever SKU is seen in the PURCHASED
     * state; nothing in this class sets it back to false.
     */
    private static boolean purchased = false;
    /**
     * The other phone's bought flag, taken from the latest broadcast received.
     */
    private static boolean appBuySecondDevice = false;

    private final LocalBinder binder = new LocalBinder();
    private final NetworkProtocolParsing networkProtocolParsing = new NetworkProtocolParsing();
    private final NetworkDataManage networkDataManage = new NetworkDataManage();
    private UdpTransport udpTransport;
    private UdpBroadcast udpBroadcast;
    private UserWiFi userWiFi;
    private AudioDecoder audioDecoder;
    private BillingClient billingClient;
    private Timer timerBroadcast;
    private Timer timerUser;
    /**
     * Either 0 (menu), 1 (camera) or 2 (monitor); read both by the broadcast timer thread and by
     * the datagram callback.
     */
    private int typeOutData = 0;

    /**
     * Each callback holds one listener. Setting a new one replaces the old, and with null the
     * events are dropped.
     */
    private ServiceCallback udpCallback;
    private ServiceBillingCallback billingCallback;
    private ServiceTimerCallback timerCallback;

    interface ServiceCallback {
        void udpReceive(byte[] data, int length);

        void udpReceive(NetworkProtocol dataIn);

        void udpBroadcastReceive(BroadcastConnectStruct data, String ip);
    }

    interface ServiceBillingCallback {
        void billingPurchasesComplete(boolean status);

        void billingPurchasesAvailable(Map<String, SkuDetails> skuDetailsMap);
    }

    interface ServiceTimerCallback {
        void tOut();

        void tRest(int rest);
    }

    public class LocalBinder extends Binder {
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist from Android 8 on; older versions take the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Running in the foreground makes the system far less likely to stop the service, and its
        // sockets and timers, while no screen is visible.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_midle_circle_clear)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .build());

        userWiFi = new UserWiFi(this);

        udpTransport = new UdpTransport();
        // The callback is registered before start, so the service is already the receiver when the
        // socket opens.
        udpTransport.registerCallBack(this);
        udpTransport.start(MainActivity.UDP_PORT_STREAM);

        udpBroadcast = new UdpBroadcast();
        udpBroadcast.registerCallback(this);
        udpBroadcast.start(MainActivity.UDP_PORT_BROADCAST);

        timerBroadcast = new Timer();
        timerBroadcast.schedule(new TimerTask() {
            @Override
            public void run() {
                // connectData is refreshed on every tick, so a mode change or a new Wi-Fi address
                // goes out in the next broadcast, at most a second later.
                udpBroadcast.connectData.mode = typeOutData;
                udpBroadcast.connectData.ip = userWiFi.getWiFiIpAddress();
                udpBroadcast.connectData.buy = isPurchased();
                udpBroadcast.send(BackgroundService.this, udpBroadcast.serialise(udpBroadcast.connectData));
            }
        }, BROADCAST_PERIOD, BROADCAST_PERIOD);

        // The service is its own listener, so setup results arrive in onBillingSetupFinished and
        // purchase results in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it. It lives while screens keep
        // it bound with BIND_AUTO_CREATE.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timers are stopped before the sockets close, so no tick runs against a closed socket.
        stopUserTimer();
        timerBroadcast.cancel();
        udpBroadcast.close();
        udpTransport.release();
        userWiFi.stop();
        // Mode 0 stops the audio decoder threads and clears runParentActivity.
        setTypeOutData(0);
        billingClient.endConnection();
    }

    public void setOnUdpCallback(ServiceCallback callback) {
        udpCallback = callback;
    }

    public void setOnBillingCallback(ServiceBillingCallback callback) {
        billingCallback = callback;
    }

    public void setOnTimerCallback(ServiceTimerCallback callback) {
        timerCallback = callback;
    }

    // mode of the bound screen: 0 menu, 1 camera, 2 monitor (plays the received audio)
    public void setTypeOutData(int type) {
        typeOutData = type;
        runParentActivity = type == 2;
        // Only moves into and out of mode 2 touch the decoder. For example, 0→2 creates and
        // initialises it, 2→2 keeps the running one, and 2→1 stops its threads and drops it.
        if (type == 2 && audioDecoder == null) {
            audioDecoder = new AudioDecoder();
            audioDecoder.initialize();
        } else if (type != 2 && audioDecoder != null) {
            audioDecoder.stopThreads();
            audioDecoder = null;
        }
    }

    public void udpSend(byte[] data, int length, String ip) {
        udpTransport.send(data, length, ip);
    }

    // the screens report their link state; nothing in the service needs it
    public void putConnect(boolean connect) {
    }

    @Override
    public void UdpDataReceiveCallBack(byte[] data, int len) {
        // With no listener set, every datagram is dropped, including in mode 2, where it would
        // otherwise be decoded.
        if (udpCallback == null) return;
        if (typeOutData == 1) {
            udpCallback.udpReceive(data, len);
        } else if (typeOutData == 2) {
            // The join returns null until every block of a frame is in. For a frame cut into three
            // blocks, the first two calls give nothing and the third gives the whole packet.
            byte[] packet = networkDataManage.join.add(data, len);
            NetworkProtocol np = packet == null ? null : networkProtocolParsing.deserialize(packet);
            if (np != null) {
                // The audio frames go to AudioDecoder's static decode before the screen gets the
                // packet.
                AudioDecoder.decode(np.audio);
                udpCallback.udpReceive(np);
            }
        }
    }

    @Override
    public void udpBroadcastReceive(BroadcastConnectStruct connectCode, String ip) {
        if (connectCode == null) return;
        // Records the other phone's bought flag, which getAppBuySecondDevice reports.
        appBuySecondDevice = connectCode.buy;
        if (udpCallback != null) udpCallback.udpBroadcastReceive(connectCode, ip);
    }

    public static boolean getAppBuySecondDevice() {
        return appBuySecondDevice;
    }

    // free time: each second one used second more for today, as MainActivity.getRestTime reads it
    public void startUserTimer() {
        // Restarting cancels any running timer, so calling this twice never leaves two timers
        // counting.
        stopUserTimer();
        timerUser = new Timer();
        timerUser.schedule(new TimerTask() {
            @Override
            public void run() {
                SharedPreferences sPref = getSharedPreferences("s_timer", MODE_PRIVATE);
                // Day of the year serves as the day key, and the stored count carries on only
                // while s_day matches it. Example: with s_day 120 and time_rest 300, a tick on day
                // 120 writes 301, while a tick on day 121 restarts the count and writes 1.
                int today = Integer.parseInt(new SimpleDateFormat("D", Locale.US).format(new Date()));
                int used = sPref.getInt("s_day", 0) == today ? sPref.getInt("time_rest", 0) : 0;
                sPref.edit().putInt("s_day", today).putInt("time_rest", used + 1).apply();

                int rest = MainActivity.getRestTime(BackgroundService.this);
                // The callbacks run on the Timer's own thread, not the main thread.
                if (rest > 0) {
                    if (timerCallback != null) timerCallback.tRest(rest);
                } else {
                    // Cancelling from inside run stops this same timer; the current run still
                    // finishes and calls tOut once.
                    stopUserTimer();
                    if (timerCallback != null) timerCallback.tOut();
                }
            }
        }, 1000, 1000);
    }

    public void stopUserTimer() {
        if (timerUser != null) {
            timerUser.cancel();
            timerUser = null;
        }
    }

    // Google Play Billing

    public static Map<String, SkuDetails> getPurchases() {
        return purchases;
    }

    public static boolean isPurchased() {
        return purchased;
    }

    public void buy(Activity activity) {
        // Until store details have arrived, or if the query failed, the call does nothing.
        if (purchases == null) return;
        SkuDetails skuDetails = purchases.get(getString(R.string.sku_forever));
        if (skuDetails != null)
            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On any other result nothing is queried, so purchases stays null and purchased keeps its
        // value.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(getString(R.string.sku_forever)))
                .setType(BillingClient.SkuType.INAPP).build(), this);
        // Restores the bought state from earlier purchases each time the service connects, apart
        // from any purchase flow.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) return;
        Map<String, SkuDetails> map = new HashMap<>();
        // Keyed by SKU so that buy and BuyActivity can look up the forever item by its string
        // resource.
        for (SkuDetails skuDetails : list) map.put(skuDetails.getSku(), skuDetails);
        purchases = map;
        if (billingCallback != null) billingCallback.billingPurchasesAvailable(map);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) checkPurchases(list);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A cancelled or failed flow reports false. An OK update reports the purchased flag, which
        // may already be true from an earlier purchase.
        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null;
        if (ok) checkPurchases(list);
        if (billingCallback != null) billingCallback.billingPurchasesComplete(ok && purchased);
    }

    private void checkPurchases(List<Purchase> list) {
        for (Purchase purchase : list) {
            // Other SKUs and purchases not yet in the PURCHASED state are passed over.
            if (purchase.getSkus().contains(getString(R.string.sku_forever))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased = true;
                // Purchases not yet acknowledged are acknowledged here; the result of that call is
                // ignored.
                if (!purchase.isAcknowledged())
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult -> { });
            }
        }
    }
}
