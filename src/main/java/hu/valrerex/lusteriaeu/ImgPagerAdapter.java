/*
 * Backs an image pager with one ImgSlideFragment per added URL. Each fragment receives its URL
 * through a "URL" argument bundle, which it reads when its view is created.
 */
package hu.valrerex.lusteriaeu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class ImgPagerAdapter extends FragmentPagerAdapter{
	
	ArrayList<Fragment> frames = new ArrayList<Fragment>();
	/**
	 * This is incremented with each add, so it always equals frames.size() and getCount matches
	 * the positions getItem can return.
	 */
	int pages = 0;
	
	public ImgPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return frames.get(position);
	}
	
	public void addImage(String url, AQuery aqin)
	{
		ImgSlideFragment f = new ImgSlideFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("URL", url);
		f.setArguments(bundle);
		frames.add(f);
		pages++;
	}

	@Override
	public int getCount() {
		return pages;
	}


}
