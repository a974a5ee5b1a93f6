/*
 * Collects the user's visual grade for the screen, frame and back panel and returns it to the
 * caller. onCreate builds three rows of four grade buttons; each pick stores one code and calls
 * refresh, which updates the status line and enables the primary button once all three are chosen.
 * Pressing it maps the grades to an ok flag, a pass, warn or fail status, a notes line and a JSON
 * details object, then finishes with RESULT_OK.
 */
package hu.valrivo.teszt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Esztétika – felhasználó értékeli a kijelző, keret, hátlap állapotát.
 * A rendszer nem lát szemmel hibát; a státusz a felhasználó értékeléséből adódik.
 */
public class CosmeticsActivity extends AppCompatActivity {

    public static final String EXTRA_OK = "ok";
    public static final String EXTRA_NOTES = "notes";
    public static final String EXTRA_DETAILS = "details_json";
    public static final String EXTRA_DEVICE_IDS = "device_ids";

    /**
     * Grade codes kivalo, jo, kozepes or serult; an empty string means not yet chosen, which
     * refresh checks.
     */
    private String screen = "";
    private String frame = "";
    private String back = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_step);
        ((TextView) findViewById(R.id.stepTitle)).setText("INTERAKTÍV · ESZTÉTIKA");
        ((TextView) findViewById(R.id.title)).setText("Kozmetikai állapot");
        ((TextView) findViewById(R.id.deviceIds)).setText(getIntent().getStringExtra(EXTRA_DEVICE_IDS));
        ((TextView) findViewById(R.id.instruction)).setText(
                "A rendszer nem látja a karcokat – te értékeld szemrevételezéssel.\n"
                        + "Válassz minden sorhoz egy állapotot.");
        ((TextView) findViewById(R.id.liveStatus)).setText("Válassz mindhárom kategóriát");

        LinearLayout extra = findViewById(R.id.extraContainer);
        addGradeRow(extra, "Kijelző / üveg", v -> { screen = v; refresh(); });
        addGradeRow(extra, "Keret / oldal", v -> { frame = v; refresh(); });
        addGradeRow(extra, "Hátlap", v -> { back = v; refresh(); });

        Button btnPrimary = findViewById(R.id.btnPrimary);
        btnPrimary.setText("Esztétika kész – tovább");
        btnPrimary.setEnabled(false);
        btnPrimary.setOnClickListener(v -> {
            try {
                JSONObject det = new JSONObject();
                det.put("screen", screen);
                det.put("frame", frame);
                det.put("back", back);
                Intent data = new Intent();
                // serult counts toward both ok and warn, so EXTRA_OK is true only when every grade
                // is kivalo or jo. Example: screen=jo, frame=kozepes, back=kivalo gives ok true
                // and warn true, so EXTRA_OK is false and status is warn; any serult makes status
                // fail.
                boolean ok = !"serult".equals(screen) && !"serult".equals(frame) && !"serult".equals(back);
                boolean warn = "kozepes".equals(screen) || "kozepes".equals(frame) || "kozepes".equals(back)
                        || "serult".equals(screen) || "serult".equals(frame) || "serult".equals(back);
                data.putExtra(EXTRA_OK, ok && !warn);
                String status = "serult".equals(screen) || "serult".equals(frame) || "serult".equals(back)
                        ? "fail" : (warn ? "warn" : "pass");
                data.putExtra("status", status);
                data.putExtra(EXTRA_NOTES, "kijelző=" + screen + ", keret=" + frame + ", hátlap=" + back);
                data.putExtra(EXTRA_DETAILS, det.toString());
                setResult(RESULT_OK, data);
                finish();
            } catch (Exception e) {
                // Finishes without setResult, so the caller receives the default canceled result
                // with no data.
                finish();
            }
        });
    }

    /**
     * Lets addGradeRow hand the chosen code back to the field-setting lambdas in onCreate.
     */
    private interface Pick { void onPick(String code); }

    /**
     * Appends a label and a horizontal row of four grade buttons to parent; a click passes that
     * button's code to pick and marks it as the selection.
     */
    private void addGradeRow(LinearLayout parent, String label, Pick pick) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(0xFFE8F2EC);
        t.setTextSize(15);
        t.setPadding(0, 18, 0, 6);
        parent.addView(t);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // First element of each pair is the stored code, second the visible button text.
        String[][] opts = {
                {"kivalo", "Kiváló"},
                {"jo", "Jó"},
                {"kozepes", "Közepes"},
                {"serult", "Sérült"},
        };
        for (String[] o : opts) {
            Button b = new Button(this);
            b.setText(o[1]);
            b.setAllCaps(false);
            b.setTextSize(12);
            // Zero width with weight 1 splits the row equally among the four buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(4, 0, 4, 0);
            b.setLayoutParams(lp);
            String val = o[0];
            b.setOnClickListener(v -> {
                pick.onPick(val);
                // The row holds only these four buttons, so this dims the other three to 0.45 and
                // shows the clicked one at full opacity.
                for (int i = 0; i < row.getChildCount(); i++) {
                    View c = row.getChildAt(i);
                    c.setAlpha(c == v ? 1f : 0.45f);
                }
            });
            // All buttons start dimmed because nothing is selected yet.
            b.setAlpha(0.45f);
            row.addView(b);
        }
        parent.addView(row);
    }

    private void refresh() {
        TextView live = findViewById(R.id.liveStatus);
        live.setText("Kijelző: " + label(screen) + " · Keret: " + label(frame)
                + " · Hátlap: " + label(back));
        // Picks only replace a code and never clear it, so once enabled the button stays enabled.
        findViewById(R.id.btnPrimary).setEnabled(!screen.isEmpty() && !frame.isEmpty() && !back.isEmpty());
    }

    /**
     * Maps codes to display text; empty shows a dash and any unknown code is shown unchanged.
     */
    private static String label(String v) {
        if (v.isEmpty()) return "—";
        switch (v) {
            case "kivalo": return "kiváló";
            case "jo": return "jó";
            case "kozepes": return "közepes";
            case "serult": return "sérült";
            default: return v;
        }
    }
}
