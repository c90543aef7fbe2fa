/*
 * Handles the decline broadcast sent by the notification action or by the call screen. It first
 * stops the ringing and notification, then posts {"marke": ...} to the server's
 * /api/anruf/ablehnen on a background thread. goAsync keeps the receiver alive until finish runs.
 * If the config yields no server or the extra is missing, nothing is sent.
 */
package de.calvevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lehnt einen Anruf ab, ohne die App zu oeffnen, und meldet die Absage mit der
 * Marke an den Server.
 */
public class Anrufknopf extends BroadcastReceiver {
  public static final String ABLEHNEN = "de.calvevik.app.ABLEHNEN";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!ABLEHNEN.equals(intent.getAction())) return;

    // Erst das Klingeln beenden, dann die Absage melden.
    Klingeldienst.beenden(context);

    String marke = intent.getStringExtra("marke");
    // Only scheme, host and port of server.url are kept, so any path in it is dropped before
    // /api/anruf/ablehnen is appended.
    String herkunft = Erlaubt.herkunft(Herkunft.ausEinstellung(context));
    if (marke == null || herkunft == null) return;

    PendingResult ergebnis = goAsync();
    new Thread(() -> {
      try {
        HttpURLConnection u = (HttpURLConnection) new URL(herkunft + "/api/anruf/ablehnen").openConnection();
        u.setRequestMethod("POST");
        u.setRequestProperty("Content-Type", "application/json");
        u.setConnectTimeout(8000);
        u.setReadTimeout(8000);
        u.setDoOutput(true);
        try (OutputStream o = u.getOutputStream()) {
          // Quotes are stripped so the value cannot break the JSON string; for example ab"c is
          // sent as abc.
          o.write(("{\"marke\":\"" + marke.replace("\"", "") + "\"}").getBytes("UTF-8"));
        }
        // Reading the response code sends the request and waits for the answer; the code itself is
        // not checked.
        u.getResponseCode();
        u.disconnect();
      } catch (Exception e) {
        Log.i("CalvevikAnruf", "Absage kam nicht durch: " + e.getMessage());
      } finally {
        ergebnis.finish();
      }
    }, "calvevik-absage").start();
  }
}
