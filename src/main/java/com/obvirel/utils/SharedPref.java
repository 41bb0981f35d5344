package com.obvirel.utils;

import android.content.Context;
import android.content.SharedPreferences;

// The app's settings: login of the web server, charge thresholds and the picked device.
public class SharedPref {

    private static SharedPreferences mSharedPref;

    /**
     * Must run before read or write, which otherwise fail on a null mSharedPref.
     */
    public static void init(Context context) {
        mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        // commit stores synchronously, so a read right after sees the value.
        mSharedPref.edit().putString(key, value).commit();
    }
}
