// Stand-in for the ads SDK's AdRequest (not served by the registries): a request that asks for
// nothing, built the way AktiviteAna builds it.
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest()
	{
	}

	public static final class Builder
	{
		public Builder addTestDevice(String buCihaz)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
