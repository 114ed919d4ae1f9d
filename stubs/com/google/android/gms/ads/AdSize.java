// Stand-in for the ad service's banner sizes (Google Mobile Ads), which no registry reached here serves.
package com.google.android.gms.ads;

public class AdSize
{
	// The smart banner is as wide as the screen and 50 dp high.
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int mHeight;

	AdSize(int height)
	{
		mHeight = height;
	}
}
