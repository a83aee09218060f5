/*
 * Asks for one Android runtime permission, either directly or from the OK button of a dialog
 * showing the reason text. The grant result reaches the Activity's onRequestPermissionsResult
 * tagged with requestId.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    public static void showPermissonReason(String text, final Activity mActivity, final String permission, final int requestId ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setMessage(text);
        // Only OK triggers the request; dismissing the dialog any other way requests nothing.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PermissionUtil.requestPermission(mActivity, permission, requestId);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public static void requestPermission(Activity mActivity, String permission, int requestId) {
        String[] permissions = new String[1];
        permissions[0] = permission;
        ActivityCompat.requestPermissions(mActivity, permissions, requestId);
    }
}
