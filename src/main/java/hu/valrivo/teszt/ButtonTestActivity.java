package hu.valrivo.teszt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Interaktív gombteszt – a felhasználó megnyomja a hangerő gombokat, az app érzékeli őket.
 */
public class ButtonTestActivity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_IDS = "device_ids";
    public static final String EXTRA_OK = "ok";
    public static final String EXTRA_NOTES = "notes";

    private boolean volUp = false;
    private boolean volDown = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_step);
        ((TextView) findViewById(R.id.stepTitle)).setText("INTERAKTÍV · GOMBOK");
        ((TextView) findViewById(R.id.title)).setText("Nyomd meg a hangerőgombokat");
        ((TextView) findViewById(R.id.deviceIds)).setText(getIntent().getStringExtra(EXTRA_DEVICE_IDS));
        ((TextView) findViewById(R.id.instruction)).setText(
                "Nyomd meg egyszer a Hangerő fel, majd a Hangerő le gombot.\n"
                        + "Ha mindkettőt érzékeltük, nyomd: Gombok OK.\n"
                        + "Ha valamelyik nem reagál: Gomb hibás.");

        Button btnPrimary = findViewById(R.id.btnPrimary);
        Button btnFail = findViewById(R.id.btnFail);
        btnFail.setVisibility(View.VISIBLE);
        btnPrimary.setText("Gombok OK – tovább");
        btnPrimary.setEnabled(false);
        btnFail.setText("Gomb hibás / nem reagál");

        btnPrimary.setOnClickListener(v -> finishResult(true));
        btnFail.setOnClickListener(v -> finishResult(false));
        refresh();
    }

    /**
     * The volume keys are consumed, so pressing them during the test does not change the volume.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUp = true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volDown = true;
        else return super.onKeyDown(keyCode, event);
        refresh();
        return true;
    }

    private void refresh() {
        ((TextView) findViewById(R.id.liveStatus)).setText(detected());
        // Once both keys were seen the button stays enabled.
        findViewById(R.id.btnPrimary).setEnabled(volUp && volDown);
    }

    private String detected() {
        return "Hangerő fel: " + (volUp ? "✓ érzékelve" : "○ várakozás")
                + " · Hangerő le: " + (volDown ? "✓ érzékelve" : "○ várakozás");
    }

    /**
     * Like its siblings, the result code is always RESULT_OK and pass or fail travels in EXTRA_OK.
     */
    private void finishResult(boolean ok) {
        Intent out = new Intent();
        out.putExtra(EXTRA_OK, ok);
        out.putExtra(EXTRA_NOTES, (ok ? "Gombok OK · " : "Gomb hibás · ") + detected());
        setResult(RESULT_OK, out);
        finish();
    }
}
