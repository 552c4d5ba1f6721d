/*
 * Tests the link entry screen. A typed link gets a time-prefixed name, downloads and appears as
 * Completed in history. The tests also cover the link scheme check, extensions taken from shared
 * links, the Browse button, and the help pager with both ways back. Each test starts through the
 * base class, which also creates the download service the activity asked for.
 */
package com.quanovia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovia.download.servisler.ServisIndirici;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GirisEkraniTest extends AnaTestTabani
{
	@Test
	public void baslangictaGirisEkraniVeServisAcilir()
	{
		baslat();

		// The launch alone must have started the download service.
		assertTrue(ServisIndirici.AcikMi());
		assertEquals(View.VISIBLE, bul(R.id.txtLink).getVisibility());
		assertEquals(View.GONE, bul(R.id.panelDosyaAdi).getVisibility());
		assertEquals("Browse", ((Button)bul(R.id.tusbrowse)).getText().toString());
		assertEquals("History", ((Button)bul(R.id.tushistory)).getText().toString());
		assertEquals("Help", ((Button)bul(R.id.tushelp)).getText().toString());
		assertTrue(bul(R.id.tushelp).isShown());
	}

	@Test
	public void yazilanLinkIndirilirVeGecmisteTamamlandiGorunur() throws Exception
	{
		baslat();
		// The prefix is taken before and after typing, so the check still passes if the hour
		// changes in between.
		String once = saatOneki();
		linkiYaz(adres("/dosya/sarki.mp3"));
		String sonra = saatOneki();

		String ad = ((EditText)bul(R.id.txtDosyaAdi)).getText().toString();
		assertTrue(ad, ad.startsWith(once) || ad.startsWith(sonra));
		assertEquals(View.VISIBLE, bul(R.id.panelDosyaAdi).getVisibility());

		bul(R.id.tusindir).performClick();
		// The toast is read straight after the click, before the looper runs.
		assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
		bekle();
		// Finding the history list shows the app switched to the history screen after starting the
		// download.
		assertNotNull(bul(R.id.lstGecmis));

		bekle(() -> "Completed".equals(satirYazisi(0, R.id.lblDurum)));
		assertEquals(ad, satirYazisi(0, R.id.lblBaslik));
		assertArrayEquals(VERI, Files.readAllBytes(indirilen(ad + ".mp3").toPath()));
	}

	/** An https link is taken as an http one is; any other is refused. */
	@Test
	public void httpIleBaslamayanLinkReddedilir() throws Exception
	{
		baslat();
		// A valid link is typed first so the name panel opens, then the text is replaced by an ftp
		// link.
		linkiYaz(adres("/dosya/a.mp3")).setText("ftp://127.0.0.1/a.mp3");
		bul(R.id.tusindir).performClick();
		bekle();

		assertEquals("Invalid link", ShadowToast.getTextOfLatestToast());
		assertNotNull(bul(R.id.txtLink));
		// A refused link must leave both the service queue and the database empty.
		assertTrue(ServisIndirici.Ornek.AnaListe().isEmpty());
		VtMediaBrowser buVt = new VtMediaBrowser(RuntimeEnvironment.getApplication()).Ac();
		assertTrue(buVt.TumKayitlar().isEmpty());
		buVt.Kapat();

		// to a closed port, so the item leaves the shared queue before the next test
		linkiYaz(kapaliAdres("/dosya/b.mp3").replace("http://", "HTTPS://"));
		// The link is typed with an uppercase HTTPS scheme and is still accepted with a
		// "Downloading" toast.
		bul(R.id.tusindir).performClick();
		assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
		bekle(() -> ServisIndirici.Ornek.AnaListe().isEmpty());
	}

	/**
	 * A shared link fills in the link and a name; the extension comes from the link, else from the
	 * type; one of more than four characters is no extension. A link typed later is not replaced.
	 */
	@Test
	public void paylasilanLinkinUzantisiBelirlenir() throws Exception
	{
		// Columns are path, MIME type, typed name and expected extension. "klip.webm" keeps webm
		// from the link. "ses" takes mp3 from audio/mpeg. "film" and "tipsiz" end as mp4. In
		// "uzun.mpega" the five-character ending is not taken as an extension, so it becomes mp4.
		String[][] durumlar = {
				{"/dosya/klip.webm", "video/mp4", "klip", "webm"},
				{"/dosya/ses", "audio/mpeg", "ses", "mp3"},
				{"/dosya/film", "video/mp4", "film", "mp4"},
				{"/dosya/tipsiz", null, "tipsiz", "mp4"},
				{"/dosya/uzun.mpega", null, "uzun", "mp4"}};
		for(String[] durum : durumlar)
		{
			Intent buIntent = new Intent(Intent.ACTION_VIEW);
			buIntent.setDataAndType(Uri.parse(adres(durum[0])), durum[1]);
			// Each round launches a new activity with the shared intent.
			baslat(buIntent);

			assertEquals(adres(durum[0]), ((EditText)bul(R.id.txtLink)).getText().toString());
			assertFalse(((EditText)bul(R.id.txtDosyaAdi)).getText().toString().isEmpty());
			assertEquals(View.GONE, bul(R.id.panelYardimci).getVisibility());

			((EditText)bul(R.id.txtDosyaAdi)).setText(durum[2]);
			bul(R.id.tusindir).performClick();
			// Done once the file under the expected name and extension holds all of VERI.
			bekle(() -> indirilen(durum[2] + "." + durum[3]).length() == VERI.length);
		}

		// a link typed after the shared one stays when the app comes back from the browser
		baslat(new Intent(Intent.ACTION_VIEW, Uri.parse(adres("/dosya/paylasilan.mp4"))));
		EditText txtLink = linkiYaz(adres("/dosya/yazilan.mp3"));
		bul(R.id.tusbrowse).performClick();
		// Leaving and coming back replays the lifecycle. The link typed afterwards must not be
		// replaced by the shared one.
		aktiviteDenetcisi.pause().stop().restart().start().resume();
		bekle();
		assertEquals(adres("/dosya/yazilan.mp3"), txtLink.getText().toString());
	}

	@Test
	public void browseAramaSayfasiniAcar()
	{
		baslat();
		bul(R.id.tusbrowse).performClick();

		Intent acilan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, acilan.getAction());
		assertEquals(Uygulama.GenelAramaLinki, acilan.getDataString());
	}

	@Test
	public void yardimSayfalariGezilirVeGeriDonulur()
	{
		baslat();
		String[] sayfalar = aktivite.getResources().getStringArray(R.array.yardim_sayfalari);
		// The first round leaves help with Back, the second with the action bar's Up item.
		for(int donus = 0; donus < 2; donus++)
		{
			bul(R.id.tushelp).performClick();
			bekle();
			ViewPager pager = bul(R.id.view_pager);
			assertEquals(sayfalar.length, pager.getAdapter().getCount());
			// Jumps to the last page. sayfaGorunur then looks for its text among the pager's child
			// views.
			pager.setCurrentItem(sayfalar.length - 1);
			bekle();
			assertTrue(sayfaGorunur(pager, sayfalar[sayfalar.length - 1]));
			assertEquals("Help", aktivite.getSupportActionBar().getTitle().toString());

			if(donus == 0) aktivite.onBackPressed();
			else shadowOf(aktivite).clickMenuItem(android.R.id.home);
			bekle();
			assertNotNull(bul(R.id.txtLink));
			assertEquals("Download All", aktivite.getSupportActionBar().getTitle().toString());
		}
	}

	/** year_month_day_hour of now, the month counted from 1 and the hour from 0 to 23. */
	private static String saatOneki()
	{
		// Fields are not zero-padded, so month 3 prints as "3" and not "03".
		return new SimpleDateFormat("yyyy_M_d_H").format(new Date());
	}

	private static boolean sayfaGorunur(ViewPager pager, String buYazi)
	{
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			// Every child is expected to be a TextView, as AdaptorYardim makes them.
			if(buYazi.equals(((TextView)pager.getChildAt(i)).getText().toString())) return true;
		}
		return false;
	}
}
