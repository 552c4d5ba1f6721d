/*
 * Feeds a ListView with download-history rows built from a list of TMedyaItem records. getView
 * inflates a row for each position and fills its title, date, and a status label and icon. It
 * wires two clicks back to the single registered IGecmisDuyurucu: tapping the row reports
 * onMedyaItemTiklandi, and tapping the detail button reports onMedyaItemSecildi. The adapter keeps
 * the list reference it was given, so changes the caller makes to that list show up on the next
 * redraw.
 */
package com.quanovia.download.siniflar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovia.download.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AdaptorGecmis extends BaseAdapter
{
	/**
	 * Stored by reference, not copied; getCount, getItem, getItemId and getView all index straight
	 * into it.
	 */
	private ArrayList<TMedyaItem> anaListe;
	private Context anaContext;
	private int satirLayout = -1;
	private LayoutInflater arayuzYapici = null;
	/**
	 * Callback contract for the hosting screen; both methods receive this adapter and the item of
	 * the row that was touched.
	 */
	public interface IGecmisDuyurucu {
		void onMedyaItemTiklandi(AdaptorGecmis sender, TMedyaItem buItem);
		void onMedyaItemSecildi(AdaptorGecmis sender, TMedyaItem buItem);
	};
	/**
	 * Null until setSecilmeDinleyici is called; each click handler checks it at click time, so
	 * clicks before registration are dropped.
	 */
	private IGecmisDuyurucu secilmeDuyurucu = null;

	// Kurucu
	public AdaptorGecmis(Context buContext, int buLayoutId, ArrayList<TMedyaItem> buListe) {
		anaContext = buContext;
		anaListe = buListe;
		this.satirLayout = buLayoutId;
		this.arayuzYapici = LayoutInflater.from(anaContext);
	}

	public void setSecilmeDinleyici(IGecmisDuyurucu buDuyurucu) {
		this.secilmeDuyurucu = buDuyurucu;
	}

	@Override
	public int getCount() {
		return anaListe.size();
	}

	@Override
	public Object getItem(int position) {
		return anaListe.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the item's database id, or 0 when the list holds a null entry at that position.
		long sonuc = 0;
		TMedyaItem buItem = anaListe.get(position);
		if(buItem != null) {
			sonuc = buItem.VtId;
		}
		return sonuc;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TMedyaItem buItem = anaListe.get(position);
		// A new row is inflated on every call and convertView is not used, so every row gets its
		// own listeners bound to its own item.
		View sonuc = arayuzYapici.inflate(satirLayout, null);

		// Satir tiklandiginda
		sonuc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(secilmeDuyurucu != null) {
					secilmeDuyurucu.onMedyaItemTiklandi(AdaptorGecmis.this, buItem);
				}
			}
		});

		SInenKontroller buKontroller = new SInenKontroller(sonuc);
		buKontroller.Etiket.setText(buItem.Baslik);
		// With no timestamp, the date label keeps whatever text the layout gives it. The pattern
		// prints the year, the full month name in the device locale, the day and the 24-hour time.
		if(buItem.NeZaman != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM dd HH:mm:ss", Locale.getDefault());
			buKontroller.LblTarih.setText(dateFormat.format(buItem.NeZaman));
		}
		if(buItem.MedyaTuru.equalsIgnoreCase(TMedyaItem.MedyaTuruVideo)) {

		}

		// Indirme durumuna gore etiket ve simge
		switch(buItem.Durum) {
			case TInecekDosya.INME_BEKLIYOR:
				buKontroller.LblDurum.setText(R.string.lbl_download_waiting);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_bekliyor);
				break;
			case TInecekDosya.INME_BASLADI:
				buKontroller.LblDurum.setText(R.string.lbl_download_downloading);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_iniyor);
				break;
			case TInecekDosya.INME_CALISIYOR:
				buKontroller.LblDurum.setText(R.string.lbl_download_downloading);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_iniyor);
				break;
			case TInecekDosya.INME_TAMAMLANDI:
				buKontroller.LblDurum.setText(R.string.lbl_download_completed);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_tamamlanmis);
				break;
			case TInecekDosya.INME_TAMAMLANAMADI:
				buKontroller.LblDurum.setText(R.string.lbl_download_notcompleted);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_tamamlanamamis);
				break;
			case TInecekDosya.INME_IPTAL_EDILDI:
				buKontroller.LblDurum.setText(R.string.lbl_download_terminated);
				buKontroller.ImgSimge.setBackgroundResource(R.drawable.tema01_gecmis_durum_iptaledilmis);
				break;
		}

		// Tus tiklandiginda
		buKontroller.TusBilgi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(secilmeDuyurucu != null) {
					secilmeDuyurucu.onMedyaItemSecildi(AdaptorGecmis.this, buItem);
				}
			}
		});
		return sonuc;
	}


	/**
	 * Looks up the row's child views once per inflated row; the row layout must contain all five
	 * ids.
	 */
	private static class SInenKontroller {
		public TextView Etiket;
		public TextView LblDurum;
		public TextView LblTarih;
		public LinearLayout ImgSimge;
		public ImageButton TusBilgi;

		// Kurucu
		public SInenKontroller(View ustView) {
			this.Etiket = ustView.findViewById(R.id.lblBaslik);
			this.LblDurum = ustView.findViewById(R.id.lblDurum);
			this.LblTarih = ustView.findViewById(R.id.lblTarih);
			this.ImgSimge = ustView.findViewById(R.id.imgDurum);
			this.TusBilgi = ustView.findViewById(R.id.tusDetay);
		}
	}
}
