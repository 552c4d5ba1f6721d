/*
 * Checks the helper classes one at a time against the local server and Robolectric's shadows. This
 * covers the text fetcher's callbacks, the system DownloadManager wrapper and its completion
 * broadcast, a dictionary download queued behind a media download, and the history database. It
 * also covers file name cleanup, size and number helpers, and media item duration and id.
 */
package com.quanovia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.quanovia.download.servisler.ServisIndirici;
import com.quanovia.download.siniflar.GenelFonksiyonlar;
import com.quanovia.download.siniflar.GenelTextIndirici;
import com.quanovia.download.siniflar.TDictionary;
import com.quanovia.download.siniflar.TIndirici;
import com.quanovia.download.siniflar.TInecekDosya;
import com.quanovia.download.siniflar.TMedyaItem;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SiniflarTest extends AnaTestTabani
{
	@Test
	public void genelTextIndiriciSayfaVeXmlGetirir() throws Exception
	{
		Map<String, Object[]> sonuclar = new HashMap<>();
		// Four fetches start together and each callback stores its data and status word under its
		// own key. The wait below ends once all four have answered.
		new GenelTextIndirici((gonderen, veri, ileti) -> sonuclar.put("sayfa", new Object[]{veri, ileti})).WebSayfasiCek(adres("/xml"));
		new GenelTextIndirici((gonderen, veri, ileti) -> sonuclar.put("xml", new Object[]{veri, ileti})).XmlCek(adres("/xml"));
		new GenelTextIndirici((gonderen, veri, ileti) -> sonuclar.put("yok", new Object[]{veri, ileti})).WebSayfasiCek(kapaliAdres("/"));
		new GenelTextIndirici((gonderen, veri, ileti) -> sonuclar.put("hata", new Object[]{veri, ileti})).WebSayfasiCek(adres("/hata"));
		bekle(() -> sonuclar.size() == 4);

		assertEquals("basarili", sonuclar.get("sayfa")[1]);
		assertEquals(XML, sonuclar.get("sayfa")[0]);
		assertEquals("basarili", sonuclar.get("xml")[1]);
		assertEquals("kok", ((Document)sonuclar.get("xml")[0]).getDocumentElement().getTagName());
		// A closed port reports "erisimhatasi" and a 500 reports "protokolhatasi", both with null
		// data.
		assertEquals("erisimhatasi", sonuclar.get("yok")[1]);
		assertNull(sonuclar.get("yok")[0]);
		assertEquals("protokolhatasi", sonuclar.get("hata")[1]);
		assertNull(sonuclar.get("hata")[0]);
	}

	@Test
	public void tIndiriciSistemIndiricisineEklerVeSonucuDuyurur()
	{
		Context buContext = RuntimeEnvironment.getApplication();
		TIndirici buIndirici = new TIndirici(buContext);
		TInecekDosya[] biten = new TInecekDosya[1];
		buIndirici.setDuyurucu((gonderen, indirilen, aciklama) -> biten[0] = indirilen);
		// Listening starts before the broadcast is sent so the completion is received.
		buIndirici.DinlemeyeBasla();

		TInecekDosya buDosya = new TInecekDosya();
		buDosya.Etiket = "belge";
		buDosya.Uzanti = "pdf";
		buDosya.KaynakAdres = "http://127.0.0.1/belge.pdf";
		buDosya.setHedefKlasor(Environment.DIRECTORY_DOWNLOADS);
		buIndirici.Ekle(buDosya);

		// Ekle marks the file as started and stores the DownloadManager id used below.
		assertEquals(TInecekDosya.INME_BASLADI, buDosya.Durum);
		DownloadManager buYonetici = (DownloadManager)buContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request buIstek = shadowOf(buYonetici).getRequest(buDosya.DownloadId);
		// The request targets the public Download directory as label plus extension.
		assertTrue(shadowOf(buIstek).getDestination().toString().endsWith("/Download/belge.pdf"));

		// The shadow request is marked successful before the broadcast carries its id. The item is
		// then expected to come back completed.
		shadowOf(buIstek).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		buContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, buDosya.DownloadId));
		bekle(() -> biten[0] != null);
		assertEquals(TInecekDosya.INME_TAMAMLANDI, biten[0].Durum);
		buIndirici.DinlemeyiDurdur();
	}

	@Test
	public void sozlukCiftiSiradakiIndirmeyleBirlikteIndirilir() throws Exception
	{
		baslat();
		TMedyaItem buItem = new TMedyaItem();
		buItem.Baslik = "once";
		buItem.MedyaId = "once";
		buItem.AdresUzak = adres("/dosya/once");
		// The dictionary is queued behind the media item. The wait needs both files and an empty
		// main list.
		ServisIndirici.Ornek.MedyaItemIndir(buItem, "mp3", Uygulama.AnaKlasor);
		ServisIndirici.Ornek.DictionaryIndir(new TDictionary("sozluk", adres("/dosya/sozluk")), "txt", "Sozluk");

		File buDosya = new File(new File(Environment.getExternalStorageDirectory(), "Sozluk"), "sozluk.txt");
		bekle(() -> ServisIndirici.Ornek.AnaListe().isEmpty() && buDosya.length() == VERI.length);
		assertArrayEquals(VERI, Files.readAllBytes(buDosya.toPath()));
		assertArrayEquals(VERI, Files.readAllBytes(indirilen("once.mp3").toPath()));
	}

	@Test
	public void vtKayitEklerGuncellerVeDurumDegistirir()
	{
		VtMediaBrowser buVt = new VtMediaBrowser(RuntimeEnvironment.getApplication()).Ac();
		TMedyaItem bir = new TMedyaItem();
		bir.Baslik = "bir";
		bir.MedyaId = "7";
		bir.AdresUzak = "http://127.0.0.1/bir";
		// A new record gets a positive id.
		bir.VtId = buVt.KayitEt(bir);
		assertTrue(bir.VtId > 0);

		bir.Baslik = "bir yeni";
		// Saving with an existing VtId updates that row and returns the same id, so there is still
		// one record.
		assertEquals(bir.VtId, buVt.KayitEt(bir));
		assertEquals(1, buVt.TumKayitlar().size());
		assertEquals("bir yeni", buVt.KayitGetir(bir.VtId).Baslik);

		TMedyaItem olmayan = new TMedyaItem();
		olmayan.Baslik = "olmayan";
		olmayan.VtId = 999;
		// An unknown VtId gives -1 and creates nothing.
		assertEquals(-1, buVt.KayitEt(olmayan));
		assertNull(buVt.KayitGetir(999));

		TMedyaItem iki = new TMedyaItem();
		iki.Baslik = "iki";
		iki.MedyaId = "7";
		iki.AdresUzak = "http://127.0.0.1/iki";
		iki.VtId = buVt.KayitEt(iki);
		// The change matches by MedyaId, so both records sharing "7" change and lose AdresUzak.
		// "8" matches none and returns false.
		assertTrue(buVt.GecmisDurumunuDegistir("7", 17));
		assertFalse(buVt.GecmisDurumunuDegistir("8", 17));
		for(TMedyaItem buItem : buVt.TumKayitlar())
		{
			assertEquals(17, buItem.Durum);
			assertNull(buItem.AdresUzak);
		}

		iki.AdresLokal = "/yer/iki.mp3";
		iki.AdresUzak = "http://127.0.0.1/iki";
		buVt.KayitEt(iki);
		// The local path is stored and the remote address cleared. An item with no database id
		// gives false.
		assertTrue(buVt.LokalAdresiGuncelle(iki));
		assertEquals("/yer/iki.mp3", buVt.KayitGetir(iki.VtId).AdresLokal);
		assertNull(buVt.KayitGetir(iki.VtId).AdresUzak);
		assertFalse(buVt.LokalAdresiGuncelle(new TMedyaItem()));
		buVt.Kapat();
	}

	@Test
	public void hedefDosyaAdiGuvenliOlur()
	{
		TInecekDosya buDosya = new TInecekDosya();
		// With no label there is no file name.
		assertNull(buDosya.HedefDosya());
		buDosya.Etiket = " Sarki/Adi ";
		buDosya.Uzanti = "mp3";
		// The label is trimmed and the slash becomes a space.
		assertEquals("Sarki Adi.mp3", buDosya.HedefDosya());
		buDosya.setHedefDosya("My Song: Live!");
		// The new name replaces the label and keeps the mp3 extension, including the space left
		// where "!" was.
		assertEquals("My Song Live .mp3", buDosya.HedefDosya());
	}

	@Test
	public void genelFonksiyonlarSinirlari()
	{
		// Up to 1024 bytes prints in B. From 1025 it is KB with one decimal, 1048576 still reads
		// "1024.0 KB", and MB starts at 1048577.
		assertEquals("1024 B", GenelFonksiyonlar.BuyuklugeGore(1024));
		assertEquals("1.0 KB", GenelFonksiyonlar.BuyuklugeGore(1025));
		assertEquals("1024.0 KB", GenelFonksiyonlar.BuyuklugeGore(1048576));
		assertEquals("1.0 MB", GenelFonksiyonlar.BuyuklugeGore(1048577));

		// Null or non-numeric text gives 0 for both helpers.
		assertEquals(0, GenelFonksiyonlar.GuvenliInt(null));
		assertEquals(0, GenelFonksiyonlar.GuvenliInt("on"));
		assertEquals(12, GenelFonksiyonlar.GuvenliInt("12"));
		assertEquals(0f, GenelFonksiyonlar.GuvenliFloat(null), 0f);
		assertEquals(0f, GenelFonksiyonlar.GuvenliFloat("bir"), 0f);
		assertEquals(1.5f, GenelFonksiyonlar.GuvenliFloat("1.5"), 0f);

		// "+" decodes to a space and "%2F" to a slash. Null stays null and the broken escape in
		// "100%" is returned unchanged.
		assertEquals("a b c/", GenelFonksiyonlar.UrlCoz("a%20b+c%2F"));
		assertNull(GenelFonksiyonlar.UrlCoz(null));
		assertEquals("100%", GenelFonksiyonlar.UrlCoz("100%"));
	}

	@Test
	public void medyaItemSureVeKimlik()
	{
		TMedyaItem buItem = new TMedyaItem();
		buItem.Sure = 3725;
		// 3725 s is 1 h 2 min 5 s, giving "01:02:05". At 125 s the hour part is left out.
		assertEquals("01:02:05", buItem.SureStr());
		buItem.Sure = 125;
		assertEquals("02:05", buItem.SureStr());

		buItem.VtId = 42;
		// With no library id the id is the negated VtId. Once KutuphaneId is set, it is used
		// instead.
		assertEquals(-42, buItem.getId());
		buItem.KutuphaneId = 5;
		assertEquals(5, buItem.getId());
	}
}
