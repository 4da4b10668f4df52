/*
 * Turns an incoming push message into a system notification. onMessageReceived reads the message,
 * title and body from the payload and fills a missing title or body from string resources. It then
 * passes them to showNotification. That method opens the map if login was done in the current
 * session, and the splash screen otherwise. It carries the message in the target's extra and posts
 * the notification under a fresh id taken from Preferences.
 */
package br.com.renrabex.taxifonecliente.androidservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");

        // A payload without a non-empty message field is dropped silently; a title or body alone
        // never produces a notification.
        if (!StringUtils.isNullOrEmpty(message)) {

            String title = data.getString("title");
            if (StringUtils.isNullOrEmpty(title))
                title = getResources().getString(R.string.app_name);

            String body = data.getString("body");
            if (StringUtils.isNullOrEmpty(body))
                body = getResources().getString(R.string.new_message);

            showNotification(title, body, message);
        }
    }

    private void showNotification(String title, String body, String message) {
        // com login feito na sessão abre direto o mapa, senão passa pela splash
        Intent intent;
        if (TaxifoneClientApplication.getLoginDoneInCurrentSession()) {
            intent = new Intent(this, MapActivity.class);
            intent.putExtra(MapActivity.EXTRA_IN_MESSAGE, message);
        } else {
            intent = new Intent(this, SplashScreenActivity.class);
            intent.putExtra(SplashScreenActivity.EXTRA_IN_MESSAGE, message);
        }
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of the target
        // instead of stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // novo id a cada notificação, usado também como request code da PendingIntent
        int messageId = Preferences.nextNotificationId();

        // Using the per-notification id as request code keeps each PendingIntent distinct, so one
        // notification's message extra does not overwrite another's. FLAG_ONE_SHOT lets the intent
        // fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, messageId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_email_not)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the same fresh id gives each message its own notification instead of
        // replacing the previous one.
        notificationManager.notify(messageId, notificationBuilder.build());
    }
}
