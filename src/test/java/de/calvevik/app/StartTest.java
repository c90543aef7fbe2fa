package de.calvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geraet.SchattenServiceWorker.class)
public class StartTest {

  @After
  public void schliessen() {
    Geraet.schliessen();
  }

  /** Die Bruecke laedt server.url, meldet das Plugin an und nimmt den eigenen Chrome-Client. */
  @Test
  public void startLaedtDieSeite() {
    ActivityController<MainActivity> start = Geraet.starten();
    MainActivity app = start.get();
    // Must match the port of the mock server in the other tests.
    assertEquals("http://localhost:8765", shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
    assertTrue(shadowOf(app.getBridge().getWebView()).getWebChromeClient() instanceof CalvevikWebChromeClient);
    assertNotNull(app.getBridge().getPlugin("Anruf"));
    // istSichtbar is static, so Geraet.schliessen pauses leftover activities to keep the value
    // from reaching the next test.
    assertTrue(MainActivity.istSichtbar());
    start.pause();
    assertFalse(MainActivity.istSichtbar());
  }

  /** Eine Anfrage der eigenen Seite geht an Capacitor, eine fremde wird abgelehnt. */
  @Test
  public void nurDieEigeneSeiteDarfFragen() {
    // Granted beforehand, so the request from the app's own origin can be answered with grant.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    MainActivity app = Geraet.starten().get();
    Anfrage eigene = new Anfrage("http://localhost:8765/");
    // Same port, but a different scheme and host; this request is expected to be denied.
    Anfrage fremde = new Anfrage("https://localhost.example:8765/");
    shadowOf(app.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(eigene);
    shadowOf(app.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(fremde);
    // Lets answers that are delivered through a looper arrive before the checks.
    Geraet.warten();
    assertEquals("ja", eigene.antwort);
    assertEquals("nein", fremde.antwort);
  }

  /** Eine Mikrofon-Anfrage der Seite. */
  private static final class Anfrage extends PermissionRequest {
    private final String herkunft;
    /**
     * Stays null until grant or deny is called, and then records "ja" or "nein".
     */
    String antwort;

    Anfrage(String herkunft) { this.herkunft = herkunft; }

    @Override public Uri getOrigin() { return Uri.parse(herkunft); }
    /**
     * Each request asks for audio capture alone.
     */
    @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
    @Override public void grant(String[] resources) { antwort = "ja"; }
    @Override public void deny() { antwort = "nein"; }
  }
}
