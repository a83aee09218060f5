/*
 * Posts a notification that opens a given intent and shows a title and message. Sound and
 * vibration follow the default shared preferences, and on API 26 and later a channel matched to
 * those preferences is chosen. Every notification uses id 1, so each new one replaces the one
 * shown before.
 */
package com.melberen.staatsopernapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

public class NotifyUtil {

    /**
     * Below Lollipop a full icon is used; from Lollipop on, a silhouette icon is used instead.
     */
    public static int getNotificationIcon(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.stop_small;
        return R.drawable.stop_small_silhouette;

    }

    public static void makeNotification(Context context,Intent intent,String title,String message){


        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier matching PendingIntent, so a
        // tap delivers the extras of the newest intent.
        PendingIntent pIntent= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Resources res=context.getResources();
        Notification.Builder builder=new Notification.Builder(context);

        builder.setContentIntent(pIntent)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message);

        // BigTextStyle shows the whole message when the notification is expanded, where
        // setContentText alone shows one line. It only exists from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigTextStyle bigtextStyle = new Notification.BigTextStyle();
            bigtextStyle.bigText(message);

            builder.setStyle(bigtextStyle);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before the notification is built, so the channel id is already set on the
            // builder.
            addNotificationChannel(nm,res,builder,settings);
        }

        if(settings.getBoolean("pref_notif_vibrate", true)){
            // The pattern alternates wait and vibrate times in milliseconds: wait 1 s, vibrate 1
            // s, pause 1 s, vibrate 1 s, pause 1 s.
            builder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
        }
        if(settings.getBoolean("pref_notif_sound", true)){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        Notification n=builder.getNotification();



        nm.notify(1, n);

    }

    /**
     * From API 26 the channel decides sound and vibration, and a channel can't change once made:
     * one channel per combination of the settings ("burg_channel" is sound without vibration).
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected static void addNotificationChannel(NotificationManager nm,Resources res, Notification.Builder builder, SharedPreferences settings){
        // Both preferences default to true. Example: sound off with vibration on gives
        // "burg_channel_ohne_ton_vibration", and both on gives "burg_channel_vibration".
        boolean sound = settings.getBoolean("pref_notif_sound", true), vibrate = settings.getBoolean("pref_notif_vibrate", true);
        String channelId = "burg_channel" + (sound ? "" : "_ohne_ton") + (vibrate ? "_vibration" : "");
        NotificationChannel channel=new NotificationChannel(channelId,res.getString(R.string.Burg), NotificationManager.IMPORTANCE_DEFAULT);
        if (!sound) channel.setSound(null, null);
        if (vibrate) channel.setVibrationPattern(new long[] {1000, 1000, 1000, 1000, 1000});
        nm.createNotificationChannel(channel);
        builder.setChannelId(channelId);
    }


}
