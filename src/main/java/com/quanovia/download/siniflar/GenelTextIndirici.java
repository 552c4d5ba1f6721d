/*
 * Fetches a URL on a background thread, as text through the Apache HTTP client or as a DOM
 * Document through HttpURLConnection, and reports the outcome on the thread that built the object.
 * Each public call stores the address and clears the old result. Its thread then runs the fetch,
 * turns any exception into an EInmeDurumu ordinal and posts that ordinal to the Handler, where
 * disariDuyur maps it to a lowercase status word for the listener. Both fetch paths share the
 * address and result fields.
 */
package com.quanovia.download.siniflar;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

// Web sayfalari cekmemizi saglayan sinif
public class GenelTextIndirici {
	private String cekilecekAdres=null;
	/**
	 * Holds a String after WebSayfasiCek or a Document after XmlCek. It stays null when the fetch
	 * throws, because it is cleared before the thread starts and assigned only on success.
	 */
	private Object cekilenVeri=null;
	
	public GenelTextIndirici(IGelenVeriDinleyici buDinleyici)
	{
		anaDinleyici=buDinleyici;
	}
	
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the object must be created
	 * on a thread that has a Looper, and listener callbacks run there.
	 */
	private Handler callKanalBitti=new Handler();
	private IGelenVeriDinleyici anaDinleyici;
	public enum EInmeDurumu {Tanimsiz,Basarili,GecersizArgumanHatasi,ProtokolHatasi,ErisimHatasi,XmlParserHatasi,XmlSaxHatasi,SozDizimHatasi }

	public void WebSayfasiCek(String buAdres)
	{
		cekilecekAdres=buAdres;
		cekilenVeri=null;

		Thread callThread=new Thread(new Runnable(){
			@Override
			public void run() {
				final int suWhat=strCek();
				
				// The status goes back through the Handler so that disariDuyur and the listener
				// never run on the worker thread.
				callKanalBitti.post(new Runnable(){
					@Override
					public void run() {
						if(anaDinleyici!=null)
						{disariDuyur(suWhat);}
						
						}});}});callThread.start();}
	
	private int strCek()
	{
		int buWhat=EInmeDurumu.Tanimsiz.ordinal();
		try {
			cekilenVeri=getHtml(cekilecekAdres);
			buWhat=EInmeDurumu.Basarili.ordinal();
		} catch (ClientProtocolException e) {
			// HttpResponseException extends ClientProtocolException, so a 404 thrown by getHtml
			// lands here as ordinal 3 and is reported as protokolhatasi. This catch must stay
			// before IOException, its superclass.
			buWhat=EInmeDurumu.ProtokolHatasi.ordinal();
		} catch (IOException e) {buWhat=EInmeDurumu.ErisimHatasi.ordinal();
		} catch(IllegalArgumentException ee) {
			buWhat=EInmeDurumu.GecersizArgumanHatasi.ordinal();
		} catch(IllegalStateException eee){
			buWhat=EInmeDurumu.SozDizimHatasi.ordinal();
		} catch(Exception eeee) {
			buWhat=EInmeDurumu.Tanimsiz.ordinal();
		}
		return buWhat;
	}
	
	/**
	 * readLine drops line terminators, so lines are joined with nothing between them. For example,
	 * "a\nb" becomes "ab". The bytes are decoded with the platform default charset. A status of
	 * 300 or more is a protocol error, not data. The client is shut down on every path.
	 */
	private String getHtml(String buAdres) throws ClientProtocolException, IOException,IllegalArgumentException,IllegalStateException{
		HttpClient httpClient = new DefaultHttpClient();			
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(buAdres);
		
		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			if(response.getStatusLine().getStatusCode()>=300)
			{throw new HttpResponseException(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase());}
			StringBuilder sonuc = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {sonuc.append(line);}
			} finally {reader.close();}
			return sonuc.toString();
		} finally {httpClient.getConnectionManager().shutdown();}
	}
	
	/**
	 * Uses the same thread and Handler flow as WebSayfasiCek, but the result is a parsed Document.
	 */
	public void XmlCek(String buAdres)
	{
		cekilecekAdres=buAdres;
		cekilenVeri=null;

		Thread callThread=new Thread(new Runnable(){
			@Override
			public void run() {
				final int suWhat=xmlCek();
				
				callKanalBitti.post(new Runnable(){
					@Override
					public void run() {
						if(anaDinleyici!=null)
						{disariDuyur(suWhat);}
						
						}});}});callThread.start();}
	
	private int xmlCek()
	{
		int buWhat=EInmeDurumu.Tanimsiz.ordinal();
		try {
			// HttpURLConnection.getInputStream throws an IOException on HTTP error statuses, so
			// those map to ErisimHatasi rather than to a protocol code.
			cekilenVeri=getXml(cekilecekAdres);
			buWhat=EInmeDurumu.Basarili.ordinal();
		} catch (IOException e) {buWhat=EInmeDurumu.ErisimHatasi.ordinal();
		} catch (ParserConfigurationException ee) {
			buWhat=EInmeDurumu.XmlParserHatasi.ordinal();
		} catch(SAXException eee){
			buWhat=EInmeDurumu.XmlSaxHatasi.ordinal();
		} catch(Exception eeee) {
			// Any other exception, including runtime ones from the parser, falls back to Tanimsiz,
			// ordinal 0.
			buWhat=EInmeDurumu.Tanimsiz.ordinal();
		}
		return buWhat;
	}

    /**
     * Runs on the Handler thread. Any ordinal without a match, such as Tanimsiz, becomes the word
     * tanimsiz. anaDinleyici is non-null here because both posted runnables check it first.
     */
    private void disariDuyur(int buWhat)
    {
        String buMesaj="";
        if(buWhat == EInmeDurumu.Basarili.ordinal()){buMesaj="basarili";}
        else if(buWhat == EInmeDurumu.GecersizArgumanHatasi.ordinal()){buMesaj="gecersizargumanhatasi";}
        else if(buWhat == EInmeDurumu.ProtokolHatasi.ordinal()){buMesaj="protokolhatasi";}
        else if(buWhat == EInmeDurumu.ErisimHatasi.ordinal()){buMesaj="erisimhatasi";}
        else if(buWhat == EInmeDurumu.XmlParserHatasi.ordinal()){buMesaj="xmlparserhatasi";}
        else if(buWhat == EInmeDurumu.XmlSaxHatasi.ordinal()){buMesaj="xmlsaxhatasi";}
        else if(buWhat == EInmeDurumu.SozDizimHatasi.ordinal()){buMesaj="sozdizimhatasi";}
        else{buMesaj="tanimsiz";}
        anaDinleyici.OnVeriInmeSonucu(this, cekilenVeri, buMesaj);
    }
	
	private Document getXml(String buAdres)
    throws IOException,ParserConfigurationException,SAXException{
	
		URL url = new URL(buAdres);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		InputStream xml = null;
		try {
			connection.setRequestMethod("GET");
			xml = connection.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Uzak XML icindeki dis varliklar cozulmesin
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Bu ozellikleri desteklemeyen parser varsayilanlarla calisir
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document sonuc = db.parse(xml);
		
			return sonuc;
		} finally {
			// The stream is null only if getInputStream threw, and the connection is released on
			// every path.
			if(xml!=null) {xml.close();}
			connection.disconnect();
		}
	}
}
