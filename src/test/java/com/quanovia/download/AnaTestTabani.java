package com.quanovia.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovia.download.servisler.ServisIndirici;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start: launches AktiviteAna as Android would, creates
 * the ServisIndirici it asked for, runs the main looper, and serves downloads from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnaTestTabani
{
	/** What the local server sends for /xml. */
	protected static final String XML = "<kok><oge>bir</oge></kok>";
	/** What the local server sends for every other path but /yavas and a failing /hata; /gec waits a second first. */
	protected static final byte[] VERI = new byte[10000];
	/** Length of /yavas: half at once, the rest 4 KB every 40 ms. */
	protected static final int YAVAS_BOYUT = 2 * 1024 * 1024;

	static
	{
		for(int i = 0; i < VERI.length; i++) VERI[i] = (byte)(i * 7);
	}

	protected AktiviteAna aktivite;
	protected ActivityController<AktiviteAna> aktiviteDenetcisi;
	protected volatile boolean hataVer = true;
	private ServiceController<ServisIndirici> servis;
	private HttpServer sunucu;

	protected static Intent baslatmaIntenti()
	{
		Intent buIntent = new Intent(Intent.ACTION_MAIN);
		buIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		return buIntent;
	}

	protected AktiviteAna baslat()
	{
		return baslat(baslatmaIntenti());
	}

	protected AktiviteAna baslat(Intent buIntent)
	{
		aktiviteDenetcisi = Robolectric.buildActivity(AktiviteAna.class, buIntent).setup();
		aktivite = aktiviteDenetcisi.get();
		Intent servisIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if(servisIntent != null)
		{
			servis = Robolectric.buildService(ServisIndirici.class, servisIntent).create();
		}
		bekle();
		return aktivite;
	}

	/** Runs the main looper for about 100 ms of its clock. */
	protected void bekle()
	{
		for(int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	protected void bekle(BooleanSupplier buKosul)
	{
		long son = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < son)
		{
			bekle();
			if(buKosul.getAsBoolean()) return;
			try { Thread.sleep(20); } catch(InterruptedException e) { return; }
		}
		fail("condition not met in time");
	}

	protected String adres(String buYol) throws IOException
	{
		if(sunucu == null)
		{
			sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sunucu.setExecutor(Executors.newCachedThreadPool());
			sunucu.createContext("/", buIstek -> {
				String yol = buIstek.getRequestURI().getPath();
				try(OutputStream cikis = buIstek.getResponseBody())
				{
					if(yol.startsWith("/gec")) Thread.sleep(1000);
					if(yol.startsWith("/hata") && hataVer)
					{
						buIstek.sendResponseHeaders(500, -1);
					}
					else if(yol.startsWith("/yavas"))
					{
						buIstek.sendResponseHeaders(200, YAVAS_BOYUT);
						cikis.write(new byte[YAVAS_BOYUT / 2]);
						for(int i = 0; i < YAVAS_BOYUT / 2 / 4096; i++)
						{
							cikis.write(new byte[4096]);
							cikis.flush();
							Thread.sleep(40);
						}
					}
					else if(yol.startsWith("/xml"))
					{
						buIstek.sendResponseHeaders(200, XML.length());
						cikis.write(XML.getBytes("UTF-8"));
					}
					else
					{
						buIstek.sendResponseHeaders(200, VERI.length);
						cikis.write(VERI);
					}
				}
				catch(IOException | InterruptedException ignored)
				{
					// the app closed the connection
				}
			});
			sunucu.start();
		}
		return "http://127.0.0.1:" + sunucu.getAddress().getPort() + buYol;
	}

	/** A link to a port of this machine that nobody listens on. */
	protected static String kapaliAdres(String buYol) throws IOException
	{
		int port;
		try(ServerSocket buSoket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = buSoket.getLocalPort();
		}
		return "http://127.0.0.1:" + port + buYol;
	}

	/** Types the link into the entry screen and presses Enter. */
	protected EditText linkiYaz(String buLink)
	{
		EditText txtLink = bul(R.id.txtLink);
		txtLink.setText(buLink);
		txtLink.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return txtLink;
	}

	/** Types the link, presses Enter, names the file if a name is given, and presses Download. */
	protected void linkiIndir(String buLink, String buAd)
	{
		linkiYaz(buLink);
		if(buAd != null) ((EditText)bul(R.id.txtDosyaAdi)).setText(buAd);
		bul(R.id.tusindir).performClick();
		bekle();
	}

	protected static File indirilen(String buDosyaAdi)
	{
		return new File(new File(Environment.getExternalStorageDirectory(), Uygulama.AnaKlasor), buDosyaAdi);
	}

	protected <T extends View> T bul(int buId)
	{
		return aktivite.findViewById(buId);
	}

	/** The history row at this place, as the ListView shows it. */
	protected View satir(int sira)
	{
		ListView liste = bul(R.id.lstGecmis);
		return liste.getChildAt(sira);
	}

	protected String satirYazisi(int sira, int buId)
	{
		View buSatir = satir(sira);
		return buSatir == null ? null : ((TextView)buSatir.findViewById(buId)).getText().toString();
	}

	@After
	public void kapat()
	{
		if(servis != null)
		{
			// lets a finishing download post its queue check, and that check's 200 ms wait run,
			// before the service goes, so no check of this service takes the next test's item
			for(int i = 0; i < 3; i++)
			{
				try { Thread.sleep(250); } catch(InterruptedException ignored) { }
				bekle();
			}
			servis.destroy();
		}
		if(sunucu != null) sunucu.stop(0);
	}
}
