/*
 * Keeps downloaded media records in a local SQLite database and converts them to and from
 * TMedyaItem objects. The inner SQLiteOpenHelper creates two tables on first open, and it drops
 * and recreates both when the schema version changes. The outer class holds the single database
 * handle that every query and update uses. Ac or OkumakIcinAc must run before any data method,
 * because they set that handle, and Kapat closes it. KayitEt writes a whole row, the narrower
 * methods change one or two columns of an existing row, and KayitGetir and TumKayitlar read rows
 * back through cursorToMedyaItem.
 */
package com.quanovia.download.siniflar.verierisimi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanovia.download.siniflar.TMedyaItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Veritabani Sinifi
 */
public class VtMediaBrowser
{
    /**
     * Column names of the downloads table. Each constant feeds both the CREATE statement and every
     * ContentValues and cursor lookup, so renaming one keeps them in step, but an existing
     * database keeps the old column until its tables are recreated.
     */
    private static final String key_indirilenler_id = "ind_id";
    private static final String key_indirilenler_Durum = "ind_Durum";

    private static final String key_indirilenler_MedyaKaynagi = "MedyaKaynagi";
    private static final String key_indirilenler_MedyaTuru = "MedyaTuru";
    private static final String key_indirilenler_MedyaId = "MedyaId";
    private static final String key_indirilenler_KutuphaneId = "KutuphaneId";
    private static final String key_indirilenler_Baslik = "Baslik";
    private static final String key_indirilenler_AnahtarKelimeler = "AnahtarKelimeler";
    private static final String key_indirilenler_AdresUzak = "AdresUzak";
    private static final String key_indirilenler_AdresLokal = "AdresLokal";
    private static final String key_indirilenler_TarihStr = "TarihStr";
    private static final String key_indirilenler_Aciklama = "Aciklama";
    private static final String key_indirilenler_Kategori = "Kategori";
    private static final String key_indirilenler_BasariYuzdesi = "BasariYuzdesi";
    private static final String key_indirilenler_BasariMiktari = "BasariMiktari";
    private static final String key_indirilenler_Sure = "Sure";
    private static final String key_indirilenler_ErisimIzni = "ErisimIzni";
    private static final String key_indirilenler_NeZaman = "NeZaman";
    private static final String key_indirilenler_TercihEdilenFormat = "TercihEdilenFormat";

    /**
     * Column names of the general key/value table. This class only creates and drops that table
     * and never reads or writes its rows.
     */
    private static final String key_genelveriler_id = "gv_id";
    private static final String key_genelveriler_referansid = "ref_id";
    private static final String key_genelveriler_referanstablo = "ref_tablo";
    private static final String key_genelveriler_anahtar = "gv_anahtar";
    private static final String key_genelveriler_deger = "gv_deger";

    /*===========================================================================================================*/
    /*===========================================================================================================*/

    protected static final String VT_Tablo_GenelVeriler = "tablo_genelveriler";
    protected static final String VT_Tablo_Indirilenler = "tablo_indirilenler";

    /**
     * DDL for the downloads table. Durum defaults to -1 and MedyaId to -777 only when an insert
     * leaves those columns out. KayitEt always supplies NeZaman, so CURRENT_TIMESTAMP applies only
     * to rows written some other way.
     */
    protected static final String STR_TABLO_INDIRILENLER =
            "create table " + VT_Tablo_Indirilenler + "(" + key_indirilenler_id + " integer primary key autoincrement" +
                    ", " + key_indirilenler_Durum + " integer default -1" +
                    ", " + key_indirilenler_MedyaKaynagi + " text not null" +
                    ", " + key_indirilenler_MedyaTuru + " text not null" +
                    ", " + key_indirilenler_MedyaId + " integer default -777" +
                    ", " + key_indirilenler_KutuphaneId + " text" +
                    ", " + key_indirilenler_Baslik + " text not null" +
                    ", " + key_indirilenler_AnahtarKelimeler + " text" +
                    ", " + key_indirilenler_AdresUzak + " text" +
                    ", " + key_indirilenler_AdresLokal + " text" +
                    ", " + key_indirilenler_TarihStr + " text" +
                    ", " + key_indirilenler_Aciklama + " text" +
                    ", " + key_indirilenler_Kategori + " text" +
                    ", " + key_indirilenler_BasariYuzdesi + " real" +
                    ", " + key_indirilenler_BasariMiktari + " integer default 0" +
                    ", " + key_indirilenler_Sure + " integer default 0" +
                    ", " + key_indirilenler_ErisimIzni + " integer default 0" +
                    ", " + key_indirilenler_NeZaman + " DATETIME default CURRENT_TIMESTAMP" +
                    ", " + key_indirilenler_TercihEdilenFormat + " text" +
                    " );";

    /**
     * DDL for the general table. ref_tablo and gv_anahtar are NOT NULL, so any insert must supply
     * both, while ref_id falls back to 0.
     */
    protected static final String STR_TABLO_GENELVERILER =
            "create table " + VT_Tablo_GenelVeriler + "(" + key_genelveriler_id + " integer primary key autoincrement" +
                    ", " + key_genelveriler_referansid + " integer default 0" +
                    ", " + key_genelveriler_referanstablo + " text not null" +
                    ", " + key_genelveriler_anahtar + " text not null" +
                    ", " + key_genelveriler_deger + " text" +
                    " );";
    /*===========================================================================================================*/
    /*===========================================================================================================*/

    protected static final String VT_AD = "vtdall.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which deletes every
     * stored row in both tables.
     */
    protected static final int VT_VERSIYON = 1;

    /**
     * Kept so the helper can be built in the constructor.
     */
    private Context anaContext;
    /**
     * Null until Ac or OkumakIcinAc runs. Every data method dereferences it directly.
     */
    private SQLiteDatabase anaVeritabani;
    /**
     * Owns the real connection. Kapat closes it through this helper, not through anaVeritabani.
     */
    private VtOlusturucu anaOlusturucu;

    public VtMediaBrowser(Context buContext)
    {
        anaContext = buContext;
        anaOlusturucu = new VtOlusturucu(anaContext);
    }

    //==============================================================================================
    //==============================================================================================

    /**
     * Veritabanini acan sinif
     */
    private class VtOlusturucu extends SQLiteOpenHelper
    {
        public VtOlusturucu(Context context)
        {
            // Passes a null CursorFactory, so queries return the platform's default cursors.
            super(context, VT_AD, null, VT_VERSIYON);
        }

        /*
         * Veritabani olustur...
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Any exception is caught and discarded. The open call therefore returns normally even
            // if a table could not be created, and if the first CREATE fails the second never
            // runs.
            try
            {
                // Create tables...
                db.execSQL(STR_TABLO_INDIRILENLER);
                db.execSQL(STR_TABLO_GENELVERILER);

                // Load initial data...
                ilkVerileriYukle(db);

            }
            catch (Exception ex)
            {

            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Both tables are dropped whatever the old and new versions are, so an upgrade wipes
            // all saved downloads before onCreate rebuilds the empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + VT_Tablo_Indirilenler);
            db.execSQL("DROP TABLE IF EXISTS " + VT_Tablo_GenelVeriler);
            onCreate(db);
        }

        /**
         * Runs after both tables exist, on the same handle that onCreate received.
         */
        private void ilkVerileriYukle(SQLiteDatabase buDb)
        {
        }

    }

    /*===========================================================================================================*/
    /*===========================================================================================================*/

    /**
     * Baslangic icin veritabanini ac.
     *
     * @return Veritabani Bilgi Sinifi
     * @throws SQLException
     */
    public VtMediaBrowser Ac() throws SQLException
    {
        // The first call creates the database file or runs onCreate/onUpgrade as needed. Later
        // calls replace the stored handle with the helper's cached database.
        anaVeritabani = anaOlusturucu.getWritableDatabase();
        return this;
    }

    /**
     * Baslangic icin okunmak uzere veritabanini ac.
     *
     * @return VeritabaniBilgi Sinifi
     * @throws SQLException
     */
    public VtMediaBrowser OkumakIcinAc() throws SQLException
    {
        // SQLiteOpenHelper normally returns the same writable database here. It falls back to
        // read-only only when the file can't be opened for writing, and the update methods then
        // fail.
        anaVeritabani = anaOlusturucu.getReadableDatabase();
        return this;
    }

    /**
     * Veritabanini kapat
     */
    public void Kapat()
    {
        // Closes the helper's database. anaVeritabani still points at the closed object, so Ac
        // must be called again before any further query.
        anaOlusturucu.close();
    }

    //==============================================================================================
    //==============================================================================================
    /*===========================================================================================================*/
    /*===========================================================================================================*/

    /**
     * Belirtilen kaydi sil.
     *
     * @param rowId Sil
     * @return Silinebildimi...
     */
    public boolean KayitSil(long rowId)
    {
        // The id is concatenated straight into the WHERE clause. Because it comes from a long, the
        // clause holds only digits and an optional minus sign.
        String satirid = Long.toString(rowId);
        int satirAdedi = anaVeritabani.delete(VT_Tablo_Indirilenler, key_indirilenler_id + "=" + satirid, null);
        // True when at least one row was removed. An id with no row gives false, and no exception
        // is thrown.
        return satirAdedi > 0;
    }

    /**
     * @param mediaID    MedyaID
     * @param yeniDurum  Yeniki Durum
     * @return HataVar/Yok
     */
    public boolean GecmisDurumunuDegistir(String mediaID, int yeniDurum)
    {
        // Matches rows by the MedyaId column, not by the primary key. Every saved row sharing that
        // media id gets the new Durum, and all of them lose their remote address.
        ContentValues initialValues = new ContentValues();
        initialValues.put(key_indirilenler_Durum, yeniDurum);
        initialValues.putNull(key_indirilenler_AdresUzak);

        int t = anaVeritabani.update(VT_Tablo_Indirilenler, initialValues, key_indirilenler_MedyaId + "=?", new String[]{String.valueOf(mediaID)});
        // True if at least one row matched. A media id with no row gives false.
        if (t > 0) return true;

        return false;
    }

    /**
     * Veritabanina TMediaItem kaydet
     *
     * @param medya Medya Itemi
     * @return > 0 ise kaydedebilde
     */
    public long KayitEt(TMedyaItem medya)
    {
        // Builds a full row from the item. All columns except the primary key are written, so an
        // update overwrites every stored field with the item's current values.
        ContentValues initialValues = new ContentValues();

        initialValues.put(key_indirilenler_Durum, medya.Durum);
        initialValues.put(key_indirilenler_MedyaKaynagi, medya.MedyaKaynagi);
        initialValues.put(key_indirilenler_MedyaTuru, medya.MedyaTuru);
        initialValues.put(key_indirilenler_MedyaId, medya.MedyaId);
        initialValues.put(key_indirilenler_KutuphaneId, medya.KutuphaneId);
        initialValues.put(key_indirilenler_Baslik, medya.Baslik);
        initialValues.put(key_indirilenler_AnahtarKelimeler, medya.AnahtarKelimeler);
        initialValues.put(key_indirilenler_AdresUzak, medya.AdresUzak);
        initialValues.put(key_indirilenler_AdresLokal, medya.AdresLokal);
        initialValues.put(key_indirilenler_TarihStr, medya.TarihStr);
        initialValues.put(key_indirilenler_Aciklama, medya.Aciklama);
        initialValues.put(key_indirilenler_Kategori, medya.Kategori);
        initialValues.put(key_indirilenler_BasariYuzdesi, medya.BasariYuzdesi);
        initialValues.put(key_indirilenler_BasariMiktari, medya.BasariMiktari);
        initialValues.put(key_indirilenler_Sure, medya.Sure);
        // Stored as formatted text rather than epoch milliseconds, so cursorToMedyaItem must parse
        // it back with the same pattern.
        initialValues.put(key_indirilenler_NeZaman, getDateTime(medya.NeZaman));
        initialValues.put(key_indirilenler_TercihEdilenFormat, medya.TercihEdilenFormat());

        // SQLite has no boolean type, so the flag is stored as 1 or 0. cursorToMedyaItem treats
        // only 1 as true.
        int IzinTamam = 0;
        if (medya.ErisimIzni) IzinTamam = 1;
        initialValues.put(key_indirilenler_ErisimIzni, IzinTamam);

        long sonuc = -1;

        // An item with a positive VtId is treated as already saved and updated in place. There is
        // no insert fallback: for VtId 12 whose row was deleted, update returns 0 and the method
        // returns -1.
        if (medya.VtId > 0)
        {
            int t = anaVeritabani.update(VT_Tablo_Indirilenler, initialValues, key_indirilenler_id + "=" + String.valueOf(medya.VtId), null);
            if (t > 0) sonuc = medya.VtId;
        }
        else
        {
            // insert returns the new row id, or -1 when SQLite rejects the row, for example when a
            // NOT NULL column such as Baslik is null.
            sonuc = anaVeritabani.insert(VT_Tablo_Indirilenler, null, initialValues);
        }

        // The follow-up hooks run only after a successful save, and they receive the row id,
        // whether it is the existing VtId or the freshly inserted one.
        if (sonuc > 0)
        {
            varsaThumblariKaydet(sonuc, medya);
            varsaMedyalariKaydet(sonuc, medya);
        }

        return sonuc;
    }

    private String getDateTime(Date tarih)
    {
        // Uses the same pattern as the parsing overload below, so values round-trip. Milliseconds
        // are dropped, so a reread Date can differ from the saved one by up to 999 ms.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(tarih);
    }

    /**
     * Counterpart of the formatting overload, used when reading NeZaman back from a cursor.
     */
    private Date getDateTime(String tarihStr)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date tarih;
        try
        {
            tarih = dateFormat.parse(tarihStr);
        }
        catch (ParseException e)
        {
            // Unparseable text yields the current time instead of null, so a corrupt stored value
            // silently becomes "now".
            tarih = new Date();
        }

        return tarih;
    }

    /**
     * TMedyaItem kaydinda AdresLokal'i degistir
     *
     * @param medya MedyaItem
     * @return Tamam
     */
    public boolean LokalAdresiGuncelle(TMedyaItem medya)
    {
        // Setting the local path also clears the remote address, the same pairing
        // GecmisDurumunuDegistir uses.
        ContentValues guncelAdres = new ContentValues();
        guncelAdres.put(key_indirilenler_AdresLokal, medya.AdresLokal);
        guncelAdres.putNull(key_indirilenler_AdresUzak);

        boolean sonuc = false;
        // Items never saved (VtId of 0 or less) are not touched, and the method returns false.
        if (medya.VtId > 0)
        {
            int t = anaVeritabani.update(VT_Tablo_Indirilenler, guncelAdres, key_indirilenler_id + "=" + String.valueOf(medya.VtId), null);
            if (t > 0) sonuc = true;
        }
        return sonuc;
    }

    /**
     * TMedyaItem kaydinda Basligi guncelle
     *
     * @param medya MedyaItem
     * @return Tamam
     */
    public boolean BasligiGuncelle(TMedyaItem medya)
    {
        // Only the title column changes. As in LokalAdresiGuncelle, an unsaved item returns false
        // without touching the database.
        ContentValues guncelAdres = new ContentValues();
        guncelAdres.put(key_indirilenler_Baslik, medya.Baslik);
        boolean sonuc = false;
        if (medya.VtId > 0)
        {
            int t = anaVeritabani.update(VT_Tablo_Indirilenler, guncelAdres, key_indirilenler_id + "=" + String.valueOf(medya.VtId), null);
            if (t > 0) sonuc = true;
        }

        return sonuc;
    }

    /**
     * Called by KayitEt with the saved row id, after either an insert or an update.
     */
    private void varsaThumblariKaydet(long anaKayitID, TMedyaItem medya)
    {
    }

    /**
     * Called by KayitEt right after varsaThumblariKaydet, with the same row id and item.
     */
    private void varsaMedyalariKaydet(long anaKayitID, TMedyaItem medya)
    {
    }


    /**
     * Ana kayitlari getir
     *
     * @param anaID  ID
     * @return Kayit
     */
    public TMedyaItem KayitGetir(long anaID)
    {
        TMedyaItem bi = null;

        // Selects by primary key, so at most one row can match.
        String SearchQuery = "select * from " + VT_Tablo_Indirilenler + " where " + key_indirilenler_id + "=" + Long.toString(anaID);

        try
        {
            Cursor curs = anaVeritabani.rawQuery(SearchQuery, null);

            // Leaves bi null when no row has that id, so callers must handle a null result.
            if (curs != null && curs.moveToFirst())
            {
                bi = cursorToMedyaItem(curs);
            }
            if (curs != null) curs.close();

        }
        catch (SQLException ex)
        {
        }

        // Null both for a missing row and for an SQLException raised by the query.
        return bi;
    }

    /**
     * Tum kayitlari getir.
     *
     * @return Kayiltar listesi
     */
    public ArrayList<TMedyaItem> TumKayitlar()
    {
        // An empty table yields an empty list, never null.
        ArrayList<TMedyaItem> ibilgiler = new ArrayList<TMedyaItem>();
        Cursor imlecler = tumKayitlar();
        // moveToFirst is false on an empty cursor, which skips the do/while. Otherwise each row is
        // converted once, newest first.
        if (imlecler.moveToFirst())
        {
            do
            {
                TMedyaItem thisone = cursorToMedyaItem(imlecler);
                if (thisone != null) ibilgiler.add(thisone);
            }
            while (imlecler.moveToNext());
        }
        // Closed after the loop so the cursor's native resources are released once all rows are
        // copied into the list.
        imlecler.close();

        return ibilgiler;
    }

    /**
     * Tum kayitlari getir.
     *
     * @return Kayiltar listesi
     */
    private Cursor tumKayitlar()
    {
        // Orders by the autoincrement id descending, so the most recently inserted rows come
        // first.
        return anaVeritabani.rawQuery("select * from " + VT_Tablo_Indirilenler + " Order By " + key_indirilenler_id + " desc", null);
    }

    /**
     * Columns are looked up by name, so the order produced by "select *" doesn't matter. The
     * cursor must already be positioned on a row.
     */
    private TMedyaItem cursorToMedyaItem(Cursor c)
    {
        TMedyaItem mi = new TMedyaItem();

        mi.VtId = c.getLong(c.getColumnIndex(key_indirilenler_id));
        mi.Durum = c.getInt(c.getColumnIndex(key_indirilenler_Durum));
        mi.MedyaKaynagi = c.getString(c.getColumnIndex(key_indirilenler_MedyaKaynagi));
        mi.MedyaTuru = c.getString(c.getColumnIndex(key_indirilenler_MedyaTuru));
        mi.MedyaId = c.getString(c.getColumnIndex(key_indirilenler_MedyaId));
        mi.KutuphaneId = c.getLong(c.getColumnIndex(key_indirilenler_KutuphaneId));
        mi.Baslik = c.getString(c.getColumnIndex(key_indirilenler_Baslik));
        mi.AnahtarKelimeler = c.getString(c.getColumnIndex(key_indirilenler_AnahtarKelimeler));
        mi.AdresUzak = c.getString(c.getColumnIndex(key_indirilenler_AdresUzak));
        mi.AdresLokal = c.getString(c.getColumnIndex(key_indirilenler_AdresLokal));
        mi.TarihStr = c.getString(c.getColumnIndex(key_indirilenler_TarihStr));
        mi.Aciklama = c.getString(c.getColumnIndex(key_indirilenler_Aciklama));
        mi.Kategori = c.getString(c.getColumnIndex(key_indirilenler_Kategori));
        mi.BasariYuzdesi = c.getFloat(c.getColumnIndex(key_indirilenler_BasariYuzdesi));
        mi.BasariMiktari = c.getLong(c.getColumnIndex(key_indirilenler_BasariMiktari));
        mi.Sure = c.getInt(c.getColumnIndex(key_indirilenler_Sure));

        // A NULL NeZaman leaves the item's own default in place instead of calling the parser.
        String tmpTarih = c.getString(c.getColumnIndex(key_indirilenler_NeZaman));
        if(tmpTarih != null) mi.NeZaman = getDateTime(tmpTarih);

        int izinDurumu = c.getInt(c.getColumnIndex(key_indirilenler_ErisimIzni));
        // Any stored value other than 1, including the column default 0, reads back as false.
        mi.ErisimIzni = izinDurumu == 1;

        // Handed to the setter as raw text. It is the counterpart of the TercihEdilenFormat()
        // value that KayitEt stores.
        String tercihEdilenFormatStr = c.getString(c.getColumnIndex(key_indirilenler_TercihEdilenFormat));
        mi.setTercihEdilenFormat(tercihEdilenFormatStr);

        return mi;
    }

}
