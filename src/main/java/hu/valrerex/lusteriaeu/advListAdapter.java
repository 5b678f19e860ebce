/*
 * Shows advertisers as list rows. notifyDataSetChanged rebuilds itemsfilt from items, and getView
 * binds rows from itemsfilt. When showProgress is set, one extra row with a spinner is added after
 * the advertiser rows. Each row shows name, sex icon, body details, phone, distance, a county/city
 * label resolved through countrys, an optional favourite button and an image loaded through
 * AQuery. Taps go to the registered listeners or open ProfileActivity. addElement and
 * clearElements edit itemsfilt directly, so the next notifyDataSetChanged replaces their effect.
 * countrys must be set before binding any row whose country is above -1.
 */
package hu.valrerex.lusteriaeu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.model.LatLngBounds;

import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;

public class advListAdapter extends BaseAdapter {
	private Activity mActivity;
	/**
	 * items is the full source list; itemsfilt is the subset that is displayed, and every position
	 * the adapter uses indexes itemsfilt.
	 */
	public ArrayList<DataStructures.advertiserData> items = new ArrayList<DataStructures.advertiserData>();
	public ArrayList<DataStructures.advertiserData> itemsfilt = new ArrayList<DataStructures.advertiserData>();
	LatLngBounds visibleRegion;
	ArrayList<DataStructures.AddrCountry> countrys;
	OnCustomEventListener mEventListener;
	OnCustomClickListener mClickListener;
	boolean showProgress = true;
	boolean showFavs = false;
	int psizee;
	Localizer loc;
	Bitmap placeholder;
	
	public advListAdapter(Activity a, String first_lang) {
		mActivity = a;
		loc = new Localizer(mActivity, first_lang);
		float dens=mActivity.getResources().getDisplayMetrics().density;
		// Inner padding for the short-info block, as 5dp in pixels; at density 2 this is 10 px.
		psizee = Math.round(5*dens);
		placeholder = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.placeholder);
	}
	
	public void setCountrys(ArrayList<DataStructures.AddrCountry> countrys_) {
		// Stores a shallow copy, so adding or removing countries in the caller's list later does
		// not affect lookups here.
		countrys = (ArrayList<DataStructures.AddrCountry>) countrys_.clone();
	}
	
	@Override
	public int getCount() {
		// The extra position is the progress row; for example, 3 filtered items with showProgress
		// give a count of 4.
		if(showProgress) {
			return itemsfilt.size()+1; 
		}
		else {
			return itemsfilt.size();
		}
	}

	public void addElement(DataStructures.advertiserData newel) {
		itemsfilt.add(newel);
	}
	
	public void clearElements() {
		itemsfilt.clear();
	}
	
	@Override
	public DataStructures.advertiserData getItem(int position) {
		return itemsfilt.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The progress row is a kind of its own, so it is never handed back as an advertiser row.
		return position<itemsfilt.size() ? 0 : 1;
	}
	
	public interface OnCustomEventListener {
        public void onEvent(View v, int position);
    }
	
	public interface OnCustomClickListener {
        public void onEvent(View v, int position);
    }
	
	public void setCustomEventListener(OnCustomEventListener eventListener) {
		mEventListener = eventListener;
    }
	
	public void setCustomClickListener(OnCustomClickListener eventListener) {
		mClickListener = eventListener;
    }
	
	@Override
	public void notifyDataSetChanged() {
		// Keeps only items whose location lies inside the region and whose visible flag is true;
		// the flag is ignored when there is no region.
		if (visibleRegion != null) {
			itemsfilt.clear();
			for(int i = 0; i < items.size(); i++) {
				DataStructures.advertiserData advdata = items.get(i);
				if (visibleRegion.contains(advdata.location) && advdata.visible) {
					itemsfilt.add(advdata);
				}
			}
		}
		else {
			// Without a region, itemsfilt is rebuilt as a copy of every element of items.
			itemsfilt.clear();
			itemsfilt.addAll(items);
		}
		// The base call runs only after itemsfilt is rebuilt, so the list redraws against the new
		// contents.
		super.notifyDataSetChanged();
	}
	
    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		  if (convertView == null) {
			  // The button label is set only when the row is inflated, because recycled rows keep
			  // their text.
			  convertView = mActivity.getLayoutInflater().inflate(R.layout.advlist_lay, parent, false);
			  Button advinfobtn = (Button) convertView.findViewById(R.id.advInfoBtn);
			  advinfobtn.setText(loc.getLocString(40));
		  }

		  RelativeLayout view = (RelativeLayout)convertView;
		  if (position<itemsfilt.size()) {
			  final DataStructures.advertiserData advdata = getItem(position);
			  TextView advphone = (TextView)view.findViewById(R.id.advPhone);
			  TextView advname = (TextView)view.findViewById(R.id.advName);
			  TextView advaddr = (TextView)view.findViewById(R.id.advAddr);
			  TextView advdistance = (TextView)view.findViewById(R.id.advDistance);
			  TextView advage = (TextView)view.findViewById(R.id.advAge);
			  
			  advname.setText(advdata.name);
			  if (advdata.sex==DataStructures.SFEMALE) {
				  advname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.female,0); 
			  }
			  else if (advdata.sex==DataStructures.SMALE) {
				  advname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.male,0);
			  }
			  else if (advdata.sex==DataStructures.SCOUPLE) {
				  advname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.twofemale,0);
			  }
			  else if (advdata.sex==DataStructures.STRANS) {
				  advname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.transgender,0);
			  }
			  
			  String infotext = "";
			  
			  // Zero means a value is missing. For example, age 25 with height 170 and weight 60
			  // gives "25 a, 170 h, 60 w", with the unit strings in place of a, h and w.
			  if (advdata.age!=0) {
				  infotext += advdata.age+" "+loc.getLocString(58)+", ";
			  }
			  
			  if (advdata.weight!=0) {
				  if (advdata.height!=0) {
					  infotext +=advdata.height+" "+loc.getLocString(59)+", "+advdata.weight+" "+loc.getLocString(60);
				  }
				  else {
					  infotext +=advdata.weight+" "+loc.getLocString(60);
				  }
			  }
			  else if (advdata.height!=0) {
				  infotext +=advdata.height+" "+loc.getLocString(59);
			  }
			  else {
				 // With age only, the trailing ", " is cut off, so "25 a, " becomes "25 a". When
				 // age is also 0, the string stays empty and the fallback string is used instead.
				 if (infotext.length()>2) {
					infotext = infotext.substring(0, infotext.indexOf(","));
				 }
			  }
			  if (infotext.length()==0) {
				  infotext = loc.getLocString(82);
			  }
			  advage.setText(infotext);
			  advphone.setText(advdata.phone);
			  String countyName = "";
			  String cityName = "";
			  // Walks country, then county, then city by id, stopping at the first match at each
			  // level. A matched county with no matching city yields the county name alone. An
			  // unmatched county leaves both names empty, which generateAddrText turns into "-".
			  if (advdata.country>-1) {
				  for(int i = 0; i < countrys.size(); i++) {
					  if (countrys.get(i).id == advdata.country) {
						  if (advdata.county>-1) {
							  for(int j = 0; j < countrys.get(i).countys.size(); j++) {
								  if (countrys.get(i).countys.get(j).id == advdata.county) {
									  countyName = countrys.get(i).countys.get(j).name;
									  if (advdata.city>-1) {
										  for(int k = 0; k < countrys.get(i).countys.get(j).citys.size(); k++) {
											  if (countrys.get(i).countys.get(j).citys.get(k).id == advdata.city) {
												  cityName = countrys.get(i).countys.get(j).citys.get(k).name;
												  break;
											  }
										  }
									  }
									  break;
								  }
							  }
						  }
						  break;
					  }
				  }
			  }
			  
			  if (advdata.distance>0) {
				  String sdistance = "";
				  // 800 shows as "800" with the small unit, 1500 as "1.5" and 250000 as "250" with
				  // the large unit. String.format uses the default locale, so the decimal
				  // separator can be a comma. A distance of 0 or less shows nothing.
				  if (advdata.distance>1000) {
					  if (advdata.distance>100000) {
						  sdistance = String.format("%.0f", advdata.distance/1000.0f)+" "+loc.getLocString(62);
					  }
					  else {
						  sdistance = String.format("%.1f", advdata.distance/1000.0f)+" "+loc.getLocString(62);
					  }
				  }
				  else {
					  sdistance = advdata.distance+" "+loc.getLocString(63);
				  }
				  advdistance.setText(sdistance);
			  } else {
				  advdistance.setText("");
			  }
			  
			  String addrtext = generateAddrText(countyName, cityName);
			  advaddr.setText(addrtext);

			  ImageButton favbtn = (ImageButton) view.findViewById(R.id.advAddFavBtn);
			  RelativeLayout favplaceholder = (RelativeLayout) view.findViewById(R.id.advFavPlaceholder);
			  LinearLayout btnLay = (LinearLayout) view.findViewById(R.id.btnLay);
			  
			  if (showFavs) {
				  // Without favourites, the button strip fills the row height and a placeholder
				  // stands where the button would be.
				  btnLay.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				  favplaceholder.setVisibility(View.GONE);
				  favbtn.setVisibility(View.VISIBLE);
				  if (advdata.favorite) {
					  favbtn.setImageResource(R.drawable.favourite_icon_active);
				  }
				  else {
					  favbtn.setImageResource(R.drawable.favourite_icon);
				  }
			  }
			  else {
				  btnLay.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
				  favbtn.setVisibility(View.GONE);
				  favplaceholder.setVisibility(View.VISIBLE);
			  }

		      favbtn.setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(final View button) {
	        		if (mEventListener!=null) {
	        			// This listener receives the adapter position, while the row click below
	        			// passes the advertiser id.
	        			mEventListener.onEvent(button, position);
	        		}
		        }
		      });

		      final int selid = position;
		      Button advinfobtn = (Button) view.findViewById(R.id.advInfoBtn);

		      // The item is read from itemsfilt when the button is tapped, so the index refers to
		      // whatever list content exists at that moment. The item is handed over through
		      // Globals, and the profile screen is started for a result.
		      advinfobtn.setOnClickListener(new View.OnClickListener() {
			        @Override public void onClick(final View button) {
			        	 ((Globals)mActivity.getApplication()).setAdvData(itemsfilt.get(selid));
			        	 
			        	 Intent intent = new Intent(mActivity, ProfileActivity.class);
			        	 intent.putExtra("logined", showFavs);
			        	 // dataPos is the item's index in items, as MainActivity.onActivityResult reads it.
			        	 intent.putExtra("dataPos", items.indexOf(itemsfilt.get(selid)));
			 			 mActivity.startActivityForResult(intent,0);
				        }
				      });

			  final AQuery aq = new AQuery(convertView);

			  Bitmap cachedImg = aq.getCachedImage(advdata.imgUrl);
			  
			  // A cached image is shown at once. While AQuery reports that image loads should be
			  // held back during scrolling, the drawable placeholder is used. Otherwise the image
			  // is loaded asynchronously with memory and file caching, the decoded placeholder
			  // bitmap is shown first, and the image fades in.
			  if (cachedImg!=null) {
				  aq.id(R.id.advPic).image(cachedImg);
			  }
			  else if (aq.shouldDelay(position,convertView, parent, advdata.imgUrl)) {
				  aq.id(R.id.advPic).image(R.drawable.placeholder);
			  } else {
				  aq.id(R.id.advPic).image(advdata.imgUrl, true, true, 0, R.drawable.placeholder, placeholder, AQuery.FADE_IN);
			  }
			  
			  view.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View view) {
		        	if (mClickListener!=null) {
		        		mClickListener.onEvent(view, advdata.id);
		        	}
		        }
		      });
			  
			  LinearLayout advshortlay = (LinearLayout) view.findViewById(R.id.advShortLay);
			  
			  if (advdata.service==DataStructures.SPARTNER) {
				  view.setBackgroundResource(R.drawable.border_red_partner);
				  advshortlay.setBackgroundResource(R.drawable.border_red_partner);
			  }
			  else {
				  view.setBackgroundResource(R.drawable.border_red);
				  advshortlay.setBackgroundResource(R.drawable.border_red);
			  }
			  // Padding is set again after the background, because setting a background drawable
			  // can replace the view's padding.
			  advshortlay.setPadding(psizee,psizee,psizee,psizee);
			  
		  }
		  else {
			  // A fresh progress row is built on every call and convertView is not reused. The
			  // size unit is 10dp, so the spinner is 70dp square with 10dp padding; at density 2
			  // that is 140 px with 20 px padding.
			  RelativeLayout progressRow = new RelativeLayout(mActivity);
			  ProgressBar progr = new ProgressBar(mActivity);
			  int psize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics()));
			  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(psize*7,psize*7);
			  params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			  progr.setLayoutParams(params);
			  progr.setPadding(psize,psize,psize,psize);
			  progressRow.addView(progr);
			  return progressRow;
		  }

		  return convertView;
	}
    
    public String generateAddrText(String countyName, String cityName) {
	  // For example, ("Pest", "Budapest") gives "Pest, Budapest", ("Pest", "") gives "Pest", and
	  // an empty county always gives "-", even when a city is given.
	  String addrtext = "";
	  if (countyName.length()>0) {
		  if (cityName.length()>0) {
			  addrtext = countyName+", "+cityName;
		  }
		  else {
			  addrtext = countyName;
		  }
	  }
	  else {
		  addrtext = "-";
	  }
	  return addrtext;
	}
}
