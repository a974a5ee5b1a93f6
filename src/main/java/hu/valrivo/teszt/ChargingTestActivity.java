/*
 * Runs a live charging measurement screen. onCreate registers for battery-change broadcasts and
 * starts a main-thread poll, and both paths call sample. sample reads a fresh reading from
 * DeviceProbe.measureCharging, tracks peak watts and milliamps while plugged, and refreshes the
 * status text and lastSnap. The primary button stays disabled until a plugged sample arrives. Each
 * of the three buttons finishes with RESULT_OK and the ok, notes and details extras; only the
 * primary path can report ok as true. onDestroy stops the poll and the receiver.
 */
package hu.valrivo.teszt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Interaktív töltés mérés – dedikált képernyő.
 * A felhasználó csatlakoztatja a töltőt; a rendszer feszültséget (V),
 * áramerősséget (mA) és teljesítményt (W) rögzít.
 * Elfogadás csak akkor, ha töltő csatlakoztatva volt ({@code plugged=true}).
 */
public class ChargingTestActivity extends AppCompatActivity {

    /**
     * Extra keys for the incoming intent (device_ids) and the result intent; CosmeticsActivity
     * declares the same strings.
     */
    public static final String EXTRA_OK = "ok";
    public static final String EXTRA_NOTES = "notes";
    public static final String EXTRA_DETAILS = "details_json";
    public static final String EXTRA_DEVICE_IDS = "device_ids";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when a plugged sample parses cleanly and never reset; finishOk requires it for a
     * true ok flag.
     */
    private boolean pluggedSeen = false;
    /**
     * Peaks are updated only from plugged samples, so both stay 0 until a charger is seen.
     */
    private double maxWatts = 0;
    private double maxMa = 0;
    /**
     * Latest one-line summary built by sample; the skip and fail buttons send it as details, and
     * finishOk falls back to it.
     */
    private String lastSnap = "";
    private TextView live;
    private TextView instruction;

    /**
     * The same method the receiver calls; sample reschedules this runnable itself after each run.
     */
    private final Runnable poll = this::sample;
    private final BroadcastReceiver battRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sample();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_step);

        TextView stepTitle = findViewById(R.id.stepTitle);
        stepTitle.setText("INTERAKTÍV · TÖLTÉS");
        ((TextView) findViewById(R.id.title)).setText("Csatlakoztasd a töltőt");
        ((TextView) findViewById(R.id.deviceIds)).setText(getIntent().getStringExtra(EXTRA_DEVICE_IDS));

        instruction = findViewById(R.id.instruction);
        instruction.setText(
                "Helyezd a telefont töltőre (USB-C / vezeték nélküli).\n"
                        + "A rendszer méri a feszültséget, áramerősséget és a teljesítményt (W).\n"
                        + "Várj 3–5 másodpercet a stabil méréshez, majd nyomd: Mérés kész.");

        live = findViewById(R.id.liveStatus);
        live.setText("Várakozás töltőre…");

        Button btnPrimary = findViewById(R.id.btnPrimary);
        Button btnSecondary = findViewById(R.id.btnSecondary);
        Button btnFail = findViewById(R.id.btnFail);
        btnSecondary.setVisibility(View.VISIBLE);
        btnFail.setVisibility(View.VISIBLE);

        btnPrimary.setText("Mérés kész – tovább");
        btnPrimary.setEnabled(false);
        btnSecondary.setText("Nincs töltőm most");
        btnFail.setText("Nem tölt / hibás");

        btnPrimary.setOnClickListener(v -> finishOk(true));
        btnSecondary.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_OK, false);
            data.putExtra(EXTRA_NOTES, "Töltés: kihagyva (nincs töltő)");
            // Skip and fail both return RESULT_OK with ok set to false, so the caller must read
            // EXTRA_OK, not the result code, to tell the outcome.
            data.putExtra(EXTRA_DETAILS, lastSnap);
            setResult(RESULT_OK, data);
            finish();
        });
        btnFail.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_OK, false);
            data.putExtra(EXTRA_NOTES, "Töltés: nem tölt / hibás · " + lastSnap);
            data.putExtra(EXTRA_DETAILS, lastSnap);
            setResult(RESULT_OK, data);
            finish();
        });

        // Battery broadcasts add extra samples between polls; the receiver is removed in
        // onDestroy.
        registerReceiver(battRx, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The first sample runs after onCreate returns; from then on sample keeps one pending poll
        // every 800 ms.
        mainHandler.post(poll);
    }

    private void sample() {
        JSONObject m = DeviceProbe.measureCharging(this);
        boolean plugged = m.optBoolean("plugged", false);
        String pt = m.optString("plug_type", "none");
        String w = m.optString("power_w", "0");
        String ma = m.optString("current_ma", "0");
        String v = m.optString("voltage_v", "0");

        // Missing values default to "0"; a non-numeric string throws here and skips both the peak
        // update and pluggedSeen for that sample, while the text below still shows the raw
        // strings. Peaks are tracked independently: plugged 1.5 W / 300 mA then 1.2 W / 350 mA
        // leaves maxWatts 1.5 and maxMa 350.
        try {
            double dw = Double.parseDouble(w);
            double dma = Double.parseDouble(ma);
            if (plugged) {
                pluggedSeen = true;
                if (dw > maxWatts) maxWatts = dw;
                if (dma > maxMa) maxMa = dma;
            }
        } catch (Exception ignored) {
        }

        lastSnap = String.format(Locale.US,
                "plug=%s V=%sV I=%smA P=%sW (max %.2fW / %.0fmA)",
                pt, v, ma, w, maxWatts, maxMa);

        if (plugged) {
            live.setText("✓ Töltő csatlakoztatva (" + pt + ")\n"
                    + v + " V · " + ma + " mA · " + w + " W\n"
                    + "Csúcs: " + String.format(Locale.US, "%.2f W · %.0f mA", maxWatts, maxMa));
            // Once enabled it is never disabled again, even if the charger is unplugged later.
            findViewById(R.id.btnPrimary).setEnabled(true);
        } else {
            live.setText("⏳ Nincs töltő – csatlakoztasd most…\n" + lastSnap);
        }

        // Keep a single polling chain even when the battery broadcast also triggers a sample
        mainHandler.removeCallbacks(poll);
        mainHandler.postDelayed(poll, 800);
    }

    private void finishOk(boolean ok) {
        Intent data = new Intent();
        String notes = String.format(Locale.US,
                "Töltés OK · max %.2f W · max %.0f mA · %s", maxWatts, maxMa, lastSnap);
        // If no plugged sample parsed, pluggedSeen is still false and ok goes out as false even
        // though the button was pressed.
        data.putExtra(EXTRA_OK, pluggedSeen && ok);
        data.putExtra(EXTRA_NOTES, notes);
        try {
            // Takes one more reading at finish time and adds the peaks as strings with 2 and 0
            // decimals plus the pluggedSeen flag; if building this JSON fails, the plain lastSnap
            // text is sent instead.
            JSONObject det = DeviceProbe.measureCharging(this);
            det.put("max_power_w", String.format(Locale.US, "%.2f", maxWatts));
            det.put("max_current_ma", String.format(Locale.US, "%.0f", maxMa));
            det.put("plugged_seen", pluggedSeen);
            data.putExtra(EXTRA_DETAILS, det.toString());
        } catch (Exception e) {
            data.putExtra(EXTRA_DETAILS, lastSnap);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the pending poll so sample cannot run on a destroyed screen; unregisterReceiver
        // throws IllegalArgumentException when the receiver is not registered, hence the guard.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(battRx);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
