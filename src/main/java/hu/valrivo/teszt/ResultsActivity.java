/*
 * Shows the result of a device inspection that arrives as Intent extras: a grade and score, device
 * and battery details parsed from a JSON object, and a list of tests parsed from a JSON array. All
 * views are filled once in onCreate. If parsing fails partway, rendering stops and the summary
 * view shows the exception message. Four buttons then open the public link in a browser, share it
 * as plain text, restart at MainActivity, or pass every received extra on to LoginActivity.
 */
package hu.valrivo.teszt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsActivity extends AppCompatActivity {

    /**
     * Extra keys used both to read the incoming values here and to write them again when
     * forwarding to LoginActivity.
     */
    public static final String EXTRA_DEVICE = "device_json";
    public static final String EXTRA_TESTS = "tests_json";
    public static final String EXTRA_URL = "public_url";
    public static final String EXTRA_GRADE = "grade";
    public static final String EXTRA_SCORE = "score";
    public static final String EXTRA_TOKEN = "public_token";
    public static final String EXTRA_INSPECTION_ID = "inspection_id";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        String deviceJson = getIntent().getStringExtra(EXTRA_DEVICE);
        String testsJson = getIntent().getStringExtra(EXTRA_TESTS);
        String publicUrl = getIntent().getStringExtra(EXTRA_URL);
        String grade = getIntent().getStringExtra(EXTRA_GRADE);
        String score = getIntent().getStringExtra(EXTRA_SCORE);
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        // Defaults to 0 when the extra is absent, and that 0 is forwarded unchanged by the save
        // button.
        int inspId = getIntent().getIntExtra(EXTRA_INSPECTION_ID, 0);

        TextView gradeView = findViewById(R.id.grade);
        TextView scoreLine = findViewById(R.id.scoreLine);
        TextView deviceLine = findViewById(R.id.deviceLine);
        TextView batteryBig = findViewById(R.id.batteryBig);
        TextView imeiLine = findViewById(R.id.imeiLine);
        TextView storageLine = findViewById(R.id.storageLine);
        TextView summary = findViewById(R.id.summary);

        // A null or empty grade both show a dash. An empty score hides the line entirely instead
        // of showing a lone "%".
        gradeView.setText(grade != null && !grade.isEmpty() ? grade : "—");
        scoreLine.setText(score != null && !score.isEmpty() ? "Pontszám: " + score + "%" : "");

        // The original (possibly null) payload is forwarded unchanged to the login screen
        String deviceSource = deviceJson == null ? "{}" : deviceJson;

        try {
            // A null payload parses as an empty object, so every field below falls back to its
            // default. A non-null payload that is not valid JSON throws into the catch instead.
            JSONObject device = new JSONObject(deviceSource);
            // Missing keys become empty strings through str, so this line can show bare separators
            // such as " · SDK ".
            deviceLine.setText(str(device,"brand") + " " + str(device,"model") + "\n"
                    + str(device,"os_version") + " · SDK " + str(device,"sdk")
                    + (device.optString("security_patch").isEmpty() ? "" : " · patch " + str(device,"security_patch")));
            String capPct = str(device,"battery_capacity_pct");
            String levelPct = str(device,"battery_level");
            String wearPct = str(device,"battery_wear_pct");
            String cycles = str(device,"battery_cycle_count");
            String powerW = str(device,"charge_power_w");
            String currentMa = str(device,"charge_current_ma");
            // A known capacity selects the detailed form. For example, capacity 92, wear 8 and
            // level 55 give "Akkumulátor kapacitás: 92% · kopás: 8% · töltöttség: 55%". Without
            // capacity, only the level or a limited-data note is shown.
            if (!capPct.isEmpty()) {
                batteryBig.setText("Akkumulátor kapacitás: "
                        + capPct + "%"
                        + (wearPct.isEmpty() ? "" : " · kopás: " + wearPct + "%")
                        + (levelPct.isEmpty() ? "" : " · töltöttség: " + levelPct + "%"));
            } else {
                batteryBig.setText("Akkumulátor: "
                        + (levelPct.isEmpty() ? "adat korlátozott" : levelPct + "% töltöttség")
                        + " (degradáció nem olvasható)");
            }
            // The cycle count is appended after either branch, so it appears even when capacity is
            // unknown.
            if (!cycles.isEmpty()) {
                batteryBig.append(" · ciklus: " + cycles);
            }
            // The measurement line appears only if power or current is known. Voltage and plug
            // type are added only inside it, so they stay hidden when both power and current are
            // missing.
            if (!powerW.isEmpty() || !currentMa.isEmpty()) {
                batteryBig.append("\nTöltés mérés: ");
                if (!powerW.isEmpty()) {
                    batteryBig.append(powerW + " W");
                }
                if (!currentMa.isEmpty()) {
                    // The separator is written only when power came first. For example, no power
                    // and 1500 mA give "Töltés mérés: 1500 mA".
                    batteryBig.append((powerW.isEmpty() ? "" : " · ") + currentMa + " mA");
                }
                if (!device.optString("charge_voltage_v").isEmpty()) {
                    batteryBig.append(" · " + device.optString("charge_voltage_v") + " V");
                }
                if (!device.optString("charge_plug_type").isEmpty()) {
                    batteryBig.append(" · " + device.optString("charge_plug_type"));
                }
            }
            // A missing imei key yields the dash. A key that is present but empty yields the
            // unreadable text on the next step.
            String imei = device.optString("imei", "—");
            String imei2 = device.optString("imei2", "");
            StringBuilder identity = new StringBuilder();
            identity.append("IMEI: ").append(imei.isEmpty() ? "nem olvasható" : imei);
            if (!imei2.isEmpty()) {
                identity.append("\nIMEI2: ").append(imei2);
            }
            // When this flag is set, serial_number is shown under the Android ID label rather than
            // as the serial number.
            boolean androidIdSerial = device.optBoolean("serial_is_android_id", false);
            if (androidIdSerial) {
                identity.append("\nSN: gyári sorozatszám nem olvasható (Android korlátozás)");
                identity.append("\nKészülékazonosító (Android ID): ").append(empty(device.optString("serial_number"), "—"));
            } else {
                identity.append("\nSN: ").append(empty(device.optString("serial_number"), "nem olvasható"));
            }
            identity.append("\nAndroid ID: ").append(empty(device.optString("android_id"), "—"));
            identity.append("\nHW: ").append(str(device,"hardware")).append(" / ").append(str(device,"board"));
            identity.append("\nKijelző: ").append(empty(device.optString("display_size"), "—"));
            identity.append("\nKamerák: ").append(empty(device.optString("camera_ids"), "—"));
            if (!device.optString("build_fingerprint").isEmpty()) {
                identity.append("\nBuild: ").append(device.optString("build_fingerprint"));
            }
            imeiLine.setText(identity.toString());
            storageLine.setText("Tárhely: " + str(device,"storage_total") + " (szabad: " + str(device,"storage_free")
                    + ") · szenzorok: " + device.optString("sensor_count", "—"));

            StringBuilder sb = new StringBuilder();
            // A null test list parses as an empty array, which leaves all four counts at zero. An
            // element that is not an object makes getJSONObject throw into the catch.
            JSONArray arr = new JSONArray(testsJson == null ? "[]" : testsJson);
            int pass = 0, fail = 0, warn = 0, skip = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.getJSONObject(i);
                String st = t.optString("status");
                // Statuses other than these four are still listed below but are counted in none of
                // the totals.
                if ("pass".equals(st)) pass++;
                else if ("fail".equals(st)) fail++;
                else if ("warn".equals(st)) warn++;
                else if ("skip".equals(st)) skip++;
                sb.append("• ").append(t.optString("key")).append(": ").append(st);
                String nt = t.optString("notes");
                if (!nt.isEmpty()) {
                    sb.append("\n  ").append(nt);
                }
                sb.append("\n");
            }
            summary.setText("pass=" + pass + " warn=" + warn + " fail=" + fail + " skip=" + skip + "\n\n" + sb);
        } catch (Exception e) {
            deviceLine.setText("Eredmény");
            summary.setText(e.getMessage());
        }

        Button btnOpen = findViewById(R.id.btnOpen);
        Button btnSave = findViewById(R.id.btnSaveAccount);
        Button btnShare = findViewById(R.id.btnShare);
        Button btnAgain = findViewById(R.id.btnAgain);
        // An absent URL becomes an empty string, so the listeners can test it without a null
        // check. Share still sends its text, with nothing after the colon.
        final String urlFinal = publicUrl != null ? publicUrl : "";

        btnOpen.setOnClickListener(v -> {
            if (!urlFinal.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal)));
            } else {
                Toast.makeText(this, "Nincs webes link.", Toast.LENGTH_SHORT).show();
            }
        });
        btnShare.setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, "ValriVo vizsgálati riport: " + urlFinal);
            startActivity(Intent.createChooser(send, "Megosztás"));
        });
        // finish closes this screen, so going back from the new MainActivity does not return to
        // these results.
        btnAgain.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        btnSave.setText("Mentés fiókba / email küldés");
        // Unlike btnAgain, this leaves the activity open. All received values, including ones that
        // may be null, are forwarded under the same keys.
        btnSave.setOnClickListener(v -> {
            Intent next = new Intent(ResultsActivity.this, LoginActivity.class);
            next.putExtra(EXTRA_TOKEN, token);
            next.putExtra(EXTRA_INSPECTION_ID, inspId);
            next.putExtra(EXTRA_URL, urlFinal);
            next.putExtra(EXTRA_DEVICE, deviceJson);
            next.putExtra(EXTRA_TESTS, testsJson);
            next.putExtra(EXTRA_GRADE, grade);
            next.putExtra(EXTRA_SCORE, score);
            startActivity(next);
        });
    }

    /**
     * Returns an empty string for a missing key, and callers treat that empty string as meaning no
     * data.
     */
    private static String str(JSONObject o, String k) {
        return o.optString(k, "");
    }

    /**
     * Null and empty values are treated alike and both return the fallback.
     */
    private static String empty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
