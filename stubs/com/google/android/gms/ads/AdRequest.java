// Stand-in for the ad service's request (Google Mobile Ads), which no registry reached here serves.
// The app's requests name test devices, which a test ad always fills.
package com.google.android.gms.ads;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder
	{
		/**
		 * The id is ignored here, unlike Google Mobile Ads, which records it in the request.
		 */
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
