/*
 * Collects the device IMEI and serial, prefilled from automatic values in the launch intent. Each
 * button first retries DeviceIdentity.collect, then opens About phone or *#06# and sets up
 * ImeiCaptureService to capture from the screen. A found IMEI can arrive by the service listener,
 * by polling the service's stored capture, or from the clipboard. All three paths go through
 * applyImei, which validates the value and ends the round. Continue and skip save through
 * DeviceIdentity.saveOverride and return the values as extras.
 */
package hu.valrivo.teszt;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

public class IdentityActivity extends AppCompatActivity
        implements ImeiCaptureService.Listener {

    /**
     * The first four keys carry the result back. The AUTO, SOURCE and SERIAL_IS_AID keys are read
     * from the launch intent.
     */
    public static final String EXTRA_IMEI = "imei";
    public static final String EXTRA_IMEI2 = "imei2";
    public static final String EXTRA_SERIAL = "serial";
    public static final String EXTRA_SKIPPED = "skipped";
    public static final String EXTRA_AUTO_IMEI = "auto_imei";
    public static final String EXTRA_AUTO_IMEI2 = "auto_imei2";
    public static final String EXTRA_AUTO_SERIAL = "auto_serial";
    public static final String EXTRA_SERIAL_IS_AID = "serial_is_aid";
    public static final String EXTRA_IMEI_SOURCE = "imei_source";
    public static final String EXTRA_SERIAL_SOURCE = "serial_source";
    public static final String EXTRA_ATTEMPTS = "attempts";

    private EditText imei1;
    private EditText serial;
    private TextView autoStatus;
    private TextView validation;

    /**
     * True while a capture round runs. The poll, timeout and resume checks act only while it is
     * set.
     */
    private boolean captureStarted;
    /**
     * Set once a valid IMEI is in place, which stops polling and clipboard reads. openAndCapture
     * clears it for a new round.
     */
    private boolean imeiHandled;
    /**
     * Built in onCreate and replaced by applyImei. Other status messages append it below their own
     * text.
     */
    private String statusBase = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires 25 s after a round starts and disables capture. It shows guidance only if the field
     * still has no valid IMEI, since a typed or pasted IMEI counts as success. The wording depends
     * on whether the service is on.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            if (!captureStarted) return;
            ImeiCaptureService.setCaptureEnabled(false);
            captureStarted = false;
            String cur = fieldImei();
            if (!cur.isEmpty()) return;
            boolean svcOn = ImeiCaptureService.isServiceEnabled(IdentityActivity.this);
            autoStatus.setText((svcOn
                            ? "IMEI még nem jött be.\n"
                            + "Görgess az IMEI sorhoz, majd gyere vissza – vagy nyomd újra a gombot.\n"
                            : "IMEI még nem jött be.\n"
                            + "Kapcsold be: Kisegítő lehetőségek → ValriVo IMEI olvasó, majd nyomd újra a gombot.\n")
                            + "\n" + statusBase);
        }
    };

    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (!captureStarted || imeiHandled) return;
            consumePending();
            tryClipboardImei();
            // Checked again after the two calls, because applyImei may have ended the round during
            // them.
            if (captureStarted && !imeiHandled) {
                handler.postDelayed(this, 700);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);
        imei1 = findViewById(R.id.imei1);
        serial = findViewById(R.id.serial);
        autoStatus = findViewById(R.id.autoStatus);
        validation = findViewById(R.id.validation);
        TextView explain = findViewById(R.id.explain);
        if (explain != null) {
            explain.setText("A gomb megnyitja a Telefon névjegyét (vagy *#06#), kimásolja az IMEI-t és beilleszti. "
                    + "Automata bemásoláshoz egyszer: Kisegítő lehetőségek → ValriVo IMEI olvasó.");
        }

        String aImei = nullToEmpty(getIntent().getStringExtra(EXTRA_AUTO_IMEI));
        String aSerial = nullToEmpty(getIntent().getStringExtra(EXTRA_AUTO_SERIAL));
        // When this is true, the auto serial is neither shown nor reported. applyImei may then
        // overwrite the serial field with a captured value.
        boolean snIsAid = getIntent().getBooleanExtra(EXTRA_SERIAL_IS_AID, false);
        String imeiSrc = nullToEmpty(getIntent().getStringExtra(EXTRA_IMEI_SOURCE));
        String snSrc = nullToEmpty(getIntent().getStringExtra(EXTRA_SERIAL_SOURCE));

        imei1.setText(aImei);
        if (!snIsAid) serial.setText(aSerial);

        StringBuilder st = new StringBuilder();
        // An IMEI passed in counts as handled and is copied to the clipboard at once.
        if (!aImei.isEmpty()) {
            st.append("✓ IMEI megvan");
            if (!imeiSrc.isEmpty()) st.append(" (").append(humanSource(imeiSrc)).append(")");
            copyImei(aImei);
            imeiHandled = true;
        } else {
            st.append("○ Nyomd: Beállítások → Telefon névjegye");
        }
        if (!snIsAid && !aSerial.isEmpty()) {
            st.append("\n✓ SN megvan");
            if (!snSrc.isEmpty()) st.append(" (").append(humanSource(snSrc)).append(")");
        }
        if (ImeiCaptureService.isServiceEnabled(this)) {
            st.append("\n✓ ValriVo IMEI olvasó be van kapcsolva");
        } else {
            st.append("\n⚠ ValriVo IMEI olvasó nincs bekapcsolva (Kisegítő lehetőségek)");
        }
        statusBase = st.toString();
        autoStatus.setText(statusBase);

        findViewById(R.id.btnOpenAbout).setOnClickListener(v -> openAndCapture(true));
        findViewById(R.id.btnOpenDialer).setOnClickListener(v -> openAndCapture(false));
        findViewById(R.id.btnContinue).setOnClickListener(v -> finishWithResult(false));
        findViewById(R.id.btnSkip).setOnClickListener(v -> finishWithResult(true));
    }

    private void openAndCapture(boolean aboutPhone) {
        // Cancels the timers of any earlier round, so an old timeout can't end this one.
        imeiHandled = false;
        captureStarted = false;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(pollRunnable);

        try {
            // A direct read comes first; if it yields an IMEI, no screen opens. Any exception
            // falls through to the capture path.
            DeviceIdentity.Result res = DeviceIdentity.collect(this);
            if (res.imei1 != null && !res.imei1.isEmpty()) {
                applyImei(res.imei1, res.serial);
                return;
            }
        } catch (Exception ignored) {}

        boolean svcOn = ImeiCaptureService.isServiceEnabled(this);
        // Set even when the service is off, so polling and clipboard checks still pick up a
        // hand-copied IMEI.
        captureStarted = true;
        // Clears stale values, so an older reading isn't taken as this round's result.
        ImeiCaptureService.resetBest(this);
        ImeiCaptureService.clearCapture(this);
        ImeiCaptureService.setTarget(ImeiCaptureService.Target.IMEI1, "");
        // Automatic return to the app is turned on only when the service can actually capture.
        ImeiCaptureService.setAutoBackAfterCapture(svcOn);
        ImeiCaptureService.setBringAppFrontAfterCapture(svcOn);
        ImeiCaptureService.setTryOpenStatusSubpage(aboutPhone);
        ImeiCaptureService.setCaptureEnabled(svcOn);

        if (aboutPhone) {
            autoStatus.setText("Telefon névjegye megnyitása…\n"
                    + (svcOn
                    ? "Görgess az IMEI-hez – automatikusan beillesztjük.\n"
                    : "Megnyílik a névjegy. Automata másoláshoz kapcsold be a ValriVo IMEI olvasót.\n")
                    + "\n" + statusBase);
            Toast.makeText(this, "Telefon névjegye megnyitása…", Toast.LENGTH_SHORT).show();
            if (!openAboutPhone()) {
                failOpen("Nem sikerült megnyitni a Telefon névjegyét.");
                return;
            }
        } else {
            autoStatus.setText("IMEI megnyitása (*#06#)…\n"
                    + (svcOn
                    ? "Az app kimásolja és beilleszti.\n"
                    : "Megnyílik a tárcsázó. Automata másoláshoz kapcsold be a ValriVo IMEI olvasót.\n")
                    + "\n" + statusBase);
            Toast.makeText(this, "IMEI megnyitása (*#06#)…", Toast.LENGTH_SHORT).show();
            if (!openDialerStarHash06()) {
                failOpen("Nem sikerült megnyitni a *#06#-ot.");
                return;
            }
        }

        // Timers start only after a screen opened; a failed open has already returned through
        // failOpen.
        handler.postDelayed(timeoutRunnable, 25000);
        handler.postDelayed(pollRunnable, 500);
    }

    private void failOpen(String msg) {
        captureStarted = false;
        ImeiCaptureService.setCaptureEnabled(false);
        autoStatus.setText(msg + "\n\n" + statusBase);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private boolean openAboutPhone() {
        try {
            // Tries four targets in order: the device-info action, two explicit Settings
            // components, then main settings with a hint toast. A failing startActivity throws and
            // moves on to the next target, and false is returned only when all four fail.
            Intent i = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Exception e1) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$DeviceInfoSettingsActivity"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            } catch (Exception ignored) {}
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.DeviceInfoSettings"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            } catch (Exception ignored) {}
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                Toast.makeText(this, "Nyisd meg: A telefonról / Telefon névjegye", Toast.LENGTH_LONG).show();
                return true;
            } catch (Exception fail) {
                return false;
            }
        }
    }

    private boolean openDialerStarHash06() {
        // The # is percent-encoded so it isn't parsed as a URI fragment.
        Uri uri = Uri.parse("tel:" + Uri.encode("*#06#"));
        // If CALL_PHONE is granted, the code is sent with ACTION_CALL. Otherwise, or if that
        // throws, the dialer opens with the code prefilled.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent call = new Intent(Intent.ACTION_CALL, uri);
                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(call);
                return true;
            } catch (Exception ignored) {}
        }
        try {
            Intent dial = new Intent(Intent.ACTION_DIAL, uri);
            dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dial);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void finishWithResult(boolean skipped) {
        // An invalid IMEI becomes empty here. The raw digits are checked separately, to tell
        // invalid input from no input.
        String i1 = ImeiTextParser.validImeiOrEmpty(digitsOnly(imei1.getText().toString()));
        String sn = serial.getText() == null ? "" : serial.getText().toString().trim();

        // Skipping bypasses both checks, so empty values, and an invalid IMEI turned empty, are
        // saved and returned.
        if (!skipped) {
            String raw = digitsOnly(imei1.getText().toString());
            if (!raw.isEmpty() && i1.isEmpty()) {
                validation.setText("IMEI érvénytelen.");
                return;
            }
            if (i1.isEmpty() && sn.isEmpty()) {
                validation.setText("Add meg az IMEI-t vagy a sorozatszámot.");
                return;
            }
        }
        DeviceIdentity.saveOverride(this, i1, "", sn, "manual_or_confirmed");
        Intent data = new Intent();
        data.putExtra(EXTRA_IMEI, i1);
        // The second IMEI is always returned empty.
        data.putExtra(EXTRA_IMEI2, "");
        data.putExtra(EXTRA_SERIAL, sn);
        data.putExtra(EXTRA_SKIPPED, skipped);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, including the SERIAL_IS_AID check in applyImei, now read this new
        // intent.
        setIntent(intent);
        if (captureStarted) {
            consumePending();
            tryClipboardImei();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        ImeiCaptureService.setListener(this);
        if (captureStarted) {
            // Two delayed checks, at 200 ms and 800 ms, catch a capture stored or copied just
            // before the app came back.
            handler.postDelayed(() -> { consumePending(); tryClipboardImei(); }, 200);
            handler.postDelayed(() -> { consumePending(); tryClipboardImei(); }, 800);
        }
    }

    @Override protected void onDestroy() {
        // Cancels all pending checks and resets every service flag, so nothing keeps capturing or
        // navigating after this screen is gone.
        handler.removeCallbacksAndMessages(null);
        ImeiCaptureService.setListener(null);
        ImeiCaptureService.setCaptureEnabled(false);
        ImeiCaptureService.setAutoBackAfterCapture(false);
        ImeiCaptureService.setBringAppFrontAfterCapture(false);
        ImeiCaptureService.setTryOpenStatusSubpage(false);
        super.onDestroy();
    }

    @Override public void onImeiCaptured(String imei1, String imei2, String serial) {
        // The callback touches views, so it runs on the UI thread. runOnUiThread runs it at once
        // if already there and otherwise posts it.
        runOnUiThread(() -> applyImei(imei1, serial));
    }

    private void consumePending() {
        // Only a capture stored within 120 000 ms (two minutes) is used. Index 0 is taken as the
        // IMEI and index 2 as the serial.
        String[] cap = ImeiCaptureService.readFreshCapture(this, 120_000L);
        if (cap != null && cap[0] != null && !cap[0].isEmpty()) {
            applyImei(cap[0], cap[2]);
        }
    }

    private void tryClipboardImei() {
        if (imeiHandled) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return;
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return;
            // Only the first clip item is read, and the first IMEI found in it is applied with no
            // serial. Clipboard errors are ignored so polling continues.
            CharSequence t = cd.getItemAt(0).coerceToText(this);
            if (t == null) return;
            List<String> imeis = ImeiTextParser.extractImeis(t.toString());
            if (!imeis.isEmpty()) applyImei(imeis.get(0), "");
        } catch (Exception ignored) {}
    }

    private void applyImei(String imeiRaw, String snRaw) {
        String v = ImeiTextParser.validImeiOrEmpty(imeiRaw);
        if (v.isEmpty()) return;
        // Several sources may report the same IMEI, so repeats of the value already in the field
        // are skipped. A different valid IMEI still replaces it.
        if (imeiHandled && v.equals(fieldImei())) return;
        imeiHandled = true;
        // Ends the round. It clears the flag, cancels both timers, disables capture and clears the
        // stored capture so it isn't applied twice.
        captureStarted = false;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(pollRunnable);
        ImeiCaptureService.setCaptureEnabled(false);
        ImeiCaptureService.clearCapture(this);

        imei1.setText(v);
        copyImei(v);

        // A serial is used only if it is plausible and isn't itself a valid IMEI. It overwrites
        // the field only when the field is empty or the serial extra is flagged.
        if (snRaw != null && ImeiTextParser.isPlausibleSerial(snRaw)
                && ImeiTextParser.validImeiOrEmpty(snRaw).isEmpty()) {
            if (fieldSn().isEmpty() || getIntent().getBooleanExtra(EXTRA_SERIAL_IS_AID, false)) {
                serial.setText(snRaw.trim());
            }
        }

        // Saved right away with the "screen_capture" tag, before the user presses continue.
        DeviceIdentity.saveOverride(this, v, "", fieldSn(), "screen_capture");
        validation.setText("");
        statusBase = "✓ IMEI beillesztve: " + v;
        autoStatus.setText(statusBase);
        Toast.makeText(this, "IMEI beillesztve: " + v, Toast.LENGTH_LONG).show();
    }

    private void copyImei(String imei) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && imei != null && !imei.isEmpty()) {
                cm.setPrimaryClip(ClipData.newPlainText("IMEI", imei));
            }
        } catch (Exception ignored) {}
    }

    private String fieldImei() {
        // Strips non-digits before validating, so "35 1234…" with spaces is checked as digits
        // only. The result is empty when invalid.
        return ImeiTextParser.validImeiOrEmpty(digitsOnly(imei1.getText().toString()));
    }

    private String fieldSn() {
        return serial.getText() == null ? "" : serial.getText().toString().trim();
    }

    /**
     * Maps a source tag by its prefix. "manual_or_confirmed" gives "kézi / képernyő", and an
     * unknown tag is shown unchanged.
     */
    private static String humanSource(String src) {
        if (src.startsWith("bridge")) return "USB Bridge / ADB";
        if (src.startsWith("manual") || src.startsWith("screen")) return "kézi / képernyő";
        if (src.startsWith("TelephonyManager") || src.startsWith("Subscription") || src.startsWith("prop:")) return "készülék API";
        if (src.startsWith("Build")) return "Build API";
        return src;
    }

    /**
     * Also trims, so an extra of only whitespace counts as empty.
     */
    private static String nullToEmpty(String s) { return s == null ? "" : s.trim(); }
    /**
     * Drops every non-digit, so "35-12 34" becomes "351234".
     */
    private static String digitsOnly(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}
