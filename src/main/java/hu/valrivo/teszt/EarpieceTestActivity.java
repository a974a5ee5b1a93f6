/*
 * Runs an interactive earpiece check. It switches audio to communication mode with the
 * speakerphone off, then plays six short DTMF pulses on the voice-call stream through a
 * main-thread handler. playTone and stopTone share the playing flag, the handler queue and the
 * generator. The answer buttons, the replay button and onDestroy all go through stopTone, which
 * restores normal audio mode.
 */
package hu.valrivo.teszt;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Interaktív fülhallgató-teszt – felhasználó erősíti meg, hogy hallja-e a hangot.
 */
public class EarpieceTestActivity extends AppCompatActivity {
    /**
     * The caller passes device ID text under the first key and reads the outcome and a note under
     * the other two.
     */
    public static final String EXTRA_DEVICE_IDS = "device_ids";
    public static final String EXTRA_OK = "ok";
    public static final String EXTRA_NOTES = "notes";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator toneGenerator;
    /**
     * stopTone clears this, so a pulse that has already been dequeued returns without playing.
     */
    private boolean playing = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_step);
        ((TextView) findViewById(R.id.stepTitle)).setText("INTERAKTÍV · FÜLHALLGATÓ");
        ((TextView) findViewById(R.id.title)).setText("Hallod a hangot fülben?");
        ((TextView) findViewById(R.id.deviceIds)).setText(getIntent().getStringExtra(EXTRA_DEVICE_IDS));
        ((TextView) findViewById(R.id.instruction)).setText(
                "Tartsd a telefont a füledhez (mint híváskor).\n"
                        + "A rendszer hangot játszik a fülhallgató (earpiece) kimeneten.\n"
                        + "Ha hallod a hangot, nyomd: Hallom.\n"
                        + "Ha nem, vagy torz: Nem hallom.");
        ((TextView) findViewById(R.id.liveStatus)).setText("Hangpróba indítása…");

        Button btnPrimary = findViewById(R.id.btnPrimary);
        Button btnFail = findViewById(R.id.btnFail);
        Button btnSecondary = findViewById(R.id.btnSecondary);
        btnFail.setVisibility(View.VISIBLE);
        btnSecondary.setVisibility(View.VISIBLE);
        btnPrimary.setText("Hallom – OK");
        btnFail.setText("Nem hallom / hibás");
        btnSecondary.setText("Hang újra");

        btnPrimary.setOnClickListener(v -> finishResult(true, "Fülhallgató: felhasználó hallotta (VOICE_CALL stream)"));
        btnFail.setOnClickListener(v -> finishResult(false, "Fülhallgató: nem hallható / hibás"));
        btnSecondary.setOnClickListener(v -> playTone());

        playTone();
    }

    private void playTone() {
        // Cancels queued pulses and releases the old generator, so a repeat press starts a fresh
        // series instead of overlapping two.
        stopTone();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // With communication mode on and the speakerphone off, the voice-call stream is
                // routed to the earpiece, not the loudspeaker.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(false);
            }
            // Volume is 90 percent of the stream maximum. If the generator can't be created, the
            // constructor throws, and the catch below shows the message.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90);
            playing = true;
            ((TextView) findViewById(R.id.liveStatus)).setText("▶ Hang megy a fülhallgatóra…");
            // Ismétlő próbahang (6 impulzus)
            Runnable pulse = new Runnable() {
                // The counter belongs to this Runnable instance, so each playTone call starts
                // again from zero.
                int n = 0;
                @Override public void run() {
                    if (!playing || toneGenerator == null) return;
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 400);
                    n++;
                    // Each 400 ms tone repeats 550 ms after its start, leaving about 150 ms of
                    // silence. Six pulses span about 5 × 550 + 400 = 3150 ms.
                    if (n < 6) handler.postDelayed(this, 550);
                    else ((TextView) findViewById(R.id.liveStatus)).setText("Hangpróba kész – válaszolj lent");
                }
            };
            handler.post(pulse);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.liveStatus)).setText("Hanghiba: " + e.getMessage());
        }
    }

    private void stopTone() {
        playing = false;
        // A null token removes every pending pulse on this handler.
        handler.removeCallbacksAndMessages(null);
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Exception ignored) {}
            toneGenerator = null;
        }
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
    }

    private void finishResult(boolean ok, String notes) {
        stopTone();
        Intent out = new Intent();
        out.putExtra(EXTRA_OK, ok);
        out.putExtra(EXTRA_NOTES, notes);
        // The result code is RESULT_OK for both answers, so callers must read EXTRA_OK. Backing
        // out leaves the default cancelled result.
        setResult(RESULT_OK, out);
        finish();
    }

    @Override protected void onDestroy() {
        stopTone();
        super.onDestroy();
    }
}
