package de.calvevik.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Steuert, über welchen Weg das Gespräch läuft: Lautsprecher, Hörmuschel (dicht
 * am Ohr) oder Bluetooth.
 */
public class Tonweg {

  /** Die drei Wege. */
  public static final String LAUTSPRECHER = "lautsprecher";
  public static final String HOERMUSCHEL = "hoermuschel";
  public static final String BLUETOOTH = "bluetooth";

  /** Schaltet den Bildschirm ab, wenn das Gerät am Ohr liegt. */
  private PowerManager.WakeLock naehe;

  private final AudioManager ton;

  /** Der Weg, den das Gerät gerade nutzt. */
  private String jetzt = LAUTSPRECHER;

  /** Der Tonmodus, den das Gerät vorher hatte. */
  private int modusVorher = AudioManager.MODE_NORMAL;

  private boolean laeuft = false;

  private final Context kontext;

  public Tonweg(Context kontext) {
    // Keep the application context so no short-lived context is held.
    this.kontext = kontext.getApplicationContext();
    this.ton = (AudioManager) this.kontext.getSystemService(Context.AUDIO_SERVICE);
  }

  /** Stellt das Gerät auf Gesprächsbetrieb und wählt Lautsprecher oder Hörmuschel. */
  public synchronized void anfangen(boolean video) {
    // Without an AudioManager nothing happens and no state changes.
    if (ton == null) return;
    // Save the prior mode only on the first start, so a repeated call never stores
    // MODE_IN_COMMUNICATION as the mode to return to.
    if (!laeuft) {
      modusVorher = ton.getMode();
      laeuft = true;
    }
    try {
      ton.setMode(AudioManager.MODE_IN_COMMUNICATION);
    } catch (Exception e) {
      Log.w("Calvevik", "Tonmodus liess sich nicht setzen", e);
    }
    setzen(video ? LAUTSPRECHER : HOERMUSCHEL);
  }

  /** Stellt das Gerät wieder zurück und schaltet den Näherungssensor ab. */
  public synchronized void aufhoeren() {
    if (ton == null) return;
    naeheAus();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ton.clearCommunicationDevice();
      } else {
        ton.setSpeakerphoneOn(false);
        ton.setBluetoothScoOn(false);
        ton.stopBluetoothSco();
      }
      // Without a prior anfangen there is no saved mode, so this falls back to MODE_NORMAL.
      ton.setMode(laeuft ? modusVorher : AudioManager.MODE_NORMAL);
    } catch (Exception e) {
      Log.w("Calvevik", "Tonweg liess sich nicht zurücksetzen", e);
    }
    // Reset even after a failed restore, so the next anfangen saves the mode again.
    laeuft = false;
    jetzt = LAUTSPRECHER;
  }

  /** Nennt die Wege, die das Gerät jetzt anbietet. */
  public synchronized List<String> wege() {
    List<String> wege = new ArrayList<>();
    if (ton == null) return wege;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        for (AudioDeviceInfo d : ton.getAvailableCommunicationDevices()) {
          String name = nameFuer(d.getType());
          if (name != null && !wege.contains(name)) wege.add(name);
        }
      } else {
        for (AudioDeviceInfo d : ton.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
          String name = nameFuer(d.getType());
          if (name != null && !wege.contains(name)) wege.add(name);
        }
      }
    } catch (Exception e) {
      Log.w("Calvevik", "Tonwege liessen sich nicht lesen", e);
    }
    // Immer der Lautsprecher als letzter Ausweg
    if (!wege.contains(LAUTSPRECHER)) wege.add(LAUTSPRECHER);
    return wege;
  }

  /** Der Weg, den das Gerät im Moment nutzt. */
  public synchronized String jetziger() {
    return jetzt;
  }

  /** Setzt einen Weg. */
  @SuppressWarnings("deprecation")
  public synchronized boolean setzen(String weg) {
    if (ton == null) return false;
    boolean geschafft = false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        geschafft = neu(weg);
      } else {
        geschafft = alt(weg);
      }
    } catch (Exception e) {
      Log.w("Calvevik", "Tonweg liess sich nicht setzen: " + weg, e);
    }
    // The current route and the sensor change only on success; on failure both stay as they were.
    if (geschafft) {
      jetzt = weg;
      // An der Hörmuschel schaltet der Näherungssensor den Bildschirm ab,
      // sobald das Gerät am Ohr liegt.
      if (HOERMUSCHEL.equals(weg)) naeheAn(); else naeheAus();
    }
    return geschafft;
  }

  /** Wählt den Weg über die Kommunikationsgeräte (ab Android 12). */
  @SuppressWarnings("deprecation")
  private boolean neu(String weg) {
    for (AudioDeviceInfo d : ton.getAvailableCommunicationDevices()) {
      if (weg.equals(nameFuer(d.getType()))) {
        return ton.setCommunicationDevice(d);
      }
    }
    // No available device of the wanted type means failure, and the route stays as it was.
    return false;
  }

  /** Wählt den Weg über Lautsprecher- und Bluetooth-Schalter (bis Android 11). */
  @SuppressWarnings("deprecation")
  private boolean alt(String weg) {
    if (BLUETOOTH.equals(weg)) {
      ton.setSpeakerphoneOn(false);
      ton.startBluetoothSco();
      ton.setBluetoothScoOn(true);
      return true;
    }
    ton.setBluetoothScoOn(false);
    ton.stopBluetoothSco();
    ton.setSpeakerphoneOn(LAUTSPRECHER.equals(weg));
    return true;
  }

  /** Ordnet einen Gerätetyp einem Weg zu. */
  private static String nameFuer(int typ) {
    switch (typ) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return HOERMUSCHEL;
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return LAUTSPRECHER;
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      // SCO and A2DP both count as Bluetooth, so wege reports it only once.
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
        return BLUETOOTH;
      default:
        return null;
    }
  }

  /** Schaltet den Näherungssensor an. */
  private void naeheAn() {
    if (naehe != null && naehe.isHeld()) return;
    try {
      PowerManager pm = (PowerManager) kontext.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return;
      if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
      naehe = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "calvevik:naehe");
      // Not reference-counted, so the single release in naeheAus always frees the lock.
      naehe.setReferenceCounted(false);
      // 60 * 60 * 1000 = 3,600,000 ms, so the system drops the lock by itself if it is never
      // released.
      naehe.acquire(60 * 60 * 1000L); // höchstens eine Stunde
    } catch (Exception e) {
      Log.w("Calvevik", "Näherungssensor liess sich nicht anschalten", e);
    }
  }

  /** Schaltet den Näherungssensor ab. */
  private void naeheAus() {
    try {
      if (naehe != null && naehe.isHeld()) naehe.release();
    } catch (Exception e) {
      Log.w("Calvevik", "Näherungssensor liess sich nicht abschalten", e);
    }
    // Cleared even when release failed, so the next naeheAn builds a new lock.
    naehe = null;
  }
}
