/*
 * Runs the incoming-call ring as a foreground service. klingeln packs the caller data into a start
 * intent; onStartCommand rebuilds the notification with Anrufanzeige.bauen, enters the foreground
 * under Anrufanzeige.NUMMER and wakes the screen. beenden stops the service and cancels the
 * notification, and onDestroy cancels it again and releases the wake lock. When the service cannot
 * start or cannot enter the foreground, the notification is posted directly instead.
 */
package de.calvevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Vordergrunddienst, der waehrend eines eingehenden Anrufs die Anruf-Mitteilung
 * traegt und den Bildschirm weckt.
 */
public class Klingeldienst extends Service {

  private static final String STARTEN = "de.calvevik.app.KLINGELN";

  private PowerManager.WakeLock wecker = null;

  /** Laesst klingeln, ausser die App ist gerade sichtbar. */
  public static void klingeln(Context c, String wer, String art, String dmId, boolean video,
      String marke) {
    klingeln(c, wer, art, dmId, video, marke, false);
  }

  /** Mit {@code proben} klingelt es auch, wenn die App sichtbar ist. */
  public static void klingeln(Context c, String wer, String art, String dmId, boolean video,
      String marke, boolean proben) {
    // MainActivity reports itself visible from onResume until onPause, so calls arriving then stay
    // silent unless proben is set.
    if (!proben && MainActivity.istSichtbar()) return;
    Intent i = new Intent(c, Klingeldienst.class);
    i.setAction(STARTEN);
    // These keys must match the ones read back through wort in onStartCommand.
    i.putExtra("wer", wer);
    i.putExtra("was", art);
    i.putExtra("dm", dmId);
    i.putExtra("video", video);
    i.putExtra("marke", marke);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // startForegroundService can throw when the app may not start services from the
        // background, which leads to the fallback below.
        c.startForegroundService(i);
      } else {
        c.startService(i);
      }
    } catch (Exception e) {
      // Darf der Dienst nicht starten, bleibt wenigstens die Mitteilung.
      Log.i("CalvevikAnruf", "Klingeldienst darf nicht starten: " + e.getMessage());
      Anrufanzeige.zeigen(c, wer, art, dmId, video, marke);
    }
  }

  /** Beendet den Dienst und nimmt die Mitteilung weg. */
  public static void beenden(Context c) {
    try {
      // Failures are swallowed so the notification is still cancelled in the next step.
      c.stopService(new Intent(c, Klingeldienst.class));
    } catch (Exception ignore) {
    }
    Anrufanzeige.wegnehmen(c);
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    // A null intent means the system restarted the service without a call, so it stops at once.
    if (i == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    String wer = wort(i, "wer", "Anruf");
    String art = wort(i, "was", "Anruf");
    String dmId = wort(i, "dm", "");
    boolean video = i.getBooleanExtra("video", false);
    String marke = wort(i, "marke", "");

    Notification n = Anrufanzeige.bauen(this, wer, art, dmId, video, marke);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // From API 34 on, the short-service type limits how long the service may stay in the
        // foreground; the system then calls onTimeout.
        startForeground(Anrufanzeige.NUMMER, n,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
      } else {
        startForeground(Anrufanzeige.NUMMER, n);
      }
    } catch (Exception e) {
      // Ohne Vordergrund bleibt nur die blosse Mitteilung.
      Log.i("CalvevikAnruf", "Vordergrund abgelehnt: " + e.getMessage());
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.notify(Anrufanzeige.NUMMER, n);
      stopSelf();
    }
    // The screen is woken even when the foreground start failed.
    bildschirmWecken();

    return START_NOT_STICKY;
  }

  /** Schaltet den Bildschirm ein, wenn er aus ist, fuer hoechstens 45 Sekunden. */
  private void bildschirmWecken() {
    try {
      PowerManager pm = getSystemService(PowerManager.class);
      // A lock already held by this instance is not taken a second time.
      if (pm == null || wecker != null) return;
      // An already active screen needs no wake lock.
      if (pm.isInteractive()) return;
      wecker = pm.newWakeLock(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK
              | PowerManager.ACQUIRE_CAUSES_WAKEUP
              | PowerManager.ON_AFTER_RELEASE,
          "calvevik:anruf");
      // The lock releases itself after 45000 ms. ON_AFTER_RELEASE keeps the screen lit briefly
      // after that.
      wecker.acquire(45000L);
    } catch (Exception e) {
      Log.i("CalvevikAnruf", "Bildschirm liess sich nicht wecken: " + e.getMessage());
    }
  }

  /** Das System beendet den kurzen Vordergrunddienst. */
  @Override
  public void onTimeout(int startId, int art) {
    stopSelf();
  }

  @Override
  public void onDestroy() {
    Anrufanzeige.wegnehmen(this);
    if (wecker != null) {
      try {
        // The timed acquire may already have released the lock, so it is released only if still
        // held.
        if (wecker.isHeld()) wecker.release();
      } catch (Exception ignore) {
      }
      wecker = null;
    }
    super.onDestroy();
  }

  private static String wort(Intent i, String schluessel, String ersatz) {
    String v = i.getStringExtra(schluessel);
    // Only a missing extra falls back to ersatz; an empty string is kept as it is.
    return v != null ? v : ersatz;
  }
}
