/*
 * Full-screen image pager for one advertiser or couple profile, opened with the profile ID, the
 * starting image position and a couple flag. onCreate attaches an empty pager adapter and
 * underline indicator, then starts a background task. The task fetches the profile's image URLs,
 * adds one page per URL and moves the pager to the requested position.
 */
package hu.valrerex.lusteriaeu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.viewpagerindicator.UnderlinePageIndicator;

import hu.valrerex.lusteriaeu2.R;

public class GalleryActivity extends FragmentActivity {
	
	private Context mContext;
	/**
	 * Read from the "ID" and "POS" intent extras; both default to 0 when absent.
	 */
	int itemid, itempos;
	boolean isCouple;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		Intent intent = getIntent();
		itemid = intent.getIntExtra("ID", 0);
		itempos = intent.getIntExtra("POS", 0);
		isCouple = intent.getBooleanExtra("isCouple", false);
		mContext = this;

		CustomViewPager mPager = (CustomViewPager)findViewById(R.id.pager);
		ImgPagerAdapter iPagerAdapter = new ImgPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(iPagerAdapter);
         
        UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator)findViewById(R.id.pagerIndicator);
        titleIndicator.setViewPager(mPager);
        
        ImageButton backbtn = (ImageButton)findViewById(R.id.backBtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Runs the profile lookup off the UI thread; the pager stays empty until onPostExecute
        // fills it.
        new loadTask().execute(itemid);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The profile lookup happens in doInBackground, and the adapter is changed in onPostExecute,
	 * which runs on the UI thread.
	 */
	private class loadTask extends AsyncTask<Integer, Void, DataStructures.profileData> {
		@Override
		protected DataStructures.profileData doInBackground(Integer... ids) {
			DataHandler dhandler = new DataHandler(mContext);
			return dhandler.getAdvProfile(ids[0], isCouple);
		}

		@Override
		protected void onPostExecute(DataStructures.profileData resp) {
			ViewPager mPager = (ViewPager)findViewById(R.id.pager);
			ImgPagerAdapter iPagerAdapter = (ImgPagerAdapter)mPager.getAdapter();
			// Keeps every image page alive, so swiping back and forth does not reload images. With
			// 5 URLs the limit is 5.
			mPager.setOffscreenPageLimit(resp.imgUrls.size());
			mPager.setCurrentItem(itempos);
			AQuery aq = new AQuery(mContext);
			for (int i=0;i<resp.imgUrls.size();i++) {
				iPagerAdapter.addImage(resp.imgUrls.get(i), aq);
			}
			
			iPagerAdapter.notifyDataSetChanged();
			// Repeated after notifyDataSetChanged so that the position applies once the pages
			// exist; false jumps there without animation.
			mPager.setCurrentItem(itempos, false);
		} // onPostExecute END
	} //loadTask END

}
