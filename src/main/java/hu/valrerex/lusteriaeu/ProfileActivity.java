/*
 * Shows one advertiser profile: either a single profile taken from Globals or a couple profile
 * identified by intent extras. onCreate picks a Localizer prefix from the saved language, wires
 * the image grid and action buttons, then starts the background loads. templateTask fills an HTML
 * template with the single profile's fields into webW1, and profileTask loads the profile HTML
 * into webW2 and the image URLs into the grid. When profileTask fails for a single profile, a
 * connectivity receiver reruns it after the network reconnects, and finish reports a changed
 * favorite flag back through the activity result.
 */
package hu.valrerex.lusteriaeu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;

public class ProfileActivity extends FragmentActivity{
	
	/**
	 * The caller's list position, echoed back in the result. It is -1 if the intent did not supply
	 * it.
	 */
	int dataPos;
	/**
	 * The favorite flag as it was on entry. finish compares it with the current flag to decide
	 * whether to return a result.
	 */
	boolean prevFavState;
	
	DataHandler dhandler;
	ArrayList<DataStructures.AddrCountry> countrys;
	
	private Activity mContext;
	
	DataStructures.advertiserData advdata;
	
	/**
	 * True when the intent carried a "couple" id. In that case advdata is never assigned, which is
	 * why finish and the favorite setup test isCouple before reading it.
	 */
	boolean isCouple;
	/**
	 * The id passed to profileTask and GalleryActivity: the couple id, or the advertiser's own id
	 * in single mode.
	 */
	int itemid;
	String curl;
	
	Localizer loc;
	
	/**
	 * Non-null only while a connectivity listener is registered after a failed single-profile
	 * load.
	 */
	BroadcastReceiver receiverConnChange = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		
		mContext = this;
		
		// The saved language selects the Localizer prefix. "de" maps to "lang2"; "en", which is
		// also the default when nothing is saved, maps to "lang4"; anything else uses the bare
		// "lang".
		SharedPreferences sp = mContext.getSharedPreferences("app", Context.MODE_PRIVATE);
		dhandler = new DataHandler(mContext);
		dhandler.lang = sp.getString("lang", "en");
		if(dhandler.lang.equals("de"))
		{
			loc = new Localizer(mContext, "lang2");
		}
		else if(dhandler.lang.equals("en"))
		{
			loc = new Localizer(mContext, "lang4");
		}
		else
		{
			loc = new Localizer(mContext, "lang");
		}
		
		setContentView(R.layout.activity_profile);
		// Must come after setContentView, because it looks up views in the inflated layout.
		updateLayoutLang();
		
		Intent intent = getIntent();
		boolean logined = intent.getBooleanExtra("logined", false);
		itemid = intent.getIntExtra("couple", -1);
		dataPos = intent.getIntExtra("dataPos", -1);
		// A missing "couple" extra means single mode, where the advertiser data comes from Globals
		// rather than from the intent.
		if(itemid==-1)
		{
			isCouple = false;
			advdata = ((Globals)getApplication()).getAdvData();
			prevFavState = advdata.favorite;
			itemid = advdata.id;
		}
		else
		{
			isCouple = true;
			curl = intent.getStringExtra("curl");
		}
		
		GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
		imgAdapter adapter = new imgAdapter(this);
		imgGrid.setAdapter(adapter);
		
		imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) 
	        {
	        	// The gallery receives the id, the tapped position and the mode, so it can open
	        	// the same image set at that index.
	        	Intent intent = new Intent(mContext, GalleryActivity.class);
	        	intent.putExtra("ID", itemid);
	        	intent.putExtra("POS", position);
	        	intent.putExtra("isCouple", isCouple);
	        	startActivity(intent);
	        }
	    });
		
		ImageButton advcallbtn = (ImageButton) findViewById(R.id.advCallBtn);
		advcallbtn.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v)
            {
            	((Globals) getApplication()).createCallDialog(mContext, advdata.phone ,loc.getLang());
            }
        });
		
		ImageButton advnavibtn = (ImageButton) findViewById(R.id.advNavBtn);
		advnavibtn.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v)
            {
            	// Builds a navigation URI from the advertiser's coordinates. For example, latitude
            	// 47.5 and longitude 19.0 give "google.navigation:q=47.5,19.0".
            	String url = "google.navigation:q="+advdata.location.latitude+","+advdata.location.longitude;
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	startActivity(i); 
            }
        });
		
		Button advinfobtn = (Button) findViewById(R.id.advInfoBtn);
		advinfobtn.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v)
            {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	String gurl;
            	// Couple profiles open the curl extra; single profiles open the advertiser's own
            	// url.
            	if(isCouple)
            	{
            		gurl = curl;
            	}
            	else
            	{
            		gurl = advdata.url;
            	}
				intent.setData(Uri.parse(gurl));
				startActivity(intent);
            }
        });
		
		
		final ImageButton advaddfavbtn = (ImageButton) findViewById(R.id.advAddFavBtn);
		// The favorite toggle is offered only for single profiles viewed by a logged-in user.
		// Otherwise the button is removed from the layout with GONE.
		if((!isCouple) && logined)
		{
			if(advdata.favorite)
			{
				advaddfavbtn.setImageResource(R.drawable.favourite_icon_active);
			}
			advaddfavbtn.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View v)
	            {
	            	ImageButton favbtn = (ImageButton) v;
	            	// Only the local flag and the icon change here. finish later compares the flag
	            	// with prevFavState to report the change.
	            	if(advdata.favorite)
	            	{
	            		favbtn.setImageResource(R.drawable.favourite_icon);
	            		advdata.favorite = false;
	            	}
	            	else
	            	{
	            		favbtn.setImageResource(R.drawable.favourite_icon_active);
	            		advdata.favorite = true;
	            	}
	            }
	        });
		}
		else
		{
			advaddfavbtn.setVisibility(ImageButton.GONE);
		}
		
		ImageButton backbtn = (ImageButton) findViewById(R.id.backBtn);
		backbtn.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v)
            {
            	finish();
            }
        });
		
		// Only single profiles fetch the template that templateTask fills in; profileTask runs in both
		// modes.
		if(!isCouple)
		{
			new templateTask().execute(itemid);
		}
		
		new profileTask().execute(itemid);
	}
	
	@Override
	public void onDestroy()
	{
	    removeReceiver();
	    super.onDestroy();
	}
	
	/**
	 * Unregisters the connectivity listener if one exists and clears the field, so a later failure
	 * can register a new one. If unregistering throws, the error is swallowed and the field keeps
	 * its old value.
	 */
	public void removeReceiver()
	{
		if(receiverConnChange!=null)
		{
			try
			{
				unregisterReceiver(receiverConnChange);
				receiverConnChange = null;
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Loads an HTML string into a WebView as UTF-8. From Froyo on, the HTML bytes are
	 * Base64-encoded and passed with the "base64" encoding, so the markup needs no
	 * percent-escaping. Older versions get the raw string with an XML declaration in front.
	 */
	public void webviewLoad(WebView myWebView, String htmlString)
	{
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			String base64 = Base64.encodeToString( htmlString.getBytes(), Base64.DEFAULT );
			myWebView.loadData(base64, "text/html; charset=utf-8", "base64");
		}
		else
		{
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			myWebView.loadData(header+htmlString, "text/html; chartset=UTF-8", null);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
		imgAdapter adapter = (imgAdapter) imgGrid.getAdapter();
		// Only the grid adapter's sizing is recalculated; the loaded profile content is kept as
		// is.
		adapter.recalcSize();
	}
	
	@Override
    public void finish() 
	{
		// A result is set only when a single profile's favorite flag differs from its entry state,
		// and it carries dataPos. Otherwise no result is set here.
		if((!isCouple) && (prevFavState!=advdata.favorite))
		{
			Intent intent = new Intent();
	        intent.putExtra("dataPos", dataPos);
	        setResult(RESULT_OK, intent);
		}
		super.finish();
    }
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}
	
	/**
	 * Applies localized text to the network error message and the info button, using keys 76 and
	 * 74.
	 */
	public void updateLayoutLang()
	{
		((TextView) findViewById(R.id.netErrorText)).setText(loc.getLocString(76));
		((Button) findViewById(R.id.advInfoBtn)).setText(loc.getLocString(74));
	}
	
	
	/**
	 * Fetches the profile with id 0 and uses its HTML as a template. onPostExecute fills the
	 * template's % placeholders from advdata. This task is started only in single mode.
	 */
	private class templateTask extends AsyncTask<Integer, Void, DataStructures.profileData> 
	{
		@Override
		protected DataStructures.profileData doInBackground(Integer... ids) 
	    {
			 return dhandler.getAdvProfile(0, isCouple);
		}
		
		@Override
	    protected void onPostExecute(final DataStructures.profileData data) 
		{
			final WebView mWebView = (WebView) findViewById(R.id.webW1);
			mWebView.setWebViewClient(new WebViewClient()
			{	 
				@Override
				public void onPageFinished(WebView view, String url)
				{
					
					// Once the template page has rendered, the button row and the first WebView
					// are revealed for single profiles. The progress layout is hidden in every
					// case.
					if(!isCouple)
					{
						LinearLayout btnlay = (LinearLayout) findViewById(R.id.btnLay);
						btnlay.setVisibility(LinearLayout.VISIBLE);
						((WebView) findViewById(R.id.webW1)).setVisibility(WebView.VISIBLE);
					}
					
					((RelativeLayout) findViewById(R.id.proglay)).setVisibility(RelativeLayout.GONE);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Links tapped in the rendered page open in an external viewer. Returning true
					// stops the WebView from loading them itself.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(i);
					return true;
				}
			});
			
			if(!isCouple)
			{
				// Each placeholder is replaced once with replaceFirst. Its pattern is a regular
				// expression, and dollar signs or backslashes in the replacement text are treated
				// specially. Because "%NAME" also matches the start of "%NAME2", the template must
				// place %NAME before %NAME2.
				String shortinfo = data.html;
				shortinfo = shortinfo.replaceFirst("%NAME", advdata.name);
				
				String nameext;
				// The name suffix is key 43 for partner service and key 84 otherwise. A comma and
				// key 85 or 86 may follow, as the sex checks below decide.
				if(advdata.service==DataStructures.SPARTNER)
				{
					nameext = loc.getLocString(43);
				}
				else
				{
					nameext = loc.getLocString(84);
				}
				// Only female and male add a suffix.
				if(advdata.sex==DataStructures.SFEMALE)
				{
					nameext += ", "+loc.getLocString(85);
				}
				else if(advdata.sex==DataStructures.SMALE)
				{
					nameext += ", "+loc.getLocString(86);
				}
				shortinfo = shortinfo.replaceFirst("%NAME2", nameext);
				
				shortinfo = shortinfo.replaceFirst("%PHONE", advdata.phone);
				
				// Only positive ages are shown; an age of 0 or less blanks the placeholder. For
				// example, age 25 becomes "25 " followed by the key 58 unit text.
				if(advdata.age>0)
				{
					shortinfo = shortinfo.replaceFirst("%AGE", String.valueOf(advdata.age)+" "+loc.getLocString(58));
				}
				else
				{
					shortinfo = shortinfo.replaceFirst("%AGE", "");
				}
				
				String countryName = "";
				String countyName = "";
				String cityName = "";
		
				// Maps the country, county and city ids to names through the nested lists from
				// Globals. Each level is searched only if the level above matched and the id is
				// above -1. A level with no match stays empty.
				countrys = ((Globals)getApplication()).getCountrys();
				if(advdata.country>-1)
				{
					for(int i=0; i<countrys.size(); i++)
					{
						if(countrys.get(i).id==advdata.country)
						{
							countryName = countrys.get(i).name;
							if(advdata.county>-1)
							{
								for(int j=0; j<countrys.get(i).countys.size(); j++)
								{
									if(countrys.get(i).countys.get(j).id==advdata.county)
									{
										countyName = countrys.get(i).countys.get(j).name;
										if(advdata.city>-1)
										{
											for(int k=0; k<countrys.get(i).countys.get(j).citys.size(); k++)
											{
												if(countrys.get(i).countys.get(j).citys.get(k).id==advdata.city)
												{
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
				// Empty levels keep their separators. For example, a matched country with county
				// -1 yields "<country>, , ".
				String addr = countryName+", "+countyName+", "+cityName;
				shortinfo = shortinfo.replaceFirst("%ADDR", addr);
				
				// Height and weight print their value plus a unit text (key 59 or 60) when
				// positive. For example, height 170 becomes "170 " followed by the unit. A value
				// of 0 or less shows the key 81 text instead.
				if(advdata.height>0)
				{
					shortinfo = shortinfo.replaceFirst("%HEIGHT", String.valueOf(advdata.height)+" "+loc.getLocString(59));
				}
				else
				{
					shortinfo = shortinfo.replaceFirst("%HEIGHT", loc.getLocString(81));
				}
				if(advdata.weight>0)
				{
					shortinfo = shortinfo.replaceFirst("%WEIGHT", String.valueOf(advdata.weight)+" "+loc.getLocString(60));
				}
				else
				{
					shortinfo = shortinfo.replaceFirst("%WEIGHT", loc.getLocString(81));
				}
				
				webviewLoad(mWebView, shortinfo);
			}
	    }
	};
	
	/**
	 * Loads the actual profile for itemid in the current mode. It is the only task that drives the
	 * error-and-retry path, and the connectivity receiver can start it again.
	 */
	private class profileTask extends AsyncTask<Integer, Void, DataStructures.profileData> 
	{
		@Override
		protected DataStructures.profileData doInBackground(Integer... ids) 
	    {
			 return dhandler.getAdvProfile(itemid, isCouple);
		}
		
		@Override
	    protected void onPostExecute(final DataStructures.profileData data) 
		{
			final WebView mWebView2 = (WebView) findViewById(R.id.webW2);
			
			mWebView2.setWebViewClient(new WebViewClient()
			{	
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// On success, any retry listener is dropped, and the profile views replace the
					// progress and error views.
					if(!data.loadError)
					{
						removeReceiver();
						
						((TextView) findViewById(R.id.netErrorText)).setVisibility(TextView.GONE);
						((GGridView) findViewById(R.id.imgGrid)).setVisibility(View.VISIBLE);
						((WebView) findViewById(R.id.webW2)).setVisibility(WebView.VISIBLE);
						((Button) findViewById(R.id.advInfoBtn)).setVisibility(Button.VISIBLE);
						
						((RelativeLayout) findViewById(R.id.proglay)).setVisibility(RelativeLayout.GONE);
						
						// For couple profiles, the button row is shown at wrap-content width with
						// the call, navigate and favorite buttons hidden.
						if(isCouple)
						{
							LinearLayout btnlay = (LinearLayout) findViewById(R.id.btnLay);
							btnlay.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
							btnlay.setVisibility(LinearLayout.VISIBLE);
							((ImageButton) findViewById(R.id.advCallBtn)).setVisibility(ImageButton.GONE);
							((ImageButton) findViewById(R.id.advNavBtn)).setVisibility(ImageButton.GONE);
							((ImageButton) findViewById(R.id.advAddFavBtn)).setVisibility(ImageButton.GONE);
						}
					}
					else
					{
						// A couple failure shows a message dialog through Globals and does not
						// retry. A single failure shows the error text and waits for connectivity.
						if(isCouple)
						{
							((Globals)getApplication()).ShowMessage(mContext, loc.getLocString(64), loc.getLocString(40), true, loc.getLocString(39));
						}
						else
						{
							((TextView) findViewById(R.id.netErrorText)).setVisibility(TextView.VISIBLE);
							// Registered once. Each reconnect reruns profileTask, whose success path
							// removes the receiver.
							if(receiverConnChange==null)
							{
								receiverConnChange = new BroadcastReceiver(){
								    @Override
								    public void onReceive( Context context, Intent intent ) {
								        String action = intent.getAction();
								        if( action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
								        {
								             NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
								             // Only a change to a connected network triggers a
								             // reload; broadcasts for a lost connection are
								             // ignored.
								             if(networkInfo.isConnected())
								             {
								            	 Log.d("MYTAG", "CONNECTED");
								            	 new profileTask().execute(itemid); //auto reload
								             }
								        }
								    }
								};
								registerReceiver(receiverConnChange, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
							}
						}
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(i);
					return true;
				}
			});
			// The page loads on both success and failure. onPageFinished above then uses
			// data.loadError to decide which views to show.
			webviewLoad(mWebView2, data.html);
			
			GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
			imgAdapter adapter = (imgAdapter) imgGrid.getAdapter();
			// The adapter's list is replaced by the fetched URLs. An empty list gets one "" entry
			// so the grid still shows a single cell. The grid uses 1 column for one item and 2
			// otherwise, so three URLs give two columns.
			adapter.items = data.imgUrls;
			if(adapter.items.size()==0)
			{
				adapter.items.add("");
			}
			if(adapter.items.size()==1)
			{
				imgGrid.setNumColumns(1);
			}
			else
			{
				imgGrid.setNumColumns(2);
			}
			// Makes the grid redraw with the new items and column count.
			adapter.notifyDataSetChanged();
		}
	};
		
}
