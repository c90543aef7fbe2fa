package de.calvevik.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /** Ist die App gerade im Vordergrund? */
  private static boolean sichtbar = false;

  public static boolean istSichtbar() {
    return sichtbar;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins muessen vor super.onCreate angemeldet sein.
    registerPlugin(AnrufPlugin.class);
    super.onCreate(savedInstanceState);
    getBridge().getWebView().setWebChromeClient(
        new CalvevikWebChromeClient(getBridge(), getBridge().getConfig().getServerUrl()));
    Aktualisierung.nachsehen(this, getBridge().getConfig().getServerUrl(), eigenerStand());
    anrufWeitergeben(getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
    sichtbar = true;
  }

  @Override
  public void onPause() {
    sichtbar = false;
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    setIntent(i);
    anrufWeitergeben(i);
  }

  /** Reicht einen angenommenen Anruf aus dem Start-Intent an die Seite weiter. */
  private void anrufWeitergeben(Intent i) {
    if (i == null) return;
    String dm = i.getStringExtra("anruf_dm");
    if (dm == null || dm.isEmpty()) return;
    Klingeldienst.beenden(this);
    // Nur einmal weitergeben.
    i.removeExtra("anruf_dm");
    AnrufPlugin.anrufHinlegen(dm, i.getBooleanExtra("anruf_video", false));
  }

  /** Der eigene versionCode, oder {@link Integer#MAX_VALUE}, wenn er nicht lesbar ist. */
  private int eigenerStand() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
      return Integer.MAX_VALUE;
    }
  }
}
