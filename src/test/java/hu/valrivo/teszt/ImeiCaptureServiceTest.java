package hu.valrivo.teszt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeiCaptureServiceTest {
    private static final String IMEI = "490154203237518";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The service as the system runs it, showing a window with these lines. */
    private static ImeiCaptureService showWindow(String... lines) {
        ImeiCaptureService svc = Robolectric.setupService(ImeiCaptureService.class);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String line : lines) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setText(line);
            n.setClickable(true);
            shadowOf(root).addChild(n);
        }
        shadowOf(svc).setRootInActiveWindow(root);
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return svc;
    }

    private void startCapture() {
        ImeiCaptureService.resetBest(app);
        ImeiCaptureService.clearCapture(app);
        ImeiCaptureService.setTarget(ImeiCaptureService.Target.IMEI1, "");
        ImeiCaptureService.setListener(null);
        ImeiCaptureService.setAutoBackAfterCapture(false);
        ImeiCaptureService.setBringAppFrontAfterCapture(false);
        ImeiCaptureService.setCaptureEnabled(true);
    }

    @Test
    public void captureFromAboutPhoneFillsIdentityStepAndGoesBack() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example/.Other:hu.valrivo.teszt/.ImeiCaptureService");
        IdentityActivity identity = Robolectric.buildActivity(IdentityActivity.class).setup().get();
        assertTrue(Ui.text(identity, R.id.autoStatus).endsWith("✓ ValriVo IMEI olvasó be van kapcsolva"));
        Ui.click(identity, R.id.btnOpenAbout);

        ImeiCaptureService svc = showWindow("Modell: X1", "IMEI 1: " + IMEI, "Sorozatszám: R58N12ABCDE");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(IMEI, ((EditText) identity.findViewById(R.id.imei1)).getText().toString());
        assertEquals("R58N12ABCDE", ((EditText) identity.findViewById(R.id.serial)).getText().toString());
        assertEquals(Integer.valueOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed().get(0));
        Intent front = shadowOf(svc).getNextStartedActivity();
        assertEquals(IdentityActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void invalidImeiCapturesNothingButOpensTheStatusPageOnce() {
        startCapture();
        ImeiCaptureService.setTryOpenStatusSubpage(true);
        ImeiCaptureService svc = showWindow("Modell: X1", "Állapot", "IMEI 1: 490154203237519");
        AccessibilityNodeInfo status = svc.getRootInActiveWindow().getChild(1);
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));

        assertNull(ImeiCaptureService.readFreshCapture(app, 120_000L));
        assertEquals(1, shadowOf(status).getPerformedActions().size());
        assertTrue(shadowOf(svc).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void captureOffIgnoresEvents() {
        startCapture();
        ImeiCaptureService.setCaptureEnabled(false);
        showWindow("IMEI 1: " + IMEI);
        assertNull(ImeiCaptureService.readFreshCapture(app, 120_000L));
    }

    @Test
    public void storedCaptureIsReadOnlyWhileFresh() {
        startCapture();
        showWindow("IMEI: " + IMEI, "IMEI 2: 356938035643809");
        assertArrayEquals(new String[]{IMEI, "356938035643809", ""}, ImeiCaptureService.readFreshCapture(app, 120_000L));
        app.getSharedPreferences("imei_capture", 0).edit()
                .putLong("at", System.currentTimeMillis() - 121_000L).commit();
        assertNull(ImeiCaptureService.readFreshCapture(app, 120_000L));
    }
}
