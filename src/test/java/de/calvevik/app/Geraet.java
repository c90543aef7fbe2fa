package de.calvevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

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
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webview);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Ruft eine Methode des Plugins "Anruf", wie das Skript der Seite es tut; gibt die Antwort an die Seite. */
  static String rufen(MainActivity app, String methode, String optionen) {
    MessageHandler bruecke = (MessageHandler)
        shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bruecke.postMessage("{\"type\":\"message\",\"callbackId\":\"" + methode + "\",\"pluginId\":\"Anruf\","
        + "\"methodName\":\"" + methode + "\",\"options\":" + optionen + "}");
    warten();
    return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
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
