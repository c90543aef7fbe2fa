package de.calvevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Vordergrunddienst, der während eines Sprachkanals mit einer dauerhaften Meldung läuft.
 * Ab Android 14 wird er als Mikrofon-Dienst ausgewiesen.
 */
public class AnrufDienst extends Service {

    private static final String KANAL = "calvevik.sprachkanal";
    private static final int MELDUNG = 1;

    /** Startet den Sprachdienst, ab Android 8 als Vordergrunddienst. */
    public static void starten(Context kontext) {
        Intent intent = new Intent(kontext, AnrufDienst.class);
        // From Android 8 the started service must call startForeground within a few seconds.
        // Otherwise the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            kontext.startForegroundService(intent);
        } else {
            kontext.startService(intent);
        }
    }

    /** Beendet den Dienst und nimmt die Meldung wieder mit. */
    public static void beenden(Context kontext) {
        kontext.stopService(new Intent(kontext, AnrufDienst.class));
    }

    @Override
    public int onStartCommand(Intent intent, int artDesStarts, int startId) {
        // From Android 8 the channel must exist before the notification is posted.
        kanalAnlegen();

        // Ein Tipp auf die Meldung holt die App wieder nach vorn.
        Intent zurueck = new Intent(this, MainActivity.class);
        zurueck.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT means repeated starts reuse the same PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent weg = PendingIntent.getActivity(
            this, 0, zurueck, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The constructor that takes a channel id exists only from Android 8.
        Notification.Builder bauer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, KANAL)
            : new Notification.Builder(this);
        Notification meldung = bauer
            .setContentTitle("Calvevik")
            .setContentText("Du bist in einem Sprachkanal.")
            .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
            .setContentIntent(weg)
            .setOngoing(true)
            .build();

        // From Android 14 the service type must be given here and also declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(MELDUNG, meldung,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            // The fixed id MELDUNG makes repeated starts replace the same notification.
            startForeground(MELDUNG, meldung);
        }
        // Wird der Dienst vom System beendet, soll er nicht von selbst neu starten.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    /** Legt den Meldekanal an, falls es ihn noch nicht gibt. */
    private void kanalAnlegen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager verwalter = getSystemService(NotificationManager.class);
        // An existing channel is left untouched, including any settings the user changed.
        if (verwalter.getNotificationChannel(KANAL) != null) {
            return;
        }
        NotificationChannel kanal = new NotificationChannel(KANAL, "Sprachkanal",
            NotificationManager.IMPORTANCE_LOW); // niedrig: ohne Ton und ohne Aufpoppen
        kanal.setDescription("Zeigt an, dass Calvevik gerade in einem Sprachkanal ist.");
        kanal.setShowBadge(false);
        verwalter.createNotificationChannel(kanal);
    }
}
