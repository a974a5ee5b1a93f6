/*
 * Hosts the touch grid and returns its verdict in the EXTRA_OK boolean: true once every cell is
 * touched, false if 45 seconds pass first. The result code is RESULT_OK in both cases.
 */
package hu.valrivo.teszt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class TouchTestActivity extends AppCompatActivity {

    public static final String EXTRA_OK = "ok";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_test);
        TouchGridView grid = findViewById(R.id.grid);
        grid.reset();
        grid.setOnCompleteListener(() -> finishOk(true));
        // Timeout 45s → ha közben a user nem talál meg minden cellát, fail.
        handler.postDelayed(() -> finishOk(false), 45000);
    }

    private void finishOk(boolean ok) {
        // Completion and timeout can both fire; only the first one sets the result.
        if (done) return;
        done = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_OK, ok);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override protected void onDestroy() {
        // Removes the pending timeout so it cannot fire after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
