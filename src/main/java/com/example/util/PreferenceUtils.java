/*
 * Static helpers that save and read small user values in SharedPreferences. Each value lives in
 * its own private preference file whose name equals its key, so setters and getters pair up only
 * through that shared string. Writes use commit, which writes to disk before returning.
 */
package com.example.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferenceUtils 设置属性文件
 *
 */
public class PreferenceUtils {
    /**
     * Set only by initSharedPreference, holding the "user" file.
     */
    private static SharedPreferences mSharedPreference;

    public static void initSharedPreference(Context context) {
        // Only an Application context is accepted, and only the first such call opens the file;
        // any other context leaves the field as it was.
        if (context instanceof Application) {
            if(mSharedPreference == null) {
                mSharedPreference = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * @param context
     * @param num     用户Id
     */
    public static void setUserId(Context context, String num) {
        // Stored in a file named userid under the key userid; getUserId reads the same pair.
        SharedPreferences userid = context.getSharedPreferences("userid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userid.edit();
        editor.putString("userid", num);
        editor.commit();
    }

    /**
     * @param context
     * @return 用户Id
     */
    public static String getUserId(Context context) {
        SharedPreferences ref = context.getSharedPreferences("userid", Context.MODE_PRIVATE);
        // Returns the text "0" when nothing was stored, so an unset id and a stored "0" look the
        // same.
        String nameString = ref.getString("userid", "0");
        return nameString;
    }

    public static void setUrlString(Context context, String num) {
        SharedPreferences urlString = context.getSharedPreferences("urlString", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = urlString.edit();
        editor.putString("urlString", num);
        editor.commit();
    }

    public static String getUrlString(Context context) {
        SharedPreferences ref = context.getSharedPreferences("urlString", Context.MODE_PRIVATE);
        // Defaults to "0" like the id getters, not to an empty string.
        String nameString = ref.getString("urlString", "0");
        return nameString;
    }

    /**
     * @param context .
     * @param num     用户年龄
     */
    public static void setUserAvgAge(Context context, String num) {
        SharedPreferences userAvgAge = context.getSharedPreferences("userAvgAge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userAvgAge.edit();
        editor.putString("userAvgAge", num);
        editor.commit();
    }

    /**
     * @param context
     * @return 用户年龄
     */
    public static String getUserAvgAge(Context context) {
        SharedPreferences ref = context.getSharedPreferences("userAvgAge", Context.MODE_PRIVATE);
        // The age is kept as text; with nothing stored the result is "0", and a caller wanting a
        // number has to parse it.
        String nameString = ref.getString("userAvgAge", "0");
        return nameString;
    }

    /**
     * @param context .
     * @param num     设备ID
     */
    public static void setDevice_id(Context context, String num) {
        SharedPreferences device_id = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = device_id.edit();
        editor.putString("device_id", num);
        editor.commit();
    }

    public static String getDevice_id(Context context) {
        SharedPreferences ref = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        // Same "0" default as the user id, so an unset device id reads as "0".
        String nameString = ref.getString("device_id", "0");
        return nameString;
    }

    public static void putLastCheckTime(Context context, long lastTime) {
        SharedPreferences time = context.getSharedPreferences("LastCheckTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = time.edit();
        editor.putLong("LastCheckTime", lastTime);
        editor.commit();
    }

    public static long getLastCheckTime(Context context) {
        SharedPreferences ref = context.getSharedPreferences("LastCheckTime", Context.MODE_PRIVATE);
        // Stored as a long; 0 is returned before the first putLastCheckTime call.
        long lastCheckTime = ref.getLong("LastCheckTime", 0);
        return lastCheckTime;
    }

    public static void putPicUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences("picUrl", Context.MODE_PRIVATE);
        // Same pattern written as one chained call; commit still runs before returning.
        sp.edit().putString("picUrl", url).commit();
    }

    public static String getPicUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences("picUrl", Context.MODE_PRIVATE);
        // Unlike the id getters, the default here is an empty string.
        String url = sp.getString("picUrl", "");
        return url;
    }

    public static void putMyAge(Context context, String myAge) {
        SharedPreferences pref = context.getSharedPreferences("myAge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("myAge", myAge);
        editor.commit();
    }

    public static String getMyAge(Context context) {
        SharedPreferences pref = context.getSharedPreferences("myAge", Context.MODE_PRIVATE);
        // Also defaults to an empty string, not "0" as getUserAvgAge does.
        String myAge = pref.getString("myAge", "");
        return myAge;
    }

}
