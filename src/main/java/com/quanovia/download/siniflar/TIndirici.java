/*
 * Queues files with the Android DownloadManager and reports the state each one ends in. Ekle turns
 * a TInecekDosya into a request, enqueues it and records the file in a static list. Once
 * DinlemeyeBasla has registered the receiver, each completion broadcast it receives passes its id
 * to incele. incele finds the file and reads its status and local URI on a worker thread, then
 * posts the listener callback to the Handler. The manager, the list and AnaContext are static, so
 * all instances share them, and each new constructor replaces the context and the manager.
 */
package com.quanovia.download.siniflar;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

public class TIndirici {
	
	private static DownloadManager anaIndirici=null;
	/**
	 * Shared by Ekle and the worker thread in incele, so every access locks on the list itself.
	 */
	private static ArrayList<TInecekDosya> indirmeListesi=new ArrayList<TInecekDosya>();
	public static Context AnaContext=null;

	public TIndirici(Context buContext)
	{
		AnaContext=buContext;
		anaIndirici=(DownloadManager)AnaContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	private IDosyaIndiriciListener duyurucu;
	
	public void setDuyurucu(IDosyaIndiriciListener buDuyurucu)
	{duyurucu=buDuyurucu;}

	public boolean GizliIndir=false;
	public boolean KutuphaneyeEkle=true;

	public void DinlemeyeBasla(){
		if(AnaContext!=null)
		{
			IntentFilter filtreTamamlandi=new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			AnaContext.registerReceiver(indirmeReceiver,filtreTamamlandi);
		}
	}
	
	/**
	 * Call only after DinlemeyeBasla, because unregisterReceiver throws IllegalArgumentException
	 * for a receiver that is not registered.
	 */
	public void DinlemeyiDurdur(){
		if(AnaContext!=null)
		{AnaContext.unregisterReceiver(indirmeReceiver);}
	}
	

	public void Ekle(TInecekDosya buDosya)
	{
		// Without an address nothing is enqueued, and the listener is told at once with a null
		// file and null text.
		if(buDosya.KaynakAdres!=null)
		{
			Uri buUri=Uri.parse(buDosya.KaynakAdres);
			DownloadManager.Request buIstek=new DownloadManager.Request(buUri);
			
			buIstek.setTitle(buDosya.Etiket);
			buIstek.setDescription(buDosya.Aciklama);
			
			//Indirilen dosyanin nereye kopyalanacagini yazar
			buIstek.setDestinationInExternalPublicDir(buDosya.getHedefKlasor(), buDosya.HedefDosya());
			
			if(buDosya.ReferansSinif!=null)
			{
			}
			
			// Hiding the notification and media scanning need API 11, so GizliIndir and
			// KutuphaneyeEkle have no effect on older devices.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{ekleApi11(buIstek);}
			
			buDosya.DownloadId=anaIndirici.enqueue(buIstek);
			
			// Only files with a valid id enter the list, so a broadcast id of -1 never matches one
			// of them.
			if(buDosya.DownloadId>-1)
			{
				buDosya.Durum=TInecekDosya.INME_BASLADI;
				synchronized(indirmeListesi)
				{indirmeListesi.add(buDosya);}
			}
		}
		else
		{
			if(duyurucu!=null)
			{duyurucu.OnDosyaIndirmeTamamlandi(TIndirici.this,null,null); }
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void ekleApi11(DownloadManager.Request buIstek)
	{
		if(GizliIndir)
		{buIstek.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);}
		
		if(KutuphaneyeEkle)
		{buIstek.allowScanningByMediaScanner();}
	}
	

	private void incele(final long gelenId)
	{
		Thread inceleThread=new Thread(new Runnable(){
			@Override
			public void run() {
				
				final TInecekDosya buDosya=iddenDosya(gelenId);
				if(buDosya!=null)
				{
					DownloadManager.Query buSorgu=new DownloadManager.Query();
					buSorgu.setFilterById(gelenId);
					Cursor buCursor=anaIndirici.query(buSorgu);
					// When there is no row for the id, LokalUri and Durum keep their earlier
					// values.
					if(buCursor.moveToFirst())
					{
						int buKolon=buCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						buDosya.LokalUri=buCursor.getString(buKolon);
						
						buKolon=buCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int buStatus=buCursor.getInt(buKolon);
						durumuBelirle(buStatus,buDosya);
					}
					buCursor.close();
				}
				
				inceleCikisi.post(new Runnable(){
					@Override
					public void run() {
						if(duyurucu!=null)
						{duyurucu.OnDosyaIndirmeTamamlandi(TIndirici.this,buDosya,buDosya!=null?buDosya.getLokalYol():null);}
					}});}});inceleThread.start();}
	
	
	/**
	 * Paused and unknown statuses also count as failures. For example, STATUS_PAUSED sets Durum to
	 * INME_TAMAMLANAMADI, which is -666.
	 */
	private void durumuBelirle(int buStatus,TInecekDosya buDosya)
	{
		switch(buStatus)
		{
		case DownloadManager.STATUS_FAILED:
			buDosya.Durum=TInecekDosya.INME_TAMAMLANAMADI;
			break;
		case DownloadManager.STATUS_PAUSED:
			buDosya.Durum=TInecekDosya.INME_TAMAMLANAMADI;
			break;
		case DownloadManager.STATUS_PENDING:
			buDosya.Durum=TInecekDosya.INME_BEKLIYOR;
			break;
		case DownloadManager.STATUS_RUNNING:
			buDosya.Durum=TInecekDosya.INME_CALISIYOR;
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			buDosya.Durum=TInecekDosya.INME_TAMAMLANDI;
			break;
		default:
			buDosya.Durum=TInecekDosya.INME_TAMAMLANAMADI;
			break;
		}
	}


	/**
	 * Bound to the constructing thread's Looper, so OnDosyaIndirmeTamamlandi runs on that thread.
	 */
	Handler inceleCikisi=new Handler();
	
	
	private BroadcastReceiver indirmeReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent) {
			// A broadcast without the extra yields -1. iddenDosya then returns null, and the
			// listener gets a null file and null text.
			long gelenId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
			incele(gelenId);}};
	
	/**
	 * Linear search that returns the first match, or null. It runs on the inceleme thread, so the
	 * list is locked as Ekle locks it.
	 */
	private TInecekDosya iddenDosya(long gelenId)
	{
		TInecekDosya sonuc=null;
		synchronized(indirmeListesi)
		{
			for(TInecekDosya tmpDosya:indirmeListesi)
			{
				if(tmpDosya.DownloadId==gelenId)
				{
					sonuc=tmpDosya;
					break;
				}
			}
		}
		return sonuc;
	}

	
	public interface IDosyaIndiriciListener{
		public void OnDosyaIndirmeTamamlandi(TIndirici Gonderen,TInecekDosya Indirilen,String Aciklama);
	}
	
}
