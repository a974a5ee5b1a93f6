package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wizard's step screens, each launched with the extras MainActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class StepScreensTest {
    private static final String IMEI = "490154203237518";

    private static <T extends Activity> T open(Class<T> cls, Intent extras) {
        return Robolectric.buildActivity(cls, extras.setClassName("hu.valrivo.teszt", cls.getName())).setup().get();
    }

    private static Intent result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void identityPrefillsAndValidatesManualEntry() {
        IdentityActivity a = open(IdentityActivity.class, new Intent()
                .putExtra("auto_imei", IMEI).putExtra("auto_serial", "R58N12ABCDE").putExtra("imei_source", "bridge_adb"));
        EditText imei = a.findViewById(R.id.imei1);
        EditText serial = a.findViewById(R.id.serial);
        assertEquals(IMEI, imei.getText().toString());
        assertEquals("R58N12ABCDE", serial.getText().toString());
        assertTrue(Ui.text(a, R.id.autoStatus).startsWith("✓ IMEI megvan (USB Bridge / ADB)"));

        imei.setText("490154203237519");
        Ui.click(a, R.id.btnContinue);
        assertEquals("IMEI érvénytelen.", Ui.text(a, R.id.validation));
        imei.setText("");
        serial.setText(" ");
        Ui.click(a, R.id.btnContinue);
        assertEquals("Add meg az IMEI-t vagy a sorozatszámot.", Ui.text(a, R.id.validation));
        assertFalse(a.isFinishing());

        Ui.click(a, R.id.btnSkip);
        assertTrue(result(a).getBooleanExtra("skipped", false));
    }

    @Test
    public void identityOpensAboutPhoneAndDialerAndTakesImeiFromClipboard() {
        IdentityActivity a = open(IdentityActivity.class, new Intent());
        Ui.click(a, R.id.btnOpenDialer);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:*%2306%23", dial.getDataString());

        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("x", "IMEI 1: " + IMEI));
        Ui.click(a, R.id.btnOpenAbout);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Ui.pass(600);
        assertEquals(IMEI, ((EditText) a.findViewById(R.id.imei1)).getText().toString());
    }

    @Test
    public void displayShowsFiveColoursThenFailIsReported() {
        DisplayTestActivity a = open(DisplayTestActivity.class, new Intent());
        assertTrue(Ui.text(a, R.id.hint).startsWith("PIROS  ·  1/5"));
        Ui.pass(4 * 900);
        assertTrue(Ui.text(a, R.id.hint).startsWith("FEKETE  ·  5/5"));
        Ui.pass(900);
        Ui.click(a, R.id.btnFail);
        assertFalse(result(a).getBooleanExtra("ok", true));
    }

    @Test
    public void touchTimesOutAfter45Seconds() {
        TouchTestActivity a = open(TouchTestActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(result(a).getBooleanExtra("ok", true));
    }

    @Test
    public void buttonsNeedBothVolumeKeys() {
        ButtonTestActivity a = open(ButtonTestActivity.class, new Intent().putExtra("device_ids", "IMEI: " + IMEI));
        assertEquals("IMEI: " + IMEI, Ui.text(a, R.id.deviceIds));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(a.findViewById(R.id.btnPrimary).isEnabled());
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Ui.click(a, R.id.btnPrimary);
        Intent r = result(a);
        assertTrue(r.getBooleanExtra("ok", false));
        assertEquals("Gombok OK · Hangerő fel: ✓ érzékelve · Hangerő le: ✓ érzékelve", r.getStringExtra("notes"));

        ButtonTestActivity failed = open(ButtonTestActivity.class, new Intent());
        Ui.click(failed, R.id.btnFail);
        assertFalse(result(failed).getBooleanExtra("ok", true));
    }

    @Test
    public void earpieceReplaysAndReportsNotHeard() {
        EarpieceTestActivity a = open(EarpieceTestActivity.class, new Intent());
        Ui.pass(4000);
        assertEquals("Hangpróba kész – válaszolj lent", Ui.text(a, R.id.liveStatus));
        Ui.click(a, R.id.btnSecondary);
        assertEquals("▶ Hang megy a fülhallgatóra…", Ui.text(a, R.id.liveStatus));
        Ui.click(a, R.id.btnFail);
        assertFalse(result(a).getBooleanExtra("ok", true));
    }

    @Test
    public void chargingWithoutChargerWaitsAndBothWayOutsFail() {
        ChargingTestActivity a = open(ChargingTestActivity.class, new Intent());
        assertEquals("⏳ Nincs töltő – csatlakoztasd most…\nplug=none V=0.00V I=0mA P=0.00W (max 0.00W / 0mA)",
                Ui.text(a, R.id.liveStatus));
        assertFalse(a.findViewById(R.id.btnPrimary).isEnabled());
        Ui.click(a, R.id.btnSecondary);
        assertEquals("Töltés: kihagyva (nincs töltő)", result(a).getStringExtra("notes"));
        assertFalse(result(a).getBooleanExtra("ok", true));

        ChargingTestActivity failed = open(ChargingTestActivity.class, new Intent());
        Ui.click(failed, R.id.btnFail);
        assertFalse(result(failed).getBooleanExtra("ok", true));
    }

    @Test
    public void cosmeticsStatusFollowsTheWorstGrade() {
        assertEquals("warn", cosmetics(0, 2, 1).getStringExtra("status"));
        Intent damaged = cosmetics(3, 0, 0);
        assertEquals("fail", damaged.getStringExtra("status"));
        assertEquals("kijelző=serult, keret=kivalo, hátlap=kivalo", damaged.getStringExtra("notes"));
        assertFalse("a damaged back is no pass", cosmetics(0, 0, 3).getBooleanExtra("ok", true));
    }

    /** Picks one grade (0 kiváló … 3 sérült) in each of the three rows. */
    private static Intent cosmetics(int screen, int frame, int back) {
        CosmeticsActivity a = open(CosmeticsActivity.class, new Intent());
        ViewGroup rows = a.findViewById(R.id.extraContainer);
        int[] picks = {screen, frame, back};
        for (int i = 0; i < 3; i++) {
            assertFalse(a.findViewById(R.id.btnPrimary).isEnabled());
            ((ViewGroup) rows.getChildAt(2 * i + 1)).getChildAt(picks[i]).performClick();
        }
        Ui.click(a, R.id.btnPrimary);
        return result(a);
    }

    @Test
    public void guidePageShowsBadgeAndReturnsOk() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class,
                GuideActivity.intent(from, 3, 8, "Cím", "Szöveg", "Tipp", "• pont", "")).setup().get();
        assertEquals("3 / 8", Ui.text(a, R.id.stepBadge));
        assertEquals("Szöveg", Ui.text(a, R.id.body));
        assertEquals("Kezdjük", Ui.text(a, R.id.btnGo));
        Ui.click(a, R.id.btnGo);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
