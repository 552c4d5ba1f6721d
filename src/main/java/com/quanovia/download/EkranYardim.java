/*
 * Help screen that inflates its layout and gives the ViewPager an AdaptorYardim built with the
 * hosting activity, which supplies the pages.
 */
package com.quanovia.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovia.download.siniflar.AdaptorYardim;

public class EkranYardim extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View sonuc = inflater.inflate(R.layout.fragment_yardim,container,false);

		ViewPager viewPager = sonuc.findViewById(R.id.view_pager);
		AdaptorYardim adapter = new AdaptorYardim(getActivity());
		viewPager.setAdapter(adapter);

		return sonuc;
	}
}
