// Stand-in for the ads SDK's InterstitialAd (not served by the registries; an ad service is not
// rebuilt here): it never loads an ad, so isLoaded() answers false and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
	public InterstitialAd(Context buContext)
	{
	}

	public void setAdUnitId(String buId)
	{
	}

	public void setAdListener(AdListener buDinleyici)
	{
	}

	public void loadAd(AdRequest buIstek)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
