/*
 * Passes the data URI of the intent that opened it on to MainActivity at each resume, then
 * finishes itself without ever setting a layout.
 */
package com.melberen.staatsopernapp;

import android.content.Intent;

public class PasswortvergessenActivity extends NavigationDrawerActivity {

    @Override
    public void onResume() {
        super.onResume();

        Intent intentDeep = this.getIntent();
        Intent intent = new Intent(this,MainActivity.class);
        intent.setData(intentDeep.getData());
        startActivity(intent);
        finish();
     }

}
