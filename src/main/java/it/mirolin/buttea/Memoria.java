/*
 * Keeps one position in a private SharedPreferences file and rebuilds it as a saved Fix; every
 * salva overwrites the previous one. The source is not stored, so any fix ultima returns is marked
 * as coming from the archive.
 */
package it.mirolin.buttea;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * L'ultima posizione trovata, conservata per quando non ne arriva una nuova.
 */
final class Memoria {

  private static final String ARCHIVIO = "buttea";
  private static final String LAT = "lat";
  private static final String LON = "lon";
  private static final String ACC = "acc";
  private static final String QUANDO = "quando";

  private final SharedPreferences prefs;

  Memoria(Context contesto) {
    this.prefs = contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE);
  }

  void salva(Fix fix) {
    if (fix == null) return;
    // Doubles are stored as their raw long bits because SharedPreferences has no double type, and
    // apply writes asynchronously.
    prefs.edit()
        .putLong(LAT, Double.doubleToRawLongBits(fix.lat))
        .putLong(LON, Double.doubleToRawLongBits(fix.lon))
        .putFloat(ACC, fix.accuratezzaMetri)
        .putLong(QUANDO, fix.istante)
        .apply();
  }

  Fix ultima() {
    // QUANDO also serves as the marker that anything was saved.
    if (!prefs.contains(QUANDO)) return null;
    double lat = Double.longBitsToDouble(prefs.getLong(LAT, 0));
    double lon = Double.longBitsToDouble(prefs.getLong(LON, 0));
    float accuratezza = prefs.getFloat(ACC, Float.MAX_VALUE);
    long quando = prefs.getLong(QUANDO, 0);
    // 0,0 viene trattato come posizione non valida
    if (lat == 0.0 && lon == 0.0) return null;
    return Fix.salvato(lat, lon, accuratezza, quando);
  }
}
