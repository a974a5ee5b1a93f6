package hu.valrivo.teszt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import hu.valrivo.teszt.stub.ReportServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens in the tests as a user would. */
final class Ui {
    private Ui() {}

    /** Runs the main looper until cond holds, while the app's own threads go on. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The app as the launcher starts it, permissions answered and the device probed. */
    static MainActivity launch() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        answerDialog("Alapos vizsgálat – engedélyek", AlertDialog.BUTTON_POSITIVE);
        shadowOf(main).getNextStartedActivityForResult(); // the permission request
        await(() -> text(main, R.id.metaLine).startsWith("IMEI:"));
        return main;
    }

    /** The report server stand-in on a free port, with the app's api_base setting pointing at it. */
    static final class Server extends ExternalResource {
        ReportServer server;

        @Override protected void before() throws IOException {
            server = new ReportServer(0, Path.of("stubs", "accounts.properties"));
            server.start();
            RuntimeEnvironment.getApplication().getSharedPreferences("valrivo_api", 0).edit()
                    .putString("api_base", "http://localhost:" + server.port() + "/api").commit();
        }

        @Override protected void after() {
            server.stop();
        }
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets ms of the app's time pass in small steps, so chained delays keep their spacing. */
    static void pass(long ms) {
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks as a user can: only a shown, enabled view. */
    static void click(Activity a, int id) {
        android.view.View v = a.findViewById(id);
        assertTrue("disabled or hidden", v.isEnabled() && v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the newest dialog, which must carry the given title. */
    static void answerDialog(String title, int which) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        // The button label reads clearly on the dark grey of the platform's dialog.
        assertTrue(ColorUtils.calculateContrast(d.getButton(which).getCurrentTextColor(), 0xFF424242) >= 4.5);
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that from launched for a result, as the system would. */
    static <T extends Activity> T opened(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult req = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, req.intent).setup().get();
    }

    /** Waits until from starts a screen of class cls (not for a result), and returns its intent. */
    static Intent awaitStarted(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Hands the finished screen's result back to the screen that launched it. */
    static void giveBack(Activity from, Activity finished) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
