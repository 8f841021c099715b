/*
 * L'avvio dell'app su questa macchina, dove Robolectric fa da telefono: apre MainActivity come il
 * launcher, con il permesso di posizione concesso e il GPS acceso, le passa uno al secondo i fix
 * dati in -Dfix ("lat,lon,metri" separati da spazi) e stampa lo schermo, gli appunti e l'ultimo
 * Toast. Lo avvia il comando del README; i test ne usano gli aiuti.
 */
package it.mirolin.buttea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.Objects;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Avvio {

  @Test
  public void avvia() {
    consenti();
    MainActivity attivita = apri().get();
    for (String dato : System.getProperty("fix", "").trim().split("\\s+")) {
      if (dato.isEmpty()) continue;
      String[] v = dato.split(",");
      arriva(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Float.parseFloat(v[2]));
    }
    String[] nomi = {"coordinate", "dettaglio", "segnale", "stato"};
    for (int i = 0; i < nomi.length; i++) {
      System.out.println(nomi[i] + ": " + testo(attivita, i + 1));
    }
    System.out.println("appunti: " + appunti());
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
  }

  // La parte del telefono: permesso di posizione concesso e GPS acceso.
  static void consenti() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  static String appunti() {
    ClipboardManager appunti = RuntimeEnvironment.getApplication()
        .getSystemService(ClipboardManager.class);
    return appunti.hasPrimaryClip() ? appunti.getPrimaryClip().getItemAt(0).getText() + "" : "";
  }

  // MainActivity aperta come dal launcher, con l'intent che il manifest dichiara
  static ActivityController<MainActivity> apri() {
    Application app = RuntimeEnvironment.getApplication();
    Intent lancio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, Objects.requireNonNull(lancio)).setup();
  }

  static LocationManager gps() {
    return (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
  }

  // Un fix del GPS un secondo dopo il precedente, come l'app li chiede.
  static void arriva(double lat, double lon, float metri) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    shadowOf(gps()).simulateLocation(posizione(LocationManager.GPS_PROVIDER, lat, lon, metri));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Location posizione(String fonte, double lat, double lon, float metri) {
    Location posizione = new Location(fonte);
    posizione.setLatitude(lat);
    posizione.setLongitude(lon);
    posizione.setAccuracy(metri);
    posizione.setTime(System.currentTimeMillis());
    posizione.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return posizione;
  }

  // Il figlio i dello schermo: 0 il logo, 1-4 coordinate, dettaglio, segnale, stato, 5-7 i bottoni.
  static TextView vista(MainActivity attivita, int i) {
    ViewGroup contenuto = attivita.findViewById(android.R.id.content);
    ViewGroup esterno = (ViewGroup) ((ViewGroup) contenuto.getChildAt(0)).getChildAt(0);
    return (TextView) esterno.getChildAt(i);
  }

  static String testo(MainActivity attivita, int i) {
    return vista(attivita, i).getText().toString();
  }
}
