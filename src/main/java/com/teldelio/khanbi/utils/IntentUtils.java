/*
 * Relaunches the app's launcher activity, clearing activities above it.
 */
package com.teldelio.khanbi.utils;

import android.app.Activity;
import android.content.Intent;

public class IntentUtils {

    public static void restartApp(Activity requestingActivity){
        try {
            // If the package has no launch intent this is null, and the resulting exception is
            // caught and only printed.
            Intent intent = requestingActivity.getPackageManager()
                    .getLaunchIntentForPackage(requestingActivity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            requestingActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
