package com.quanovia.download;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does what Android does when the app is opened from the launcher, or from a browser's
 * link with -Dlink=http://..., and writes what the window shows to target/ekran.png.
 * mvn -q test -Dtest=AnaBaslatici [-Dlink=http://...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnaBaslatici extends AnaTestTabani
{
	@Test
	public void ekraniCiz() throws Exception
	{
		String link = System.getProperty("link");
		baslat(link == null ? baslatmaIntenti() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

		DisplayMetrics olcu = aktivite.getResources().getDisplayMetrics();
		View ekran = aktivite.getWindow().getDecorView();
		ekran.measure(View.MeasureSpec.makeMeasureSpec(olcu.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(olcu.heightPixels, View.MeasureSpec.EXACTLY));
		ekran.layout(0, 0, olcu.widthPixels, olcu.heightPixels);
		Bitmap resim = Bitmap.createBitmap(olcu.widthPixels, olcu.heightPixels, Bitmap.Config.ARGB_8888);
		ekran.draw(new Canvas(resim));

		File dosya = new File("target/ekran.png").getAbsoluteFile();
		try(FileOutputStream cikis = new FileOutputStream(dosya))
		{
			resim.compress(Bitmap.CompressFormat.PNG, 100, cikis);
		}
		System.out.println(dosya.getPath());
	}
}
