/*
 * Shows and removes a single low-priority progress notification; every call uses the same id, so
 * each showNotification replaces the previous one and hideNotification removes it.
 */
package com.dortatix.sketchtaskplanner.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dortatix.sketchtaskplanner.R;

// Progress of a backup import, shown while Backup.importBackup works on its thread.

public class ImportNotification {
    private static final String CHANNEL_ID = "import";
    private static final int NOTIFICATION_ID = 1;

    /**
     * total 0 shows an indeterminate bar.
     */
    public static void showNotification(Context context, int current, int total) {
        // Channels exist only from Android O; creating the channel again on later calls with the
        // same id does not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.import_notification_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Ongoing keeps the user from swiping it away during the import, and only-alert-once stops
        // each progress update from making sound or vibration again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.import_notification_title))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(total, current, total == 0);
        // For current 3 and total 10 the text reads "3 / 10"; with total 0 no count is shown.
        if (total > 0) builder.setContentText(current + " / " + total);

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void hideNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
