// Stand-in for the native engine's Java side, which can't be had here. Each call the app makes is
// written to android.util.Log under the tag "EngineInterface", so a run or a test sees what the
// engine received; its answers follow the app handles that WindowViewObjectAndroid_Android starts.
package com.ewbm.SO;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class EngineInterface
{
	static final String TAG = "EngineInterface";

	// Handles of the apps whose banner was clicked.
	static Set<Integer> mBannerClicked = new HashSet<Integer>();

	static void Received(String Name, Object... Args)
	{
		StringBuilder Line = new StringBuilder(Name);

		for (Object Arg: Args)
			Line.append(' ').append(Arg);

		Log.i(TAG, Line.toString());
	}

	public static void OnLowMemory()
	{
		Received("OnLowMemory");
	}

	public static void MarketLicenceMask(int Mask, int Flags)
	{
		Received("MarketLicenceMask", Mask, Flags);
	}

	public static void SetupHardwareFeatures(int AccPresent, int GyroPresent, int OrientPresent)
	{
		Received("SetupHardwareFeatures", AccPresent, GyroPresent, OrientPresent);
	}

	public static void SetupEnviro(String BuildModel, String UserName, int Market, Activity Host)
	{
		Received("SetupEnviro", BuildModel, UserName, Market);
	}

	public static void Acc(float X, float Y, float Z, long Timestamp, int AppPtr)
	{
		Received("Acc", X, Y, Z, Timestamp, AppPtr);
	}

	public static void Orientation(float X, float Y, float Z, long Timestamp, int AppPtr)
	{
		Received("Orientation", X, Y, Z, Timestamp, AppPtr);
	}

	public static void Gyro(float X, float Y, float Z, long Timestamp, int AppPtr)
	{
		Received("Gyro", X, Y, Z, Timestamp, AppPtr);
	}

	public static int IsInitialized(int AppPtr)
	{
		return (AppPtr != 0) ? 1 : 0;
	}

	// The stand-in has no inner screens to step back through: an initialized app may exit.
	public static int BackButton(int AppPtr)
	{
		return IsInitialized(AppPtr);
	}

	public static void AdMobClicked(int AppPtr)
	{
		Received("AdMobClicked", AppPtr);
		mBannerClicked.add(AppPtr);
	}

	public static int IsAdMobBannerWasClicked(int AppPtr)
	{
		return mBannerClicked.contains(AppPtr) ? 1 : 0;
	}
}
