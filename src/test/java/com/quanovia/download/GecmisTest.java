/*
 * Drives the history screen end to end. Helpers write records straight into the VtMediaBrowser
 * database before the app starts, then launch it, switch to history and wait for a first row. Each
 * row's menu opens from its tusDetay button and its items are picked by their labels. The tests
 * cover labels, icons, order, open, rename, delete, cancel and download again. Records must be
 * saved before gecmisiAc, because the list is read when the history screen opens.
 */
package com.quanovia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovia.download.siniflar.TMedyaItem;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GecmisTest extends AnaTestTabani
{
	/**
	 * MedyaId is set to the title, so each title gets its own media id. The database id returned
	 * by KayitEt is kept in VtId.
	 */
	private static TMedyaItem kaydet(String buBaslik, int buDurum, String buAdresLokal)
	{
		TMedyaItem buItem = new TMedyaItem();
		buItem.Baslik = buBaslik;
		buItem.MedyaId = buBaslik;
		buItem.MedyaTuru = "mp3";
		buItem.Durum = buDurum;
		buItem.AdresUzak = "http://127.0.0.1/" + buBaslik;
		buItem.AdresLokal = buAdresLokal;
		// Opens and closes its own database handle for each record.
		VtMediaBrowser buVt = new VtMediaBrowser(RuntimeEnvironment.getApplication()).Ac();
		buItem.VtId = buVt.KayitEt(buItem);
		buVt.Kapat();
		return buItem;
	}

	/**
	 * Writes VERI as a real file so Open and Delete have something to act on. State 3 is the value
	 * the state test expects to show as Completed.
	 */
	private File tamamlanmisKaydiAc() throws Exception
	{
		File buDosya = indirilen("biten.mp3");
		buDosya.getParentFile().mkdirs();
		Files.write(buDosya.toPath(), VERI);
		kaydet("biten", 3, buDosya.getPath());
		gecmisiAc();
		return buDosya;
	}

	private void gecmisiAc()
	{
		baslat();
		bul(R.id.tushistory).performClick();
		// satir reads ListView children, so only rows that are laid out count. The wait ends once
		// row 0 has been drawn.
		bekle(() -> satir(0) != null);
	}

	private AlertDialog menuAc(int sira)
	{
		satir(sira).findViewById(R.id.tusDetay).performClick();
		bekle();
		// The row menu is taken as the most recent dialog shown.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	private static List<String> menuYazilari(AlertDialog buMenu)
	{
		List<String> sonuc = new ArrayList<>();
		ListAdapter buAdaptor = buMenu.getListView().getAdapter();
		for(int i = 0; i < buAdaptor.getCount(); i++) sonuc.add(buAdaptor.getItem(i).toString());
		return sonuc;
	}

	private void menuSec(AlertDialog buMenu, String buYazi)
	{
		// Picks an item by its label. A label that is not in the menu gives indexOf -1.
		shadowOf(buMenu.getListView()).performItemClick(menuYazilari(buMenu).indexOf(buYazi));
		bekle();
	}

	/** Each state's label, icon and menu; a downloading item shows the progress panel instead. */
	@Test
	@Config(qualifiers = "h1000dp")
	public void gecmisDurumlariEnYenisiUsteListelenir() throws Exception
	{
		// Saved oldest first and listed newest first, so row 0 is "iptal" and row 4 is "bekleyen".
		// The h1000dp qualifier makes the screen tall enough that all five rows are laid out for
		// getChildAt. The states map as 0 Waiting, 1 Downloading, 3 Completed, -666 Not completed
		// and 17 Cancelled.
		kaydet("bekleyen", 0, null);
		kaydet("inen", 1, null);
		kaydet("biten", 3, null);
		kaydet("hatali", -666, null);
		kaydet("iptal", 17, null);
		gecmisiAc();

		String[] basliklar = {"iptal", "hatali", "biten", "inen", "bekleyen"};
		String[] durumlar = {"Cancelled", "Not completed", "Completed", "Downloading", "Waiting"};
		int[] simgeler = {R.drawable.tema01_gecmis_durum_iptaledilmis, R.drawable.tema01_gecmis_durum_tamamlanamamis,
				R.drawable.tema01_gecmis_durum_tamamlanmis, R.drawable.tema01_gecmis_durum_iniyor, R.drawable.tema01_gecmis_durum_bekliyor};
		for(int i = 0; i < basliklar.length; i++)
		{
			assertEquals(basliklar[i], satirYazisi(i, R.id.lblBaslik));
			assertEquals(durumlar[i], satirYazisi(i, R.id.lblDurum));
			// Drawables loaded twice are different objects, so the comparison uses their constant
			// states.
			assertEquals(aktivite.getResources().getDrawable(simgeler[i]).getConstantState(),
					satir(i).findViewById(R.id.imgDurum).getBackground().getConstantState());
		}

		List<String> tekrar = Arrays.asList("Download again", "Delete", "Close");
		// Cancelled and Not completed rows offer Download again, Completed offers Open and Rename,
		// and Waiting offers only Cancel. Row 3 is Downloading and gets no menu, which the check
		// below covers.
		assertEquals(tekrar, menuYazilari(menuAc(0)));
		menuSec((AlertDialog)ShadowDialog.getLatestDialog(), "Close");
		assertEquals(tekrar, menuYazilari(menuAc(1)));
		menuSec((AlertDialog)ShadowDialog.getLatestDialog(), "Close");
		assertEquals(Arrays.asList("Open", "Rename", "Delete", "Close"), menuYazilari(menuAc(2)));
		menuSec((AlertDialog)ShadowDialog.getLatestDialog(), "Close");
		assertEquals(Arrays.asList("Cancel", "Close"), menuYazilari(menuAc(4)));
		menuSec((AlertDialog)ShadowDialog.getLatestDialog(), "Close");

		// On a downloading row, tusDetay opens the progress panel for that item instead of a menu.
		satir(3).findViewById(R.id.tusDetay).performClick();
		assertTrue(bul(R.id.panelIlerleme).isShown());
		assertTrue(bul(R.id.tusIptalEt).isShown());
		assertEquals("inen", ((TextView)bul(R.id.lblItemBasligi)).getText().toString());
	}

	@Test
	public void tamamlananSatirVeMenusuDosyayiAcar() throws Exception
	{
		File buDosya = tamamlanmisKaydiAc();

		// A plain click on a completed row starts a view intent for the file's URI. The menu's
		// Open item must start the same one.
		satir(0).performClick();
		Intent acilan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, acilan.getAction());
		assertEquals(Uri.fromFile(buDosya), acilan.getData());

		menuSec(menuAc(0), "Open");
		assertEquals(Uri.fromFile(buDosya), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	@Test
	public void yeniAdKaydedilirVeListelenir() throws Exception
	{
		tamamlanmisKaydiAc();

		// The rename panel opens with the current title filled in.
		menuSec(menuAc(0), "Rename");
		EditText txtRename = bul(R.id.txtRename);
		assertTrue(bul(R.id.panelRename).isShown());
		assertEquals("biten", txtRename.getText().toString());
		txtRename.setText("yeni ad");
		bul(R.id.tusRename).performClick();
		bekle();

		assertEquals(View.GONE, bul(R.id.panelRename).getVisibility());
		assertEquals("yeni ad", satirYazisi(0, R.id.lblBaslik));
		VtMediaBrowser buVt = new VtMediaBrowser(aktivite).Ac();
		assertEquals("yeni ad", buVt.TumKayitlar().get(0).Baslik);
		buVt.Kapat();
	}

	@Test
	public void silinenKayitVeDosyaKalmaz() throws Exception
	{
		File buDosya = tamamlanmisKaydiAc();

		menuSec(menuAc(0), "Delete");
		// The toast is the title and "Deleted" on two lines. The wait also needs the list to be
		// empty.
		bekle(() -> "biten\nDeleted".equals(ShadowToast.getTextOfLatestToast()) && satir(0) == null);

		assertFalse(buDosya.exists());
		VtMediaBrowser buVt = new VtMediaBrowser(aktivite).Ac();
		assertTrue(buVt.TumKayitlar().isEmpty());
		buVt.Kapat();
	}

	/** A waiting item is cancelled from its menu, a running or connecting one from the progress panel. */
	@Test
	public void bekleyenVeInenIptalEdilir() throws Exception
	{
		// The slow /yavas download keeps the downloader busy, so the second link queues as
		// Waiting. Back goes from history to the link entry screen in between.
		baslat();
		linkiIndir(adres("/yavas/buyuk.mp4"), "buyuk");
		bekle(() -> "Downloading".equals(satirYazisi(0, R.id.lblDurum)));
		aktivite.onBackPressed();
		bekle();
		linkiIndir(adres("/dosya/kucuk.mp3"), "kucuk");
		bekle(() -> "Waiting".equals(satirYazisi(0, R.id.lblDurum)));

		menuSec(menuAc(0), "Cancel");
		bekle(() -> "Cancelled".equals(satirYazisi(0, R.id.lblDurum)));

		satir(1).findViewById(R.id.tusDetay).performClick();
		assertTrue(bul(R.id.panelIlerleme).isShown());
		ProgressBar proIlerleme = bul(R.id.proIlerleme);
		// Waits for some progress so the cancel lands mid-transfer, after the file exists.
		bekle(() -> proIlerleme.getProgress() > 0);
		bul(R.id.tusIptalEt).performClick();
		bekle(() -> "Cancelled".equals(satirYazisi(1, R.id.lblDurum)));

		// If the length is unchanged after 300 ms and below the full size, writing has stopped.
		// The queued small file must never be created.
		File buyuk = indirilen("buyuk.mp4");
		long boyut = buyuk.length();
		Thread.sleep(300);
		assertEquals(boyut, buyuk.length());
		assertTrue(boyut < YAVAS_BOYUT);
		assertFalse(indirilen("kucuk.mp3").exists());

		// cancelled while still connecting, before the file is opened
		aktivite.onBackPressed();
		bekle();
		// /gec holds back the response for a second, so this cancel arrives while the request is
		// still connecting.
		linkiIndir(adres("/gec/baglanan.mp4"), "baglanan");
		bekle(() -> "Downloading".equals(satirYazisi(0, R.id.lblDurum)));
		satir(0).findViewById(R.id.tusDetay).performClick();
		bul(R.id.tusIptalEt).performClick();
		bekle(() -> "Cancelled".equals(satirYazisi(0, R.id.lblDurum)));
	}

	/** A server error and a closed port leave the row not completed; downloading again completes. */
	@Test
	public void tamamlanamayanTekrarIndirilir() throws Exception
	{
		baslat();
		// hataVer starts true, so /hata answers with status 500.
		linkiIndir(adres("/hata/hatali.mp3"), "hatali");
		bekle(() -> "Not completed".equals(satirYazisi(0, R.id.lblDurum)));
		aktivite.onBackPressed();
		bekle();
		linkiIndir(kapaliAdres("/yok.mp3"), "erisilemez");
		// Row 0 was "hatali" before this, so the wait also checks the title to be sure the new row
		// is the one read.
		bekle(() -> "erisilemez".equals(satirYazisi(0, R.id.lblBaslik)) && "Not completed".equals(satirYazisi(0, R.id.lblDurum)));

		// With errors off, /hata serves VERI. The older "hatali" record is now row 1 because the
		// newer record is on top.
		hataVer = false;
		menuSec(menuAc(1), "Download again");
		bekle(() -> "Completed".equals(satirYazisi(1, R.id.lblDurum)));
		assertArrayEquals(VERI, Files.readAllBytes(indirilen("hatali.mp4").toPath()));
	}
}
