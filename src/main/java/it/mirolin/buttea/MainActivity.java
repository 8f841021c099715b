/*
 * Builds its screen in code, shows the saved position at once and then runs a Cercatore, copying
 * each better fix to the clipboard and into Memoria. onStart starts the search or asks for
 * permission, and onStop stops it; the permission result or the retry button start it again.
 * ultimo holds whatever is on screen, saved or fresh, and it decides how satellite counts,
 * timeouts and the copy button behave. giaAvvisato limits each search to one Toast. Everything,
 * including the Cercatore callbacks, runs on the main thread.
 */
package it.mirolin.buttea;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Trova la posizione GPS e la mette negli appunti, pronta da incollare in una chat.
 */
public final class MainActivity extends Activity implements Cercatore.Ascoltatore {

  /**
   * Only used to match the answer in onRequestPermissionsResult.
   */
  private static final int CODICE_PERMESSO = 41;

  private Cercatore cercatore;
  private Memoria memoria;

  private TextView coordinate;
  private TextView dettaglio;
  private TextView segnale;
  private TextView stato;

  // ultima posizione mostrata e copiata
  private Fix ultimo = null;

  private Button impostazioni;

  // Un solo Toast per ricerca
  private boolean giaAvvisato = false;

  @Override
  protected void onCreate(Bundle salvato) {
    super.onCreate(salvato);
    // The screen must be built first, because every later step writes to the TextViews it creates.
    setContentView(costruisciSchermo());
    memoria = new Memoria(this);
    cercatore = new Cercatore(this, this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reset on every start, so each new search may show one Toast again.
    giaAvvisato = false;
    // prima la posizione salvata, poi si cerca quella attuale
    mostraPosizioneSalvata();
    if (permessoConcesso()) {
      cerca();
    } else {
      // Granting either the fine or the coarse permission is enough, as permessoConcesso checks.
      stato.setText("Serve il permesso di accedere alla posizione.");
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
      }, CODICE_PERMESSO);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Listening stops whenever the activity is hidden, and onStart starts it again.
    cercatore.ferma();
  }

  @Override
  public void onRequestPermissionsResult(int codice, String[] permessi, int[] esiti) {
    if (codice != CODICE_PERMESSO) return;
    // Permissions are checked again instead of reading esiti, so a grant of either one counts.
    if (permessoConcesso()) {
      cerca();
    } else {
      mostraErrore("Senza il permesso di posizione non posso leggere le coordinate.");
    }
  }

  // --- Cercatore.Ascoltatore -------------------------------------------------

  @Override
  public void nuovoFix(Fix fix) {
    // Every fix that beats the previous best overwrites the clipboard and the saved position,
    // imprecise ones too. Last known locations from Cercatore arrive here with their provider as
    // source, so they count as fresh.
    mostra(fix);
    memoria.salva(fix);
    if (fix.abbastanzaPreciso()) {
      stato.setText("Coordinate negli appunti. Incolla nella chat.");
      // If the saved position's Toast already appeared in this search, this Toast is skipped.
      avvisaUnaVolta("Coordinate copiate");
    } else {
      stato.setText("Copiate, sto ancora affinando la posizione…");
      avvisaUnaVolta("Coordinate copiate (approssimative)");
    }
  }

  @Override
  public void satelliti(int agganciati, int visti) {
    // con una posizione fresca e precisa il conteggio non serve piu'
    if (ultimo != null && !ultimo.dallArchivio() && ultimo.abbastanzaPreciso()) return;
    segnale.setText("Satelliti agganciati " + agganciati + " su " + visti + " visti");
  }

  @Override
  public void gpsSpento() {
    mostraErrore("Il GPS del telefono è spento. Il GPS funziona senza internet: accendilo.");
    // Made visible only here, and hidden again by cerca.
    impostazioni.setVisibility(View.VISIBLE);
  }

  @Override
  public void scaduto() {
    // se c'e' gia' una posizione fresca, anche se imprecisa, non e' un errore
    if (ultimo == null || ultimo.dallArchivio()) {
      mostraErrore("Nessun segnale satellitare in 5 minuti. " +
          "Vai all'aperto, lontano da pareti, e riprova.");
    } else {
      stato.setText("Coordinate negli appunti (precisione limitata).");
    }
  }

  // --- Dentro ----------------------------------------------------------------

  private void mostraPosizioneSalvata() {
    if (ultimo != null) return;
    // Memoria returns null when nothing was saved or the saved point is 0,0, and then the screen
    // keeps its placeholder.
    Fix salvata = memoria.ultima();
    if (salvata == null) return;
    mostra(salvata);
    stato.setText("Negli appunti c'è l'ultima posizione salvata. Cerco quella attuale…");
    avvisaUnaVolta("Copiata l'ultima posizione salvata");
  }

  // mostra a schermo e copia negli appunti
  private void mostra(Fix fix) {
    // ultimo is set before copying, so the copy button and the callbacks see the same fix that is
    // on screen.
    ultimo = fix;
    String testo = Coordinate.perChat(fix);
    coordinate.setText(testo);
    dettaglio.setText(Coordinate.dettaglio(fix, System.currentTimeMillis()));
    negliAppunti(testo);
  }

  private void cerca() {
    impostazioni.setVisibility(View.GONE);
    // A disabled GPS is reported here before any status text is written, and the settings button
    // is shown.
    if (cercatore.gpsIndisponibile()) {
      gpsSpento();
      return;
    }
    // Undoes the red colour left by a previous mostraErrore.
    stato.setTextColor(Color.DKGRAY);
    if (ultimo == null) {
      stato.setText("Cerco i satelliti… senza internet il primo punto può richiedere qualche minuto.");
    }
    try {
      cercatore.avvia();
    } catch (SecurityException persoDurante) {
      mostraErrore("Permesso di posizione negato dal sistema.");
    }
  }

  private boolean permessoConcesso() {
    // Checks this process's own pid and uid, and either permission is enough.
    return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
               android.os.Process.myPid(), android.os.Process.myUid())
            == PackageManager.PERMISSION_GRANTED
        || checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
               android.os.Process.myPid(), android.os.Process.myUid())
            == PackageManager.PERMISSION_GRANTED;
  }

  private void negliAppunti(String testo) {
    ClipboardManager appunti = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (appunti == null) {
      mostraErrore("Appunti non disponibili su questo telefono.");
      return;
    }
    // Replaces whatever the clipboard held; "Buttea" is only the clip label.
    appunti.setPrimaryClip(ClipData.newPlainText("Buttea", testo));
  }

  private void avvisaUnaVolta(String messaggio) {
    if (giaAvvisato) return;
    giaAvvisato = true;
    Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
  }

  private void mostraErrore(String messaggio) {
    stato.setText(messaggio);
    stato.setTextColor(Color.parseColor("#B00020"));
  }

  // --- UI --------------------------------------------------------------------

  private View costruisciSchermo() {
    LinearLayout esterno = new LinearLayout(this);
    esterno.setOrientation(LinearLayout.VERTICAL);
    esterno.setGravity(Gravity.CENTER_VERTICAL);
    // 24 dp converted to pixels, for example 72 px at density 3; halves and quarters of it space
    // the views.
    int margine = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
        getResources().getDisplayMetrics());
    esterno.setPadding(margine, margine, margine, margine);

    esterno.addView(marchio(getResources().getDisplayMetrics(), margine));

    // Selezionabile per poterla copiare anche a mano.
    coordinate = new TextView(this);
    coordinate.setText("—");
    coordinate.setTextSize(30);
    coordinate.setTypeface(Typeface.MONOSPACE);
    coordinate.setTextIsSelectable(true);
    coordinate.setPadding(0, margine / 2, 0, 0);
    esterno.addView(coordinate);

    dettaglio = new TextView(this);
    dettaglio.setTextSize(14);
    dettaglio.setPadding(0, margine / 4, 0, 0);
    esterno.addView(dettaglio);

    segnale = new TextView(this);
    segnale.setTextSize(14);
    segnale.setPadding(0, margine / 4, 0, 0);
    esterno.addView(segnale);

    stato = new TextView(this);
    stato.setTextSize(16);
    stato.setTextColor(Color.DKGRAY);
    stato.setPadding(0, margine / 2, 0, margine / 2);
    esterno.addView(stato);

    Button copiaDiNuovo = new Button(this);
    copiaDiNuovo.setText("Copia di nuovo");
    copiaDiNuovo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // copia quel che c'e' senza ripartire a cercare
        if (ultimo == null) {
          Toast.makeText(MainActivity.this, "Ancora nessuna posizione", Toast.LENGTH_SHORT).show();
          return;
        }
        negliAppunti(Coordinate.perChat(ultimo));
        Toast.makeText(MainActivity.this, "Coordinate copiate", Toast.LENGTH_SHORT).show();
      }
    });
    distanzia(copiaDiNuovo, margine / 2);
    esterno.addView(copiaDiNuovo);

    Button riprova = new Button(this);
    riprova.setText("Cerca di nuovo");
    riprova.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The current search is stopped first. Clearing ultimo lets mostraPosizioneSalvata show
        // the saved fix again and gives cerca its initial message.
        cercatore.ferma();
        ultimo = null;
        giaAvvisato = false;
        coordinate.setText("—");
        dettaglio.setText("");
        segnale.setText("");
        stato.setTextColor(Color.DKGRAY);
        // intanto torna a vedersi la posizione salvata, se c'e'
        mostraPosizioneSalvata();
        // Without permission nothing is requested here, and only the saved position is shown until
        // the next onStart.
        if (permessoConcesso()) cerca();
      }
    });
    distanzia(riprova, margine * 2);
    esterno.addView(riprova);

    impostazioni = new Button(this);
    impostazioni.setText("Apri impostazioni posizione");
    impostazioni.setVisibility(View.GONE);
    impostazioni.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    });
    distanzia(impostazioni, margine * 2);
    esterno.addView(impostazioni);

    ScrollView scorrevole = new ScrollView(this);
    scorrevole.setFillViewport(true);
    scorrevole.addView(esterno, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return scorrevole;
  }

  private void distanzia(View v, int margineSopra) {
    LinearLayout.LayoutParams larghe = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    larghe.topMargin = margineSopra;
    v.setLayoutParams(larghe);
    v.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
        getResources().getDisplayMetrics()));
  }

  /**
   * Il logo in testa, centrato e grande al massimo un terzo del lato corto dello schermo.
   */
  private ImageView marchio(DisplayMetrics metriche, int margine) {
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    logo.setAdjustViewBounds(true);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Example: a 1080 × 2340 screen gives a logo of at most 360 px on each side.
    int lato = Math.min(metriche.widthPixels, metriche.heightPixels) / 3;
    logo.setMaxWidth(lato);
    logo.setMaxHeight(lato);
    logo.setContentDescription("Mirolin");
    LinearLayout.LayoutParams larghe = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    larghe.gravity = Gravity.CENTER_HORIZONTAL;
    larghe.bottomMargin = margine / 2;
    logo.setLayoutParams(larghe);
    return logo;
  }
}
