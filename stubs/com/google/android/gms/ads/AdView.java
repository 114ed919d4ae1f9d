// Stand-in for the ad service's banner (Google Mobile Ads), which no registry reached here serves:
// a solid strip that a test ad fills. A click opens the ad and leaves the app, as a real banner
// does when it opens the advertiser's page.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	AdSize mAdSize = AdSize.SMART_BANNER;
	String mAdUnitId;
	AdListener mAdListener;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(0xf2, 0xc1, 0x2e));
		setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mAdListener.onAdOpened();
					mAdListener.onAdLeftApplication();
				}
			}
		);
	}

	public void setAdSize(AdSize adSize)
	{
		mAdSize = adSize;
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
		// Reports a load at once and never fails, unlike Google Mobile Ads, which loads over the
		// network and may call onAdFailedToLoad.
		mAdListener.onAdLoaded();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
			(int)(mAdSize.mHeight * getResources().getDisplayMetrics().density));
	}
}
