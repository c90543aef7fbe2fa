package de.calvevik.app;

import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Lässt Berechtigungsanfragen nur von der eigenen Seite zu.
 *
 * <p>Bei jeder Anfrage wird geprüft, ob ihre Herkunft zur eigenen Seite gehört;
 * Anfragen fremder Seiten werden abgelehnt.
 */
public class CalvevikWebChromeClient extends BridgeWebChromeClient {

  private final String eigeneSeite;

  public CalvevikWebChromeClient(Bridge bridge, String eigeneSeite) {
    super(bridge);
    this.eigeneSeite = eigeneSeite;
  }

  @Override
  public void onPermissionRequest(PermissionRequest anfrage) {
    if (!Erlaubt.eigen(String.valueOf(anfrage.getOrigin()), eigeneSeite)) {
      // Fremde Seite: ohne Fragen nein sagen
      anfrage.deny();
      return;
    }
    super.onPermissionRequest(anfrage);
  }
}
