/*
 * Holds one media entry's metadata and local file path, with helpers that format its count and
 * duration, check whether the file exists on disk and choose an id.
 */
package com.quanovia.download.siniflar;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TMedyaItem {
	public static final String MedyaTuruResim="resim";
	public static final String MedyaTuruVideo="video";
	public static final String MedyaTuruMuzik="muzik";
	public static final String MedyaTuruMuzikVideo="muzikvideo";


	//youtube icin ortak formatlar
	public static final String YouKalitesizFormat="18";
	public static final String YouKaliteliFormat="22";
	
	public String MedyaKaynagi="google";
	public String MedyaTuru=MedyaTuruResim;
	public String MedyaId=null;
	public long KutuphaneId=0;
	public long VtId=0;
	
	public int Durum=TInecekDosya.INME_BASLAMADI;
	
	public String Baslik=null;
	public String AnahtarKelimeler=null;
	
	private String tercihEdilenFormat=null;
	
	public void setTercihEdilenFormat(String buFormat)
	{tercihEdilenFormat=buFormat;}
	
	public String TercihEdilenFormat()
	{return tercihEdilenFormat;}

	//Dosya
	public String AdresUzak=null;
	public String AdresLokal=null;
	
	public String TarihStr=null;
	public String Aciklama=null;
	
	public String Kategori=null;
	public float BasariYuzdesi=0;
	public long BasariMiktari=0;
	public int Sure=0;
	public Date NeZaman=new Date();
	
	/**
	 * Groups digits by the default locale, so 1234567 prints as 1,234,567 under an English locale.
	 */
	public String BasariStr()
	{
		Locale buLokal=Locale.getDefault();
		return String.format(buLokal,"%,d",BasariMiktari);
	}
	
	/**
	 * Sure is in seconds. Example: 3725 gives 1 h, 2 min and 5 s, so 01:02:05. 125 gives 02:05,
	 * because the hour part is dropped when it is 00.
	 */
	public String SureStr()
	{
		int saat=Sure/3600;
		int geriKalan=Sure%3600;
		int dakika=geriKalan/60;
		int saniye=geriKalan%60;
		
		String disHour=(saat<10?"0":"")+saat;
		String disMinu=(dakika<10?"0":"")+dakika;
		String disSec=(saniye<10?"0":"")+saniye;
		
		String sonuc=disMinu+":"+disSec;
		if(!disHour.equals("00"))
		{sonuc=disHour+":"+sonuc;}
		return sonuc;
	}
	
	
	public boolean ErisimIzni=true;
	
	public HashMap<String,String> EkBilgiler=new HashMap<String,String>();
	
	/**
	 * Cached result of the last LokaldeVarMi check. getLokalDurumu returns it without touching the
	 * disk.
	 */
	private boolean lokalDurumu=false;
	public boolean LokaldeVarMi()
	{
		// When AdresLokal is null, the previous cached value is returned unchanged.
		if(AdresLokal!=null)
		{
			File buFile=new File(AdresLokal);
			if(buFile!=null)
			{lokalDurumu=buFile.exists();}
		}
		return lokalDurumu;
	}
	
	public boolean getLokalDurumu()
	{return lokalDurumu;}
	
	public String toString()
	{return Baslik+"-"+MedyaId+"-"+VtId+"-"+KutuphaneId;}
	
	public long getId()
	{
		long sonuc=KutuphaneId;
		// A library id of 1 or more is used as is. Otherwise the negated database id is used, so
		// KutuphaneId 0 and VtId 42 give -42.
		if(KutuphaneId<1)
		{sonuc=VtId*-1;}
		
		return sonuc;
	}
}
