package de.calvevik.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor-Plugin rund um Anrufe: startet und beendet den {@link AnrufDienst}, steuert den
 * Tonweg, reicht einen offenen Anruf weiter und öffnet die nötigen Systemeinstellungen
 * (Vollbild-Anrufe, Akku-Optimierung) sowie die Klingeltonwahl über {@link Anrufanzeige}.
 */
@CapacitorPlugin(
    name = "Anruf",
    permissions = {
        @Permission(alias = "meldungen", strings = { "android.permission.POST_NOTIFICATIONS" }),
    }
)
public class AnrufPlugin extends Plugin {

    // These fields are static, so a call handed over by anrufHinlegen is kept independently of any
    // plugin instance.
    private static String offenerAnruf;
    private static boolean offenerAnrufVideo;
    private Tonweg tonweg;

    // The Tonweg is created lazily. Synchronization ensures that concurrent calls share one
    // instance.
    private synchronized Tonweg tonweg() {
        if (tonweg == null) tonweg = new Tonweg(getContext());
        return tonweg;
    }

    /** Startet den Dienst und den Tonweg; ab Android 13 wird vorher um die Meldungserlaubnis gebeten. */
    @PluginMethod
    public void betreten(PluginCall aufruf) {
        // Below Android 13, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("meldungen") != PermissionState.GRANTED) {
            // Nach der Frage geht es in nachDerFrage weiter, egal wie sie ausgeht.
            requestPermissionForAlias("meldungen", aufruf, "nachDerFrage");
            return;
        }
        AnrufDienst.starten(getContext());
        // A missing "video" value means audio only.
        tonweg().anfangen(aufruf.getBoolean("video", false));
        aufruf.resolve();
    }

    @PermissionCallback
    private void nachDerFrage(PluginCall aufruf) {
        // The answer to the permission question is not checked, so the service and Tonweg start
        // either way.
        AnrufDienst.starten(getContext());
        tonweg().anfangen(aufruf.getBoolean("video", false));
        aufruf.resolve();
    }

    /** Beendet den Dienst und räumt den Tonweg auf. */
    @PluginMethod
    public void verlassen(PluginCall aufruf) {
        AnrufDienst.beenden(getContext());
        tonweg().aufhoeren();
        aufruf.resolve();
    }

    /** Die verfügbaren Tonwege und der gerade genutzte. */
    @PluginMethod
    public void tonwegZustand(PluginCall aufruf) {
        var antwort = new JSObject();
        var wege = new JSArray();
        // An empty list gives an empty "wege" array.
        for (String h : tonweg().wege()) wege.put(h);
        antwort.put("wege", wege);
        antwort.put("jetzt", tonweg().jetziger());
        aufruf.resolve(antwort);
    }

    /** Setzt den Tonweg und meldet, ob es ging und welcher jetzt gilt. */
    @PluginMethod
    public void tonwegSetzen(PluginCall aufruf) {
        // Only a missing "weg" is rejected here. Whether the value is accepted is decided by
        // Tonweg.setzen.
        String weg = aufruf.getString("weg");
        if (weg == null) {
            aufruf.reject("Kein Weg angegeben.");
            return;
        }
        boolean geht = tonweg().setzen(weg);
        var antwort = new JSObject();
        antwort.put("ging", geht);
        // "jetzt" reports the path actually in use after the attempt, even if "ging" is false.
        antwort.put("jetzt", tonweg().jetziger());
        aufruf.resolve(antwort);
    }

    /** Merkt sich einen offenen Anruf, bis das Webfenster ihn abholt. */
    public static void anrufHinlegen(String offenerAnruf, boolean offenerAnrufVideo) {
        // A later call overwrites an earlier one that has not been picked up yet.
        AnrufPlugin.offenerAnruf = offenerAnruf;
        AnrufPlugin.offenerAnrufVideo = offenerAnrufVideo;
    }

    /** Gibt den gemerkten Anruf einmalig heraus und vergisst ihn dann. */
    @PluginMethod
    public void offenerAnruf(PluginCall aufruf) {
        var antwort = new JSObject();
        String offen = AnrufPlugin.offenerAnruf;
        // Without a pending call the answer is an empty object, so callers must check for a
        // missing dmId.
        if (offen != null) {
            antwort.put("dmId", offen);
            antwort.put("video", offenerAnrufVideo);
            // Both fields are reset so that a second request returns nothing.
            AnrufPlugin.offenerAnruf = null;
            offenerAnrufVideo = false;
        }
        aufruf.resolve(antwort);
    }

    /** Ob die App Anrufe im Vollbild anzeigen darf. */
    @PluginMethod
    public void vollbildErlaubt(PluginCall aufruf) {
        var antwort = new JSObject();
        antwort.put("erlaubt", Anrufanzeige.vollbildErlaubt(getContext()));
        aufruf.resolve(antwort);
    }

    /** Öffnet ab Android 14 die Einstellung für Vollbild-Anrufe. */
    @PluginMethod
    public void vollbildEinstellen(PluginCall aufruf) {
        // Below Android 14 this resolves without opening anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            var einstellung = new Intent(
                android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getContext().getPackageName()));
            einstellung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(einstellung);
        }
        aufruf.resolve();
    }

    /** Ob die App aus der Akku-Optimierung herausgenommen ist. */
    @PluginMethod
    public void akkuFrei(PluginCall aufruf) {
        var antwort = new JSObject();
        var akku = (PowerManager) getContext()
            .getSystemService(android.content.Context.POWER_SERVICE);
        // Ohne Akkuverwaltung gibt es nichts zu befreien.
        antwort.put("erlaubt", akku == null
            || akku.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        aufruf.resolve(antwort);
    }

    /** Bittet das System, die App von der Akku-Optimierung auszunehmen. */
    @PluginMethod
    public void akkuEinstellen(PluginCall aufruf) {
        var einstellung = new Intent(
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getContext().getPackageName()));
        einstellung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(einstellung);
        // This resolves right after the request opens, without waiting for the user's choice.
        aufruf.resolve();
    }

    /** Ob der eigene Klingelton gewählt ist. */
    @PluginMethod
    public void klingeltonLesen(PluginCall aufruf) {
        var antwort = new JSObject();
        antwort.put("eigener", Anrufanzeige.eigenerTon(getContext()));
        aufruf.resolve(antwort);
    }

    /** Wählt den Klingelton und legt danach den Anrufkanal an. */
    @PluginMethod
    public void klingeltonSetzen(PluginCall aufruf) {
        // A missing "eigener" selects the custom ringtone.
        Anrufanzeige.tonWaehlen(
            getContext(), aufruf.getBoolean("eigener", true));
        // The tone is chosen before the channel is created, because an app cannot change a
        // channel's sound once the channel exists.
        Anrufanzeige.kanalAnlegen(getContext());
        aufruf.resolve();
    }
}
