/*
 * Gathers a device's build details, storage, display, cameras, sensors, battery and telephony
 * state into one flat JSONObject of mostly string values. collect creates the object and passes it
 * to each fill helper in turn, so every helper adds its keys to the same object. fillDisplay,
 * fillStorage and fillBattery let exceptions reach the caller, while the camera, sensor, telephony
 * and charging helpers catch their own. Battery and charging figures combine the sticky
 * ACTION_BATTERY_CHANGED intent, BatteryManager properties and optional sysfs files read through
 * readSysLong, which returns null when none of the listed files yields a number.
 */
package hu.valrivo.teszt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Eszköz- és hardveradatok. */
public final class DeviceProbe {
    private DeviceProbe() {}

    /**
     * Returns a new object each call. An exception from fillStorage, fillDisplay or fillBattery
     * aborts the collection and propagates. Failures inside the other helpers only leave their
     * keys absent or partial.
     */
    public static JSONObject collect(Context ctx) throws Exception {
        JSONObject o = new JSONObject();
        o.put("platform", "android");
        o.put("brand", safe(Build.BRAND));
        o.put("manufacturer", safe(Build.MANUFACTURER));
        o.put("model", safe(Build.MODEL));
        o.put("model_raw", safe(Build.MODEL));
        o.put("device_codename", safe(Build.DEVICE));
        o.put("product_name", safe(Build.PRODUCT));
        o.put("os_version", "Android " + Build.VERSION.RELEASE);
        o.put("os_codename", Build.VERSION.RELEASE);
        o.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        o.put("security_patch", safe(Build.VERSION.SECURITY_PATCH));
        o.put("build_id", safe(Build.DISPLAY));
        o.put("build_fingerprint", safe(Build.FINGERPRINT));
        o.put("hardware", safe(Build.HARDWARE));
        o.put("board", safe(Build.BOARD));
        o.put("bootloader", safe(Build.BOOTLOADER));
        o.put("radio", safe(Build.getRadioVersion()));
        // cpu_abi holds only the first, most preferred ABI, or an empty string when the array is
        // empty. cpu_abis keeps the full ordered list.
        o.put("cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        JSONArray abis = new JSONArray();
        for (String a : Build.SUPPORTED_ABIS) abis.put(a);
        o.put("cpu_abis", abis);
        // If reading the secure setting throws, android_id is recorded as an empty string and the
        // rest of the collection continues.
        try {
            String androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            o.put("android_id", androidId);
        } catch (Exception e) {
            o.put("android_id", "");
        }
        DeviceIdentity.applyToJson(ctx, o);
        fillStorage(o);
        fillDisplay(ctx, o);
        fillCameras(ctx, o);
        fillSensors(ctx, o);
        // fillBattery writes plug_type, and fillChargingLive writes its plug value as
        // charge_plug_type, so neither overwrites the other.
        fillBattery(ctx, o);
        fillChargingLive(ctx, o);
        fillTelephonyExtra(ctx, o);
        return o;
    }

    /** Töltés / áramfelvétel mérése. */
    public static JSONObject measureCharging(Context ctx) {
        // Never throws. Any exception is stored under error, and the keys written before it are
        // kept. Passing a null receiver returns the last sticky battery intent without registering
        // anything. A null intent gives plugged false and voltage 0.
        JSONObject o = new JSONObject();
        try {
            Intent batt = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = batt != null ? batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
            int voltMv = batt != null ? batt.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) : 0;
            o.put("plugged", plugged > 0);
            o.put("plug_type", plugLabel(plugged));
            o.put("voltage_mv", voltMv);

            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            long currentuA = 0;
            if (bm != null) {
                currentuA = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            // A reading of 0 or Long.MIN_VALUE counts as "no value". In that case the sysfs files
            // are tried in order, and the first one that parses wins. If none does, it stays 0.
            if (currentuA == 0 || currentuA == Long.MIN_VALUE) {
                Long sys = readSysLong("/sys/class/power_supply/battery/current_now",
                        "/sys/class/power_supply/battery/current_avg",
                        "/sys/class/power_supply/bms/current_now");
                currentuA = sys != null ? sys : 0;
            }
            // The unit is guessed from the magnitude. Absolute values under 10000 are treated as
            // mA and larger ones as µA, so 1500 and 1500000 both come out as 1.5 A.
            double amps;
            if (Math.abs(currentuA) < 10000L) {
                amps = currentuA / 1000.0;
                o.put("current_unit_guess", "mA");
            } else {
                amps = currentuA / 1000000.0;
                o.put("current_unit_guess", "uA");
            }
            // Only the magnitude is used for amps and watts, so the sign of the reading does not
            // affect them. current_ua_raw keeps the signed raw number.
            double absA = Math.abs(amps);
            double volts = voltMv / 1000.0;
            // Power is voltage times absolute current: 4200 mV and 1.5 A give 6.30 W. With voltage
            // 0 the result stays 0 unless the sysfs voltage below replaces it.
            double watts = volts * absA;
            o.put("current_ua_raw", currentuA);
            o.put("current_a", String.format(Locale.US, "%.3f", absA));
            o.put("current_ma", String.format(Locale.US, "%.0f", absA * 1000));
            o.put("power_w", String.format(Locale.US, "%.2f", watts));
            o.put("voltage_v", String.format(Locale.US, "%.2f", volts));

            // Akku-feszültség sysfs-ből; ha nincs EXTRA_VOLTAGE, ebből számolunk.
            Long sysV = readSysLong("/sys/class/power_supply/battery/voltage_now",
                    "/sys/class/power_supply/bms/voltage_now");
            // Readings of 1000 or less are ignored. Values above 100000 are taken as µV and
            // smaller ones as mV, so 4200000 and 4200 both give 4.200 V. This value replaces
            // voltage_v and power_w only when the intent reported no positive voltage.
            if (sysV != null && sysV > 1000) {
                double v2 = sysV > 100000 ? sysV / 1e6 : sysV / 1e3;
                o.put("voltage_sys_v", String.format(Locale.US, "%.3f", v2));
                if (voltMv <= 0) {
                    volts = v2;
                    watts = volts * absA;
                    o.put("power_w", String.format(Locale.US, "%.2f", watts));
                    o.put("voltage_v", String.format(Locale.US, "%.2f", volts));
                }
            }
        } catch (Exception e) {
            try { o.put("error", e.getMessage()); } catch (Exception ignored) {}
        }
        return o;
    }

    /**
     * Every failure is swallowed, so a missing service or a throwing getter just leaves the
     * remaining telephony keys unset.
     */
    private static void fillTelephonyExtra(Context ctx, JSONObject o) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;
            o.put("sim_state", simStateLabel(tm.getSimState()));
            o.put("operator", safe(tm.getNetworkOperatorName()));
            o.put("sim_operator", safe(tm.getSimOperatorName()));
            o.put("phone_type", phoneTypeLabel(tm.getPhoneType()));
            // The data network type is queried only when READ_PHONE_STATE is granted. It is stored
            // as the numeric TelephonyManager code turned into a string.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                o.put("network_type", String.valueOf(tm.getDataNetworkType()));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Pixel sizes come from getRealMetrics on the default display. Without a WindowManager, the
     * code falls back to the resource display metrics.
     */
    private static void fillDisplay(Context ctx, JSONObject o) throws Exception {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = ctx.getResources().getDisplayMetrics();
        }
        o.put("display_width_px", dm.widthPixels);
        o.put("display_height_px", dm.heightPixels);
        o.put("display_density", dm.densityDpi);
        o.put("display_size", dm.widthPixels + "×" + dm.heightPixels
                + " @" + dm.densityDpi + "dpi");
        // The diagonal uses each axis's own dpi. For example, 1080 px at 400 xdpi and 2400 px at
        // 400 ydpi give sqrt(2.7² + 6²) ≈ 6.58 inches. Results outside 1 to 20 inches are left
        // out.
        double inches = Math.sqrt(
                Math.pow(dm.widthPixels / (double) dm.xdpi, 2)
                        + Math.pow(dm.heightPixels / (double) dm.ydpi, 2));
        if (inches > 1.0 && inches < 20.0) {
            o.put("display_diagonal_in", String.format(Locale.US, "%.2f", inches));
        }
    }

    /**
     * If a lookup throws partway through, cameras already described stay in the array. The error
     * message goes to cameras_error, and the partial list is still written.
     */
    private static void fillCameras(Context ctx, JSONObject o) {
        JSONArray arr = new JSONArray();
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                JSONObject c = new JSONObject();
                c.put("id", id);
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                // A null facing is reported as unknown. Any value other than front or back is
                // labelled external.
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                String face = facing == null ? "unknown"
                        : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front"
                        : facing == CameraCharacteristics.LENS_FACING_BACK ? "back"
                        : "external";
                c.put("facing", face);
                float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (focals != null && focals.length > 0) {
                    // Only the first listed focal length is reported.
                    c.put("focal_mm", String.format(Locale.US, "%.2f", focals[0]));
                }
                // The largest JPEG output size is chosen by pixel area. When there is no stream
                // configuration map or no sizes, max_jpeg is omitted.
                Size[] sizes = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) != null
                        ? ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(
                        android.graphics.ImageFormat.JPEG) : null;
                if (sizes != null && sizes.length > 0) {
                    Size big = sizes[0];
                    for (Size s : sizes) if (s.getWidth() * s.getHeight() > big.getWidth() * big.getHeight()) big = s;
                    c.put("max_jpeg", big.getWidth() + "×" + big.getHeight());
                }
                arr.put(c);
            }
        } catch (Exception e) {
            try { o.put("cameras_error", e.getMessage()); } catch (Exception ignored) {}
        }
        try {
            o.put("cameras", arr);
            o.put("camera_count", arr.length());
            // camera_ids joins the entries as facing#id, for example "back#0, front#1".
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.getJSONObject(i);
                if (ids.length() > 0) ids.append(", ");
                ids.append(c.optString("facing")).append("#").append(c.optString("id"));
            }
            o.put("camera_ids", ids.toString());
        } catch (Exception ignored) {}
    }

    /**
     * The list and count are written only after every sensor has been read, so any exception
     * leaves both keys absent.
     */
    private static void fillSensors(Context ctx, JSONObject o) {
        JSONArray arr = new JSONArray();
        try {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
            for (Sensor s : list) {
                JSONObject so = new JSONObject();
                so.put("name", s.getName());
                so.put("vendor", s.getVendor());
                so.put("type", s.getType());
                so.put("type_string", s.getStringType() != null ? s.getStringType() : "");
                arr.put(so);
            }
            o.put("sensors_list", arr);
            o.put("sensor_count", arr.length());
        } catch (Exception ignored) {}
    }

    /**
     * Reports total and free space of the data directory, in bytes and in GB using 1024³. For
     * example, 64,000,000,000 bytes shows as 59.60 GB.
     */
    private static void fillStorage(JSONObject o) throws Exception {
        File path = Environment.getDataDirectory();
        long total = path.getTotalSpace();
        long free = path.getFreeSpace();
        o.put("storage_total_bytes", total);
        o.put("storage_free_bytes", free);
        o.put("storage_total", String.format(Locale.US, "%.2f GB", total / (1024.0 * 1024 * 1024)));
        o.put("storage_free", String.format(Locale.US, "%.2f GB", free / (1024.0 * 1024 * 1024)));
    }

    /**
     * Fills battery fields from the sticky intent, then works out a capacity percentage from sysfs
     * charge or energy figures, falling back to a charge-counter estimate. When a numeric capacity
     * is found, it also sets battery_health and battery_wear_pct.
     */
    private static void fillBattery(Context ctx, JSONObject o) throws Exception {
        Intent batt = ctx.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int levelPct = -1;
        if (batt != null) {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level is rescaled to a percentage: level 45 of scale 50 gives 90. A non-positive
            // scale leaves the raw level. A missing intent keeps -1, which blocks the estimate
            // below.
            levelPct = scale > 0 ? (int) Math.round(level * 100.0 / scale) : level;
            o.put("battery_level", String.valueOf(levelPct));
            o.put("battery_status", statusLabel(batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1)));
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2.
            o.put("battery_temp_c", String.format(Locale.US, "%.1f",
                    batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0));
            o.put("battery_voltage_mv", String.valueOf(batt.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)));
            int health = batt.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            o.put("battery_health_status", healthLabel(health));
            int plugged = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            o.put("charging_usb", plugged == BatteryManager.BATTERY_PLUGGED_USB);
            o.put("charging_ac", plugged == BatteryManager.BATTERY_PLUGGED_AC);
            o.put("charging_wireless", plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            o.put("plug_type", plugLabel(plugged));
        }

        Double capacityPct = null;

        // sysfs mAh (ha olvasható)
        Long chargeFull = readSysLong(
                "/sys/class/power_supply/battery/charge_full",
                "/sys/class/power_supply/battery/charge_full_now",
                "/sys/class/power_supply/bms/charge_full");
        Long chargeDesign = readSysLong(
                "/sys/class/power_supply/battery/charge_full_design",
                "/sys/class/power_supply/bms/charge_full_design");
        // Energy figures replace the charge figures only as a pair and only when the design value
        // is positive. Otherwise the charge values read so far are left unchanged.
        if (chargeFull == null || chargeDesign == null) {
            // tartalék: energia-alapú értékek
            Long eFull = readSysLong("/sys/class/power_supply/battery/energy_full");
            Long eDesign = readSysLong("/sys/class/power_supply/battery/energy_full_design");
            if (eFull != null && eDesign != null && eDesign > 0) {
                chargeFull = eFull;
                chargeDesign = eDesign;
            }
        }

        double designMah = readDesignCapacityMah(ctx);

        // becslés a töltésszámlálóból, ha nincs sysfs érték
        if ((chargeFull == null || chargeDesign == null) && designMah > 0) {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                long counteruAh = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                if (counteruAh > 0 && levelPct > 5 && levelPct <= 100) {
                    double fullMah = (counteruAh / 1000.0) / (levelPct / 100.0);
                    double rawEst = 100.0 * fullMah / designMah;
                    if (rawEst > 100.5) {
                        o.put("battery_capacity_raw_pct", String.format(Locale.US, "%.1f", rawEst));
                        o.put("battery_capacity_source", "estimated_unreliable");
                    } else {
                        capacityPct = clampPct(rawEst);
                        // The mAh figures are multiplied by 1000 and written in µAh.
                        o.put("battery_charge_full", String.format(Locale.US, "%.0f", fullMah * 1000));
                        o.put("battery_charge_full_design", String.format(Locale.US, "%.0f", designMah * 1000));
                        o.put("battery_capacity_source", "estimated_from_charge_counter");
                    }
                }
            }
            o.put("battery_design_mah", String.format(Locale.US, "%.0f", designMah));
        }

        // sysfs arány; 100% fölött levágva
        if (chargeFull != null && chargeDesign != null && chargeDesign > 0) {
            double rawSys = 100.0 * chargeFull / chargeDesign;
            o.put("battery_capacity_raw_pct", String.format(Locale.US, "%.1f", rawSys));
            capacityPct = clampPct(rawSys);
            o.put("battery_charge_full", String.valueOf(chargeFull));
            o.put("battery_charge_full_design", String.valueOf(chargeDesign));
            o.put("battery_capacity_source", rawSys > 100.0 ? "sysfs_clamped" : "sysfs");
        }

        Long cycles = readSysLong(
                "/sys/class/power_supply/battery/cycle_count",
                "/sys/class/power_supply/bms/cycle_count");
        if (cycles != null && cycles >= 0) {
            o.put("battery_cycle_count", String.valueOf(cycles));
        }

        // A numeric capacity replaces battery_health with a percentage, and wear is its
        // complement: 88.9% capacity gives 11.1% wear. Without one, battery_health falls back to
        // the intent's text label, or to an empty string.
        if (capacityPct != null) {
            String capPct = String.format(Locale.US, "%.1f", capacityPct);
            o.put("battery_capacity_pct", capPct);
            // a szöveges health csak ha nincs szám
            o.put("battery_health", capPct + "%");
            // kopás = 100% - kapacitás
            double wearPct = Math.max(0, 100.0 - capacityPct);
            o.put("battery_wear_pct", String.format(Locale.US, "%.1f", wearPct));
        } else {
            o.put("battery_capacity_pct", "");
            o.put("battery_health", o.optString("battery_health_status", ""));
            o.put("battery_wear_pct", "");
        }
    }

    /**
     * Copies selected measureCharging values under charge_ keys. If measurement failed before a
     * value was set, its key becomes an empty string.
     */
    private static void fillChargingLive(Context ctx, JSONObject o) throws Exception {
        JSONObject m = measureCharging(ctx);
        o.put("charge_current_ma", m.optString("current_ma", ""));
        o.put("charge_voltage_v", m.optString("voltage_v", ""));
        o.put("charge_power_w", m.optString("power_w", ""));
        o.put("charge_plug_type", m.optString("plug_type", ""));
    }

    /**
     * Values below 1% count as no reading and return null. Other values are capped at 100 and
     * rounded to one decimal, so 87.46 becomes 87.5.
     */
    private static Double clampPct(double pct) {
        if (pct < 1.0) return null;
        if (pct > 100.0) pct = 100.0;
        return Math.round(pct * 10.0) / 10.0;
    }

    /** Gyári tervezési akkumulátor-kapacitás (mAh) a PowerProfile-ból; 0, ha nem elérhető. */
    private static double readDesignCapacityMah(Context ctx) {
        // Reaches the class through reflection. Any Throwable, such as a missing class or method,
        // gives 0, and so does a non-numeric result.
        try {
            Class<?> cls = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = cls.getConstructor(Context.class).newInstance(ctx);
            Object val = cls.getMethod("getBatteryCapacity").invoke(profile);
            if (val instanceof Number) return ((Number) val).doubleValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Tries the paths in order and returns the first that parses. All characters except digits and
     * minus are removed first, so "4200 mV" reads as 4200. Returns null when every file is
     * missing, unreadable or unparsable.
     */
    private static Long readSysLong(String... paths) {
        for (String p : paths) {
            String line = readFirstLine(p);
            if (line != null) {
                try {
                    return Long.parseLong(line.trim().replaceAll("[^0-9-]", ""));
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns null on any read error, and also for an empty file, where readLine returns null.
     */
    private static String readFirstLine(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            return br.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    private static String statusLabel(int s) {
        switch (s) {
            case BatteryManager.BATTERY_STATUS_CHARGING: return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING: return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL: return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "not_charging";
            // Unlisted codes, including the -1 used for a missing extra, map to unknown.
            default: return "unknown";
        }
    }

    private static String healthLabel(int h) {
        switch (h) {
            case BatteryManager.BATTERY_HEALTH_GOOD: return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "overheat";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "dead";
            case BatteryManager.BATTERY_HEALTH_COLD: return "cold";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "over_voltage";
            // The 0 used for a missing extra and any unlisted code map to unknown.
            default: return "unknown";
        }
    }

    private static String plugLabel(int p) {
        if (p == BatteryManager.BATTERY_PLUGGED_AC) return "AC";
        if (p == BatteryManager.BATTERY_PLUGGED_USB) return "USB";
        if (p == BatteryManager.BATTERY_PLUGGED_WIRELESS) return "wireless";
        // Any other value, including 0 when unplugged or when the extra is missing, gives none.
        return "none";
    }

    private static String simStateLabel(int s) {
        switch (s) {
            case TelephonyManager.SIM_STATE_ABSENT: return "absent";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "locked";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "pin";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "puk";
            case TelephonyManager.SIM_STATE_READY: return "ready";
            // Other states, such as not ready or unknown, fall through to unknown.
            default: return "unknown";
        }
    }

    private static String phoneTypeLabel(int t) {
        switch (t) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            // PHONE_TYPE_NONE and any unlisted type both give none.
            default: return "none";
        }
    }

    /**
     * Turns null into an empty string, so the key is still written as a string.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
