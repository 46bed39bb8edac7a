/*
 * Bus subscriber that shows and removes a storage notification. When a storage availability event
 * reports storage gone, it posts an ongoing notification that opens the download queue; when
 * storage returns, it cancels that same notification. The status, count and progress handlers and
 * cancelNotification have empty bodies, so those events and the handler's messages change nothing.
 * DownloadService registers it on the bus in onCreate and unregisters it in onDestroy.
 */
package de.melratix.androidapp.downloadservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.DownloadCountChangedEvent;
import de.melratix.androidapp.downloadservice.events.DownloadProgressEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.DownloadQueueFragment;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

public class NotificationListener
{
    private final AtomicReference<NotificationCompat.Builder> builderReference = new AtomicReference<>(null);
    private int activeDownloadCount = 0;

    @Inject NotificationManager notificationManager;
    @Inject @Named("appcontext") Context context;
    @Inject DownloadManager dm;

    public NotificationListener() {

    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, which must have one or construction throws.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cancelNotification();
        }
    };

    public void cancelNotification() {}

    @Subscribe
    public void trackDownloadStatusChanged(TrackStatusChangedEvent event) {

    }

    @Subscribe
    public void downloadCountChanged(DownloadCountChangedEvent event) {

    }

    @Subscribe
    public void downloadProgressChanged(DownloadProgressEvent event) {

    }

    @Subscribe
    public void storageAvailabilityChanged(StorageManager.StorageAvailableEvent event) {
        // Both branches use the same resource id as the notification id, so cancel removes exactly
        // what notify posted.
        if(event.storageAvailable) {
            notificationManager.cancel(R.integer.storage_availability_notification_id);
        } else {
        	// Storage is unavailable: show an ongoing notification that opens the download queue.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Same icon choice as the download notifications: noti_24 on Lollipop and later, the
            // app icon before.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.noti_24);
                builder.setLargeIcon(LargeNotificationIcon);
                builder.setSmallIcon(R.drawable.noti_24);
            } else {
                Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_melratix);
                builder.setLargeIcon(LargeNotificationIcon);
                builder.setSmallIcon(R.drawable.icon_melratix);
            }
            // Alerts only once and cannot be dismissed by the user, so reposting while storage
            // stays missing updates the notification silently.
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setContentTitle(context.getString(R.string.offline_tracks_unavailable));
            builder.setTicker(context.getString(R.string.offline_tracks_unavailable));
            builder.setContentText(context.getString(R.string.external_storage_not_mounted));
            Intent notificationIntent = new Intent(context, SidebarActivity.class);
            notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
            // With request code 0 and no flags, an existing matching PendingIntent is reused as it
            // is.
            PendingIntent pending = PendingIntent.getActivity(context,0,notificationIntent,0);
            builder.setContentIntent(pending);
            notificationManager.notify(R.integer.storage_availability_notification_id, builder.build());
        }
    }
}
