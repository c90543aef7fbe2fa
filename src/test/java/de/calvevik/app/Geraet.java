package de.calvevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Der Teil des Geraets, den Robolectric nicht hat: ein WebView-Paket und ein
 * ServiceWorkerController. Dazu die Wege, auf denen Nutzer und Seite die App bedienen.
 */
final class Geraet {

  private Geraet() {}

  private static final List<ActivityController<MainActivity>> OFFEN = new ArrayList<>();

  /** Ohne WebView-Anbieter wirft ServiceWorkerController.getInstance(); hier tut er nichts. */
  @Implements(ServiceWorkerController.class)
  public static class SchattenServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Startet die App, wie der Launcher es tut. */
  static ActivityController<MainActivity> starten() {
    return starten(null);
  }

  /** Startet die App mit dem Intent {@code absicht}. */
  static ActivityController<MainActivity> starten(Intent absicht) {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webview);
    ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, absicht).setup();
    // Ein paar Bilder, damit die WebView auch bei angehaltenem Choreographer im Fenster haengt.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    OFFEN.add(start);
    return start;
  }

  /** Pausiert jede noch sichtbare MainActivity, damit {@link MainActivity#istSichtbar()} nicht in den naechsten Test reicht. */
  static void schliessen() {
    for (ActivityController<MainActivity> start : OFFEN) {
      if (start.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) start.pause();
    }
    OFFEN.clear();
  }

  /** Ruft eine Methode des Plugins "Anruf", wie das Skript der Seite es tut; gibt die Antwort an die Seite. */
  static JSONObject rufen(MainActivity app, String methode, String optionen) throws JSONException {
    MessageHandler bruecke = (MessageHandler)
        shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bruecke.postMessage("{\"type\":\"message\",\"callbackId\":\"" + methode + "\",\"pluginId\":\"Anruf\","
        + "\"methodName\":\"" + methode + "\",\"options\":" + optionen + "}");
    warten();
    return rufenBeantwortet(app);
  }

  /** Die letzte Antwort der Bruecke an die Seite. */
  static JSONObject rufenBeantwortet(MainActivity app) throws JSONException {
    warten();
    String antwort = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    // window.Capacitor.fromNative({...}), oder nichts, solange keine Antwort kam
    return antwort == null ? null : new JSONObject(antwort.substring(antwort.indexOf('(') + 1, antwort.lastIndexOf(')')));
  }

  /** Laesst alle Looper und den Faden mit dem Namen {@code faden} (falls es ihn gibt) zu Ende laufen. */
  static void warten(String... faeden) {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (String name : faeden) {
        if (name.equals(t.getName())) {
          try { t.join(20000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
      }
    }
    for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
