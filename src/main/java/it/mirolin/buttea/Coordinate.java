/*
 * Formats a Fix as the clipboard text and as the detail line shown under it.
 */
package it.mirolin.buttea;

import java.util.Locale;

/**
 * Da Fix al testo da copiare e da mostrare.
 */
final class Coordinate {

  private Coordinate() {}

  // Latitudine e longitudine con 6 decimali, separate da virgola.
  static String perChat(Fix fix) {
    // Locale.US keeps the decimal point, so the comma only separates the two values: 45.46421,
    // 9.19 gives "45.464210, 9.190000".
    return String.format(Locale.US, "%.6f, %.6f", fix.lat, fix.lon);
  }

  static String dettaglio(Fix fix, long adesso) {
    String acc = (fix.accuratezzaMetri == Float.MAX_VALUE)
        ? "precisione sconosciuta"
        : String.format(Locale.ITALY, "±%.0f m", fix.accuratezzaMetri);

    if (fix.dallArchivio()) {
      return "ultima posizione salvata, " + eta(adesso - fix.istante) + ", " + acc;
    }
    return "fonte " + fix.fonte + ", " + acc + ", " + eta(adesso - fix.istante);
  }

  // Quanto tempo fa, a partire da una durata in millisecondi.
  static String eta(long millis) {
    // Integer division truncates: 59 s gives "adesso", 90 min gives "1 h fa" and 50 h gives "2
    // giorni fa".
    long minuti = millis / 60_000L;
    if (minuti <= 0) return "adesso";
    if (minuti < 60) return minuti + " min fa";
    long ore = minuti / 60;
    if (ore < 24) return ore + " h fa";
    return (ore / 24) + " giorni fa";
  }
}
