package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;


import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IMEI = "490154203237518";

    @Test
    public void launcherStartShowsPermissionDialogAndProbedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        Ui.answerDialog("Alapos vizsgálat – engedélyek", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        Ui.await(() -> Ui.text(main, R.id.metaLine).startsWith("IMEI:"));
        assertEquals(Build.BRAND + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE,
                Ui.text(main, R.id.deviceLine));
        assertEquals("Töltöttség: 64%", Ui.text(main, R.id.batteryLine));
        assertTrue(Ui.text(main, R.id.metaLine).contains("SDK " + Build.VERSION.SDK_INT));
    }

    @Test
    public void runIntentStoresBridgeIdsAndOpensConfirmDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("hu.valrivo.teszt.RUN").putExtra("imei", IMEI).putExtra("serial", "R58N12ABCDE"))
                .setup().get();

        assertEquals("bridge_adb", prefs().getString("imei_source", ""));
        Ui.await(() -> Ui.text(main, R.id.metaLine).startsWith("IMEI: " + IMEI));
        assertTrue(Ui.text(main, R.id.metaLine).contains("SN: R58N12ABCDE [bridge_adb]"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Ui.answerDialog("Teljes professzionális diagnosztika", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void blankBridgeExtrasStoreNothing() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent("hu.valrivo.teszt.RUN").putExtra("imei", "  ").putExtra("serial", "")).setup();
        assertFalse(prefs().contains("imei1"));
        assertFalse(prefs().contains("serial"));
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("szm_identity", Context.MODE_PRIVATE);
    }
}
