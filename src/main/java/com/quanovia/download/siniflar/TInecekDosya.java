/*
 * Describes one download for TIndirici: where it comes from, its title and description, and the
 * folder and file name it is saved under below a base directory. It also holds the id and state
 * that TIndirici fills in.
 */
package com.quanovia.download.siniflar;

import android.os.Environment;

import java.io.File;

public class TInecekDosya {
	public static final int INME_BASLAMADI=-1;
	public static final int INME_BEKLIYOR=0;
	public static final int INME_BASLADI=1;
	public static final int INME_CALISIYOR=2;
	public static final int INME_TAMAMLANDI=3;
	public static final int INME_IPTAL_EDILDI=17;
	public static final int INME_TAMAMLANAMADI=-666;
	
	public File BazKlasor=null;
	
	//TIndirici icin dosyanin hali ne
	//INME_TAMAMLANAMADI -666 eger hata alinirsa
	//INME_TAMAMLANDI 3 eger iste basari olursa
	public int Durum=INME_BASLADI;
	
	public String MedyaKaynagi=null;
	public String KaynakId=null;
	public long KutuphaneId=-666;
	
	
	//TIndirici icin DosyaIndirmeIdsi
	public long DownloadId=-666;
	
	//Etiket indirilen dosyanin ismi olacak
	public String Etiket=null;
	public String Uzanti=null;
	private String hedefDosya=null;
	private String hedefKlasor=null;
	
	public String KaynakAdres=null;
	public String Aciklama=null;
	
	public Object ReferansSinif=null;
	public String LokalUri=null;
	private String lokalYol=null;
	
	public int IndirmeYuzdesi=0;
	public String TercihEdilenFormat=null;
	
	/**
	 * Falls back to external storage the first time it is needed and keeps that choice after that.
	 */
	private File getBazKlasor()
	{
		if(BazKlasor==null)
		{BazKlasor=Environment.getExternalStorageDirectory();}
		
		return BazKlasor;
	}
	
	public void setHedefKlasor(String buYol)
	{
		hedefKlasor=buYol;
		// Creates the folder as soon as the path is set, before anything is downloaded.
		File buKlasor=new File(getBazKlasor(),hedefKlasor);
		if(!buKlasor.exists())
		{buKlasor.mkdirs();}
	}
	
	public void setHedefDosya(String buAd)
	{hedefDosya=buAd;}

	public String getHedefKlasor(){return hedefKlasor;}
	
	public File getHedefDirectory(){return new File(getBazKlasor(),hedefKlasor);}
	public File getFullYol(){return new File(getHedefDirectory(),HedefDosya());}
	
	/**
	 * An explicit name takes priority over Etiket, and if Uzanti is null the text null is
	 * appended. Without an explicit name, both Etiket and Uzanti must be set or the result is
	 * null. Example: Etiket " My Song! " with Uzanti "mp3" gives "My Song .mp3".
	 */
	public String HedefDosya()
	{
		String sonuc=null;
		if(hedefDosya!=null)
		{
			sonuc=guvenliStr(hedefDosya)+"."+Uzanti;
		}
		else
		{
			if(Etiket!=null && Uzanti!=null)
			{sonuc=guvenliStr(Etiket)+"."+Uzanti;}
		}
		return sonuc;
	}
	
	private String guvenliStr(String bazStr){
		// Java's \W matches anything outside ASCII letters, digits and underscore, so each run of
		// other characters, accented letters included, becomes a single space.
		String sonuc=bazStr.trim().replaceAll("\\W+", " ");
		return sonuc;
	}
	
	public String getLokalYol()
	{return lokalYol;}
	
	public void setLokalYol(String buYol)
	{lokalYol=buYol;}
	
}
