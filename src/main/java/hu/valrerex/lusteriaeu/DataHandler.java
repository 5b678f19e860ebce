/*
 * Keeps a local SQLite copy of a server's advertiser directory, and answers searches, favorites
 * and profile lookups from that copy. Each network method builds a JSON body with the language,
 * the app name and, where needed, the session id. It posts the body to a path under the serverUrl
 * string resource through a blocking AQuery call and reads a JSON reply. getAdvlistFromNet is the
 * full sync: it empties the cached tables, refills advertisers, coworkers, the country tree and
 * the contact page, then stamps LASTSYNC, which checkSyncTime tests against a one-day age. Each
 * database method opens its own DatabaseHelper database and closes it before returning; sessId and
 * lang are the state shared by all requests.
 */
package hu.valrerex.lusteriaeu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriaeu.DataStructures.AddrCity;
import hu.valrerex.lusteriaeu.DataStructures.AddrCountry;
import hu.valrerex.lusteriaeu.DataStructures.AddrCounty;
import hu.valrerex.lusteriaeu.DataStructures.CoworkersGroup;
import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu.DataStructures.advertisersData;
import hu.valrerex.lusteriaeu.DataStructures.favData;
import hu.valrerex.lusteriaeu.DataStructures.loginData;
import hu.valrerex.lusteriaeu.DataStructures.profileData;
import hu.valrerex.lusteriaeu.DataStructures.responseData;
import hu.valrerex.lusteriaeu.DataStructures.searchData;
import hu.valrerex.lusteriaeu2.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataHandler {
	/**
	 * An empty value means no session. getAdvlistFromNet, userLogout and getAdvProfile send
	 * session_id only when it is non-empty, and the favorite methods skip the server step when it
	 * is empty; userGetFavs sends it as it is.
	 */
	String sessId = "";
	Context mContext;
	/**
	 * Sent as user_lang in every request body; getAdvlistFromDB takes its own lang argument
	 * instead of this field.
	 */
	String lang = "hu";
	final String appName = "lusteriaeu2";
	/**
	 * Compared with the "version" number in the advertiser-list reply; a larger server value
	 * triggers the _newVersion broadcast.
	 */
	final int cversion = 12;
	boolean logined = false;
	
	/**
	 * The context serves resource lookups, AQuery, DatabaseHelper and the local broadcast manager,
	 * so it must stay valid while this object is used.
	 */
	public DataHandler(Context context){
		mContext = context;
	}
	
	/**
	 * Posts username, password, language and app name to login.php and copies the reply into a
	 * responseData. The session id is only returned here; this method does not put it into sessId.
	 * If a reply key is missing, getString throws at that key, so fields read before it keep their
	 * values. For example, a reply without session_id still carries alertMessage and status.
	 */
	public responseData userLogin(loginData logindata){
		
		JSONObject jdata = new JSONObject();
		StringEntity entity = null;
		try {
			jdata.put("username", logindata.username);
			jdata.put("password", logindata.password);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			// If building the body fails, entity stays null and the request is still sent.
			entity = new StringEntity(jdata.toString(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "login.php";
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(JSONObject.class);
		// sync blocks the calling thread until the reply arrives or the request fails.
		aq.sync(cb);
		JSONObject json = cb.getResult();
		
		responseData resp = new responseData();
		if(json!=null){
			try {
				resp.alertMessage = json.getString("alert_message");
				resp.status = json.getString("status");
				resp.sessionId = json.getString("session_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{//We haven't data :(
			resp.netError = true;
		}
		return resp;
	}
	
	/**
	 * Same flow as userLogin, but it sends the e-mail address instead of the password and posts to
	 * register.php.
	 */
	public responseData userRegister(loginData logindata){
		
		JSONObject jdata = new JSONObject();
		StringEntity entity = null;
		try {
			jdata.put("username", logindata.username);
			jdata.put("email", logindata.email);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			entity = new StringEntity(jdata.toString(),"UTF-8");
			Log.d("MYTAG",jdata.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "register.php";
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(JSONObject.class);
		aq.sync(cb);
		JSONObject json = cb.getResult();
		
		responseData resp = new responseData();
		if(json!=null){
			try {
				resp.alertMessage = json.getString("alert_message");
				resp.status = json.getString("status");
				resp.sessionId = json.getString("session_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{//We haven't data :(
			resp.netError = true;
		}
		return resp;
	}
	
	/**
	 * Gives [latitude, longitude]: (47.5, 19.04) becomes [47.5, 19.04]. A null location or a
	 * non-finite coordinate throws inside the try, which leaves the array empty or partly filled.
	 */
	public JSONArray LatLngToJSONArray(LatLng location){
		JSONArray jarray = new JSONArray();
		try{
			jarray.put(location.latitude);
			jarray.put(location.longitude);
		}catch (Exception e) {}
		return jarray;
	}
	
	/**
	 * Returns the number of advertisers in the reply. It returns 0 when no JSON arrives or when
	 * any step below throws. Because the steps run in order, an exception after deleteAdvCache
	 * leaves the tables that were already rewritten in place, and LASTSYNC is not stamped.
	 */
	public int getAdvlistFromNet(){
		JSONObject jdata = new JSONObject();
		StringEntity entity = null;
		try {
			if(sessId.length()!=0)
				jdata.put("session_id", sessId);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			entity = new StringEntity(jdata.toString(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "advlist_uj_4.php";
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(JSONObject.class);
		long startnow = SystemClock.uptimeMillis();
		aq.sync(cb);
		JSONObject json = cb.getResult();
		Log.d("MYTAG","GET JSON1");
		
		long endnow = SystemClock.uptimeMillis();
		Log.d("MYTAG", "Download: " + (endnow - startnow) + " ms");
		
		if(json!=null){
			try {
				Log.d("MYTAG","GET JSON2");
				// Reading the advertisers array before anything is deleted means that a reply
				// without it leaves the old cache untouched.
				JSONArray jsona = json.getJSONArray("advertisers");
				
				// Clears the advertiser, county, city and coworker tables and marks cached
				// profiles for refresh; COUNTRYS is cleared by CountrylistJSONToDB itself.
				deleteAdvCache();
				Log.d("MYTAG","JSON TO DB");
				
				AdvlistJSONToDB(jsona);
				
				System.gc();
				Log.d("MYTAG","JSON TO DB DONE");
				
				JSONArray jcoworkers = json.getJSONArray("coworkers");
				coworkersJSONToDB(jcoworkers);
				System.gc();
				
				Log.d("MYTAG","COUNTRY TO DB");
				JSONArray jcountrys = json.getJSONArray("country");
				
				CountrylistJSONToDB(jcountrys);
				System.gc();
				
				String html = json.getString("contacts");
				ContactPageToDB(html);
				
				// The broadcast carries an empty bundle, so receivers only learn that the action
				// "_newVersion" fired.
				int ltversion = json.getInt("version");
				if(ltversion>cversion){
					Intent intent = new Intent("_newVersion");
				    Bundle bundle = new Bundle();
				    intent.putExtras(bundle);
				    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
				
				// Stamped last, so the time records only a sync that got through every earlier
				// step.
				syncTimeToDB();
				
				return jsona.length();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * The page is kept as the single row with PID 0. sqlEscapeString wraps the HTML in quotes and
	 * doubles any quotes inside it, so the markup can go straight into the SQL text.
	 */
	public void ContactPageToDB(String html){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		
		db.execSQL("DELETE FROM CONTACTPAGE WHERE PID=0");
		db.execSQL("INSERT OR REPLACE INTO CONTACTPAGE (PID, HTML) VALUES (0, "+DatabaseUtils.sqlEscapeString(html)+")");
		
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Returns the HTML of the PID 0 row, or null when that row does not exist; if more than one
	 * row matched, the loop would keep the last one.
	 */
	public String getContactPageFromDB(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getReadableDatabase();
		Cursor dbResult;
		String Html = null;
		dbResult = db.rawQuery("SELECT HTML FROM CONTACTPAGE WHERE PID=0", null);
		while (dbResult.moveToNext()){
			Html = dbResult.getString(0);
		}
		dbResult.close();
		db.close();
		return Html;
	}
	
	/**
	 * Pairs the filtered list with the country tree for the same service. A negative service means
	 * "any" for the list, but the tree then falls back to service 0; for example, service -1 loads
	 * the countries of service 0.
	 */
	public advertisersData getAdvlistFromDB(searchData searchdata, String lang){

		advertisersData resp = new advertisersData();
		resp.list = DBToAdvlist(searchdata);
		
		int service = searchdata.service;
		if(service<0)service = 0;
		resp.countrys = getCountrysFromDB(lang,service);
		return resp;
	}
	
	/**
	 * The array index is the service number. Each element maps country ids to objects holding a
	 * name and a "county" map, and each county holds a name and a "city" map of id to "Name
	 * (count)" strings. The three tables are emptied first. INSERT OR IGNORE keeps the first row
	 * when an id repeats within the same insert.
	 */
	public void CountrylistJSONToDB(JSONArray jsona){
		
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		
		Iterator<?> keys;
		String command, key;
		JSONObject jsono,jcountry,jcounty,jcountys,jcity;
		
		db.execSQL("DELETE FROM COUNTRYS");
		db.execSQL("DELETE FROM COUNTYS");
		db.execSQL("DELETE FROM CITYS");
		
		try{
			// The service index is pasted into the SQL as an int; names and ids are bound as
			// arguments.
			for (int service=0;service<jsona.length();service++) {
				try {
					jsono = jsona.getJSONObject(service);
					keys = jsono.keys();
					while(keys.hasNext()) {
						key = (String)keys.next();
						// A failure anywhere inside one country, such as a missing county map,
						// skips the rest of that country. Rows already inserted for it stay.
						try {
							jcountry = jsono.getJSONObject(key);
							String name = jcountry.getString("name");
							
							command = "INSERT OR IGNORE INTO COUNTRYS(ID, NAME, SERVICE) VALUES(?, ?, "+service+")";
							db.execSQL(command, new Object[]{key, name});
							jcountys = jcountry.getJSONObject("county");
							Iterator<?> keyc;
							keyc = jcountys.keys();
							while(keyc.hasNext()) {
								String keyCounty = (String)keyc.next();
								jcounty = jcountys.getJSONObject(keyCounty);
								String countyname = jcounty.getString("name");
								
								command = "INSERT OR IGNORE INTO COUNTYS(ID, COUNTRY, NAME, SERVICE) VALUES(?, ?, ?, "+service+")";
								db.execSQL(command, new Object[]{keyCounty, key, countyname});
								
								jcity = jcounty.getJSONObject("city");
								Iterator<?> keycity;
								keycity = jcity.keys();
								while(keycity.hasNext()) {
									String keyCity = (String)keycity.next();
									String cityall = jcity.getString(keyCity);
									
									// City entries look like "Name (count)"
									String count = cityall.substring(cityall.indexOf('(') + 1, cityall.length() - 1);
									cityall = cityall.substring(0, cityall.indexOf('(') - 1);
									
									command = "INSERT OR IGNORE INTO CITYS(ID, COUNTY, NAME, COUNT, SERVICE) VALUES(?, ?, ?, ?, "+service+")";
									db.execSQL(command, new Object[]{keyCity, keyCounty, cityall, count});
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Builds the three-level tree used for address pickers, sorted by name at each level. Two
	 * fixed entries with ids -2 and -1, named by Localizer strings 67 and 68, always come first.
	 * Each country's county list starts with a "-" entry of id -1, and each county's city list
	 * does too. Counties are queried once per country and cities once per county.
	 */
	public ArrayList<AddrCountry> getCountrysFromDB(String lang, int service){
		Localizer loc = new Localizer(mContext, lang);
		DatabaseHelper dbhelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor dbResult;
		//Countrys
		ArrayList<AddrCountry> countrys = new ArrayList<AddrCountry>();
		
		AddrCountry countryAround = new AddrCountry();
		countryAround.name = loc.getLocString(67);
		countryAround.id = -2;
		countrys.add(countryAround);
		
		AddrCountry countryPrep = new AddrCountry();
		countryPrep.name = loc.getLocString(68);
		countryPrep.id = -1;
		countrys.add(countryPrep);
		
		// If a query throws, the list built so far is returned; countries already added keep their
		// full subtrees.
		try{
			dbResult = db.rawQuery("SELECT ID, NAME FROM COUNTRYS WHERE SERVICE="+service+" ORDER BY NAME", null);
			while (dbResult.moveToNext()){
				AddrCountry country = new AddrCountry();
				country.id = dbResult.getInt(0);
				country.name = dbResult.getString(1);
				AddrCounty countyPrep = new AddrCounty();
				countyPrep.name = "-";
				countyPrep.id = -1;
				country.countys.add(countyPrep);
				
				Cursor dbCountyResult;
				dbCountyResult = db.rawQuery("SELECT ID, NAME FROM COUNTYS WHERE (SERVICE="+service+") AND (COUNTRY="+country.id+") ORDER BY NAME", null);
				while (dbCountyResult.moveToNext()){
					AddrCounty county = new AddrCounty();
					county.id = dbCountyResult.getInt(0);
					county.name = dbCountyResult.getString(1);
					AddrCity cityPrep = new AddrCity();
					cityPrep.name = "-";
					cityPrep.id = -1;
					county.citys.add(cityPrep);
					
					Cursor dbCityResult;
					dbCityResult = db.rawQuery("SELECT ID, NAME FROM CITYS WHERE (SERVICE="+service+") AND (COUNTY="+county.id+") ORDER BY NAME", null);
					while (dbCityResult.moveToNext()){
						AddrCity city = new AddrCity();
						city.id = dbCityResult.getInt(0);
						city.name = dbCityResult.getString(1);
						county.citys.add(city);
					}
					dbCityResult.close();
					
					country.countys.add(county);
				}
				dbCountyResult.close();
				
				countrys.add(country);
			}
			dbResult.close();
			
		}catch (Exception e) {e.printStackTrace();}
		
		db.close();
		return countrys;
	}
	
	/**
	 * Writes one ADVERTISERS row per array element with INSERT OR REPLACE keyed by id. It also
	 * rebuilds that advertiser's COWORKERPIDS rows. Each element has its own try, so an element
	 * missing a required key is skipped and the rest are stored.
	 */
	public void AdvlistJSONToDB(JSONArray jsona){
		
		long startnow = SystemClock.uptimeMillis();
		
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		
		Log.d("MYTAG","AdvlistJSONToDB size:"+jsona.length());
		
		try{

			for (int i=0;i<jsona.length();i++) {
				try {
					JSONObject jsond = jsona.getJSONObject(i);
					
					JSONArray jloc = jsond.getJSONArray("adv_location");
					JSONArray availablej = jsond.getJSONArray("available");
					JSONArray pidj = jsond.getJSONArray("pid");
					
					// Address levels default to -1 and are filled in order: [36, 5] gives country
					// 36, county 5, city -1, and a missing "address" key leaves all three at -1.
					int country=-1, county=-1, city=-1;
					if(jsond.has("address")){
						JSONArray addrarray = jsond.getJSONArray("address");
						if(addrarray.length()>0){
							country = addrarray.getInt(0);
							if(addrarray.length()>1){
								county = addrarray.getInt(1);
								if(addrarray.length()>2){
									city = addrarray.getInt(2);
								}
							}
						}
					}
					
					int uid = jsond.getInt("id");
					int hasCoworkers = 0;
					// Earlier pid rows for this advertiser are deleted before new ones go in, so a
					// repeated id in the array does not pile up duplicates.
					db.execSQL("DELETE FROM COWORKERPIDS WHERE ID="+uid);
					if(pidj.length()>0){
						// An empty first pid counts as no coworkers: ["17", "23"] inserts two rows
						// and sets HASCOWORKERS to 1, while [""] inserts nothing and leaves it 0.
						if(pidj.getString(0).length()>0){
							for (int j=0;j<pidj.length();j++) {
								String pid = pidj.getString(j);
								db.execSQL("INSERT INTO COWORKERPIDS (ID, PID) VALUES(?, ?);", new Object[]{String.valueOf(uid), pid});
							}
							hasCoworkers = 1;
						}
					}
					
					Double glat = jloc.getDouble(0);
					Double glong = jloc.getDouble(1);
					LatLng loc = new LatLng(glat,glong);
					// Advertisers without a location are hidden
					int visible = 1;
					// Only a location of exactly 0,0 marks the row hidden. The row is still
					// stored, and only the favorites search filters on VISIBLE.
					if((glat==0)&&(glong==0))
						visible = 0;
					
					String name = jsond.getString("name");
					// NFD splits accented letters into base letter plus combining mark, and the
					// replace removes the non-ASCII marks: "Éva" becomes "Eva". This reduced form
					// is stored in NORMNAME for searching; NAME keeps the name as given.
					String normname = Normalizer.normalize(name, Normalizer.Form.NFD);
					normname = normname.replaceAll("[^\\p{ASCII}]", "");
					
					String command = "INSERT OR REPLACE INTO ADVERTISERS "
							+ "(ID, NAME, GLAT, GLONG, SEX, AGE, PHONE, URL, AVAILABLE, ONLINEAPPOINTMENT, AVAILABLEFROM, AVAILABLETO, WEIGHT, HEIGHT, BREASTSIZE, PHYSIQUE, "
							+ "PORTRAIT, SERVICE, ADDRCOUNTRY, ADDRCOUNTY, ADDRCITY, HASCOWORKERS, VISIBLE, IMGURL, NORMNAME) "
							+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					// Every value is passed as a string in the same order as the column list.
					// Booleans become "1" or "0", and the coordinates come from the LatLng built
					// above.
					Object[] args = new Object[]{
							String.valueOf(uid), name, String.valueOf(loc.latitude), String.valueOf(loc.longitude),
							String.valueOf(jsond.getInt("sex")), String.valueOf(jsond.getInt("age")), jsond.getString("phone"), jsond.getString("url"),
							String.valueOf(jsond.getBoolean("nowavailable")?1:0), String.valueOf(jsond.getInt("online_appointment")),
							String.valueOf(availablej.getInt(0)), String.valueOf(availablej.getInt(1)), String.valueOf(jsond.getInt("weight")),
							String.valueOf(jsond.getInt("height")), String.valueOf(jsond.getInt("breastsize")), String.valueOf(jsond.getInt("physique")),
							String.valueOf(jsond.getBoolean("has_portrait")?1:0), String.valueOf(jsond.getInt("service")),
							String.valueOf(country), String.valueOf(county), String.valueOf(city), String.valueOf(hasCoworkers),
							String.valueOf(visible), jsond.getString("pic"), normname};
					db.execSQL(command, args);

				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
		
		long endnow = SystemClock.uptimeMillis();
		Log.d("MYTAG", "AdvlistJSONToDB: " + (endnow - startnow) + " ms");
	}
	
	
	/**
	 * -3.5 gives 3.5. -0.0 is returned as -0.0 because it is not less than 0.0, and NaN is
	 * returned unchanged.
	 */
	public double absDouble(double number) {
	    if (number < 0.0) {
	        number = number * -1.0;
	    }
	    return number;
	}
	
	/**
	 * Stores coworker entries keyed by pid. INSERT OR REPLACE means a repeated pid keeps the last
	 * name and url. The pid is quoted as a literal, while name and url are escaped with
	 * sqlEscapeString. A bad element is skipped without stopping the loop.
	 */
	public void coworkersJSONToDB(JSONArray jsona){
		
		JSONObject jsono;
		
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try{
			for (int i=0;i<jsona.length();i++) {
				try {
					jsono = jsona.getJSONObject(i);
					int pid = jsono.getInt("pid");
					String pname = jsono.getString("pname");
					String purl = jsono.getString("purl");
					String command = "INSERT OR REPLACE INTO COWORKERS "
							+ "(PID, PNAME, PURL) "
							+ "VALUES('"+pid+"', "+DatabaseUtils.sqlEscapeString(pname)+", "+DatabaseUtils.sqlEscapeString(purl)+")";
					db.execSQL(command);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Turns a searchData into one SELECT over ADVERTISERS left-joined with FAVORITES. Numeric
	 * filters count as set only when above -1. The clause opens with "( 1", so each filter can
	 * append " AND (...)": service 2 with ageFrom 20 gives "( 1 AND (SERVICE=2) AND (AGE>=20) )".
	 * An empty search gives "( 1 )", which matches every row.
	 */
	public ArrayList<advertiserData> DBToAdvlist(searchData sdata){
		
		long startnow = SystemClock.uptimeMillis();
		
		ArrayList<advertiserData> datas = new ArrayList<advertiserData>();

		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor dbResult;
		
		String squery = "( 1";
		if(sdata.service>-1){
			squery+= " AND (SERVICE="+sdata.service+")";
		}
		if(sdata.sex>-1){
			// SCOUPLE selects advertisers that have coworkers instead of matching the SEX
			// column.
			if(sdata.sex==DataStructures.SCOUPLE)
				squery+= " AND (HASCOWORKERS=1)";
			else
				squery+= " AND (SEX="+sdata.sex+")";
		}
		if(sdata.physique>-1){
			squery+= " AND (PHYSIQUE="+sdata.physique+")";
		}
		// County applies only when a country is set, and city only when a county is set; a city
		// filter alone is ignored.
		if(sdata.country>-1){
			squery+= " AND (ADDRCOUNTRY="+sdata.country+")";
			if(sdata.county>-1){
				squery+= " AND (ADDRCOUNTY="+sdata.county+")";
				if(sdata.city>-1){
					squery+= " AND (ADDRCITY="+sdata.city+")";
				}
			}
		}
		if(sdata.onlineAppoint){
			squery += " AND (ONLINEAPPOINTMENT=1)";
		}
		if(sdata.hasPortrait){
			squery += " AND (PORTRAIT=1)";
		}
		if(sdata.nowavailable){
			squery += " AND (AVAILABLE=1)";
		}
		if(sdata.searchFavorite){
			// Non-favorites carry NULL in FAVORITES.ID from the left join, and NULL!=0 is not
			// true, so only favorites pass. Hidden rows are dropped in this mode only.
			squery += " AND (FAVORITES.ID!=0) AND (VISIBLE=1)";
		}
		
		if(sdata.ageFrom>-1){
			squery+= " AND (AGE>="+sdata.ageFrom+")";
		}
		if(sdata.ageTo>-1){
			squery+= " AND (AGE<="+sdata.ageTo+")";
		}
		
		if(sdata.weightFrom>-1){
			squery+= " AND (WEIGHT>="+sdata.weightFrom+")";
		}
		if(sdata.weightTo>-1){
			squery+= " AND (WEIGHT<="+sdata.weightTo+")";
		}
		
		if(sdata.heightFrom>-1){
			squery+= " AND (HEIGHT>="+sdata.heightFrom+")";
		}
		if(sdata.heightTo>-1){
			squery+= " AND (HEIGHT<="+sdata.heightTo+")";
		}
		
		if(sdata.breastsizeFrom>-1){
			squery+= " AND (BREASTSIZE>="+sdata.breastsizeFrom+")";
		}
		if(sdata.breastsizeTo>-1){
			squery+= " AND (BREASTSIZE<="+sdata.breastsizeTo+")";
		}
		
		// The search text is reduced the same way as NORMNAME when stored, so "Éva" matches "Eva".
		// The phone is compared with the raw text, since digits are unchanged. search must not be
		// null.
		if(sdata.search.length() > 0){
			String normname = Normalizer.normalize(sdata.search, Normalizer.Form.NFD);
			normname = normname.replaceAll("[^\\p{ASCII}]", "");
			squery+= " AND ( (NORMNAME like "+DatabaseUtils.sqlEscapeString("%"+normname+"%")+") OR (PHONE like "+DatabaseUtils.sqlEscapeString("%"+sdata.search+"%")+") )";
		}
		squery+= " )";
		
		String sdistance = "";
		String sorder = " ORDER BY ADVERTISERS.ID";
		// The score is Δlon²·cos²(lat) + Δlat² in degrees, with no square root, so it is only good
		// for ordering. At latitude 60 the factor is 0.25, so one degree east counts like half a
		// degree north. The real metre distance is computed per row further down.
		if(sdata.location!=null){
			// Squared equirectangular distance, longitude scaled by cos^2(latitude)
			double fudge = Math.pow(Math.cos(Math.toRadians(sdata.location.latitude)),2.0);
			sdistance = ", (((GLONG-("+sdata.location.longitude+"))*(GLONG-("+sdata.location.longitude+"))*"+fudge+")+(GLAT-("+sdata.location.latitude+"))*(GLAT-("+sdata.location.latitude+"))) AS DISTANCE";
			sorder = " ORDER BY DISTANCE";
		}
		// Pages hold 100 rows: page 1 gives LIMIT 0, 100 and page 3 gives LIMIT 200, 100. Without
		// withLocation all matches are returned.
		if(sdata.withLocation){
			int loffset = (sdata.page-1)*100;
			sorder += " LIMIT "+loffset+", 100";
		}
		
		dbResult = db.rawQuery("SELECT ADVERTISERS.ID, NAME, GLAT, GLONG, SEX, AGE, PHONE, URL, "
				+ "AVAILABLE, ONLINEAPPOINTMENT, AVAILABLEFROM, AVAILABLETO, WEIGHT, HEIGHT, BREASTSIZE, PHYSIQUE, PORTRAIT, SERVICE, ADDRCOUNTRY, ADDRCOUNTY, ADDRCITY, "
				+ "HASCOWORKERS, FAVORITES.ID, VISIBLE, IMGURL"+sdistance+" "
				+ "FROM ADVERTISERS "
				+ "LEFT JOIN FAVORITES ON ADVERTISERS.ID=FAVORITES.ID "
				+ " WHERE "+squery+sorder, null);
		while (dbResult.moveToNext()){
			advertiserData data = new advertiserData();
			// Indices follow the SELECT column order. The DISTANCE column, when present, sits
			// after index 24 and is not read back.
			data.id = dbResult.getInt(0);
			data.name = dbResult.getString(1);
			data.location = new LatLng(dbResult.getDouble(2),dbResult.getDouble(3));
			data.sex = dbResult.getInt(4);
			data.age = dbResult.getInt(5);
			data.phone = dbResult.getString(6);
			data.url = dbResult.getString(7);
			data.nowavailable = dbResult.getInt(8)==1;
			data.onlineAppoint = dbResult.getInt(9)==1;
			data.availableFrom = dbResult.getInt(10);
			data.availableTo = dbResult.getInt(11);
			data.weight = dbResult.getInt(12);
			data.height = dbResult.getInt(13);
			data.breastSize = dbResult.getInt(14);
			data.physique = dbResult.getInt(15);
			data.hasPortrait = dbResult.getInt(16)==1;
			data.service = dbResult.getInt(17);
			data.country = dbResult.getInt(18);
			data.county = dbResult.getInt(19);
			data.city = dbResult.getInt(20);
			data.hasCoworkers = dbResult.getInt(21)==1;
			
			// A row with no FAVORITES match has NULL here, which the SQLite cursor reads as 0,
			// giving favorite = false.
			data.favorite = dbResult.getInt(22)!=0;
			data.visible = dbResult.getInt(23)==1;
			data.imgUrl = dbResult.getString(24);
			
			if(sdata.location!=null){
				// Metres from the search location to this advertiser, rounded by calcdDistance.
				data.distance = calcdDistance(sdata.location, data.location);
			}
			datas.add(data);
		}
		dbResult.close();
		db.close();
		
		long endnow = SystemClock.uptimeMillis();
		Log.d("MYTAG", "DBToAdvlist: " + (endnow - startnow) + " ms");

		return datas;
	}
	
	/**
	 * Reads one advertiser with the same columns and mapping as DBToAdvlist. It returns null when
	 * the id is not cached.
	 */
	public advertiserData DBToAdvertiser(int advId){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		final SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor dbResult;
		advertiserData data = null;
		dbResult = db.rawQuery("SELECT ADVERTISERS.ID, NAME, GLAT, GLONG, SEX, AGE, PHONE, URL, "
				+ "AVAILABLE, ONLINEAPPOINTMENT, AVAILABLEFROM, AVAILABLETO, WEIGHT, HEIGHT, BREASTSIZE, PHYSIQUE, PORTRAIT, SERVICE, ADDRCOUNTRY, ADDRCOUNTY, ADDRCITY, "
				+ "HASCOWORKERS, FAVORITES.ID, VISIBLE, IMGURL "
				+ "FROM ADVERTISERS "
				+ "LEFT JOIN FAVORITES ON ADVERTISERS.ID=FAVORITES.ID "
				+ " WHERE ADVERTISERS.ID="+advId, null);
		if (dbResult.moveToNext()){
			data = new advertiserData();
			data.id = dbResult.getInt(0);
			data.name = dbResult.getString(1);
			data.location = new LatLng(dbResult.getDouble(2),dbResult.getDouble(3));
			data.sex = dbResult.getInt(4);
			data.age = dbResult.getInt(5);
			data.phone = dbResult.getString(6);
			data.url = dbResult.getString(7);
			data.nowavailable = dbResult.getInt(8)==1;
			data.onlineAppoint = dbResult.getInt(9)==1;
			data.availableFrom = dbResult.getInt(10);
			data.availableTo = dbResult.getInt(11);
			data.weight = dbResult.getInt(12);
			data.height = dbResult.getInt(13);
			data.breastSize = dbResult.getInt(14);
			data.physique = dbResult.getInt(15);
			data.hasPortrait = dbResult.getInt(16)==1;
			data.service = dbResult.getInt(17);
			data.country = dbResult.getInt(18);
			data.county = dbResult.getInt(19);
			data.city = dbResult.getInt(20);
			data.hasCoworkers = dbResult.getInt(21)==1;
			
			data.favorite = dbResult.getInt(22)!=0;
			data.visible = dbResult.getInt(23)==1;
			data.imgUrl = dbResult.getString(24);
		}
		dbResult.close();
		db.close();
		
		return data;
	}
	
	
	
	
	/**
	 * Adds favid to the local favorites unless it is 0, and INSERT OR IGNORE makes a repeat add a
	 * no-op. With a session, it then posts the whole local list to addfav.php, so the server
	 * receives every favorite, not only the new one. The server reply is parsed into a local
	 * responseData.
	 */
	public boolean userSetFav(int favid){
		
		//Save to the database
		if(favid!=0){
			DatabaseHelper helper = new DatabaseHelper(mContext);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("INSERT OR IGNORE INTO FAVORITES (ID) VALUES("+favid+")");
			} finally {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
			db.close();
		}
		
		if(sessId.length()>0){
			JSONObject jdata = new JSONObject();
			StringEntity entity = null;
			try {
				jdata.put("ids", getFavsFromDB().toJSONArray());
				jdata.put("session_id", sessId);
				jdata.put("user_lang", lang);
				jdata.put("appname", appName);
				entity = new StringEntity(jdata.toString(),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			AQuery aq = new AQuery(mContext);
			String url = mContext.getResources().getString(R.string.serverUrl);
			url += "addfav.php";
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.param("%entity", entity);
			cb.header("User-Agent", "Lusteria");
			cb.url(url).type(JSONObject.class);
			aq.sync(cb);
			JSONObject json = cb.getResult();
			
			responseData resp = new responseData();
			if(json!=null){
				try {
					resp.alertMessage = json.getString("alert_message");
					resp.status = json.getString("status");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{//We haven't data :(
				resp.netError = true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes the id locally first, then, with a session, posts only that single id to delfav.php.
	 * Deleting an id that is not stored changes nothing locally but is still sent.
	 */
	public boolean userDelFav(int favid){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM FAVORITES WHERE ID="+favid);
		} finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
		
		if(sessId.length()>0){
			JSONObject jdata = new JSONObject();
			StringEntity entity = null;
			try {
				favData favids = new favData();
				favids.ids.add(favid);
				jdata.put("ids", favids.toJSONArray());
				jdata.put("session_id", sessId);
				jdata.put("user_lang", lang);
				jdata.put("appname", appName);
				entity = new StringEntity(jdata.toString(),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			AQuery aq = new AQuery(mContext);
			String url = mContext.getResources().getString(R.string.serverUrl);
			url += "delfav.php";
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.param("%entity", entity);
			cb.header("User-Agent", "Lusteria");
			cb.url(url).type(JSONObject.class);
			aq.sync(cb);
			JSONObject json = cb.getResult();
			
			responseData resp = new responseData();
			if(json!=null){
				try {
					resp.alertMessage = json.getString("alert_message");
					resp.status = json.getString("status");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{//We haven't data :(
				resp.netError = true;
			}
		}
		return false;
	}
	
	/**
	 * Returns every stored favorite id, or an empty list when the query fails.
	 */
	public favData getFavsFromDB(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getReadableDatabase();
		favData favids = new favData();
		try{
			Cursor dbResult = db.rawQuery("SELECT ID FROM FAVORITES", null);
			while (dbResult.moveToNext()){
				favids.ids.add(dbResult.getInt(0));
			}
			dbResult.close();
		}catch (Exception e) {e.printStackTrace();}
		db.close();
		return favids;
	}
	
	/**
	 * Replaces the local favorites with the server's list. Clearing happens only after the "ids"
	 * array has been read, so a failed request or a reply without ids keeps the local list.
	 * Clearing and refilling are two separate transactions.
	 */
	public void userGetFavs(){
		Log.d("MYTAG", "GETFAVS");
		JSONObject jdata = new JSONObject();
		StringEntity entity = null;
		try {
			jdata.put("session_id", sessId);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			entity = new StringEntity(jdata.toString(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "listfav.php";
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(JSONObject.class);
		aq.sync(cb);
		JSONObject json = cb.getResult();
		Log.d("MYTAG","FAVS:"+json);
		
		if(json!=null){
			try {
				favData resp = new favData();
				JSONArray jarray = json.getJSONArray("ids");
				resp.fromJSONArray(jarray);
				
				clearFavsFromDB();
				setFavsToDB(resp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds ids without clearing first; ids already stored are ignored.
	 */
	public void setFavsToDB(favData favids){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for(int i=0;i<favids.ids.size();i++){
				db.execSQL("INSERT OR IGNORE INTO FAVORITES (ID) VALUES("+favids.ids.get(i)+")");
			}
		} finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	public void clearFavsFromDB(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM FAVORITES");
		} finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Returns true only when the HTTP status is 200; the reply body is not read. If the body
	 * cannot be built, it returns false without sending. sessId is left unchanged.
	 */
	public boolean userLogout(){
		JSONObject jdata = new JSONObject();
		StringEntity entity;
		try {
			if(sessId.length()!=0)
				jdata.put("session_id", sessId);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			entity = new StringEntity(jdata.toString(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "logout.php";
		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(String.class);
		aq.sync(cb);
		int code = cb.getStatus().getCode();
		if(code==200)
			return true;
		return false;
	}
	
	/**
	 * UPDATE only changes rows that exist, so this stamps nothing when LASTSYNC is empty. The
	 * stored value is a UTC 'YYYY-MM-DD HH:MM:SS' text.
	 */
	public void syncTimeToDB(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String command = "UPDATE LASTSYNC SET TIME=datetime('now')";
			db.execSQL(command);
		} finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * True when the stored time is more than a day old; an empty LASTSYNC gives false.
	 */
	public boolean checkSyncTime(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String command = "SELECT TIME FROM LASTSYNC WHERE TIME<datetime('now', '-1 DAY')";
		Cursor dbResult = db.rawQuery(command, null);
		boolean syncNeaded = dbResult.moveToNext();

		dbResult.close();
		db.close();
		
		return syncNeaded;
	}
	
	/**
	 * The 0 written here, whether kept as a number or as text, sorts below any datetime string.
	 * checkSyncTime then reports that a sync is needed.
	 */
	public void resetSyncTime(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			String command = "UPDATE LASTSYNC SET TIME=0";
			db.execSQL(command);
		} finally {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Returns the distance between the two points in metres from Location.distanceTo, rounded to
	 * the nearest int.
	 */
	public int calcdDistance(LatLng home, LatLng point){
		Location locationA = new Location("point A");
		locationA.setLatitude(home.latitude);
		locationA.setLongitude(home.longitude);
		Location locationB = new Location("point B");
		locationB.setLatitude(point.latitude);
		locationB.setLongitude(point.longitude);
		float distance = locationA.distanceTo(locationB);
		return Math.round(distance);
	}

	
	/**
	 * Builds one group per coworker entry linked to userid. The partner is another advertiser
	 * sharing the same pid. For example, with COWORKERPIDS rows (5,17) and (8,17), user 5 gets the
	 * group for pid 17 with advertiser 8 as partner. If no other advertiser shares the pid, the
	 * partner stays null.
	 */
	public ArrayList<CoworkersGroup> getCoworkers(int userid){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor dbResult = db.rawQuery("SELECT PID FROM COWORKERPIDS WHERE ID="+userid, null);
		ArrayList<CoworkersGroup> cogroup = new ArrayList<CoworkersGroup>();
		while (dbResult.moveToNext()){
			int pid = dbResult.getInt(0);
			Cursor dbResult2 = db.rawQuery("SELECT PNAME, PURL FROM COWORKERS WHERE PID="+pid, null);
			while (dbResult2.moveToNext()){
				CoworkersGroup group = new CoworkersGroup();
				group.pid = pid;
				group.name = dbResult2.getString(0);
				group.url = dbResult2.getString(1);
				
				// Without ORDER BY, the partner is whichever other row SQLite returns first when
				// several share the pid.
				Cursor dbResult3 = db.rawQuery("SELECT ID FROM COWORKERPIDS WHERE ((PID="+pid+") AND (NOT ID="+userid+"))", null);
				if(dbResult3.moveToNext()){
					int partnerId = dbResult3.getInt(0);
					// DBToAdvertiser opens and closes its own database while these cursors are
					// still open.
					group.partner = DBToAdvertiser(partnerId);
				}else
					Log.d("NOTFOUND","PID:"+pid);
				dbResult3.close();
				
				cogroup.add(group);
			}
			dbResult2.close();
		}
		dbResult.close();
		db.close();
		return cogroup;
	}

	/**
	 * Leaves COUNTRYS, CONTACTPAGE, FAVORITES and LASTSYNC alone. Cached profile pages are kept
	 * but flagged, so getAdvProfile fetches them again on next use.
	 */
	public void deleteAdvCache(){
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("DELETE FROM ADVERTISERS");
		db.execSQL("DELETE FROM COUNTYS");
		db.execSQL("DELETE FROM CITYS");
		db.execSQL("DELETE FROM COWORKERPIDS");
		db.execSQL("DELETE FROM COWORKERS");
		db.execSQL("UPDATE PROFILEHTML SET REFRESH=1");
		db.execSQL("UPDATE CPROFILEHTML SET REFRESH=1");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Reads a profile from PROFILEHTML and PROFILEIMG, or from the C-prefixed tables when isCouple
	 * is set. A cached row with REFRESH 0 is returned without any request. Otherwise it posts to
	 * advprofile.php, sending profileid or coprofileid to match. On success it stores the HTML
	 * with REFRESH 0 and replaces the image list. When the fetch fails, the cached HTML and
	 * images, if any, are returned and loadError keeps the value profileData gave it.
	 */
	public profileData getAdvProfile(int pid, boolean isCouple){
		profileData resp = new profileData();
		String tablePrefix = "";
		if(isCouple)tablePrefix = "C";
		
		DatabaseHelper helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor dbResult;
		dbResult = db.rawQuery("SELECT REFRESH, HTML FROM "+tablePrefix+"PROFILEHTML WHERE PID="+pid, null);
		if(dbResult.moveToNext()){
			boolean needRefresh = false;
			if(dbResult.getInt(0)==1) needRefresh = true;
			resp.html = dbResult.getString(1);
			dbResult.close();
			
			Cursor dbResult2;
			dbResult2 = db.rawQuery("SELECT IMGURL FROM "+tablePrefix+"PROFILEIMG WHERE PID="+pid, null);
			while(dbResult2.moveToNext()){
				resp.imgUrls.add(dbResult2.getString(0));
			}
			dbResult2.close();
			
			if(!needRefresh){
				db.close();
				resp.loadError = false;
				return resp;
			}
		} else {
			dbResult.close();
		}
		
		JSONObject jdata = new JSONObject();
		StringEntity entity = null;
		try {
			if(sessId.length()!=0)
				jdata.put("session_id", sessId);
			jdata.put("user_lang", lang);
			jdata.put("appname", appName);
			if(isCouple)
				jdata.put("coprofileid", pid);
			else
				jdata.put("profileid", pid);
			entity = new StringEntity(jdata.toString(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AQuery aq = new AQuery(mContext);
		String url = mContext.getResources().getString(R.string.serverUrl);
		url += "advprofile.php";
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.param("%entity", entity);
		cb.header("User-Agent", "Lusteria");
		cb.url(url).type(JSONObject.class);
		aq.sync(cb);
		JSONObject json = cb.getResult();
		
		// All writes below share one transaction, which is marked successful only after the whole
		// reply has been read. A reply missing "images" therefore rolls back the new HTML as well.
		db = helper.getWritableDatabase();
		db.beginTransaction();
		
		if(json!=null){
			try {
				resp.html = json.getString("html");
				String command = "INSERT OR REPLACE INTO "+tablePrefix+"PROFILEHTML (PID, HTML, REFRESH) VALUES("+pid+", "+DatabaseUtils.sqlEscapeString(resp.html)+", 0)";
				db.execSQL(command);
				
				JSONArray jsona = json.getJSONArray("images");
				db.execSQL("DELETE FROM "+tablePrefix+"PROFILEIMG WHERE PID="+pid);
				// The cached URLs read earlier are dropped, so the response lists only the images
				// from the reply.
				resp.imgUrls.clear();
				for (int i=0;i<jsona.length();i++) {
					String imgurl = jsona.getString(i);
					resp.imgUrls.add(imgurl);
					command = "INSERT INTO "+tablePrefix+"PROFILEIMG (PID, IMGURL) VALUES("+pid+", "+DatabaseUtils.sqlEscapeString(imgurl)+")";
					db.execSQL(command);
				}
				resp.loadError = false;
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		db.endTransaction();
		db.close();
		
		return resp;
	}
}
