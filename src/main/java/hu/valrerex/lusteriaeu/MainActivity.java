/*
 * Runs the main screen of a map-and-list browser for advertiser entries. On a first run it only
 * asks for a language; otherwise postCreate wires the map, the two drawers, the bottom info panel
 * and the filter, login and language dialogs. Every search goes through searchAdvs, which reads
 * the shared searchData sdata and starts advListTask; that task syncs and queries DataHandler in
 * the background, replaces or extends ladapter.items, then on the UI thread turns visible items
 * into Clusterkraf points and picks a camera move. selmarkerId indexes ladapter.items for the
 * marker, list, panel and favorite handlers, and mapCamUpdated tells the camera listener whether a
 * move came from the app (panel stays open) or the user (panel closes). appStart steps from 0 to 1
 * to 2, so the first-start sync and the first-start zoom each run once.
 */
package hu.valrerex.lusteriaeu;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.Clusterkraf.OnClusterCantOpen;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMapChangeDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import hu.valrerex.lusteriaeu.DataStructures.AddrCity;
import hu.valrerex.lusteriaeu.DataStructures.AddrCountry;
import hu.valrerex.lusteriaeu.DataStructures.AddrCounty;
import hu.valrerex.lusteriaeu.DataStructures.CoworkersGroup;
import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu.DataStructures.advertisersData;
import hu.valrerex.lusteriaeu.DataStructures.loginData;
import hu.valrerex.lusteriaeu.DataStructures.responseData;
import hu.valrerex.lusteriaeu.DataStructures.searchData;
import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The anonymous listeners and the AsyncTask subclasses below share these fields. Everything runs
 * on the UI thread except the doInBackground bodies and the explicitly started Thread objects,
 * which read and write some of the same fields.
 */
public class MainActivity extends FragmentActivity {
	private GoogleMap mMap;
	/**
	 * Null until a search returns at least one visible item, because initClusterkraf only builds
	 * it from a non-empty inputPoints. After that, later results are added with addAll, and
	 * searchAdvs(true) clears it.
	 */
	Clusterkraf clusterkraf;
	
	DataHandler dhandler;
	advListAdapter ladapter;
	/**
	 * The top title to restore when the contacts page is hidden. The contact menu entry changes
	 * the visible title without touching this field, so hideContacts can put the previous title
	 * back.
	 */
	String lastMenuText;
	/**
	 * Drawer widths in pixels: swidth is used for the left drawer and the language dialog, swidth2
	 * for the right list drawer. onCreate computes both from the screen width and then caps them.
	 */
	int swidth,swidth2;
	float dens;
	/**
	 * Map points for the current result set. Only items whose visible flag is set become points,
	 * so an index here does not match an index in ladapter.items. Code that needs a position
	 * therefore always goes through ladapter.items.
	 */
	ArrayList<InputPoint> inputPoints;
	Handler mapLoader;
	private Menu menu;
	/**
	 * The marker clicked last. addFav, delFav and removeMarkerSelection restyle it, but only after
	 * clusterkraf.hasMarker confirms the clusterer still shows it, since re-clustering can replace
	 * markers.
	 */
	Marker selMarker;
	/**
	 * selmarkerId is a position in ladapter.items, or -1 for none, and every panel button checks
	 * it before indexing. selGenderFilt holds one of the DataStructures sex constants, or -1 for
	 * no gender. The same constants are used as the view ids of the filter tiles.
	 */
	int selmarkerId=-1,selGenderFilt=-1;
	/**
	 * One searchData instance is mutated in place by the filter dialog, the menu entries, list
	 * paging and the login and logout tasks. It is also the object handed to advListTask, which
	 * reads its fields again in the background.
	 */
	final searchData sdata=new searchData();
	Activity mContext;
	SharedPreferences sp;
	Localizer loc;
	Dialog langDialog,loginDialog,filterDialog;
	/**
	 * Country tree from the latest database result, also handed to Globals and the list adapter.
	 * Spinners built from it treat position 0 as the around-my-location entry and position 1 as
	 * the all-countries entry. Real countries start at position 2.
	 */
	ArrayList<AddrCountry> countrys;
	/**
	 * Non-null only while a delayed progress overlay is pending for a new search. onPostExecute
	 * removes the callback and hides the overlay.
	 */
	Handler phandler;
	boolean searchIsFocused=false;
	/**
	 * Set by searchAdvs and cleared in onPostExecute. While it is true, the grid's scroll listener
	 * does not request another page, so one scroll cannot start two overlapping loads.
	 */
	boolean listLoading=false;
	/**
	 * When true, the next camera change is taken as caused by the app and only resets the flag.
	 * When false, the camera listener deselects the item and collapses the panel. Set before
	 * app-driven moves and on marker clicks.
	 */
	boolean mapCamUpdated=true;
	/**
	 * Set by camera moves and favorite toggles. The next openList or drawer state change calls
	 * notifyDataSetChanged once, except for location searches, and then clears it.
	 */
	boolean listNeedRefilter=false;
	/**
	 * 0 means the next advListTask does the first-start cleanup and sync. 1 means that has run but
	 * the first result has not yet been zoomed to. 2 means normal operation. The start-error retry
	 * button sets it back to 0.
	 */
	int appStart=0;
	/**
	 * True when the last accepted filter differs from the defaults. It picks the search button
	 * background and decides between the favorites-empty and nothing-found messages.
	 */
	boolean searchActive=false;
	/**
	 * Stays null on a first run, because it is only created when a language is already saved.
	 * onDestroy checks for null before unregistering.
	 */
	BroadcastReceiver newVersionNotify;
	
	/**
	 * Camera position saved when a list entry jumps the map to one marker. The Back key animates
	 * back to it once and then clears it.
	 */
	CameraPosition lastVisibleRegion=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		
		// Density factor that turns dp into pixels. It is used for drawer caps, paddings and
		// clustering distances.
		dens=getResources().getDisplayMetrics().density;
		sp = getSharedPreferences("app", MODE_PRIVATE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// panel sizes
		swidth=(int) Math.round(metrics.widthPixels * 0.7);
		// Example: a 1080 px wide screen with density 3 gives swidth 756 and swidth2 972. Both are
		// under the caps of 900 and 1200, so they stay. A 2560 px screen with density 2 gives 1792
		// and 2304, which the checks below cut to 600 and 800.
		swidth2=(int) Math.round(metrics.widthPixels * 0.9);
		
		// panel max size
		int maxSwidth=Math.round(dens*300), maxSwidth2=Math.round(dens*400);
		if(swidth>maxSwidth) swidth=maxSwidth;
		if(swidth2>maxSwidth2) swidth2=maxSwidth2;
		
		// init dataHandler and Localizer
		dhandler=new DataHandler(this);
		loc= new Localizer(mContext,"lang");
		
		// if first run, show lang dialog otherwise start up app
		// newVersionNotify receiver
		if(!sp.contains("lang")) {
			setContentView(R.layout.activity_main);
			openLangDialog(0);
		} else {
			// Each "_newVersion" broadcast builds a new dialog. Its OK button opens the updateUrl
			// string resource with ACTION_VIEW, and its cancel button only dismisses it.
			newVersionNotify = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final Dialog dialog=new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.new_version_dialog);
					
					Button btnCancel=(Button) dialog.findViewById(R.id.dialogCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
		                    dialog.dismiss();
			            }
		        	});
					
					Button btnOk=(Button) dialog.findViewById(R.id.dialogOk);
					btnOk.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	String url = getResources().getString(R.string.updateUrl);
			            	Intent i = new Intent(Intent.ACTION_VIEW);
			            	i.setData(Uri.parse(url));
			            	startActivity(i);
			            }
		        	});
					
					((TextView) dialog.findViewById(R.id.titleText)).setText(loc.getLocString(95));
					btnOk.setText(loc.getLocString(94));
					btnCancel.setText(loc.getLocString(20));
					dialog.show();
				}
			};
			// LocalBroadcastManager keeps the broadcast inside this process. The registration
			// pairs with the unregister in onDestroy.
			LocalBroadcastManager.getInstance(this).registerReceiver(newVersionNotify,
					new IntentFilter("_newVersion"));
			// Called after the receiver is registered, so a broadcast sent while the search starts
			// still finds it.
			postCreate();
		}
	}
	
	@Override
	public void onDestroy() {
		// The new-version receiver must not outlive the activity that shows its dialog.
		if(newVersionNotify!=null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(newVersionNotify);
		}
		super.onDestroy();
	}
	
	// call if lang set
	public void postCreate() {
		// Defaults to "en" when nothing is saved. Only "de" and "en" switch the Localizer table.
		// Any other code, such as "hu", keeps the table the Localizer was built with.
		dhandler.lang=sp.getString("lang", "en");
		if(dhandler.lang.equals("de")) {
			loc.setLang("lang2");
		} else if(dhandler.lang.equals("en")) {
			loc.setLang("lang4");
		}
		// Must come before updateLayoutLang and every findViewById below, because they all look up
		// views in this layout.
		setContentView(R.layout.activity_main);
		
		// update layout lang
		updateLayoutLang();
		// Female is the default gender. The filter OK handler marks a search active for any other
		// value, including -1.
		selGenderFilt=DataStructures.SFEMALE;
		
		((LinearLayout) findViewById(R.id.splashProgLay)).setVisibility(View.VISIBLE);
				
		// set default search data
		sdata.service=DataStructures.SPARTNER; // default: partners
		// Starts with the same localized text as the partner menu entry, matching the default
		// service just set on sdata.
		lastMenuText=loc.getLocString(48);
				
		// init inputpoints array
		inputPoints=new ArrayList<InputPoint>();
		
		mapLoader=new Handler();
		
		Typeface font = Typeface.createFromAsset(getAssets(), "grov_alphabet_bold.otf");
		TextView logoText = (TextView) findViewById(R.id.logoText);	    
		logoText.setTypeface(font);

		((LinearLayout) findViewById(R.id.left_drawer)).getLayoutParams().width=swidth;
		((LinearLayout) findViewById(R.id.right_drawer)).getLayoutParams().width=swidth2;
				
		// Toggles the left drawer. openMenu first closes the list and collapses the panel, so only
		// one overlay shows at a time.
		Button menuopener=(Button) findViewById(R.id.menuopener);
		menuopener.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if(drawer.isDrawerOpen(Gravity.START)) {
                	closeMenu();
                } else {
                	openMenu();
                }
            }
		});
									
		// setup map
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// getMap returns null when the map cannot be created. In that case nothing else is wired
		// and only the exit dialog from showStartMapError appears.
		if(mMap==null) {
			showStartMapError();
		} else {
			// enable mylocation
			mMap.setMyLocationEnabled(true);
			
			// map -> hide adv info
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			    @Override
			    public void onMapClick(LatLng arg0) {
			    	hideAdvShortInfo(true);
			    }
			 });
								
			// setup click events, get infopanel elements
			OnClickListener openprofileEV=new OnClickListener() {
	            public void onClick(View v) {
	            	if(selmarkerId!=-1) {
	            		((Globals) getApplication()).setAdvData(ladapter.items.get(selmarkerId));
		            	Intent intent = new Intent(mContext,ProfileActivity.class);
		 				intent.putExtra("logined", dhandler.logined);
		 				intent.putExtra("dataPos", selmarkerId);
		 				startActivityForResult(intent, 0);
	            	}
	            }
			};
					
			// infobtn click
			Button advinfobtn=(Button) findViewById(R.id.advInfoBtn);
			advinfobtn.setOnClickListener(openprofileEV);
					
			// pic click
			ImageView advpic=(ImageView) findViewById(R.id.advPic);
			advpic.setOnClickListener(openprofileEV);
					
			// call btn click
			ImageButton advcallbtn=(ImageButton) findViewById(R.id.advCallBtn);
			// Passes the selected item's phone number and the current language to the Globals call
			// dialog.
			advcallbtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(selmarkerId!=-1) {
	            		((Globals) getApplication()).createCallDialog(mContext,ladapter.items.get(selmarkerId).phone,loc.getLang());
	            	}
	            }
			});
					
			// navibtn click
			ImageButton advnavibtn=(ImageButton) findViewById(R.id.advNavBtn);
			advnavibtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(selmarkerId!=-1) {
	            		// Example: an item at 47.5, 19.04 gives the URI
	            		// "google.navigation:q=47.5,19.04", which an installed navigation app can
	            		// handle.
	            		String url = "google.navigation:q="+ladapter.items.get(selmarkerId).location.latitude+","+ladapter.items.get(selmarkerId).location.longitude;
	            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		startActivity(i);
	            	}
	            }
			});
					
			// addfavbtn click
			ImageButton advaddfavbtn=(ImageButton) findViewById(R.id.advAddFavBtn);
			// The icon is flipped first and then addFav or delFav changes the item's favorite
			// flag. listNeedRefilter makes the list redraw the next time it is shown.
			advaddfavbtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(selmarkerId!=-1) {
	            		listNeedRefilter=true;
	            		ImageButton favbtn=(ImageButton) v;
						if(ladapter.items.get(selmarkerId).favorite) {
							favbtn.setImageResource(R.drawable.favourite_icon);
							delFav(selmarkerId);
						} else {
							favbtn.setImageResource(R.drawable.favourite_icon_active);
							addFav(selmarkerId);
						}
	            	}
				}
			});
					
			// show coworkers btn click
			Button advshowcoworkers=(Button) findViewById(R.id.advShowCoworkers);
			advshowcoworkers.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(selmarkerId!=-1) {
	            		showCoworkersDialog(selmarkerId);
	            	}
	            }
			});
				
			//dialog set
			filterDialog=new Dialog(mContext);
			filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			filterDialog.setContentView(R.layout.filter_dialog);
					
			// update filter dialog lang
			updateFilterLayoutLang(filterDialog);
					
			Typeface condensedFont = Typeface.createFromAsset(getAssets(), "RobotoCondensed_Regular.ttf");
			((TextView) filterDialog.findViewById(R.id.dialogT1)).setTypeface(condensedFont);
			((TextView) filterDialog.findViewById(R.id.dialogT2)).setTypeface(condensedFont);
			((TextView) filterDialog.findViewById(R.id.dialogT3)).setTypeface(condensedFont);
			((TextView) filterDialog.findViewById(R.id.dialogT4)).setTypeface(condensedFont);
					
			// gender change
			OnClickListener selclick=new OnClickListener() {
	            public void onClick(View v) {
	            	int id=v.getId();
					if(selGenderFilt!=-1 && id!=selGenderFilt) {
						filterTogle(filterDialog,selGenderFilt);
					}
					if(filterTogle(filterDialog,id)) { // select
						selGenderFilt=id;
					} else { // unselect
						selGenderFilt=-1;
					}
				}
			};
			LinearLayout filterWoman=(LinearLayout) filterDialog.findViewById(R.id.filterWoman);
			filterWoman.setOnClickListener(selclick);
			// The tile ids are replaced by the sex constants, so v.getId() in selclick is the
			// constant itself and can be passed straight to filterTogle. filterTogle only changes
			// state for ids below 4.
			filterWoman.setId(DataStructures.SFEMALE);
        	LinearLayout filterCouple=(LinearLayout) filterDialog.findViewById(R.id.filterCouple);
			filterCouple.setId(DataStructures.SCOUPLE);
			filterCouple.setOnClickListener(selclick);
        	LinearLayout filterMan=(LinearLayout) filterDialog.findViewById(R.id.filterMan);
			filterMan.setId(DataStructures.SMALE);
			filterMan.setOnClickListener(selclick);
			LinearLayout filterTrans=(LinearLayout) filterDialog.findViewById(R.id.filterTrans);
			filterTrans.setId(DataStructures.STRANS);
			filterTrans.setOnClickListener(selclick);
								
			// searchbtn click
			Button filterbtn=(Button) findViewById(R.id.topSearchBtn);
			// Each press closes the panel, menu and list, then rebuilds the dialog's spinner
			// adapters and listeners from the current countrys and sdata before showing it.
			filterbtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// close menu if opened
	            	hideAdvShortInfo(false);
	            	closeMenu();
	            	closeList();
	            	
	            	// Forces the stored gender tile into the selected look, whatever state a
	            	// cancelled dialog left it in.
	            	filterTogleSet(filterDialog,selGenderFilt,true);
	            					
					// get elements
					final Spinner country=(Spinner) filterDialog.findViewById(R.id.country);
					final Spinner county=(Spinner) filterDialog.findViewById(R.id.county);
					final Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
					final Spinner physique=(Spinner) filterDialog.findViewById(R.id.physique);
					final Spinner category=(Spinner) filterDialog.findViewById(R.id.category);
	            
					// set placeholder for county and city
					String[] ccarray=getResources().getStringArray(R.array.addrPlaceholder);
	            	ArrayAdapter<String> countyAdapterP = new ArrayAdapter<String>(mContext, R.layout.spinnertext, ccarray);
		            county.setAdapter(countyAdapterP);
		            ArrayAdapter<String> cityAdapterP = new ArrayAdapter<String>(mContext, R.layout.spinnertext, ccarray);
		            city.setAdapter(cityAdapterP);
		            
		            // show favorite checkbox only when logged in
		            LinearLayout favcblay=(LinearLayout) filterDialog.findViewById(R.id.filterFavCBLay);
		            if(dhandler.logined) {
		            	favcblay.setVisibility(View.VISIBLE);
		            } else {
		            	favcblay.setVisibility(View.GONE);
		            }
		            
					// set country adapter
		            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
					country.setAdapter(countryAdapter);
					for (int i = 0; i < countrys.size(); i++) {
						countryAdapter.add(countrys.get(i).name);
					}
					
					// set country select
					if(sdata.withLocation) { // select around location
						country.setSelection(0);
					} else if(sdata.country>=0) {
						for (int i = 2; i < countrys.size(); i++) {
							if(countrys.get(i).id==sdata.country) {
								country.setSelection(i);
								break;
							}
						}
					} else {
						country.setSelection(1);
					}
					
					// category select change
	            	category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            		boolean secondSelect=false;
	            		
	            		@Override  
	            		public void onItemSelected(AdapterView<?> parent, View view,
	            				final int position, long id) {
	            			if(secondSelect) {
	            				// Loads from the database off the UI thread, then on the UI thread
	            				// replaces the countrys list that the country and county handlers
	            				// index into, rebuilds the country spinner and selects "all countries".
	            				Thread t = new Thread(new Runnable() {
	            					public void run() {
	            						// get new countrys for selected category
	            						final ArrayList<AddrCountry> newCountrys=dhandler.getCountrysFromDB(loc.getLang(),position);
	            						
	            						mContext.runOnUiThread(new Runnable() {
	            							public void run() {
	            								// countrys is only replaced on the UI thread, so the
	            								// country and county handlers, which also run there,
	            								// never index a list that is being swapped.
	            								countrys=newCountrys;
	            								// update country and county android ui
	            								Spinner county=(Spinner) filterDialog.findViewById(R.id.county);
												Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
			            
												county.setSelection(0);
												city.setSelection(0);
			            
												Spinner country=(Spinner) filterDialog.findViewById(R.id.country);
								            
												// set country adapter
					            				ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
					            				country.setAdapter(countryAdapter);
					            				for (int i = 0; i < countrys.size(); i++) {
					            					countryAdapter.add(countrys.get(i).name);
					            				}
					            				// After a category change the country spinner lands
					            				// on all countries, and county and city go back to
					            				// position 0.
					            				country.setSelection(1);
	            							}
	            						});
	            					}
	            				});
	    						t.start();
	            			} else {
	            				secondSelect=true;
	            			}
	            		}
	            		
	            		@Override
	            		public void onNothingSelected(AdapterView<?> arg0) {
	            		}
	            	});
					
					// country change
					country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override  
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							Spinner county=(Spinner) filterDialog.findViewById(R.id.county);
							if(position>1) {
								ArrayList<AddrCounty> countys=countrys.get(position).countys;
								
								// update county with countrys
								ArrayAdapter<String> countysAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
								county.setAdapter(countysAdapter);
								
								for (int i = 0; i < countys.size(); i++) {
									countysAdapter.add(countys.get(i).name);
								}
								
								if(sdata.county>0) {
									for (int i = 1; i < countys.size(); i++) {
										if(countys.get(i).id==sdata.county) {
											county.setSelection(i);
											return;
										}
									}
								}
							} else { // reset if show all select
								Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
								
								county.setSelection(0);
								city.setSelection(0);
							}
						}
    
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					
					// county change
					county.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override  
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
							
							if(position>0) {
								Spinner country=(Spinner) filterDialog.findViewById(R.id.country);
								// For an ArrayAdapter the selected item id equals its position, so
								// this id can be used as an index into countrys.
								int countryId=(int) country.getSelectedItemId();
								
								ArrayList<AddrCity> citys=countrys.get(countryId).countys.get(position).citys;
								
								// update city with citys
								ArrayAdapter<String> citysAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
								city.setAdapter(citysAdapter);
								
								for (int i = 0; i < citys.size(); i++) {
									citysAdapter.add(citys.get(i).name);
								}
								
								if(sdata.city>0) {
									for (int i = 1; i < citys.size(); i++) {
										if(citys.get(i).id==sdata.city) {
											city.setSelection(i);
											return;
										}
									}
								}
							} else {
								// update city select with Show all
								city.setSelection(0);
							}
						}
    
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					
					//physique adapter set
					String[] physiques=loc.getLocStringArray("physiques");
            		ArrayAdapter<String> physiqueAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext, physiques);
		            physique.setAdapter(physiqueAdapter);
		            
		            //category adapter set
					String[] categories=loc.getLocStringArray("categoryes");
            		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext, categories);
		            category.setAdapter(categoryAdapter);
		            
		            // set data from filter
		            physique.setSelection(sdata.physique+1);
		            // Category spinner positions map to services as 1 partner, 2 massage and 0
		            // all. The OK handler reverses the same mapping.
		            if(sdata.service==DataStructures.SPARTNER) {
		            	category.setSelection(1);
		            } else if(sdata.service==DataStructures.SMASSAGE) {
		            	category.setSelection(2);
		            } else {
		            	category.setSelection(0);
		            }
					
					((TextView) filterDialog.findViewById(R.id.searchText)).setText(sdata.search);
					
					// disable mapHider
					RelativeLayout maphider=(RelativeLayout) findViewById(R.id.mapHider);
					maphider.setVisibility(View.GONE);
					
					// reset button
					Button resetbtn=(Button) filterDialog.findViewById(R.id.dialogReset);
					resetbtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							resetFillterDialog();
						}
			        });
					
					// cancel button
					Button cancelbtn=(Button) filterDialog.findViewById(R.id.dialogCancel);
					cancelbtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							filterDialog.dismiss();
						}
			        });
					
					// ok button
					Button okbtn=(Button) filterDialog.findViewById(R.id.dialogOk);
					// Copies every dialog field into sdata, works out searchActive, stores the
					// chosen country, restyles the search button, dismisses the dialog and starts
					// a new search that clears the map.
					okbtn.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Spinner country=(Spinner) filterDialog.findViewById(R.id.country);
							Spinner county=(Spinner) filterDialog.findViewById(R.id.county);
							Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
							
							CheckBox savailable=(CheckBox) filterDialog.findViewById(R.id.filterNowOnlineCB);
							CheckBox sappointment=(CheckBox) filterDialog.findViewById(R.id.filterOnlineTimeCB);
							CheckBox filterhasimg=(CheckBox) filterDialog.findViewById(R.id.filterHasImgCB);
							CheckBox filterfav=(CheckBox) filterDialog.findViewById(R.id.filterFavCB);
							
							// Empty range fields become -1 below, meaning no limit. Non-empty ones
							// are read with Integer.parseInt.
							String agefrom=((EditText) filterDialog.findViewById(R.id.ageFrom)).getText().toString();
							String ageto=((EditText) filterDialog.findViewById(R.id.ageTo)).getText().toString();
							String weightfrom=((EditText) filterDialog.findViewById(R.id.weightFrom)).getText().toString();
							String weightto=((EditText) filterDialog.findViewById(R.id.weightTo)).getText().toString();
							String heightfrom=((EditText) filterDialog.findViewById(R.id.heightFrom)).getText().toString();
							String heightto=((EditText) filterDialog.findViewById(R.id.heightTo)).getText().toString();
							String breastfrom=((EditText) filterDialog.findViewById(R.id.breastFrom)).getText().toString();
							String breastto=((EditText) filterDialog.findViewById(R.id.breastTo)).getText().toString();
							Spinner physique=(Spinner) filterDialog.findViewById(R.id.physique);
							
							// get category
							int category=((Spinner) filterDialog.findViewById(R.id.category)).getSelectedItemPosition();
							
							String searchtext=((TextView) filterDialog.findViewById(R.id.searchText)).getText().toString();
							
							// fill sdata
							sdata.withCorners=false;
							if(category==1) {
								sdata.service=DataStructures.SPARTNER;
							} else if(category==2) {
								sdata.service=DataStructures.SMASSAGE;
							} else {
								sdata.service=-1; // all
							}
														
							// Menu titles are indexed by the same category position, so the title
							// always follows the chosen category.
							String[] categoryTitles=loc.getLocStringArray("categoryest");
							TextView menutext=(TextView) findViewById(R.id.menuText);
							lastMenuText=categoryTitles[category];
							menutext.setText(lastMenuText);
							
							// check whether the filter differs from the defaults
							searchActive=false;
							// Position 0 is around the user's location, 1 is all countries (-1),
							// and higher positions index countrys.
							int countrysel=(int) country.getSelectedItemId();
							if(countrysel==0) { // around the user's location
								// fill sdata
								sdata.withLocation=true;
								sdata.country=-1;
								searchActive=true;
							} else {
								// fill sdata
								sdata.withLocation=false;
								if(countrysel==1) {
									sdata.country=-1;
								} else { // a selected country alone does not mark the search active
									sdata.country=countrys.get(countrysel).id;
								}
								
								// The country is saved only for non-location searches. The menu
								// entries and login and logout tasks read this saved value back to
								// restore the country.
								SharedPreferences.Editor editor = sp.edit();
								editor.putInt("country",sdata.country);
								editor.commit();
							}
							int acountry=sp.getInt("country",-1);
							if(sdata.country!=acountry) {
								searchActive=true;
							}
							// County and city ids are taken from the same countrys indices the
							// spinners were built from. A chosen city counts only when a county is
							// chosen.
							int countysel=(int) county.getSelectedItemId();
							if(countysel>0) {
								sdata.county=countrys.get(countrysel).countys.get(countysel).id;
								searchActive=true;
								int citysel=(int) city.getSelectedItemId();
								if(citysel>0) {
									sdata.city=countrys.get(countrysel).countys.get(countysel).citys.get(citysel).id;
									searchActive=true;
								} else {
									sdata.city=-1;
								}
							} else {
								sdata.county=-1;
								sdata.city=-1;
							}
							
							// Position 0 becomes -1 for any. Any other position is stored one
							// lower and marks the search active, so position 3 stores 2.
							sdata.physique=(int) physique.getSelectedItemId();
							if(sdata.physique==0) {
								sdata.physique=-1;
							} else {
								sdata.physique-=1;
								searchActive=true;
							}
							
							// Anything other than female, including -1 for no tile selected,
							// counts as a non-default filter.
							sdata.sex=selGenderFilt;
							if(sdata.sex!=DataStructures.SFEMALE) {
								searchActive=true;
							}
							
							if(agefrom.length()>0) {
								sdata.ageFrom=Integer.parseInt(agefrom);
								searchActive=true;
							} else {
								sdata.ageFrom=-1;
							}
							if(ageto.length()>0) {
								sdata.ageTo=Integer.parseInt(ageto);
								searchActive=true;
							} else {
								sdata.ageTo=-1;
							}
							if(weightfrom.length()>0) {
								sdata.weightFrom=Integer.parseInt(weightfrom);
								searchActive=true;
							} else {
								sdata.weightFrom=-1;
							}
							if(weightto.length()>0) {
								sdata.weightTo=Integer.parseInt(weightto);
								searchActive=true;
							} else {
								sdata.weightTo=-1;
							}
							if(heightfrom.length()>0) {
								sdata.heightFrom=Integer.parseInt(heightfrom);
								searchActive=true;
							} else {
								sdata.heightFrom=-1;
							}
							if(heightto.length()>0) {
								sdata.heightTo=Integer.parseInt(heightto);
								searchActive=true;
							} else {
								sdata.heightTo=-1;
							}
							if(breastfrom.length()>0) {
								sdata.breastsizeFrom=Integer.parseInt(breastfrom);
								searchActive=true;
							} else {
								sdata.breastsizeFrom=-1;
							}
							if(breastto.length()>0) {
								sdata.breastsizeTo=Integer.parseInt(breastto);
								searchActive=true;
							} else {
								sdata.breastsizeTo=-1;
							}
							sdata.search=searchtext;
														
							sdata.nowavailable=savailable.isChecked();
							sdata.onlineAppoint=sappointment.isChecked();
							sdata.hasPortrait=filterhasimg.isChecked();
							sdata.searchFavorite=filterfav.isChecked();
														
							if(sdata.nowavailable) {
								searchActive=true;
							}
							if(sdata.onlineAppoint) {
								searchActive=true;
							}
							if(sdata.hasPortrait) {
								searchActive=true;
							}
							if(sdata.searchFavorite) {
								searchActive=true;
							}
							if(sdata.search.length()>0) {
								searchActive=true;
							}
														
							// A location search starts from page 1 and drops the country.
							// advListTask treats page 1 as a fresh list. Page 0 instead appends to
							// ladapter.items, which searchAdvs(true) has just emptied.
							if(sdata.withLocation) { // if location order by distance fix
								sdata.page=1;
								sdata.country=-1;
							} else {
								sdata.page=0;
							}
														
							Button tsbutton=(Button) findViewById(R.id.topSearchBtn);
							if(searchActive) {
								tsbutton.setBackgroundResource(R.drawable.btn_search_active);
							} else {
								tsbutton.setBackgroundResource(R.drawable.btn_search);
							}
														
							hideContacts(); // ha a contacts az aktuális form elrejti azt
							filterDialog.dismiss();
														
							// search
							searchAdvs(true);
						}
				    });
					filterDialog.show();
				}
			});
					
			// map hider touch listener
			RelativeLayout maphider=(RelativeLayout) findViewById(R.id.mapHider);
			// Returning false lets every touch pass through the hider to the views below it.
			maphider.setOnTouchListener(new OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent ev) {
			    	return false; 
			    }
			});
		
			// Partner and massage reset the whole filter, put back the saved country and set their
			// service. The button text becomes the title that hideContacts restores later.
			Button mpartner=(Button) findViewById(R.id.mPartner);
			mpartner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					TextView menutext=(TextView) findViewById(R.id.menuText);
					lastMenuText=((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();	
					sdata.country=sp.getInt("country",-1);
					sdata.service=DataStructures.SPARTNER;
					searchAdvs(true);
				}
			});
			Button mmassage=(Button) findViewById(R.id.mMassage);
			mmassage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					TextView menutext=(TextView) findViewById(R.id.menuText);
					lastMenuText=((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();	
					sdata.country=sp.getInt("country",-1);
					sdata.service=DataStructures.SMASSAGE;
					searchAdvs(true);
				}
			});
			// Favorites clears the service and asks only for favorites. Unlike the two entries
			// above, it leaves the country as sdata.reset() sets it.
			Button mFavorites=(Button) findViewById(R.id.mFavorites);
			mFavorites.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					TextView menutext=(TextView) findViewById(R.id.menuText);
					lastMenuText=((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();
					sdata.service=-1;
					sdata.searchFavorite=true;
					searchAdvs(true);
				}
			});
			// The title is changed without updating lastMenuText, so hiding the contacts page
			// brings back the title of the last search.
			Button mContact=(Button) findViewById(R.id.mContact);
			mContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView menutext=(TextView) findViewById(R.id.menuText);
					menutext.setText(loc.getLocString(53));
					
					closeMenu();
					showContacts();
				}
			});
			// Mode 3 shows both the country and the language part of the language dialog.
			Button mSettings=(Button) findViewById(R.id.mSettings);
			mSettings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeMenu();

					openLangDialog(3);
				}
			});
					
			// list elements
			ladapter = new advListAdapter(this, loc.getLang());
			final GridView gridView=(GridView) findViewById(R.id.advList);
			final AQuery aq = new AQuery(this);
			aq.id(gridView).adapter(ladapter);
			
			// While a finger drags the grid, the right drawer is locked open so the scroll cannot
			// close it, and it is unlocked when scrolling stops. onScroll requests the next page
			// only at the very end of a list of at least 100 entries, when the adapter shows its
			// progress row. Example: 100 items, first 94, 6 visible gives 100, which equals the
			// total.
			aq.id(gridView).scrolled(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState==OnScrollListener.SCROLL_STATE_IDLE) {
						((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
					} else if(scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
					}
				}
				
				@Override
				public void onScroll(AbsListView view,	int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(!listLoading) {
						int currentpos=firstVisibleItem+visibleItemCount;
						if(totalItemCount>99 && currentpos==totalItemCount && ladapter.showProgress) {
							sdata.page++;
							searchAdvs(false);
						}
					}
				}
			});
			
			// selid is an advertiser id, not a position. The current camera is saved so Back can
			// return to it, and the loop finds the item's position in ladapter.items for
			// zoomToMarkerShowPanel.
			ladapter.setCustomClickListener(new advListAdapter.OnCustomClickListener() {
				@Override
				public void onEvent(View v, int selid) {
					closeList();
					lastVisibleRegion=mMap.getCameraPosition();
					mapCamUpdated=true;
					for (int i = 0; i < ladapter.items.size(); i++) {
						if(ladapter.items.get(i).id==selid) {
							zoomToMarkerShowPanel(i);
							break;
						}
					}
				}
			});
			
			// selid here is a position in the adapter's filtered list. indexOf turns the entry
			// back into its position in ladapter.items, the index that addFav, delFav and
			// selmarkerId use. When that entry is the selected one, the panel's favorite icon is
			// updated too.
			ladapter.setCustomEventListener(new advListAdapter.OnCustomEventListener() {
				@Override
				public void onEvent(View v, int selid) {
					ImageButton favbtn=(ImageButton) v;
					advertiserData adata=ladapter.itemsfilt.get(selid);
					int markerId=ladapter.items.indexOf(adata);
					if(markerId==selmarkerId) {
						ImageButton infofavbtn=(ImageButton) ((LinearLayout) findViewById(R.id.advShortInfo)).findViewById(R.id.advAddFavBtn);
						try {
							if(adata.favorite) {
								favbtn.setImageResource(R.drawable.favourite_icon);
								infofavbtn.setImageResource(R.drawable.favourite_icon);
								delFav(markerId);
							} else {
								favbtn.setImageResource(R.drawable.favourite_icon_active);
								infofavbtn.setImageResource(R.drawable.favourite_icon_active);
								addFav(markerId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							if(adata.favorite) {
								favbtn.setImageResource(R.drawable.favourite_icon);
								delFav(markerId);
							} else {
								favbtn.setImageResource(R.drawable.favourite_icon_active);
								addFav(markerId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// Toggles the right list drawer. The drawer listener below then swaps this button's
			// icon.
			Button changeviewbtn=(Button) findViewById(R.id.changeViewBtn);
			changeviewbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	                if(drawer.isDrawerOpen(Gravity.END)) {
	                	closeList();
	                } else {
	                	openList();
	                }
				}
			});
			
			//dialog set
			loginDialog=new Dialog(mContext);
			loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// login button
			Button loginbtn=(Button) findViewById(R.id.loginBtn);
			loginbtn.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// A non-empty session id means logged in, so the button logs out behind
		            	// the progress overlay. Otherwise it opens the login dialog.
		            	if(dhandler.sessId.length()!=0) {
		            		RelativeLayout proglay=(RelativeLayout) findViewById(R.id.proglay);
		            		proglay.setVisibility(View.VISIBLE);
		            		new logoutTask().execute("");
		            	} else {
		            		// hide adv panel
		    				hideAdvShortInfo(false); // false= ne vegye ki a selectionjt a markeren
		    				closeMenu();
		    				closeList();
		            	
		                    // get dialog elements		         
		    				loginDialog.setContentView(R.layout.login_dialog);
		    				// update dialog lang		  
		    				((Button) loginDialog.findViewById(R.id.loginPBtn)).setText(loc.getLocString(25));
		    				((Button) loginDialog.findViewById(R.id.regPBtn)).setText(loc.getLocString(26));
		    				((EditText) loginDialog.findViewById(R.id.editUser)).setHint(loc.getLocString(28));
		    				((EditText) loginDialog.findViewById(R.id.editPass)).setHint(loc.getLocString(29));
		    				((Button) loginDialog.findViewById(R.id.dialogCancel2)).setText(loc.getLocString(27));
		    				((Button) loginDialog.findViewById(R.id.dialogLogin)).setText(loc.getLocString(25));
		    				((EditText) loginDialog.findViewById(R.id.editUser2)).setHint(loc.getLocString(28));
		    				((EditText) loginDialog.findViewById(R.id.editEmail)).setHint(loc.getLocString(30));
		    				((Button) loginDialog.findViewById(R.id.dialogCancel)).setText(loc.getLocString(27));
		    				((Button) loginDialog.findViewById(R.id.dialogRegister)).setText(loc.getLocString(26));	   
		        			loginDialog.show();
		                    
		                    Button loginpbtn=(Button) loginDialog.findViewById(R.id.loginPBtn);
		                    loginpbtn.setOnClickListener(new View.OnClickListener() {
		        	            public void onClick(View v) {
		        	            	setLoginPage();
		        	            }
		        	        });
		                    Button regpbtn=(Button) loginDialog.findViewById(R.id.regPBtn);
		                    regpbtn.setOnClickListener(new View.OnClickListener() {
		        	            public void onClick(View v) {
		        	            	setRegPage();
		        	            }
		        	        });        
		                    
		        	        // exit button click a loginnélkül
		                    OnClickListener exitbtnli=new OnClickListener() {
		        	            public void onClick(View v) {
		        	            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // hide keyboard
		        	                loginDialog.dismiss();
		                    	}
		                	};                    
		                    Button exitbtn=(Button) loginDialog.findViewById(R.id.dialogCancel); // recycle object
		                    exitbtn.setOnClickListener(exitbtnli);
		                    exitbtn=(Button) loginDialog.findViewById(R.id.dialogCancel2); // recycle object
		                    exitbtn.setOnClickListener(exitbtnli);
		                    
		                    // login button
		                    Button loginbtn=(Button) loginDialog.findViewById(R.id.dialogLogin); // recycle object
		                    loginbtn.setOnClickListener(new View.OnClickListener() {
		        	            public void onClick(View v) {
		        	            	TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
		        	                TextView pass = (TextView) loginDialog.findViewById(R.id.editPass);
		        	                loginData logindata=new loginData();
		                			logindata.username=user.getText().toString();
		                			logindata.password=pass.getText().toString();
		        	                
		                			RelativeLayout lproglay=(RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
				    				lproglay.setVisibility(View.VISIBLE);
		                			
		                    		new loginTask().execute(logindata);
		        	            }
		        	        });
		                    
		                    // register button
		                    Button regbtn=(Button) loginDialog.findViewById(R.id.dialogRegister); // recycle object
		                    // Only a user name and an email are sent. registerTask reports the
		                    // server's answer and switches to the login page on success.
		                    regbtn.setOnClickListener(new View.OnClickListener() {
		        	            public void onClick(View v) {
		        	            	TextView user = (TextView) loginDialog.findViewById(R.id.editUser2);
		        	                TextView email = (TextView) loginDialog.findViewById(R.id.editEmail);
		        	                loginData regdata=new loginData();
		        	                regdata.username=user.getText().toString();
		        	                regdata.email=email.getText().toString();
		        	                
		        	                RelativeLayout lproglay=(RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
		        	                lproglay.setVisibility(View.VISIBLE);
		        	                
		        	                new registerTask().execute(regdata);
		        	            }
		        	        });
		            	}
		            }
			});
			
			// Every drawer state change refreshes the list, the empty-list text and the view
			// button icon through updatechangeViewBtn.
			final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			@SuppressWarnings("deprecation")
			DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
			  public void onDrawerStateChanged(int newState) {
				  updatechangeViewBtn();
			  }
			};			
			drawer.setDrawerListener(drawerListener);
			
			final SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			//shaddow color reset
			slay.setCoveredFadeColor(0x00FFFFFF);
			// On collapse, if the layout no longer reports itself as expanded the marker selection
			// is removed. Otherwise the selected item keeps its selected flag.
			slay.setPanelSlideListener(new PanelSlideListener() {
				public void onPanelSlide(View panel, float slideOffset) {
				}
				public void onPanelCollapsed(View panel) {
					SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
					if(!slay.isExpanded()) {
						removeMarkerSelection();
					} else {
						advertiserData advdata=ladapter.items.get(selmarkerId);
						if(advdata!=null) {
							advdata.selected=true;
						}
					}
				}
				public void onPanelExpanded(View panel) {
				}
				public void onPanelAnchored(View panel) {
				}
			 });
			
			// The first search uses the saved country, or -1 when none is stored, and shows the
			// delayed progress overlay.
			sdata.country=sp.getInt("country",-1);
			
			searchAdvs(true);
		}
	}
	
	/**
	 * Styles the login tab as active and the register tab as inactive, then shows only the login
	 * form. setRegPage does the mirror image. registerTask calls this after a successful
	 * registration.
	 */
	public void setLoginPage() {
		Button loginpbtn=(Button) loginDialog.findViewById(R.id.loginPBtn);
        Button regpbtn=(Button) loginDialog.findViewById(R.id.regPBtn);
        LinearLayout loginlay=(LinearLayout) loginDialog.findViewById(R.id.loginLay);
        LinearLayout reglay=(LinearLayout) loginDialog.findViewById(R.id.regLay);
        loginpbtn.setBackgroundColor(Color.parseColor("#FFFBEA"));
        loginpbtn.setTextColor(Color.parseColor("#CC2952"));
        loginpbtn.setTypeface(Typeface.DEFAULT);
        regpbtn.setBackgroundResource(R.drawable.border9b);
        regpbtn.setTypeface(Typeface.DEFAULT_BOLD);
        regpbtn.setTextColor(Color.parseColor("#BA9606"));
        reglay.setVisibility(View.GONE);
        loginlay.setVisibility(View.VISIBLE);
	}
	
	public void setRegPage() {
		Button loginpbtn=(Button) loginDialog.findViewById(R.id.loginPBtn);
        Button regpbtn=(Button) loginDialog.findViewById(R.id.regPBtn);
        LinearLayout loginlay=(LinearLayout) loginDialog.findViewById(R.id.loginLay);
        LinearLayout reglay=(LinearLayout) loginDialog.findViewById(R.id.regLay);
        loginpbtn.setTypeface(Typeface.DEFAULT_BOLD);
        loginpbtn.setBackgroundColor(Color.parseColor("#ffeb99"));
        loginpbtn.setTextColor(Color.parseColor("#BA9606"));
        regpbtn.setBackgroundResource(R.drawable.border9);
        regpbtn.setTypeface(Typeface.DEFAULT);
        regpbtn.setTextColor(Color.parseColor("#CC2952"));
        loginlay.setVisibility(View.GONE);
        reglay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns true whenever ConnectivityManager reports an active network. The result only picks
	 * which of two localized error texts is shown.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}
	
	/**
	 * Flips one gender tile between selected and unselected and returns true when it has just
	 * become selected. The button's enabled state is the stored flag: enabled means unselected.
	 * Example: an enabled female tile gets the active drawable and highlight color, returns true
	 * and ends up disabled.
	 */
	public boolean filterTogle(Dialog dialog, int id) {
		Button btn=null;
		TextView tv = null;
		boolean isselected=false;
		
		if(id==DataStructures.SFEMALE) {
			btn=(Button) dialog.findViewById(R.id.filterWomanBtn);
			tv=(TextView) dialog.findViewById(R.id.dialogT1);
			if(btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.female_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.female_big);
			}
		} else if(id==DataStructures.SCOUPLE) {
			btn=(Button) dialog.findViewById(R.id.filterCoupleBtn);
			tv=(TextView) dialog.findViewById(R.id.dialogT2);
			if(btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.twofemale_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.twofemale_big);
			}
		} else if(id==DataStructures.SMALE) {
			btn=(Button) dialog.findViewById(R.id.filterManBtn);
			tv=(TextView) dialog.findViewById(R.id.dialogT3);
			if(btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.male_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.male_big);
			}
		} else if(id==DataStructures.STRANS) {
			btn=(Button) dialog.findViewById(R.id.filterTransBtn);
			tv=(TextView) dialog.findViewById(R.id.dialogT4);
			if(btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.transgender_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.transgender_big);
			}
		}
		// Only the four tile ids reach this point with btn and tv set.
		if(id<4) {
			if(btn.isEnabled()) {
				tv.setTextColor(Color.parseColor("#CC2952"));
			} else {
				tv.setTextColor(Color.parseColor("#DDB71D"));
			}
			isselected=btn.isEnabled();
			btn.setEnabled(!btn.isEnabled());
		}
		
		return isselected;
	}
	
	/**
	 * Puts a tile into a given state instead of flipping it. A negative id, meaning no gender,
	 * changes nothing. It always returns false.
	 */
	public boolean filterTogleSet(Dialog dialog, int id, boolean Active) {
		Button btn=null;
		TextView tv = null;
		
		if(id>=0) {
			if(id==DataStructures.SFEMALE) {
				btn=(Button) dialog.findViewById(R.id.filterWomanBtn);
				tv=(TextView) dialog.findViewById(R.id.dialogT1);
				if(Active) {
					btn.setBackgroundResource(R.drawable.female_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.female_big);
				}
			} else if(id==DataStructures.SCOUPLE) {
				btn=(Button) dialog.findViewById(R.id.filterCoupleBtn);
				tv=(TextView) dialog.findViewById(R.id.dialogT2);
				if(Active) {
					btn.setBackgroundResource(R.drawable.twofemale_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.twofemale_big);
				}
			} else if(id==DataStructures.SMALE) {
				btn=(Button) dialog.findViewById(R.id.filterManBtn);
				tv=(TextView) dialog.findViewById(R.id.dialogT3);
				if(Active) {
					btn.setBackgroundResource(R.drawable.male_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.male_big);
				}
			} else if(id==DataStructures.STRANS) {
				btn=(Button) dialog.findViewById(R.id.filterTransBtn);
				tv=(TextView) dialog.findViewById(R.id.dialogT4);
				if(Active) {
					btn.setBackgroundResource(R.drawable.transgender_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.transgender_big);
				}
			}
			if(id<4) {
				if(Active) {
					tv.setTextColor(Color.parseColor("#CC2952"));
				} else {
					tv.setTextColor(Color.parseColor("#DDB71D"));
				}
				// Active tiles end up disabled, which keeps the same enabled-means-unselected rule
				// as filterTogle.
				btn.setEnabled(!Active);
			}
		}
		
		return false;
	}
	
	private void openMenu() {
		closeList();
		hideAdvShortInfo(false);
		((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
	}
	
	private void closeMenu() {
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
	}
	
	/**
	 * Closes every other overlay first. The refilter and empty-text steps are the same as in
	 * updatechangeViewBtn, which the drawer listener also runs.
	 */
	private void openList() {
		closeMenu();
		hideAdvShortInfo(false);
    	hideContacts();
    	((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
    	
    	if(listNeedRefilter) {
    		if(!sdata.withLocation) {
    			ladapter.notifyDataSetChanged();
    		}
    		listNeedRefilter=false;
    	}
    	
    	TextView emptyListText=(TextView) findViewById(R.id.emptyListText);
		if(ladapter.itemsfilt.size()>0) {
			emptyListText.setVisibility(View.GONE);
		} else {
			emptyListText.setVisibility(View.VISIBLE);
		}
	}
	
	private void closeList() {
	   	((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);
	}
	
	/**
	 * Resets the search data and the dialog together, so the next filter opening shows defaults.
	 * The category position is set separately because resetFillterDialog leaves it alone.
	 */
	public void resetFilter() {
		sdata.reset();
		resetFillterDialog();
		((Spinner) filterDialog.findViewById(R.id.category)).setSelection(0);
		searchActive=false;
		((Button) findViewById(R.id.topSearchBtn)).setBackgroundResource(R.drawable.btn_search);
	}
	
	/**
	 * Only the dialog widgets change here, not sdata. Example for gender: with man selected,
	 * filterTogle turns man back to unselected, and filterTogleSet then marks female active and
	 * disabled, the same state filterTogle would leave.
	 */
	public void resetFillterDialog() {
		Spinner country=(Spinner) filterDialog.findViewById(R.id.country);
		Spinner county=(Spinner) filterDialog.findViewById(R.id.county);
		Spinner city=(Spinner) filterDialog.findViewById(R.id.city);
		
		CheckBox savailable=(CheckBox) filterDialog.findViewById(R.id.filterNowOnlineCB);
		CheckBox sappointment=(CheckBox) filterDialog.findViewById(R.id.filterOnlineTimeCB);
		CheckBox filterhasimg=(CheckBox) filterDialog.findViewById(R.id.filterHasImgCB);
		CheckBox filterfav=(CheckBox) filterDialog.findViewById(R.id.filterFavCB);
		
		EditText stext=(EditText) filterDialog.findViewById(R.id.searchText);
		
		EditText agefrom=(EditText) filterDialog.findViewById(R.id.ageFrom);
		EditText ageto=(EditText) filterDialog.findViewById(R.id.ageTo);
		EditText weightfrom=(EditText) filterDialog.findViewById(R.id.weightFrom);
		EditText weightto=(EditText) filterDialog.findViewById(R.id.weightTo);
		EditText heightfrom=(EditText) filterDialog.findViewById(R.id.heightFrom);
		EditText heightto=(EditText) filterDialog.findViewById(R.id.heightTo);
		EditText breastfrom=(EditText) filterDialog.findViewById(R.id.breastFrom);
		EditText breastto=(EditText) filterDialog.findViewById(R.id.breastTo);
		Spinner physique=(Spinner) filterDialog.findViewById(R.id.physique);
		
		country.setSelection(1);
		county.setSelection(0);
		city.setSelection(0);
		
		stext.setText("");
		
		agefrom.setText("");
		ageto.setText("");
		weightfrom.setText("");
		weightto.setText("");
		heightfrom.setText("");
		heightto.setText("");
		breastfrom.setText("");
		breastto.setText("");
		
		physique.setSelection(0);
		
		savailable.setChecked(false);
		sappointment.setChecked(false);
		filterhasimg.setChecked(false);
		filterfav.setChecked(false);
		
		// reset gender
		if(selGenderFilt!=-1) {
			filterTogle(filterDialog,selGenderFilt);
		}
		selGenderFilt=DataStructures.SFEMALE;
		filterTogleSet(filterDialog,selGenderFilt,true);
	}
	
	 public void searchAdvs(boolean showprogr) {
		// Cleared again in onPostExecute. Until then the grid will not request another page.
		listLoading=true;
		// check location
		// get distance and location if location available
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		
		// clear markers if needed
		if(!sdata.withCorners && showprogr) {
			mMap.clear();
			hideAdvShortInfo(true);
			selmarkerId=-1;
			ladapter.items.clear();
			inputPoints.clear();
			ladapter.notifyDataSetChanged();
			
			// clear cluster
			if(clusterkraf!=null) {
				clusterkraf.clear();
			}
			
			// The overlay appears only if the load takes longer than 400 ms, so quick searches do
			// not flash it. onPostExecute cancels the pending post.
			phandler=new Handler();
	        phandler.postDelayed(progressDelay, 400);
		}
		
		// When a location is available it is always stored on sdata, not only for location
		// searches. If none is available, a requested location search shows a message and falls
		// back to a normal search.
		GPSTracker mGPS = new GPSTracker(mContext);
		if(mGPS.canGetLocation ) {
			Double glat=mGPS.getLatitude();
			Double glong=mGPS.getLongitude();
			sdata.location=new LatLng(glat, glong);
		} else {
			if(sdata.withLocation) { // ertesites ha be volt kapcsolva de több sincs bekapcsolva akkor
				((Globals) getApplication()).ShowMessage(mContext, loc.getLocString(75), loc.getLocString(1),false,loc.getLocString(39)); // location error
				sdata.withLocation=false;
			}
		}
		new advListTask().execute(sdata);
	}
	
	/**
	 * Returns false when no location is available, so the first-start zoom can fall back to
	 * zoomToMarkers.
	 */
	public boolean zoomToPosition() {
		GPSTracker mGPS = new GPSTracker(mContext);
		if(mGPS.canGetLocation ) {
			Double glat=mGPS.getLatitude();
			Double glong=mGPS.getLongitude();
		    
			int zooml=calculateZoomLevel(50000);
		    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(glat, glong), zooml);
		    mMap.animateCamera(cu);
		    return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Halves metersPerPixel once per zoom step until the screen width covers no more than
	 * meterRange. Example: 1080 px and 50000 m need ten halvings (24914.6 × 1080 / 1024 ≈ 26277
	 * m), so it returns 11.
	 */
	private int calculateZoomLevel(int meterRange) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    double widthInPixels = metrics.widthPixels;
	    double metersPerPixel = 24914.6;
	    int zoomLevel = 1;
	    while ((metersPerPixel * widthInPixels) > meterRange) {
	        metersPerPixel /= 2;
	        ++zoomLevel;
	    }
	    return zoomLevel;
	}
		
	/**
	 * Builds the clusterer only when there is a map and at least one point. Otherwise clusterkraf
	 * stays null and the next non-empty result tries again.
	 */
	private void initClusterkraf() {
		Log.d("MYTAG","KRAFTCREATE");
		if (mMap != null && inputPoints != null && inputPoints.size() > 0) {
			Options options = new Options();
			options.setClusterClickBehavior(Options.ClusterClickBehavior.ZOOM_TO_BOUNDS);
			options.setClusterInfoWindowClickBehavior(Options.ClusterInfoWindowClickBehavior.NO_OP);
			options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.SHOW_INFO_WINDOW);
			
			options.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
				public boolean onMarkerClick(final Marker marker, ClusterPoint clusterPoint) {
					// prevent camera change by the panel
					mapCamUpdated=true;
					
					Log.d("MYTAG","SELS");
					// Only a cluster of one point selects an entry. Larger clusters fall through
					// to the zoom-to-bounds behaviour set above.
					if (clusterPoint!=null && clusterPoint.size() == 1) {
						// The tag is the advertiserData given to the InputPoint in onPostExecute,
						// so indexOf on ladapter.items gives its position.
						advertiserData advdata = (advertiserData) clusterPoint.getPointAtOffset(0).getTag();
						Log.d("MYTAG","SEL:"+advdata.selected);
							// Single Point
							removeMarkerSelection();
							
							// set new selmarker
							selMarker=marker;
							selmarkerId=ladapter.items.indexOf(advdata);
							
							// select actual item
							advertiserData advdata2=ladapter.items.get(selmarkerId);
							advdata2.selected=true;
							
							try {
								if (advdata2.favorite) {
									marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_selected));
								} else {
									marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// fill info panel
							fillInfoPanel(advdata2,false);
							
							showAdvShortInfo();
					} // else cluster
					
					
					// return true if you want to consume the event here
					return false;
				}
			});
			
			// onmapchange fixitem in list
			options.setOnMapChangeDownstreamListener(new OnMapChangeDownstreamListener() {
				
				@Override
				public void onCameraChange(CameraPosition arg0) {
					// The visible map bounds are given to the list adapter, and the list is marked
					// for a redraw.
					ladapter.visibleRegion=mMap.getProjection().getVisibleRegion().latLngBounds;
					listNeedRefilter=true;
					
					// An app-driven move only consumes the flag. A user move clears the selected
					// flag and collapses the panel without restoring the marker icon.
					if(mapCamUpdated) {
						mapCamUpdated=false;
					} else {
						if(selmarkerId!=-1) {
							ladapter.items.get(selmarkerId).selected=false;
						}
						hideAdvShortInfo(false);
					}
				}
			});
			
			// Pixel distances scale with density: 50 dp to join a cluster and 15 dp of padding
			// when zooming to a cluster.
			options.setPixelDistanceToJoinCluster(Math.round(dens*50)); // distance from a cluster that a single item can join that bluster
			
			options.setExpandBoundsFactor(0.5); // used to determine a camera movement that shows all bolounging cluster points
			
			options.setZoomToBoundsPadding(Math.round(dens*15));
			
			options.setTransitionInterpolator(new OvershootInterpolator());
			
			options.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(this));

			clusterkraf = new Clusterkraf(mMap, options, inputPoints);
			// When a cluster cannot be split further on the map, its entries are shown in the list
			// drawer instead.
			clusterkraf.setOnClusterCantOpenListener(new OnClusterCantOpen() {
				@Override
				public void onEvent() {
					openList(); // fallback to list
				}
			});
		}
	}
	
	 /**
	  * Fills the bottom panel from one entry and resizes it. defaultMode shows the nearest label;
	  * onPostExecute uses it for the first result, while marker and list selections pass false.
	  */
	 public void fillInfoPanel(advertiserData advdata, boolean defaultMode) {
		LinearLayout advinfo=(LinearLayout) findViewById(R.id.advShortInfo);
		
		ImageButton favbtn=(ImageButton) advinfo.findViewById(R.id.advAddFavBtn);
		
		TextView advname=(TextView) advinfo.findViewById(R.id.advName);
		TextView advage=(TextView) advinfo.findViewById(R.id.advAge);
		TextView adavailable=(TextView) advinfo.findViewById(R.id.advAvailable);
		TextView advphone=(TextView) advinfo.findViewById(R.id.advPhoneText);
		TextView advnavtext=(TextView) advinfo.findViewById(R.id.advNavText1);
		
		LinearLayout advshortinfop=(LinearLayout) findViewById(R.id.advShortInfoPanel);
		LinearLayout advshort1=(LinearLayout) findViewById(R.id.advShort1);
		LinearLayout advshort2=(LinearLayout) findViewById(R.id.advShort2);
		LinearLayout advshort3=(LinearLayout) findViewById(R.id.advShort3);
		LinearLayout coworkerslay=(LinearLayout) findViewById(R.id.coworkersLay);
		
		// color set
		if(advdata.service==DataStructures.SPARTNER) {
			advshortinfop.setBackgroundColor(Color.parseColor("#FFE8D7"));
			advshort1.setBackgroundResource(R.drawable.border_red_partner);
			advshort2.setBackgroundResource(R.drawable.border_red_partner);
			advshort3.setBackgroundResource(R.drawable.border_red_partner);
			coworkerslay.setBackgroundResource(R.drawable.border_red_partner);
		} else {
			advshortinfop.setBackgroundColor(Color.parseColor("#FFFBEA"));
			advshort1.setBackgroundResource(R.drawable.border_red);
			advshort2.setBackgroundResource(R.drawable.border_red);
			advshort3.setBackgroundResource(R.drawable.border_red);
			coworkerslay.setBackgroundResource(R.drawable.border_red);
		}
		
		// set panel padding
		int psize1=Math.round(10*dens);
		int psize2=Math.round(5*dens);
		int psize3=Math.round(8*dens);
		
		advshort1.setPadding(psize1,psize2,psize1,psize1);
		advshort2.setPadding(psize1,psize3,psize1,psize3);
		advshort3.setPadding(psize1,psize2,psize1,psize2);
		coworkerslay.setPadding(psize1,psize1,psize1,psize1);
				
		// set infopanel stuff
		if(dhandler.logined) {
			favbtn.setVisibility(View.VISIBLE);
			if(advdata.favorite) {
				favbtn.setImageResource(R.drawable.favourite_icon_active);
			} else {
				favbtn.setImageResource(R.drawable.favourite_icon);
			}
		} else {
			favbtn.setVisibility(View.GONE);
		}
		advname.setText(advdata.name);
				
		// Zero means unknown for age, height and weight. Example with age 25 only: the age part is
		// built with a trailing comma, the length check passes, and the text is cut at the first
		// comma. Height 170 and weight 60 give the age part, then height, then weight. All zero
		// leaves it empty, so localized string 82 is shown.
		String infotext="";
		if(advdata.age!=0) {
			infotext=advdata.age+" "+loc.getLocString(58)+", ";
		}
		if(advdata.weight!=0) {
			if(advdata.height!=0) {
				infotext+=advdata.height+" "+loc.getLocString(59)+", "+advdata.weight+" "+loc.getLocString(60);
			} else {
				infotext+=advdata.weight+" "+loc.getLocString(60);
			}
		} else {
			if(advdata.height!=0) {
				infotext+=advdata.height+" "+loc.getLocString(59);
			} else {
				if(infotext.length()>2) {
					infotext=infotext.substring(0,infotext.indexOf(","));
				}
			}
		}
		if(infotext.length()==0) infotext=loc.getLocString(82);
		advage.setText(infotext);
		
		if(defaultMode) {
			((TextView) findViewById(R.id.advNearest)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.advNearest)).setVisibility(View.GONE);
		}
				
		// Equal from and to hours show localized string 44. Example: from 8 and to 20 shows the
		// label followed by "8:00 - 20:00".
		if(advdata.availableFrom==advdata.availableTo) {
			adavailable.setText(loc.getLocString(44));
		} else {
			adavailable.setText(loc.getLocString(61)+": "+advdata.availableFrom+":00 - "+advdata.availableTo+":00");	
		}
		advphone.setText(advdata.phone);
		
		// find addr text
		String countyName="";
		String cityName="";
		if(advdata.country>-1) {
			for (int i = 0; i < countrys.size(); i++) {
				if(countrys.get(i).id==advdata.country) {
					if(advdata.county>-1) {
						for (int j = 0; j < countrys.get(i).countys.size(); j++) {
							if(countrys.get(i).countys.get(j).id==advdata.county) {
								countyName=countrys.get(i).countys.get(j).name;
								if(advdata.city>-1) {
									for (int k = 0; k < countrys.get(i).countys.get(j).citys.size(); k++) {
										if(countrys.get(i).countys.get(j).citys.get(k).id==advdata.city) {
											cityName=countrys.get(i).countys.get(j).citys.get(k).name;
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
		
		String addrtext=generateAddrText(countyName,cityName,advdata.distance);
		
		advnavtext.setText(addrtext);
		
		// set info panel sex icon
		if(advdata.sex==DataStructures.SFEMALE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
		} else if(advdata.sex==DataStructures.SMALE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
		} else if(advdata.sex==DataStructures.SCOUPLE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.twofemale, 0);
		} else if(advdata.sex==DataStructures.STRANS) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transgender, 0);
		}
		
		// coworskerslay
		if(advdata.hasCoworkers) {
			coworkerslay.setVisibility(View.VISIBLE);
		} else {
			coworkerslay.setVisibility(View.GONE);
		}
		
		// set dummy img
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
			    R.drawable.placeholder);
		
		// get image
		AQuery aq = new AQuery(mContext);
		// AQuery loads the photo with memory and file caching, showing the placeholder until the
		// image arrives.
		aq.id(R.id.advPic).image(advdata.imgUrl, true, true, 0, R.drawable.placeholder, placeholder, AQuery.FADE_IN);
		
		// resize bottom panel
		resizeBottomPanel(true);
	}
	
	/**
	 * In landscape the lower sections and the coworkers row are hidden. In portrait only the two
	 * sections come back, because fillInfoPanel decides the coworkers row. The panel is measured
	 * at the exact screen width with unconstrained height, plus the shadow's height, to get the
	 * panel's fixed size.
	 */
	public void resizeBottomPanel(boolean expand) {
		SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		LinearLayout infopanel=(LinearLayout) findViewById(R.id.advShortInfo);
		ImageView panelshadow=(ImageView) findViewById(R.id.panelShadow);
		LinearLayout advshort2=(LinearLayout) findViewById(R.id.advShort2);
		LinearLayout advshort3=(LinearLayout) findViewById(R.id.advShort3);
		LinearLayout coworkerslay=(LinearLayout) findViewById(R.id.coworkersLay);
		
		
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("MYTAG","LAND");
			advshort2.setVisibility(View.GONE);
			advshort3.setVisibility(View.GONE);
			coworkerslay.setVisibility(View.GONE);
	    } else {
	    	Log.d("MYTAG","PORT");
	    	advshort2.setVisibility(View.VISIBLE);
	    	advshort3.setVisibility(View.VISIBLE);
	    }
		
		// get metrix
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
		// infopanel resize
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
		infopanel.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		slay.setFixedFullSize(infopanel.getMeasuredHeight()+panelshadow.getHeight());
		
		// if sliding panel visible
		if(slay.isExpanded() && expand) {
			slay.expandPane();
		}
	}
	
	 /**
	  * Example distances: 850 gives "850" plus unit string 63. 2500 gives "2.5" and 150000 gives
	  * "150", each plus unit string 62. String.format uses the default locale, so the decimal mark
	  * may be a comma. A county adds a line break and brackets: "County, City\n(2.5 …)". Zero or
	  * less gives no distance text.
	  */
	 public String generateAddrText(String countyName, String cityName, int distance) {
		String disttext="";
		if(distance>0) {
			if(distance>1000) {
				if(distance>100000) {
					disttext=String.format("%.0f",distance/1000f)+" "+loc.getLocString(62);
				} else {
					disttext=String.format("%.1f",distance/1000f)+" "+loc.getLocString(62);
				}
			} else {
				disttext=distance+" "+loc.getLocString(63);
			}
		}
		
		String addrtext="";
		if(countyName.length()>0) {
			if(disttext.length()>0) disttext="\n("+disttext+")";
			if(cityName.length()>0) {
				addrtext=countyName+", "+cityName+disttext;
			} else {
				addrtext=countyName+disttext;
			}
		} else {
			addrtext=disttext;
		}
		return addrtext;
	}
	
	 /**
	  * Bounds cover every visible entry in ladapter.items. inputPoints holds only visible entries,
	  * so a non-empty inputPoints means at least one location is included. With no points, a
	  * corner search falls back to its two corners. Padding is 20 dp.
	  */
	 public void zoomToMarkers() {
		LatLngBounds.Builder builder=null;
		if (inputPoints.size() > 0) {
			builder = new LatLngBounds.Builder();
	    
			for (int i = 0; i < ladapter.items.size(); i++) {
				if(ladapter.items.get(i).visible) {
					builder.include(ladapter.items.get(i).location);
				}
			}
		} else if(sdata.withCorners){
			builder = new LatLngBounds.Builder();
			builder.include(sdata.cornerA);
			builder.include(sdata.cornerB);
		}
		if(builder!=null) {
			LatLngBounds bounds = builder.build();
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Math.round(dens*20));
			
			// mapCamUpdated is set once the animation ends or is cancelled.
			mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					mapCamUpdated=true;
				}
				@Override
				public void onCancel() {
					mapCamUpdated=true;
				}
			});
		}
	}
		
	 /**
	  * favid is a position in ladapter.items. The flag changes at once on the UI thread, and the
	  * server call runs on its own thread with no result handling. The marker icon change only
	  * applies to the last clicked marker, and only while the clusterer still holds it.
	  */
	 public void addFav(final int favid) {
		ladapter.items.get(favid).favorite=true;
		// állítsd fel szervert 
		new Thread(new Runnable() {
            public void run() {
            	dhandler.userSetFav(ladapter.items.get(favid).id);
            }
		}).start();
		
		try {
			if(selMarker!=null && clusterkraf.hasMarker(selMarker)) {
				selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_selected));
				selMarker.showInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Mirror of addFav: the flag is cleared, the removal is sent on a separate thread, and the
	  * selected marker gets the plain selected pin.
	  */
	 public void delFav(final int favid) {
		ladapter.items.get(favid).favorite=false;
		new Thread(new Runnable() {
            public void run() {
            	dhandler.userDelFav(ladapter.items.get(favid).id);
            }
		}).start();
		
		try {
			if(selMarker!=null && clusterkraf.hasMarker(selMarker)) {
				selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected));
				selMarker.showInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Acts only while the panel is expanded. Passing true also gives the selected marker its
	  * normal icon back.
	  */
	 public void hideAdvShortInfo(boolean removeSelection) {
		// if map panel visible
		SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if(slay.isExpanded()) {
			// set item selected
			if(removeSelection) {
				removeMarkerSelection();
			}
			slay.collapsePane();
		}
	}
	
	 /**
	  * Picks one of four pins from favorite and partner service. selmarkerId itself is left
	  * unchanged, and failures are printed.
	  */
	 public void removeMarkerSelection() {
		try {
			// deselect last selected item
			if(selmarkerId!=-1) {
				ladapter.items.get(selmarkerId).selected=false;
				
				// unselect marker
				if(selMarker!=null && clusterkraf.hasMarker(selMarker)) {
					
					boolean ispartner=ladapter.items.get(selmarkerId).service==DataStructures.SPARTNER;
					if(ladapter.items.get(selmarkerId).favorite) {
						if(ispartner) {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_sex));
						} else {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav));
						}
					} else {
						if(ispartner) {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_sex));
						} else {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 public void showAdvShortInfo() {
		SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if(!slay.isExpanded()) {
			slay.expandPane();
		}
	}
	
	 /**
	  * The message text depends on whether a network is reported. closeApp is passed on to
	  * Globals.ShowMessage.
	  */
	 public void showNetworkError(String title, boolean closeApp) {
		if(!isNetworkConnected()) { // ha nincs connecten
			((Globals) getApplication()).ShowMessage(mContext, loc.getLocString(64), title, closeApp,loc.getLocString(39)); // closeApp szerint bezár
		} else {
			((Globals) getApplication()).ShowMessage(mContext, loc.getLocString(65), title, closeApp,loc.getLocString(39));
		}
	}
	
	// show start network error
	 public void showStartNetworkError() {
		final Dialog dialog=new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog2);
		// update dialog lang		
		((Button) dialog.findViewById(R.id.dialogOk)).setText(loc.getLocString(77));
		((Button) dialog.findViewById(R.id.dialogCancel)).setText(loc.getLocString(37));
		
		// prevent cancel event
		dialog.setCancelable(false);
				
		((ProgressBar) findViewById(R.id.splashProgress)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.splashText)).setVisibility(View.GONE);
		
		String message = "";
		if(!isNetworkConnected()) { // ha nincs connecten
			message=loc.getLocString(64);
		} else {
			message=loc.getLocString(65);
		}
		
		String title=loc.getLocString(54);
		
		TextView titlev=(TextView) dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		
		TextView infov=(TextView) dialog.findViewById(R.id.infoText);
		infov.setText(Html.fromHtml(message));
		
		// cancel button
		Button cancelbtn=(Button) dialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish(); // exit application
			}
        });
		
		// ok button
		Button okbtn=(Button) dialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					((ProgressBar) findViewById(R.id.splashProgress)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.splashText)).setVisibility(View.VISIBLE);

					// set search to refresh
					appStart=0;
					searchAdvs(true);
				}
		});
		dialog.show();
	}
	
	// show start map error
	 public void showStartMapError() {
		final Dialog dialog=new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog2);
		// update dialog lang		
		((Button) dialog.findViewById(R.id.dialogOk)).setText(loc.getLocString(77));
		((Button) dialog.findViewById(R.id.dialogCancel)).setText(loc.getLocString(37));
		
		// prevent cancel event
		dialog.setCancelable(false);
				
		((ProgressBar) findViewById(R.id.splashProgress)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.splashText)).setVisibility(View.GONE);
		
		String message=loc.getLocString(80);
		String title=loc.getLocString(79);
		
		TextView titlev=(TextView) dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		
		TextView infov=(TextView) dialog.findViewById(R.id.infoText);
		infov.setText(Html.fromHtml(message));
		
		// ok button
		Button okbtn=(Button) dialog.findViewById(R.id.dialogOk);
		okbtn.setText(loc.getLocString(83));
		okbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					finish(); // exit application
				}
		});
		// cancel button
		Button cancelbtn=(Button) dialog.findViewById(R.id.dialogCancel);
		cancelbtn.setVisibility(View.GONE);
		dialog.show();
	}
	
	 public void createExitDialog() {
		final Dialog exitDialog=new Dialog(mContext);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exit_confirm_dialog);
		// update dialog lang		
		((Button) exitDialog.findViewById(R.id.dialogOk)).setText(loc.getLocString(33));
		((Button) exitDialog.findViewById(R.id.dialogCancel)).setText(loc.getLocString(32));
		((TextView) exitDialog.findViewById(R.id.titleText)).setText(loc.getLocString(31));
		exitDialog.show();
		
		// exit button
		Button exitbtn=(Button) exitDialog.findViewById(R.id.dialogOk);
		exitbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	exitDialog.dismiss();
            	finish();
        	}
		});
		//  cancel button
		Button cancelbtn=(Button) exitDialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	exitDialog.dismiss();
			}
		});
	}
	
	/**
	 * Back closes things in this order: left drawer, right drawer, info panel, contacts page, then
	 * a saved camera position. Only when none of these apply does it ask to exit. Other keys go to
	 * the default handling.
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		boolean retval=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DrawerLayout drawer=(DrawerLayout) findViewById(R.id.drawer_layout);
			SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			WebView contact=(WebView) findViewById(R.id.siteContacts);
			if(drawer.isDrawerOpen(Gravity.START)) {
				closeMenu();
			} else if(drawer.isDrawerOpen(Gravity.END)) {
				((Button) findViewById(R.id.changeViewBtn)).setBackgroundResource(R.drawable.list_icon);
				closeList();
			} else if(slay.isExpanded()) {
				hideAdvShortInfo(true);
			} else if(contact.getVisibility()==View.VISIBLE) {
				hideContacts();
			} else if(lastVisibleRegion!=null) {
				CameraUpdate cu = CameraUpdateFactory.newCameraPosition(lastVisibleRegion);
			    mMap.animateCamera(cu);
			    lastVisibleRegion=null;
			} else {
				createExitDialog();
			}
		} else {
			retval=super.onKeyUp(keyCode, event);
		}
		return retval;
	}
	
	/**
	 * Runs on every drawer state change. It redraws the list if needed, toggles the empty-list
	 * text and sets the view button to the map or list icon.
	 */
	public void updatechangeViewBtn() {
		if(listNeedRefilter) {
    		if(!sdata.withLocation) {
    			ladapter.notifyDataSetChanged();
    		}
    		listNeedRefilter=false;
    	}
		
		TextView emptyListText=(TextView) findViewById(R.id.emptyListText);
		if(ladapter.itemsfilt.size()>0) {
			emptyListText.setVisibility(View.GONE);
		} else {
			emptyListText.setVisibility(View.VISIBLE);
		}
		
		Button btn=(Button) findViewById(R.id.changeViewBtn);
		DrawerLayout drawer=(DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawer.isDrawerOpen(Gravity.END)) {
			hideContacts();
			btn.setBackgroundResource(R.drawable.map_icon);
		} else {
			btn.setBackgroundResource(R.drawable.list_icon);
		}
	}
	
	 /**
	  * Loads the coworker groups for the entry and adds one row per group that has a partner.
	  * Groups without a partner are skipped.
	  */
	 public void showCoworkersDialog(int selid) {
		final advertiserData ownadvdata=ladapter.items.get(selid);
		// create dialog
		Dialog coworkersDialog=new Dialog(mContext);
		coworkersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		coworkersDialog.setContentView(R.layout.coworkers_dialog);
		
		TextView dialogtitle=(TextView) coworkersDialog.findViewById(R.id.dialogTitle);
		dialogtitle.setText(ownadvdata.name+" "+loc.getLocString(66));
		
		final LinearLayout scrolllay=(LinearLayout) coworkersDialog.findViewById(R.id.scrollLay);
        final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // set dummy img
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
			    R.drawable.placeholder);
		
		// get couples from db
		ArrayList<CoworkersGroup> cogroups=dhandler.getCoworkers(ownadvdata.id);
		
		for (int n = 0; n < cogroups.size(); n++) {
			CoworkersGroup group=cogroups.get(n);
			final advertiserData advdata=group.partner;
			if(advdata!=null) {
		        RelativeLayout view = (RelativeLayout)
		                 mInflater.inflate(R.layout.coworkers_lay, scrolllay, false);
		        
		        // pic click
				ImageView advpic=(ImageView) view.findViewById(R.id.advPic);
				// dataPos is only added when the partner is also in ladapter.items. Otherwise
				// onActivityResult gets -1 and changes nothing.
				advpic.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
	            		((Globals) getApplication()).setAdvData(advdata);
	            		Intent intent = new Intent(mContext,ProfileActivity.class);
			 			intent.putExtra("logined", dhandler.logined);
			 			for (int i = 0; i < ladapter.items.size(); i++) {
							if(ladapter.items.get(i).id==advdata.id) {
								intent.putExtra("dataPos", i);
								break;
							}
						}
			 			
			 			startActivityForResult(intent, 0);
		            }
				});
		        
		        // get image
				AQuery aq = new AQuery(mContext);
				aq.id(advpic).image(advdata.imgUrl, true, true, 0, R.drawable.placeholder, placeholder, AQuery.FADE_IN);
				
				// set btn titles
				((Button) view.findViewById(R.id.advInfoBtn)).setText(loc.getLocString(34));
				((Button) view.findViewById(R.id.coworkersInfoBtn)).setText(loc.getLocString(35));
			
				// fill dialog data
				TextView advphone=(TextView) view.findViewById(R.id.advPhone);
				TextView advname=(TextView) view.findViewById(R.id.advName);
				TextView advaddr=(TextView) view.findViewById(R.id.advAddr);
				
				advname.setText(advdata.name);
				TextView advage=(TextView) view.findViewById(R.id.advAge);
				if(advdata.sex==DataStructures.SFEMALE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
				} else if(advdata.sex==DataStructures.SMALE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
				} else if(advdata.sex==DataStructures.SCOUPLE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.twofemale, 0);
				} else if(advdata.sex==DataStructures.STRANS) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transgender, 0);
				}
				String infotext="";
				if(advdata.age!=0) {
					infotext=advdata.age+" "+loc.getLocString(58)+", ";
				}
				if(advdata.weight!=0) {
					if(advdata.height!=0) {
						infotext+=advdata.height+" "+loc.getLocString(59)+", "+advdata.weight+" "+loc.getLocString(60);
					} else {
						infotext+=advdata.weight+" "+loc.getLocString(60);
					}
				} else {
					if(advdata.height!=0) {
						infotext+=advdata.height+" "+loc.getLocString(59);
					} else {
						if(infotext.length()>2) {
							infotext=infotext.substring(0,infotext.indexOf(","));
						}
					}
				}
				if(infotext.length()==0) infotext=loc.getLocString(82);
				advage.setText(infotext);
				
				advphone.setText(advdata.phone);
				
				// find addr text
				String countyName="";
				String cityName="";
				if(advdata.country>-1) {
					for (int i = 0; i < countrys.size(); i++) {
						if(countrys.get(i).id==advdata.country) {
							if(advdata.county>-1) {
								for (int j = 0; j < countrys.get(i).countys.size(); j++) {
									if(countrys.get(i).countys.get(j).id==advdata.county) {
										countyName=countrys.get(i).countys.get(j).name;
										if(advdata.city>-1) {
											for (int k = 0; k < countrys.get(i).countys.get(j).citys.size(); k++) {
												if(countrys.get(i).countys.get(j).citys.get(k).id==advdata.city) {
													cityName=countrys.get(i).countys.get(j).citys.get(k).name;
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
				
				String addrtext=generateAddrText2(countyName,cityName);
				advaddr.setText(addrtext);
				
				// infobtn click
				Button advinfobtn=(Button) view.findViewById(R.id.advInfoBtn);
				advinfobtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
            		((Globals) getApplication()).setAdvData(advdata);
            		Intent intent = new Intent(mContext,ProfileActivity.class);
		 			intent.putExtra("logined", dhandler.logined);
		 			for (int i = 0; i < ladapter.items.size(); i++) {
						if(ladapter.items.get(i).id==advdata.id) {
							intent.putExtra("dataPos", i);
							break;
						}
					}
		 				
		 			startActivityForResult(intent, 0);
	            }
			});
				
				// The group's pid and url go to the profile screen as "couple" and "curl" instead
				// of a single entry.
				final int gid=group.pid;
				final String gurl=group.url;
				
				// coworkers infobtn click
				Button coworkersinfobtn=(Button) view.findViewById(R.id.coworkersInfoBtn);
				coworkersinfobtn.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent intent = new Intent(mContext,ProfileActivity.class);
		 				intent.putExtra("logined", dhandler.logined);
		 				intent.putExtra("couple", gid);
		 				intent.putExtra("curl", gurl);
		 				startActivityForResult(intent, 0);
		            }
				});
			
				scrolllay.addView(view);
			}
		}
		coworkersDialog.show();
	}
	
	 /**
	  * Like generateAddrText but without distance. It shows "-" when the county is unknown.
	  */
	 public String generateAddrText2(String countyName, String cityName) {
		String addrtext="";
		if(countyName.length()>0) {
			if(cityName.length()>0) {
				addrtext=countyName+", "+cityName;
			} else {
				addrtext=countyName;
			}
		} else {
			addrtext="-";
		}
		return addrtext;
	}	
	
	/**
	 * Clears the marker styling and resizes the panel for the new orientation without expanding
	 * it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    removeMarkerSelection();
	    resizeBottomPanel(false);
	}
	
	/**
	 * Starts MainActivity again and then ends the process with System.exit(0). The new start runs
	 * onCreate and reads the language that was just saved.
	 */
	public void reStart() {
		Intent intent = new Intent(mContext, MainActivity.class);
		startActivity(intent);
		System.exit(0);
	}
	
	/**
	 * Request 0 is the profile screen. On RESULT_OK with a dataPos, the profile's favorite flag is
	 * put on the item and applied through addFav or delFav, which updates the server and the marker.
	 */
	@Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0) {
			if(resultCode == RESULT_OK) { // update list item favorite state
				int dataPos=data.getIntExtra("dataPos", -1);
				if(dataPos!=-1) {
					ImageButton favbtn=(ImageButton) findViewById(R.id.advAddFavBtn);
					// The coworkers dialog hands the profile a copy of the item, not the item itself.
					ladapter.items.get(dataPos).favorite=((Globals) getApplication()).getAdvData().favorite;
					ladapter.notifyDataSetChanged();
					// addFav or delFav runs even when the flag did not change, so the server and
					// the selected marker get the profile's state again.
					if(ladapter.items.get(dataPos).favorite) {
						if(dataPos==selmarkerId) favbtn.setImageResource(R.drawable.favourite_icon_active);
						addFav(dataPos);
					} else {
						if(dataPos==selmarkerId) favbtn.setImageResource(R.drawable.favourite_icon);
						delFav(dataPos);
					}
				}
			}
		}
	}
	
	/**
	 * position is an index into ladapter.items; inputPoints leaves out the hidden items, so the
	 * camera goes to the item's own location. Zoom 17 is used. Failures are caught and printed.
	 */
	public void zoomToMarkerShowPanel(int position) {
		try {
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ladapter.items.get(position).location, 17);
			// The move is the app's own, so the camera change that follows keeps the panel open.
			mapCamUpdated=true;
			mMap.animateCamera(cu);
			// The entry is marked selected and becomes selmarkerId before the panel is filled, so
			// the panel buttons act on it.
			ladapter.items.get(position).selected=true;
			selmarkerId=position;
			fillInfoPanel(ladapter.items.get(position),false);
			showAdvShortInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The HTML comes from the database. The asset base URL lets relative references in it load
	 * from the app's assets. Panel sliding is disabled while the page covers the map.
	 */
	public void showContacts() {
		WebView webview=(WebView) findViewById(R.id.siteContacts);
		
		// get contact from db
		webview.loadDataWithBaseURL("file:///android_asset/", dhandler.getContactPageFromDB(), "text/html", "utf-8", null);
		
		webview.setVisibility(View.VISIBLE);
		
		SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slay.setSlidingEnabled(false);
	}
	
	/**
	 * Sliding is always turned back on, even when the page was not visible. The title only goes
	 * back when the page was actually showing.
	 */
	public void hideContacts() {
		WebView contact=(WebView) findViewById(R.id.siteContacts);
		
		if(contact.getVisibility()==View.VISIBLE) {
			contact.setVisibility(View.GONE);
			
			// menutext vissza álitása
			TextView menutext=(TextView) findViewById(R.id.menuText);
			menutext.setText(lastMenuText);
		}
		
		SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slay.setSlidingEnabled(true);
	}
	
	/**
	 * Modes: 0 is the first run (cannot be cancelled, language only), 1 is language from the
	 * options menu, 2 is country only, and 3 is settings with both. The country spinner leaves out
	 * countrys index 0, so spinner position p is countrys index p + 1.
	 */
	public void openLangDialog(final int mode) {
		langDialog=new Dialog(mContext);
		langDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		langDialog.setContentView(R.layout.lang_dialog);
		((TextView) langDialog.findViewById(R.id.textView1)).setText(loc.getLocString(21));
		((TextView) langDialog.findViewById(R.id.TextView03)).setText(loc.getLocString(22));
		((TextView) langDialog.findViewById(R.id.TextView04)).setText(loc.getLocString(23));
		
		((Button) langDialog.findViewById(R.id.dialogOk)).setText(loc.getLocString(24));
		
		if(mode==0) {
			langDialog.setCancelable(false);
		}
		
		final Spinner country=(Spinner) langDialog.findViewById(R.id.country);
		final Spinner lang=(Spinner) langDialog.findViewById(R.id.lang);
		
		((LinearLayout) langDialog.findViewById(R.id.langDialogLay)).getLayoutParams().width=swidth;
		
		if(mode==0 || mode==1) { // firststart, rightbtn
			((LinearLayout) langDialog.findViewById(R.id.countryLay)).setVisibility(View.GONE);
		} else if(mode==2) {
			((LinearLayout) langDialog.findViewById(R.id.langLay)).setVisibility(View.GONE);
		}
		
		// alang and acountry are the saved values used to preselect both spinners.
		String alang=sp.getString("lang", null);
		int acountry=sp.getInt("country",-1);
		
		// set country adapter
		if(mode==2 || mode==3) {
		    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
			country.setAdapter(countryAdapter);
			for (int i = 1; i < countrys.size(); i++) {
				countryAdapter.add(countrys.get(i).name);
				if(countrys.get(i).id==acountry) country.setSelection(i-1);
			}
		}
		
		String[] langs=getResources().getStringArray(R.array.langs);
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext, langs);
		lang.setAdapter(langAdapter);
		
		// if not found set by default locale
		if(alang==null) {
			alang=Locale.getDefault().getLanguage();
		}
		// Spinner order is 0 German, 1 English, 2 Hungarian, matching the codes the OK button
		// saves.
		if(alang.equals("hu")) {
			lang.setSelection(2);
		} else if(alang.equals("de")) {
			lang.setSelection(0);
		} else {
			lang.setSelection(1);
		}
        
        Button okbtn=(Button) langDialog.findViewById(R.id.dialogOk);
        okbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                
                boolean needResearch=false;
                if(mode==2 || mode==3) {
                	// Adds 1 back to undo the skipped first countrys entry.
                	int country=((Spinner) langDialog.findViewById(R.id.country)).getSelectedItemPosition()+1;
                	country=countrys.get(country).id;
                	int acountry=sp.getInt("country",-1);
                	if(acountry!=country) {
                		
                		editor.putInt("country",country);
        				editor.commit();
                        
                        // hide contacts if any
        				WebView contact=(WebView) findViewById(R.id.siteContacts);
        				contact.setVisibility(View.GONE);
        				
        				// set country to main search dialog menu title
        				TextView menutext=(TextView) findViewById(R.id.menuText);
        				String[] categoryTitles=loc.getLocStringArray("categoryest");
        				int sservice=0;
        				// A non-positive service uses title 0, so the title index equals the
        				// service constant otherwise.
        				if(sdata.service>0) {
        					sservice=sdata.service;
        				}
        				menutext.setText(categoryTitles[sservice]);
        				
        				resetFilter();
        				
        				sdata.country=country;
        				
        				// Mode 2 searches at once. Mode 3 waits until the language is checked,
        				// because a language change restarts the app anyway.
        				if(mode==2) { // opened from the options menu
        					searchAdvs(true);
						} else { // if Openfromsettings
							needResearch=true;
						}
                	}
                }
                
                if(mode<2 || mode==3) {
                    int lang=((Spinner) langDialog.findViewById(R.id.lang)).getSelectedItemPosition();
                    String slang;
	            	if(lang==0) { // german
	            		slang="de";
	            	} else if(lang==2) { // hungarian
	            		slang="hu";
	            	} else { // english
	            		slang="en";
	            	}
	            	
	            	String lastlang=sp.getString("lang", null);
	                
	                // A new language resets DataHandler's sync time, saves the language and
	                // restarts. On a first run the saved value is null, so this branch always
	                // runs.
	                if(!slang.equals(lastlang)) {
	                	// reset last sync time
	                	dhandler.resetSyncTime();
	                	
	                    // save lang
	        			editor.putString("lang",slang);
	        			editor.commit();
	                    
	                	reStart();
	                } else { // lang unchanged
	                	if(mode==3 && needResearch) { // Openfromsettings
		                    searchAdvs(true);
	                	}
	                }
                }
                langDialog.dismiss();
            }
        });
		langDialog.show();
	}
	
	 @SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    // Kept so the login and logout tasks can change the login item's title later.
	    this.menu=menu;
	    
	    // The title follows the session, in the same way the login button chooses logout when
	    // sessId is not empty.
	    if(dhandler.sessId.length()>0) {
	    	// set log out
	    	menu.findItem(R.id.cMenuLogin).setTitle(loc.getLocString(55));
	    } else {
	    	menu.findItem(R.id.cMenuLogin).setTitle(loc.getLocString(42));
	    }
	    
	    // update languagy
	    menu.findItem(R.id.cMenuLang).setTitle(loc.getLocString(22));
	    menu.findItem(R.id.cMenuCountry).setTitle(loc.getLocString(23));
	    
	    return true;
	}
	  
	  
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle item selection
	     switch (item.getItemId()) {
	        // Goes through the login button's click handler, so the menu and the button share one
	        // login and logout path.
	        case R.id.cMenuLogin:
	        	Button loginbtn=(Button) findViewById(R.id.loginBtn);
	        	loginbtn.performClick();
	            return true;
	        case R.id.cMenuLang:
				openLangDialog(1);
	            return true;
        	case R.id.cMenuCountry:
        		openLangDialog(2);
        		return true;
	        default:
	            return false;
	    }
	}	

	 /**
	  * Must run after setContentView, because it writes localized texts into views of the current
	  * layout.
	  */
	 public void updateLayoutLang() {
		((TextView) findViewById(R.id.logoText)).setText(loc.getLocString(41));
		((Button) findViewById(R.id.loginBtn)).setText(loc.getLocString(42));
		((TextView) findViewById(R.id.menuText)).setText(loc.getLocString(43));
		((TextView) findViewById(R.id.advNearest)).setText(loc.getLocString(73));
		
			// top infos
		((Button) findViewById(R.id.advInfoBtn)).setText(loc.getLocString(45));
		((TextView) findViewById(R.id.advNavText1)).setText(loc.getLocString(46));
		((TextView) findViewById(R.id.advNavText2)).setText(loc.getLocString(46));
		((Button) findViewById(R.id.advShowCoworkers)).setText(loc.getLocString(47));
		((TextView) findViewById(R.id.emptyListText)).setText(loc.getLocString(78));
		
			// menu elements

		((Button) findViewById(R.id.mPartner)).setText(loc.getLocString(48));
		((Button) findViewById(R.id.mMassage)).setText(loc.getLocString(49));
		((Button) findViewById(R.id.mFavorites)).setText(loc.getLocString(50));
		((Button) findViewById(R.id.mSettings)).setText(loc.getLocString(21));
		((Button) findViewById(R.id.mContact)).setText(loc.getLocString(51));

		((TextView) findViewById(R.id.splashText)).setText(loc.getLocString(52));
	}
		
	 /**
	  * Fills the filter dialog's labels and buttons. It must be called after the dialog's content
	  * view is set.
	  */
	 public void updateFilterLayoutLang(Dialog dialog) {
		((TextView) dialog.findViewById(R.id.textView1)).setText(loc.getLocString(1));
		((TextView) dialog.findViewById(R.id.TextView03)).setText(loc.getLocString(2));

		((TextView) dialog.findViewById(R.id.dialogT1)).setText(loc.getLocString(3));
		((TextView) dialog.findViewById(R.id.dialogT2)).setText(loc.getLocString(4));
		((TextView) dialog.findViewById(R.id.dialogT3)).setText(loc.getLocString(5));
		((TextView) dialog.findViewById(R.id.dialogT4)).setText(loc.getLocString(6));
		
		((TextView) dialog.findViewById(R.id.TextView01)).setText(loc.getLocString(7));
		
		((TextView) dialog.findViewById(R.id.TextView04)).setText(loc.getLocString(8));
		((TextView) dialog.findViewById(R.id.TextView05)).setText(loc.getLocString(9));
		((TextView) dialog.findViewById(R.id.TextView06)).setText(loc.getLocString(10));
		((TextView) dialog.findViewById(R.id.TextView07)).setText(loc.getLocString(11));
		((TextView) dialog.findViewById(R.id.TextView08)).setText(loc.getLocString(12));
		((TextView) dialog.findViewById(R.id.TextView09)).setText(loc.getLocString(13));
		((TextView) dialog.findViewById(R.id.TextView10)).setText(loc.getLocString(14));
		
		((TextView) dialog.findViewById(R.id.TextView11)).setText(loc.getLocString(15));
		((TextView) dialog.findViewById(R.id.TextView12)).setText(loc.getLocString(16));
		((TextView) dialog.findViewById(R.id.TextView13)).setText(loc.getLocString(17));
		((TextView) dialog.findViewById(R.id.TextView14)).setText(loc.getLocString(18));
		
		((TextView) dialog.findViewById(R.id.textView15)).setText(loc.getLocString(19));
		
		((Button) dialog.findViewById(R.id.dialogReset)).setText(loc.getLocString(72));
		((Button) dialog.findViewById(R.id.dialogCancel)).setText(loc.getLocString(20));
		((Button) dialog.findViewById(R.id.dialogOk)).setText(loc.getLocString(1));
	}
	
	/**
	 * Loads one page of entries for the searchData it is given. doInBackground reads the shared
	 * sdata fields directly, and the passed argument is that same object. onPostExecute updates
	 * the map, list and camera.
	 */
	private class advListTask extends AsyncTask<searchData, Void, ArrayList<advertiserData>> {
		@Override
	   	protected ArrayList<advertiserData> doInBackground(searchData... searchdata) {
			Log.d("MYTAG","SSERVICE: "+sdata.service);
			int getcnt=0;
			// First load only: old favorites are cleared, and if DataHandler's sync-time check
			// passes, the list and two profile variants are fetched from the network. getcnt stays
			// 0 when the check fails.
			if(appStart==0) { // when app first start getinfos
				// clean old favorites
				dhandler.clearFavsFromDB();
				// get countrys and advertiser list
				
				if(dhandler.checkSyncTime()) {
					getcnt=dhandler.getAdvlistFromNet();
					
					dhandler.getAdvProfile(0,false);
					dhandler.getAdvProfile(0,true);
					
					Log.d("SYNCING","FirstGet: "+getcnt);
				}
					
				appStart=1;
			}
			ladapter.showFavs=dhandler.logined;
			// A favorites search refreshes the user's favorites from the server before the
			// database query.
			if(sdata.searchFavorite) {
				// favorites searched only
				dhandler.userGetFavs();
			}
			
			advertisersData data=dhandler.getAdvlistFromDB(searchdata[0], loc.getLang());
			
			ArrayList<advertiserData> resp;
			// A null result only happens on the first load, with an empty query and nothing
			// fetched. onPostExecute then shows the start network error. appStart stays 1 until a
			// non-null result is shown.
			if(appStart==1 && data.list.size()==0 && getcnt==0) {
				resp=null;
			} else {
				// A shallow copy of the list replaces countrys, and the same copy is handed to
				// Globals and the adapter.
				countrys=(ArrayList<AddrCountry>) data.countrys.clone();
				((Globals) getApplication()).setCountrys(countrys);
				ladapter.setCountrys(countrys);
				resp=data.list;
				
				ArrayList<advertiserData> newItems = new ArrayList<advertiserData>();
			
				// Page 1 of a non-corner search replaces the list. Corner and location pages drop
				// ids already listed, so only new entries get markers. Example: listed ids 3 and
				// 5, received 5 and 7 gives items 3, 5, 7 and resp holding only 7.
				if(sdata.page==1 && !sdata.withCorners) { // new search
					ladapter.items=(ArrayList<advertiserData>) resp.clone();
				} else { // append items if page is > 1 exclude corner search what is override
					
					if(sdata.withCorners || sdata.withLocation) { // or push only in location
						for (int i = 0; i < resp.size(); i++) {
							boolean found=false;
							final int id=resp.get(i).id;

							// check if exists in previous group
							for (int j = 0; j < ladapter.items.size(); j++) {
								if(ladapter.items.get(j).id==id) {
									found=true;
									break;
								}
							}
							if(!found) {
								newItems.add(resp.get(i));
							}
						}
						// append new items
						ladapter.items.addAll(newItems);
						resp=newItems;
					} else {
						// append all items
						ladapter.items.addAll(resp);
					}	
				}						
			}
				
			return resp;
	   	}
		
		@Override
	   	protected void onPostExecute(ArrayList<advertiserData> resp) {
			long startnow = SystemClock.uptimeMillis();
			
			listLoading=false;
			
			// Cancels the delayed overlay, or hides it if it already appeared.
			if(phandler!=null) {
				phandler.removeCallbacks(progressDelay);
				phandler=null;
				((RelativeLayout) findViewById(R.id.proglay)).setVisibility(View.GONE);
			}
			
			if(resp!=null) {
				((FrameLayout) findViewById(R.id.splash)).setVisibility(View.GONE);
				
				Log.d("MYTAG","Size:"+resp.size());				
				
				// check for progress
				if(sdata.withLocation && resp.size()>98) {
					ladapter.showProgress=true;
				} else {
					ladapter.showProgress=false;
				}
					
				ladapter.notifyDataSetChanged();
				
				// add array to mapinputpoints
				
				ArrayList<InputPoint> points=new ArrayList<InputPoint>();
				
				// Only visible entries become map points. Each point carries its entry as the tag
				// read back on a marker click.
				for (int i = 0; i < resp.size(); i++) {
					if(resp.get(i).visible) {
						InputPoint inputPoint = new InputPoint(resp.get(i).location,resp.get(i));
						points.add(inputPoint);
					}
				}
				
				inputPoints.addAll(points);
				
				// init cluster if not inited
				if(clusterkraf==null) {
					initClusterkraf();
				} else {
					clusterkraf.addAll(points);
				}
				
				// modify listview background
				if(sdata.service==DataStructures.SMASSAGE) {
					((GridView) findViewById(R.id.advList)).setBackgroundColor(Color.parseColor("#FFFBEA"));
					((TextView) findViewById(R.id.emptyListText)).setBackgroundColor(Color.parseColor("#FFFBEA"));
				} else {
					((GridView) findViewById(R.id.advList)).setBackgroundColor(Color.parseColor("#FFE8D7"));
					((TextView) findViewById(R.id.emptyListText)).setBackgroundColor(Color.parseColor("#FFE8D7"));
				}
				
				// Cleared before the panel is filled and the camera moves. zoomToMarkers sets it
				// again when its animation ends.
				mapCamUpdated=false;
				
				SlidingUpPanelLayout slay=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
				
				// show adv panel if has marker
				if(inputPoints.size()>0) {
					fillInfoPanel(ladapter.items.get(0),true);
					selmarkerId=0;
					slay.setSlidingEnabled(true);
				} else {
					slay.setSlidingEnabled(false);
				}
				
				Log.d("MYTAG","RSIZE: "+resp.size());
				// An empty favorites list with default filters gets the favorites hint. Any other
				// empty result gets the nothing-found message.
				if(inputPoints.size()==0) {
					if(sdata.searchFavorite && !searchActive) {
						((Globals) getApplication()).ShowMessage(mContext, loc.getLocString(70), loc.getLocString(50),false,loc.getLocString(39)); //Favsinfo
					} else {	
						((Globals) getApplication()).ShowMessage(mContext, loc.getLocString(71), loc.getLocString(1),false,loc.getLocString(39)); //nofound
					}
				}
				
				// app first starttal zoomtopositionoz kell küldeni
				if(appStart==1) {
					if(sdata.country==-1) {
						if(!zoomToPosition()) {
							zoomToMarkers();
						}
					} else {
						zoomToMarkers();
					}
					appStart=2;
				} else if(resp.size()==1) {
					zoomToMarkerShowPanel(0);
				} else {
					zoomToMarkers();
				}
				
				long endnow = SystemClock.uptimeMillis();
				Log.d("MYTAG", "Display: "+(endnow - startnow)+" ms");
			} else {
				showStartNetworkError();
			}
	   	}
}
	
	/**
	 * logined is cleared before the server call, whatever the answer. sessId is only cleared when
	 * the logout succeeds, and the login button checks sessId.
	 */
	private class logoutTask extends AsyncTask<String, Void, Boolean> {
		@Override
	    protected Boolean doInBackground(String... str) {
			// make login status false
			dhandler.logined=false;	
			
			// logout request to server
			return dhandler.userLogout();
		}
		
		@Override
        protected void onPostExecute(Boolean noerror) {
			if(!noerror) { // ha nincs connecten
	        	// connection error message
	        	showNetworkError(loc.getLocString(54),false); // closeApp szerint bezár
			} else { // ha tuti hogy mûködik
				// On success the menu and button go back to login, the favorites entry is hidden,
				// local favorites are cleared and a default partner search runs with the saved
				// country.
				if(menu!=null) {
					menu.findItem(R.id.cMenuLogin).setTitle(loc.getLocString(42));
				}
				dhandler.sessId="";
				
				Button loginbtn=(Button) findViewById(R.id.loginBtn);
				loginbtn.setText(loc.getLocString(42));
				
				Button mFavorites=(Button) findViewById(R.id.mFavorites);
				mFavorites.setVisibility(View.GONE);
				
				// reset menu and filter
				TextView menutext=(TextView) findViewById(R.id.menuText);
				lastMenuText=loc.getLocString(48);
				menutext.setText(lastMenuText);
				
				dhandler.clearFavsFromDB();
				resetFilter();
				sdata.country=sp.getInt("country",-1);
				searchAdvs(true);
			}
        }
	}

	private class loginTask extends AsyncTask<loginData, Void, responseData> {
	    @Override
	    protected responseData doInBackground(loginData... logindata) {
	    	// On "ok" the session id and login state are stored and favorites are fetched on this
	    	// background thread, before onPostExecute runs.
	    	responseData resp=dhandler.userLogin(logindata[0]);
	    	if(resp.status.equals("ok")) { // get favs
	    		dhandler.sessId=resp.sessionId;
	    		
	    		dhandler.logined=true;
	    		dhandler.userGetFavs();
	    	}
	    	return resp;
		}
        
	    @Override
        protected void onPostExecute(responseData resp) {
        	// disable proglay
        	((RelativeLayout) loginDialog.findViewById(R.id.loginProglay)).setVisibility(View.GONE);
        	// Network errors come first. A refused login shows the server's alertMessage when it
        	// has one, and otherwise a generic message.
        	if(resp.netError) { // ha nincs connecten
	        	// connection error message
	        	showNetworkError(loc.getLocString(54),false); // closeApp szerint bezár
			} else if(resp.status.equals("ok")) { // ha tuti hogy mûködik
				// Success switches the menu and button to logout, shows the favorites entry,
				// clears the fields and starts a fresh default search, so favorites can appear on
				// the map.
				if(menu!=null) {
					menu.findItem(R.id.cMenuLogin).setTitle(loc.getLocString(55));
				}
				Button loginbtn=(Button) findViewById(R.id.loginBtn);
				loginbtn.setText(loc.getLocString(55));
				
				// hide keyboard
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				loginDialog.dismiss();

				Button mFavorites=(Button) findViewById(R.id.mFavorites);
				mFavorites.setVisibility(View.VISIBLE);
			
				// clear textbox
				TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
				TextView pass = (TextView) loginDialog.findViewById(R.id.editPass);
				user.setText("");
				pass.setText("");
				
				// reset menu and filter
				TextView menutext=(TextView) findViewById(R.id.menuText);
				lastMenuText=loc.getLocString(48);
				menutext.setText(lastMenuText);
				
				hideContacts();
				
				resetFilter();	
				sdata.country=sp.getInt("country",-1);
				searchAdvs(true);
			} else {
				// display alert error
				if(resp.alertMessage.length()>0) {
					((Globals) getApplication()).ShowMessage(mContext, resp.alertMessage, loc.getLocString(25),false,loc.getLocString(39));
				} else {
					showNetworkError(loc.getLocString(56),false);
				}
			}	
        }
	}
	
	private class registerTask extends AsyncTask<loginData, Void, responseData> {
	    @Override
        protected responseData doInBackground(loginData... logindata) {
    		return dhandler.userRegister(logindata[0]);
        }
	    
        @Override
        protected void onPostExecute(responseData resp) {
	    	((RelativeLayout) loginDialog.findViewById(R.id.loginProglay)).setVisibility(View.GONE);
	    	// Outside network errors a message is always shown: the server's alertMessage if
	    	// present, otherwise the showNetworkError text under title 57. Success also clears the
	    	// form and switches the dialog to its login page.
	    	if(resp.netError) { // ha nincs connecten
	        	// connection error message
	        	showNetworkError(loc.getLocString(54),false); // closeApp szerint bezár
			} else {
				if(resp.alertMessage.length()>0) {
					((Globals) getApplication()).ShowMessage(mContext, resp.alertMessage, loc.getLocString(57),false,loc.getLocString(39));
				} else {
					showNetworkError(loc.getLocString(57),false);
				}
        	
				if(resp.status.equals("ok")) { // ha tuti hogy mûködik
					// hide keyboard
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					loginDialog.dismiss();
					
					// clear textbox
					TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
					TextView email = (TextView) loginDialog.findViewById(R.id.editEmail);
					user.setText("");
					email.setText("");
					
					setLoginPage();
				}
			}	
        }
	}
	
	/**
	 * Posted with a 400 ms delay by searchAdvs and removed in onPostExecute. It only runs when a
	 * load takes longer than that.
	 */
	private final Runnable progressDelay = new Runnable() {
       	@Override
        public void run() {
       		((RelativeLayout) findViewById(R.id.proglay)).setVisibility(View.VISIBLE);
        }
	};
}
