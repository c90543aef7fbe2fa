package de.calvevik.app;

import android.net.Uri;

/**
 * Vergleicht Adressen anhand ihrer Herkunft (Schema, Host und Port).
 */
public final class Erlaubt {

  private Erlaubt() {}

  /**
   * Kuerzt eine Adresse auf Schema, Host und gegebenenfalls Port; {@code null}, wenn
   * Schema oder Host fehlen.
   */
  public static String herkunft(String roh) {
    if (roh == null) return null;
    Uri u = Uri.parse(roh.trim());
    String schema = u.getScheme();
    String host = u.getHost();
    if (schema == null || host == null) return null;

    String portteil = u.getPort() == -1 ? "" : ":" + u.getPort();

    return schema + "://" + host + portteil;
  }

  /** Haben beide Adressen dieselbe Herkunft? */
  public static boolean eigen(String ziel, String eigeneSeite) {
    String z = herkunft(ziel);
    String i = herkunft(eigeneSeite);
    // Path and query are ignored. If either side has no origin, the result is never a match.
    return z != null && i != null && z.equals(i);
  }
}
