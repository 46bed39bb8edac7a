/*
 * Turns an incoming push broadcast into analytics and a status-bar notification. The broadcast's
 * extras are copied onto a launch intent for SplashActivity. A "Push Received" event is sent when
 * resource_type is one of four known values, and a notification is posted only if the intent
 * carries "alert" or "default" text. The same time-derived number serves as both the PendingIntent
 * request code and the notification id, so each push normally gets its own entry, and tapping it
 * opens SplashActivity with the push payload.
 */
package push_notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.activity.SplashActivity;

import main.Main;

public class ExternalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent iLaunchAct = new Intent(context, SplashActivity.class);
        // Copying every extra means SplashActivity receives the same keys, such as resource_type
        // and alert, that arrived with the push.
        iLaunchAct.putExtras(intent);

        // Get a tracker instance to send event data
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        // A new tracker is created on every broadcast, using the ID held in Main.
        Tracker tracker = googleAnalytics.newTracker(Main.GoogleAnalyticsID);

        // Only the value 1 turns on advertising ID collection; any other value leaves the
        // tracker's default.
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) tracker.enableAdvertisingIdCollection(true);

        // Without resource_type no analytics event is sent, and a value other than the four
        // compared below is also ignored.
        if(intent.hasExtra("resource_type"))
        {
            if(intent.getExtras().getString("resource_type").equals("upsell_pre_expiry"))
            {
                // Every matched branch sends category Event and action Push Received, with the
                // resource_type value itself as the label.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Push Received")
                        .setLabel("upsell_pre_expiry")
                        .build());
            }
            else if(intent.getExtras().getString("resource_type").equals("upsell_post_expiry"))
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Push Received")
                        .setLabel("upsell_post_expiry")
                        .build());
            }

            else if(intent.getExtras().getString("resource_type").equals("tips_and_tricks"))
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Push Received")
                        .setLabel("tips_and_tricks")
                        .build());
            }

            else if(intent.getExtras().getString("resource_type").equals("deep_link"))
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Push Received")
                        .setLabel("deep_link")
                        .build());
            }
        }

        // Create a PendingIntent to be triggered when the notification is selected
        String requestCodeSeed = "someString"+String.valueOf(System.currentTimeMillis());
        // Appending the current milliseconds makes the hash differ between pushes received at
        // different times. Two pushes in the same millisecond give the same code, so the second
        // notification replaces the first. The hash may be negative, which is still a valid
        // request code and id.
        int randomRequestCode = requestCodeSeed.hashCode();

        // The launched activity can read the same number that is used below as the notification
        // id.
        iLaunchAct.putExtra("randomRequestCode", randomRequestCode);

        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and replaces its
        // extras with these, so a repeated code shows the newest payload.
        PendingIntent contentIntent = PendingIntent.getActivity(context, randomRequestCode, iLaunchAct, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        // When both extras exist, alert wins and default is not shown.
        if(intent.hasExtra("alert")) {
            // API 21 and later use noti_24 for both icons; older versions use icon_melratix.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_24);
                // BigTextStyle shows the full text when the notification is expanded, while
                // setContentText gives the collapsed line; auto-cancel removes the notification
                // once it is tapped.
                noti.setSmallIcon(R.drawable.noti_24)
                        .setLargeIcon(LargeNotificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("Melratix Africa Notification")
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("alert")))
                        .setContentTitle("Melratix Africa")
                        .setContentText(intent.getExtras().getString("alert"))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);
            }
            else
            {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_melratix);
                noti.setSmallIcon(R.drawable.icon_melratix)
                        .setLargeIcon(LargeNotificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("Melratix Africa Notification")
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("alert")))
                        .setContentTitle("Melratix Africa")
                        .setContentText(intent.getExtras().getString("alert"))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);
            }
        }
        else if (intent.hasExtra("default")) {
            // Same build as the alert branch, but both the big text and the content text come from
            // the default extra.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_24);
                noti.setSmallIcon(R.drawable.noti_24)
                        .setLargeIcon(LargeNotificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("Melratix Africa Notification")
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("default")))
                        .setContentTitle("Melratix Africa")
                        .setContentText(intent.getExtras().getString("default"))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);
            }
            else
            {

                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_melratix);
                noti.setSmallIcon(R.drawable.icon_melratix)
                        .setLargeIcon(LargeNotificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("Melratix Africa Notification")
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("default")))
                        .setContentTitle("Melratix Africa")
                        .setContentText(intent.getExtras().getString("default"))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);
            }
        }

        // With neither extra the builder is discarded and nothing is shown, though an analytics
        // event may already have been sent.
        if (intent.hasExtra("alert") || intent.hasExtra("default"))
            mNotificationManager.notify(randomRequestCode, noti.build());
    }

}
