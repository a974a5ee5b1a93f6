/*
 * Runs a fixed-order device diagnostic wizard. On creation it probes the device on a worker thread
 * and shows an identity, battery and hardware summary. After the user confirms, it steps through
 * identity entry, display, touch, an automatic hardware suite, buttons, earpiece, charging and
 * cosmetics, then uploads. Each interactive step is a separate activity started through one result
 * launcher, and the shared step field tells the callback which result it is handling. Per-step
 * outcomes collect in an ordered map and are laid over the automatic engine results before the
 * device JSON and test list go to the API client and then to the results screen. An intent with
 * the RUN action, optionally carrying identifiers as extras, opens the same start dialog after a
 * short delay.
 */
package hu.valrivo.teszt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diagnosztika fiók nélkül indítható. Alapos vizsgálat + bridge RUN.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult; its
     * only job is to match between those two calls.
     */
    private static final int REQ_PERMS = 42;

    /**
     * Main-looper handler, used here only to post the delayed auto-start for the RUN action.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiClient api;
    /**
     * Stays null until the automatic suite or the upload creates it; uploadAndFinish uses null to
     * decide whether it must run the suite itself.
     */
    private TestEngine engine;
    /**
     * Latest device description. applyProbe and runAutoSuite replace it, and the identity and
     * charging handlers add fields to it in place.
     */
    private JSONObject deviceJson;

    private TextView deviceLine, batteryLine, metaLine, stepLabel, status;
    private ProgressBar progress;
    private Button btnStart;
    /**
     * Blocks a second wizard from starting. startWizard sets it, and only the end of
     * uploadAndFinish, on success or failure, clears it.
     */
    private boolean running = false;
    /**
     * Per-step results keyed by test key. Putting a key again replaces its value but keeps its
     * first position, and the upload applies entries in this order.
     */
    private final Map<String, JSONObject> overrides = new LinkedHashMap<>();

    /**
     * Declaration order is the wizard order, but advanceTo chains the steps explicitly. AUTO and
     * UPLOAD do their work in this activity, so the result callback has no case for them.
     */
    private enum Step { IDENTITY, DISPLAY, TOUCH, AUTO, BUTTONS, EARPIECE, CHARGING, COSMETICS, UPLOAD }
    private Step step = Step.IDENTITY;

    /**
     * One launcher serves every step and is registered as a field so it exists before the activity
     * starts. When a result arrives, step still holds the step whose activity just returned, which
     * picks the handler and the next step.
     */
    private final ActivityResultLauncher<Intent> stepLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                switch (step) {
                    case IDENTITY:
                        // Runs even when the identity screen was cancelled; with no data it only
                        // makes sure deviceJson exists.
                        applyIdentityResult(data);
                        advanceTo(Step.DISPLAY);
                        break;
                    case DISPLAY: {
                        // Passes only when the result is RESULT_OK and the activity set ok to
                        // true. Backing out or a missing extra records fail.
                        boolean dOk = result.getResultCode() == RESULT_OK && data != null && data.getBooleanExtra("ok", false);
                        putOverride("display", dOk ? "pass" : "fail",
                                dOk ? "Kijelző OK · " + idLineShort() : "Kijelző hiba / folt · " + idLineShort());
                        advanceTo(Step.TOUCH);
                        break;
                    }
                    case TOUCH: {
                        boolean tOk = result.getResultCode() == RESULT_OK && data != null && data.getBooleanExtra("ok", false);
                        // Unlike the display step, a touch failure or timeout is recorded as warn,
                        // not fail.
                        putOverride("touch", tOk ? "pass" : "warn",
                                tOk ? "Érintőrácsok teljes · " + idLineShort() : "Érintő részleges/időtúlépés · " + idLineShort());
                        advanceTo(Step.AUTO);
                        break;
                    }
                    case BUTTONS:
                        // Buttons and earpiece ignore the result code and read only the ok and
                        // notes extras.
                        handleInteractive("buttons", data, "Fizikai gombok");
                        advanceTo(Step.EARPIECE);
                        break;
                    case EARPIECE:
                        handleInteractive("earpiece", data, "Fülhallgató");
                        advanceTo(Step.CHARGING);
                        break;
                    case CHARGING:
                        handleCharging(data);
                        advanceTo(Step.COSMETICS);
                        break;
                    case COSMETICS:
                        handleCosmetics(data);
                        advanceTo(Step.UPLOAD);
                        break;
                }
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen on so the several-minute test sequence is not interrupted by the
        // display sleeping.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        api = new ApiClient(this);
        deviceLine = findViewById(R.id.deviceLine);
        batteryLine = findViewById(R.id.batteryLine);
        metaLine = findViewById(R.id.metaLine);
        stepLabel = findViewById(R.id.stepLabel);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        btnStart = findViewById(R.id.btnStart);

        TextView subtitle = findViewById(R.id.subtitle);
        if (subtitle != null) {
            subtitle.setText("Fiók nélkül indítható. Az eredmény azonnal látszik; mentéshez / emailhez belépés kell.");
        }

        // Stores identifiers handed over by the launching intent before the first probe is
        // started.
        applyBridgeIntentExtras(getIntent());

        btnStart.setOnClickListener(v -> confirmAndStart());
        // The dialog cannot be dismissed, so permissions are requested only through its button.
        // The probe still starts at once and runs again after the permission result.
        showPermissionRationaleThenRequest();
        refreshProbe();

        // An intent with this action only opens the confirmation dialog after 800 ms; the user
        // still has to press start.
        if (getIntent() != null && "hu.valrivo.teszt.RUN".equals(getIntent().getAction())) {
            handler.postDelayed(this::confirmAndStart, 800);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one. A new intent refreshes
        // the identifiers and the probe but never auto-starts the wizard.
        setIntent(intent);
        applyBridgeIntentExtras(intent);
        refreshProbe();
    }

    /** ADB bridge: -e imei / -e imei2 / -e serial */
    private void applyBridgeIntentExtras(Intent intent) {
        if (intent == null) return;
        String imei = intent.getStringExtra("imei");
        String imei2 = intent.getStringExtra("imei2");
        String serial = intent.getStringExtra("serial");
        // Saves only when at least one of the three extras is non-blank. The raw values, untrimmed
        // and possibly null, are passed on together.
        boolean has = (imei != null && !imei.trim().isEmpty())
                || (imei2 != null && !imei2.trim().isEmpty())
                || (serial != null && !serial.trim().isEmpty());
        if (!has) return;
        DeviceIdentity.saveOverride(this, imei, imei2, serial, "bridge_adb");
        log("Bridge azonosítók fogadva (IMEI/SN).");
    }

    private void showPermissionRationaleThenRequest() {
        new AlertDialog.Builder(this)
                .setTitle("Alapos vizsgálat – engedélyek")
                .setMessage("A diagnosztikához kérjük:\n\n"
                        + "• Telefon · Kamera · Mikrofon · Helymeghatározás · Bluetooth\n\n"
                        + "Fogadd el az engedélyeket a pontos eredményért.")
                .setPositiveButton("Engedélyek megadása", (d, w) -> requestPerms())
                .setCancelable(false)
                .show();
    }

    private void requestPerms() {
        List<String> need = new ArrayList<>();
        // Requested on every Android version. The additions below are gated by API level because
        // those permission constants exist only from 26 (phone numbers), 31 (Bluetooth connect and
        // scan) and 33 (notifications).
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE
        };
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        if (Build.VERSION.SDK_INT >= 26
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Without a request no permission callback arrives, so the probe is refreshed directly in
        // that case.
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
        } else {
            refreshProbe();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes whether or not anything was granted, so the summary shows whatever data is now
        // readable.
        if (requestCode == REQ_PERMS) refreshProbe();
    }

    private void refreshProbe() {
        // Probes off the main thread and posts the UI update back. On failure it shows only the
        // build manufacturer, model and exception message, and deviceJson keeps its previous
        // value.
        new Thread(() -> {
            try {
                JSONObject d = DeviceProbe.collect(this);
                runOnUiThread(() -> applyProbe(d));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    deviceLine.setText(Build.MANUFACTURER + " " + Build.MODEL);
                    batteryLine.setText("Akkumulátor: adat korlátozott");
                    metaLine.setText(e.getMessage());
                });
            }
        }).start();
    }

    private void applyProbe(JSONObject d) {
        deviceJson = d;
        // optString yields an empty string for missing keys, so absent fields leave gaps instead
        // of failing.
        deviceLine.setText(d.optString("brand") + " " + d.optString("model") + " · " + d.optString("os_version"));
        String cap = d.optString("battery_capacity_pct", "");
        String wear = d.optString("battery_wear_pct", "");
        String level = d.optString("battery_level", "");
        // Three cases. With capacity "87", wear "13" and level "64" the line reads capacity 87% ·
        // wear 13% · 64%. With no capacity but a level, only the charge level is shown. With
        // neither, a not-readable message is shown.
        if (!cap.isEmpty()) {
            batteryLine.setText("Kapacitás: " + cap + "%"
                    + (wear.isEmpty() ? "" : " · kopás: " + wear + "%")
                    + (level.isEmpty() ? "" : " · " + level + "%"));
        } else {
            batteryLine.setText(level.isEmpty()
                    ? "Akkumulátor: degradáció nem olvasható"
                    : "Töltöttség: " + level + "%");
        }
        // applyProbe is also called after identity entry and the automatic suite, so this block
        // shows the edited and merged values.
        metaLine.setText(buildIdBlock(d));
        log("Készülék felismerve. Indíthatod a diagnosztikát.");
    }

    /**
     * Builds the multi-line identity and hardware text. IMEI2, patch and serial-source lines are
     * left out when empty, and the other fields show a dash through emptyDash, apart from the raw
     * storage values.
     */
    private String buildIdBlock(JSONObject d) {
        StringBuilder sb = new StringBuilder();
        sb.append("IMEI: ").append(emptyDash(d.optString("imei")));
        if (!d.optString("imei2").isEmpty()) {
            sb.append("\nIMEI2: ").append(d.optString("imei2"));
        }
        // When the probe marks the serial as an Android ID, the serial_number value is shown under
        // the Android ID label and the factory serial is reported as unreadable.
        boolean snIsAid = d.optBoolean("serial_is_android_id", false);
        String sn = d.optString("serial_number");
        if (snIsAid) {
            sb.append("\nSN: gyári nem olvasható (Android korlátozás)");
            sb.append("\nAndroid ID: ").append(emptyDash(sn));
        } else {
            sb.append("\nSN: ").append(emptyDash(sn));
            if (!d.optString("serial_source").isEmpty()) {
                sb.append(" [").append(d.optString("serial_source")).append("]");
            }
        }
        sb.append("\nOS: ").append(d.optString("os_version")).append(" · SDK ").append(d.optString("sdk"));
        if (!d.optString("security_patch").isEmpty()) {
            sb.append("\nPatch: ").append(d.optString("security_patch"));
        }
        sb.append("\nHW: ").append(d.optString("hardware")).append(" / ").append(d.optString("board"));
        sb.append("\nKijelző: ").append(emptyDash(d.optString("display_size")));
        sb.append("\nKamerák: ").append(emptyDash(d.optString("camera_ids")));
        sb.append("\nSzenzorok: ").append(emptyDash(d.optString("sensor_count")));
        sb.append("\nTárhely: ").append(d.optString("storage_total"))
                .append(" (szabad ").append(d.optString("storage_free")).append(")");
        return sb.toString();
    }

    private static String emptyDash(String s) {
        // Null and empty strings both become an em dash.
        return s == null || s.isEmpty() ? "—" : s;
    }

    private String idLineShort() {
        // Gives an empty string before any probe has finished; used as the suffix of the display
        // and touch notes.
        if (deviceJson == null) return "";
        return "SN=" + emptyDash(deviceJson.optString("serial_number")) + " IMEI=" + emptyDash(deviceJson.optString("imei"));
    }

    private String deviceIdsExtra() {
        // Passes the short SN/IMEI line, which is empty here, when there is no device JSON, and
        // the full block otherwise.
        if (deviceJson == null) return idLineShort();
        return buildIdBlock(deviceJson);
    }

    // ═══════════════════════════════════════════════════════════════
    // ANONIM INDÍTÁS

    private void confirmAndStart() {
        // Ignores taps and RUN intents while a wizard is running. Cancelling the dialog changes
        // nothing.
        if (running) return;
        new AlertDialog.Builder(this)
                .setTitle("Teljes professzionális diagnosztika")
                .setMessage("A vizsgálat azonosítja a készüléket (IMEI, SN, OS, hardver),\n"
                        + "majd végigvisz a teszteken:\n\n"
                        + "• Kijelző · Érintő · Automata hardver\n"
                        + "• Gombok (nyomd meg – érzékeljük)\n"
                        + "• Fülhallgató (hallod?)\n"
                        + "• Töltés (W / mA mérés)\n"
                        + "• Esztétika (kérdőív)\n\n"
                        + "Kb. 4–8 perc.")
                .setPositiveButton("Indítás", (d, w) -> startWizard())
                .setNegativeButton("Mégse", null)
                .show();
    }

    private void startWizard() {
        running = true;
        // Resets per-run state. The engine is nulled so the upload can tell whether this run's
        // automatic suite produced one. deviceJson is kept so the identity step is prefilled from
        // the last probe.
        overrides.clear();
        engine = null;
        btnStart.setEnabled(false);
        progress.setProgress(3);
        status.setText("");
        log("Diagnosztika indul…");
        advanceTo(Step.IDENTITY);
    }

    private void applyIdentityResult(@Nullable Intent data) {
        if (deviceJson == null) {
            // A run can start before the background probe finishes, so an empty object stands in
            // for the device data.
            deviceJson = new JSONObject();
        }
        if (data == null) return;
        try {
            String imei = data.getStringExtra("imei");
            String imei2 = data.getStringExtra("imei2");
            String sn = data.getStringExtra("serial");
            boolean skipped = data.getBooleanExtra("skipped", false);
            // Only non-empty returned values overwrite probe values and are marked as manually
            // entered or confirmed.
            if (imei != null && !imei.isEmpty()) {
                deviceJson.put("imei", imei);
                deviceJson.put("imei_source", "manual_or_confirmed");
            }
            if (imei2 != null && !imei2.isEmpty()) deviceJson.put("imei2", imei2);
            // The imeis array holds only values returned by this step. If none were returned it is
            // empty even though imei may still be set from the probe.
            JSONArray arr = new JSONArray();
            if (imei != null && !imei.isEmpty()) arr.put(imei);
            if (imei2 != null && !imei2.isEmpty()) arr.put(imei2);
            deviceJson.put("imeis", arr);
            if (sn != null && !sn.isEmpty()) {
                deviceJson.put("serial_number", sn);
                deviceJson.put("serial_is_android_id", false);
                deviceJson.put("serial_source", "manual_or_confirmed");
            }
            DeviceIdentity.saveOverride(this, imei, imei2, sn, "manual_or_confirmed");
            applyProbe(deviceJson);
            String note = "IMEI=" + deviceJson.optString("imei", "—")
                    + " · SN=" + deviceJson.optString("serial_number", "—")
                    + (skipped ? " (kihagyva)" : "");
            // Warn only when there is no IMEI and the serial is flagged as an Android ID or not
            // flagged at all (the default is true). For example, a manually entered SN sets the
            // flag to false, giving pass even without an IMEI.
            String st = deviceJson.optString("imei").isEmpty() && deviceJson.optBoolean("serial_is_android_id", true)
                    ? "warn" : "pass";
            // The upload later calls engine.override for identity again after the map is applied,
            // using a different rule (warn only when both IMEI and SN are empty).
            putOverride("identity", st, note);
        } catch (Exception e) {
            log("Azonosító hiba: " + e.getMessage());
        }
    }

    private void advanceTo(Step next) {
        // step must be set before launching because the result callback reads it. Label fractions
        // and progress percentages are fixed checkpoints per step.
        step = next;
        switch (next) {
            case IDENTITY:
                stepLabel.setText("1/8 · IMEI / sorozatszám");
                progress.setProgress(8);
                Intent idIntent = new Intent(this, IdentityActivity.class);
                if (deviceJson != null) {
                    idIntent.putExtra("auto_imei", deviceJson.optString("imei"));
                    idIntent.putExtra("auto_imei2", deviceJson.optString("imei2"));
                    idIntent.putExtra("auto_serial", deviceJson.optString("serial_number"));
                    idIntent.putExtra("serial_is_aid", deviceJson.optBoolean("serial_is_android_id", false));
                    idIntent.putExtra("imei_source", deviceJson.optString("imei_source"));
                    idIntent.putExtra("serial_source", deviceJson.optString("serial_source"));
                    JSONArray attempts = deviceJson.optJSONArray("identity_attempts");
                    if (attempts != null && attempts.length() > 0) {
                        StringBuilder sb = new StringBuilder();
                        // Sends at most the first 12 probe attempts, joined by newlines into one
                        // string extra.
                        int n = Math.min(attempts.length(), 12);
                        for (int ai = 0; ai < n; ai++) {
                            if (ai > 0) sb.append('\n');
                            sb.append(attempts.optString(ai));
                        }
                        idIntent.putExtra("attempts", sb.toString());
                    }
                }
                stepLauncher.launch(idIntent);
                break;
            case DISPLAY:
                stepLabel.setText("2/8 · Kijelző");
                progress.setProgress(18);
                // Display and touch get no extras; the later interactive steps receive the
                // identity block as device_ids.
                stepLauncher.launch(new Intent(this, DisplayTestActivity.class));
                break;
            case TOUCH:
                stepLabel.setText("3/8 · Érintő");
                progress.setProgress(28);
                stepLauncher.launch(new Intent(this, TouchTestActivity.class));
                break;
            case AUTO:
                stepLabel.setText("4/8 · Automata hardver");
                progress.setProgress(38);
                runAutoSuite();
                break;
            case BUTTONS:
                stepLabel.setText("5/8 · Fizikai gombok");
                progress.setProgress(55);
                Intent bi = new Intent(this, ButtonTestActivity.class);
                bi.putExtra("device_ids", deviceIdsExtra());
                stepLauncher.launch(bi);
                break;
            case EARPIECE:
                stepLabel.setText("6/8 · Fülhallgató");
                progress.setProgress(65);
                Intent ei = new Intent(this, EarpieceTestActivity.class);
                ei.putExtra("device_ids", deviceIdsExtra());
                stepLauncher.launch(ei);
                break;
            case CHARGING:
                stepLabel.setText("7/8 · Töltés");
                progress.setProgress(75);
                Intent ci = new Intent(this, ChargingTestActivity.class);
                ci.putExtra("device_ids", deviceIdsExtra());
                stepLauncher.launch(ci);
                break;
            case COSMETICS:
                stepLabel.setText("8/8 · Esztétika");
                progress.setProgress(85);
                Intent co = new Intent(this, CosmeticsActivity.class);
                co.putExtra("device_ids", deviceIdsExtra());
                stepLauncher.launch(co);
                break;
            case UPLOAD:
                stepLabel.setText("Feltöltés…");
                progress.setProgress(92);
                uploadAndFinish();
                break;
        }
    }

    private void runAutoSuite() {
        log("Automata tesztek…");
        new Thread(() -> {
            try {
                // Keeps the current values before re-probing, because the fresh probe replaces the
                // whole object.
                String keepImei = deviceJson != null ? deviceJson.optString("imei") : "";
                String keepImei2 = deviceJson != null ? deviceJson.optString("imei2") : "";
                String keepSn = deviceJson != null ? deviceJson.optString("serial_number") : "";
                // A source counts as user-provided when it starts with "manual" or "bridge". For
                // example, "manual_or_confirmed" and "bridge_adb" are kept over probed values,
                // while any other source is overwritten by the fresh probe.
                boolean keepSnManual = deviceJson != null && (deviceJson.optString("serial_source").startsWith("manual")
                        || deviceJson.optString("serial_source").startsWith("bridge"));
                boolean keepImeiManual = deviceJson != null && (deviceJson.optString("imei_source").startsWith("manual")
                        || deviceJson.optString("imei_source").startsWith("bridge"));
                JSONObject fresh = DeviceProbe.collect(this);
                if (keepImeiManual && !keepImei.isEmpty()) {
                    fresh.put("imei", keepImei);
                    fresh.put("imei_source", deviceJson.optString("imei_source", "manual_or_confirmed"));
                }
                // Any earlier non-empty IMEI2 is kept, whatever its source.
                if (!keepImei2.isEmpty()) {
                    fresh.put("imei2", keepImei2);
                }
                // Falls back to the earlier IMEI when the new probe found none, even if that IMEI
                // was not user-provided.
                if (fresh.optString("imei").isEmpty() && !keepImei.isEmpty()) {
                    fresh.put("imei", keepImei);
                }
                if (keepSnManual && !keepSn.isEmpty()) {
                    fresh.put("serial_number", keepSn);
                    fresh.put("serial_is_android_id", false);
                    fresh.put("serial_source", deviceJson.optString("serial_source", "manual_or_confirmed"));
                }
                // Rebuilds imeis from the final merged values so it matches imei and imei2.
                JSONArray arr = new JSONArray();
                if (!fresh.optString("imei").isEmpty()) arr.put(fresh.optString("imei"));
                if (!fresh.optString("imei2").isEmpty()) arr.put(fresh.optString("imei2"));
                fresh.put("imeis", arr);
                deviceJson = fresh;
                // The posted lambda reads the field when it runs on the UI thread, not when it was
                // posted.
                runOnUiThread(() -> applyProbe(deviceJson));
                engine = new TestEngine(this);
                engine.setDevice(deviceJson);
                // Maps engine percent into the 38–52 band: pct 0 gives 38, 50 gives 44 (50/8 = 6
                // in integer division) and 100 gives 50. The upper bound applies only from pct
                // 112.
                engine.runAll((key, label, pct) -> runOnUiThread(() -> {
                    stepLabel.setText("4/8 · " + label);
                    progress.setProgress(Math.max(38, Math.min(52, 38 + pct / 8)));
                    log(label);
                }));
                // Posted after runAll returns, so the buttons step follows the automatic tests.
                runOnUiThread(() -> advanceTo(Step.BUTTONS));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    log("Automata hiba: " + e.getMessage());
                    advanceTo(Step.BUTTONS);
                });
            }
        }).start();
    }

    /**
     * Stores {key, status, notes}, replacing any earlier entry for the key. A JSON error drops the
     * entry silently.
     */
    private void putOverride(String key, String st, String notes) {
        try {
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("status", st);
            o.put("notes", notes);
            overrides.put(key, o);
            log(key + " → " + st);
        } catch (Exception ignored) {}
    }

    private void handleInteractive(String key, @Nullable Intent data, String label) {
        // With no data the status is warn and the notes are the label. With data but no notes
        // extra, the label is used too.
        boolean ok = data != null && data.getBooleanExtra("ok", false);
        String notes = data != null ? data.getStringExtra("notes") : label;
        if (notes == null) notes = label;
        putOverride(key, ok ? "pass" : "warn", notes);
    }

    private void handleCharging(@Nullable Intent data) {
        boolean ok = data != null && data.getBooleanExtra("ok", false);
        // Unlike the interactive steps, a missing notes extra is stored as an empty string.
        String notes = data != null ? data.getStringExtra("notes") : "Töltés";
        String details = data != null ? data.getStringExtra("details_json") : null;
        try {
            JSONObject o = new JSONObject();
            o.put("key", "charging");
            o.put("status", ok ? "pass" : "warn");
            o.put("notes", notes != null ? notes : "");
            // Details are stored as a parsed object when they are valid JSON, otherwise as the raw
            // string.
            if (details != null && !details.isEmpty()) {
                try { o.put("details", new JSONObject(details)); }
                catch (Exception e) { o.put("details", details); }
            }
            overrides.put("charging", o);
            if (deviceJson != null && details != null) {
                try {
                    // Copies the measurements into the device JSON so they upload with it. max_*
                    // values win and the plain ones are the fallback. For example,
                    // {"power_w":"9.5"} with no max_power_w gives charge_power_w "9.5".
                    // Unparseable details leave deviceJson unchanged.
                    JSONObject det = new JSONObject(details);
                    deviceJson.put("charge_power_w", det.optString("max_power_w", det.optString("power_w")));
                    deviceJson.put("charge_current_ma", det.optString("max_current_ma", det.optString("current_ma")));
                    deviceJson.put("charge_voltage_v", det.optString("voltage_v"));
                    deviceJson.put("charge_plug_type", det.optString("plug_type"));
                } catch (Exception ignored) {}
            }
            log("charging → " + (ok ? "pass" : "warn"));
        } catch (Exception ignored) {}
    }

    private void handleCosmetics(@Nullable Intent data) {
        // The cosmetics activity supplies its own status; it defaults to warn when absent.
        String st = data != null ? data.getStringExtra("status") : "warn";
        if (st == null) st = "warn";
        String notes = data != null ? data.getStringExtra("notes") : "Esztétika";
        String details = data != null ? data.getStringExtra("details_json") : null;
        try {
            JSONObject o = new JSONObject();
            o.put("key", "cosmetics");
            o.put("status", st);
            o.put("notes", notes != null ? notes : "");
            if (details != null) {
                // Unlike charging, details that are not valid JSON are dropped instead of kept as
                // text.
                try { o.put("details", new JSONObject(details)); }
                catch (Exception ignored) {}
            }
            overrides.put("cosmetics", o);
            log("cosmetics → " + st);
        } catch (Exception ignored) {}
    }

    private void uploadAndFinish() {
        // Runs on a worker thread. It probes if no device data exists yet and runs the suite with
        // no progress callback if this run never created an engine.
        new Thread(() -> {
            try {
                if (deviceJson == null) deviceJson = DeviceProbe.collect(this);
                if (engine == null) {
                    engine = new TestEngine(this);
                    engine.setDevice(deviceJson);
                    engine.runAll(null);
                }
                // Step results are applied in first-insertion order on top of the automatic
                // results.
                for (Map.Entry<String, JSONObject> e : overrides.entrySet()) {
                    JSONObject o = e.getValue();
                    engine.override(e.getKey(), o.optString("status"), o.optString("notes"),
                            o.opt("details"));
                }
                // Applied after the map, so this identity status and note come last: warn only
                // when both IMEI and serial are empty.
                engine.override("identity",
                        deviceJson.optString("imei").isEmpty() && deviceJson.optString("serial_number").isEmpty()
                                ? "warn" : "pass",
                        "SN=" + deviceJson.optString("serial_number")
                                + " · IMEI=" + deviceJson.optString("imei")
                                + (deviceJson.optString("imei2").isEmpty() ? ""
                                : " · IMEI2=" + deviceJson.optString("imei2")),
                        null);
                JSONArray tests = new JSONArray();
                // The upload sends every engine result, in the order the engine's getResults map
                // returns them.
                for (JSONObject o : engine.getResults().values()) tests.put(o);

                runOnUiThread(() -> log("Feltöltés…"));
                // A failure here goes to the catch, which shows the error and re-enables the start
                // button.
                JSONObject resp = api.uploadReport(deviceJson, tests);

                // ha van token → fiókhoz kötés (opcionális)
                String existingToken = api.getToken();
                if (existingToken != null && !existingToken.isEmpty()) {
                    // Claiming is best effort. It changes public_url only when the reply has ok
                    // true and a non-empty URL, and any error keeps the upload response as it was.
                    try {
                        JSONObject claimed = api.claimReport(
                                resp.optString("public_token", ""),
                                resp.optInt("inspection_id", 0));
                        if (claimed.optBoolean("ok", false) && !claimed.optString("public_url").isEmpty()) {
                            resp.put("public_url", claimed.optString("public_url"));
                        }
                    } catch (Exception ignored) {}
                }

                // Built on the worker thread and started on the UI thread along with the button
                // reset.
                Intent i = new Intent(this, ResultsActivity.class);
                putResultExtras(i, deviceJson, tests, resp);
                runOnUiThread(() -> {
                    progress.setProgress(100);
                    stepLabel.setText("Kész");
                    log("Teszt kész. Belépés csak fiókba mentéshez kell.");
                    startActivity(i);
                    running = false;
                    btnStart.setEnabled(true);
                    btnStart.setText("Új diagnosztika");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    log("Hiba: " + e.getMessage());
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    running = false;
                    btnStart.setEnabled(true);
                });
            }
        }).start();
    }

    private void putResultExtras(Intent i, JSONObject deviceJson, JSONArray tests, JSONObject resp) {
        // Intents carry the JSON as strings; the results screen receives these serialized forms.
        i.putExtra("device_json", deviceJson.toString());
        i.putExtra("tests_json", tests.toString());
        i.putExtra("public_url", resp.optString("public_url", ""));
        i.putExtra("grade", resp.optString("grade", "NA"));
        Object scoreObj = resp.opt("score");
        // Missing or JSON-null score becomes an empty string; otherwise its text form, e.g. 87.5
        // gives "87.5". Grade defaults to "NA" and the inspection id to 0.
        i.putExtra("score", scoreObj == null || scoreObj == JSONObject.NULL ? "" : String.valueOf(scoreObj));
        i.putExtra("public_token", resp.optString("public_token", ""));
        i.putExtra("inspection_id", resp.optInt("inspection_id", 0));
    }

    /**
     * Touches the TextView, so every caller is on the UI thread; worker threads reach it through
     * runOnUiThread.
     */
    private void log(String s) {
        String cur = status.getText() == null ? "" : status.getText().toString();
        cur = cur.isEmpty() ? s : cur + "\n" + s;
        String[] lines = cur.split("\n");
        // Keeps only the newest 40 lines. With 41 lines the loop starts at index 1, dropping the
        // oldest.
        if (lines.length > 40) {
            StringBuilder sb = new StringBuilder();
            for (int i = lines.length - 40; i < lines.length; i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(lines[i]);
            }
            cur = sb.toString();
        }
        status.setText(cur);
    }
}
