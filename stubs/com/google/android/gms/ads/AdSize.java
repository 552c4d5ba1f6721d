// Stand-in for the ads SDK's AdSize (not served by the registries): only the banner size that
// AktiviteAna asks for.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize()
	{
	}
}
