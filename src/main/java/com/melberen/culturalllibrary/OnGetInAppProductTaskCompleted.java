/*
 * Callback handing a task's product detail strings and an Activity back.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;

import java.util.ArrayList;

public interface OnGetInAppProductTaskCompleted {
    void onGetInAppProductTaskCompleted(ArrayList<String> productDetails, Activity activity);
}
