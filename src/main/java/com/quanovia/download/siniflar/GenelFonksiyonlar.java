/*
 * Static helpers that turn text into numbers without throwing, format byte counts for display, and
 * URL-decode text.
 */
package com.quanovia.download.siniflar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class GenelFonksiyonlar
{
	/**
	 * A null string also yields false, since Integer.parseInt throws NumberFormatException for
	 * null.
	 */
	public static boolean isIntNumber(String num) {
		boolean sonuc;
		try {
			Integer.parseInt(num);
			sonuc = true;
		} catch(NumberFormatException nex) {
			sonuc = false;
		}
		return sonuc;
	}

	/**
	 * Returns 0 for null or unparseable text, so a real "0" and a bad value look the same.
	 */
	public static int GuvenliInt(String buStr) {
		int sonuc = 0;
		if(buStr != null) {
			try {
				sonuc = Integer.parseInt(buStr);
			} catch(NumberFormatException ignored) {
				sonuc = 0;
			}
		}
		return sonuc;
	}

	public static float GuvenliFloat(String buStr) {
		float sonuc = 0;
		if(buStr != null) {
			try {
				sonuc = Float.parseFloat(buStr);
			} catch(NumberFormatException ignored) {
				sonuc = 0;
			}
		}
		return sonuc;
	}

	public static String BuyuklugeGore(int size) {
		String sonuc;
		Locale buLokal = Locale.getDefault();
		// The limits are strictly greater-than: 1024 gives "1024 B", 1536 gives "1.5 KB", and
		// exactly 1048576 gives "1024.0 KB". The decimal separator follows the default locale.
		if(size > (1024 * 1024)) {
			float buSize = (float)size / (1024 * 1024);
			sonuc = String.format(buLokal, "%.1f MB", buSize);
		} else if(size > 1024) {
			float buSize = (float)size / 1024;
			sonuc = String.format(buLokal, "%.1f KB", buSize);
		} else {
			sonuc = String.format(buLokal,"%d B", size);
		}
		return sonuc;
	}

	public static String UrlCoz(String buStr) {
		return GenelFonksiyonlar.UrlCoz(buStr, "UTF-8");
	}

	public static String UrlCoz(String buStr, String buKarakterSeti) {
		// On an unsupported charset or a malformed percent sequence the input comes back
		// unchanged, and null stays null. URLDecoder also turns '+' into a space.
		String sonuc = buStr;
		if(sonuc != null) {
			try {
				sonuc = URLDecoder.decode(sonuc, buKarakterSeti);
			} catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
				// Desteklenmeyen karakter seti veya bozuk % dizisi; metin oldugu gibi doner
			}
		}
		return sonuc;
	}

}
