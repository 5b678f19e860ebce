/*
 * Resolves localized strings and string arrays. It builds a resource field name from a language
 * prefix plus a key, then looks that name up by reflection in the generated R classes.
 */
package hu.valrerex.lusteriaeu;

import android.content.Context;

import hu.valrerex.lusteriaeu2.R;

public class Localizer {
	
	Context mContext;
	String langtag;
	
	public Localizer(Context c, String lang)
	{
		mContext = c;
		langtag = lang;
	}
	
	public String getLocString(int id)
	{
		String resName;
		
		// Keys below 10 get a leading zero, except with the bare "lang" prefix. For example,
		// "lang2" with 7 gives "lang207", while "lang" with 7 gives "lang7".
		if(id<10 && !langtag.equals("lang"))
		{
			resName = langtag+"0"+String.valueOf(id);
		}
		else
		{
			resName = langtag+String.valueOf(id);
		}
		
		int resid;
		try {
			resid = R.string.class.getField(resName).getInt(null);
			return mContext.getResources().getString(resid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public String getLocString(String id)
	{
		String resName;
		
		resName = langtag+id;
		
		int resid;
		try {
			resid = R.string.class.getField(resName).getInt(null);
			return mContext.getResources().getString(resid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public void setLang(String lang)
	{
		langtag = lang;
	}
	
	public String getLang()
	{
		return langtag;
	}
	
	public String[] getLocStringArray(String id)
	{
		String resName = langtag+id;
		
		int resid;
		try {
			resid = R.array.class.getField(resName).getInt(null);
			return mContext.getResources().getStringArray(resid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
