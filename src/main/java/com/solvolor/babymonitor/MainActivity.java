/*
 * Runs the app's start screen: it starts and binds the background service, tracks Wi-Fi state,
 * animates a night-sky backdrop and sends the user on to the camera or monitor screen. A tap on
 * either button sets activityRunType and starts a chain of checks, camera permission first and
 * then microphone. The last step opens CameraActivity or RemoteCameraActivity, but only when
 * UserWiFi has reported Wi-Fi both enabled and connected. The monitor path is gated by the daily
 * free time from getRestTime, the purchase state held by BackgroundService and the peer's
 * broadcast, and otherwise falls back to a purchase prompt. Peer broadcasts arrive through the
 * bound service, are kept in the static udpBroadcastInfo that is passed to the next screen, and
 * make the matching button pulse. Several java.util.Timer instances drive the update check, the
 * star animation and the pulsing; each posts its view changes to the UI thread and is cancelled in
 * onStop or onDestroy.
 */
package com.solvolor.babymonitor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks for its five buttons, the Wi-Fi callbacks from UserWiFi and the answer of the
 * purchase alert.
 */
public class MainActivity extends AppCompatActivity
		implements View.OnClickListener, UserWiFi.CallBackWiFi, Alert.Callback
{
	private static final String TAG = "MainActivity";

	public static final boolean debug = false;

	public static final int TIME_BUTTON_HIDE = 10000;
    public static final int TIME_SMART_MODE_TRANSMIT_ENABLE = 15000;

	public static final int UDP_PORT_STREAM    = 10018;
	public static final int UDP_PORT_BROADCAST = 10019;

	public static final String KEY_WORD_CONNECT = "CONN:";

	public static final String VIDEO_FORMAT  = "video/avc";

	public static final int WIDTH  = 1280;
	public static final int HEIGHT = 720;
	public static final int FPS    = 15;
	public static final int BARCODE_SIZE = 400;

	public static final int CONNECT_TIMEOUT = 6000;
    public static final int CONNECT_ADS_TIMEOUT = 3000;

    public static final int VIDEO_BITRATE = 1500000;
	public static final int GRAPH_SPEED = 5;
	public static final int CONTROL_PERIOD_UPDATE = 2000;
	public static final int REMOTE_CONTROL_PERIOD_UPDATE = 60;

	public static final int RATINGS_COUNT_REQUEST = 10;
	public static final int RATINGS_COUNT_REQUEST_REPEAT = 20;

	public static final int BATTERY_LOW_LEVEL  = 20;

	// QR парамтеры
	public static final int QR_CODE_COLOR_A    = 0xFFFFFFFF;
	public static final int QR_CODE_COLOR_B    = 0xFF000000;

	public static final int PERIOD_SEND_SMART_MODE = 3000;
	public static final int SOUND_DISCONNECT_INTERVAL = 10000; //10с
	public static final int BLINK_DISCONNECT_INTERVAL = 1000;

	// Порог SmartMode
	public static final int SMART_MODE_SENSE_VOLUME = 50;

    // Роли на сервисе
    public static final int ROLE_CHILDREN = 0;
    public static final int ROLE_PARENT   = 1;

	/**
	 * Last broadcast heard from the other device. It is static, so it outlives this activity
	 * instance; it starts as an empty struct and each udpBroadcastReceive replaces it whole,
	 * possibly with null. onClick and onRestart read its buy flag, and it travels as the
	 * BROADCAST_INFO extra.
	 */
	private static BroadcastConnectStruct udpBroadcastInfo = new BroadcastConnectStruct();

    // Таймер проверки обновлений
	private Timer timerCheckUpdate;
	/**
	 * Milliseconds between update checks; the first check runs 500 ms after the timer starts.
	 */
	private static final int TIMER_CHECK_UPDATE_PERIOD = 1000;

	/**
	 * Stays 0 if the package lookup in onCreate fails, and then any positive latest version shows
	 * the update button.
	 */
	private int appCurrentVersion = 0;

	private RelativeLayout mainRelativeLayout;

	private RelativeLayout rlCamera;
	private RelativeLayout rlMonitor;

	private ImageView imageViewMoon;
    /**
     * Twenty star views, filled in order in onCreate; the animation pairs Star objects with them
     * by the same index.
     */
    private ImageView imageViewStars[] =  new ImageView[20];
    private Timer timerTransfusion;

    private Timer timerIndicatorButton;

	private RelativeLayout btnBuy;
	private RelativeLayout btnUpdate;
	private TextView textBuy;
	private TextView textViewTimeRest;

	private ImageView btnCamera;
    private ImageView btnMonitor;
	private ImageView btnTraining;

	private Alert mAlert;

    private BackgroundService service;
    private UserSettings userSettings;

    /**
     * Created once and handed to the service again on every bind.
     */
    private final BillingCallback billingCallback = new BillingCallback();
    private final UdpCallback udpCallback = new UdpCallback();

    /**
     * Static, so the last price from the billing callback survives recreation of the activity.
     */
    private static String mPrice = "";

	private final int PERMISSIONS_REQUEST_CAMERA = 100;
	private final int PERMISSIONS_REQUEST_RECORD = 101;
    /**
     * connectWifi and enabledWifi are set by the UserWiFi callbacks; both must be true before
     * either video screen opens.
     */
    private boolean connectWifi = false;
    private boolean enabledWifi = false;
    private int permissionStatus = 0;

    /**
     * True once bindService has succeeded and no unbind has followed; onStop tests it so that each
     * bind gets exactly one unbind.
     */
    private boolean bgServiceConnection = false;
    private UserWiFi userWiFi;

    private int activityRunType = 0;     // 0 пусто 1 - камера 2 - трансляция

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Sticky immersive mode plus keep-screen-on, so the display stays lit while this screen is
		// in front.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.main_background_color));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main_activity);

		// UserWiFi reports back through the three callBackWiFi methods below.
		userWiFi = new UserWiFi(this);
		userWiFi.registerCallBack(this);

		btnCamera = findViewById(R.id.btnCamera);
		btnMonitor = findViewById(R.id.btnMonitor);
		btnTraining = findViewById(R.id.btn_help);
		btnBuy = findViewById(R.id.btnBuyActivity);
		btnUpdate = findViewById(R.id.btnUpdate);
		textBuy = findViewById(R.id.textBuyActivity);
		textViewTimeRest = findViewById(R.id.textTimeRest);

		imageViewMoon = findViewById(R.id.imageViewMoon);
		rlCamera = findViewById(R.id.rlCamera);
		rlMonitor = findViewById(R.id.rlMonitor);

		imageViewStars[0] = findViewById(R.id.imageViewStart1);
		imageViewStars[1] = findViewById(R.id.imageViewStart2);
		imageViewStars[2] = findViewById(R.id.imageViewStart3);
		imageViewStars[3] = findViewById(R.id.imageViewStart4);
		imageViewStars[4] = findViewById(R.id.imageViewStart5);
		imageViewStars[5] = findViewById(R.id.imageViewStart6);
		imageViewStars[6] = findViewById(R.id.imageViewStart7);
		imageViewStars[7] = findViewById(R.id.imageViewStart8);
		imageViewStars[8] = findViewById(R.id.imageViewStart9);
		imageViewStars[9] = findViewById(R.id.imageViewStart10);
		imageViewStars[10] = findViewById(R.id.imageViewStart11);
		imageViewStars[11] = findViewById(R.id.imageViewStart12);
		imageViewStars[12] = findViewById(R.id.imageViewStart13);
		imageViewStars[13] = findViewById(R.id.imageViewStart14);
		imageViewStars[14] = findViewById(R.id.imageViewStart15);
		imageViewStars[15] = findViewById(R.id.imageViewStart16);
		imageViewStars[16] = findViewById(R.id.imageViewStart17);
		imageViewStars[17] = findViewById(R.id.imageViewStart18);
		imageViewStars[18] = findViewById(R.id.imageViewStart19);
		imageViewStars[19] = findViewById(R.id.imageViewStart20);

		mainRelativeLayout = findViewById(R.id.mainRelativeLayout);

		btnCamera.setOnClickListener(this);
        btnMonitor.setOnClickListener(this);
		btnTraining.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);

        userSettings = new UserSettings(this);

        // versionCode is compared once a second with UserSettings.appVersionLatest by the update
        // timer.
        try {
            appCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Запускаем фоновый сервис
        new Thread() {
            public void run() {
                // From Android 8 the service is started as a foreground service, and earlier
                // releases use startService. Starting it keeps it running apart from the bind made
                // in onResume; onDestroy stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), BackgroundService.class));
                } else {
					startService(new Intent(getApplicationContext(), BackgroundService.class));
                }
            }
        }.start();

        // The update check runs until onDestroy.
        runTimerCheckUpdate();

		// Purchase prompt for when the free monitor time is used up. The choice comes back through
		// onDialogResult, where 1 opens BuyActivity.
		mAlert = new Alert(this, getResources().getString(R.string.time_alert_head),
				getResources().getString(R.string.time_alert_text),
				getResources().getString(R.string.time_alert_yes),
				getResources().getString(R.string.time_alert_no));

		mAlert.OnSetCallback(this);

		// Один раз пускаем анимацию
		mainRelativeLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						// The listener removes itself so the animation starts only once, at the
						// first draw, when the layout has its real width and height, which the
						// animation task reads when it is built.
						mainRelativeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
						startTransfusionEffect(mainRelativeLayout);

						// Returning false cancels only this drawing pass; later frames draw with
						// the animation running.
						return false;
					}
				});

		// After the first launch gets this far, the stored first-run flag is switched off.
		if (UserSettings.firstRun)
			userSettings.set(UserSettings.FIRST_RUN, false);
	}

    /**
     * Can be called from any thread: the button text is set on the UI thread, with the price on a
     * second line under the buy label.
     */
    private void setPrice(final String price)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                textBuy.setText(getResources().getString(R.string.text_btn_buy) + "\r\n" + price);
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_help:
			{
				startActivity(new Intent(this, TrainingActivity.class));
				break;
			}
			case R.id.btnBuyActivity:
            {
                startActivity(new Intent(this, BuyActivity.class));
                break;
            }
            case R.id.btnUpdate:
            {
                goToAppPage(this);
                break;
            }
            case R.id.btnMonitor:
            {
                // With restrictions off, or with free time left, the permission chain starts at
                // once. Otherwise it also starts if a purchase is recorded, if paidVersion is
                // non-zero, or if the last peer broadcast has buy set, and only when none of these
                // holds does the purchase prompt appear. Example: restrictions on, 0 s left, not
                // purchased, paidVersion 0 and peer buy false shows the alert.
                if (UserSettings.enableRestriction)
                {
                    if (getRestTime(this) > 0)
                    {
                        // The run type must be set before the chain starts, because it decides
                        // which screen opens at the end, possibly after permission dialogs have
                        // returned.
                        activityRunType = 2;
                        getPermissionCamera();
                    }
                    else if (!BackgroundService.isPurchased())
                        if (UserSettings.paidVersion == 0)
                        {
                            if (udpBroadcastInfo != null)
                            {
                                if (udpBroadcastInfo.buy)
                                {
                                    activityRunType = 2;
                                    getPermissionCamera();
                                }
                                else
                                    mAlert.show();
                            }
                            else
                                mAlert.show();
                        }
                        else
                        {
                            activityRunType = 2;
                            getPermissionCamera();
                        }
                    else
                    {
                        activityRunType = 2;
                        getPermissionCamera();
                    }
                }
                else
                {
                    activityRunType = 2;
					getPermissionCamera();
                }

                break;
            }
            case R.id.btnCamera:
            {
                // The camera path has no time or purchase gate; only permissions and Wi-Fi are
                // checked.
                activityRunType = 1;
                getPermissionCamera();

				break;
            }
		}
	}

	private void runTimerCheckUpdate()
	{
		// Any earlier timer is stopped first, so repeated calls never leave two running. The task
		// itself only posts to the UI thread, which owns btnUpdate.
		stopTimerCheckUpdate();
        timerCheckUpdate = new Timer();

		timerCheckUpdate.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Shown only when the latest known version is strictly newer: current 12
						// and latest 13 shows it, while 13 and 13 hides it.
						if (appCurrentVersion < UserSettings.appVersionLatest)
							btnUpdate.setVisibility(View.VISIBLE);
						else
							btnUpdate.setVisibility(View.GONE);
					}
				});
			}
		}, 500, TIMER_CHECK_UPDATE_PERIOD);
	}

	private void stopTimerCheckUpdate()
	{
		if (timerCheckUpdate != null)
		{
			timerCheckUpdate.purge();
			timerCheckUpdate.cancel();
			timerCheckUpdate = null;
		}
	}

    /**
     * Static, so it needs only a Context. The activity is started from the application context,
     * which is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    public static void goToAppPage(Context context)
	{
		String appPackageName = context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			intent.setData(Uri.parse(context.getResources().getString(R.string.app_page_google_play) + appPackageName));
			context.getApplicationContext().startActivity(intent);
		}
		catch (ActivityNotFoundException anfe)
		{
			// Reached when no installed app handles the store address; the same package name is
			// appended to the web page address instead.
			intent.setData(Uri.parse(context.getResources().getString(R.string.app_page_browser) + appPackageName));
			context.getApplicationContext().startActivity(intent);
		}
	}

	// below Android 6 the permissions are granted at install, and checkSelfPermission says so
	private void getPermissionCamera()
	{
		// First step of the chain. If the camera is already granted it moves straight to
		// getPermissionAudio; otherwise it asks, and onRequestPermissionsResult resumes the chain.
		permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
		else
			getPermissionAudio();
	}

	private void getPermissionAudio()
	{
		permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSIONS_REQUEST_RECORD);
		else
		{
			// End of the chain. Run type 1 opens CameraActivity and 2 opens RemoteCameraActivity,
			// each carrying the peer broadcast, but only with Wi-Fi enabled and connected;
			// otherwise a toast is shown. Run type 0 does nothing.
			if (activityRunType == 1)
			{
				if (connectWifi && enabledWifi)
				{
					Intent intent = new Intent(this, CameraActivity.class);
					intent.putExtra("BROADCAST_INFO", udpBroadcastInfo);
					startActivity(intent);
				}
				else
					Toast.makeText(this, R.string.text_wifi_disabled, Toast.LENGTH_LONG).show();
			}
			else if (activityRunType == 2)
			{
				if (connectWifi && enabledWifi)
				{
					Intent intent = new Intent(this, RemoteCameraActivity.class);
					intent.putExtra("BROADCAST_INFO", udpBroadcastInfo);
					startActivity(intent);
				}
				else
					Toast.makeText(this, R.string.text_wifi_disabled, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request codes 100 and 101 tell the two dialogs apart. A grant resumes the chain at the
		// next step; a denial or an empty result array only shows a toast, and the chain stops
		// there.
		if (requestCode == PERMISSIONS_REQUEST_CAMERA)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					getPermissionAudio();
			}
			else
				Toast.makeText(this, R.string.permission_camera, Toast.LENGTH_LONG).show();
		}
		else if (requestCode == PERMISSIONS_REQUEST_RECORD)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The launch repeats the end of getPermissionAudio; a grant is acted on only from
				// Android 6, the release where runtime permission dialogs exist.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (activityRunType == 1)
					{
						if (connectWifi && enabledWifi)
						{
							Intent intent = new Intent(this, CameraActivity.class);
							intent.putExtra("BROADCAST_INFO", udpBroadcastInfo);
							startActivity(intent);
						}
						else
							Toast.makeText(this, R.string.text_wifi_disabled, Toast.LENGTH_LONG).show();
					}
					else if (activityRunType == 2)
					{
						if (connectWifi && enabledWifi)
						{
							Intent intent = new Intent(this, RemoteCameraActivity.class);
							intent.putExtra("BROADCAST_INFO", udpBroadcastInfo);
							startActivity(intent);
						}
						else
							Toast.makeText(this, R.string.text_wifi_disabled, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
				Toast.makeText(this, R.string.permission_record, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows or hides the buy button together with the remaining-time label. The change is posted
	 * to the UI thread, so the caller's thread does not matter.
	 */
	private void setVisibleIconBuy(final boolean enable)
	{
		if (btnBuy != null)
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (enable)
					{
						textViewTimeRest.setVisibility(View.VISIBLE);
						btnBuy.setVisibility(View.VISIBLE);
					}
					else
					{
						textViewTimeRest.setVisibility(View.GONE);
						btnBuy.setVisibility(View.GONE);
					}
				}
			});
	}

	/**
	 * Returns the free time left today out of a daily allowance of 1800; onStart divides it by 60
	 * and shows minutes, so it counts seconds. Pattern D gives the day of the year, so a stored
	 * s_day equal to today means time_rest is subtracted, and any other day gives the full 1800.
	 * Example: s_day 45, time_rest 600 and today 45 give 1200, while today 46 gives 1800. A stored
	 * time above 1800 gives a negative result.
	 */
	public static int getRestTime(Context context)
	{
		SimpleDateFormat date = new SimpleDateFormat("D", Locale.US);
		int restTime = 0;

		SharedPreferences sPref = context.getSharedPreferences("s_timer", Context.MODE_PRIVATE);
		int day = sPref.getInt("s_day",0);
		int time = sPref.getInt("time_rest",0);
		int nowDay = Integer.parseInt(date.format(new Date(System.currentTimeMillis())));

		if (day == nowDay)
			restTime = time;
		else
			nowDay = Integer.parseInt(date.format(new Date(System.currentTimeMillis())));

		return 1800 - restTime;
	}

	/**
	 * Pulses a layout's scale every 50 ms, or stops the pulse and restores scale 1. The work is
	 * posted to the UI thread, so timerIndicatorButton is only created or cleared there. Both
	 * buttons share one timer: while it exists, a further enable call is ignored even for the
	 * other layout, and a disable call stops it whichever layout it drives.
	 */
	private void indicationButton(final RelativeLayout layout, final boolean enable)
	{
		runOnUiThread(new Runnable()
		{
			final static float maxScale = 1.03f;
			final static float minScale = 0.95f;
			final static float stepScale = 0.01f;

			// scale and dir belong to this Runnable, so each enable call starts at 1.0 and shrinks
			// first, because dir starts false. Example: about five steps of 0.01 take it to 0.95
			// in 0.25 s, one tick turns it, then about eight steps bring it up to 1.03.
			float scale = 1.0f;
			boolean dir;

			@Override
			public void run()
			{
				if (enable)
				{
					if (timerIndicatorButton == null)
					{
						timerIndicatorButton = new Timer();
						timerIndicatorButton.schedule(new TimerTask() {
							@Override
							public void run() {
								if (dir) {
									if (scale < maxScale)
										scale += stepScale;
									else
										dir = false;
								} else {
									if (scale > minScale)
										scale -= stepScale;
									else
										dir = true;
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										layout.setScaleX(scale);
										layout.setScaleY(scale);
									}
								});
							}
						}, 0, 50);
					}
				}
				else
				{
					if (timerIndicatorButton != null)
					{
						timerIndicatorButton.purge();
						timerIndicatorButton.cancel();
						timerIndicatorButton = null;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout.setScaleX(1.0f);
							layout.setScaleY(1.0f);
						}
					});
				}
			}
		});
	}

	/**
	 * At a fixed rate of one frame per 100 ms, posts a frame to the UI thread. In each frame the
	 * moon's alpha swings between 0.3 and 0.75, and each of the twenty stars fades in and out,
	 * jumping to a new random place, rotation and size each time it has faded out. Any earlier
	 * timer is stopped first. All animation state is in this task's fields and is touched only
	 * inside the posted Runnable.
	 */
	private void startTransfusionEffect(final RelativeLayout rl)
	{
		stopTransfusionEffect();
		timerTransfusion = new Timer();
		timerTransfusion.scheduleAtFixedRate(new TimerTask()
		{
			final static float starMin = 0.1f;
			final static float starMax = 0.5f;
			final static float starDiscrete = 0.0075f;

			final static float moonStart = 0.5f;
			final static float moonMin = 0.3f;
			final static float moonMax = 0.75f;
			final static float moonDiscrete = 0.005f;

			// The layout size is captured once, when the task is built, which is why the start
			// waits for the first pre-draw. Stars get x from 0 to the width and y from 0 to the
			// height.
			final int rlSizeX = rl.getWidth();
			final int rlSizeY = rl.getHeight();

			// The moon starts at 0.5 and falls first: about 40 frames (4 s) down to 0.3, then
			// about 90 frames (9 s) up to 0.75, and so on.
			float moonAlpha = moonStart;
			boolean moonDirection = false;

			// Per-star state copied onto one ImageView each frame; initialize records whether the
			// star has been placed yet.
			class Star
			{
				public ImageView imageView;
				public int x;
				public int y;
				public float alpha;
				public boolean direction;
				public boolean initialize;
				public int rotation;
				public float size;

			}

			final ArrayList<Star> stars = new ArrayList<>(0);

			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (moonDirection)
						{
							if (moonAlpha >= moonMax)
								moonDirection = false;
							else
								moonAlpha += moonDiscrete;
						}
						else
						{
							if (moonAlpha <= moonMin)
								moonDirection = true;
							else
								moonAlpha -= moonDiscrete;
						}

						// The list is filled on the first frame, one Star per star view, so the
						// indexes match imageViewStars.
						if (stars.size() == 0)
							for (int i = 0; i < imageViewStars.length; i++)
							{
								Star star = new Star();
								stars.add(i, star);
							}

						for (int i = 0; i < stars.size(); i++)
						{
							if (!stars.get(i).initialize)
							{
								Random random = new Random();

								stars.get(i).x = random.nextInt(rlSizeX + 1);
								stars.get(i).y = random.nextInt(rlSizeY + 1);
								// The first alpha is random from 0 up to 0.65, so the stars start
								// out of step; a star starting above 0.5 turns downward on its
								// first frame.
								stars.get(i).alpha = random.nextFloat() * 0.65f;
								stars.get(i).rotation = random.nextInt(360 + 1);

								// Scale is random but never below 0.5: 0.3 becomes 0.5, while 0.8
								// stays 0.8.
								stars.get(i).size = random.nextFloat();
								if (stars.get(i).size < 0.5f)
									stars.get(i).size = 0.5f;

								stars.get(i).imageView = imageViewStars[i];
								stars.get(i).imageView.setX(stars.get(i).x);
								stars.get(i).imageView.setY(stars.get(i).y);
								stars.get(i).imageView.setRotation(stars.get(i).rotation);
								stars.get(i).imageView.setScaleX(stars.get(i).size);
								stars.get(i).imageView.setScaleY(stars.get(i).size);

								stars.get(i).initialize = true;
							}

							// Анимация
							if (!stars.get(i).direction)
							{
								// Rising by 0.0075 a frame, a star goes from 0.1 to 0.5 in about
								// 54 frames, roughly 5.4 s, then falls back at the same rate.
								if (stars.get(i).alpha >= starMax)
									stars.get(i).direction = true;
								else
									stars.get(i).alpha += starDiscrete;
							}
							else
							{
								// Once it has faded to 0.1 the star is moved and resized while
								// dim, then rises again from exactly 0.1.
								if (stars.get(i).alpha <= starMin)
								{
									Random random = new Random();

									stars.get(i).x = random.nextInt(rlSizeX + 1);
									stars.get(i).y = random.nextInt(rlSizeY + 1);
									stars.get(i).rotation = random.nextInt(360 + 1);
									stars.get(i).alpha = starMin;
									stars.get(i).size = random.nextFloat();

									if (stars.get(i).size < 0.5f)
										stars.get(i).size = 0.5f;

									stars.get(i).imageView = imageViewStars[i];
									stars.get(i).imageView.setX(stars.get(i).x);
									stars.get(i).imageView.setY(stars.get(i).y);
									stars.get(i).imageView.setRotation(stars.get(i).rotation);
									stars.get(i).imageView.setScaleX(stars.get(i).size);
									stars.get(i).imageView.setScaleY(stars.get(i).size);

									stars.get(i).direction = false;
								}
								else
									stars.get(i).alpha -= starDiscrete;
							}

							stars.get(i).imageView.setAlpha(stars.get(i).alpha);
						}

						imageViewMoon.setAlpha(moonAlpha);
					}
				});
			}
		}, 0, 100);
	}

	private void stopTransfusionEffect()
	{
		if (timerTransfusion != null)
		{
			timerTransfusion.cancel();
			timerTransfusion.purge();
			timerTransfusion = null;
		}
	}

	@Override
	public void onDialogResult(int result)
	{
		if (result == 1)
            startActivity(new Intent(this, BuyActivity.class));
	}

    @Override
    public void callBackWiFiPower(int power)
    {

    }

    @Override
	public void callBackWiFiStatus(boolean enable)
	{
		// Only stored here; it is read when the permission chain ends.
		enabledWifi = enable;
	}

    @Override
    public void callBackWiFiConnect(boolean connect)
    {
		// The buy button appears only when restrictions are on, the purchase list is known and
		// non-empty, nothing is purchased, the peer has not bought, paidVersion is 0 and view_buy
		// is set. With view_buy off on that path the visibility is left as it was; every other
		// path hides the button. The connection flag is stored afterwards.
		if (UserSettings.enableRestriction)
        	if (BackgroundService.getPurchases() != null)
                if (!BackgroundService.isPurchased())
					if (!udpBroadcastInfo.buy && UserSettings.paidVersion == 0)
			            if (BackgroundService.getPurchases().size() > 0)
			            {
			                if (UserSettings.view_buy)
			                    setVisibleIconBuy(true);
			            }
			            else
			                setVisibleIconBuy(false);
					else
						setVisibleIconBuy(false);
				else
					setVisibleIconBuy(false);
			else
				setVisibleIconBuy(false);
		else
			setVisibleIconBuy(false);

        connectWifi = connect;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Remaining time in whole minutes by integer division, refreshed each time the screen
		// becomes visible: 1199 s shows 19m.
		textViewTimeRest.setText(getResources().getString(R.string.timeRestClockIconMain) + " " + getRestTime(this) / 60 + "m");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// bound from here on, whether or not the connection has come yet
		bgServiceConnection = bindService(new Intent(this, BackgroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Unbinds only if the bind in onResume went through. The pulse timer is also stopped,
		// which leaves the layout at whatever scale it had.
		if (bgServiceConnection)
		{
			unbindService(serviceConnection);
			bgServiceConnection = false;
		}

		if (timerIndicatorButton != null)
		{
			timerIndicatorButton.cancel();
			timerIndicatorButton.purge();
			timerIndicatorButton = null;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to this screen with restrictions on and no free time left, the prompt appears
		// when nothing is purchased, the service's runParentActivity flag is set and paidVersion
		// is 0. In addition, either no peer info is held or the peer has not bought.
		if (UserSettings.enableRestriction)
            if (getRestTime(this) <= 0)
			{
				if (!BackgroundService.isPurchased() && BackgroundService.runParentActivity)
					if (udpBroadcastInfo != null)
					{
						if (!udpBroadcastInfo.buy && UserSettings.paidVersion == 0)
							mAlert.show();
					}
					else
						if (UserSettings.paidVersion == 0)
							mAlert.show();
			}
	}

	@Override
	public void callBackResultAlertDialog(boolean ok)
	{

    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

        // The service started in onCreate is stopped together with this activity; then the timers
        // are cancelled and the Wi-Fi watcher is stopped.
        stopService(new Intent(this, BackgroundService.class));

		stopTimerCheckUpdate();
		stopTransfusionEffect();

		if (timerIndicatorButton != null)
		{
			timerIndicatorButton.cancel();
			timerIndicatorButton.purge();
			timerIndicatorButton = null;
		}

		if (userWiFi != null)
			userWiFi.stop();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
    // Подключение к сервису
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder comes from a service in the same process, so it is cast to LocalBinder to
            // reach the service object; both callbacks are registered again on every connection.
            service = ((BackgroundService.LocalBinder) binder).getService();
            service.setOnUdpCallback(udpCallback);

            service.setTypeOutData(0);

            service.setOnBillingCallback(billingCallback);

            bgServiceConnection = true;
        }

        public void onServiceDisconnected(ComponentName classname)
        {
            // Called when the connection to the service is lost without an unbind;
            // bgServiceConnection stays set, so onStop still unbinds.
            service = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Callback Google Play Billing
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class BillingCallback implements BackgroundService.ServiceBillingCallback
    {
        @Override
        public void billingPurchasesComplete(boolean status)
        {

        }

        @Override
        public void billingPurchasesAvailable(Map<String, SkuDetails> skuDetailsMap)
        {
            // The price of the sku_forever product goes onto the buy button and into the static
            // mPrice.
            String price = skuDetailsMap.get(getResources().getString(R.string.sku_forever)).getPrice();

            if (price != null)
            {
                setPrice(price);
                mPrice = price;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Callback сервиса
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class UdpCallback implements BackgroundService.ServiceCallback
    {
        @Override
        public void udpReceive(byte[] data, int length)
        {

        }

        @Override
        public void udpReceive(NetworkProtocol dataIn)
        {

        }

        @Override
        public void udpBroadcastReceive(BroadcastConnectStruct data, String ip)
        {
            // the other phone changed its mode: the button pulsing for the old one stops first
            if (udpBroadcastInfo != null && data != null && udpBroadcastInfo.mode != data.mode)
            {
                indicationButton(rlCamera, false);
                indicationButton(rlMonitor, false);
            }
            udpBroadcastInfo = data;

            // Mode 1 pulses the monitor button and mode 2 the camera button; any other mode stops
            // both. Example: a peer in mode 1 pulses rlMonitor, and when it switches to 2 the
            // check above stops that pulse first, so rlCamera can take the shared timer.
            if (udpBroadcastInfo != null)
                if (udpBroadcastInfo.mode == 1)
                    indicationButton(rlMonitor, true);
				else if (udpBroadcastInfo.mode == 2)
					indicationButton(rlCamera, true);
                else
				{
					indicationButton(rlCamera, false);
					indicationButton(rlMonitor, false);
				}
        }
    }
}
