/*
 * Fragment where the user gives a link and a file name to download. A link arrives in two ways:
 * typed and confirmed with Enter, or passed from the activity through LinkiIndir in an ACTION_VIEW
 * intent. Both paths end in intenteGoreLink, which fills the link and a time-based name, keeps the
 * extension in sonUzanti, enables the download button and shows the name panel. The download
 * button accepts only http or https links. It fills a missing name, then sends a TMedyaItem to the
 * listener given to setEkranDuyurucu. The history and help buttons only forward to that listener.
 */
package com.quanovia.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanovia.download.siniflar.TMedyaItem;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class EkranGiris extends Fragment
{
	private Intent gelenIntent;

	private EditText txtLink;
	private EditText txtDosyaAdi;

	/**
	 * The last of the two text fields to gain focus. onPause hides the keyboard for it.
	 */
	private EditText seciliEdit;

	private Button tusIndir;
	private Button tusBrowse;
	private Button tusHistory;
	private Button tusHelp;

	private LinearLayout panelDosyaAdi;
	private LinearLayout panelYardimci;

	public interface IEkranGirisDinleyici
	{
		public void onBunuIndir(TMedyaItem buItem);
		public void onGecmisiGoster();
		public void onYardimiGoster();
	}

	/**
	 * Null until setEkranDuyurucu is called. Without it, a valid download click and the history
	 * and help buttons do nothing.
	 */
	private IEkranGirisDinleyici anaDuyurucu = null;

	/**
	 * Replaced by every intenteGoreLink call and copied into MedyaTuru when a download starts.
	 */
	private String sonUzanti = "mp4";

	public void setEkranDuyurucu(IEkranGirisDinleyici buDuyurucu)
	{
		anaDuyurucu = buDuyurucu;
	}

	private void klavyeyiKapat(EditText buText)
	{
		if(buText!=null)
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(buText.getWindowToken(),0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		klavyeyiKapat(seciliEdit);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_aktivite_ana,container,false);

		kontrolleriAyarla(rootView);

		return rootView;
	}

	public void LinkiIndir(Intent buIntent)
	{
		gelenIntent = buIntent;

		// A null intent, as onResume passes after the first resume, leaves the form unchanged.
		if(gelenIntent!=null)
		{
			intentYorumla(gelenIntent);
		}
	}

	private void intentYorumla(Intent buIntent)
	{
		// Only ACTION_VIEW intents fill the form and hide the helper panel. Other actions change
		// nothing.
		if(buIntent.getAction().equals(Intent.ACTION_VIEW))
		{
			intentActionuYorumla(buIntent);
			panelYardimci.setVisibility(LinearLayout.GONE);
		}
	}

	private void intentActionuYorumla(Intent buIntent)
	{
		String buData = buIntent.getDataString();
		String buTip = buIntent.getType();
		String buUzanti = uzantiBul(buData);

		if(buData!=null)
		{
			if(buTip!=null)
			{
				// Types are matched case-insensitively by substring. A video type falls back to
				// mp4 and an audio type to mp3. For example, audio data whose last dot is followed
				// by more than four characters gets mp3. A non-null type containing neither word
				// is ignored, and no type at all falls back to mp4.
				if(buTip.toLowerCase().indexOf("video")>-1)
				{
					if(buUzanti!=null)
					{
						intenteGoreLink(buData,buUzanti);
					}
					else
					{
						intenteGoreLink(buData,"mp4");
					}
				}
				else if(buTip.toLowerCase().indexOf("audio")>-1)
				{
					if(buUzanti!=null)
					{
						intenteGoreLink(buData,buUzanti);
					}
					else
					{
						intenteGoreLink(buData,"mp3");
					}
				}
			}
			else
			{
				if(buUzanti!=null)
				{
					intenteGoreLink(buData,buUzanti);
				}
				else
				{
					intenteGoreLink(buData,"mp4");
				}
			}
		}
	}

	private void intenteGoreLink(String buLink,String buUzanti)
	{
		txtLink.setText(buLink);

		// Typed links reach here with uzantiBul's result, so a link without a usable extension
		// gets mp4.
		if(buUzanti!=null)
		{
			sonUzanti = buUzanti;
		}
		else
		{
			sonUzanti = "mp4";
		}

		// The file name is regenerated on every call, which replaces any name the user typed.
		txtDosyaAdi.setText(tarihtenAd());

		tusIndir.setEnabled(true);
		panelDosyaAdi.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Hour, minute and second are joined with the minute and second padded to two digits, so hour
	 * 2, minute 5, second 7 give "20507".
	 */
	private String tarihtenAd()
	{
		Calendar buCal = Calendar.getInstance();
		int buYil = buCal.get(Calendar.YEAR);
		int buAy = buCal.get(Calendar.MONTH) + 1;
		int buGun = buCal.get(Calendar.DATE);
		int buSaat = buCal.get(Calendar.HOUR_OF_DAY);
		int buDakika = buCal.get(Calendar.MINUTE);
		int buSaniye = buCal.get(Calendar.SECOND);

		// Year, month and day come first, unpadded and joined by underscores. The month is shifted
		// because Calendar.MONTH counts from 0, so its value 0 becomes 1.
		return String.valueOf(buYil)+"_"+String.valueOf(buAy)+"_"+String.valueOf(buGun)+"_"+String.valueOf(buSaat)+String.format(Locale.US,"%02d%02d",buDakika,buSaniye);
	}

	private void kontrolleriAyarla(View anaView)
	{
		tusIndir = anaView.findViewById(R.id.tusindir);
		tusIndir.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				indirmeKontrolu();
			}
		});

		panelDosyaAdi = anaView.findViewById(R.id.panelDosyaAdi);
		// Stays hidden until a link has been recognised.
		panelDosyaAdi.setVisibility(LinearLayout.GONE);

		panelYardimci = anaView.findViewById(R.id.panelYardimci);

		tusBrowse = anaView.findViewById(R.id.tusbrowse);
		tusBrowse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens Uygulama.GenelAramaLinki in whatever app handles an ACTION_VIEW of that
				// address.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uygulama.GenelAramaLinki));
				startActivity(browserIntent);
			}
		});

		tusHistory = anaView.findViewById(R.id.tushistory);
		tusHistory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(anaDuyurucu!=null)
				{
					anaDuyurucu.onGecmisiGoster();
				}
			}
		});

		tusHelp = anaView.findViewById(R.id.tushelp);
		tusHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(anaDuyurucu!=null)
				{
					anaDuyurucu.onYardimiGoster();
				}
			}
		});

		txtLink = anaView.findViewById(R.id.txtLink);
		txtLink.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Only the key-down half of Enter is acted on, so one press runs this once.
					// Returning false lets the field handle the key as usual.
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						dosyaAdiniBulVeGoster();
						panelYardimci.setVisibility(LinearLayout.GONE);
					}
				}

				return false;
			}
		});
		txtLink.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					seciliEdit = txtLink;
				}
			}
		});

		txtDosyaAdi = anaView.findViewById(R.id.txtDosyaAdi);
		txtDosyaAdi.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					seciliEdit = txtDosyaAdi;
				}
			}
		});

	}

	private void indirmeKontrolu()
	{
		String buAdres = txtLink.getText().toString();
		String buBaslik = txtDosyaAdi.getText().toString();

		if(buBaslik!=null)
		{
			buBaslik = buBaslik.trim();
		}

		int httpPozisyonu = buAdres.toLowerCase().indexOf("http://");

		if(httpPozisyonu==0 || buAdres.toLowerCase().startsWith("https://"))
		{
			if(anaDuyurucu!=null)
			{
				TMedyaItem buItem = new TMedyaItem();
				buItem.AdresUzak = buAdres;

				if(buBaslik!=null)
				{
					// An empty name is rebuilt from the link. That also rewrites the link field
					// with its trimmed text and resets sonUzanti.
					if(buBaslik.length()==0)
					{
						dosyaAdiniBulVeGoster();
						buBaslik = txtDosyaAdi.getText().toString();
					}
				}
				else
				{
					dosyaAdiniBulVeGoster();
					buBaslik = txtDosyaAdi.getText().toString();
				}

				buItem.Baslik = buBaslik;
				buItem.MedyaTuru = sonUzanti;
				// The title doubles as the media id.
				buItem.MedyaId = buItem.Baslik;

				// Clears the stored intent once the download has been handed on.
				gelenIntent = null;

				anaDuyurucu.onBunuIndir(buItem);
			}
		}
		else
		{
			Toast.makeText(getActivity(),getString(R.string.msg_invalidlink),Toast.LENGTH_SHORT).show();
		}
	}

	private void dosyaAdiniBulVeGoster()
	{
		String buLink = txtLink.getText().toString();

		if(buLink!=null)
		{
			buLink = buLink.trim();

			if(buLink.length()>0)
			{
				int httpPozisyonu = buLink.toLowerCase().indexOf("http://");

				// Links without an http or https prefix leave the name, extension and panel
				// untouched.
				if(httpPozisyonu==0 || buLink.toLowerCase().startsWith("https://"))
				{
					linktenDosyaAdiUret(buLink);
				}
			}
		}
	}

	private void linktenDosyaAdiUret(String buLink)
	{
		String buUzanti = uzantiBul(buLink);

		intenteGoreLink(buLink,buUzanti);
	}

	// Returns the text after the last dot, or null if it is longer than 4 characters
	private String uzantiBul(String buLink)
	{
		String sonuc = null;
		// Text with no dot also gives null. A link ending in clip.mp4 gives mp4, while one whose
		// last dot is followed by com/watch gives null for its nine characters.
		int sonNokta = buLink.lastIndexOf(".");
		if(sonNokta>-1)
		{
			sonuc = buLink.substring(sonNokta+1);
			if(sonuc.length()>4)
			{
				sonuc = null;
			}
		}

		return sonuc;
	}

}
