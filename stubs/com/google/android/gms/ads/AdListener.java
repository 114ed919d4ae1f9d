// Stand-in for the ad service's listener (Google Mobile Ads), which no registry reached here serves.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdOpened() {}

	public void onAdLeftApplication() {}

	public void onAdClosed() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLoaded() {}
}
