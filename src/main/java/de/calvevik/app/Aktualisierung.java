/*
 * Looks on the server for a newer build and installs it. The server describes the build in a JSON
 * pointer with the fields stand, datei and sha256. nachsehen does all network and file work on its
 * own thread: herkunft reduces the given address to its origin, holen reads the pointer, laden
 * streams the APK into the cache, and pruefsumme hashes it. Only when the hash matches is einbauen
 * posted back to the UI thread. Any exception on the way is only logged, so a failed check never
 * reaches the caller.
 */
package de.calvevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Schaut auf dem Server nach, ob dort eine neuere Fassung der App liegt,
 * lädt sie, prüft ihre SHA-256-Summe und reicht sie dann zum Einbau weiter.
 */
public final class Aktualisierung {
    private Aktualisierung() {}

    private static final String MARKE = "CalvevikAktualisierung";
    private static final String WEGWEISER = "/dateien/android.json";

    /** Sieht im Hintergrund nach und baut eine neuere Fassung dann von selbst ein. */
    public static void nachsehen(Activity fenster, String adresse, int gerade) {
        new Thread(() -> {
            try {
                // Only scheme, host and port of the given address are kept, so any path on it is
                // dropped before the fixed pointer path is appended.
                JSONObject zeiger = holen(new URL(herkunft(adresse) + WEGWEISER));
                int neu = zeiger.getInt("stand");
                // Only a strictly higher stand leads to a download. For example, stand 12 against
                // gerade 12 returns at once.
                if (neu <= gerade) return; // nichts Neues

                // The file name carries the version number, so each version gets its own cache
                // file. A leftover file with the same name is overwritten by laden.
                File datei = new File(fenster.getCacheDir(), "calvevik-" + neu + ".apk");
                laden(new URL(herkunft(adresse) + "/dateien/" + zeiger.getString("datei")), datei);

                // Was nicht passen will, wird nicht angefasst.
                if (!pruefsumme(datei).equalsIgnoreCase(zeiger.getString("sha256"))) {
                    Log.w(MARKE, "Prüfsumme passt nicht -- die Datei wird nicht angefasst.");
                    datei.delete();
                    return;
                }
                // startActivity has to run on the UI thread. einbauen catches its own failures,
                // which therefore never reach the catch below.
                fenster.runOnUiThread(() -> einbauen(fenster, datei));
            } catch (Exception e) {
                // Kein Netz, kein Wegweiser, was auch immer -- nur vermerken.
                Log.i(MARKE, "keine Aktualisierung: " + e.getMessage());
            }
        }, "calvevik-aktualisierung").start();
    }

    /** Reicht die fertige Datei an Androids eigenen Einbau weiter. */
    private static void einbauen(Activity fenster, File apk) {
        try {
            // getUriForFile throws if no provider with this authority covers the cache file; the
            // catch then only logs it.
            Uri quelle = FileProvider.getUriForFile(
                fenster, fenster.getPackageName() + ".fileprovider", apk);
            Intent einbau = new Intent(Intent.ACTION_VIEW);
            einbau.setDataAndType(quelle, "application/vnd.android.package-archive");
            // NEW_TASK and the read grant let the installer activity open the content URI outside
            // this app's task.
            einbau.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fenster.startActivity(einbau);
        } catch (Exception e) {
            Log.w(MARKE, "Einbau ging nicht: " + e.getMessage());
        }
    }

    /** Schema, Host und gegebenenfalls Port der Adresse. */
    private static String herkunft(String adresse) {
        Uri u = Uri.parse(adresse);
        // getPort returns -1 when the address names no port, and then no colon is appended.
        int port = u.getPort();
        return u.getScheme() + "://" + u.getHost() + (port == -1 ? "" : ":" + port);
    }

    private static JSONObject holen(URL adresse) throws Exception {
        HttpURLConnection v = (HttpURLConnection) adresse.openConnection();
        v.setConnectTimeout(10000);
        v.setReadTimeout(10000);
        try (InputStream in = v.getInputStream()) {
            StringBuilder text = new StringBuilder();
            byte[] puffer = new byte[4096];
            for (int m; (m = in.read(puffer)) > 0; ) text.append(new String(puffer, 0, m, "UTF-8"));
            return new JSONObject(text.toString());
        } finally { v.disconnect(); }
    }

    private static void laden(URL adresse, File ziel) throws Exception {
        HttpURLConnection v = (HttpURLConnection) adresse.openConnection();
        v.setConnectTimeout(10000);
        // The APK download gets 60 seconds per read, against 10 seconds for the small pointer.
        v.setReadTimeout(60000);
        try (InputStream in = v.getInputStream();
             FileOutputStream aus = new FileOutputStream(ziel)) {
            byte[] puffer = new byte[65536];
            for (int m; (m = in.read(puffer)) > 0; ) aus.write(puffer, 0, m);
        } finally { v.disconnect(); }
    }

    private static String pruefsumme(File datei) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(datei)) {
            byte[] puffer = new byte[65536];
            for (int m; (m = in.read(puffer)) > 0; ) d.update(puffer, 0, m);
        }
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so SHA-256's 32 bytes give 64
        // characters; Locale.ROOT keeps the digits ASCII on any device locale.
        for (byte b : d.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }
}
