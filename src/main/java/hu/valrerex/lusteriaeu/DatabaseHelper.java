/*
 * Creates and versions the app's local SQLite cache of advertisers, address lists, coworker links,
 * profile pages and favourites. SQLiteOpenHelper calls onConfigure, then onCreate on a new
 * database or onUpgrade when the stored version is lower than DBVersion. An upgrade drops and
 * rebuilds most tables, but FAVORITES and COUNTRYS survive.
 */
package hu.valrerex.lusteriaeu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes existing installs run onUpgrade the next time the database is
	 * opened.
	 */
	static int DBVersion = 8;
	Context mContext;

	private static final String DB_NAME="lusteriaeu";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DBVersion);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// GLAT and GLONG hold coordinates as integers, and NORMNAME stores a second form of the
		// name next to NAME.
		db.execSQL("CREATE TABLE IF NOT EXISTS ADVERTISERS (ID INTEGER PRIMARY KEY, NAME VARCHAR, " +
				"GLAT INTEGER, GLONG INTEGER, " +
				"SEX INTEGER, " +
				"AGE INTEGER, " +
				"PHONE VARCHAR, " +
				"URL VARCHAR, " +
				"AVAILABLE BOOLEAN, " +
				"ONLINEAPPOINTMENT BOOLEAN, " +
				"AVAILABLEFROM INTEGER, " +
				"AVAILABLETO INTEGER, " +
				"WEIGHT INTEGER, " +
				"HEIGHT INTEGER, " +
				"BREASTSIZE INTEGER, " +
				"PHYSIQUE INTEGER, " +
				"PORTRAIT BOOLEAN, " +
				"SERVICE INTEGER, " +
				"ADDRCOUNTRY INTEGER, " +
				"ADDRCOUNTY INTEGER, " +
				"ADDRCITY INTEGER, " +
				"HASCOWORKERS BOOLEAN, " +
				"VISIBLE BOOLEAN, " +
				"IMGURL VARCHAR, " +
				"NORMNAME VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS FAVORITES (ID INTEGER PRIMARY KEY)");
		// The composite key lets the same country id appear once per service.
		db.execSQL("CREATE TABLE IF NOT EXISTS COUNTRYS (ID INTEGER, SERVICE INTEGER, NAME VARCHAR, PRIMARY KEY(ID, SERVICE))");
		db.execSQL("CREATE TABLE IF NOT EXISTS COUNTYS (ID INTEGER, COUNTRY INTEGER, SERVICE INTEGER, NAME VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CITYS (ID INTEGER, COUNTY INTEGER, NAME VARCHAR, SERVICE INTEGER, COUNT INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS COWORKERPIDS (ID INTEGER, PID INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS COWORKERS (PID INTEGER PRIMARY KEY, PNAME VARCHAR, PURL VARCHAR)");
		// LASTSYNC keeps a single row, seeded with 0, so that a sync-time read always finds a
		// value.
		db.execSQL("CREATE TABLE IF NOT EXISTS LASTSYNC (TIME INTEGER)");
		db.execSQL("INSERT INTO LASTSYNC (TIME) VALUES(0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS PROFILEHTML (PID INTEGER PRIMARY KEY, HTML VARCHAR, REFRESH BOOLEAN)");
		db.execSQL("CREATE TABLE IF NOT EXISTS PROFILEIMG (PID INTEGER, IMGURL VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CPROFILEHTML (PID INTEGER PRIMARY KEY, HTML VARCHAR, REFRESH BOOLEAN)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CPROFILEIMG (PID INTEGER, IMGURL VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CONTACTPAGE (PID INTEGER, HTML VARCHAR)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// FAVORITES and COUNTRYS are not dropped; because onCreate uses IF NOT EXISTS, their rows
		// carry over the upgrade while every other table starts empty.
		db.execSQL("DROP TABLE IF EXISTS ADVERTISERS");
		db.execSQL("DROP TABLE IF EXISTS COUNTYS");
		db.execSQL("DROP TABLE IF EXISTS CITYS");
		db.execSQL("DROP TABLE IF EXISTS COWORKERPIDS");
		db.execSQL("DROP TABLE IF EXISTS COWORKERS");
		db.execSQL("DROP TABLE IF EXISTS LASTSYNC");
		db.execSQL("DROP TABLE IF EXISTS PROFILEHTML");
		db.execSQL("DROP TABLE IF EXISTS PROFILEIMG");
		db.execSQL("DROP TABLE IF EXISTS CPROFILEHTML");
		db.execSQL("DROP TABLE IF EXISTS CPROFILEIMG");
		db.execSQL("DROP TABLE IF EXISTS CONTACTPAGE");
		// Recreates the dropped tables and reinserts LASTSYNC's 0 row, so a full resync follows.
		onCreate(db);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// Turns on write-ahead logging each time a connection is configured, which lets reads run
		// alongside a write.
		setWriteAheadLoggingEnabled(true);
	}

}
