/*
 * Runs a timed full-screen colour test for spotting stains and dead pixels, then asks the user to
 * pass or fail it and returns the answer to the caller. showColor reschedules itself on a
 * main-thread Handler every 900 ms and steps idx through the COLORS and NAMES arrays. After the
 * last colour, showConfirm shows the buttons. finishOk and onDestroy clear any pending callbacks
 * so no step runs after the activity ends.
 */
package hu.valrivo.teszt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Képernyő minta teszt — lépésenként színek; passz/hiba visszaadja eredmény. */
public class DisplayTestActivity extends AppCompatActivity {
    public static final String EXTRA_OK = "ok";
    /**
     * COLORS and NAMES are matched by index, so both arrays must keep the same length and order.
     */
    private static final String[] COLORS = {"#E53935", "#43A047", "#1E88E5", "#FFFFFF", "#000000"};
    private static final String[] NAMES = {"PIROS", "ZÖLD", "KÉK", "FEHÉR", "FEKETE"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int idx = 0;
    private boolean confirming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_test);
        showColor();
    }

    private void showColor() {
        if (idx >= COLORS.length) {
            showConfirm();
            return;
        }
        View root = findViewById(R.id.colorRoot);
        TextView hint = findViewById(R.id.hint);
        hideButtons();
        root.setBackgroundColor(Color.parseColor(COLORS[idx]));
        // Index 3 is the white background, so its hint text is drawn in black to stay readable.
        hint.setTextColor(idx == 3 ? Color.BLACK : Color.WHITE);
        hint.setText(NAMES[idx] + "  ·  " + (idx + 1) + "/" + COLORS.length
                + "\nNézd: van-e folt / dead pixel?");
        idx++;
        handler.postDelayed(this::showColor, 900);
    }

    private void showConfirm() {
        confirming = true;
        View root = findViewById(R.id.colorRoot);
        TextView hint = findViewById(R.id.hint);
        root.setBackgroundColor(Color.parseColor("#0B1210"));
        hint.setTextColor(Color.WHITE);
        hint.setText("Minden szín rendben volt?\n(Nincs folt, csík, dead pixel?)");
        LinearLayout box = findViewById(R.id.btnBox);
        // If the layout has no button container, the test passes automatically.
        if (box == null) {
            finishOk(true);
            return;
        }
        box.setVisibility(View.VISIBLE);
        Button ok = findViewById(R.id.btnPass);
        Button fail = findViewById(R.id.btnFail);
        ok.setOnClickListener(v -> finishOk(true));
        fail.setOnClickListener(v -> finishOk(false));
    }

    private void hideButtons() {
        View box = findViewById(R.id.btnBox);
        if (box != null) box.setVisibility(View.GONE);
    }

    /**
     * Always returns RESULT_OK; whether the test passed or failed is carried in the EXTRA_OK
     * boolean.
     */
    private void finishOk(boolean ok) {
        handler.removeCallbacksAndMessages(null);
        Intent data = new Intent();
        data.putExtra(EXTRA_OK, ok);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
