/*
 * Posts simple auto-cancelling notifications on a single channel.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;

public class NotificationHelper {
    private static final String CHANNEL = "dialer";

    private final Context context;
    private final NotificationManager manager;

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one that already exists is allowed, so
        // building this helper again does no harm.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Dialer", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static NotificationHelper getInstance(Context context) {
        // Returns a new helper on every call, holding the application context so that no activity
        // is kept alive.
        return new NotificationHelper(context.getApplicationContext());
    }

    public void showMissedCall(String number) {
        show("Missed call", number);
    }

    // One notification per title: a new text replaces the last one with the same title.
    public void show(String title, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        // The title's hash is the notification id, so all missed calls share one entry and the
        // latest number replaces the previous one; setAutoCancel removes it when tapped.
        manager.notify(title.hashCode(), builder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(text).setAutoCancel(true).build());
    }
}
