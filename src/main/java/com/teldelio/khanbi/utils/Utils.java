/*
 * Static helpers that persist the signed-in user, menu and language JSON in the app's private
 * SharedPreferences and read them back through Gson, build default REST request parameters, and
 * convert dates, files and Base64 images. A second group finds storage roots by trying several
 * sources in turn and turning each hit into a labelled FileLocation, while downloadFile hands a
 * URL to the system DownloadManager with a target inside the public Downloads folder. A contacts
 * query collects unique e-mail addresses, and permission helpers wrap runtime permission checks.
 * Every save/get pair shares one preferences file and one key string, so both sides must use the
 * same key.
 */
package com.teldelio.khanbi.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.FileLocation;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.entities.User;
import com.teldelio.khanbi.entities.UserEmail;
import com.teldelio.khanbi.entities.UserMenu;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.settings.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class Utils {

    /**
     * Request code that callers can pass with a storage-related request so the result can be
     * matched back to it.
     */
    public static final int STORAGE_REQUEST = 1234;

    /**
     * Request code for image-picker results, kept distinct from STORAGE_REQUEST so the two results
     * can be told apart.
     */
    public static final int IMAGE_PICKER_REQUEST = 5678;

    /**
     * Request code passed by requestPermission; a result handler must compare against this value
     * to recognise that request.
     */
    private static final int PERMISSION_CODE = 1;

    /**
     * Subfolder created under the public Downloads directory by downloadFile; the trailing slash
     * does not matter because it is joined with new File(parent, child).
     */
    public static String DOWNLOAD_DIRECTORY = "ROKH/";

    /**
     * Returned by getGsonInstance when set; while it stays null each call builds a fresh default
     * Gson.
     */
    private static Gson gsonInstance = null;

    /**
     * Input pattern for convertDateString: a date and a time separated by a literal T, with no
     * zone or fraction part.
     */
    private static SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The id is inserted as is, so "en" gives {"DefaultLanguage":"en"}; a quote inside the id
     * would end the JSON string early.
     */
    public static String getDefaultLangJson(String langId) {
        return "{\"DefaultLanguage\":\"" + langId + "\"}";
    }


    /**
     * Stored under USER_INFO, the same key getUserInfo reads, so the JSON must map onto User.
     */
    public static void saveUser(Context ctx, String json) {
        addPreference("USER_INFO", json, ctx);
    }

    public static void saveLangKeys(Context ctx, String json) {
        addPreference("lang_keys", json, ctx);
    }

    public static void saveUserMenu(Context ctx, String json) {
        addPreference("User_MENU", json, ctx);
    }

    public static void saveLanguages(Context ctx, String json) {
        addPreference("languages", json, ctx);
    }

    /**
     * Returns null when nothing was saved or the saved string is empty, so callers must null-check
     * before iterating.
     */
    public static UserMenu[] getUserMenu(Context context) {
        String json = getPreferenceByKey("User_MENU", context);
        if (json != null && !json.isEmpty()) {
            Gson gson = new Gson();
            return gson.fromJson(json, UserMenu[].class);
        }
        return null;
    }

    /**
     * An empty stored string is turned into null, so callers only have to test for null.
     */
    public static String getLangKeys(Context context) {
        String json = getPreferenceByKey("lang_keys", context);
        if (json == null || json.isEmpty()) {
            json = null;
        }
        return json;
    }

    public static String getLanguages(Context context) {
        String json = getPreferenceByKey("languages", context);
        if (json == null || json.length() == 0) {
            json = null;
        }
        return json;
    }

    /**
     * When the key is missing the string is null, and Gson's fromJson returns null for null input,
     * so this yields null rather than throwing; getProfileIconBytes relies on that.
     */
    public static User getUserInfo(Context context) {
        String json = getPreferenceByKey("USER_INFO", context);
        return Utils.getGsonInstance().fromJson(json, User.class);
    }

    /**
     * All keys live in one preferences file named after the app_name string; apply updates the
     * in-memory copy at once and writes to disk in the background, so a read right after this call
     * already sees the value.
     */
    public static void addPreference(String key, String value, Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null when the key was never written, which the getters above treat as "not saved".
     */
    public static String getPreferenceByKey(String key, Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public static Gson getGsonInstance() {
        return gsonInstance == null ? new GsonBuilder().create() : gsonInstance;
    }

    public class RightMenuSubOptions {
        public static final String CHANGE_IMAGE = "Change Profile Image";
        public static final String CHANGE_PASSWORD = "Change Password";
    }

    /**
     * Fills in defaults shared by every call: REST binding, the configured endpoint, not yet
     * authenticated but with an auth header required; callers only choose the method name, HTTP
     * verb and request key.
     */
    public static RequestParams createRequestParamsObject(Context context, String pWebMethodName, int pHttpMethod, RequestKeys pRequestKey) {
        RequestParams lRequestParams = new RequestParams();
        lRequestParams.setBinding("REST");
        lRequestParams.setEndpointUrl(AppSettings.getApiEndPoint(context));
        lRequestParams.setIsAuthenticated(false);
        lRequestParams.setAuthHeaderRequired(true);
        lRequestParams.setRequestKey(pRequestKey);
        lRequestParams.setWebMethodName(pWebMethodName);
        lRequestParams.setHttpMethod(pHttpMethod);
        return lRequestParams;
    }

    public static boolean checkIsNullString(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * On a parse failure the stack trace is printed and the empty string is returned, so callers
     * cannot tell a bad date from an empty result except by checking for "".
     */
    public static String convertDateString(String pDate) {
        String result = "";
        Date lDate = null;
        try {
            lDate = mFormat.parse(pDate);
            // Reformats with the device locale's medium date style and short time style, so the
            // text differs between locales.
            result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT).format(lDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null only for a null file; if opening or reading fails the exception is printed and
     * a zero-filled array of the file's length is still returned.
     */
    public static byte[] convertFileToBytes(File file) {

        byte[] bFile = null;
        if (file == null)
            return null;

        //init array with file length
        bFile = new byte[(int) file.length()];

        //read file into bytes[]
        FileInputStream fileInputStream;
        try {
        fileInputStream = new FileInputStream(file);

            fileInputStream.read(bFile);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bFile;
    }


    /**
     * Returns one UserEmail per distinct address, compared case-insensitively and stored in lower
     * case; returns an empty list if the query yields no cursor or no rows.
     */
    public static List<UserEmail> getEmailDetails(Context context) {
        ArrayList<UserEmail> emlRecs = new ArrayList<UserEmail>();
        HashSet<String> emlRecsHS = new HashSet<String>();
        ContentResolver cr = context.getContentResolver();
        String[] PROJECTION = new String[]{ContactsContract.RawContacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Photo.CONTACT_ID};
        String order = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Contacts.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
        // Excludes rows whose e-mail data is the empty string.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    // Column indexes follow PROJECTION: 1 is the display name and 3 the address.
                    String name = cur.getString(1);
                    String emlAddr = cur.getString(3);

                    // keep unique only
                    if (emlRecsHS.add(emlAddr.toLowerCase())) {
                        UserEmail em = new UserEmail(name, emlAddr.toLowerCase());
                        emlRecs.add(em);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return emlRecs;
    }

    public static boolean isPermissionAllowed(Context pContext, String wantedPermission) {
        int result = ContextCompat.checkSelfPermission(pContext, wantedPermission);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runtime permission requests exist only from API 23, so on older versions nothing is
     * requested; when the permission is already granted nothing happens either.
     */
    public static void requestPermission(Context pContext, Activity pActivity, String pPermission) {
        if (isPermissionAllowed(pContext, pPermission) == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pActivity.requestPermissions(new String[]{pPermission}, PERMISSION_CODE);
            }
        }
    }

    /**
     * Sources are tried in order and each later one runs only if nothing was found yet, so the
     * first source that yields any path wins; the result is null, after a toast, when every source
     * comes up empty.
     */
    public static List<FileLocation> getStorageList(Context pContext) {
        List<FileLocation> list = new ArrayList<FileLocation>();

        Set<File> storageLocations = new HashSet<File>(10);

        //Method 1: app-specific external files directories
        File[] devices = ContextCompat.getExternalFilesDirs(pContext, null);
        if (devices != null && devices.length > 0) {
            for (File file : devices) {
                if (file == null)
                    continue;
                storageLocations.add(file);
            }
        }

        //Method 2: primary external storage
        if (storageLocations.isEmpty() && isExternalStorageReadable()) {
            File file = Environment.getExternalStorageDirectory();
            if (file != null)
                storageLocations.add(file);
        }

        //Method 3: SD card path from environment variables
        if (storageLocations.isEmpty()) {
            // Falls back to EXTERNAL_SDCARD_STORAGE when SECONDARY_STORAGE is unset or empty.
            String strSDCardPath = System.getenv("SECONDARY_STORAGE");
            if ((strSDCardPath == null) || (strSDCardPath.length() == 0)) {
                strSDCardPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }
            if (strSDCardPath != null && !strSDCardPath.isEmpty()) {
                storageLocations.add(new File(strSDCardPath));
            }
        }

        //Method 4: mounted devices from /proc/mounts
        if (storageLocations.isEmpty()) {
            storageLocations.addAll(getAllMountedStorageDevices());
        }

        //build result list
        if (storageLocations.isEmpty()) {
            Toast.makeText(pContext, "No storage device found.", Toast.LENGTH_LONG).show();
            list = null;
        } else {
            for (File f : storageLocations) {

                // Strips the app-specific suffix, so
                // /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0 and
                // the label taken from its last segment is "0".
                String rootPath = getRootOfExternalStorage(pContext, f);
                File fPath = new File(rootPath);
                String storageLable = fPath.getName();

                list.add(new FileLocation(storageLable, fPath));
            }
        }
        return list;
    }

    /**
     * Adds the primary external storage first when it is mounted, then scans /proc/mounts; the
     * paths set stops a mount point from being added twice.
     */
    private static Set<File> getAllMountedStorageDevices() {
        final String TAG = "Utils";
        Set<File> storageList = new HashSet<File>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);

        // Mount points already added, to avoid duplicates.
        Set<String> paths = new HashSet<String>();

        if (def_path_available) {
            paths.add(def_path);
            storageList.add(new File(def_path));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader(
                    "/proc/mounts"));
            String line;
            Logger.d(TAG, "/proc/mounts");
            while ((line = buf_reader.readLine()) != null) {
                Logger.d(TAG, line);
                // Each /proc/mounts line reads "device mountpoint fstype options ...", so the
                // tokens below are taken in that order; only lines that mention vfat or /mnt are
                // examined.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); // device
                    String mount_path = tokens.nextToken(); // mount point
                    if (paths.contains(mount_path)) {
                        continue;
                    }

                    unused = tokens.nextToken(); // file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
                    boolean readonly = flags.contains("ro");


                    // Only volumes mounted by vold are kept, and secure, asec, obb, device-mapper
                    // and tmpfs mounts are left out.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            paths.add(mount_path);
                            storageList.add(new File(mount_path));
                        }
                    }
                }
            }
            // On a read error the catch blocks print the trace and the method still returns
            // whatever was collected before the failure.
            return storageList;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {
                }
            }
        }
        return storageList;
    }

    /**
     * Returns true once the request is queued, not when the file has arrived; it returns false if
     * external storage is not readable or any step before enqueue throws.
     */
    public static boolean downloadFile(Context pContext, String pUrl, String pFileName) {
        boolean success = false;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pUrl));
        request.setDescription(pUrl);
        request.setTitle(pFileName);
        List<String> lList = new ArrayList<>();
        // Media scanning and the completion notification are set only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        File pathInPhone = null;
        if (isExternalStorageReadable()) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (file != null)
                pathInPhone = file;
        }

        if (pathInPhone != null) {
            try {


                File lKhanBiDirectory = new File(pathInPhone, DOWNLOAD_DIRECTORY);
                if (lKhanBiDirectory.exists() == false)
                    lKhanBiDirectory.mkdir();
                // Target becomes <public Downloads>/ROKH/<pFileName>; the name is appended
                // unencoded, so it should already be a valid path segment.
                Uri pathInPhoneUri = Uri.parse("file://" + lKhanBiDirectory.getAbsolutePath() + "/" + pFileName);
                request.setDestinationUri(pathInPhoneUri);
                DownloadManager manager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
                success = true;
            } catch (Exception ex) {

            }
        }
        return success;
    }

    /* Checks if external storage is available for at least reading */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Every adapter item is cast to FileLocation, so the adapter must hold only FileLocation
     * items; returns the first index whose item equals the target, or null when there is none.
     */
    public static Integer findItemInArrayAdapter(ArrayAdapter<? extends ResponseObject> pAdapter, FileLocation pItemToBeSearch) {
        for (int i = 0; i < pAdapter.getCount(); i++) {
            FileLocation adapterItem = (FileLocation) pAdapter.getItem(i);
            if (adapterItem.equals(pItemToBeSearch)) {
                return i;
            }
        }
        return null;
    }

    public static Bitmap convertBase64ToBitmap(String encodedImage) {
        // Drops everything up to the first comma, so "data:image/png;base64,AAAA" becomes "AAAA";
        // with no comma indexOf gives -1 and the whole string is kept.
        String lPureEncodedString = encodedImage.substring(encodedImage.indexOf(",") + 1);
        byte[] decodedBytes = Base64.decode(lPureEncodedString, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Removing index i shifts later items down, so i stays put and the loop ends once the count
     * falls to pIndex + 1; with index 2 in a list of five, items 3 and 4 are removed and three
     * remain.
     */
    public static Integer removeAllItemAfterIndex(ArrayAdapter pAdapter, Integer pIndex) {
        int i = pIndex + 1;
        while (i < pAdapter.getCount()) {
            pAdapter.remove(pAdapter.getItem(i));
        }
        return null;
    }

    /**
     * A null location gives null rather than an empty ResponseParameters.
     */
    public static ResponseParameters createResponseParameterFromFileLocation(FileLocation pFileLocation) {
        ResponseParameters lResponseParameters;
        if (pFileLocation == null)
            lResponseParameters = null;
        else {
            lResponseParameters = new ResponseParameters();
            lResponseParameters.setFileLocation(pFileLocation);
        }
        return lResponseParameters;
    }

    /**
     * Returns the image string stored on the saved user, or null when no user has been saved.
     */
    public static String getProfileIconBytes(Context pContext) {
        User lUser = Utils.getUserInfo(pContext);
        return lUser != null ? lUser.getImage() : null;
    }

    /**
     * Reports whether the system downloads UI activity can be resolved; below API 9, or if the
     * lookup throws, it returns false.
     */
    private static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                return list.size() > 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Removes /Android/data/<package>/files, or /data/<package>/files when the path has no
     * "Android", and returns paths without either suffix unchanged; replaceAll treats the pattern
     * as a regex, where the dots of the package name match any character.
     */
    private static String getRootOfExternalStorage(Context pContext, File pFile) {
        if (pFile == null)
            return null;
        String absPath = pFile.getAbsolutePath();
        String finalPath;
        if (absPath.contains("Android"))
            finalPath = absPath.replaceAll("/Android/data/" + pContext.getPackageName() + "/files", "");
        else
            finalPath = absPath.replaceAll("/data/" + pContext.getPackageName() + "/files", "");
        return finalPath;
    }

    /**
     * Entries of the right-hand menu, each pairing an icon drawable with its display label;
     * declaration order gives their ordinal order.
     */
    public enum RIGHTMENU {
        PROFILE(R.drawable.profile_icon, "Profile"), LANGUAGE(R.drawable.lang_icon, "Language"),
        SETTING(R.drawable.settings_icon, "Settings"), LOGOUT(R.drawable.logout_icon, "Logout");

        private int icon;
        private String name;

        RIGHTMENU(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }


}
