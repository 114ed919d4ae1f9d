// Stand-in for the ad service's full-screen ad (Google Mobile Ads), which no registry reached here
// serves: a load fills it with a test ad, and show() logs it under the tag "InterstitialAd" and
// uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	String mAdUnitId;
	AdListener mAdListener;
	boolean mLoaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		mLoaded = true;
		mAdListener.onAdLoaded();
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		if (!mLoaded) return;
		mLoaded = false;
		// Only logs here; the library shows a full-screen ad and calls onAdOpened.
		Log.i("InterstitialAd", "show " + mAdUnitId);
	}
}
