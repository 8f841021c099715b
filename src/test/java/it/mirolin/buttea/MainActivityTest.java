/*
 * Un test per ogni lavoro dell'app, da MainActivity aperta come dal launcher: Robolectric fa da
 * GPS, da permessi, da appunti e da Toast.
 */
package it.mirolin.buttea;

import static it.mirolin.buttea.Avvio.appunti;
import static it.mirolin.buttea.Avvio.apri;
import static it.mirolin.buttea.Avvio.arriva;
import static it.mirolin.buttea.Avvio.consenti;
import static it.mirolin.buttea.Avvio.gps;
import static it.mirolin.buttea.Avvio.posizione;
import static it.mirolin.buttea.Avvio.testo;
import static it.mirolin.buttea.Avvio.vista;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity through each of its jobs, starting it the way the launcher does, using the
 * Avvio helpers for permission, GPS fixes, screen text and clipboard. Each test sets the phone's
 * state before apri(), because the activity reads that state during setup: permission granted or
 * not, providers on or off, a saved fix, a last known location. It then advances the main looper
 * with fixes, satellite statuses or elapsed time, and reads the screen's children by index (child
 * 4 is the status line). The count of listeners on the shadow LocationManager shows whether
 * location updates are currently registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Text colour that the status line is expected to take on error states: permission denied, GPS
   * off and the five-minute timeout.
   */
  private static final int ROSSO = Color.parseColor("#B00020");

  @Test
  public void siApreDalLauncherColLogo() {
    MainActivity attivita = apri().get();
    // The logo has no index helper of its own, so it is reached as child 0 of the parent that
    // holds the text views.
    ImageView logo = (ImageView) ((ViewGroup) vista(attivita, 1).getParent()).getChildAt(0);
    // getCreatedFromResId confirms that the drawable was inflated from R.drawable.logo and not
    // from some other resource.
    assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    // Without permission and with no saved fix, the coordinates line shows only the dash
    // placeholder.
    assertEquals("—", testo(attivita, 1));
    assertEquals("Copia di nuovo", testo(attivita, 5));
    assertEquals("Cerca di nuovo", testo(attivita, 6));
  }

  @Test
  public void mostraECopiaLaPosizioneSalvata() {
    // The fix is saved before apri() so that startup finds it; its time is 2 × 3,600,000 ms in the
    // past, which gives the "2 h fa" in the detail line.
    new Memoria(RuntimeEnvironment.getApplication())
        .salva(Fix.salvato(45.1, 9.2, 12f, System.currentTimeMillis() - 2 * 3_600_000L));
    consenti();
    MainActivity attivita = apri().get();
    // Coordinates are written with six decimals, so 45.1 becomes "45.100000".
    assertEquals("45.100000, 9.200000", testo(attivita, 1));
    assertEquals("45.100000, 9.200000", appunti());
    assertEquals("ultima posizione salvata, 2 h fa, ±12 m", testo(attivita, 2));
    assertEquals("Negli appunti c'è l'ultima posizione salvata. Cerco quella attuale…",
        testo(attivita, 4));
    assertEquals("Copiata l'ultima posizione salvata", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void chiedeIlPermessoPoiRifiutatoOConcesso() {
    // consenti() is not called here, so the activity starts without any location permission.
    MainActivity attivita = apri().get();
    assertEquals("Serve il permesso di accedere alla posizione.", testo(attivita, 4));
    ShadowActivity.PermissionsRequest richiesta = shadowOf(attivita).getLastRequestedPermission();
    String[] permessi = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // Both fine and coarse location are requested, in this order.
    assertArrayEquals(permessi, richiesta.requestedPermissions);

    int[] negati = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
    attivita.onRequestPermissionsResult(richiesta.requestCode, permessi, negati);
    assertEquals("Senza il permesso di posizione non posso leggere le coordinate.",
        testo(attivita, 4));
    assertEquals(ROSSO, vista(attivita, 4).getCurrentTextColor());
    // After a denial no location listener may stay registered.
    assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());

    // l'app rilegge i permessi invece degli esiti
    consenti();
    attivita.onRequestPermissionsResult(richiesta.requestCode, permessi, negati);
    assertTrue(testo(attivita, 4).startsWith("Cerco i satelliti…"));
    // Exactly one listener, so granting the permission starts a single search.
    assertEquals(1, shadowOf(gps()).getLocationUpdateListeners().size());
  }

  @Test
  public void trovaCopiaESalvaLaPosizione() {
    consenti();
    // A network last known location with 300 m accuracy acts as a seed that is shown and copied
    // before any GPS fix arrives; 300 m is above the 20 m threshold, hence the "still refining"
    // status.
    shadowOf(gps()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(gps()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        posizione(LocationManager.NETWORK_PROVIDER, 45.5, 9.2, 300f));
    MainActivity attivita = apri().get();
    assertEquals("45.500000, 9.200000", testo(attivita, 1));
    assertEquals("Copiate, sto ancora affinando la posizione…", testo(attivita, 4));

    // An 8 m fix is within the 20 m threshold, so it ends the search: it is copied, saved to
    // Memoria and the listener is removed.
    arriva(45.46421, 9.19, 8f);
    assertEquals("45.464210, 9.190000", testo(attivita, 1));
    assertEquals("fonte gps, ±8 m, adesso", testo(attivita, 2));
    assertEquals("45.464210, 9.190000", appunti());
    assertEquals("Coordinate negli appunti. Incolla nella chat.", testo(attivita, 4));
    assertEquals(45.46421, new Memoria(attivita).ultima().lat, 0);
    // Only one Toast is counted over the whole run, covering both the seed copy and the precise
    // fix.
    assertEquals(1, ShadowToast.shownToastCount());
    assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void contaISatellitiFinoAUnFixPreciso() {
    consenti();
    ActivityController<MainActivity> controllo = apri();
    satelliti(12, 5);
    assertEquals("Satelliti agganciati 5 su 12 visti", testo(controllo.get(), 3));
    // tornando all'app con un fix preciso gia' a schermo il conteggio resta fermo
    arriva(45.46421, 9.19, 8f);
    // pause, stop and start reproduce leaving the app and coming back while the precise fix stays
    // on screen.
    controllo.pause().stop().start();
    satelliti(9, 3);
    assertEquals("Satelliti agganciati 5 su 12 visti", testo(controllo.get(), 3));
  }

  @Test
  public void colGpsSpentoApreLeImpostazioni() {
    consenti();
    // Permission is granted but the GPS provider is switched off, which leads to the settings
    // branch.
    shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    MainActivity attivita = apri().get();
    assertTrue(testo(attivita, 4).startsWith("Il GPS del telefono è spento."));
    assertEquals(ROSSO, vista(attivita, 4).getCurrentTextColor());
    assertEquals(View.VISIBLE, vista(attivita, 7).getVisibility());
    // Child 7 is the settings button; the intent it starts is read back from the shadow activity.
    vista(attivita, 7).performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(attivita).getNextStartedActivity().getAction());
  }

  @Test
  public void dopoCinqueMinutiSiArrende() {
    consenti();
    MainActivity attivita = apri().get();
    // Five minutes pass with no fix, which is enough to trigger the timeout, stop updates and
    // colour the status.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertTrue(testo(attivita, 4).startsWith("Nessun segnale satellitare in 5 minuti. "));
    assertEquals(ROSSO, vista(attivita, 4).getCurrentTextColor());
    assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());

    vista(attivita, 6).performClick();
    // A 50 m fix is above the 20 m threshold, so the search restarted by child 6 keeps going. When
    // the second timeout fires with this fix in hand, it ends with the limited-precision message
    // instead of the no-signal one.
    arriva(45.46421, 9.19, 50f);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertEquals("Coordinate negli appunti (precisione limitata).", testo(attivita, 4));
  }

  @Test
  public void copiaDiNuovo() {
    consenti();
    MainActivity attivita = apri().get();
    // Before any fix exists, "copy again" only shows a Toast.
    vista(attivita, 5).performClick();
    assertEquals("Ancora nessuna posizione", ShadowToast.getTextOfLatestToast());
    arriva(45.46421, 9.19, 50f);
    // The clipboard is overwritten with other text so the next click must really copy the fix
    // again.
    attivita.getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("", "altro"));
    vista(attivita, 5).performClick();
    assertEquals("45.464210, 9.190000", appunti());
    assertEquals("Coordinate copiate", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cercaDiNuovoRipartePulito() {
    consenti();
    MainActivity attivita = apri().get();
    satelliti(12, 5);
    arriva(45.46421, 9.19, 50f);
    // "Search again" after satellites and a 50 m fix clears the satellite line. The 50 m fix comes
    // back as the saved position with age "adesso", and a single listener shows that restarting
    // does not stack registrations.
    vista(attivita, 6).performClick();
    assertEquals("", testo(attivita, 3));
    assertTrue(testo(attivita, 2).startsWith("ultima posizione salvata, adesso"));
    assertEquals("Negli appunti c'è l'ultima posizione salvata. Cerco quella attuale…",
        testo(attivita, 4));
    assertEquals(1, shadowOf(gps()).getLocationUpdateListeners().size());
  }

  @Test
  public void smetteQuandoNonSiVedeERiparte() {
    consenti();
    ActivityController<MainActivity> controllo = apri();
    controllo.pause().stop();
    assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
    // A satellite status that arrives while the activity is stopped must not reach the screen.
    satelliti(12, 5);
    assertEquals("", testo(controllo.get(), 3));
    controllo.start();
    assertEquals(1, shadowOf(gps()).getLocationUpdateListeners().size());
  }

  // Col solo permesso approssimativo il telefono nega il conteggio dei satelliti.
  @Implements(LocationManager.class)
  public static class SatellitiNegati extends ShadowLocationManager {
    /**
     * Every GNSS status registration throws here, so the activity meets the SecurityException
     * while it starts its search.
     */
    @Implementation
    @Override
    protected boolean registerGnssStatusCallback(GnssStatus.Callback callback, Handler handler) {
      throw new SecurityException();
    }
  }

  @Test
  @Config(shadows = SatellitiNegati.class)
  public void smetteAncheSeISatellitiSonoNegati() {
    // Only coarse permission is granted, and this shadow refuses satellite counts.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    ActivityController<MainActivity> controllo = apri();
    assertEquals("Permesso di posizione negato dal sistema.", testo(controllo.get(), 4));
    controllo.pause().stop();
    // Even after the refusal, stopping leaves no location listener registered.
    assertTrue(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
  }

  // visti satelliti, i primi agganciati usati nel fix
  private static void satelliti(int visti, int agganciati) {
    GnssStatus.Builder stato = new GnssStatus.Builder();
    for (int i = 0; i < visti; i++) {
      // Apart from the used-in-fix flag, every satellite is the same: GPS constellation, id i+1,
      // signal 30, elevation 45, azimuth 90, with ephemeris and almanac, and no carrier or
      // baseband data.
      stato.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f,
          true, true, i < agganciati, false, 0f, false, 0f);
    }
    shadowOf(gps()).simulateGnssStatus(stato.build());
    // The main looper is idled so the status callback is delivered before the caller reads the
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
