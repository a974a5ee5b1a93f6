/*
 * Gathers a device's IMEI numbers and serial number by trying many sources in turn, and writes
 * them with a diagnostic trail into a report JSON object. applyToJson calls collect, which probes
 * telephony APIs, a hidden system service and system properties to fill one Result. mergePrefs
 * then lays values saved by saveOverride on top before the fields are written. Probes append their
 * outcomes to Result.attempts, and acceptImei decides which valid IMEI lands in which slot, so the
 * order of probes in collect sets their priority. android_id stands in for the serial only when no
 * plausible serial was found.
 */
package hu.valrivo.teszt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IMEI + serial number gyűjtés minden Android változaton, amennyire a rendszer engedi.
 * Részletes log: {@code adb logcat -s SzmIdentity}
 */
public final class DeviceIdentity {

    private static final String TAG = "SzmIdentity";

    private DeviceIdentity() {}

    /**
     * Mutable holder filled by collect and adjusted by mergePrefs; identifier fields start empty
     * rather than null, so callers test them with isEmpty.
     */
    public static final class Result {
        public String imei1 = "";
        public String imei2 = "";
        /** Gyári sorozatszám ha elérhető, különben android_id fallback. */
        public String serial = "";
        /**
         * Source label of imei1 only; imei2 gets no separate label.
         */
        public String imeiSource = "";
        public String serialSource = "";
        /** true ha a szerver-kulcs fallback (android_id), nem gyári IMEI/SN. */
        public boolean serialIsAndroidId = false;
        /**
         * Human-readable log of each probe and its value or exception class name, copied into
         * identity_attempts.
         */
        public final List<String> attempts = new ArrayList<>();
    }

    /** Tölti a riport JSON mezőit (imei, imei2, imeis, serial_number, stb.). */
    public static void applyToJson(Context ctx, JSONObject d) throws Exception {
        // Live values are collected first so that mergePrefs can decide, per field, whether a
        // stored value replaces them.
        Result r = collect(ctx);
        mergePrefs(ctx, r);

        d.put("imei", r.imei1);
        d.put("imei2", r.imei2);
        JSONArray imeis = new JSONArray();
        // The imeis array skips empty slots, so it holds zero, one or two entries, while imei and
        // imei2 are always written, possibly empty.
        if (!r.imei1.isEmpty()) imeis.put(r.imei1);
        if (!r.imei2.isEmpty()) imeis.put(r.imei2);
        d.put("imeis", imeis);
        d.put("imei_source", r.imeiSource);

        d.put("serial_number", r.serial);
        d.put("serial_source", r.serialSource);
        d.put("serial_is_android_id", r.serialIsAndroidId);

        JSONArray att = new JSONArray();
        for (String a : r.attempts) att.put(a);
        d.put("identity_attempts", att);

        // android_id is read again here, whether or not collect used it as the serial fallback; a
        // null value or a failed read gives an empty string.
        String aid = "";
        try {
            aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        if (aid == null) aid = "";
        d.put("android_id", aid);
        // Priority is a real serial, then imei1, then android_id. A serial that is itself the
        // android_id fallback is skipped, so the id then becomes imei1 if one exists.
        String uid = !r.serialIsAndroidId && !r.serial.isEmpty() ? r.serial
                : (!r.imei1.isEmpty() ? r.imei1 : aid);
        d.put("device_unique_id", uid);
    }

    /**
     * Preferences file shared by saveOverride, clearOverride and mergePrefs.
     */
    private static final String PREFS = "szm_identity";

    /** Manuális vagy külső bridge eredmény mentése — újrainduláskor is ez marad. */
    public static void saveOverride(Context ctx, String imei1, String imei2, String serial, String source) {
        // Each field is written only if it validates; null or invalid arguments leave any earlier
        // stored value untouched. IMEIs are stored digits-only, so 49-015420-323751-8 is saved as
        // 490154203237518.
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (imei1 != null && validImei(imei1)) {
            ed.putString("imei1", digits(imei1));
            // The IMEI source is written only together with imei1, so a call that sets only imei2
            // keeps the previously stored source. A null source becomes override, which mergePrefs
            // treats as non-manual.
            ed.putString("imei_source", source != null ? source : "override");
        }
        if (imei2 != null && validImei(imei2)) {
            ed.putString("imei2", digits(imei2));
        }
        // A 16-hex-digit value is refused so that an android_id cannot be stored as a factory
        // serial.
        if (serial != null && isPlausibleSerial(serial) && !looksLikeAndroidId(serial)) {
            ed.putString("serial", serial.trim());
            ed.putString("serial_source", source != null ? source : "override");
            ed.putBoolean("serial_is_aid", false);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following collect in the same process sees the new values.
        ed.apply();
    }

    public static void clearOverride(Context ctx) {
        // Removes every stored field, so the next applyToJson reports only live probe results.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static void mergePrefs(Context ctx, Result r) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pImei = prefs.getString("imei1", "");
        String pImei2 = prefs.getString("imei2", "");
        String pSn = prefs.getString("serial", "");
        String imeiSrc = prefs.getString("imei_source", "");
        String snSrc = prefs.getString("serial_source", "");
        // Only sources starting with bridge or manual let stored values overwrite live ones; any
        // other stored source only fills empty fields. The imei2 decision reuses the imei1 source
        // flag.
        boolean manualImei = imeiSrc.startsWith("bridge") || imeiSrc.startsWith("manual");
        boolean manualSn = snSrc.startsWith("bridge") || snSrc.startsWith("manual");

        if (validImei(pImei) && (r.imei1.isEmpty() || manualImei)) {
            r.imei1 = pImei;
            r.imeiSource = imeiSrc.isEmpty() ? "prefs" : imeiSrc;
            r.attempts.add("prefs imei1 (" + r.imeiSource + ")");
        }
        // A stored imei2 equal to the current imei1 is skipped so that both slots do not hold one
        // number.
        if (validImei(pImei2) && (r.imei2.isEmpty() || manualImei) && !pImei2.equals(r.imei1)) {
            r.imei2 = pImei2;
        }
        // A stored serial also replaces an android_id fallback, not only an empty serial.
        if (isPlausibleSerial(pSn) && !looksLikeAndroidId(pSn)
                && (r.serial.isEmpty() || r.serialIsAndroidId || manualSn)) {
            r.serial = pSn;
            r.serialSource = snSrc.isEmpty() ? "prefs" : snSrc;
            r.serialIsAndroidId = false;
            r.attempts.add("prefs sn (" + r.serialSource + ")");
        }
        // A manual imei1 can now equal the live imei2, so the duplicate is cleared; when both are
        // empty this changes nothing.
        if (r.imei1.equals(r.imei2)) r.imei2 = "";
    }

    public static Result collect(Context ctx) {
        Result r = new Result();
        // The permission gates only the official TelephonyManager calls; the reflection and
        // property probes below run regardless.
        boolean phoneGranted = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        r.attempts.add("READ_PHONE_STATE=" + phoneGranted + " sdk=" + Build.VERSION.SDK_INT);

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneGranted && tm != null) {
            // Slot-specific getImei is used from API 26; the first valid answer becomes imei1, so
            // slot 0 wins over slot 1 when both answer.
            if (Build.VERSION.SDK_INT >= 26) {
                trySlotImei(tm, 0, r, "TelephonyManager.getImei(0)");
                trySlotImei(tm, 1, r, "TelephonyManager.getImei(1)");
            }
            try {
                String id = tm.getDeviceId();
                note(r, "getDeviceId", id);
                acceptImei(r, id, "TelephonyManager.getDeviceId");
            } catch (Throwable t) {
                r.attempts.add("getDeviceId EX: " + t.getClass().getSimpleName());
            }
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    // The MEID is only noted in attempts and is never passed to acceptImei.
                    String meid = tm.getMeid();
                    note(r, "getMeid", meid);
                } catch (Throwable t) {
                    r.attempts.add("getMeid EX: " + t.getClass().getSimpleName());
                }
            }
            trySubscriptionImeis(ctx, tm, r);
        }

        tryIPhoneSubInfo(r);
        tryReflectGetImei(tm, r);

        // Properties are read in order, and a valid value can only fill an empty slot through
        // acceptImei, so it never displaces an API result.
        String[] imeiProps = {
                "persist.radio.imei", "persist.radio.imei1", "persist.radio.imei2",
                "ro.ril.oem.imei", "ro.ril.oem.imei1", "ro.ril.oem.imei2",
                "gsm.imei", "ril.IMEI", "persist.sys.imei"
        };
        for (String k : imeiProps) {
            String v = readProp(k);
            note(r, "prop:" + k, v);
            acceptImei(r, v, "prop:" + k);
        }

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                String sn = Build.getSerial();
                note(r, "Build.getSerial", sn);
                // A Build serial is taken only if plausible, and serialIsAndroidId stays false for
                // it.
                if (isPlausibleSerial(sn)) {
                    r.serial = sn.trim();
                    r.serialSource = "Build.getSerial";
                }
            } else {
                String sn = Build.SERIAL;
                note(r, "Build.SERIAL", sn);
                if (isPlausibleSerial(sn)) {
                    r.serial = sn.trim();
                    r.serialSource = "Build.SERIAL";
                }
            }
        } catch (Throwable t) {
            r.attempts.add("Build.getSerial EX: " + t.getClass().getSimpleName());
        }

        String[] snProps = {
                "ro.serialno", "ro.boot.serialno", "ro.ril.oem.psno",
                "ril.serialnumber", "gsm.sn1", "vendor.gsm.serial",
                "sys.serialnumber", "ro.meizu.serialno", "ro.huawei.serial",
                "persist.sys.serialno"
        };
        for (String k : snProps) {
            // Stops once a real serial is held, so the first plausible property wins, and the
            // properties are skipped entirely if Build already supplied one.
            if (!r.serial.isEmpty() && !r.serialIsAndroidId) break;
            String v = readProp(k);
            note(r, "prop:" + k, v);
            if (isPlausibleSerial(v)) {
                r.serial = v.trim();
                r.serialSource = "prop:" + k;
                r.serialIsAndroidId = false;
            }
        }

        /* Több gyártónál a gyári serial nem elérhető — android_id csak fallback azonosító. */
        if (r.serial.isEmpty() || r.serialIsAndroidId) {
            String aid = "";
            try {
                aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {}
            // serialIsAndroidId is still false at this point in collect, so the fallback fires
            // only when the serial is empty; a null or unreadable android_id leaves the serial
            // empty.
            if (aid != null && !aid.isEmpty() && r.serial.isEmpty()) {
                r.serial = aid;
                r.serialSource = "android_id_fallback";
                r.serialIsAndroidId = true;
                r.attempts.add("fallback android_id");
            }
        }

        if (r.imei1.equals(r.imei2)) r.imei2 = "";
        Log.i(TAG, "IMEI1=" + r.imei1 + " IMEI2=" + r.imei2 + " SN=" + r.serial
                + " src=" + r.imeiSource + "/" + r.serialSource);
        return r;
    }

    /**
     * A SecurityException or a missing method on the running build is recorded under label instead
     * of aborting collect.
     */
    private static void trySlotImei(TelephonyManager tm, int slot, Result r, String label) {
        try {
            String v = tm.getImei(slot);
            note(r, label, v);
            acceptImei(r, v, label);
        } catch (Throwable t) {
            r.attempts.add(label + " EX: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Creates a TelephonyManager for each active subscription and asks it for its IMEI; the
     * permission is checked again here. A null manager or list ends silently without an attempts
     * entry, while a failure on one subscription is recorded and the loop continues.
     */
    private static void trySubscriptionImeis(Context ctx, TelephonyManager tm, Result r) {
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return;
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) return;
            List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();
            if (list == null) return;
            for (SubscriptionInfo info : list) {
                int subId = info.getSubscriptionId();
                int slot = info.getSimSlotIndex();
                try {
                    TelephonyManager tm2 = tm.createForSubscriptionId(subId);
                    if (Build.VERSION.SDK_INT >= 26) {
                        String v = tm2.getImei();
                        note(r, "createForSubscriptionId(" + subId + ").getImei slot=" + slot, v);
                        acceptImei(r, v, "Subscription#" + subId);
                    }
                } catch (Throwable t) {
                    r.attempts.add("sub " + subId + " EX: " + t.getClass().getSimpleName());
                }
            }
        } catch (Throwable t) {
            r.attempts.add("SubscriptionManager EX: " + t.getClass().getSimpleName());
        }
    }

    private static void tryIPhoneSubInfo(Result r) {
        try {
            // Reaches the phone sub-info service through the hidden ServiceManager and the
            // IPhoneSubInfo stub by reflection; a null binder or interface is recorded and ends
            // this probe.
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Method gs = sm.getMethod("getService", String.class);
            IBinder b = (IBinder) gs.invoke(null, "iphonesubinfo");
            if (b == null) {
                r.attempts.add("iphonesubinfo binder=null");
                return;
            }
            Class<?> stub = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object iface = asInterface.invoke(null, b);
            if (iface == null) {
                r.attempts.add("iphonesubinfo asInterface=null");
                return;
            }
            // For each method name, every public overload is tried: no arguments, one String given
            // the package name, or one int given 0; other signatures are skipped. An exception
            // ends the remaining overloads of that name but not the next name.
            for (String mname : new String[]{"getDeviceId", "getImei", "getDeviceIdForPhone"}) {
                try {
                    for (Method m : iface.getClass().getMethods()) {
                        if (!m.getName().equals(mname)) continue;
                        Object out;
                        if (m.getParameterTypes().length == 0) {
                            out = m.invoke(iface);
                        } else if (m.getParameterTypes().length == 1
                                && m.getParameterTypes()[0] == String.class) {
                            out = m.invoke(iface, ctxPackage());
                        } else if (m.getParameterTypes().length == 1
                                && m.getParameterTypes()[0] == int.class) {
                            out = m.invoke(iface, 0);
                        } else continue;
                        // A null result becomes empty, which acceptImei rejects.
                        String v = out == null ? "" : String.valueOf(out);
                        note(r, "IPhoneSubInfo." + mname, v);
                        acceptImei(r, v, "IPhoneSubInfo." + mname);
                    }
                } catch (Throwable t) {
                    r.attempts.add("IPhoneSubInfo." + mname + " EX: " + t.getClass().getSimpleName());
                }
            }
        } catch (Throwable t) {
            r.attempts.add("IPhoneSubInfo EX: " + t.getClass().getSimpleName());
        }
    }

    private static String ctxPackage() {
        return "hu.valrivo.teszt";
    }

    /**
     * Calls the no-argument getImei by reflection without a permission or SDK check; any failure,
     * including a missing method, is recorded by exception class.
     */
    private static void tryReflectGetImei(TelephonyManager tm, Result r) {
        if (tm == null) return;
        try {
            Method m = tm.getClass().getMethod("getImei");
            Object out = m.invoke(tm);
            note(r, "reflect getImei()", out == null ? "" : String.valueOf(out));
            acceptImei(r, out != null ? String.valueOf(out) : "", "reflect.getImei");
        } catch (Throwable t) {
            r.attempts.add("reflect getImei EX: " + t.getClass().getSimpleName());
        }
    }

    /**
     * The first valid IMEI takes slot 1 along with its source; a different one fills slot 2 only
     * while slot 2 is empty; any later value is ignored.
     */
    private static void acceptImei(Result r, String raw, String source) {
        String v = validImeiOrEmpty(raw);
        if (v.isEmpty()) return;
        if (r.imei1.isEmpty()) {
            r.imei1 = v;
            r.imeiSource = source;
        } else if (!v.equals(r.imei1) && r.imei2.isEmpty()) {
            r.imei2 = v;
        }
    }

    private static void note(Result r, String label, String value) {
        // Distinguishes null from empty in the log and cuts values longer than 40 characters to 40
        // plus an ellipsis.
        String shown = value == null ? "null" : (value.isEmpty() ? "(empty)" : value);
        if (shown.length() > 40) shown = shown.substring(0, 40) + "…";
        r.attempts.add(label + " → " + shown);
    }

    /**
     * Reads a system property through the hidden SystemProperties.get(key, default) by reflection;
     * a missing key and any failure both return empty, and the value is trimmed.
     */
    private static String readProp(String key) {
        try {
            @SuppressLint("PrivateApi")
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class, String.class);
            Object out = get.invoke(null, key, "");
            return out == null ? "" : String.valueOf(out).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String digits(String s) {
        // Strips every non-digit, so dashes and spaces vanish; null gives empty.
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean validImei(String raw) {
        return !validImeiOrEmpty(raw).isEmpty();
    }

    /**
     * Accepts 15 digits passing Luhn, or 16 digits whose first 15 pass, returning those 15;
     * anything else gives empty. Example: 49-015420-323751-8 becomes 490154203237518, whose Luhn
     * sum is 60, so it is returned.
     */
    private static String validImeiOrEmpty(String raw) {
        String d = digits(raw);
        if (d.length() == 15 && luhnOk(d)) return d;
        if (d.length() == 16 && luhnOk(d.substring(0, 15))) return d.substring(0, 15);
        return "";
    }

    /**
     * Doubles the digits at odd indexes and subtracts 9 from doubles above 9; the total must be a
     * multiple of 10. For 490154203237518 the 9 at index 1 doubles to 18 and counts as 9, and the
     * sum reaches 60.
     */
    private static boolean luhnOk(String num) {
        if (num.length() != 15) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int d = num.charAt(i) - '0';
            if (d < 0 || d > 9) return false;
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * Rejects null, values shorter than 4 characters after trimming, and the listed placeholder
     * strings in any letter case; anything else counts as a serial.
     */
    private static boolean isPlausibleSerial(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.length() < 4) return false;
        String l = t.toLowerCase(Locale.US);
        return !l.equals("unknown") && !l.equals("null") && !l.equals("0123456789abcdef");
    }

    /** Csak heurisztika: 16 hex jegyű, android_id-re hasonlító érték-e. */
    private static boolean looksLikeAndroidId(String s) {
        // The match is on the untrimmed string, so a value padded with spaces is not seen as an
        // android_id.
        return s != null && s.matches("(?i)[0-9a-f]{16}");
    }
}
