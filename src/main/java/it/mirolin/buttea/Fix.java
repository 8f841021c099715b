/*
 * An immutable position with its accuracy, time and source, plus the rules for ranking fixes and
 * judging them precise. It is built either from an Android Location or from saved values.
 */
package it.mirolin.buttea;

import android.location.Location;

/**
 * Una posizione con tutto cio' che serve per valutarla.
 */
final class Fix {

  // Fonte delle coordinate salvate, per distinguerle da quelle fresche.
  static final String FONTE_SALVATA = "archivio";

  final double lat;
  final double lon;
  final float accuratezzaMetri; // raggio di incertezza in metri, piu' basso e' meglio
  final long istante;
  final String fonte;

  private Fix(double lat, double lon, float accuratezzaMetri, long istante, String fonte) {
    this.lat = lat;
    this.lon = lon;
    this.accuratezzaMetri = accuratezzaMetri;
    this.istante = istante;
    this.fonte = fonte;
  }

  static Fix salvato(double lat, double lon, float m, long quando) {
    return new Fix(lat, lon, m, quando, FONTE_SALVATA);
  }

  /**
   * Da una Location di Android; null se la Location e' null.
   */
  static Fix da(Location location) {
    if (location == null) return null;
    // niente precisione dichiarata significa precisione peggiore possibile
    float m = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    String fonte = (location.getProvider() == null) ? "?" : location.getProvider();
    return new Fix(location.getLatitude(), location.getLongitude(), m,
        location.getTime(), fonte);
  }

  /**
   * Vero se questo fix va preferito all'altro.
   */
  boolean migliorDi(Fix altro) {
    // Within 30 s either way, the smaller accuracy radius wins and a tie keeps the other fix;
    // outside that window, age decides. Example: 8 m at t against 25 m at t+10 s is preferred, but
    // against 25 m at t+40 s it loses.
    if (altro == null) return true;
    long eta = istante - altro.istante;
    // piu' nuovo di oltre mezzo minuto: vince sempre
    if (eta > 30_000L) return true;
    // piu' vecchio di oltre mezzo minuto: perde sempre, anche se piu' preciso
    if (eta < -30_000L) return false;
    return accuratezzaMetri < altro.accuratezzaMetri;
  }

  boolean dallArchivio() {
    // Saved fixes are recognised only by their fonte string.
    return FONTE_SALVATA.equals(fonte);
  }

  /**
   * Precisione entro 20 metri.
   */
  boolean abbastanzaPreciso() {
    // A missing accuracy, stored as Float.MAX_VALUE, never passes this test.
    return accuratezzaMetri <= 20f;
  }
}
