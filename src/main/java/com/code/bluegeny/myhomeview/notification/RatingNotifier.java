package com.code.bluegeny.myhomeview.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class RatingNotifier
{
    private Context context = null;
    public RatingNotifier() {
        //constructor
    }

    public void showRatingNotification(Context ctx) {
        context = ctx;

        // Log to firebase
        AnalyticsLogger.logCustom("ASK_RATE");

        // The preference is set to false on every call, before the notification is built.
        new AppPrefs(context).putBoolean("show_ask_rating_noti",false);

        // Open google play store
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int dummy = 430;
        // With request code 430 and FLAG_CANCEL_CURRENT, an earlier matching PendingIntent is
        // cancelled and replaced by this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, dummy, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notiBuilder = Notifications.builder(context);
        notiBuilder.setSmallIcon(chooseIcon(notiBuilder));
        notiBuilder.setContentTitle(context.getString(R.string.notification_rating_title));
        notiBuilder.setContentText(context.getString(R.string.notification_rating_msg));
        notiBuilder.setTicker("Notice");
        notiBuilder.setSound(soundUri);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentIntent(pendingIntent);
        // 2 is PRIORITY_MAX, and defaults 3 combines DEFAULT_SOUND (1) and DEFAULT_VIBRATE (2).
        notiBuilder.setPriority(2);
        notiBuilder.setDefaults(3);

        notiBuilder.addAction(R.drawable.ic_star_white_24px,
                LocaleText.chooseByLanguage(context,"평가하기", "Rate this app"),
                pendingIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // 1 is VISIBILITY_PUBLIC, so the full content shows on the lock screen.
            notiBuilder.setVisibility(1);
        }

        // Big style notification
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notiBuilder);
        bigStyle.setBigContentTitle(context.getString(R.string.notification_rating_title));
        bigStyle.bigText(context.getString(R.string.notification_rating_msg));
        notiBuilder.setStyle(bigStyle);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 160 makes a repeat call replace the earlier rating notification instead of
        // adding a second one.
        notificationManager.notify(160, notiBuilder.build());
    }

    /**
     * Besides returning the icon, this sets the accent color on Lollipop and later, and uses the
     * launcher mipmap on older releases.
     */
    private int chooseIcon(NotificationCompat.Builder notiBuilder) {
        int iconId = 0;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            notiBuilder.setColor(ContextCompat.getColor(context, R.color.arduino_background));
            iconId = R.drawable.ic_logo_new;
        }
        else
        {
            iconId = R.mipmap.new_ic_launcher;
        }

        return iconId;
    }
}
