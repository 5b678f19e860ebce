/*
 * Shows one zoomable image per pager page and stops the pager from swiping while the image is
 * zoomed in. The view is built from the "URL" argument. A cached bitmap is shown at once;
 * otherwise AQuery downloads the image while the progress layout is shown. Scale changes then
 * switch paging on the activity's pager on or off.
 */
package hu.valrerex.lusteriaeu;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import hu.valrerex.lusteriaeu2.R;

public class ImgSlideFragment extends Fragment{
	
	String imgUrl;
	AQuery aq;
	ViewGroup rootView;
	
	/**
	 * Tracks whether the pager may page. It starts true because a freshly shown image is not
	 * zoomed.
	 */
	boolean canChangePage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.imgslide_page, container, false);
		imgUrl = getArguments().getString("URL");
		aq = new AQuery(rootView);
		canChangePage = true;
		
		TouchImageView img = (TouchImageView) rootView.findViewById(R.id.thumbImg);
		Bitmap b = aq.getCachedImage(imgUrl);
		if(b==null)
		{
			aq.id(img).progress(R.id.proglay).image(imgUrl, true, true);
		}
		else
		{
			img.setImageBitmap(b);
		}
		img.setMaxZoom(3.0f);
		// paging is only allowed while the image is not zoomed in
		img.setOnScaleListener(new TouchImageView.OnScaleListener(){
			public void onEvent(float scale)
			{
				boolean lastcanchangepage = canChangePage;
				if(scale<=1.0)
				{
					canChangePage = true;
				}
				else
				{
					canChangePage = false;
				}
				// Only transitions reach the pager. For example, scales 1.0, 1.5, 2.0 disable
				// paging once, and nothing more happens until the scale drops back to 1.0 or
				// below.
				if(lastcanchangepage!=canChangePage)
				{
					CustomViewPager mPager = (CustomViewPager) getActivity().findViewById(R.id.pager);
					mPager.setPagingEnabled(canChangePage);
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		TouchImageView img = (TouchImageView) rootView.findViewById(R.id.thumbImg);
		// Reloads the same URL through AQuery after a configuration change, reusing the rootView
		// built in onCreateView.
		aq.id(img).image(imgUrl, true, true);
	}

}
