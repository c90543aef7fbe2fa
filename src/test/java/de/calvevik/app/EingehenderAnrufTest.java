/*
 * Checks the incoming-call path. A push goes straight into Nachrichtendienst, which must start
 * Klingeldienst. klingeln builds that service from the recorded intent and returns its foreground
 * notification; the full-screen intent stored in that notification starts Anrufschirm. Swipes on
 * Anrufschirm must accept or decline the call. An accepted call must reach the page through
 * offenerAnruf exactly once. Setup pauses the Choreographer and turns the screen off before each
 * test.
 */
package de.calvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;

/** Der Push eines Anrufs, das Klingeln, der Anrufschirm, Annehmen und Ablehnen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geraet.SchattenServiceWorker.class)
public class EingehenderAnrufTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void bildschirmAus() {
    // Die Ringe des Anrufschirms pulsieren endlos: Bilder nur, wenn die Uhr weiterlaeuft.
    ShadowChoreographer.setPaused(true);
    // Screen off, so an incoming call is expected to take and hold a wake lock.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
  }

  /** Ein Push, wie die Firebase-Bibliothek ihn dem Dienst reicht. */
  private static void push(String... daten) {
    RemoteMessage.Builder nachricht = new RemoteMessage.Builder("calvevik@fcm.googleapis.com");
    // Arguments go in as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // at daten[i + 1].
    for (int i = 0; i < daten.length; i += 2) nachricht.addData(daten[i], daten[i + 1]);
    // Calls onMessageReceived on a service set up directly, bypassing Firebase delivery.
    Robolectric.setupService(Nachrichtendienst.class).onMessageReceived(nachricht.build());
  }

  private static void anruf() {
    // The fixed call data that later checks compare against: caller berta, dm-7, video "1" and
    // marke m-9.
    push("art", "anruf", "titel", "berta", "text", "ruft an", "dmId", "dm-7", "video", "1", "marke", "m-9");
  }

  /** Das Geraet erzeugt den gestarteten Klingeldienst; gibt seine Vordergrund-Meldung. */
  private Notification klingeln() {
    // Consumes the next started service, so each call of klingeln takes the next service the app
    // started.
    Intent start = shadowOf(app).getNextStartedService();
    Klingeldienst dienst = Robolectric.buildService(Klingeldienst.class, start).create().startCommand(0, 1).get();
    assertEquals(Anrufanzeige.NUMMER, shadowOf(dienst).getLastForegroundNotificationId());
    return shadowOf(dienst).getLastForegroundNotification();
  }

  private static Intent gespeichert(PendingIntent absicht) {
    // The shadow exposes the Intent wrapped in the PendingIntent, so its extras can be checked.
    return shadowOf(absicht).getSavedIntent();
  }

  /** Ein Zug mit dem Finger von {@code von} nach {@code bis}. */
  private static void wischen(View knopf, float von, float bis) {
    long t = SystemClock.uptimeMillis();
    // Touches at height 10 in view coordinates: down at x = von, a move to bis 50 ms later, and
    // the lift at bis after 60 ms.
    knopf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, von, 10, 0));
    knopf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bis, 10, 0));
    knopf.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, bis, 10, 0));
  }

  private static String text(Anrufschirm schirm, int id) {
    return ((TextView) schirm.findViewById(id)).getText().toString();
  }

  @After
  public void schliessen() {
    Geraet.schliessen();
  }

  /** Klingeldienst im Vordergrund mit Meldung 4711 im gewaehlten Kanal, Vollbild und geweckt. */
  @Test
  public void anrufKlingeltMitMeldungUndVollbild() {
    anruf();
    Notification meldung = klingeln();
    assertEquals("calvevik-anrufe-3", meldung.getChannelId());
    assertEquals("berta", meldung.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The decline action must carry the marke m-9, because Anrufknopf sends it to the server.
    Intent ablehnen = gespeichert(meldung.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
    assertEquals(Anrufknopf.ABLEHNEN, ablehnen.getAction());
    assertEquals("m-9", ablehnen.getStringExtra("marke"));
    Intent annehmen = gespeichert(meldung.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
    assertEquals(MainActivity.class.getName(), annehmen.getComponent().getClassName());

    // The full-screen intent must carry caller, conversation, video flag and marke as extras for
    // Anrufschirm.
    Intent voll = gespeichert(meldung.fullScreenIntent);
    assertEquals(Anrufschirm.class.getName(), voll.getComponent().getClassName());
    assertEquals("berta", voll.getStringExtra("anruf_wer"));
    assertEquals("dm-7", voll.getStringExtra("anruf_dm"));
    assertTrue(voll.getBooleanExtra("anruf_video", false));
    assertEquals("m-9", voll.getStringExtra("anruf_marke"));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  /** Ist die App sichtbar, klingelt nur die Probe; anruf-weg beendet Klingeln, Meldung und Vollbild. */
  @Test
  public void sichtbarNurDieProbeUndAnrufWegRaeumtAuf() {
    ActivityController<MainActivity> seite = Geraet.starten();
    anruf();
    // While MainActivity is resumed, a call push must start no Klingeldienst.
    assertNull(shadowOf(app).getNextStartedService());
    push("art", "klingelprobe");
    // A test-ring push still starts the service, with the caller set to Klingelprobe.
    assertEquals("Klingelprobe", shadowOf(app).getNextStartedService().getStringExtra("wer"));
    // After the pause the app counts as not visible, so the next call rings normally.
    seite.pause();

    anruf();
    Notification meldung = klingeln();
    Anrufschirm schirm = Robolectric.buildActivity(Anrufschirm.class, gespeichert(meldung.fullScreenIntent)).setup().get();
    // anruf-weg must stop the service, remove the notification with the id Anrufanzeige.NUMMER and
    // close the open Anrufschirm.
    push("art", "anruf-weg");
    assertEquals(Klingeldienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Anrufanzeige.NUMMER));
    assertTrue(schirm.isFinishing());
  }

  /** Nach rechts gewischt wird angenommen; die Seite bekommt den Anruf genau einmal. */
  @Test
  public void anrufschirmAnnehmen() throws Exception {
    anruf();
    Anrufschirm schirm = Robolectric.buildActivity(Anrufschirm.class, gespeichert(klingeln().fullScreenIntent)).setup().get();
    assertEquals("berta", text(schirm, R.id.name));
    assertEquals("Videoanruf", text(schirm, R.id.art));
    // For the name berta the initials field is expected to show BE.
    assertEquals("BE", text(schirm, R.id.kuerzel));

    // A swipe of 120 px to the right on the accept button.
    wischen(schirm.findViewById(R.id.annehmen), 0, 120);
    assertTrue(schirm.isFinishing());
    assertEquals(Klingeldienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    Intent weiter = shadowOf(schirm).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), weiter.getComponent().getClassName());

    // The accept intent from Anrufschirm opens MainActivity, which must then hold the call for the
    // page.
    ActivityController<MainActivity> seite = Geraet.starten(weiter);
    JSONObject offen = Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data");
    assertEquals("dm-7", offen.getString("dmId"));
    assertTrue(offen.getBoolean("video"));
    // The second query returns empty data, so the page receives the call only once.
    assertEquals(0, Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data").length());
  }

  /** Ein kurzer Zug federt zurueck; nach links gewischt geht die Absage mit der Marke an Anrufknopf. */
  @Test
  public void anrufschirmAblehnen() {
    anruf();
    Anrufschirm schirm = Robolectric.buildActivity(Anrufschirm.class, gespeichert(klingeln().fullScreenIntent)).setup().get();
    View ablehnen = schirm.findViewById(R.id.ablehnen);
    // 80 px to the left is expected to spring back: the screen stays open and nothing is
    // broadcast.
    wischen(ablehnen, 200, 120);
    assertFalse(schirm.isFinishing());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

    // 120 px to the left is expected to decline.
    wischen(ablehnen, 200, 80);
    assertTrue(schirm.isFinishing());
    Intent strahl = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(Anrufknopf.ABLEHNEN, strahl.getAction());
    // An explicit broadcast to Anrufknopf, carrying the call's marke.
    assertEquals(Anrufknopf.class.getName(), strahl.getComponent().getClassName());
    assertEquals("m-9", strahl.getStringExtra("marke"));
  }

  /** Annehmen aus der Meldung, beim Start und als neuer Intent der offenen App. */
  @Test
  public void annehmenAusDerMeldung() throws Exception {
    anruf();
    Intent annehmen = gespeichert(klingeln().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
    // Starting with the answer intent must stop Klingeldienst and leave the call waiting for the
    // page.
    ActivityController<MainActivity> seite = Geraet.starten(new Intent(annehmen));
    assertEquals(Klingeldienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals("dm-7", Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data").getString("dmId"));
    assertEquals(0, Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data").length());

    // The same intent delivered to the running activity must set a waiting call again, to be read
    // once more.
    seite.newIntent(new Intent(annehmen));
    assertTrue(Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data").getBoolean("video"));
    assertEquals(0, Geraet.rufen(seite.get(), "offenerAnruf", "{}").getJSONObject("data").length());
  }
}
