/*
 * Builds the help pages of a ViewPager on demand. The constructor loads the page texts once, and
 * instantiateItem makes a padded TextView for a position and adds it to the container. That view
 * is returned as the page key, so isViewFromObject compares by identity and destroyItem removes
 * the same view.
 */
package com.quanovia.download.siniflar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovia.download.R;

/**
 * Help pages for EkranYardim's ViewPager: one TextView a page, each page a text from the
 * yardim_sayfalari string array.
 */
public class AdaptorYardim extends PagerAdapter
{
	private Context anaContext;
	private String[] sayfalar;

	public AdaptorYardim(Context buContext)
	{
		anaContext = buContext;
		sayfalar = buContext.getResources().getStringArray(R.array.yardim_sayfalari);
	}

	@Override
	public int getCount()
	{
		return sayfalar.length;
	}

	@Override
	public boolean isViewFromObject(View buView, Object buNesne)
	{
		return buView == buNesne;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		TextView buSayfa = new TextView(anaContext);
		// 16 dp converted to pixels: at density 2.0 this is 32 px, and at 1.5 it is 24 px. The int
		// cast truncates any fraction.
		int bosluk = (int)(16 * anaContext.getResources().getDisplayMetrics().density);
		buSayfa.setPadding(bosluk, bosluk, bosluk, bosluk);
		buSayfa.setText(sayfalar[position]);
		container.addView(buSayfa);
		return buSayfa;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object buNesne)
	{
		container.removeView((View)buNesne);
	}
}
