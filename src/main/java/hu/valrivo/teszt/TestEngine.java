/*
 * Runs an automatic device check that blocks its thread: runAll goes through a fixed series of
 * steps, and each step posts a progress callback to the main thread and then writes one JSON
 * record (key, status, notes and optional details) into an insertion-ordered map. Facts gathered
 * elsewhere are read from the object given to setDevice. Flash, speaker, microphone, vibration,
 * sensors and connectivity are exercised live through Android services. Interactive checks get
 * placeholder records, and override later replaces any record by key. Call setDevice before
 * runAll, or every device-derived field reads as an empty string.
 */
package hu.valrivo.teszt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Automatikus gyors teszt motor: minden kritikus funkciót végigmér,
 * és kulcs→eredmény listát gyárt.
 *
 * Az átadott context helyett az Application-context-et tartja meg.
 */
public final class TestEngine {

    /**
     * step delivers this through the main-looper handler, so implementations run on the UI thread;
     * within runAll pctDone rises from 10 to 90.
     */
    public interface Progress {
        void onStep(String key, String label, int pctDone);
    }

    private final Context ctx;
    /**
     * LinkedHashMap keeps each key where it was first put, so an override rewrites a record in
     * place instead of moving it to the end; getResults hands out this same map.
     */
    private final Map<String, JSONObject> results = new LinkedHashMap<>();
    /**
     * While this is null, opt returns an empty string for every key, which makes identity a warn
     * and sends battery down its unreadable branch.
     */
    private JSONObject device;
    private final Handler main = new Handler(Looper.getMainLooper());

    public TestEngine(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    public void setDevice(JSONObject dev) { this.device = dev; }

    /** Blokkoló – hívd háttérszálon! (progress-t a main threadre posztolja) */
    public JSONArray runAll(Progress p) throws Exception {
        // Clearing first means a repeated run starts empty, which also drops overrides from an
        // earlier run.
        results.clear();

        step(p, "identity", "Azonosítás", 10);
        // Warn only when serial and IMEI are both empty; an empty serial with an IMEI present
        // still passes, and IMEI2 appears in the notes only when it is set.
        put("identity", opt("serial_number").isEmpty() && opt("imei").isEmpty() ? "warn" : "pass",
            "SN=" + opt("serial_number") + " · IMEI=" + opt("imei")
                + (opt("imei2").isEmpty() ? "" : " · IMEI2=" + opt("imei2"))
                + " · AndroidID=" + opt("android_id"),
            details("serial_number", opt("serial_number"),
                    "imei", opt("imei"),
                    "imei2", opt("imei2"),
                    "android_id", opt("android_id"),
                    "fingerprint", opt("build_fingerprint")));

        step(p, "os_info", "Operációs rendszer", 14);
        put("os_info", "pass",
            opt("os_version") + " · SDK " + opt("sdk") + " · patch " + opt("security_patch")
                + " · build " + opt("build_id"),
            details("os", opt("os_version"), "sdk", opt("sdk"),
                    "security_patch", opt("security_patch"),
                    "hardware", opt("hardware"), "board", opt("board"),
                    "abi", opt("cpu_abi")));

        step(p, "display", "Kijelző", 18);
        put("display", "pass",
            "Kijelző: " + opt("display_size")
                + (opt("display_diagonal_in").isEmpty() ? "" : " · " + opt("display_diagonal_in") + "\""),
            details("size", opt("display_size"), "density", opt("display_density")));

        step(p, "touch", "Érintőpanel", 22);
        // Unconditional pass that is expected to be replaced through override once the interactive
        // grid test finishes.
        put("touch", "pass", "Érintő: automata / interaktív felülírás várható", null);

        PackageManager pm = ctx.getPackageManager();
        step(p, "rear_camera", "Kamerák", 30);
        String camIds = opt("camera_ids");
        // Only the any-camera feature decides rear_camera; its details are the device's cameras
        // array, or null when no device object is set.
        boolean cam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean front = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        put("rear_camera", cam ? "pass" : "fail",
            cam ? "Hátsó/kamera OK · ID: " + (camIds.isEmpty() ? "n/a" : camIds) : "Nincs kamera",
            device == null ? null : device.optJSONArray("cameras"));
        put("front_camera", front ? "pass" : "warn",
            front ? "Előlapi kamera feature OK" : "Nincs előlapi", null);

        step(p, "flash", "Vaku", 36);
        testFlash();

        step(p, "speaker", "Hangszóró", 42);
        testSpeaker();

        step(p, "microphone", "Mikrofon", 48);
        testMic();

        step(p, "vibration", "Rezgés", 54);
        testVibration();

        step(p, "sensors", "Szenzorok", 62);
        testSensors();

        step(p, "battery", "Akkumulátor", 70);
        String cap = opt("battery_capacity_pct");
        String wear = opt("battery_wear_pct");
        String level = opt("battery_level");
        // A comma decimal separator is normalised first, so "78,5" parses to 78.5 and gives warn;
        // 80 and above pass, 60 up to 80 warn, and below 60 fail. A value that is still not
        // numeric throws NumberFormatException out of runAll.
        if (!cap.isEmpty()) {
            double capD = Double.parseDouble(cap.replace(',', '.'));
            String bs = capD >= 80 ? "pass" : capD >= 60 ? "warn" : "fail";
            put("battery", bs,
                "Kapacitás " + cap + "% · kopás " + wear + "% · töltöttség " + level + "%"
                    + (opt("battery_cycle_count").isEmpty() ? "" : " · ciklus " + opt("battery_cycle_count")),
                details("capacity_pct", cap, "wear_pct", wear, "level", level,
                        "source", opt("battery_capacity_source")));
        } else {
            put("battery", "warn", "Degradáció nem olvasható · töltöttség " + level + "% · health=" + opt("battery_health_status"), null);
        }
        // Charging is always written as a warn placeholder for the interactive test that follows.
        put("charging", "warn", "Interaktív töltésteszt következik", null);

        step(p, "wifi", "Kapcsolatok", 78);
        testConnectivity();

        step(p, "storage", "Tárhely", 84);
        put("storage", "pass", opt("storage_total") + " összesen · szabad " + opt("storage_free"),
            details("total", opt("storage_total"), "free", opt("storage_free")));

        step(p, "root_jailbreak", "Biztonság", 88);
        // Fail if an su binary exists at either fixed path or the build tags contain test-keys;
        // null tags count as no test-keys.
        boolean root = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        boolean tk = Build.TAGS != null && Build.TAGS.contains("test-keys");
        put("root_jailbreak", (root || tk) ? "fail" : "pass",
            (root || tk) ? "Root / test-keys jelzés" : "Nincs root jelzés", null);

        boolean tel = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Either the GPS feature or the general location feature is enough for a pass.
        boolean gps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
            || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        boolean fp = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        put("cellular", tel ? "pass" : "skip",
            tel ? "Mobil · SIM=" + opt("sim_state") + " · op=" + opt("operator") + " · " + opt("phone_type") : "Nincs telephony",
            details("sim", opt("sim_state"), "operator", opt("operator")));
        put("gps", gps ? "pass" : "warn", gps ? "GPS feature jelen" : "Nincs GPS", null);
        put("biometrics", fp ? "pass" : "skip", fp ? "Ujjlenyomat feature" : "Nincs biometria", null);

        // Pending placeholders keep these keys in the output order until override fills them in.
        put("buttons", "pending", "Interaktív gombteszt következik", null);
        put("earpiece", "pending", "Interaktív fülhallgató-teszt következik", null);
        put("cosmetics", "pending", "Esztétikai kérdőív következik", null);

        step(p, "done", "Automata rész kész", 90);

        // The array follows map order, which is the order in which each key was first put during
        // this run.
        JSONArray arr = new JSONArray();
        for (JSONObject o : results.values()) arr.put(o);
        return arr;
    }

    /**
     * Replaces the record for key, or appends a new one; null notes are stored as an empty string
     * and no details are kept.
     */
    public void override(String key, String status, String notes) {
        put(key, status, notes, null);
    }

    public void override(String key, String status, String notes, Object details) {
        put(key, status, notes, details);
    }

    public Map<String, JSONObject> getResults() { return results; }

    // ---------------- helpers ----------------

    private String opt(String k) { return (device == null) ? "" : device.optString(k, ""); }

    /**
     * Reads arguments as key/value pairs; an odd trailing key is skipped, so five arguments give
     * two entries. Returning null on failure makes put leave out details.
     */
    private JSONObject details(String... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
            return o;
        } catch (Exception ignore) { return null; }
    }

    /**
     * Each step costs at least 120 ms after posting. An interrupt only cuts the pause short and
     * the run carries on.
     */
    private void step(Progress p, String k, String label, int pct) {
        if (p != null) main.post(() -> p.onStep(k, label, pct));
        try { Thread.sleep(120); } catch (InterruptedException ignore) { }
    }

    /**
     * JSONObject or JSONArray details are stored as they are. A non-empty string is parsed as a
     * JSON object, and kept as plain text if parsing fails. Null, empty strings and other types
     * are left out. Any JSON failure silently skips the whole record.
     */
    private void put(String key, String status, String notes, Object details) {
        try {
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("status", status);
            o.put("notes", notes == null ? "" : notes);
            if (details instanceof JSONObject || details instanceof JSONArray) o.put("details", details);
            else if (details instanceof String && !((String) details).isEmpty()) {
                try { o.put("details", new JSONObject((String) details)); }
                catch (Exception e) { o.put("details", details); }
            }
            results.put(key, o);
        } catch (Exception ignore) { }
    }

    // ---------------- tests ----------------

    private void testFlash() {
        // Tries torch mode on each camera id in list order, and the first id that switches on for
        // 280 ms and off again wins. Ids that throw are skipped; if none works the result is skip
        // with an empty camera_id, and a failing camera service also gives skip.
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            boolean ok = false;
            String usedId = "";
            for (String id : cm.getCameraIdList()) {
                try {
                    cm.setTorchMode(id, true); Thread.sleep(280);
                    cm.setTorchMode(id, false);
                    ok = true; usedId = id;
                    break;
                } catch (Exception ignore) { }
            }
            put("flash", ok ? "pass" : "skip", ok ? "Vaku OK · cameraId=" + usedId : "Vaku nem kapcsolható",
                details("camera_id", usedId));
        } catch (Exception e) { put("flash", "skip", "Vaku: " + e.getMessage(), null); }
    }

    private void testSpeaker() {
        try {
            // Volume is 90 on ToneGenerator's 0–100 scale. Each 200 ms tone is followed by a
            // slightly longer sleep so the next startTone does not cut it off. Pass only means
            // that no call threw; nothing checks whether sound was heard.
            ToneGenerator tg = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 90);
            tg.startTone(ToneGenerator.TONE_DTMF_1, 200); Thread.sleep(220);
            tg.startTone(ToneGenerator.TONE_DTMF_5, 200);  Thread.sleep(220);
            tg.startTone(ToneGenerator.TONE_DTMF_9, 200); Thread.sleep(250);
            tg.release();
            put("speaker", "pass", "Hangszóró (STREAM_MUSIC) többfrekvenciás próba",
                details("stream", "MUSIC"));
        } catch (Exception e) { put("speaker", "fail", e.getMessage(), null); }
    }

    private void testMic() {
        // Without RECORD_AUDIO nothing is recorded and the result is warn rather than fail.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            put("microphone", "warn", "Nincs mikrofon engedély", null);
            return;
        }
        MediaRecorder rec = null;
        try {
            File tmp = new File(ctx.getCacheDir(), "szm_mic.3gp");
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            rec.setOutputFile(tmp.getAbsolutePath());
            // Records about 900 ms to the cache file, then judges by file size: over 200 bytes
            // passes, so 150 B fails. The file is deleted before the record is written.
            rec.prepare(); rec.start(); Thread.sleep(900); rec.stop();
            long size = tmp.length();
            tmp.delete();
            put("microphone", size > 200 ? "pass" : "fail",
                "Mikrofon felvétel: " + size + " B · source=MIC", details("bytes", String.valueOf(size), "source", "MIC"));
        } catch (Exception e) {
            put("microphone", "fail", e.getMessage(), null);
        } finally {
            // Runs on every path, including after prepare or start threw, so the recorder is
            // always released.
            if (rec != null) try { rec.release(); } catch (Exception ignore) { }
        }
    }

    private void testVibration() {
        try {
            android.os.Vibrator v;
            // API 31+ reaches the default vibrator through VibratorManager; older APIs use the
            // vibrator service directly.
            if (Build.VERSION.SDK_INT >= 31) {
                v = ((android.os.VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            } else {
                v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v != null && v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // The waveform means no delay, 120 ms on, 80 ms off, then 120 ms on (320 ms in
                    // total), with -1 meaning no repeat. The 400 ms sleep below lets it finish.
                    v.vibrate(android.os.VibrationEffect.createWaveform(new long[]{0, 120, 80, 120}, -1));
                } else v.vibrate(250);
                Thread.sleep(400);
                put("vibration", "pass", "Rezgésmotor OK", null);
            } else put("vibration", "skip", "Nincs vibrátor", null);
        } catch (Exception e) { put("vibration", "fail", e.getMessage(), null); }
    }

    /**
     * Registers one shared listener for each of five sensor types that has a default sensor, and
     * records which types send at least one event. InterruptedException from the wait propagates
     * out of runAll.
     */
    private void testSensors() throws InterruptedException {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        final AtomicBoolean accel = new AtomicBoolean();
        final AtomicBoolean gyro = new AtomicBoolean();
        final AtomicBoolean prox = new AtomicBoolean();
        final AtomicBoolean light = new AtomicBoolean();
        final AtomicBoolean mag = new AtomicBoolean();
        final CountDownLatch latch = new CountDownLatch(1);
        SensorEventListener l = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER: accel.set(true); break;
                    case Sensor.TYPE_GYROSCOPE: gyro.set(true); break;
                    case Sensor.TYPE_PROXIMITY: prox.set(true); break;
                    case Sensor.TYPE_LIGHT: light.set(true); break;
                    case Sensor.TYPE_MAGNETIC_FIELD: mag.set(true); break;
                }
            }
            @Override public void onAccuracyChanged(Sensor s, int a) { }
        };
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY,
                       Sensor.TYPE_LIGHT, Sensor.TYPE_MAGNETIC_FIELD};
        StringBuilder names = new StringBuilder();
        for (int t : types) {
            Sensor s = sm.getDefaultSensor(t);
            // A missing sensor is neither registered nor named, so its flag stays false.
            if (s != null) { sm.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL);
                if (names.length() > 0) names.append(" | ");
                names.append(s.getName());
            }
        }
        // Blocks for up to 1400 ms while events arrive on the sensor thread; the AtomicBoolean
        // flags make those writes visible here.
        latch.await(1400, TimeUnit.MILLISECONDS);
        sm.unregisterListener(l);
        // Counts the types that reported: two or more pass, one warns, none fails. For example,
        // accelerometer and light alone give 2, which passes.
        int ok = (accel.get() ? 1 : 0) + (gyro.get() ? 1 : 0) + (prox.get() ? 1 : 0) + (light.get() ? 1 : 0) + (mag.get() ? 1 : 0);
        String note = "acc=" + accel.get() + " gyro=" + gyro.get() + " prox=" + prox.get()
                    + " light=" + light.get() + " mag=" + mag.get() + " · hw: " + names + " · összesen " + opt("sensor_count") + " szenzor";
        put("sensors", ok >= 2 ? "pass" : ok >= 1 ? "warn" : "fail",
            note, details("sensor_count", opt("sensor_count"), "names", names.toString()));
    }

    private void testConnectivity() {
        // A null Wi-Fi manager counts as Wi-Fi off and gives warn.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wm != null && wm.isWifiEnabled();
        put("wifi", wifiEnabled ? "pass" : "warn",
            wifiEnabled ? "Wi\u2011Fi bekapcsolva" : "Wi\u2011Fi kikapcsolva", null);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A null adapter (no Bluetooth) counts as off; if getName throws, the name stays empty,
        // and a null name is stored as an empty string.
        boolean btOn = bt != null && bt.isEnabled();
        String name = "";
        try { if (bt != null) name = bt.getName(); } catch (Exception ignore) { }
        put("bluetooth", btOn ? "pass" : "warn",
            (btOn ? "Bluetooth be" : "Bluetooth ki") + (name == null || name.isEmpty() ? "" : " · " + name),
            details("name", name != null ? name : ""));
    }
}
