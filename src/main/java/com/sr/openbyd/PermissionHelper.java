/*
 * Asks for external-storage write permission, with request code 1, only when the activity does not
 * already hold it.
 */
package com.sr.openbyd;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionHelper {

    // DeviceUtils keeps its activation marker files on external storage
    public static void requestStoragePermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}
