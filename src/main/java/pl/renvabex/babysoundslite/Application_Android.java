/*
 * An activity that hosts a native engine view and connects it to Android services through
 * EngineInterface. It reports hardware sensors, device model and account name to the engine, feeds
 * it sensor readings rotated to the screen's orientation, and passes lifecycle, low-memory and
 * back-key events to it. Public methods let callers vibrate, open links, read a text dialog, set
 * backlight level, request interstitial ads and play looped sounds. Most of these methods only
 * store a value in an atomic field. Timer tasks read those fields every 100, 250 or 500 ms on the
 * UI thread, so the view must exist (onStart) before onResume starts them. A clock-tick receiver
 * and a posted notification stay active while sound plays, and an inactivity timeout closes the
 * app.
 */
package pl.renvabex.babysoundslite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ewbm.SO.EngineInterface;
import com.ewbm.SO.WindowViewObjectAndroid_Android;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Application_Android extends Activity implements SensorEventListener
{
	/**
	 * Created once in onStart; its GetAppPtr() value is the handle passed to every per-app
	 * EngineInterface call, so sensor, back-key and ad code assume onStart has already run.
	 */
	WindowViewObjectAndroid_Android mView;
	Handler mHandler;
	/**
	 * Set by the back key and the sound timeout; onDestroy then runs finalizers and ends the whole
	 * process instead of only the activity.
	 */
	boolean mRunFinalizersOnDestroy;
	SensorManager mSensorManager;
	Sensor mAccelerometer;
	Sensor mOrientation;
	Sensor mGyro;
	/**
	 * Window brightness from before any engine override. The value 2048 means it has not been
	 * captured yet, because real window brightness is either negative (system default) or within
	 * 0..1.
	 */
	float mBrightnessOrg;
	AdView mAdView;
	RelativeLayout mAdLayout;
	InterstitialAd mInterstitialAd;
	/**
	 * Load and show requests for the interstitial. They are set from any thread and consumed by
	 * AdMobPeriodicTimerRun on the UI thread.
	 */
	AtomicBoolean mInterstitialLoad;
	AtomicBoolean mInterstitialShow;
	/**
	 * Level last applied by the brightness timer. The timer writes the window only when
	 * mBrightnessToSet differs from it.
	 */
	int mBrightnessNow;
	/**
	 * Requested level in 0..255, or negative to keep the original brightness. Both start at -1, so
	 * nothing is applied until a level is set.
	 */
	AtomicInteger mBrightnessToSet;
	Timer mBrightnessUpdater;
	Timer mAdUpdater;
	Timer mSoftKeyboardTimer;
	/**
	 * Dialog state machine: 0 inactive, 2 triggered, 3 dialog shown, 1 ready with text, -1
	 * cancelled. It moves 0→2→3→1 or -1, and SoftKeyboardReset returns it to 0.
	 */
	AtomicInteger mSoftKeyboardState;
	/**
	 * Holds the dialog's text. SoftKeyboardQueryText returns it only once the state is 1.
	 */
	String mSoftKeyboardResS;
	boolean mSharedToastShown;
	


	// ===============================================================================================================================
	// Android stuff
	// ===============================================================================================================================

	boolean mWasInOnStart = false;
	/**
	 * onPause sets this and onResume and onStop clear it. onStart looks at it only on the first
	 * start, which is guarded by mWasInOnStart.
	 */
	boolean mWasInOnPause = false;

	// ===============================================================================================================================
	// MediaPlayer block
	// ===============================================================================================================================

	private MediaPlayer mMediaPlayer;
	/**
	 * Inactivity limit in milliseconds before the sound stops and the app closes. Any value of
	 * zero or below turns the limit off, and it starts at -1.
	 */
	private long mTimeOut;
	/**
	 * Time of the last reported activity, in currentTimeMillis units, measured against mTimeOut.
	 */
	private long mLastActivityTime;
	/**
	 * Set to 1 while mReceiver is registered. It keeps register and unregister calls paired,
	 * because unregistering a receiver that is not registered throws.
	 */
	private int mAlarmInstalled;
	private NotificationManager mNotificationManager;
	/**
	 * The same id is used to post the notification in MediaPlayer_OnCreate and to cancel it on
	 * finish or timeout.
	 */
	private static final int NOTIFICATION_EX_UID = 1;

	// ===============================================================================================================================
	// Google user name gathering code
	// ===============================================================================================================================

	public String getUsername()
	{
		AccountManager manager = AccountManager.get(this);
		// Only Google-type accounts are read, and only the first one is used. The result is the
		// text before the first '@'. A name without '@' is returned whole, a name starting with
		// '@' gives an empty string, and no accounts gives null.
		Account[] accounts = manager.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account: accounts)
			possibleEmails.add(account.name);

		String username = null;

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
		{
			String[] parts = possibleEmails.get(0).split("@");

			if (parts.length > 0 && parts[0] != null) username = parts[0];
		}

		return username;
	}

	// ===============================================================================================================================

	public void openLink(final String url)
	{
		// Uri.parse does not validate, so any string is passed to whichever app handles
		// ACTION_VIEW for it.
		Uri uriUrl = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * The length is in milliseconds. The app needs the VIBRATE permission for the call to succeed.
	 */
	public void ENVVibrate(final int ms)
	{
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		v.vibrate(ms);
	}

	/**
	 * Meant to be polled. It returns 0 while the dialog is inactive, pending or still open, so a
	 * caller waits for 1 or -1 and then calls SoftKeyboardReset.
	 */
	public int SoftKeyboardIsDone()
	{
		if (mSoftKeyboardState.get() == 1) return 1; // READY
		if (mSoftKeyboardState.get() == -1) return -1; // CANCELLED
		return 0;
	}

	public String SoftKeyboardQueryText()
	{
		// After a cancel this gives an empty string, the same as when no text was entered.
		if (mSoftKeyboardState.get() == 1) return mSoftKeyboardResS;
		return "";
	}

	public void SoftKeyboardReset()
	{
		// States 0, 2 and 3 are all rejected. This means reset is only possible after a result,
		// and that is when the timer from SoftKeyboardShow is known to exist.
		if ((mSoftKeyboardState.get() != 1) && (mSoftKeyboardState.get() != -1)) {
			Log.e(Application_Android.class.getName(), "*** SoftKeyboard is processing - cannot reset ! ***");
			return;
		}

		mSoftKeyboardState.set(0); // INACTIVE
		mSoftKeyboardTimer.cancel();
		mSoftKeyboardTimer = null;
		mSoftKeyboardResS = "";
	}

	/**
	 * Only one dialog can run at a time. The timer ticks every 100 ms until SoftKeyboardReset
	 * cancels it, but only the first tick that still sees state 2 builds the dialog.
	 */
	public void SoftKeyboardShow(final String Caption, final String InitialText)
	{
		if (mSoftKeyboardState.get() != 0) {
			Log.e(Application_Android.class.getName(), "*** Another instance of SoftKeyboard is already triggered ! ***");
			return;
		}

		mSoftKeyboardState.set(2); // TRIGGERED
		mSoftKeyboardTimer = new Timer();
		mSoftKeyboardResS = "";

		mSoftKeyboardTimer.schedule(
			new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Later ticks find state 3 or a result and return, so the timer keeps
							// running harmlessly until reset.
							if (mSoftKeyboardState.get() != 2) return;
							mSoftKeyboardState.set(3); // PROCESSING

							final EditText BaseEdit = new EditText(Application_Android.this);
							BaseEdit.setText(InitialText, TextView.BufferType.NORMAL);
							BaseEdit.setLines(1);
							BaseEdit.setTransformationMethod(new android.text.method.SingleLineTransformationMethod());
							BaseEdit.setSingleLine(true);
							AlertDialog.Builder AB = new AlertDialog.Builder(Application_Android.this);
							AB.setTitle(Caption);
							AB.setView(BaseEdit);
							AB.setPositiveButton("Ok", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									    // The text is stored before the state changes, so a poller
									    // that sees 1 always reads the final text.
									    mSoftKeyboardResS = BaseEdit.getText().toString();
										dialog.dismiss();
										if (mSoftKeyboardState.get() == 3) mSoftKeyboardState.set(1); // READY
									}
								}
							);
							AB.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
										// Each handler changes state only while it is still 3, so
										// the first of the button, cancel and dismiss handlers to
										// run decides between ready and cancelled.
										if (mSoftKeyboardState.get() == 3) mSoftKeyboardState.set(-1); // CANCELLED
									}
								}
							);
							AlertDialog AD = AB.create();
							// Covers closing by the back key or a touch outside, where no button
							// handler runs.
							AD.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										if (mSoftKeyboardState.get() == 3) mSoftKeyboardState.set(-1); // CANCELLED
									}
								}
							);
							// Any close not already handled as a cancel counts as ready with the
							// current text.
							AD.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									public void onDismiss(DialogInterface dialog)
									{
										if (mSoftKeyboardState.get() == 3) mSoftKeyboardState.set(1); // READY
									}
								}
							);
							AD.show();
						}
					});
				}
			}, 0, 100 // period
		);
	}

	// ===============================================================================================================================

	private void ShowMessageBox(final String Message)
	{
		Toast.makeText(this, Message, Toast.LENGTH_SHORT).show();
	}

	// ===============================================================================================================================

	private void ShowMessageBoxF(final String Message, Object... args)
	{
		// The message is a String.format pattern, so its % specifiers must match args or
		// formatting throws before the toast shows.
		Toast.makeText(this, String.format(Message, args), Toast.LENGTH_SHORT).show();
	}

	// ===============================================================================================================================

	public int isExternalStorageMounted()
	{
		int RetVal = 0;

		/* Checks if external storage is available */
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_SHARED.equals(state))
		{
			if (!mSharedToastShown) {
			    mSharedToastShown = true;
			}
		}

		// Read-only media counts as mounted here, unlike isExternalStorageWritable. Storage shared
		// over USB gives 0.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) RetVal = 1;

		return RetVal;
	}

	public boolean isGooglePlayServiceExist()
	{
 		int checkval = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application_Android.this);

		boolean rval = true;

		// Any result other than SUCCESS counts as missing, including an installed but outdated
		// version. This decides whether ads are created at all.
		if (checkval != ConnectionResult.SUCCESS)
		{
			Log.w(Application_Android.class.getName(), "************* [ERROR] Google Play Services not found, or are in bad version! ************");
			rval = false;
		}

		return rval;
	}

	public int isExternalStorageWritable()
	{
		/* Checks if external storage is available for read and write */
		String state = Environment.getExternalStorageState();
		// Read-only media returns 0 here.
		if (Environment.MEDIA_MOUNTED.equals(state))
			return 1;
		return 0;
	}

	public String getRootDirectory()
	{
	    	return Environment.getRootDirectory().getAbsolutePath();
	}

	public String getExternalStorageDirectory()
	{
		java.io.File ExStorDir = Environment.getExternalStorageDirectory();

		return ExStorDir.getAbsolutePath();
	}

	public String getApplicationDirectoryName()
	{
		// The package name is used as the app's directory name.
		return getPackageName();
	}

	// ===============================================================================================================================

	@Override public void onLowMemory()
	{
		// The engine is told before the framework handles the event.
		EngineInterface.OnLowMemory();
		super.onLowMemory();
	}

	// ===============================================================================================================================

	@Override protected void onCreate(Bundle icicle)
	{
		// Fields are reset before super.onCreate, because an activity instance may run onCreate
		// more than once.
		mAdView = null;
		mAdLayout = null;
		mInterstitialAd = null;
		mInterstitialLoad = new AtomicBoolean(false);
		mInterstitialShow = new AtomicBoolean(false);
		mView = null;
		mHandler = null;
		mRunFinalizersOnDestroy = false;
		mSoftKeyboardTimer = null;
		mSoftKeyboardState = new AtomicInteger(0); // INACTIVE
		mSoftKeyboardResS = "";

		super.onCreate(icicle);		
		mHandler = new Handler();

	    // Keeps the display on while this window is visible.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		EngineInterface.MarketLicenceMask(0xFF, 0x00000000); // All available features

		{
			int AccPresent = 0;
			int GyroPresent = 0;
			int OrientPresent = 0;

			// Each lookup has its own try, so a failure on one sensor leaves the others usable.
			// The engine gets 1 for each sensor found and 0 otherwise.
			try { mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); }
			catch (Exception e) {} // No basic sensor service present ...

			if (mSensorManager != null)
			{
				try
				{
					mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					if (mAccelerometer != null) AccPresent = 1;
				}
				catch (Exception e) {} // No Acc sensor present ...

				try
				{
					mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
					if (mOrientation != null) OrientPresent = 1;
				}
				catch (Exception e) {} // No Orient sensor present ...

				try
				{
				    mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				    if (mGyro != null) GyroPresent = 1;
				}
				catch (Exception e) {} // No Gyro sensor present ...
			}

			EngineInterface.SetupHardwareFeatures(AccPresent, GyroPresent, OrientPresent);
		}

		{
			float ScreenDPIX = getResources().getDisplayMetrics().xdpi;
			float ScreenDPIY = getResources().getDisplayMetrics().ydpi;
			float HeightPIX = getResources().getDisplayMetrics().heightPixels;
			float WidthPIX = getResources().getDisplayMetrics().widthPixels;

			// Squared diagonal in inches, from pixels divided by dpi. For example, 1080×1920 px at
			// 480 dpi gives 2.25² + 4² = 21.0625.
			float Diagonal =
				  (HeightPIX / ScreenDPIY) * (HeightPIX / ScreenDPIY)
				+ (WidthPIX / ScreenDPIX) * (WidthPIX / ScreenDPIX);

			android.util.FloatMath.sqrt(Diagonal);

			int Market = 3;

			String BuildModel = android.os.Build.MODEL;
			String UserName = getUsername();

			// Fallbacks ensure SetupEnviro never receives null strings.
			if (BuildModel == null) BuildModel = "Unknown";
			if (UserName == null) UserName = "Anonymous";

			EngineInterface.SetupEnviro(BuildModel, UserName, Market, this);
		}

		mBrightnessUpdater = null;
		mBrightnessToSet = new AtomicInteger(-1);
		mBrightnessNow = -1;
		mBrightnessOrg = 2048;
		mAdUpdater = null;

		// Created once per activity. Loading and showing happen only in the ad timer, driven by
		// the request flags.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		mInterstitialAd.setAdListener(new AdListener()
			{
				public void onAdLoaded()
				{
				}

				public void onAdFailedToLoad(int error)
				{
				}
			}
		);

		// ===============================================================================

		MediaPlayer_OnCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override protected void onStart()
	{
		super.onStart();
		
		// The else binds to the inner if. On the first start, the activity either finishes (if a
		// pause is still recorded) or builds the view. Later starts after onRestart do nothing
		// here.
		if (!mWasInOnStart)
		if (mWasInOnPause)
			finish();
		else
		{
			int DPI = 16;

			mWasInOnStart = true;
			mRunFinalizersOnDestroy = false;
			
			String apkFilePath = null;
			PackageManager packMgmr = getPackageManager();
			// If the lookup fails, apkFilePath stays null and is passed to the view as it is.
			try { apkFilePath = packMgmr.getApplicationInfo(Application_Android.class.getPackage().getName(), 0).sourceDir; }
			catch (android.content.pm.PackageManager.NameNotFoundException nnfe) {}

			String deviceDataPath = "/data/data/" + Application_Android.class.getPackage().getName()+"/files";

			mView = new WindowViewObjectAndroid_Android(this, mHandler, this.getApplication(), false, DPI, 0, apkFilePath, deviceDataPath);

			try
			{
				// With Play services, the view sits in a RelativeLayout, and the banner is
				// attached later by AdMobPeriodicTimerRun. Without them, the view is the whole
				// content.
				if (isGooglePlayServiceExist())
				{
					mAdView = new AdView(this);
					mAdView.setAdSize(AdSize.SMART_BANNER);
					mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

					mAdView.setAdListener(new AdListener()
						{
							@Override
							public void onAdOpened()
							{
							}

							@Override
							public void onAdLeftApplication()
							{
								// Tells the engine the banner was used. The engine's
								// IsAdMobBannerWasClicked answer then makes the ad timer remove
								// the banner.
								EngineInterface.AdMobClicked(mView.GetAppPtr());
							}

							@Override
							public void onAdClosed()
							{
							}

							@Override
							public void onAdFailedToLoad(int error)
							{
							}

							@Override
							public void onAdLoaded()
							{
							}
						}
					);

					RelativeLayout rl = new RelativeLayout(this);
					mAdLayout = rl;

					// The ids let ALIGN_TOP place the banner against the top edge of the engine
					// view (id 1).
					mView.setId(1);
					mAdView.setId(2);

					RelativeLayout.LayoutParams ViewLayout = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					RelativeLayout.LayoutParams AddLayout = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					AddLayout.addRule(RelativeLayout.ALIGN_TOP, 1);

					mView.setLayoutParams(ViewLayout);
					mAdView.setLayoutParams(AddLayout);

					rl.addView(mView);

					setContentView(rl);

					AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
					mAdView.loadAd(adRequest);
				}
				else
				{
					setContentView(mView);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (isGooglePlayServiceExist())
				{
					// Starting invisible is what makes the first ad-timer tick attach the banner
					// and make it visible, unless a click has already been reported. The 400 ms
					// fade-in then shows it gradually.
					mAdView.setVisibility(View.INVISIBLE);

					AlphaAnimation Anim = new AlphaAnimation(0.0f, 1.0f);
					Anim.setDuration(400);
					Anim.setFillAfter(true);
					Anim.setInterpolator(new AccelerateInterpolator());

					mAdView.startAnimation(Anim);
				}
			}
			catch (Exception e)
			{
			}

			// The original brightness is captured only while the sentinel is in place, so later
			// starts keep the first value.
			if (mBrightnessOrg > 1024)
			{
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				mBrightnessOrg = lp.screenBrightness;
			}
		}
	}

	@Override protected void onResume()
	{
		mWasInOnPause = false;
		
		// Depends on mView from onStart.
		mView.onResume();

		super.onResume();

		try { if (mSensorManager != null)
			{
				// All three sensors share this listener at game rate. A single
				// unregisterListener(this) in onPause removes them all.
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		catch (Exception e) {} // No Sensor service present ...

		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = mBrightnessOrg;
			getWindow().setAttributes(lp);
			// The window is back at the original, so the timer applies the engine's level again.
			mBrightnessNow = -1;
		}

		// Both init methods return early when their timer already exists, so repeated resumes do
		// not stack timers.
		AdMobInitPeriodicTimer();

		BacklightCtrlInitPeriodicTimer();

		MediaPlayer_OnResume();
	}

	@Override protected void onPause()
	{
		// Both timers are cancelled and set to null, so the next onResume creates fresh ones. Any
		// pending ad requests are also cleared.
		AdMobStopPeriodicTimer();

		BacklightCtrlStopPeriodicTimer();
		
		mWasInOnPause = true;
		
		mView.onPause();

		super.onPause();

		try { if (mSensorManager != null) mSensorManager.unregisterListener(this); }
		catch (Exception e) {} // No Sensor service present ...

		// Unless the activity is finishing, the sound, notification and tick receiver keep running
		// while it is paused.
		MediaPlayer_OnPause();
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		
		// A stop clears the pause mark.
		mWasInOnPause = false;
	}
	
	@Override protected void onRestart()
	{
		super.onRestart();

		// Puts back the brightness captured before any engine override when the activity returns
		// from being stopped.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = mBrightnessOrg;
		getWindow().setAttributes(lp);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// Stops the sound and unregisters the receiver. The mAlarmInstalled guard keeps this from
		// unregistering twice after a finishing onPause.
		MediaPlayer_OnDestroy();

		// Only the back key or the sound timeout sets this. A plain finish, as in
		// CallFinalization, leaves the process running.
		if (mRunFinalizersOnDestroy)
		{
			System.runFinalization();
			System.exit(0);
		}
	}

	@Override public void onBackPressed()
	{
		// The engine decides. A positive value quits, and any other value swallows the key, since
		// super.onBackPressed is never called.
		if (EngineInterface.BackButton(mView.GetAppPtr()) > 0)
		{
			mView.setOnPauseFinalization(true);
			mRunFinalizersOnDestroy = true;
			finish();
		}
	}
	
	public void CallFinalization()
	{
		finish();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * x and y are remapped so the engine always receives values in the screen's current
	 * orientation, while z is passed unchanged. At ROTATION_90, a reading of (1, 2, 3) becomes
	 * (-2, 1, 3). The result is then sent to the engine call that matches the sensor type.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		Display display = ((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		float RotatedValueX;
		float RotatedValueY;
		float RotatedValueZ;

		if (display.getRotation() == Surface.ROTATION_270)
		{
			RotatedValueX =  event.values[1];
			RotatedValueY = -event.values[0];
			RotatedValueZ =  event.values[2];
		}
		else
		if (display.getRotation() == Surface.ROTATION_90)
		{
			RotatedValueX =  -event.values[1];
			RotatedValueY =  event.values[0];
			RotatedValueZ =  event.values[2];
		}
		else
		if (display.getRotation() == Surface.ROTATION_180)
		{
			RotatedValueX = -event.values[0];
			RotatedValueY = -event.values[1];
			RotatedValueZ =  event.values[2];
		}
		else
		{
			RotatedValueX =  event.values[0];
			RotatedValueY =  event.values[1];
			RotatedValueZ =  event.values[2];
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			EngineInterface.Acc(RotatedValueX, RotatedValueY, RotatedValueZ, event.timestamp, mView.GetAppPtr());
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			EngineInterface.Orientation(RotatedValueX, RotatedValueY, RotatedValueZ, event.timestamp, mView.GetAppPtr());
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			EngineInterface.Gyro(RotatedValueX, RotatedValueY, RotatedValueZ, event.timestamp, mView.GetAppPtr());
		}
	}

	// ===============================================================================================================================
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ===============================================================================================================================

	private void BacklightCtrlInitPeriodicTimer()
	{
		// At most one timer exists. Every 250 ms it posts to the UI thread and touches the window
		// only when the requested level has changed.
		if (mBrightnessUpdater == null)
		{
			mBrightnessUpdater = new Timer();
			mBrightnessUpdater.schedule(
				new TimerTask()
				{
					public void run()
					{
						runOnUiThread(new Runnable()
							{
								public void run()
								{
									int BrightnessNow = mBrightnessToSet.get();

									if (BrightnessNow != mBrightnessNow)
									{
										mBrightnessNow = BrightnessNow;

										WindowManager.LayoutParams lp = getWindow().getAttributes();

										// Captures the original brightness the first time, if
										// onStart did not already do so.
										if (mBrightnessOrg > 1024) mBrightnessOrg = lp.screenBrightness;
										float BrightnessVal = mBrightnessOrg;

										if (BrightnessNow >= 0)
										{
											// Maps 0..255 onto window brightness 0..1 and clamps
											// it. For example, 128 gives about 0.502 and 300 gives
											// 1. A negative request restores the original
											// brightness.
											BrightnessVal = BrightnessNow / 255.0f;
											if (BrightnessVal < 0) BrightnessVal = 0;
											if (BrightnessVal > 1) BrightnessVal = 1;
										}

										lp.screenBrightness = BrightnessVal;
										getWindow().setAttributes(lp);
									}
								}
							}
						);
					}
				}
				, 0
				, 250 // period
			);
		}
	}

	private void BacklightCtrlStopPeriodicTimer()
	{
		if (mBrightnessUpdater != null)
		{
			mBrightnessUpdater.cancel();
			mBrightnessUpdater = null;
		}
	}
	
	/**
	 * Only stores the level, so it can be called from any thread. The null check covers calls made
	 * before onCreate has set up the field.
	 */
	public void BacklightCtrlSetBrightnes(int nBrightness) 
	{
		if (mBrightnessToSet != null)
		{
			mBrightnessToSet.set(nBrightness);
		}
	}

	// ===============================================================================================================================

	private void AdMobInitPeriodicTimer()
	{
		// Without Play services no timer starts, so load and show requests are never acted on.
		// Starting the timer also drops any requests made before it.
		if (mAdUpdater != null)
		{
			return;
		}

		if (isGooglePlayServiceExist())
		{
			mInterstitialLoad.set(false);
			mInterstitialShow.set(false);

			mAdUpdater = new Timer();
			mAdUpdater.schedule(
				new TimerTask() 
				{
					public void run() 
					{
						runOnUiThread(new Runnable()
							{
								public void run()
								{
									AdMobPeriodicTimerRun();
								}
							}
						);
					}
				}
				, 0
				, 500 // period
			);
		}
	}

	private void AdMobStopPeriodicTimer()
	{
		if (mAdUpdater != null)
		{
			mAdUpdater.cancel();
			mAdUpdater = null;
		}

		mInterstitialLoad.set(false);
		mInterstitialShow.set(false);
	}

	public void LoadInterstitialAd()
	{
		mInterstitialLoad.set(true);
	}

	public void ShowInterstitialAd()
	{
		mInterstitialShow.set(true);
	}

	/**
	 * Does nothing until the engine reports it is initialized. Each flag is cleared before it is
	 * acted on, so every request runs once. A show request made while no ad has loaded is dropped.
	 */
	private void AdMobPeriodicTimerRun()
	{
		if (EngineInterface.IsInitialized(mView.GetAppPtr()) != 0)
		{
			if (mInterstitialLoad.get())
			{
				mInterstitialLoad.set(false);
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
				mInterstitialAd.loadAd(adRequest);
			}

			if (mInterstitialShow.get())
			{
				mInterstitialShow.set(false);
				if (mInterstitialAd.isLoaded())
					mInterstitialAd.show();
			}

			int IsClicked = EngineInterface.IsAdMobBannerWasClicked(mView.GetAppPtr());

			if (IsClicked != 0)
			{
				// mAdLayout is null when no banner was created. The banner's visibility marks
				// whether it is attached, so it is removed only once after a click and added only
				// once otherwise.
				if (mAdLayout != null)
				if (mAdView.getVisibility() != View.INVISIBLE)
				{
					mAdView.setVisibility(View.INVISIBLE);
					mAdLayout.removeView(mAdView);
				}
			}
			else
			{
				if (mAdLayout != null)
				if (mAdView.getVisibility() != View.VISIBLE)
				{
					mAdView.setVisibility(View.VISIBLE);
					mAdLayout.addView(mAdView);
				}
			}
		}
	}

	// ===============================================================================================================================
	// MediaPlayer block
	// ===============================================================================================================================

	private void MediaPlayer_OnCreate()
	{
		// Posts a notification that reopens this activity when tapped, and registers the tick
		// receiver that enforces the inactivity timeout.
		mMediaPlayer = null;
		mTimeOut = (-1);
		mLastActivityTime = 0;
		mAlarmInstalled = 0;

		// Create Notification

		CharSequence TickerText = "Vacuum Sounds";

		CharSequence ContentTitle = TickerText;
		CharSequence ContentText = "Playing some noise ...";
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		int IconID = R.drawable.appicon;

		long When = System.currentTimeMillis();

		Notification MyNotification = new Notification(IconID, TickerText, When);

		Intent NotificationIntent = new Intent(this, Application_Android.class);

		PendingIntent ContentIntent = PendingIntent.getActivity(this, 0, NotificationIntent, 0);

		MyNotification.setLatestEventInfo(getApplicationContext(), ContentTitle, ContentText, ContentIntent);
		
		mNotificationManager.notify(NOTIFICATION_EX_UID, MyNotification);

		MediaPlayer_SetAlarm();
	}

	private void MediaPlayer_OnResume()
	{
		MediaPlayer_SetAlarm();
	}

	/**
	 * The notification and receiver are removed only when the activity is finishing, not on an
	 * ordinary pause.
	 */
	private void MediaPlayer_OnPause()
	{
		if (isFinishing()) {
			mNotificationManager.cancel(NOTIFICATION_EX_UID);
			MediaPlayer_CancelAlarm();
		}
	}

	private void MediaPlayer_OnDestroy()
	{
		MediaPlayer_Stop();
		MediaPlayer_CancelAlarm();
	}

	/**
	 * UID 0..5 selects a raw sound, and any other value plays sound00. Any earlier player is
	 * stopped and released first, so only one sound loops at a time.
	 */
	public void MediaPlayer_PlayLooped(int UID, float Volume)
	{
		int ResID = R.raw.sound00;

		if (UID == 0) ResID = R.raw.sound00; else
		if (UID == 1) ResID = R.raw.sound01; else
		if (UID == 2) ResID = R.raw.sound02; else
		if (UID == 3) ResID = R.raw.sound03; else
		if (UID == 4) ResID = R.raw.sound04; else
		if (UID == 5) ResID = R.raw.sound05;

		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mMediaPlayer = MediaPlayer.create(Application_Android.this, ResID);
		mMediaPlayer.setLooping(true);
		mMediaPlayer.setVolume(Volume, Volume);
		mMediaPlayer.start();
	}

	public void MediaPlayer_SetVolume(float Volume)
	{
		// Ignored when nothing is playing. Both channels get the same volume.
		if (mMediaPlayer != null) mMediaPlayer.setVolume(Volume, Volume);
	}

	public void MediaPlayer_Stop()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * -2 only records activity now. -1 turns the timeout off and records activity. Any other value
	 * sets the timeout in milliseconds without touching the last activity time, and zero or other
	 * negative values also leave it off.
	 */
	public void MediaPlayer_UpdateWakeTime(int TimeOut)
	{
		if (TimeOut == -2) mLastActivityTime = System.currentTimeMillis(); else
		if (TimeOut == -1) { mTimeOut = TimeOut; mLastActivityTime = System.currentTimeMillis(); }
		else mTimeOut = TimeOut;
	}

	/**
	 * Runs on each ACTION_TIME_TICK, which comes once a minute, so the app can close up to about a
	 * minute after the limit. With a timeout of 300000, the first tick more than 300 s after the
	 * last activity ends playback.
	 */
	private void MediaPlayer_Periodic()
	{
		if (mTimeOut > 0)
		if (System.currentTimeMillis() - mLastActivityTime > mTimeOut)
		{
 			MediaPlayer_Stop();

			try { Thread.sleep(1000); }
			catch (InterruptedException ex) { }

			mNotificationManager.cancel(NOTIFICATION_EX_UID);

			MediaPlayer_CancelAlarm();

	        // Uses the same teardown flags as the back key, so onDestroy also ends the process
	        // here.
	        mView.setOnPauseFinalization(true);
			mRunFinalizersOnDestroy = true;
			System.runFinalization();
			finish();
		}
	}

	private void MediaPlayer_SetAlarm()
	{
		// The flag prevents a second registration when onResume follows onCreate.
		if (mAlarmInstalled == 0)
		{
			mAlarmInstalled = 1;
			registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}

	private void MediaPlayer_CancelAlarm()
	{
		if (mAlarmInstalled != 0) {
			mAlarmInstalled = 0;
			unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * ACTION_TIME_TICK can only be received by a receiver registered in code, which is why it is
	 * attached and removed through MediaPlayer_SetAlarm and MediaPlayer_CancelAlarm.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MediaPlayer_Periodic();
		}
	};
}
