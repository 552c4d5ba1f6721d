// Stand-in for the ads SDK's banner AdView (not served by the registries; an ad service is not
// rebuilt here): an empty ViewGroup that loads and shows no ad, so it takes no room on the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Context buContext)
	{
		super(buContext);
	}

	public void setAdSize(AdSize buBoyut)
	{
	}

	public void setAdUnitId(String buId)
	{
	}

	public void loadAd(AdRequest buIstek)
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
