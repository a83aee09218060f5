/*
 * Bound service whose binder returns the service object itself, letting callers in the same
 * process invoke it directly.
 */
package com.melberen.culturalllibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PushService extends Service {

    public static String appBase;
    public PushService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //This is the object that receives interactions from clients
    private final IBinder mBinder = new PushBinder();

    public class PushBinder extends Binder {
        /**
         * Package-private, so only classes in this package can obtain the instance.
         */
        PushService getService() {
            return PushService.this;
        }
    }
}
