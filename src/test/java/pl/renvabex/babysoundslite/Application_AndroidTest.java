/*
 * Robolectric tests that drive the Application_Android activity through its lifecycle and check
 * what it does. Calls into the engine are read back from the log lines that the EngineInterface
 * stub writes. Sounds are checked through the players that the ShadowMediaPlayer create listener
 * collects, and timers through tick(), which sleeps and then idles the main looper. JUnit builds a
 * new instance for each test, so the fields, including the player list, start fresh every time.
 * setUp must run before any launch so that the activity finds its sensors.
 */
package pl.renvabex.babysoundslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Application_AndroidTest
{
	/**
	 * Field initializers run once per test instance, so every test gets its own system services
	 * from the current Robolectric application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Filled in creation order by the listener set in setUp, so players.get(0) is the first
	 * MediaPlayer the activity made in this test.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before public void setUp()
	{
		// Registered before any launch, so the activity finds all three types; the launch test
		// expects them reported as SetupHardwareFeatures 1 1 1.
		for (int type: new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		// Every media source reports a 1000 ms duration and no preparation delay, so a player can
		// prepare and start at once in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	Application_Android launch()
	{
		// setup() runs create, start, resume and makes the activity visible, so tests start from a
		// fully resumed activity.
		return Robolectric.buildActivity(Application_Android.class).setup().get();
	}

	ActivityController<Application_Android> launchWithPlayServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// The stub GooglePlayServicesUtil only looks for this package, so installing it makes the
		// activity see Play services and set up its ads.
		shadowOf(app.getPackageManager()).installPackage(gms);
		// The controller is returned rather than the activity, so a test can still drive pause,
		// stop and resume.
		return Robolectric.buildActivity(Application_Android.class).setup();
	}

	/** Lets the activity's timers run for the given time, then runs what they posted. */
	static void tick(long ms) throws InterruptedException
	{
		Thread.sleep(ms);
		// Sleeping comes first, so work that the activity's timers posted during the wait is
		// already queued when idle() runs the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> engine()
	{
		List<String> lines = new ArrayList<String>();
		// Only the message text is kept; the stub joins a call name and its arguments with single
		// spaces, giving lines such as MarketLicenceMask 255 0.
		for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("EngineInterface")) lines.add(item.msg);
		return lines;
	}

	static String lastEngineCall()
	{
		// Reads the log twice and throws IndexOutOfBoundsException if the engine has received
		// nothing yet.
		return engine().get(engine().size() - 1);
	}

	@Test public void launchTellsEngineAndPostsNotification()
	{
		Application_Android activity = launch();
		// The lists are compared whole, so launch must send exactly these three calls in this
		// order; Anonymous is expected because no Google account was added.
		assertEquals(List.of("MarketLicenceMask 255 0", "SetupHardwareFeatures 1 1 1",
			"SetupEnviro " + android.os.Build.MODEL + " Anonymous 3"), engine());
		// Without Play services the engine view sits straight in the content frame; with them it
		// is wrapped in mAdLayout, as the banner test checks.
		assertSame(activity.mView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Vacuum Sounds", shadowOf(notifications).getNotification(1).tickerText.toString());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(activity.isGooglePlayServiceExist());
	}

	@Test public void userNameIsFirstGoogleAccountBeforeAt()
	{
		AccountManager accounts = AccountManager.get(app);
		// The non-Google account comes first but is skipped; of the two com.google accounts the
		// first added wins, cut before its '@'.
		shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(accounts).addAccount(new Account("jan.kowal@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("ewa@example.com", "com.google"));
		assertEquals("jan.kowal", launch().getUsername());

		shadowOf(accounts).removeAllAccounts();
		// A name with no '@' is expected back whole.
		shadowOf(accounts).addAccount(new Account("nobody", "com.google"));
		assertEquals("nobody", launch().getUsername());
	}

	@Test public void bannerAttachesThenHidesAfterClick() throws Exception
	{
		Application_Android activity = launchWithPlayServices().get();
		assertTrue(activity.isGooglePlayServiceExist());
		assertSame(activity.mAdLayout, activity.mView.getParent());
		// Only the engine view is checked straight after launch; the banner is checked after a
		// tick of 1.1 s, which gives the activity's delayed work time to attach it.
		assertEquals(1, activity.mView.getId());

		tick(1100);
		assertSame(activity.mAdLayout, activity.mAdView.getParent());
		assertEquals(2, activity.mAdView.getId());
		assertEquals(View.VISIBLE, activity.mAdView.getVisibility());

		// The stub AdView's click calls onAdOpened and onAdLeftApplication; the activity is
		// expected to pass the click to the engine with the view's handle, which the stub engine
		// then records as a clicked banner.
		activity.mAdView.performClick();
		assertEquals("AdMobClicked " + activity.mView.GetAppPtr(), lastEngineCall());
		tick(1100);
		// One more tick after the click is expected to hide the banner and take it out of the
		// layout.
		assertEquals(View.INVISIBLE, activity.mAdView.getVisibility());
		assertNull(activity.mAdView.getParent());
	}

	@Test public void interstitialShownOnlyWhenLoadedAndDroppedOnPause() throws Exception
	{
		ActivityController<Application_Android> controller = launchWithPlayServices();
		Application_Android activity = controller.get();
		activity.LoadInterstitialAd();
		// The ad is loaded and then paused away: the pause is expected to drop it, so the show
		// that follows logs nothing under InterstitialAd.
		controller.pause().resume();
		activity.ShowInterstitialAd();
		tick(1100);
		assertFalse(activity.mInterstitialAd.isLoaded());
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

		activity.LoadInterstitialAd();
		// A tick comes between load and the isLoaded check, so a load that the activity posts to
		// the main thread has run by then.
		tick(1100);
		assertTrue(activity.mInterstitialAd.isLoaded());
		activity.ShowInterstitialAd();
		tick(1100);
		// The stub's show() logs once and clears its loaded flag, so exactly one line appears and
		// the ad cannot be shown twice.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		assertFalse(activity.mInterstitialAd.isLoaded());
	}

	@Test public void loopedSoundByUidOnePlayerAtATime()
	{
		Application_Android activity = launch();
		activity.MediaPlayer_PlayLooped(3, 0.5f);
		MediaPlayer first = players.get(0);
		// Uid 3 is expected to pick sound03, while uid 9 below is expected to pick sound00.
		assertEquals(R.raw.sound03, shadowOf(first).getSourceResId());
		assertTrue(first.isLooping() && first.isPlaying());
		// The volume is expected unscaled on the left channel; the right channel is checked after
		// SetVolume.
		assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);

		activity.MediaPlayer_PlayLooped(9, 0.5f);
		MediaPlayer second = players.get(1);
		// Starting a second looped sound releases the first (state END), so only one player ever
		// plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(R.raw.sound00, shadowOf(second).getSourceResId());
		activity.MediaPlayer_SetVolume(0.25f);
		assertEquals(0.25f, shadowOf(second).getRightVolume(), 0);
		activity.MediaPlayer_Stop();
		// Stop releases the player rather than pausing it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test public void sleepTimerStopsEverythingPastTimeout() throws Exception
	{
		Application_Android activity = launch();
		activity.MediaPlayer_PlayLooped(1, 1f);
		Intent minute = new Intent(Intent.ACTION_TIME_TICK);

		// -1 disables the timeout; -2 records activity, so the timeout starts again.
		activity.MediaPlayer_UpdateWakeTime(1);
		activity.MediaPlayer_UpdateWakeTime(-1);
		// The test triggers the timeout check with the minute-tick broadcast; tick(0) delivers it
		// on the main looper without waiting.
		activity.sendBroadcast(minute);
		tick(0);
		// Worked case with a timeout of 200: 300 ms pass, then -2 restarts the count, so the next
		// broadcast finds less than 200 elapsed and sound keeps playing; after another 300 ms the
		// count is past 200 and everything stops.
		activity.MediaPlayer_UpdateWakeTime(200);
		Thread.sleep(300);
		activity.MediaPlayer_UpdateWakeTime(-2);
		activity.sendBroadcast(minute);
		tick(0);
		assertFalse(activity.isFinishing());
		assertTrue(players.get(0).isPlaying());

		Thread.sleep(300);
		activity.sendBroadcast(minute);
		tick(0);
		// Past the timeout the app is expected to wind down completely: the player is released,
		// notification 1 is cancelled, all receivers are unregistered and the activity finishes.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertNull(shadowOf(notifications).getNotification(1));
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(activity.isFinishing());
	}

	static AlertDialog prompt(Application_Android activity, String text) throws Exception
	{
		// The dialog is looked up only after a tick of 300 ms, so the activity may build it from
		// posted work; getLatestAlertDialog returns whichever AlertDialog was shown last.
		activity.SoftKeyboardShow("Name", text);
		tick(300);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test public void textPromptOkCancelAndRefusals() throws Exception
	{
		Application_Android activity = launch();
		AlertDialog dialog = prompt(activity, "Jan");
		assertEquals("Name", shadowOf(dialog).getTitle().toString());
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Jan", edit.getText().toString());

		// A new request followed by Reset before the tick must not open a second dialog, and the
		// state stays 0, which means no answer yet.
		activity.SoftKeyboardShow("Again", "");
		activity.SoftKeyboardReset();
		tick(300);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, activity.SoftKeyboardIsDone());

		edit.setText("Ewa");
		// OK is expected to return the edited text, not the text the prompt opened with, and to
		// set the state to 1.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick(0);
		assertEquals(1, activity.SoftKeyboardIsDone());
		assertEquals("Ewa", activity.SoftKeyboardQueryText());

		activity.SoftKeyboardReset();
		// A second Reset in a row must give the same 0 as one.
		activity.SoftKeyboardReset();
		assertEquals(0, activity.SoftKeyboardIsDone());
		prompt(activity, "Ola").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tick(0);
		// Cancel gives -1 and an empty text, whatever the field held.
		assertEquals(-1, activity.SoftKeyboardIsDone());
		assertEquals("", activity.SoftKeyboardQueryText());
		activity.SoftKeyboardReset();
	}

	@Test public void brightnessScaledClampedAndRestored() throws Exception
	{
		Application_Android activity = launch();
		float original = activity.getWindow().getAttributes().screenBrightness;
		int[] asked = { 128, 400, -1 };
		// Requests are on a 0..255 scale divided by 255: 128 gives about 0.502, 400 is clamped to
		// 1, and -1 restores the brightness the window had before any change.
		float[] expected = { 128 / 255f, 1f, original };
		for (int i = 0; i < asked.length; i++)
		{
			activity.BacklightCtrlSetBrightnes(asked[i]);
			// Each request is checked after a tick of 600 ms, giving the activity's brightness
			// updater time to apply it.
			tick(600);
			assertEquals(expected[i], activity.getWindow().getAttributes().screenBrightness, 1e-6);
		}
	}

	void sendSensorEvent(int type, float... values)
	{
		// Delivered to every listener registered for the default sensor of that type; timestamp 7
		// shows up in the engine line after the three values.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(7).build());
	}

	@Test public void sensorValuesTurnedToRotationAndSentByType()
	{
		Application_Android activity = launch();
		// With (3, 4, 9): rotation 0 keeps x and y, 1 gives (-y, x) = (-4, 3), 2 negates both to
		// (-3, -4), and 3 gives (y, -x) = (4, -3); z is never changed.
		String[] expected = { "3.0 4.0 9.0", "-4.0 3.0 9.0", "-3.0 -4.0 9.0", "4.0 -3.0 9.0" };
		for (int rotation = 0; rotation < 4; rotation++)
		{
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			sendSensorEvent(Sensor.TYPE_ACCELEROMETER, 3, 4, 9);
			assertEquals("Acc " + expected[rotation] + " 7 " + activity.mView.GetAppPtr(), lastEngineCall());
		}
		// The display is still at rotation 3 from the loop, so (1, 2, 3) becomes (2, -1, 3) by the
		// same (y, -x) swap.
		sendSensorEvent(Sensor.TYPE_ORIENTATION, 1, 2, 3);
		assertEquals("Orientation 2.0 -1.0 3.0 7 " + activity.mView.GetAppPtr(), lastEngineCall());
		sendSensorEvent(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
		assertEquals("Gyro 2.0 -1.0 3.0 7 " + activity.mView.GetAppPtr(), lastEngineCall());
	}

	@Test public void backExitsOnlyWhenEngineSaysYes()
	{
		// The activity is never resumed here, so the engine view has not started its app, and the
		// stub engine's BackButton answers 0, so the activity must not finish.
		Application_Android waiting = Robolectric.buildActivity(Application_Android.class).create().start().get();
		waiting.onBackPressed();
		assertFalse(waiting.isFinishing());

		Application_Android running = launch();
		running.onBackPressed();
		assertTrue(running.isFinishing());
	}

	@Test public void pauseStopsAndResumeRestartsTasks() throws Exception
	{
		ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class).setup();
		Application_Android activity = controller.get();
		float original = activity.getWindow().getAttributes().screenBrightness;
		activity.BacklightCtrlSetBrightnes(0);
		tick(600);
		assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);

		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertNull(activity.mBrightnessUpdater);
		// Stopping is expected to put back the window's original brightness even before the
		// activity starts again.
		controller.stop().restart();
		assertEquals(original, activity.getWindow().getAttributes().screenBrightness, 0);
		controller.start().resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		assertNotNull(activity.mBrightnessUpdater);
		// After resume a new updater is expected to apply the stored level 0 again, so the level
		// set before the pause survives it.
		tick(600);
		assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertNotNull(shadowOf(notifications).getNotification(1));

		activity.finish();
		// Only a pause while finishing is expected to cancel notification 1 and unregister the
		// receivers; the earlier pause left them in place.
		controller.pause();
		assertNull(shadowOf(notifications).getNotification(1));
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test public void openLinkStartsViewInNewTask()
	{
		Application_Android activity = launch();
		activity.openLink("https://example.com/a");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/a"), intent.getData());
		// The flags are compared with equals, so FLAG_ACTIVITY_NEW_TASK must be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test public void vibrateRunsForGivenTime()
	{
		launch().ENVVibrate(120);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
	}

	@Test public void storageStatesAndPaths()
	{
		Application_Android activity = launch();
		String[] states = { Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED };
		// A read-only medium counts as mounted but not writable; shared and removed count as
		// neither.
		int[] mounted = { 1, 1, 0, 0 };
		int[] writable = { 1, 0, 0, 0 };
		for (int i = 0; i < states.length; i++)
		{
			ShadowEnvironment.setExternalStorageState(states[i]);
			assertEquals(states[i], mounted[i], activity.isExternalStorageMounted());
			assertEquals(states[i], writable[i], activity.isExternalStorageWritable());
		}
		assertEquals(Environment.getRootDirectory().getAbsolutePath(), activity.getRootDirectory());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getExternalStorageDirectory());
		// The directory name is expected to be the package name.
		assertEquals("pl.renvabex.babysoundslite", activity.getApplicationDirectoryName());
	}

	@Test public void messagesShowToasts() throws Exception
	{
		Application_Android activity = launch();
		// Both methods are reached through reflection with setAccessible, so the test can call
		// them whatever their access.
		java.lang.reflect.Method plain = Application_Android.class.getDeclaredMethod("ShowMessageBox", String.class);
		java.lang.reflect.Method formatted = Application_Android.class.getDeclaredMethod("ShowMessageBoxF", String.class, Object[].class);
		plain.setAccessible(true);
		formatted.setAccessible(true);
		plain.invoke(activity, "Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The arguments go as one Object[], which invoke hands to the method's varargs parameter.
		formatted.invoke(activity, "%d of %s", new Object[] { 3, "six" });
		assertEquals("3 of six", ShadowToast.getTextOfLatestToast());
	}

	@Test public void lowMemoryAndFinalization()
	{
		Application_Android activity = launch();
		activity.onLowMemory();
		assertEquals("OnLowMemory", lastEngineCall());
		activity.CallFinalization();
		assertTrue(activity.isFinishing());
	}
}
