/*
 * Mutable pair of a key string and a value string, with public fields.
 */
package com.quanovia.download.siniflar;

public class TDictionary {
	public String Anahtar=null;
	public String Deger=null;
	
	public TDictionary(String buAnahtar, String buDeger)
	{
		Anahtar=buAnahtar;
		Deger=buDeger;
	}
}
