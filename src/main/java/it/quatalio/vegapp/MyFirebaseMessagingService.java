package it.quatalio.vegapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.quatalio.vegapp.utils.Constants;
import it.quatalio.vegapp.utils.SPHelper;

/**
 * Classe per la gestione dei messaggi firebase
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Metodo usato per salvare il token mittente della notifica
     * @param _token token mittente della notifica
     */
    @Override
    public void onNewToken(String _token) {

        // The framework calls this whenever the token changes, so the stored value is always the
        // latest one issued.
        super.onNewToken(_token);
        setToken(this,_token);

    }

    /**
     * Metodo usato per impostare il token mittente della notifica
     * @param _context contesto in cui settare il token
     * @param _token _token mittente della notifica
     */
    public static void setToken(Context _context, String _token){

        // Stored under the key FCM_TOKEN, which getStoredToken also reads.
        SPHelper.setValue(_context, SPHelper.FCM_TOKEN, _token);

    }

    /**
     * Metodo usato per ottenere il token mittente della notifica
     * @param _context contesto da cui leggere il token
     * @return il token mittente della notifica
     */
    public static String getStoredToken(Context _context){

        // Returns "" until onNewToken has stored a token at least once.
        return SPHelper.getValue(_context.getApplicationContext(), SPHelper.FCM_TOKEN, SPHelper.DEFAULT_FCM_TOKEN);

    }

    /**
     * Metodo usato per ottenere la notifica
     * @param _remoteMessage oggetto contenente il messaggio di notifica
     */
    @Override
    public void onMessageReceived(RemoteMessage _remoteMessage) {

        super.onMessageReceived(_remoteMessage);

        try {

            // getNotification() is null for data-only messages. The exception is caught below, so
            // such messages show nothing.
            showNotification(_remoteMessage.getNotification().getTitle(), _remoteMessage.getNotification().getBody());

        } catch(Exception _e){

            _e.printStackTrace();

        }
    }

    /**
     * Metodo usato per mostrare una notifica
     * @param _title titolo della notifica
     * @param _message messaggio della notifica
     */
    public void showNotification(String _title, String _message){

        // The same request code and intent are used every time, so every notification shares one
        // PendingIntent that opens MainActivity. FLAG_IMMUTABLE is required when targeting Android
        // 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getApplicationContext().getPackageName() + "/" + R.raw.notification);

        // Create the notification
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, Constants.FCM_CHANNEL)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.vegagest_icon)
                .setContentTitle(_title)
                .setContentText(_message)
                .setVibrate(Constants.DEFAULT_VIBRATE_PATTERN)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Notification Manager Object
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // ID Channel
        String channelId = Constants.FCM_CHANNEL;

        // priority Channel
        int priority = NotificationManager.IMPORTANCE_HIGH;

        // Android versions from Oreo
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Oreo on, the channel decides sound, vibration and importance, not the builder.
            // Re-creating a channel with an existing ID keeps the settings it was first created
            // with.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notifiche VegaGest", priority);
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            notificationManager.createNotificationChannel(notificationChannel);
            notification.setChannelId(channelId);
        }

        // Without this permission the message is dropped with no error.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS ) == PackageManager.PERMISSION_GRANTED) {
            // The fixed ID 101 makes each new message replace the one still on screen instead of
            // stacking.
            notificationManager.notify(101, notification.build());
        }

    }



}
