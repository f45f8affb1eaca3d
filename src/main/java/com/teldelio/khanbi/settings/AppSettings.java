/*
 * Reads and writes the app's persistent settings as key/value pairs in the default
 * SharedPreferences of the given context. These are the first-run and remember-me flags, the API
 * root URL, the selected language code, the access token, and the saved user name, password and
 * company. Every method is static and goes through getDefaultPrefs, so all callers share the same
 * preference store. Getters return fixed defaults for keys that were never written.
 */
package com.teldelio.khanbi.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {

    /**
     * Each key's string value is the name it is stored under, so changing a value would leave data
     * already saved under the old string unreachable.
     */
    private static final String KEY_LANGUAGE_CODE = "KEY_LANGUAGE_CODE";
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_PASSWORD = "KEY_PASSWORD";
    private static final String KEY_COMPANY = "KEY_COMPANY";
    public static final String KEY_FIRST_RUN = "KEY_FIRST_RUN";
    private static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";
    public static final String KEY_API_END_POINT = "KEY_API_END_POINT"; // API root URL
    public static final String KEY_REMEMBER_ME ="KEY_REMEMBER_ME";



    /**
     * Used whenever no URL has been saved. It ends in a slash, so "Api/" can be appended directly.
     */
    public static final String DEFAULT_API_END_POINT = "https://api.sample-host.example/";

    public static void setFirstRun(Context context, boolean result) {
        getDefaultPrefs(context).edit().putBoolean(KEY_FIRST_RUN, result).apply();
    }

    public static void setRememberMe(Context context, boolean result) {
        getDefaultPrefs(context).edit().putBoolean(KEY_REMEMBER_ME, result).apply();
    }

    public static boolean rememberMe(Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_REMEMBER_ME, false);
    }

    public static boolean isFirstRun(Context context) {
        // Defaults to true, so a fresh install reports a first run until setFirstRun(context,
        // false) is stored.
        return getDefaultPrefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void saveAPIEndPointURL(Context context, String url) {
        getDefaultPrefs(context).edit().putString(KEY_API_END_POINT, url).apply();
    }

    public static String getApiEndPoint(Context context) {
        // Appends "Api/" to the saved or default root: a saved root R yields R + "Api/". A saved
        // URL therefore needs its own trailing slash for the two parts to join correctly.
        return getDefaultPrefs(context).getString(KEY_API_END_POINT, DEFAULT_API_END_POINT) + "Api/";
    }

    public static String getRootEndPoint(Context context) {
        // The same stored value as getApiEndPoint, without the "Api/" suffix.
        return getDefaultPrefs(context).getString(KEY_API_END_POINT, DEFAULT_API_END_POINT);
    }

    public static int getSelectedLanguageCode(Context context) {
        // Returns 101 until a language code has been saved.
        return getDefaultPrefs(context).getInt(KEY_LANGUAGE_CODE, 101);
    }

    public static void saveSelectedLanguageCode(Context context ,int selectedLangCode) {
        getDefaultPrefs(context).edit().putInt(KEY_LANGUAGE_CODE, selectedLangCode).apply();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        // commit() writes synchronously and returns only once the value is stored, unlike the
        // apply() calls elsewhere, so the token is persisted before this method returns.
        getDefaultPrefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
    }

    public static void saveUserName(Context context, String userName) {
        getDefaultPrefs(context).edit().putString(KEY_USER_NAME, userName).apply();
    }

    public static void savePassword(Context context, String userPassword) {
        getDefaultPrefs(context).edit().putString(KEY_PASSWORD, userPassword).apply();
    }

    public static void saveCompany(Context context, String company) {
        getDefaultPrefs(context).edit().putString(KEY_COMPANY, company).apply();
    }

    public static String getUserName(Context context) {
        // Gives an empty string, not null, when nothing is saved; the same holds for the password
        // and company getters.
        return getDefaultPrefs(context).getString(KEY_USER_NAME,  "");
    }

    public static String getPassword(Context context) {
        return getDefaultPrefs(context).getString(KEY_PASSWORD,  "");
    }

    public static String getCompany(Context context) {
        return getDefaultPrefs(context).getString(KEY_COMPANY,  "");
    }

    public static String getAccessToken(Context context) {
        // Null when no token has been saved, unlike the other string getters, so callers must
        // handle null here.
        return getDefaultPrefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
