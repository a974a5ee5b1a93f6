package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsAndLoginTest {
    private static final String DEVICE = "{\"brand\":\"Acme\",\"model\":\"X1\",\"os_version\":\"Android 15\",\"sdk\":\"35\","
            + "\"battery_capacity_pct\":\"87.0\",\"battery_wear_pct\":\"13.0\",\"battery_level\":\"64\","
            + "\"imei\":\"\",\"serial_number\":\"a1b2c3d4e5f60718\",\"serial_is_android_id\":true}";
    private static final String TESTS = "[{\"key\":\"display\",\"status\":\"pass\",\"notes\":\"Kijelző OK\"},"
            + "{\"key\":\"touch\",\"status\":\"warn\"},{\"key\":\"sensors\",\"status\":\"fail\"},"
            + "{\"key\":\"cellular\",\"status\":\"skip\"},{\"key\":\"buttons\",\"status\":\"pending\"}]";
    @Rule
    public final Ui.Server server = new Ui.Server();

    private static ResultsActivity results(String url) {
        return Robolectric.buildActivity(ResultsActivity.class, new Intent()
                .setClassName("hu.valrivo.teszt", ResultsActivity.class.getName())
                .putExtra("device_json", DEVICE).putExtra("tests_json", TESTS).putExtra("public_url", url)
                .putExtra("grade", "B").putExtra("score", "63").putExtra("public_token", "tok")
                .putExtra("inspection_id", 7)).setup().get();
    }

    @Test
    public void resultsShowCountsAndOpenShareAndStartANewRun() {
        ResultsActivity a = results("http://localhost/r/tok");
        assertEquals("B", Ui.text(a, R.id.grade));
        assertEquals("Pontszám: 63%", Ui.text(a, R.id.scoreLine));
        assertTrue(Ui.text(a, R.id.summary).startsWith("pass=1 warn=1 fail=1 skip=1\n\n• display: pass\n  Kijelző OK\n"));
        assertTrue(Ui.text(a, R.id.summary).endsWith("• buttons: pending\n"));
        assertEquals("Akkumulátor kapacitás: 87.0% · kopás: 13.0% · töltöttség: 64%", Ui.text(a, R.id.batteryBig));
        assertTrue(Ui.text(a, R.id.imeiLine).startsWith("IMEI: nem olvasható\nSN: gyári sorozatszám nem olvasható"
                + " (Android korlátozás)\nKészülékazonosító (Android ID): a1b2c3d4e5f60718"));

        Ui.click(a, R.id.btnOpen);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/r/tok", view.getDataString());
        Ui.click(a, R.id.btnShare);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ValriVo vizsgálati riport: http://localhost/r/tok", share.getStringExtra(Intent.EXTRA_TEXT));
        Ui.click(a, R.id.btnAgain);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultsWithoutLinkSayNoWebLink() {
        ResultsActivity a = results(null);
        Ui.click(a, R.id.btnOpen);
        assertEquals("Nincs webes link.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedUploadThrowsWithTheServersMessage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("valrivo_api", 0).edit()
                .putString("api_base", "http://localhost:" + server.server.port() + "/nincs").commit();
        try {
            new ApiClient(RuntimeEnvironment.getApplication()).uploadReport(new JSONObject(DEVICE), new JSONArray(TESTS));
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Feltöltés sikertelen: Ismeretlen végpont.", e.getMessage());
        }
    }

    @Test
    public void saveToAccountChecksFieldsLogsInAndClaimsTheReport() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        JSONObject upload = api.uploadReport(new JSONObject(DEVICE), new JSONArray(TESTS));
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, new Intent()
                .putExtra("device_json", DEVICE).putExtra("tests_json", TESTS)
                .putExtra("public_url", upload.getString("public_url"))
                .putExtra("public_token", upload.getString("public_token"))
                .putExtra("inspection_id", upload.getInt("inspection_id"))).setup().get();
        Ui.click(results, R.id.btnSaveAccount);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().get();

        Ui.click(login, R.id.btnLogin);
        assertEquals("Add meg az email címet és a jelszót.", Ui.text(login, R.id.msg));

        ((EditText) login.findViewById(R.id.email)).setText(" teszt@valrivo.hu ");
        ((EditText) login.findViewById(R.id.password)).setText("rossz");
        Ui.click(login, R.id.btnLogin);
        Ui.await(() -> Ui.text(login, R.id.msg).equals("Hibás email cím vagy jelszó."));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        ((EditText) login.findViewById(R.id.password)).setText("Jelszo123");
        Ui.click(login, R.id.btnLogin);
        Ui.await(login::isFinishing);
        assertEquals("Mentve a fiókba.\n" + upload.getString("public_url"), ShadowToast.getTextOfLatestToast());
        assertFalse(api.getToken().isEmpty());
        assertTrue(Ui.fetch(upload.getString("public_url")).contains("\"account\":\"teszt@valrivo.hu\""));
    }
}
