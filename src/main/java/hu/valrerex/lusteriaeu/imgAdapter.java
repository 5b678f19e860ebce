/*
 * Shows a list of image URLs as square tiles, each half the screen width, and builds a new view on
 * every getView call. Tiles at even positions get a wider left margin and tiles at odd positions a
 * wider right margin, which suits two columns. A non-empty URL comes from the AQuery cache or is
 * loaded asynchronously with a spinner, and an empty URL shows a bundled logo fitted inside the
 * tile.
 */
package hu.valrerex.lusteriaeu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;

public class imgAdapter extends BaseAdapter  {
	private Activity mActivity;
	public ArrayList<String> items = new ArrayList<String>();
	int w;
	int h;
	int psize;
	int psize2;
	int psize3;
	int psize4;
	AQuery aq;
	public imgAdapter(Activity a) {
		mActivity = a;
		aq = new AQuery(mActivity);
		float dens=mActivity.getResources().getDisplayMetrics().density;
		// At density 2, the dp values become 12, 6, 24 and 80 px, used for the top margin, the
		// inner margin, the outer margin and the spinner size.
		psize = Math.round(6*dens);
		psize2 = Math.round(3*dens);
		psize3 = Math.round(12*dens);
		psize4 = Math.round(40*dens);
		recalcSize();
	}
	
	/**
	 * Tile size is read only here and in the constructor. Call this after the screen width
	 * changes; for example, a width of 1080 gives 540×540 tiles.
	 */
	public void recalcSize() {

		w = mActivity.getResources().getDisplayMetrics().widthPixels/2;
		h = w;
	}
	
	@Override
	public int getCount() {
		return items.size(); 
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		RelativeLayout view = new RelativeLayout(mActivity);
		view.setBackgroundColor(Color.parseColor("#FFFBE5"));
		ImageView img = new ImageView(mActivity);
		RelativeLayout.LayoutParams laypar = new RelativeLayout.LayoutParams(w,h);
		// A single image is centred instead of placed as a column.
		if (items.size()==1) {
			laypar.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		if (position%2==0) {
			laypar.setMargins(psize3,psize,psize2,0);
		}
		else {
			laypar.setMargins(psize2,psize,psize3,0);
		}
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		img.setLayoutParams(laypar);
		view.addView(img);
		
		ProgressBar prog = new ProgressBar(new ContextThemeWrapper(mActivity,android.R.style.Widget_ProgressBar_Large));
		RelativeLayout.LayoutParams laypar2 = new RelativeLayout.LayoutParams(psize4,psize4);
		laypar2.addRule(RelativeLayout.CENTER_IN_PARENT);
		prog.setLayoutParams(laypar2);
		prog.setVisibility(View.GONE);
		view.addView(prog);
		
		String imgUrl = items.get(position);
		if (imgUrl.length()>0) {
			Bitmap b = aq.getCachedImage(imgUrl);
			
			if (b==null) {
				// The spinner starts hidden and AQuery uses it as the progress view while loading,
				// with memory and file caching and no fallback image.
				aq.id(img).progress(prog).image(imgUrl, true, true, 0, 0, null, AQuery.FADE_IN);
			}
			else {
				img.setImageBitmap(b);
			}
		}
		else {
			Bitmap placeholder = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.girl_logo_placeholder);
			img.setImageBitmap(placeholder);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		return view;
	}
}
