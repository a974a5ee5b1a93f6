package hu.valrivo.teszt;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Kisegítő szolgáltatás: a Telefon névjegye / *#06# képernyőről kiolvassa az IMEI-t és a
 * gyári számot, amíg az IdentityActivity kéri. Az állapot statikus, mert a rendszer indítja a
 * szolgáltatást, az activity csak a kapcsolókat állítja.
 */
public class ImeiCaptureService extends AccessibilityService {

    public interface Listener {
        void onImeiCaptured(String imei1, String imei2, String serial);
    }

    /** Which value completes a capture. */
    public enum Target { IMEI1, IMEI2, SERIAL }

    private static final String PREFS = "imei_capture";
    /** Entries of the About-phone screen that lead to the status / IMEI page. */
    private static final String[] STATUS_ENTRIES = {"IMEI", "Állapot", "Status"};

    private static volatile Listener listener;
    private static volatile Target target = Target.IMEI1;
    private static volatile String targetCurrent = "";
    private static volatile boolean captureEnabled;
    private static volatile boolean autoBack;
    private static volatile boolean bringAppFront;
    private static volatile boolean tryOpenStatusSubpage;
    private static boolean statusSubpageClicked;
    private static ImeiTextParser.Capture best = new ImeiTextParser.Capture();

    public static void setListener(Listener l) { listener = l; }

    /** current is the value the field already holds; finding only that does not complete. */
    public static void setTarget(Target t, String current) {
        target = t;
        targetCurrent = current == null ? "" : current;
    }

    public static void setCaptureEnabled(boolean on) { captureEnabled = on; }
    public static void setAutoBackAfterCapture(boolean on) { autoBack = on; }
    public static void setBringAppFrontAfterCapture(boolean on) { bringAppFront = on; }
    public static void setTryOpenStatusSubpage(boolean on) { tryOpenStatusSubpage = on; }

    /** Whether the user switched this service on under Accessibility. */
    public static boolean isServiceEnabled(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName me = new ComponentName(ctx, ImeiCaptureService.class);
        for (String s : enabled.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    /** Forgets the values gathered so far, and allows one more click on the status entry. */
    public static synchronized void resetBest(Context ctx) {
        best = new ImeiTextParser.Capture();
        statusSubpageClicked = false;
    }

    public static void clearCapture(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    /** {imei1, imei2, serial} of the stored capture, or null when none is newer than maxAgeMs. */
    public static String[] readFreshCapture(Context ctx, long maxAgeMs) {
        SharedPreferences p = prefs(ctx);
        long at = p.getLong("at", 0);
        if (at == 0 || System.currentTimeMillis() - at > maxAgeMs) return null;
        return new String[]{p.getString("imei1", ""), p.getString("imei2", ""), p.getString("serial", "")};
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!captureEnabled || event == null) return;
        StringBuilder text = new StringBuilder();
        for (CharSequence t : event.getText()) {
            if (t != null) text.append(t).append('\n');
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) appendText(root, text);
        ImeiTextParser.Capture found = ImeiTextParser.extractAll(text.toString());

        ImeiTextParser.Capture done;
        synchronized (ImeiCaptureService.class) {
            best.mergeFrom(found);
            String wanted = target == Target.IMEI2 ? best.imei2
                    : target == Target.SERIAL ? best.serial : best.imei1;
            if (wanted.isEmpty() || wanted.equals(targetCurrent)) {
                if (tryOpenStatusSubpage && !statusSubpageClicked && root != null && found.imei1.isEmpty()) {
                    statusSubpageClicked = clickStatusEntry(root, null);
                }
                return;
            }
            captureEnabled = false;
            done = best;
        }

        prefs(this).edit()
                .putString("imei1", done.imei1)
                .putString("imei2", done.imei2)
                .putString("serial", done.serial)
                .putLong("at", System.currentTimeMillis())
                .apply();
        Listener l = listener;
        if (l != null) l.onImeiCaptured(done.imei1, done.imei2, done.serial);
        if (autoBack) performGlobalAction(GLOBAL_ACTION_BACK);
        if (bringAppFront) {
            startActivity(new Intent(this, IdentityActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override public void onInterrupt() {}

    private static void appendText(AccessibilityNodeInfo node, StringBuilder out) {
        if (node.getText() != null) out.append(node.getText()).append('\n');
        if (node.getContentDescription() != null) out.append(node.getContentDescription()).append('\n');
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) appendText(child, out);
        }
    }

    /** Clicks the first status entry in tree order, through the nearest clickable node above it. */
    private static boolean clickStatusEntry(AccessibilityNodeInfo node, AccessibilityNodeInfo clickable) {
        if (node.isClickable()) clickable = node;
        CharSequence t = node.getText();
        if (clickable != null && t != null) {
            for (String key : STATUS_ENTRIES) {
                if (t.toString().contains(key) && clickable.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null && clickStatusEntry(child, clickable)) return true;
        }
        return false;
    }
}
