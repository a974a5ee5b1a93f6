/*
 * Shows one numbered guide step built from intent extras and closes with RESULT_OK when its button
 * is pressed. Callers should build the intent with the static intent() factory so the keys match
 * what onCreate reads.
 */
package hu.valrivo.teszt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Útmutató / információs oldal. Extrák: num,total,title,body,hint,checklist,button. Visszatérés: RESULT_OK. */
public class GuideActivity extends AppCompatActivity {

    public static final String EXTRA_NUM = "num";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_HINT = "hint";
    public static final String EXTRA_CHECKLIST = "checklist";
    public static final String EXTRA_BUTTON = "button";

    /**
     * Packs the step position and all display texts into one launch intent. A null text shows as
     * an empty view.
     */
    public static Intent intent(Activity from, int num, int total, String title, String body,
                                String hint, String checklist, String button) {
        Intent i = new Intent(from, GuideActivity.class);
        i.putExtra(EXTRA_NUM, num);
        i.putExtra(EXTRA_TOTAL, total);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_BODY, body);
        i.putExtra(EXTRA_HINT, hint);
        i.putExtra(EXTRA_CHECKLIST, checklist);
        i.putExtra(EXTRA_BUTTON, button);
        return i;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // Missing position extras fall back to 1 of 8, so the badge reads "1 / 8". With num 3 and
        // total 5 it reads "3 / 5".
        int num = getIntent().getIntExtra(EXTRA_NUM, 1);
        int total = getIntent().getIntExtra(EXTRA_TOTAL, 8);
        ((TextView) findViewById(R.id.stepBadge)).setText(num + " / " + total);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.body)).setText(getIntent().getStringExtra(EXTRA_BODY));
        ((TextView) findViewById(R.id.hint)).setText(getIntent().getStringExtra(EXTRA_HINT));
        ((TextView) findViewById(R.id.checklist)).setText(getIntent().getStringExtra(EXTRA_CHECKLIST));

        Button btn = findViewById(R.id.btnGo);
        String label = getIntent().getStringExtra(EXTRA_BUTTON);
        // A null or empty label falls back to the default "Kezdjük".
        btn.setText(label == null || label.isEmpty() ? "Kezdjük" : label);
        // Only a button press sets RESULT_OK. Leaving with Back returns the default cancelled
        // result.
        btn.setOnClickListener(v -> { setResult(RESULT_OK); finish(); });
    }
}
