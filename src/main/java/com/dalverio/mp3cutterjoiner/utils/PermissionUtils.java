/*
 * Static helpers around the support library's permission calls: one checks that given permissions
 * are already granted, one asks for them, and one reads the grant results that come back in
 * onRequestPermissionsResult.
 */
package com.dalverio.mp3cutterjoiner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * True only when every permission is granted.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // With no permissions passed, the loop never runs and the answer is true, unlike
        // verifyPermissions with no results.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The answer arrives later in the activity's onRequestPermissionsResult, under this
        // request code.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True only when there is at least one result and all of them are grants.
     */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array is what Android delivers when the request was interrupted, so it
        // counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
