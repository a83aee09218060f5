/*
 * Shows a dialog explaining why a permission is needed. Pressing its OK button dismisses the
 * dialog and requests the permission through the inherited requestPermission. The dialog lives in
 * a static field so that the click listener can dismiss it; each call overwrites that field, so
 * only the most recent dialog is held. Failures while building or showing the dialog are ignored.
 */
package com.melberen.staatsopernapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public class PermissionUtil extends com.melberen.culturalllibrary.PermissionUtil {

    static AlertDialog burgDialog;

    public static void showPermissonReason(String reason, final Activity mActivity,
                                           final String permission,
                                           final int requestCode){
        // Same as the five-argument form with neverAsk false.
        showPermissonReason(reason,mActivity,permission,requestCode,false);
    }
    public static void showPermissonReason(String reason, final Activity mActivity,
                                           final String permission,
                                           final int requestCode,boolean neverAsk){
        try {
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses whatever dialog burgDialog holds when the button is pressed, then
                    // requests the permission with the same request code.
                    burgDialog.dismiss();
                    requestPermission(mActivity, permission, requestCode);
                }
            };
            burgDialog = BurgAlertDialog.create(mActivity, null, reason,
                    mActivity.getString(R.string.ok),
                    okListener, null, null, null, true,neverAsk);

            burgDialog.show();
        }catch (Exception e){

        }
    }
}
