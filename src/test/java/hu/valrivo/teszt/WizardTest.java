package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private static final String IMEI = "490154203237518";
    @Rule
    public final Ui.Server server = new Ui.Server();

    @Test
    public void everyStepIsRecordedAndResultsShowTheServersGrade() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = startWizard();

        IdentityActivity identity = Ui.opened(main, IdentityActivity.class);
        ((EditText) identity.findViewById(R.id.imei1)).setText(IMEI);
        ((EditText) identity.findViewById(R.id.serial)).setText("R58N12ABCDE");
        Ui.click(identity, R.id.btnContinue);
        Ui.giveBack(main, identity);

        DisplayTestActivity display = Ui.opened(main, DisplayTestActivity.class);
        Ui.pass(5 * 900);
        Ui.click(display, R.id.btnPass);
        Ui.giveBack(main, display);

        TouchTestActivity touch = Ui.opened(main, TouchTestActivity.class);
        TouchGridView grid = touch.findViewById(R.id.grid);
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 4; c++) {
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                        (c + 0.5f) * grid.getWidth() / 4, (r + 0.5f) * grid.getHeight() / 6, 0));
            }
        }
        Ui.giveBack(main, touch);

        // step 4 runs the automatic suite on its own, then opens the buttons step
        Ui.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ButtonTestActivity buttons = Ui.opened(main, ButtonTestActivity.class);
        buttons.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        buttons.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Ui.click(buttons, R.id.btnPrimary);
        Ui.giveBack(main, buttons);

        EarpieceTestActivity earpiece = Ui.opened(main, EarpieceTestActivity.class);
        Ui.click(earpiece, R.id.btnPrimary);
        Ui.giveBack(main, earpiece);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 5000));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1500000);
        ChargingTestActivity charging = Ui.opened(main, ChargingTestActivity.class);
        assertTrue(Ui.text(charging, R.id.liveStatus).startsWith("✓ Töltő csatlakoztatva (AC)\n5.00 V · 1500 mA · 7.50 W"));
        Ui.click(charging, R.id.btnPrimary);
        Ui.giveBack(main, charging);

        CosmeticsActivity cosmetics = Ui.opened(main, CosmeticsActivity.class);
        ViewGroup rows = cosmetics.findViewById(R.id.extraContainer);
        for (int i = 1; i < 6; i += 2) ((ViewGroup) rows.getChildAt(i)).getChildAt(0).performClick();
        Ui.click(cosmetics, R.id.btnPrimary);
        Ui.giveBack(main, cosmetics);

        Intent shown = Ui.awaitStarted(main, ResultsActivity.class);
        JSONArray tests = new JSONArray(shown.getStringExtra("tests_json"));
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < tests.length(); i++) {
            JSONObject t = tests.getJSONObject(i);
            statuses.append(t.getString("key")).append('=').append(t.getString("status")).append(' ');
        }
        for (String step : new String[]{"identity", "display", "touch", "buttons", "earpiece", "charging", "cosmetics"}) {
            assertTrue(statuses.toString(), statuses.indexOf(step + "=pass ") >= 0);
        }
        for (String auto : new String[]{"rear_camera", "front_camera", "flash", "speaker", "microphone", "vibration",
                "sensors", "battery", "wifi", "bluetooth", "storage", "root_jailbreak", "cellular", "gps", "biometrics"}) {
            assertTrue(statuses.toString(), statuses.indexOf(auto + "=") >= 0);
        }

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shown).setup().get();
        String report = Ui.fetch(shown.getStringExtra("public_url"));
        assertTrue(report.contains("\"grade\":\"" + Ui.text(results, R.id.grade) + "\""));
        assertTrue(report.contains("\"score\":" + shown.getStringExtra("score") + ","));
        assertEquals("Pontszám: " + shown.getStringExtra("score") + "%", Ui.text(results, R.id.scoreLine));
        assertTrue(report.contains(IMEI));
        assertTrue(Ui.text(results, R.id.batteryBig).contains("Töltés mérés: 7.50 W · 1500 mA · 5.00 V · AC"));
    }

    @Test
    public void cancelledStepsAreRecordedAndASavedSessionClaimsTheReport() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        JSONObject login = api.login("teszt@valrivo.hu", "Jelszo123", "test");
        api.saveSession(RuntimeEnvironment.getApplication(), login.getString("token"), login.getString("api_base"));
        MainActivity main = startWizard();

        for (int step = 0; step < 7; step++) {
            if (step == 3) Ui.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent shown = Ui.awaitStarted(main, ResultsActivity.class);
        String tests = shown.getStringExtra("tests_json");
        assertTrue(tests, tests.contains("\"key\":\"display\",\"status\":\"fail\""));
        assertTrue(tests, tests.contains("\"key\":\"touch\",\"status\":\"warn\""));
        assertTrue(tests, tests.contains("\"key\":\"buttons\",\"status\":\"warn\",\"notes\":\"Fizikai gombok\""));
        assertTrue(tests, tests.contains("\"key\":\"cosmetics\",\"status\":\"warn\""));
        assertTrue(Ui.fetch(shown.getStringExtra("public_url")).contains("\"account\":\"teszt@valrivo.hu\""));
    }

    private static MainActivity startWizard() throws InterruptedException {
        MainActivity main = Ui.launch();
        Ui.click(main, R.id.btnStart);
        Ui.answerDialog("Teljes professzionális diagnosztika", DialogInterface.BUTTON_POSITIVE);
        return main;
    }
}
