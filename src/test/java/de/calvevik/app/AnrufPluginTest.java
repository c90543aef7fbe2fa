/*
 * Calls the Capacitor plugin "Anruf" the way the page script does, through Geraet.rufen, and reads
 * the JSON reply; daten fails the test unless the reply reports success. Setup gives the shadow
 * AudioManager three communication devices before MainActivity starts, and the route tests depend
 * on these. The static field vollbild decides what canUseFullScreenIntent answers. The tests cover
 * joining and leaving a call, which asks for notification permission before starting the
 * foreground service and setting the audio route. They also cover reading and setting audio
 * routes, full-screen intent permission, battery optimization and the ringtone notification
 * channels.
 */
package de.calvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** Die Aufrufe der Seite an das Plugin "Anruf" ueber Capacitors Bruecke. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Geraet.SchattenServiceWorker.class, AnrufPluginTest.SchattenMeldungen.class })
public class AnrufPluginTest {

  /** Robolectric beantwortet canUseFullScreenIntent nicht; hier sagt es das Geraet. */
  @Implements(NotificationManager.class)
  public static class SchattenMeldungen extends ShadowNotificationManager {
    /**
     * Static, so a test can switch it without reaching the shadow instance. It is false until a
     * test sets it.
     */
    static boolean vollbild;

    @Implementation
    protected boolean canUseFullScreenIntent() {
      return vollbild;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager ton = app.getSystemService(AudioManager.class);
  private MainActivity seite;

  @Before
  public void starten() {
    // The order earpiece, speaker, Bluetooth SCO is the order in which tonwegZustand is expected
    // to list hoermuschel, lautsprecher and bluetooth.
    shadowOf(ton).setAvailableCommunicationDevices(List.of(
        geraet(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
        geraet(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
        geraet(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
    seite = Geraet.starten().get();
  }

  private static AudioDeviceInfo geraet(int art) {
    return AudioDeviceInfoBuilder.newBuilder().setType(art).build();
  }

  private static JSONObject daten(JSONObject antwort) throws Exception {
    // Passes the whole reply as the failure message. Replies without data, such as the one to
    // verlassen, give an empty object.
    assertTrue(antwort.toString(), antwort.getBoolean("success"));
    return antwort.optJSONObject("data") != null ? antwort.getJSONObject("data") : new JSONObject();
  }

  @After
  public void schliessen() {
    Geraet.schliessen();
  }

  /** Betreten: erst die Frage nach Meldungen, dann Dienst und Tonweg, egal wie sie ausgeht. */
  @Test
  public void betretenFragtErstUndVerlassenRaeumtAuf() throws Exception {
    // The permission is not granted, so betreten is expected to ask for POST_NOTIFICATIONS and
    // hold back its reply; no service may start yet.
    Geraet.rufen(seite, "betreten", "{\"video\":false}");
    ShadowActivity.PermissionsRequest frage = shadowOf(seite).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, frage.requestedPermissions[0]);
    assertNull(shadowOf(app).getNextStartedService());

    // A refusal; the call is still expected to go on.
    seite.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED });
    // Picks up the delayed reply; it is only accepted if it carries the callbackId of the last
    // call.
    JSONObject antwort = Geraet.rufenBeantwortet(seite);
    assertEquals("betreten", antwort.getString("methodName"));
    daten(antwort);

    Intent start = shadowOf(app).getNextStartedService();
    // Robolectric only records a started service. Building it from the recorded intent runs
    // onCreate and onStartCommand, so its foreground notification can be checked.
    AnrufDienst dienst = Robolectric.buildService(AnrufDienst.class, start).create().startCommand(0, 1).get();
    Notification meldung = shadowOf(dienst).getLastForegroundNotification();
    assertEquals("calvevik.sprachkanal", meldung.getChannelId());
    assertTrue((meldung.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, ton.getMode());
    // A voice call (video false) is expected to use the earpiece.
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, ton.getCommunicationDevice().getType());

    daten(Geraet.rufen(seite, "verlassen", "{}"));
    // Leaving must stop AnrufDienst and return the audio mode to normal.
    assertEquals(AnrufDienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(AudioManager.MODE_NORMAL, ton.getMode());
  }

  /** Betreten mit erteilter Erlaubnis: keine Frage; ein Videoanruf laeuft ueber den Lautsprecher. */
  @Test
  public void videoMitErlaubnisLaeuftUeberDenLautsprecher() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    daten(Geraet.rufen(seite, "betreten", "{\"video\":true}"));
    // With the permission already granted, no question may be asked.
    assertNull(shadowOf(seite).getLastRequestedPermission());
    assertEquals(AnrufDienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, ton.getMode());
    // Video switches to the speaker.
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, ton.getCommunicationDevice().getType());
  }

  /** Die Wege des Geraets, der jetzige, und das Umschalten. */
  @Test
  public void tonwegeLesenUndSetzen() throws Exception {
    JSONObject zustand = daten(Geraet.rufen(seite, "tonwegZustand", "{}"));
    assertEquals("[\"hoermuschel\",\"lautsprecher\",\"bluetooth\"]", zustand.getJSONArray("wege").toString());
    // Before any route is set, the speaker is expected as the current route.
    assertEquals("lautsprecher", zustand.getString("jetzt"));

    JSONObject gesetzt = daten(Geraet.rufen(seite, "tonwegSetzen", "{\"weg\":\"bluetooth\"}"));
    // ging reports whether the switch succeeded; jetzt must then name the new route.
    assertTrue(gesetzt.getBoolean("ging"));
    assertEquals("bluetooth", gesetzt.getString("jetzt"));
    assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, ton.getCommunicationDevice().getType());
  }

  @Test
  public void tonwegOhneWegWirdAbgelehnt() throws Exception {
    // Without weg the call fails with an error message instead of data.
    JSONObject antwort = Geraet.rufen(seite, "tonwegSetzen", "{}");
    assertFalse(antwort.getBoolean("success"));
    assertEquals("Kein Weg angegeben.", antwort.getJSONObject("error").getString("message"));
  }

  /** Vollbild-Anrufe nach der Erlaubnis des Geraets, und die Einstellung dazu. */
  @Test
  public void vollbildErlaubtUndEinstellen() throws Exception {
    SchattenMeldungen.vollbild = false;
    // The reply follows the shadow: false here and true after the switch below.
    assertFalse(daten(Geraet.rufen(seite, "vollbildErlaubt", "{}")).getBoolean("erlaubt"));
    SchattenMeldungen.vollbild = true;
    assertTrue(daten(Geraet.rufen(seite, "vollbildErlaubt", "{}")).getBoolean("erlaubt"));

    daten(Geraet.rufen(seite, "vollbildEinstellen", "{}"));
    Intent einstellung = shadowOf(app).getNextStartedActivity();
    // The settings screen must be opened for this app's own package.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, einstellung.getAction());
    assertEquals("package:de.calvevik.app", einstellung.getDataString());
  }

  /** Akku-Optimierung nach dem Zustand des Geraets, und die Bitte um Ausnahme. */
  @Test
  public void akkuFreiUndEinstellen() throws Exception {
    // The shadow PowerManager exempts nothing at first, so the expected answer is false until the
    // package is exempted.
    assertFalse(daten(Geraet.rufen(seite, "akkuFrei", "{}")).getBoolean("erlaubt"));
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("de.calvevik.app", true);
    assertTrue(daten(Geraet.rufen(seite, "akkuFrei", "{}")).getBoolean("erlaubt"));

    daten(Geraet.rufen(seite, "akkuEinstellen", "{}"));
    Intent bitte = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bitte.getAction());
    assertEquals("package:de.calvevik.app", bitte.getDataString());
  }

  /** Der eigene Ton ist voreingestellt; die Wahl bleibt, alte Kanaele gehen, der neue hat seinen Ton. */
  @Test
  public void klingeltonWaehlen() throws Exception {
    NotificationManager meldungen = app.getSystemService(NotificationManager.class);
    // A channel with the older id. Choosing a ringtone is expected to delete it.
    meldungen.createNotificationChannel(new NotificationChannel("calvevik-anrufe-2", "alt", NotificationManager.IMPORTANCE_HIGH));
    // The app's own ringtone is expected to be the default.
    assertTrue(daten(Geraet.rufen(seite, "klingeltonLesen", "{}")).getBoolean("eigener"));

    daten(Geraet.rufen(seite, "klingeltonSetzen", "{\"eigener\":false}"));
    assertFalse(daten(Geraet.rufen(seite, "klingeltonLesen", "{}")).getBoolean("eigener"));
    assertNull(meldungen.getNotificationChannel("calvevik-anrufe-2"));
    // Choosing the system sound is expected to create calvevik-anrufe-telefon with the default
    // ringtone.
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        meldungen.getNotificationChannel("calvevik-anrufe-telefon").getSound());

    daten(Geraet.rufen(seite, "klingeltonSetzen", "{\"eigener\":true}"));
    // Choosing the app's own sound is expected to create calvevik-anrufe-3, whose sound is the raw
    // resource klingelton.
    assertEquals("android.resource://de.calvevik.app/" + R.raw.klingelton,
        meldungen.getNotificationChannel("calvevik-anrufe-3").getSound().toString());
  }
}
