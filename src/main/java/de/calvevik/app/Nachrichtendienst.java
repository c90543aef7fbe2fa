/*
 * Dispatches incoming FCM data messages on their art field: a call ending stops Klingeldienst and
 * closes Anrufschirm, a ring test or call starts Klingeldienst with fallback texts, and any other
 * message goes to the superclass.
 */
package de.calvevik.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Empfaengt FCM-Nachrichten und startet oder beendet das Klingeln.
 */
public class Nachrichtendienst extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage nachricht) {
    // A missing key yields null here, so each text below gets a default.
    Map<String, String> d = nachricht.getData();

    // Der Anruf ist vorbei: Klingeln und Vollbild beenden.
    if ("anruf-weg".equals(d.get("art"))) {
      Klingeldienst.beenden(getApplicationContext());
      Anrufschirm.schliessen();
      return;
    }
    // Klingelprobe: klingelt auch, wenn die App sichtbar ist.
    if ("klingelprobe".equals(d.get("art"))) {
      Klingeldienst.klingeln(getApplicationContext(),
          d.get("titel") != null ? d.get("titel") : "Klingelprobe",
          d.get("text") != null ? d.get("text") : "Calvevik prueft dein Telefon",
          "", false, "", true);
      return;
    }

    // A missing art value also lands here.
    if (!"anruf".equals(d.get("art"))) {
      super.onMessageReceived(nachricht);
      return;
    }

    // Video is on only for the exact value "1"; a missing dmId or marke becomes an empty string.
    Klingeldienst.klingeln(getApplicationContext(),
        d.get("titel") != null ? d.get("titel") : "Anruf",
        d.get("text") != null ? d.get("text") : "Anruf",
        d.get("dmId") != null ? d.get("dmId") : "",
        "1".equals(d.get("video")),
        d.get("marke") != null ? d.get("marke") : "");
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
  }
}
