/*
 * Builds, posts and removes the incoming-call notification. A stored switch decides which of two
 * channels the notification uses: one with the bundled ringtone or one with the phone's default
 * ringtone. bauen creates that channel on first use and wires three PendingIntents: answer, full
 * screen and decline. zeigen posts the result under the fixed id NUMMER, and wegnehmen cancels
 * that same id, so a newer call replaces the older one instead of stacking. Klingeldienst calls
 * bauen directly to get the notification for its foreground start.
 */
package de.calvevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Baut die Mitteilung fuer einen eingehenden Anruf, zeigt sie an und nimmt sie
 * wieder weg.
 */
public final class Anrufanzeige {

  private Anrufanzeige() {}

  /** Kennungen frueherer Kanaele, die beim Anlegen geloescht werden. */
  private static final String[] KANAELE_ALT = { "calvevik-anrufe", "calvevik-anrufe-2" };

  /** Einstellungsdatei und Schalter fuer den eigenen Klingelton. */
  private static final String MERKER = "calvevik";
  /**
   * When the key has never been written, eigenerTon reads true, so the bundled tone is used until
   * tonWaehlen(c, false) runs.
   */
  private static final String SCHALTER = "eigenerKlingelton";

  static boolean eigenerTon(Context c) {
    return c.getSharedPreferences(MERKER, Context.MODE_PRIVATE).getBoolean(SCHALTER, true);
  }

  /** Waehlt zwischen dem eigenen Calvevik-Ton und dem Klingelton des Telefons. */
  public static void tonWaehlen(Context c, boolean eigener) {
    // Only the switch changes here; the channel for the new choice is created on the next
    // kanalAnlegen call, and the other channel is left in place.
    c.getSharedPreferences(MERKER, Context.MODE_PRIVATE).edit().putBoolean(SCHALTER, eigener).apply();
  }

  /** Kanal mit dem eigenen Calvevik-Ton. */
  public static final String KANAL = "calvevik-anrufe-3";

  /** Kanal mit dem Klingelton des Telefons. */
  public static final String KANAL_TELEFON = "calvevik-anrufe-telefon";

  /** Feste Nummer der Anruf-Mitteilung. */
  public static final int NUMMER = 4711;

  /** Der Kanal des gewaehlten Tons. */
  private static String kanalJetzt(Context c) {
    return eigenerTon(c) ? KANAL : KANAL_TELEFON;
  }

  public static void kanalAnlegen(Context c) {
    // Channels exist only from API 26 on, so older devices return here without any setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager m = c.getSystemService(NotificationManager.class);
    if (m == null) return;

    // Ein angelegter Kanal behaelt seinen Ton; alte Kennungen werden daher entfernt.
    for (String alt : KANAELE_ALT) m.deleteNotificationChannel(alt);

    String kanal = kanalJetzt(c);
    // An existing channel is left untouched, so sound and vibration set below only take effect for
    // a channel id that does not exist yet.
    if (m.getNotificationChannel(kanal) != null) return;
    NotificationChannel k = new NotificationChannel(
        kanal,
        kanal.equals(KANAL) ? "Anrufe (Calvevik-Ton)" : "Anrufe (Telefon-Ton)",
        NotificationManager.IMPORTANCE_HIGH);
    k.setDescription("Wenn dich jemand anruft.");
    k.setSound(kanal.equals(KANAL)
        ? Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.klingelton)
        : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    k.enableVibration(true);
    // Android reads this pattern as alternating wait and vibrate times in milliseconds: no wait,
    // then 800 ms vibrate, 800 ms pause, 800 ms vibrate, 800 ms pause.
    k.setVibrationPattern(new long[] { 0, 800, 800, 800, 800 });
    k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    m.createNotificationChannel(k);
  }

  public static void zeigen(Context c, String name, String art, String dmId, boolean video, String marke) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    Notification n = bauen(c, name, art, dmId, video, marke);
    // The fixed id means a second call replaces the first notification rather than adding one.
    if (m != null && n != null) m.notify(NUMMER, n);
  }

  public static Notification bauen(Context c, String name, String art, String dmId, boolean video, String marke) {
    // The channel must exist before the builder below references it by id.
    kanalAnlegen(c);

    // Annehmen: oeffnet die App mit dem Anruf in den Extras.
    Intent start = new Intent(c, MainActivity.class);
    start.setAction(Intent.ACTION_MAIN);
    start.addCategory(Intent.CATEGORY_LAUNCHER);
    start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // MainActivity reads these two extras to hand the accepted call to the page.
    start.putExtra("anruf_dm", dmId);
    start.putExtra("anruf_video", video);
    // Request codes 1, 2 and 3 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT makes each
    // new call overwrite the previous call's extras.
    PendingIntent annehmen = PendingIntent.getActivity(c, 1, start,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Der Vollbildschirm fuer den Anruf.
    Intent screen = new Intent(c, Anrufschirm.class);
    screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    screen.putExtra("anruf_wer", name);
    screen.putExtra("anruf_dm", dmId);
    screen.putExtra("anruf_video", video);
    screen.putExtra("anruf_marke", marke);
    PendingIntent voll = PendingIntent.getActivity(c, 3, screen,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Ablehnen: ein Broadcast mit der Marke an Bord.
    Intent absage = new Intent(c, Anrufknopf.class);
    // Anrufknopf ignores broadcasts that do not carry exactly this action.
    absage.setAction(Anrufknopf.ABLEHNEN);
    absage.putExtra("marke", marke);
    PendingIntent ablehnen = PendingIntent.getBroadcast(c, 2, absage,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, kanalJetzt(c))
        : new Notification.Builder(c);

    b.setSmallIcon(android.R.drawable.sym_action_call)
        .setContentTitle(name)
        .setContentText(art)
        .setCategory(Notification.CATEGORY_CALL)
        .setFullScreenIntent(voll, true)
        .setContentIntent(voll)
        .setColor(0xFF0284C7)
        .setOngoing(true)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // After 45000 ms the system removes the notification by itself. This matches the 45 s screen
      // wake in Klingeldienst.
      b.setColorized(true).setTimeoutAfter(45000L);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Ab Android 12 die Anruf-Darstellung des Systems.
      Person anrufer = new Person.Builder().setName(name).setImportant(true).build();
      // CallStyle takes decline first and answer second; the pre-12 branch adds the same two
      // actions in that order.
      b.setStyle(Notification.CallStyle.forIncomingCall(anrufer, ablehnen, annehmen)
          .setIsVideo(video));
    } else {
      b.addAction(new Notification.Action.Builder(
          android.R.drawable.ic_menu_close_clear_cancel, "Ablehnen", ablehnen).build());
      b.addAction(new Notification.Action.Builder(
          android.R.drawable.sym_action_call, "Annehmen", annehmen).build());
    }

    Notification n = b.build();
    // The flag is set on the built object because it has no builder setter; it makes the sound
    // repeat until the notification is cancelled or opened.
    n.flags |= Notification.FLAG_INSISTENT;
    return n;
  }

  /** Darf die Mitteilung als Vollbild erscheinen? Ab Android 14 braucht das eine Erlaubnis. */
  public static boolean vollbildErlaubt(Context c) {
    // Below API 34 no permission is needed, so this returns true without asking the manager.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    NotificationManager m = c.getSystemService(NotificationManager.class);
    return m != null && m.canUseFullScreenIntent();
  }

  public static void wegnehmen(Context c) {
    // The call cancels id NUMMER, the same id used by both zeigen and the foreground start in
    // Klingeldienst.
    NotificationManager m = c.getSystemService(NotificationManager.class);
    if (m != null) m.cancel(NUMMER);
  }
}
