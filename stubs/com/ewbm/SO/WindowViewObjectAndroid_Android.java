// Stand-in for the native engine's view, which can't be had here: one solid colour where the engine
// would draw. Its first onResume starts an engine app with a handle of its own; after
// setOnPauseFinalization(true) the next onPause ends that app.
package com.ewbm.SO;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

public class WindowViewObjectAndroid_Android extends View
{
	static int mLastAppPtr = 0;

	int mAppPtr = 0;
	boolean mPauseFinalization = false;

	public WindowViewObjectAndroid_Android(Activity activity, Handler handler, Application application, boolean translucent, int dpi, int flags, String apkFilePath, String dataPath)
	{
		super(activity);
		setBackgroundColor(Color.rgb(0x1b, 0x2a, 0x49));
	}

	public void onResume()
	{
		if (mAppPtr == 0) mAppPtr = ++mLastAppPtr;
	}

	public void onPause()
	{
		if (mPauseFinalization) mAppPtr = 0;
	}

	public int GetAppPtr()
	{
		return mAppPtr;
	}

	public void setOnPauseFinalization(boolean Finalize)
	{
		mPauseFinalization = Finalize;
	}
}
