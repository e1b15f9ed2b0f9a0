/*
 * Stores app settings in a private SharedPreferences file named "settings", with typed getters and
 * setters for int, boolean and String values and constant key names. The static fields hold
 * in-memory copies that other code reads and writes; only user_volume is loaded here, in the
 * constructor, defaulting to AudioDecoder.getSoundValue when nothing is stored. Setters save
 * through apply, which updates memory at once and writes to disk in the background.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {

    public static final String SETTINGS 		= "settings";
    public static final String REMOTE_IP 		= "remote_ip";
    public static final String USER_VOLUME 		= "user_volume";
    public static final String FIRST_RUN 		= "first_run";
    public static final String ENABLE_RESTRICTION = "enable_restriction";
	public static final String RATINGS_COUNT 		= "ratings_count";
	public static final String RATINGS_COUNT_VIEW 	= "ratings_count_repeat";
	public static final String SET_RATINGS 			= "set_ratings";
    public static final String APP_VERSION_LATEST 	= "app_version_latest";
    public static final String USER_SERVER_TYPE 	= "user_server_type";
    public static final String PURCHASES_BUY 		= "purchases_buy";
    public static final String ASK_RATING_COUNT_NUM = "ask_rating_count_num";
    public static final String ADS_TIME_RETRY 		= "ads_time_retry";
    public static final String VIEW_BUY 	        = "view_buy";
    public static final String VIEW_BUY_TIME 	    = "view_buy_time";

    public static boolean enableRestriction   	= false;
    public static boolean firstRun;
    public static String remote_ip;
    public static int user_volume             	= 0;
    public static int ratings_count           	= 0;
	public static int ratings_count_view      	= 0;
	public static boolean set_ratings         	= false;
    public static int appVersionLatest        	= 0;
    public static int paidVersion             	= 0;
    public static int user_server_type        	= 0;
    public static int ask_rating_count_num    	= 0;
    public static int timeAdsRetry            	= 0;
    public static boolean view_buy            	= false;
    public static int view_buy_time           	= 0;

    private final SharedPreferences sharedPreferences;

    public UserSettings(Context context)
    {
        sharedPreferences = context.getSharedPreferences(SETTINGS,Context.MODE_PRIVATE);
        // Loading on each construction overwrites the static user_volume with the stored value or
        // that default.
        user_volume = get(USER_VOLUME, AudioDecoder.getSoundValue(context));
    }

    public int get(String key, int defValue)
    {
        // Returns defValue when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return sharedPreferences.getInt(key, defValue);
    }

    public boolean get(String key, boolean defValue)
    {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public String get(String key, String defValue)
    {
        return sharedPreferences.getString(key, defValue);
    }


    public void set(String key, int val)
    {
        // Each setter opens its own editor, so every call is a separate write to the preferences
        // file.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,val);
        editor.apply();
    }

    public void set(String key, boolean val)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,val);
        editor.apply();
    }

    public void set(String key, String val)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,val);
        editor.apply();
    }
}
