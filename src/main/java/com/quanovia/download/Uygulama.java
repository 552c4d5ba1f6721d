/*
 * Application class holding static settings shared across the app: the download folder name, the
 * browse link, the ad switches and the ad unit ids. IndirmeServisiniAc starts ServisIndirici only
 * while its static Ornek is null, so repeated calls from AktiviteAna.onCreate do not start it
 * again.
 */
package com.quanovia.download;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.quanovia.download.servisler.ServisIndirici;

public class Uygulama extends Application
{
	private static Context anaContext;

	public static String AnaKlasor = "DownloadAll";
	public static String GenelAramaLinki = "http://www.google.com/";

	public static boolean ReklamGosterilsin = true;
	public static int hangiReklam = 1;

	public static String Reklam_Amazon = "AMAZON_APP_KEY_PLACEHOLDER";
	public static String Reklam_Admob_AnaSayfa = "ADMOB_BANNER_AD_UNIT_ID_PLACEHOLDER";
	public static String Reklam_Admob_Gecis = "ADMOB_INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER";

	public Uygulama()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	public static void IndirmeServisiniAc(Context buContext)
	{
		// Only the first context passed in is kept. Later calls leave anaContext unchanged.
		if(anaContext == null)
		{
			anaContext = buContext;
		}

		if (ServisIndirici.Ornek == null)
		{
			Intent buIntent = new Intent(buContext, ServisIndirici.class);
			buContext.startService(buIntent);
		}
	}
}
