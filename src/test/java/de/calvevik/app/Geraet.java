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

  /**
   * Every activity started through starten, so schliessen can pause them.
   */
  private static final List<ActivityController<MainActivity>> OFFEN = new ArrayList<>();

  /** Die callbackId des letzten Aufrufs der Seite. */
  private static int aufruf;

  /** Ohne WebView-Anbieter wirft ServiceWorkerController.getInstance(); hier tut er nichts. */
  @Implements(ServiceWorkerController.class)
  public static class SchattenServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        // Null settings: code that uses them fails under this shadow.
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
    // A WebView package is set before every start, since Robolectric provides none.
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webview);
    // setup runs create, start and resume, so the activity counts as visible.
    ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, absicht).setup();
    // Ein paar Bilder, damit die WebView auch bei angehaltenem Choreographer im Fenster haengt.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    OFFEN.add(start);
    return start;
  }

  /** Pausiert jede noch sichtbare MainActivity, damit {@link MainActivity#istSichtbar()} nicht in den naechsten Test reicht. */
  static void schliessen() {
    for (ActivityController<MainActivity> start : OFFEN) {
      // Activities a test already paused are skipped.
      if (start.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) start.pause();
    }
    // The list is cleared so the next test starts empty.
    OFFEN.clear();
  }

  /** Ruft eine Methode des Plugins "Anruf", wie das Skript der Seite es tut; gibt die Antwort an die Seite. */
  static JSONObject rufen(MainActivity app, String methode, String optionen) throws JSONException {
    MessageHandler bruecke = (MessageHandler)
        shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    // The callbackId goes up with every call, so rufenBeantwortet can tell this call's answer from
    // an older one.
    bruecke.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++aufruf) + "\",\"pluginId\":\"Anruf\","
        + "\"methodName\":\"" + methode + "\",\"options\":" + optionen + "}");
    return rufenBeantwortet(app);
  }

  /** Die Antwort der Bruecke auf den letzten Aufruf, oder null, solange keine kam. */
  static JSONObject rufenBeantwortet(MainActivity app) throws JSONException {
    warten();
    // window.Capacitor.fromNative({...})
    String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (js == null) return null;
    // Takes the text between the first "(" and the last ")": x({"a":1}) gives {"a":1}.
    JSONObject antwort = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // An answer to an earlier call gives null.
    return String.valueOf(aufruf).equals(antwort.getString("callbackId")) ? antwort : null;
  }

  /** Laesst die Faeden namens {@code faeden} (falls es sie gibt) und dann alle Looper zu Ende laufen. */
  static void warten(String... faeden) {
    // Threads are joined by name, at most 20 s each. A name with no running thread is skipped, and
    // a thread that starts later is not waited for.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (String name : faeden) {
        if (name.equals(t.getName())) {
          try { t.join(20000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
      }
    }
    // After the threads have posted their results, all loopers are drained, the main looper last.
    for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
