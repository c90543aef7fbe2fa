// Attrappe des Calvevik-Servers (der echte ist nicht zu haben): nur auf loopback, fuer Laeufe und Tests.
package de.calvevik.attrappe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liefert die Dateien eines Ordners unter /dateien/ (Wegweiser android.json und die APKs
 * der Aktualisierung) und nimmt unter POST /api/anruf/ablehnen die Absagen an.
 *
 * <p>Start: {@code java stubs/CalvevikServer.java <port> <ordner>}
 */
public final class CalvevikServer {

  private static final Pattern MARKE = Pattern.compile("\"marke\"\\s*:\\s*\"([^\"]*)\"");

  private final HttpServer server;

  /** Die empfangenen Marken der Absagen, in ihrer Reihenfolge. */
  public final List<String> marken = new CopyOnWriteArrayList<>();

  public CalvevikServer(int port, Path ordner) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/dateien/", austausch -> {
      Path datei = ordner.resolve(austausch.getRequestURI().getPath().substring("/dateien/".length()));
      if (Files.isRegularFile(datei)) {
        antworten(austausch, 200, Files.readAllBytes(datei));
      } else {
        antworten(austausch, 404, new byte[0]);
      }
    });
    server.createContext("/api/anruf/ablehnen", austausch -> {
      if (!"POST".equals(austausch.getRequestMethod())) {
        antworten(austausch, 405, new byte[0]);
        return;
      }
      Matcher m = MARKE.matcher(new String(austausch.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (!m.find()) {
        antworten(austausch, 400, new byte[0]);
        return;
      }
      marken.add(m.group(1));
      System.out.println("Absage mit Marke " + m.group(1));
      antworten(austausch, 204, null);
    });
    server.start();
  }

  public void beenden() {
    server.stop(0);
  }

  private static void antworten(HttpExchange austausch, int code, byte[] rumpf) throws IOException {
    austausch.sendResponseHeaders(code, rumpf == null ? -1 : rumpf.length);
    if (rumpf != null) {
      try (OutputStream aus = austausch.getResponseBody()) {
        aus.write(rumpf);
      }
    }
    austausch.close();
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path ordner = Path.of(args[1]).toAbsolutePath();
    new CalvevikServer(port, ordner);
    System.out.println("Calvevik-Attrappe auf http://localhost:" + port + ", Dateien aus " + ordner);
  }
}
