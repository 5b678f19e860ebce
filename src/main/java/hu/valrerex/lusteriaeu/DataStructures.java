/*
 * Plain data holders and integer codes passed between the app's network, database and screen code.
 * The sex and service constants are the values stored in the int fields of the search and
 * advertiser records. Addresses nest as country, county and city lists. Favourites are a list of
 * ids that converts to and from a JSON array.
 */
package hu.valrerex.lusteriaeu;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;

public class DataStructures {
	/*
	 * Common structures
	 */
	
	public static final int SFEMALE=0;
	/**
	 * Sex codes, matched against the int sex fields below; searchData defaults to SFEMALE.
	 */
	public static final int SMALE=1;
	public static final int STRANS=2;
	public static final int SCOUPLE=3;
	
	/**
	 * Service codes, compared with the int service fields; SMASSAGE has the same value as STRANS
	 * but belongs to a different field.
	 */
	public static final int SMASSAGE=2;
	
	public static final int SPARTNER=1;
	
	public static class responseData {
		String status = "";
		String alertMessage = "";
		String sessionId = "";
		boolean netError = false;
	}
	
	public static class CoworkersGroup {
		advertiserData partner;
		int pid = 0;
		String name = "";
		String url = "";
	}
	
	public static class profileData {
		String html = "";
		boolean loadError = true;
		ArrayList<String> imgUrls = new ArrayList<String>();
	}

	public static class loginData {
		String username = "";
		String email = "";
		String password = "";
	}
	
	public static class searchData {
		/**
		 * A value of -1 in any of these filter fields means the filter is unset.
		 */
		int country = -1;
		int county = -1;
		int city = -1;
		int service = -1;
		int sex = SFEMALE;
		boolean nowavailable = false;
		boolean onlineAppoint = false;
		boolean withCorners = false;
		boolean withLocation = false;
		LatLng cornerA;
		LatLng cornerB;
		LatLng location;
		String search = "";
		int page = 0;
		int physique = -1;
		int weightFrom = -1;
		int weightTo = -1;
		int heightFrom = -1;
		int heightTo = -1;
		int breastsizeFrom = -1;
		int breastsizeTo = -1;
		int ageFrom = -1;		
		int ageTo = -1;
		boolean hasPortrait = false;
		boolean searchFavorite = false;
		
		
		/**
		 * Restores the filter defaults, except that service becomes SPARTNER rather than its
		 * initial -1. The cornerA, cornerB and location points are left as they were, but they are
		 * switched off through withCorners and withLocation.
		 */
		public void reset() {
			service = SPARTNER;
			sex = SFEMALE;
			nowavailable = false;
			onlineAppoint = false;
			withCorners = false;
			withLocation = false;
			search = "";
			page = 0;
			physique = -1;
			weightFrom = -1;
			weightTo = -1;
			heightFrom = -1;
			heightTo = -1;
			breastsizeFrom = -1;
			breastsizeTo = -1;
			ageFrom = -1;		
			ageTo = -1;
			hasPortrait = false;
			country = -1;
			county = -1;
			city = -1;
			searchFavorite = false;
		}
	}
	
	public static class advertiserData {
		int id = 0;
		String name = "";
		int sex=0;
		int age=0;
		String phone = "";
		String url = "";
		boolean nowavailable = false;
		boolean onlineAppoint = false;
		int distance = 0;
		boolean selected = false;
		int weight = 0;
		int height = 0;
		int breastSize = 0;
		int physique = 0;
		boolean hasPortrait = false;
		int availableFrom = 0;
		int availableTo = 0;
		int service = 0;
		int country = -1;
		int county = -1;
		int city = -1;
		LatLng location;
		boolean hasCoworkers = false;
		boolean favorite = false;
		boolean visible = true;
		String imgUrl="";
	}
	
	public static class advertisersData {
		boolean netError = false;
		ArrayList<advertiserData> list = new ArrayList<advertiserData>();
		ArrayList<AddrCountry> countrys = new ArrayList<AddrCountry>();
		
		/**
		 * Package-private, so only classes in this package can build a result set.
		 */
		advertisersData() {}
	}
	
	/*
	 * DB
	 */
	
	public static class AddrCity {
		int id;
		String name;
	}

	public static class AddrCounty {
		int id;
		String name;
		ArrayList<AddrCity> citys = new ArrayList<AddrCity>();
	}
	
	public static class AddrCountry {
		int id;
		String name;
		ArrayList<AddrCounty> countys = new ArrayList<AddrCounty>();
	}
	
	public static class favData {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		/**
		 * Copies the ids in list order; an empty list gives an empty array.
		 */
		public JSONArray toJSONArray() {
			JSONArray jfavs = new JSONArray();
			
			for (int i=0;i<ids.size();i++) {
				jfavs.put(ids.get(i));
			}
			
			return jfavs;
		}
		
		/**
		 * Clears the current ids first, so the array replaces them rather than merging with them.
		 */
		public void fromJSONArray(JSONArray jarray) {
			ids.clear();
			
			try {
				for (int i=0;i<jarray.length();i++) {
					int aid = jarray.getInt(i);
					ids.add(aid); 
				}
			} catch ( Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}


}
