/*
 * Shows the download history in a list and lets the user act on one entry at a time. The list is
 * loaded from the VtMediaBrowser database on a worker thread and handed to an AdaptorGecmis on the
 * handler's thread. Three broadcast receivers listen to ServisIndirici: one moves the progress
 * bar, and the other two reload the list. Row taps and detail-button taps both set secilenItem,
 * which play, redownload, cancel, delete and rename all read, so those actions assume a selection
 * was made first. A started or running download opens an inline status panel, while other states
 * open a context menu whose item order encodes the chosen action.
 */
package com.quanovia.download.siniflar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovia.download.R;
import com.quanovia.download.Uygulama;
import com.quanovia.download.servisler.ServisIndirici;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

import java.io.File;
import java.util.ArrayList;

public class FragmentGecmis extends Fragment
{
	/**
	 * Set by the adapter callbacks and by itemeGoreContextMenuGoster; it keeps pointing at the
	 * last touched item until another one is touched.
	 */
	private TMedyaItem secilenItem = null;
	/**
	 * Replaced wholesale by each background load; the adapter is built on whatever list this field
	 * holds when the posted runnable runs.
	 */
	private ArrayList<TMedyaItem> anaListe = new ArrayList<TMedyaItem>();
	private ListView gecmisListesi = null;

	private LinearLayout panelRename = null;
	private Button tusRename = null;
	private EditText txtRename = null;

	// Indirme ilerleme durumu icin eklenenler
	private LinearLayout panelUst = null;
	private RelativeLayout panelIlerleme = null;
	private ProgressBar proInen = null;
	private Button tusIptalEt = null;
	private Button tusGizle = null;
	private TextView lblItemBasligi = null;

	// Indirme ilerlemesi degistiginde kullaniliyor
	private boolean ilerlemeYayincisiKayitliMi = false;
	/**
	 * Converts the byte counts sent by the service into a whole percent: 512 read of 2048 gives
	 * 0.25, then 25, which becomes the progress bar value.
	 */
	private BroadcastReceiver ilerlemeAlicisi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int buOkunan = intent.getIntExtra(ServisIndirici.IN_OKUNAN_MIKTAR, 0);
			int buToplam = intent.getIntExtra(ServisIndirici.IN_TOPLAM_BOYUT, 0);
			float buBolum = buOkunan / (float)buToplam;
			int buYuzde = (int)(100 * buBolum);
			proInen.setProgress(buYuzde);
		}
	};

	// Indirme durumu degistiginde kullaniliyor
	private boolean indiYayincisiKayitliMi = false;
	/**
	 * Any change in download state hides both status panels and reloads the whole list from the
	 * database.
	 */
	private BroadcastReceiver indiAlicisi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			panelUst.setVisibility(View.GONE);
			panelIlerleme.setVisibility(View.GONE);
			ekraniDoldur();
		}
	};

	// Liste degistiginde kullaniliyor
	private boolean listeDegistiYayincisiKayitliMi = false;
	/**
	 * Reacts exactly like indiAlicisi, but for the list-changed action.
	 */
	private BroadcastReceiver listeDegistiAlicisi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			panelUst.setVisibility(View.GONE);
			panelIlerleme.setVisibility(View.GONE);
			ekraniDoldur();
		}
	};


	@Override
	public void onResume() {
		// The flags stop a second registration when onResume runs again after a pause, since the
		// receivers are released only in onDestroy.
		if(!ilerlemeYayincisiKayitliMi) {
			getActivity().registerReceiver(ilerlemeAlicisi, new IntentFilter(ServisIndirici.IN_ILERLEME_AKSIYONU));
			ilerlemeYayincisiKayitliMi = true;
		}
		if(!indiYayincisiKayitliMi) {
			getActivity().registerReceiver(indiAlicisi, new IntentFilter(ServisIndirici.IN_INME_AKSIYONU));
			indiYayincisiKayitliMi = true;
		}
		if(!listeDegistiYayincisiKayitliMi) {
			getActivity().registerReceiver(listeDegistiAlicisi, new IntentFilter(ServisIndirici.IN_LISTEDEGISTI_AKSIYONU));
			listeDegistiYayincisiKayitliMi = true;
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Each unregister is guarded separately so one failure does not skip the rest; a flag is
		// cleared only when its unregister succeeds.
		if(ilerlemeYayincisiKayitliMi) {
			try {
				getActivity().unregisterReceiver(ilerlemeAlicisi);
				ilerlemeYayincisiKayitliMi = false;
			} catch (Exception ignored) {

			}
		}
		if(indiYayincisiKayitliMi) {
			try {
				getActivity().unregisterReceiver(indiAlicisi);
				indiYayincisiKayitliMi = false;
			} catch (Exception ignored) {

			}
		}
		if(listeDegistiYayincisiKayitliMi) {
			try {
				getActivity().unregisterReceiver(listeDegistiAlicisi);
				listeDegistiYayincisiKayitliMi = false;
			} catch (Exception ignored) {

			}
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Hides the soft keyboard tied to the rename field before the fragment leaves the
		// foreground.
		klavyeyiKapat(txtRename);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		View sonuc = inflater.inflate(R.layout.fragment_gecmis, container, false);
		// Views must be bound before the first load, because the load's posted runnable attaches
		// the adapter to gecmisListesi.
		kontrolleriHazirla(sonuc);
		ekraniDoldur();
		return sonuc;
	}

	private void kontrolleriHazirla(View anaView)
	{
		gecmisListesi = anaView.findViewById(R.id.lstGecmis);

		// Isim degistirme bolumuyle ilgili
		panelRename = anaView.findViewById(R.id.panelRename);
		panelRename.setVisibility(View.GONE);
		txtRename = anaView.findViewById(R.id.txtRename);
		tusRename = anaView.findViewById(R.id.tusRename);
		tusRename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				secilenIteminAdiniDegistir();
			}
		});

		// Indirme durumuyla ilgili
		panelUst = anaView.findViewById(R.id.panelUst);
		panelUst.setVisibility(View.GONE);
		panelIlerleme = anaView.findViewById(R.id.panelIlerleme);
		proInen = anaView.findViewById(R.id.proIlerleme);
		tusIptalEt = anaView.findViewById(R.id.tusIptalEt);
		tusIptalEt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel acts on secilenItem, which is set before this panel is shown; when no
				// service instance exists, the tap does nothing.
				if(ServisIndirici.Ornek != null) {
					ServisIndirici.Ornek.IptalEt(secilenItem.MedyaId);
				}
			}
		});
		tusGizle = anaView.findViewById(R.id.tusGizle);
		tusGizle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				panelUst.setVisibility(View.GONE);
			}
		});
		lblItemBasligi = anaView.findViewById(R.id.lblItemBasligi);

	}


	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper,
	 * where the adapter is attached to the list.
	 */
	private final Handler callDoldur = new Handler();
	private void ekraniDoldur() {
		listeyiDoldur();
	}

	private void listeyiDoldur() {
		gizliDoldur();
	}

	private void gizliDoldur()
	{
		// Database work runs on a new thread. On any exception the previous anaListe is kept, and
		// the adapter is still rebuilt from it.
		Thread buThread = new Thread(new Runnable() {
			@Override
			public void run() {
				VtMediaBrowser buVt = new VtMediaBrowser(getActivity());
				try {
					buVt.Ac();
					anaListe = buVt.TumKayitlar();
					buVt.Kapat();
				} catch(Exception ignored) {

				}
				callDoldur.post(new Runnable() {
					@Override
					public void run() {
						FragmentActivity buAktivite = getActivity();
						// The fragment may have been detached while the thread ran; in that case
						// the loaded list is not shown.
						if(buAktivite != null) {
							AdaptorGecmis buAdap = new AdaptorGecmis(getActivity(), R.layout.satir_gecmis, anaListe);
							buAdap.setSecilmeDinleyici(gecmisDinleyici);
							gecmisListesi.setAdapter(buAdap);
						}
					}
				});
			}
		});
		buThread.start();
	}

	/**
	 * Both callbacks record the item first, because secileniOynat reads only secilenItem and not
	 * the argument.
	 */
	private AdaptorGecmis.IGecmisDuyurucu gecmisDinleyici = new AdaptorGecmis.IGecmisDuyurucu() {
		@Override
		public void onMedyaItemSecildi(AdaptorGecmis sender, TMedyaItem buItem) {
			secilenItem = buItem;
			itemeGoreContextMenuGoster(buItem);
		}

		@Override
		public void onMedyaItemTiklandi(AdaptorGecmis sender, TMedyaItem buItem) {
			secilenItem = buItem;
			secileniOynat();
		}
	};

	// Listedeki bitmemis indirmeleri tamamlanamamis olarak isaretler
	public void tamamlanamayanlariBelirle() {
		// Changes only the in-memory items. Waiting, started, running and not-started all become
		// INME_TAMAMLANAMADI, and other states are left as they are. Nothing here saves the change
		// or redraws the list.
		for(TMedyaItem buItem: anaListe) {
			switch(buItem.Durum) {
				case TInecekDosya.INME_BEKLIYOR:
					buItem.Durum = TInecekDosya.INME_TAMAMLANAMADI;
					break;
				case TInecekDosya.INME_BASLADI:
					buItem.Durum = TInecekDosya.INME_TAMAMLANAMADI;
					break;
				case TInecekDosya.INME_CALISIYOR:
					buItem.Durum = TInecekDosya.INME_TAMAMLANAMADI;
					break;
				case TInecekDosya.INME_BASLAMADI:
					buItem.Durum = TInecekDosya.INME_TAMAMLANAMADI;
					break;
			}
		}
	}

	private void itemeGoreContextMenuGoster(TMedyaItem buItem)
	{
		this.secilenItem = buItem;
		// Started or running downloads get the inline progress panel instead of a menu.
		if(secilenItem.Durum == TInecekDosya.INME_CALISIYOR) {
			itemeGoreEkraniAyarla();
		} else if(secilenItem.Durum == TInecekDosya.INME_BASLADI) {
			itemeGoreEkraniAyarla();
		} else {
			// The root view is registered only while the menu is opened, so it does not act as a
			// context-menu host at other times; onCreateContextMenu fills the menu for
			// secilenItem.
			registerForContextMenu(getView());
			getActivity().openContextMenu(getView());
			unregisterForContextMenu(getView());
		}
	}

	/**
	 * Ordinals double as menu item order values and onContextItemSelected maps the order back, so
	 * the order of these constants also sets the display order.
	 */
	private static enum EMenuSiralamasi {
		Oynat,
		MuzikCalaraEkle,
		CalmaListesineEkle,
		TekrarYukle,
		IptalEt,
		IsminiDegistir,
		Sil,
		Vazgec,
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(secilenItem.Baslik);
		// Every item shares the view's id, so only the order value tells them apart. For example,
		// a completed item gets orders 0, 5, 6 and 7, shown as open, rename, delete and close.
		// States not listed here add no items.
		switch(secilenItem.Durum) {
			case TInecekDosya.INME_BEKLIYOR:
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.IptalEt.ordinal(), getString(R.string.lbl_terminate));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Vazgec.ordinal(), getString(R.string.lbl_close));
				break;
			case TInecekDosya.INME_TAMAMLANAMADI:
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.TekrarYukle.ordinal(), getString(R.string.lbl_download_again));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Sil.ordinal(), getString(R.string.lbl_delete));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Vazgec.ordinal(), getString(R.string.lbl_close));
				break;
			case TInecekDosya.INME_IPTAL_EDILDI:
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.TekrarYukle.ordinal(), getString(R.string.lbl_download_again));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Sil.ordinal(), getString(R.string.lbl_delete));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Vazgec.ordinal(), getString(R.string.lbl_close));
				break;
			case TInecekDosya.INME_TAMAMLANDI:
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Oynat.ordinal(), getString(R.string.lbl_open));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.IsminiDegistir.ordinal(), getString(R.string.lbl_rename));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Sil.ordinal(), getString(R.string.lbl_delete));
				menu.add(Menu.NONE, v.getId(), EMenuSiralamasi.Vazgec.ordinal(), getString(R.string.lbl_close));
				break;
		}
	}

	@Override
	 public boolean onContextItemSelected(MenuItem item)
	 {
		 // Close (Vazgec) has no branch and simply lets the menu dismiss; every path returns true
		 // to mark the selection as handled.
		 int buMenuOrder = item.getOrder();

		if(buMenuOrder == EMenuSiralamasi.Oynat.ordinal()) {
			this.secileniOynat();
		} else if(buMenuOrder == EMenuSiralamasi.TekrarYukle.ordinal()) {
			this.secileniTekrarYukle();
		} else if(buMenuOrder == EMenuSiralamasi.IptalEt.ordinal()) {
			if(ServisIndirici.Ornek != null) {
				ServisIndirici.Ornek.IptalEt(secilenItem.MedyaId);
			}
		} else if(buMenuOrder == EMenuSiralamasi.Sil.ordinal()) {
			this.secilenItemiSil();
		} else if(buMenuOrder == EMenuSiralamasi.IsminiDegistir.ordinal()) {
			// Rename only opens the panel with the current title filled in; tusRename applies the
			// change.
			txtRename.setText(secilenItem.Baslik);
			panelRename.setVisibility(View.VISIBLE);
		}
		return true;
	}

	private void itemeGoreEkraniAyarla()
	{
		// The panel is hidden first and shown again at the end, after the title and the button
		// visibility have been set for the item's status.
		panelUst.setVisibility(View.GONE);
		lblItemBasligi.setText(secilenItem.Baslik);
		// Only started and running downloads show the progress bar. Waiting keeps the cancel
		// button but hides progress, and finished, failed and cancelled items offer only the hide
		// button.
		switch(secilenItem.Durum) {
			case TInecekDosya.INME_TAMAMLANAMADI:
				panelIlerleme.setVisibility(View.GONE);
				tusIptalEt.setVisibility(View.GONE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
			case TInecekDosya.INME_TAMAMLANDI:
				panelIlerleme.setVisibility(View.GONE);
				tusIptalEt.setVisibility(View.GONE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
			case TInecekDosya.INME_IPTAL_EDILDI:
				panelIlerleme.setVisibility(View.GONE);
				tusIptalEt.setVisibility(View.GONE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
			case TInecekDosya.INME_BEKLIYOR:
				panelIlerleme.setVisibility(View.GONE);
				tusIptalEt.setVisibility(View.VISIBLE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
			case TInecekDosya.INME_BASLADI:
				panelIlerleme.setVisibility(View.VISIBLE);
				tusIptalEt.setVisibility(View.VISIBLE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
			case TInecekDosya.INME_CALISIYOR:
				panelIlerleme.setVisibility(View.VISIBLE);
				tusIptalEt.setVisibility(View.VISIBLE);
				tusGizle.setVisibility(View.VISIBLE);
				break;
		}
		panelUst.setVisibility(View.VISIBLE);
	}

	private void secilenItemiSil() {
		// Deletion runs on a worker thread and the result is posted back through callSilme; only a
		// successful delete shows the toast and reloads the list.
		this.bekleyiciyiGoster();
		Thread buKanal = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean durumu = gizliSil();
				callSilme.post(new Runnable() {
					@Override
					public void run() {
						if(durumu) {
							Toast.makeText(getActivity(), secilenItem.Baslik + "\n" + getString(R.string.msg_deleted), Toast.LENGTH_SHORT).show();
							panelUst.setVisibility(View.GONE);
							ekraniDoldur();
						}
						bekleyiciyiGizle();
					}
				});
			}
		});
		buKanal.start();
	}

	/**
	 * The database record is removed first, and the local file is deleted only if that succeeded.
	 * File errors are ignored, so the result reflects the record alone.
	 */
	private boolean gizliSil() {
		boolean sonuc = false;
		if(secilenItem != null) {
			VtMediaBrowser buVt = new VtMediaBrowser(getActivity().getApplicationContext());
			buVt.Ac();
			sonuc = buVt.KayitSil(secilenItem.VtId);
			if(sonuc) {
				buVt.Kapat();
				try {
					File buDosya = new File(secilenItem.AdresLokal);
					buDosya.delete();
				} catch(Exception ignored) {
				}
			} else {
				buVt.Kapat();
			}
		}
		return sonuc;
	}

	private void secileniTekrarYukle()
	{
		if(secilenItem != null) {
			// A music-video item is requested as mp3; anything else, including a null type, is
			// requested as mp4.
			String buUzanti = "mp4";
			if(secilenItem.MedyaTuru != null  &&  secilenItem.MedyaTuru.equalsIgnoreCase(TMedyaItem.MedyaTuruMuzikVideo)) {
				buUzanti = "mp3";
			}

			// Nothing happens when the service is not open; otherwise the download is started into
			// Uygulama.AnaKlasor and the list is reloaded.
			if(ServisIndirici.AcikMi()) {
				ServisIndirici.Ornek.MedyaItemIndir(secilenItem, buUzanti, Uygulama.AnaKlasor);
				panelUst.setVisibility(View.GONE);
				ekraniDoldur();
			}
		}
	}

	private void secileniOynat()
	{
		String tipStr;
		Intent intent;
		if(secilenItem != null  &&  secilenItem.AdresLokal != null) {
			if(secilenItem.Durum == TInecekDosya.INME_TAMAMLANDI) {
				tipStr = "video/*";
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				File buDosya = new File(secilenItem.AdresLokal);
				Uri buYol = Uri.fromFile(buDosya);
				intent.setDataAndType(buYol, tipStr);
				startActivity(intent);
			}
		}
	}

	private void secilenIteminAdiniDegistir()
	{
		if(secilenItem != null) {
			klavyeyiKapat(txtRename);
			// The in-memory title is changed and the visible rows are redrawn before the database
			// update, which runs on the calling thread.
			secilenItem.Baslik = txtRename.getText().toString();
			panelRename.setVisibility(View.GONE);
			gecmisListesi.invalidateViews();

			VtMediaBrowser buVt = new VtMediaBrowser(getActivity());
			buVt.Ac();
			buVt.BasligiGuncelle(secilenItem);
			buVt.Kapat();
		}
	}

	/**
	 * Created with the fragment, like callDoldur, and used only to report the delete result back
	 * from the worker thread.
	 */
	private final Handler callSilme = new Handler();

	private void bekleyiciyiGoster() {
	}

	private void bekleyiciyiGizle() {
	}

	/**
	 * Ignores a null field; it uses the field's window token so that the keyboard shown for that
	 * field is dismissed.
	 */
	private void klavyeyiKapat(EditText buText) {
		if(buText != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(buText.getWindowToken(), 0);
		}
	}

}
