package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IMEI / serial rules that the identity step, the bridge and the capture rest on. */
@RunWith(RobolectricTestRunner.class)
public class IdentityRulesTest {
    private static final String IMEI = "490154203237518";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void parserReadsStarHash06DialogAndRejectsBadValues() {
        ImeiTextParser.Capture c = ImeiTextParser.extractAll(
                "IMEI1\n49-015420-323751-8\nIMEI2\n356938035643809\nS/N: R58N12ABCDE");
        assertEquals(IMEI, c.imei1);
        assertEquals("356938035643809", c.imei2);
        assertEquals("R58N12ABCDE", c.serial);

        assertEquals(IMEI, ImeiTextParser.validImeiOrEmpty(IMEI + "6"));
        assertEquals("", ImeiTextParser.validImeiOrEmpty("490154203237519"));
        assertTrue(ImeiTextParser.extractAll("Serial number: " + IMEI + "\nMEID: A0000012345678").serial.isEmpty());
        assertEquals("", ImeiTextParser.extractAll("Processzor · Qualcomm Snapdragon 685\nIMEI 1: " + IMEI).serial);
        assertEquals("R58N12ABCDE", ImeiTextParser.extractAll("Serial number: R58N12ABCDE\nMade in Vietnam").serial);
    }

    @Test
    public void bridgeOverrideBeatsProbeAndAndroidIdIsOnlyAFallback() throws Exception {
        String androidId = "a1b2c3d4e5f60718";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        JSONObject probed = new JSONObject();
        DeviceIdentity.applyToJson(app, probed);
        assertTrue(probed.getBoolean("serial_is_android_id"));
        assertEquals(androidId, probed.getString("device_unique_id"));

        DeviceIdentity.saveOverride(app, "", "", androidId, "bridge_adb");
        DeviceIdentity.applyToJson(app, probed);
        assertTrue("an Android ID is no serial", probed.getBoolean("serial_is_android_id"));

        DeviceIdentity.saveOverride(app, IMEI, null, "R58N12ABCDE", "bridge_adb");
        JSONObject d = new JSONObject();
        DeviceIdentity.applyToJson(app, d);
        assertEquals(IMEI, d.getString("imei"));
        assertEquals("bridge_adb", d.getString("imei_source"));
        assertFalse(d.getBoolean("serial_is_android_id"));
        assertEquals("R58N12ABCDE", d.getString("device_unique_id"));
    }
}
