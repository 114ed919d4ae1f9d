/*
 * Not a check but a run: it launches the activity without a Play services package, lets one second
 * of real time pass and idles the main looper so that delayed work runs. It then prints the
 * content view tree, every posted notification and every call that the engine stub logged. print
 * walks the tree depth first and adds two spaces of indent for each level.
 */
package pl.renvabex.babysoundslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The host's part: launches the activity as a device would and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test public void launch() throws Exception
	{
		Application_Android activity = Robolectric.buildActivity(Application_Android.class).setup().get();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Content view:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification: shadowOf(manager).getAllNotifications())
			System.out.println("Notification: " + notification.tickerText + " / " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());

		System.out.println("Engine received:");
		for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("EngineInterface"))
			System.out.println("  " + item.msg);
	}

	static void print(View view, String indent)
	{
		// Width and height are the laid-out size, so a view that never went through layout prints
		// 0x0.
		System.out.println(indent + view.getClass().getName() + " id=" + view.getId() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
