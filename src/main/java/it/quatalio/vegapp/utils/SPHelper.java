package it.quatalio.vegapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in one private preference file. Each key constant is paired with its DEFAULT_
 * fallback.
 */
public class SPHelper {
    private static final String SYSTEM_PREFS = "systemPrefs";


    public static final String USER_SAVED = "userSaved";
    public static final String DEFAULT_USER_SAVED = "";

    public static final String PASSWORD_SAVED = "passwordSaved";
    public static final String DEFAULT_PASSWORD_SAVED = "";


    public static final String FCM_TOKEN = "fcmToken";
    public static final String DEFAULT_FCM_TOKEN = "";

    public static final String PHOTO_QUALITY = "photoQuality";
    /**
     * Used as the JPEG quality, on a scale of 0 to 100.
     */
    public static final int DEFAULT_PHOTO_QUALITY = 80;

    public static final String PHOTO_MAX_WIDTH = "photoMaxWidth";
    public static final int DEFAULT_PHOTO_WIDTH = 1000;



    /**
     * Recupera un valore String di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param defaultValue
     * @return
     */
    public static String getValue(Context ctx, String strKey, String defaultValue) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(strKey, defaultValue);
    }

    /**
     * Recupera un valore interno di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param defaultValue
     * @return
     */
    public static int getValue(Context ctx, String strKey, int defaultValue) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        // Reading a key that was stored with a different type throws ClassCastException, so each
        // key must keep one type.
        return prefs.getInt(strKey, defaultValue);
    }

    /**
     * Recupera un valore boolean di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param defaultValue
     * @return
     */
    public static Boolean getValue(Context ctx, String strKey, Boolean defaultValue) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(strKey, defaultValue);
    }


    /**
     * Setta una valore String di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param value
     */
    public static void setValue(Context ctx, String strKey, String value) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(strKey, value);
        // commit writes synchronously on the calling thread. Its success flag is ignored.
        editor.commit();
    }

    /**
     * Setta una valore int di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param value
     */
    public static void setValue(Context ctx, String strKey, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(strKey, value);
        editor.commit();
    }

    /**
     * Setta una valore boolean di una determinata chiave
     *
     * @param ctx
     * @param strKey
     * @param value
     */
    public static void setValue(Context ctx, String strKey, Boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(SYSTEM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(strKey, value);
        editor.commit();
    }
}
