/*
 * Listens to all enabled location providers until a fix within 20 metres arrives or five minutes
 * pass, and reports improvements, satellite counts, a disabled GPS and the timeout to one
 * Ascoltatore. avvia seeds the search from last known locations, registers location updates and
 * the GNSS callback, then posts the timeout. ferma undoes all of this and is reached from the
 * timeout, from a precise fix or from the owner. Every callback runs on the main looper, so
 * migliore and attivo are only touched from that one thread.
 */
package it.mirolin.buttea;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Ascolta il GPS finche' trova un punto abbastanza preciso, poi smette da solo.
 *
 * La scelta del punto migliore sta dentro Fix: qui restano solo ascolto, scadenza e
 * conteggio satelliti.
 */
final class Cercatore implements LocationListener {

  interface Ascoltatore {
    void nuovoFix(Fix fix);
    void satelliti(int agganciati, int visti);
    void gpsSpento();
    void scaduto();
  }

  // Tempo massimo di ricerca prima di arrendersi.
  private static final long ATTESA_MASSIMA_MS = 5 * 60 * 1000L;

  private final LocationManager manager;
  private final Ascoltatore ascoltatore;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Best fix so far. ferma does not clear it, so after a restart a new fix still has to beat it
   * under Fix.migliorDi.
   */
  private Fix migliore = null;
  private boolean attivo = false;

  /**
   * Stops before reporting, so the owner hears of the timeout with updates already removed.
   */
  private final Runnable timeout = new Runnable() {
    @Override
    public void run() {
      ferma();
      ascoltatore.scaduto();
    }
  };

  /**
   * Counts the satellites used in the current fix against all visible ones: 5 used out of 12 seen
   * gives satelliti(5, 12).
   */
  private final GnssStatus.Callback satellitiCallback = new GnssStatus.Callback() {
    @Override
    public void onSatelliteStatusChanged(GnssStatus stato) {
      int agganciati = 0;
      for (int i = 0; i < stato.getSatelliteCount(); i++) {
        if (stato.usedInFix(i)) agganciati++;
      }
      ascoltatore.satelliti(agganciati, stato.getSatelliteCount());
    }
  };

  Cercatore(Context contesto, Ascoltatore ascoltatore) {
    this.manager = (LocationManager) contesto.getSystemService(Context.LOCATION_SERVICE);
    this.ascoltatore = ascoltatore;
  }

  /**
   * The LocationManager calls throw SecurityException when permission is missing, and it reaches
   * the caller.
   */
  void avvia() throws SecurityException {
    if (manager == null) {
      ascoltatore.gpsSpento();
      return;
    }
    if (gpsIndisponibile()) {
      ascoltatore.gpsSpento();
      return;
    }

    List<String> provider = providerAttivi();

    // Prima l'ultima posizione nota di ogni provider, cosi' c'e' subito qualcosa da mostrare.
    for (String p : provider) {
      // A provider with no stored location gives null and is skipped. A precise seed is reported
      // but, unlike in onLocationChanged, it does not stop the search.
      Fix vecchio = Fix.da(manager.getLastKnownLocation(p));
      if (vecchio != null && vecchio.migliorDi(migliore)) {
        migliore = vecchio;
        ascoltatore.nuovoFix(vecchio);
      }
    }

    // prima di registrare, cosi' ferma toglie anche gli aggiornamenti se una chiamata dopo fallisce
    attivo = true;
    // aggiornamenti al massimo una volta al secondo, senza distanza minima
    for (String p : provider) {
      manager.requestLocationUpdates(p, 1000, 0f, this, Looper.getMainLooper());
    }

    // il conteggio dei satelliti serve solo a mostrare l'avanzamento
    manager.registerGnssStatusCallback(satellitiCallback, handler);

    handler.postDelayed(timeout, ATTESA_MASSIMA_MS);
  }

  void ferma() {
    // Runs before the attivo check, so a pending timeout is cancelled even when nothing was
    // registered.
    handler.removeCallbacks(timeout);
    if (!attivo || manager == null) return;
    try {
      manager.removeUpdates(this);
      manager.unregisterGnssStatusCallback(satellitiCallback);
    } catch (SecurityException ignorabile) {
      // permesso revocato nel frattempo: non c'e' niente da cancellare
    }
    attivo = false;
  }

  /**
   * Vero se il provider gps manca o e' spento.
   */
  boolean gpsIndisponibile() {
    if (manager == null) return true;
    try {
      return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (IllegalArgumentException assente) {
      return true;
    }
  }

  // Solo i provider effettivamente attivi, eventualmente nessuno.
  private List<String> providerAttivi() {
    List<String> attivi = new ArrayList<>(3);
    if (manager == null) return attivi;

    String[] candidati = {
        LocationManager.GPS_PROVIDER,      // satelliti: serve senza internet
        LocationManager.PASSIVE_PROVIDER,  // posizioni gia' chieste da altre app
        LocationManager.NETWORK_PROVIDER   // cella/wifi
    };
    for (String candidato : candidati) {
      try {
        if (manager.isProviderEnabled(candidato)) attivi.add(candidato);
      } catch (IllegalArgumentException assente) {
        // provider assente su questo telefono: si passa al successivo
      }
    }
    return attivi;
  }

  @Override
  public void onLocationChanged(Location location) {
    Fix fix = Fix.da(location);
    // Example: best is 50 m at time t and a 15 m fix comes at t+5 s. It wins on accuracy and is
    // reported, and because it is at most 20 m it ends the search.
    if (fix == null || !fix.migliorDi(migliore)) return;
    migliore = fix;
    ascoltatore.nuovoFix(fix);
    // appena sotto la soglia di precisione si ferma da solo
    if (fix.abbastanzaPreciso()) ferma();
  }

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onStatusChanged(String provider, int stato, Bundle extra) {}
}
