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
    String art = u.getScheme();
    String wirtsname = u.getHost();
    if (art == null || wirtsname == null) return null;

    String portteil = u.getPort() == -1 ? "" : ":" + u.getPort();

    return art + "://" + wirtsname + portteil;
  }

  /** Haben beide Adressen dieselbe Herkunft? */
  public static boolean eigen(String ziel, String starr) {
    String z = herkunft(ziel);
    String i = herkunft(starr);
    return z != null && i != null && z.equals(i);
  }
}
