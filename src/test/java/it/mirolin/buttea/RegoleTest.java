/*
 * Le regole su cui poggiano i lavori dell'app: quale fix vince, quando basta, come si scrive, cosa
 * torna dalla Memoria e cosa fa il Cercatore coi fix che arrivano.
 */
package it.mirolin.buttea;

import static it.mirolin.buttea.Avvio.apri;
import static it.mirolin.buttea.Avvio.arriva;
import static it.mirolin.buttea.Avvio.consenti;
import static it.mirolin.buttea.Avvio.gps;
import static it.mirolin.buttea.Avvio.posizione;
import static it.mirolin.buttea.Avvio.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks the rules directly: which of two fixes wins, when a fix is precise enough, how a fix is
 * built from a Location, how ages are written and what Memoria refuses. Two final tests apply the
 * same rules through MainActivity, fed by the Avvio helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RegoleTest {

  /**
   * Arbitrary base time in milliseconds; tests add offsets to it to build fixes of different ages.
   */
  private static final long T = 1_000_000_000L;

  @Test
  public void migliorDi() {
    Fix preciso = Fix.salvato(45, 9, 8f, T);
    assertTrue(preciso.migliorDi(null));
    // A newer but less precise fix loses until it is more than 30,000 ms newer: 30,001 ms wins,
    // exactly 30,000 ms does not. Equal accuracy only 1 s newer does not displace the older fix.
    assertTrue(preciso.migliorDi(Fix.salvato(45, 9, 25f, T + 10_000L)));
    assertFalse(preciso.migliorDi(Fix.salvato(45, 9, 25f, T + 30_001L)));
    assertTrue(Fix.salvato(45, 9, 100f, T + 30_001L).migliorDi(preciso));
    assertFalse(Fix.salvato(45, 9, 100f, T + 30_000L).migliorDi(preciso));
    assertFalse(Fix.salvato(45, 9, 8f, T + 1_000L).migliorDi(preciso));
  }

  @Test
  public void abbastanzaPrecisoEFixDaLocation() {
    // The 20 m threshold is inclusive: 20 passes, 20.5 fails.
    assertTrue(Fix.salvato(45, 9, 20f, T).abbastanzaPreciso());
    assertFalse(Fix.salvato(45, 9, 20.5f, T).abbastanzaPreciso());
    assertNull(Fix.da(null));
    // A Location with neither provider nor accuracy gives source "?", is never precise enough and
    // is described as "precisione sconosciuta".
    Fix senzaNiente = Fix.da(new Location((String) null));
    assertEquals("?", senzaNiente.fonte);
    assertFalse(senzaNiente.abbastanzaPreciso());
    assertEquals("fonte ?, precisione sconosciuta, adesso", Coordinate.dettaglio(senzaNiente, 0));
  }

  @Test
  public void eta() {
    // Ages below 60,000 ms read "adesso"; larger ones are written as minutes, hours or days, and a
    // single day still reads "giorni".
    assertEquals("adesso", Coordinate.eta(59_999L));
    assertEquals("1 min fa", Coordinate.eta(60_000L));
    assertEquals("1 h fa", Coordinate.eta(60 * 60_000L));
    assertEquals("1 giorni fa", Coordinate.eta(24 * 60 * 60_000L));
  }

  @Test
  public void memoriaScartaLoZero() {
    Memoria memoria = new Memoria(RuntimeEnvironment.getApplication());
    assertNull(memoria.ultima());
    // A fix at 0, 0 is saved, yet ultima() still returns null.
    memoria.salva(Fix.salvato(0, 0, 5f, T));
    assertNull(memoria.ultima());
  }

  @Test
  public void unFixPeggioreNonSostituisceIlMigliore() {
    consenti();
    MainActivity attivita = apri().get();
    arriva(45.46421, 9.19, 50f);
    // The 80 m fix arrives one second after the 50 m one, well inside 30 s, so the more precise
    // fix stays on screen.
    arriva(45.5, 9.2, 80f);
    assertEquals("45.464210, 9.190000", testo(attivita, 1));
  }

  @Test
  public void unSemePrecisoNonFermaLaRicerca() {
    consenti();
    // A 5 m GPS last known location is shown at once, yet a listener remains registered, so the
    // search goes on.
    shadowOf(gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
        posizione(LocationManager.GPS_PROVIDER, 45.46421, 9.19, 5f));
    MainActivity attivita = apri().get();
    assertEquals("45.464210, 9.190000", testo(attivita, 1));
    assertFalse(shadowOf(gps()).getLocationUpdateListeners().isEmpty());
  }
}
