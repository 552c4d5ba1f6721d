/*
 * Main screen that shows one of three fragments in R.id.container: the link entry form, the
 * download history, or help. The value in gorunenEkran records which one is shown, and it drives
 * the back button and the history menu item. The entry form reports three things through its
 * listener: a download request, a request for history and a request for help. A download is handed
 * to the running ServisIndirici instance, and then history is shown. When ads are on, a banner
 * fills panelReklam. An interstitial is shown each time history opens and is reloaded after each
 * close.
 */
package com.quanovia.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quanovia.download.servisler.ServisIndirici;
import com.quanovia.download.siniflar.FragmentGecmis;
import com.quanovia.download.siniflar.TMedyaItem;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

public class AktiviteAna extends AppCompatActivity
{
	public static final String ARG_FORM_NUMARASI = "form_numarasi";

	public static final int EKRAN_GIRIS = 0;
	public static final int EKRAN_GECMIS = 1;
	public static final int EKRAN_YARDIM = 2;

	/**
	 * Each show method sets this before its fragment transaction, and onBackPressed and
	 * ekranaGoreMenu read it. It is not restored from savedInstanceState, so it holds EKRAN_GIRIS
	 * whenever onCreate reaches its switch.
	 */
	private int gorunenEkran = EKRAN_GIRIS;
	private Intent gelenIntent;

	private android.view.Menu anaMenu = null;

	private LinearLayout panelReklam = null;
	private AdView admobAdView;
	private InterstitialAd mInterstitialAd;

	/**
	 * Set to each new entry form and cleared when the history screen attaches. While it is
	 * non-null, onResume hands it the launching intent.
	 */
	private EkranGiris aktifGirisEkrani = null;

	private void reklamKontrolu()
	{
		// When ads are off, the panel keeps whatever visibility the layout gives it and no
		// interstitial is created.
		if(Uygulama.ReklamGosterilsin)
		{
			panelReklam = findViewById(R.id.panelReklam);
			panelReklam.setOrientation(LinearLayout.VERTICAL);
			panelReklam.setVisibility(LinearLayout.VISIBLE);

			// Only the value 1 adds a banner. Any other value leaves the panel empty but still
			// prepares the interstitial below.
			switch (Uygulama.hangiReklam)
			{
				case 1: admobReklam();
					break;
				default: break;
			}

			gecisReklaminiHazirla();

		}
	}

	private void admobReklam()
	{
		admobAdView = new AdView(this);
		panelReklam.addView(admobAdView);
		admobAdView.setAdSize(AdSize.SMART_BANNER);
		admobAdView.setAdUnitId(Uygulama.Reklam_Admob_AnaSayfa);

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		admobAdView.loadAd(adRequestBuilder.build());
	}

	private void gecisReklaminiGoster(boolean sonraKapat)
	{
		if(mInterstitialAd!=null)
		{
			// Nothing is shown until a load has finished, so opening history before then shows no
			// interstitial.
			if (mInterstitialAd.isLoaded())
			{
				mInterstitialAd.show();
			}
		}
	}

	private void gecisReklaminiHazirla()
	{
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(Uygulama.Reklam_Admob_Gecis);
		yeniGecisReklamiIste();
		// Loading again on each close keeps one interstitial prepared for the next time history
		// opens.
		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				yeniGecisReklamiIste();
			}
		});

	}

	/**
	 * Created while the activity is constructed on the main thread, so the delayed load below runs
	 * on that thread even though it is posted from a worker thread.
	 */
	private Handler handlerGecis = new Handler();

	// Requests the next interstitial ad after a 3 second delay
	private void yeniGecisReklamiIste()
	{
		Thread buKanal = new Thread(new Runnable()
		{
			@Override
			public void run ()
			{
				handlerGecis.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The request names the emulator as a test device.
						AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
						mInterstitialAd.loadAd(adRequest);
					}
				}, 3000);
			}
		});

		buKanal.start();
	}

	@Override
	protected void onPause()
	{
		if (admobAdView != null)
		{
			admobAdView.pause();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Hands the launching intent on once, so a shared link reaches the entry screen and a later
		// resume does not overwrite what the user typed; while history is shown aktifGirisEkrani is
		// null and nothing is passed on.
		gelenIntent = getIntent();
		setIntent(null);

		if(aktifGirisEkrani!=null)
		{
			aktifGirisEkrani.LinkiIndir(gelenIntent);
		}

		if (admobAdView != null)
		{
			admobAdView.resume();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (admobAdView != null)
		{
			admobAdView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Started before the layout so ServisIndirici.Ornek can be ready before the first
		// download. medyaIndir drops a request while the service is not open.
		Uygulama.IndirmeServisiniAc(getApplicationContext());

		setContentView(R.layout.aktivite_ana);
		reklamKontrolu();

		// A new activity therefore always opens on the entry form.
		switch(gorunenEkran)
		{
			case EKRAN_GIRIS: girisFormunuGoster();
				break;

			case EKRAN_GECMIS: gecmisFormunuGoster();
				break;

			default: break;
		}

		// The database is opened, read in full and closed. Any exception is swallowed, and one
		// thrown by Ac or TumKayitlar skips Kapat.
		gecmisiOku();
	}

	@Override
	public void onAttachFragment(android.support.v4.app.Fragment fragment)
	{
		super.onAttachFragment(fragment);

		// Runs on every replace, so the menu follows the fragment just attached. Before
		// onCreateOptionsMenu stores anaMenu this does nothing. On the help screen neither case
		// matches, so the history item keeps its last visibility.
		ekranaGoreMenu();
	}

	private void ekranaGoreMenu()
	{
		android.view.MenuItem buItem;

		if(anaMenu!=null)
		{
			switch(gorunenEkran)
			{
				case EKRAN_GIRIS:
					buItem = anaMenu.findItem(R.id.action_gecmis);
					if(buItem!=null)
					{
						buItem.setVisible(true);
					}
					break;

				case EKRAN_GECMIS:
					// Stops onResume from passing an intent to an entry form that is no longer on
					// screen.
					aktifGirisEkrani = null;
					buItem = anaMenu.findItem(R.id.action_gecmis);
					if(buItem!=null)
					{
						buItem.setVisible(false);
					}

					break;

				default: break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// No transaction is added to the back stack, so leaving history or help rebuilds a fresh
		// entry form instead of popping back.
		if(gorunenEkran== EKRAN_GIRIS)
		{
			super.onBackPressed();
		}
		else
		{
			girisFormunuGoster();
		}
	}

	private void actionBarGiris()
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar!=null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setTitle(getString(R.string.app_name));
		}
	}

	private void actionBarGeri(String buBaslik)
	{
		ActionBar buBar = getSupportActionBar();

		if(buBar!=null)
		{
			buBar.setDisplayShowTitleEnabled(true);
			buBar.setDisplayHomeAsUpEnabled(true);
			buBar.setHomeButtonEnabled(true);
			buBar.setTitle(buBaslik);
		}
	}

	private void girisFormunuGoster()
	{
		gorunenEkran = EKRAN_GIRIS;

		actionBarGiris();

		FragmentManager buManager = getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putInt(ARG_FORM_NUMARASI, gorunenEkran);

		EkranGiris buGiris = new EkranGiris();
		// A new EkranGiris is built on every call, so a link typed earlier is not kept. The
		// listener is attached before the commit.
		aktifGirisEkrani = buGiris;
		buGiris.setArguments(args);

		buGiris.setEkranDuyurucu(new EkranGiris.IEkranGirisDinleyici() {
			@Override
			public void onBunuIndir(TMedyaItem buItem) {
				medyaIndir(buItem);
			}

			@Override
			public void onGecmisiGoster() {
				gecmisFormunuGoster();
			}

			@Override
			public void onYardimiGoster() {
				yardimFormunuGoster();
			}
		});

		FragmentTransaction buTrans = buManager.beginTransaction();
		buTrans.replace(R.id.container,buGiris,EkranGiris.class.getName());
		buTrans.commit();
	}

	private void gecmisFormunuGoster()
	{
		gorunenEkran = EKRAN_GECMIS;

		// The up arrow enabled here comes back as android.R.id.home in onOptionsItemSelected.
		actionBarGeri(getString(R.string.action_downloads));

		FragmentManager buManager = getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putInt(ARG_FORM_NUMARASI, gorunenEkran);

		FragmentGecmis buGecmis = new FragmentGecmis();

		FragmentTransaction buTrans = buManager.beginTransaction();
		buTrans.replace(R.id.container,buGecmis,FragmentGecmis.class.getName());
		buTrans.commit();

		// Shown on every entry to history, including right after a download starts.
		gecisReklaminiGoster(false);
	}

	private void yardimFormunuGoster()
	{
		gorunenEkran = EKRAN_YARDIM;

		actionBarGeri(getString(R.string.lbl_help));

		FragmentManager buManager = getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putInt(ARG_FORM_NUMARASI, gorunenEkran);

		EkranYardim buYardim = new EkranYardim();

		FragmentTransaction buTrans = buManager.beginTransaction();
		buTrans.replace(R.id.container,buYardim,EkranYardim.class.getName());
		buTrans.commit();
	}

	private void gecmisiOku()
	{
		VtMediaBrowser buVt = new VtMediaBrowser(getApplicationContext());
		try
		{
			buVt.Ac();
			buVt.TumKayitlar();
			buVt.Kapat();
		}
		catch(Exception e)
		{
			// database errors are ignored
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		anaMenu = menu;
		getMenuInflater().inflate(R.menu.aktivite_ana, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int id = item.getItemId();

		switch(id)
		{
			case R.id.action_gecmis:
				gecmisFormunuGoster();
				break;

			// The up arrow from actionBarGeri leads back to a new entry form.
			case android.R.id.home:
				girisFormunuGoster();
				break;

			default: break;
		}

		// Both cases still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void medyaIndir(TMedyaItem buItem)
	{
		if(ServisIndirici.AcikMi())
		{
			// The item's MedyaTuru supplies the extension, and Uygulama.AnaKlasor supplies the
			// base folder name.
			ServisIndirici.Ornek.MedyaItemIndir(buItem,buItem.MedyaTuru, Uygulama.AnaKlasor);
			gosterVeIndirmeyeGec();
		}
	}

	private void gosterVeIndirmeyeGec()
	{
		// The toast confirms the start before history replaces the entry form.
		Toast.makeText(getApplicationContext(),getString(R.string.lbl_download_downloading),Toast.LENGTH_LONG).show();
		gecmisFormunuGoster();
	}
}
