/*
 * Queues dictionary entries and media items for download, fetches them one at a time over HTTP
 * into local files, and reports progress, completion and list changes by broadcast. The public
 * entry points build a TInecekDosya and add it to the pending list if its KaynakId is new, then
 * call kontrolEt. kontrolEt waits 200 ms on a worker thread and posts kontrolEtDevam to a handler,
 * which takes the list head and starts a gIndirici thread. The gorevCalisiyorMu flag makes checks
 * that arrive during a running download do nothing. When a download ends, the item moves to the
 * processed list, its status is saved through VtMediaBrowser and announced, and kontrolEt runs
 * again until the list is empty.
 */
package com.quanovia.download.servisler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.quanovia.download.siniflar.TDictionary;
import com.quanovia.download.siniflar.TInecekDosya;
import com.quanovia.download.siniflar.TMedyaItem;
import com.quanovia.download.siniflar.verierisimi.VtMediaBrowser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class ServisIndirici extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so AcikMi reports whether a live instance exists.
     */
    public static ServisIndirici Ornek;

    private final IBinder anaBinder = new BinderYapici();

    /**
     * Milliseconds the worker thread in kontrolEt sleeps before each queue check.
     */
    private static final int INDIRMELER_ARASI = 200;

    /**
     * Holds pending items plus the one being downloaded, which stays at index 0 until it finishes.
     * It is static and locked on the list object itself.
     */
    private static final ArrayList<TInecekDosya> anaListe = new ArrayList<TInecekDosya>();
    /**
     * Holds items that finished, failed or were canceled while waiting. No method here removes
     * entries from it.
     */
    private static final ArrayList<TInecekDosya> islemGorenler = new ArrayList<TInecekDosya>();

    /**
     * Copies under the lock so callers can iterate while the download thread removes items. The
     * list is new but the TInecekDosya objects are shared.
     */
    public ArrayList<TInecekDosya> AnaListe()
    {
        ArrayList<TInecekDosya> sonuc = new ArrayList<TInecekDosya>();
        synchronized (anaListe) {
            Iterator<TInecekDosya> dirEnum = anaListe.iterator();
            while (dirEnum.hasNext()) {
                TInecekDosya tmpDosya = dirEnum.next();
                sonuc.add( tmpDosya );
            }
            return sonuc;
        }
    }

    public ArrayList<TInecekDosya> IslemGorenler()
    {
        ArrayList<TInecekDosya> sonuc = new ArrayList<TInecekDosya>();
        synchronized (islemGorenler) {
            Iterator<TInecekDosya> dirEnum = islemGorenler.iterator();
            while (dirEnum.hasNext()) {
                TInecekDosya tmpDosya = dirEnum.next();
                sonuc.add( tmpDosya );
            }
            return sonuc;
        }
    }

    /**
     * True from the moment kontrolEtDevam picks an item until the download thread finishes. It is
     * written from both the handler thread and the download thread.
     */
    private boolean gorevCalisiyorMu = false;

    /**
     * Template only: each progress send copies it rather than changing it.
     */
    private Intent ilerlemeIntent;
    private final Handler ilerlemeHandler = new Handler();

    /**
     * Reused for every completion broadcast, with its extras overwritten each time.
     */
    private Intent bittiIntent;
    private final Handler bittiHandler = new Handler();

    private Intent listeDegistiIntent;

    public static final String IN_LISTEDEGISTI_AKSIYONU = "com.indirme.listedegisti_durumu";

    public static final String IN_INME_AKSIYONU = "com.indirme.inme_durumu";
    public static final String IN_INME_DURUMU = "inmedurumu";
    public static final String IN_INEN_ADI = "dosyaadi";
    public static final String IN_INEN_KAYNAK_ID = "kaynakid";

    public static final String IN_ILERLEME_AKSIYONU = "com.indirme.ilerleme_durumu";
    public static final String IN_OKUNAN_MIKTAR = "okunanmiktar";
    public static final String IN_TOPLAM_BOYUT = "toplamboyut";


    public ServisIndirici() {
    }

    public static boolean AcikMi()
    {
        return (Ornek != null);
    }

    /**
     * Called from the download thread. The send is posted so sendBroadcast runs through
     * ilerlemeHandler, each with its own copy of ilerlemeIntent.
     */
    private void inmeYuzdesiniDuyur( final TInecekDosya buDosya, int okunanMiktar, int toplamBoyut )
    {
        // The copy is needed because the post runs later, and a shared intent could be overwritten
        // by the next progress call before it is sent.
        final Intent buIntent = new Intent( ilerlemeIntent );
        buIntent.putExtra( IN_INEN_KAYNAK_ID, buDosya.KaynakId );
        buIntent.putExtra( IN_INEN_ADI, buDosya.Etiket );
        buIntent.putExtra( IN_OKUNAN_MIKTAR, okunanMiktar );
        buIntent.putExtra( IN_TOPLAM_BOYUT, toplamBoyut );
        ilerlemeHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(buIntent);
            }
        });
    }

    private void bittiBilgisiniDuyur( final TInecekDosya buDosya )
    {
        // Unlike progress, this fills the single bittiIntent in place before posting the send.
        bittiIntent.putExtra( IN_INEN_KAYNAK_ID, buDosya.KaynakId );
        bittiIntent.putExtra( IN_INME_DURUMU, buDosya.Durum );
        bittiIntent.putExtra( IN_INEN_ADI, buDosya.Etiket );
        bittiHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast( bittiIntent );
            }
        });
    }

    /**
     * Sends at once on the calling thread, which may be the handler thread or the download thread.
     */
    private void listeDegistiBilgisiniDuyur()
    {
        sendBroadcast( listeDegistiIntent );
    }

    /**
     * Anahtar serves as label, id and file name, and Deger as the URL. Requesting the same Anahtar
     * while it is still queued is ignored.
     */
    public void DictionaryIndir(TDictionary buDic, String buUzanti, String buKlasor)
    {
        TInecekDosya buDosya = new TInecekDosya();
        buDosya.Etiket = buDic.Anahtar;
        buDosya.KaynakId = buDic.Anahtar;
        buDosya.KaynakAdres = buDic.Deger;
        buDosya.setHedefKlasor( buKlasor );
        buDosya.setHedefDosya( buDic.Anahtar );
        buDosya.Uzanti = buUzanti;

        indir( buDosya );
    }

    public void MedyaItemIndir(TMedyaItem buItem, String buUzanti, String buKlasor)
    {
        TInecekDosya buDosya = new TInecekDosya();
        buDosya.Etiket = buItem.Baslik;
        buDosya.MedyaKaynagi = buItem.MedyaKaynagi;
        buDosya.KaynakId = buItem.MedyaId;
        buDosya.KaynakAdres = buItem.AdresUzak;
        buDosya.setHedefKlasor( buKlasor );
        buDosya.setHedefDosya( buItem.Baslik );
        buDosya.Uzanti = buUzanti;
        buDosya.TercihEdilenFormat = buItem.TercihEdilenFormat();

        // The back reference lets durumuKaydet write each status change into the item and the
        // database.
        buDosya.ReferansSinif = buItem;

        indir( buDosya );
    }

    private void indir( TInecekDosya buDosya )
    {
        // The duplicate check and the add happen under one lock, so two callers cannot both add
        // the same KaynakId.
        synchronized (anaListe) {
            if(!listedeVarMi(buDosya))
            {
                buDosya.Durum = TInecekDosya.INME_BEKLIYOR;
                durumuKaydet(buDosya);
                anaListe.add( buDosya );
            }
        }

        // Runs even for a duplicate; the running-flag check in kontrolEtDevam makes the extra call
        // harmless.
        kontrolEt();
    }

    /**
     * Updates stored history by id alone, for items no longer in the queue. Errors are swallowed
     * after closing the database.
     */
    private void durumuDegistir(String buKaynakId, int buDurum) {
        VtMediaBrowser buVt = new VtMediaBrowser( getApplicationContext() );
        try {
            buVt.Ac();

            buVt.GecmisDurumunuDegistir( buKaynakId, buDurum );

            buVt.Kapat();
        } catch (Exception e) {
            buVt.Kapat();
        }
    }

    /**
     * Only TMedyaItem references are persisted. AdresLokal is kept only for status 3 and cleared
     * for every other status. Database errors are ignored, and the database is closed either way.
     */
    private void durumuKaydet(TInecekDosya buDosya )
    {
        if( buDosya.ReferansSinif != null )
        {
            if( buDosya.ReferansSinif instanceof TMedyaItem )
            {
                TMedyaItem buItem = (TMedyaItem) buDosya.ReferansSinif;
                buItem.Durum = buDosya.Durum;
                if( buDosya.Durum == TInecekDosya.INME_TAMAMLANDI )
                    buItem.AdresLokal = buDosya.getLokalYol();
                else
                    buItem.AdresLokal = null;

                VtMediaBrowser buVt = new VtMediaBrowser( getApplicationContext() );
                try {
                    buVt.Ac();
                    // The value KayitEt returns is written back into the item's VtId.
                    buItem.VtId = buVt.KayitEt(buItem);
                    buVt.Kapat();
                } catch (Exception e) {
                    buVt.Kapat();
                }
            }
        }
    }

    /**
     * Matching here uses exact equals on KaynakId. kaynakIddenBul ignores case. Callers hold the
     * anaListe lock.
     */
    private boolean listedeVarMi(TInecekDosya buDosya) {
        boolean sonuc = false;

        Iterator<TInecekDosya> dirEnum = anaListe.iterator();
        while(dirEnum.hasNext())
        {
            TInecekDosya tmpDosya = dirEnum.next();
            if( buDosya.KaynakId.equals( tmpDosya.KaynakId ) ) {
                sonuc = true;
                break;
            }
        }

        return sonuc;
    }

    /**
     * Created with no looper argument, so it posts to the thread that builds the service, which
     * for a service is the main thread.
     */
    Handler kontrolHandler = new Handler();

    private void kontrolEt()
    {
        // The sleep runs off the main thread, and the post brings kontrolEtDevam back onto
        // kontrolHandler's thread, so checks are spaced at least 200 ms apart. An interrupt is
        // logged and the check still runs.
        Thread buKanal = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(INDIRMELER_ARASI);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                kontrolHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        kontrolEtDevam();
                    }
                });
            }
        });
        buKanal.start();
    }

    private void kontrolEtDevam()
    {
        // While a download runs, the call is dropped; that download's thread calls kontrolEt again
        // when it ends, so the queue keeps moving.
        if( !gorevCalisiyorMu )
        {
            gorevCalisiyorMu = true;

            // The head is read, not removed, so listedeVarMi still rejects a repeat request and
            // IptalEt can still find it during the download.
            TInecekDosya buDosya = siradakiDosyayiGetir();
            if( buDosya != null )
            {
                // With no URL there is nothing to fetch, so the item is failed at once without
                // starting a thread.
                if( buDosya.KaynakAdres == null )
                    okunamayanItemSonrasi( buDosya );
                else
                    kontrolSonrasiIndir( buDosya );
            }
            else
            {
                // Empty queue: announce the final state and release the flag.
                listeDegistiBilgisiniDuyur();
                gorevCalisiyorMu = false;
            }
        }
    }

    /**
     * Marks the item failed, moves it to the processed list, saves and announces it, then releases
     * the flag before kontrolEt so the next item can start.
     */
    private void okunamayanItemSonrasi(TInecekDosya buDosya) {
        buDosya.setLokalYol( null );
        buDosya.KaynakAdres = null;
        buDosya.Durum = TInecekDosya.INME_TAMAMLANAMADI;
        islemGoreniListedenSil(buDosya);
        durumuKaydet( buDosya );
        listeDegistiBilgisiniDuyur();
        gorevCalisiyorMu = false;

        kontrolEt();
    }

    private void kontrolSonrasiIndir(TInecekDosya buDosya) {
        // Only the most recent downloader is referenced here; each one runs on its own thread.
        anaIndirici = new gIndirici( buDosya );
        anaIndirici.Indir();
    }

    public void IptalEt(String buKaynakId)
    {
        // Lookup ignores case, unlike the duplicate check used when queuing.
        TInecekDosya buDosya = kaynakIddenBul( buKaynakId );
        if( buDosya != null )
        {
            int oncekiDurum = buDosya.Durum;
            buDosya.Durum = TInecekDosya.INME_IPTAL_EDILDI;
            // A waiting item is finished here. A downloading one only gets its status changed: the
            // read loop in dosyayiIndir sees it, stops, and Indir's thread does the bookkeeping.
            if( oncekiDurum == TInecekDosya.INME_BEKLIYOR ) {
                islemGoreniListedenSil(buDosya);
                durumuKaydet( buDosya );
                listeDegistiBilgisiniDuyur();
            }
            // indirme halinde ise, indirmenin kendisi kendi sonucunu iade edecektir
        }
        else
        {
            // indirmeden de silmiş olabilir, veya önceden de indirmiş olabilir. defaultlux to iptal silindi
            durumuDegistir( buKaynakId, TInecekDosya.INME_IPTAL_EDILDI );
            listeDegistiBilgisiniDuyur();
        }
    }

    @Override
    public void onCreate() {
        // The intents are built before Ornek is published, so no broadcast can run on a missing
        // intent.
        ilerlemeIntent = new Intent(IN_ILERLEME_AKSIYONU);
        bittiIntent = new Intent(IN_INME_AKSIYONU);
        listeDegistiIntent = new Intent( IN_LISTEDEGISTI_AKSIYONU );

        gorevCalisiyorMu = false;
        Ornek = this;
    }

    @Override
    public void onDestroy() {
        Ornek = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, and the in-memory queue is
        // not restored.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return anaBinder;
    }

    /**
     * Gives clients in the same process direct access to the service instance through getService.
     */
    public class BinderYapici extends Binder
    {
        ServisIndirici getService()
        {
            return ServisIndirici.this;
        }
    }

    /**
     * 4096 bytes per read.
     */
    public static final int BYTES_BUFFER_SIZE = 1024*4 ;

    private gIndirici anaIndirici;
    /**
     * Downloads one item on its own thread and then hands control back to the queue.
     */
    private class gIndirici
    {
        private TInecekDosya inecekDosya = null;

        public gIndirici( TInecekDosya buDosya )
        {
            inecekDosya = buDosya;
        }

        public void Indir()
        {
            Thread buKanal = new Thread(new Runnable() {
                public void run() {
                    gorevCalisiyorMu = true;
                    dosyayiIndir();
                    // Whatever the result, the item leaves the queue, and its status is saved
                    // before the completion broadcast. The flag is cleared before the next check
                    // is posted, so kontrolEtDevam sees it free.
                    islemGoreniListedenSil(inecekDosya);
                    durumuKaydet( inecekDosya );
                    bittiBilgisiniDuyur(inecekDosya);
                    gorevCalisiyorMu = false;
                    indirHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            kontrolEt();
                        }
                    });
                }
            });
            buKanal.start();

        }

        /**
         * Built in the constructor, which runs on the handler thread from kontrolSonrasiIndir, so
         * the follow-up kontrolEt starts from that thread.
         */
        private Handler indirHandler = new Handler();

        private boolean dosyayiIndir() {

            boolean sonuc = false;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;

            try {
                // 1 means connecting, before any file exists. 2 is set only once the target file
                // is open and its local path recorded, unless IptalEt has set 17 meanwhile.
                inecekDosya.Durum = TInecekDosya.INME_BASLADI;
                durumuKaydet(inecekDosya);
                listeDegistiBilgisiniDuyur();

                URL url = new URL( inecekDosya.KaynakAdres );
                // aslında dosya boyutunu, bize URL adresi, içeriği yollarken biliyor olmalı, biz sorsadak ikinci kez url açmış olurz
                int filesize = getFileSizeAtURL(url);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(10*1000);
                connection.setReadTimeout(10*1000);
                bis = new BufferedInputStream( connection.getInputStream() );
                File buIndirilecekYol = inecekDosya.getFullYol();
                // Creating the stream creates or truncates the target file.
                fos=new FileOutputStream( buIndirilecekYol );
                inecekDosya.setLokalYol( buIndirilecekYol.getPath() );
                if( inecekDosya.Durum != TInecekDosya.INME_IPTAL_EDILDI )
                    inecekDosya.Durum = TInecekDosya.INME_CALISIYOR;
                int totalBytesRead = 0;
                byte data[] = new byte[ BYTES_BUFFER_SIZE ];
                int bytesRead=0;

                int eksilenSayac = 0;

                while( ( bytesRead=bis.read(data) ) != -1 )
                {
                    // Checked before the write, so no data read after a cancel reaches the file.
                    // The partial file is left on disk.
                    if( inecekDosya.Durum == TInecekDosya.INME_IPTAL_EDILDI )
                        break;

                    totalBytesRead += bytesRead;

                    fos.write( data, 0, bytesRead );

                    // Progress is throttled. Example: on the first read the counter is 0, so it
                    // becomes 100 and progress is sent; reads 2 to 101 count it down to 0, and
                    // read 102 sends again, so once every 101 reads (about 404 KB with full
                    // buffers). When filesize is -1 this test never passes, so every read
                    // announces.
                    if( totalBytesRead < filesize )
                    {
                        if( eksilenSayac < 1 ) {
                            // ilerlemeyi her 100 okumada bir duyur
                            eksilenSayac = 100;
                            inmeYuzdesiniDuyur( inecekDosya, totalBytesRead, filesize );
                        }
                        else
                            eksilenSayac--;
                    }
                    else {
                        // bittiğinde, tam bu olayda yine duyur
                        inmeYuzdesiniDuyur( inecekDosya, totalBytesRead, filesize );
                    }
                }
                // Closing happens before the final status is set, so a failed close is caught and
                // marks the item failed.
                fos.close();
                bis.close();

                // A canceled item keeps its canceled status. Indir ignores the returned flag and
                // relies on Durum.
                if( inecekDosya.Durum == TInecekDosya.INME_IPTAL_EDILDI ) {
                    sonuc = false;
                }
                else {
                    inecekDosya.Durum = TInecekDosya.INME_TAMAMLANDI;
                    sonuc = true;
                }
            } catch( Exception e ) {
                // Any exception, including timeouts, marks the item -666 and closes what is open.
                // It is still moved to the processed list by the caller.
                inecekDosya.Durum = TInecekDosya.INME_TAMAMLANAMADI;
                sonuc = false;
                try {
                    if( fos != null ) fos.close();
                    if( bis != null ) bis.close();
                } catch( Exception ignored ) {}
            }

            return sonuc;

        }

        /**
         * The cast throws for a URL that is not HTTP, and the catch then leaves -1.
         * getContentLength itself gives -1 when the length is unknown.
         */
        private int getFileSizeAtURL(URL url)
        {
            int filesize = -1;

            try {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(10*1000);
                http.setReadTimeout(10*1000);
                filesize = http.getContentLength();
                http.disconnect();
            } catch( Exception e ) {}

            return filesize;

        }

    }

    private TInecekDosya siradakiDosyayiGetir()
    {
        TInecekDosya sonuc = null;
        // Reads without the anaListe lock; it runs on the handler thread.
        if( anaListe.size() > 0 )
        {
            sonuc = anaListe.get( 0 );
        }
        return sonuc;
    }

    private void islemGoreniListedenSil( final TInecekDosya buDosya )
    {
        // The lock order is anaListe then islemGorenler. Other methods take only one of these
        // locks, so the order cannot deadlock against them.
        synchronized (anaListe) {
            synchronized (islemGorenler) {
                islemGorenler.add( buDosya );
                anaListe.remove(buDosya);
            }
        }
    }

    private TInecekDosya kaynakIddenBul( String buKaynakId )
    {
        TInecekDosya sonuc = null;
        synchronized (anaListe) {
            Iterator<TInecekDosya> dirEnum = anaListe.iterator();
            while (dirEnum.hasNext()) {
                TInecekDosya buDosya = dirEnum.next();
                // Returns the first match, or null when no queued item matches.
                if (buKaynakId.equalsIgnoreCase(buDosya.KaynakId)) {
                    sonuc = buDosya;
                    break;
                }
            }
            return sonuc;
        }
    }
}
