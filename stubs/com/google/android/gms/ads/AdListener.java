// Stand-in for the ads SDK's AdListener (not served by the registries): the stand-in ads never
// show, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed()
	{
	}
}
