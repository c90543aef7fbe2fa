/*
 * Returns server.url from the bundled capacitor.config.json asset. The result is null when the
 * file, the server object or the key is missing, or when reading or parsing fails.
 */
package de.calvevik.app;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Liest die Serveradresse aus der mitgelieferten Capacitor-Konfiguration.
 */
public final class Herkunft {

  private Herkunft() {}

  /** {@code server.url} aus {@code capacitor.config.json}, oder {@code null}. */
  public static String ausEinstellung(Context c) {
    try (InputStream in = c.getAssets().open("capacitor.config.json")) {
      byte[] roh = new byte[in.available()];
      int gelesen = in.read(roh);
      // An empty file counts as missing.
      if (gelesen <= 0) return null;
      JSONObject alles = new JSONObject(new String(roh, 0, gelesen, "UTF-8"));
      JSONObject server = alles.optJSONObject("server");
      if (server == null) return null;
      return server.optString("url", null);
    } catch (Exception e) {
      return null;
    }
  }

}
