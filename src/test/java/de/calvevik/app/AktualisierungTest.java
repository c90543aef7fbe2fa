/*
 * Checks the self-update at start-up against the mock server on port 8765. Each test writes a
 * manifest android.json into a temporary folder next to a fake APK, then starts MainActivity and
 * waits for the thread named calvevik-aktualisierung. It then reads the next started activity and
 * the cached file. A newer version with a matching hash must lead to an install intent. A wrong
 * hash or a version that is not newer must leave no intent and no file.
 */
package de.calvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.calvevik.attrappe.CalvevikServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Die Selbst-Aktualisierung beim Start, gegen die Attrappe des Servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geraet.SchattenServiceWorker.class)
public class AktualisierungTest {

  /**
   * A new folder for each test; the server serves it and the test writes the APK and the manifest
   * into it.
   */
  @Rule public TemporaryFolder ordner = new TemporaryFolder();

  private CalvevikServer server;
  /**
   * The fake APK. The manifest hash comes from these bytes, and the downloaded copy is compared
   * with them.
   */
  private final byte[] apk = "neue Fassung".getBytes(StandardCharsets.UTF_8);

  @Before
  public void serverStarten() throws Exception {
    // The constructor binds and starts the server, so the next test can only bind port 8765 again
    // after serverBeenden has stopped it.
    server = new CalvevikServer(8765, ordner.getRoot().toPath());
    Files.write(ordner.getRoot().toPath().resolve("calvevik-2.apk"), apk);
  }

  @After
  public void serverBeenden() {
    server.beenden();
    Geraet.schliessen();
  }

  /**
   * Writes the manifest with the version number, the file name and the hash. The hash goes in as
   * given, so a test can send it in upper case.
   */
  private void wegweiser(int stand, String sha256) throws Exception {
    Files.writeString(ordner.getRoot().toPath().resolve("android.json"),
        "{\"stand\":" + stand + ",\"datei\":\"calvevik-2.apk\",\"sha256\":\"" + sha256 + "\"}");
  }

  private static String hex(byte[] daten) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Turns each of the 32 digest bytes into two lowercase hex digits, giving 64 characters. For a
    // Byte, %02x adds 256 to negative values, so -1 becomes "ff", and the width of two keeps the
    // leading zero, so 10 becomes "0a".
    for (byte b : MessageDigest.getInstance("SHA-256").digest(daten)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  /** Startet die App und wartet, bis die Nachschau fertig ist; gibt den gestarteten Einbau oder null. */
  private Intent starten() {
    MainActivity app = Geraet.starten().get();
    // Joins the update thread first and only then idles the loopers, so any install intent is
    // already recorded when the next line reads it.
    Geraet.warten("calvevik-aktualisierung");
    return shadowOf(app).getNextStartedActivity();
  }

  private static File geladen() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "calvevik-2.apk");
  }

  @Test
  public void neuereFassungWirdGeladenUndEingebaut() throws Exception {
    // Upper-case hex: the app is expected to accept the hash without regard to case.
    wegweiser(2, hex(apk).toUpperCase());
    Intent einbau = starten();
    assertEquals(Intent.ACTION_VIEW, einbau.getAction());
    assertEquals("content://de.calvevik.app.fileprovider/aktualisierung/calvevik-2.apk",
        einbau.getData().toString());
    assertEquals("application/vnd.android.package-archive", einbau.getType());
    // Without the read grant the installer could not open the content URI.
    assertTrue((einbau.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("neue Fassung", new String(Files.readAllBytes(geladen().toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void falschePruefsummeLoeschtDieDatei() throws Exception {
    // Hash of other bytes: the download must be rejected and the file deleted again.
    wegweiser(2, hex("etwas anderes".getBytes(StandardCharsets.UTF_8)));
    assertNull(starten());
    assertFalse(geladen().exists());
  }

  @Test
  public void keineNeuereFassungLaedtNichts() throws Exception {
    // Version 1 is expected not to count as newer, so nothing is downloaded.
    wegweiser(1, hex(apk));
    assertNull(starten());
    assertFalse(geladen().exists());
  }
}
