// Stand-in for the ad service's banner sizes (Google Mobile Ads), which no registry reached here serves.
package com.google.android.gms.ads;

public class AdSize
{
	// The smart banner is as wide as the screen and 50 dp high.
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int mWidth;
	final int mHeight;

	public AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}
}
