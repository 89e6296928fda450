/*
 * Shows a promotional notification at most once while its preference flag stays cleared, and binds
 * a promotional icon. Both happen only while the current time is before a cutoff fixed when the
 * class loads. showPromoNotification checks and clears the one-time flag, then checks the cutoff,
 * then builds a notification whose tap opens a store page. bindPromoView shows or hides the icon
 * using the same cutoff, and tapping the icon opens that page.
 */
package de.ixlelia.privacyinspector.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import de.ixlelia.privacyinspector.R;

import java.util.Calendar;
import java.util.Date;

public class PromoNotifier {

    private static final Date CUTOFF_DATE;

    static {
        // Calendar months are zero-based; set changes only year, month and day, so the cutoff
        // keeps the time of day at which the class was loaded.
        CUTOFF_DATE = createDate(2019, 0, 1);
    }

    private static Date createDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static void showPromoNotification(Context context) {
        // This check runs first and uses up the one-time flag even when the cutoff has passed and
        // nothing is shown.
        if (!shouldShowNotification(context)) {
            return;
        }

        if (!isBeforeCutoff()) {
            return;
        }

        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("market://details?id=com.example.whatsbox"));
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.whatsbox_icon)
                .setContentTitle("WhatsBox | GDPR Compilant WA")
                .setContentText("Example Company")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContent(new RemoteViews(context.getPackageName(), R.layout.whatsbox_banner));

        Notification notification = builder.build();
        if (notificationManager != null) {
            // Uses the fixed id 0, so a later notify with the same id replaces this notification.
            notificationManager.notify(0, notification);
        }
    }

    public static void bindPromoView(Context context, ImageView iconView) {
        if (isBeforeCutoff()) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setOnClickListener(createClickListener(context));
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    private static boolean isBeforeCutoff() {
        return new Date().before(CUTOFF_DATE);
    }

    // Allows the notification only once; the flag is cleared on the first call.
    private static boolean shouldShowNotification(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("WHATSBOX_Marketing_NOTIFICATION_ALLOWED", true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("WHATSBOX_Marketing_NOTIFICATION_ALLOWED", false);
            editor.apply();
        } else {
            return false;
        }
        return true;
    }

    private static View.OnClickListener createClickListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from a non-Activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.example.whatsbox"));
                context.startActivity(intent);
            }
        };
    }

}
