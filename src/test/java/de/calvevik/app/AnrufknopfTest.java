/*
 * Sends the decline broadcast to Anrufknopf and checks the result. With a marke, the mock server
 * on port 8765 must record that marke. Without one, nothing may be posted. Both cases must stop
 * Klingeldienst.
 */
package de.calvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.calvevik.attrappe.CalvevikServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Die Absage per Broadcast erreicht die Attrappe des Servers. */
@RunWith(RobolectricTestRunner.class)
public class AnrufknopfTest {

  @Rule public TemporaryFolder ordner = new TemporaryFolder();

  private CalvevikServer server;
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void serverStarten() throws Exception {
    server = new CalvevikServer(8765, ordner.getRoot().toPath());
  }

  @After
  public void serverBeenden() {
    server.beenden();
  }

  private void ablehnen(String marke) {
    Intent strahl = new Intent(app, Anrufknopf.class).setAction(Anrufknopf.ABLEHNEN);
    if (marke != null) strahl.putExtra("marke", marke);
    app.sendBroadcast(strahl);
    // The first wait lets the receiver run on the main looper. The second joins the thread
    // calvevik-absage, which sends the decline, and then idles again.
    Geraet.warten();
    Geraet.warten("calvevik-absage");
  }

  @Test
  public void absageMitMarkeErreichtDenServer() {
    ablehnen("marke-42");
    // marken holds the received markes in order of arrival, so exactly one entry means exactly one
    // post.
    assertEquals(List.of("marke-42"), server.marken);
    assertEquals(Klingeldienst.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void ohneMarkeWirdNichtsGesendet() {
    ablehnen(null);
    assertTrue(server.marken.isEmpty());
    assertEquals(Klingeldienst.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
