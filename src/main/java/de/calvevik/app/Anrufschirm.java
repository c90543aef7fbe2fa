package de.calvevik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Das Vollbild eines eingehenden Anrufs: nach rechts wischen nimmt an, nach links
 * lehnt ab.
 */
public class Anrufschirm extends Activity {

  /** Das gerade offene Vollbild, oder nichts. */
  private static WeakReference<Anrufschirm> offen;

  /** Wischweite in Pixeln, ab der ein Zug zaehlt. */
  private static final int WEG = 108;

  /** Schliesst das offene Vollbild, falls es eines gibt. */
  public static void schliessen() {
    // Copy the static field once, since fertig() may set it to null in the meantime.
    WeakReference<Anrufschirm> ref = offen;
    Anrufschirm schirm = ref == null ? null : ref.get();
    // runOnUiThread lets this be called from any thread.
    if (schirm != null) schirm.runOnUiThread(schirm::finish);
    offen = null;
  }

  @Override
  protected void onCreate(Bundle gespart) {
    super.onCreate(gespart);

    // Ueber der Sperre zeigen und den Bildschirm einschalten.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    setContentView(R.layout.anrufschirm);

    // A weak reference, so the static field never keeps a finished screen in memory.
    offen = new WeakReference<>(this);

    Intent in = getIntent();
    final String wer = leerAls(in.getStringExtra("anruf_wer"), "Anruf");
    final String dmId = leerAls(in.getStringExtra("anruf_dm"), "");
    final String marke = leerAls(in.getStringExtra("anruf_marke"), "");
    final boolean video = in.getBooleanExtra("anruf_video", false);

    ((TextView) findViewById(R.id.name)).setText(wer);
    ((TextView) findViewById(R.id.art)).setText(video ? "Videoanruf" : "Anruf");
    ((TextView) findViewById(R.id.kuerzel)).setText(kuerzel(wer));

    // Zwei pulsierende Ringe, die sich endlos wiederholen.
    final View ring = findViewById(R.id.ring);
    ring.animate().scaleX(1.07f).scaleY(1.07f).setDuration(700)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .withEndAction(new Runnable() { @Override public void run() {
          ring.animate().scaleX(1f).scaleY(1f).setDuration(700)
              .setInterpolator(new AccelerateDecelerateInterpolator())
              .withEndAction(this).start();
        }}).start();
    final View ring2 = findViewById(R.id.ring2);
    ring2.setAlpha(0.7f);
    // The 350 ms delay is half of the 700 ms pulse, so the second ring runs offset from the first.
    ring2.animate().scaleX(1.12f).scaleY(1.12f).setStartDelay(350).setDuration(700)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .withEndAction(new Runnable() { @Override public void run() {
          ring2.animate().scaleX(1f).scaleY(1f).setDuration(700)
              .setInterpolator(new AccelerateDecelerateInterpolator())
              .withEndAction(this).start();
        }}).start();

    // Annehmen: nach rechts.
    wischen(findViewById(R.id.annehmen), 1, () -> {
      // Ringing stops before the call is handed to the plugin and the app is opened.
      Klingeldienst.beenden(this);
      AnrufPlugin.anrufHinlegen(dmId, video);
      Intent start = new Intent(this, MainActivity.class);
      start.setAction(Intent.ACTION_MAIN);
      start.addCategory(Intent.CATEGORY_LAUNCHER);
      start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(start);
      fertig();
    });

    // Ablehnen: nach links, per Broadcast an den Anrufknopf.
    wischen(findViewById(R.id.ablehnen), -1, () -> {
      Intent absage = new Intent(this, Anrufknopf.class);
      absage.setAction(Anrufknopf.ABLEHNEN);
      absage.putExtra("marke", marke);
      sendBroadcast(absage);
      fertig();
    });
  }

  /**
   * Der Knopf folgt dem Finger; erst ein Zug ueber {@link #WEG} loest die Aktion aus.
   * {@code richtung} ist +1 fuer nach rechts, -1 fuer nach links. Zu kurze Zuege
   * federn zurueck.
   */
  private void wischen(final View knopf, final int richtung, final Runnable aktion) {
    // One-element arrays, because the lambda can only capture effectively final locals.
    float[] anfang = { 0f };
    boolean[] ausgeloest = { false };
    knopf.setOnTouchListener((v, ereignis) -> {
      switch (ereignis.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          anfang[0] = ereignis.getRawX();
          v.animate().cancel();
          return true;
        case MotionEvent.ACTION_MOVE: {
          // ausgeloest is never reset, so each button fires its action at most once per screen.
          if (ausgeloest[0]) return true; // nur einmal ausloesen
          float weit = (ereignis.getRawX() - anfang[0]) * richtung;
          // Clamped to 0..172.8 px (108 * 1.6). Dragging the wrong way stays at 0.
          weit = Math.max(0f, Math.min(weit, WEG * 1.6f));
          v.setTranslationX(richtung * weit);
          // Scale grows from 1.0 at rest to 1.1 at WEG and 1.16 at the limit.
          float groesse = weit / WEG * 0.1f + 1f;
          v.setScaleX(groesse);
          v.setScaleY(groesse);
          if (weit >= WEG) {
            ausgeloest[0] = true;
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            aktion.run();
          }
          return true;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
          if (!ausgeloest[0]) {
            // Only a drag that did not trigger springs back. A triggered button stays where it is.
            v.animate().translationX(0f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
          }
          return true;
        }
        default:
          // Other events are not consumed.
          return false;
      }
    });
  }

  /** Beendet die Animationen und schliesst die Seite samt Task. */
  private void fertig() {
    final View r1 = findViewById(R.id.ring);
    if (r1 != null) r1.animate().cancel();
    final View r2 = findViewById(R.id.ring2);
    if (r2 != null) r2.animate().cancel();
    // Cleared before finishing so a later schliessen() does not act on this screen.
    offen = null;
    finishAndRemoveTask();
  }

  /** Leer und fehlend sind hier dasselbe. */
  private static String leerAls(String wert, String ersatz) {
    return wert == null || wert.isEmpty() ? ersatz : wert;
  }

  /** Die ersten zwei Zeichen des Namens in Grossbuchstaben. */
  private static String kuerzel(String name) {
    String n = name.trim();
    // Example: " anna " becomes "AN", and "J" stays "J". A name made only of spaces gives an empty
    // string.
    String k = n.length() > 2 ? n.substring(0, 2) : n;
    return k.toUpperCase();
  }
}
