/*
 * Callback that receives a fetch's sender, result object and status word.
 */
package com.quanovia.download.siniflar;

public interface IGelenVeriDinleyici {
	public void OnVeriInmeSonucu(Object Gonderen, Object Data, String Iletisi);
}
