/*
 * Screen that logs the user in and then attaches an already finished test report to their account.
 * The intent may carry public_token, inspection_id and public_url. The login button checks its
 * input, then on a background thread calls login, saves the session, and claims the report when a
 * token or a positive id is present. Success shows a toast with the report URL and closes the
 * screen; any failure shows its message and re-enables the button.
 */
package hu.valrivo.teszt;

import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_REQUIRE_FOR_RESULTS = "require_for_results";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        TextView msg = findViewById(R.id.msg);
        TextView title = findViewById(R.id.loginTitle);
        TextView subtitle = findViewById(R.id.loginSubtitle);
        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnCancel = findViewById(R.id.btnCancel);

        String publicToken = getIntent().getStringExtra("public_token");
        // Defaults to 0 when the extra is missing; only ids above 0 trigger a claim.
        int inspectionId = getIntent().getIntExtra("inspection_id", 0);
        String publicUrl = getIntent().getStringExtra("public_url");

        title.setText("Mentés fiókba");
        subtitle.setText("A teszt és az eredmény már kész. Belépéssel a fiókodhoz rendeljük, és innen küldhetsz emailt / PDF-et.");
        btnLogin.setText("Belépés és mentés");
        btnCancel.setText("Mégse");

        btnCancel.setOnClickListener(v -> finish());

        btnLogin.setOnClickListener(v -> {
            String em = email.getText().toString().trim();
            String pw = password.getText().toString();
            if (em.isEmpty() || pw.isEmpty()) {
                msg.setText("Add meg az email címet és a jelszót.");
                return;
            }
            // The button stays disabled while the request runs, so repeated taps cannot start
            // parallel logins; the failure path re-enables it.
            btnLogin.setEnabled(false);
            msg.setText("Belépés…");
            // Network work runs off the UI thread, and views are touched only inside
            // runOnUiThread.
            new Thread(() -> {
                try {
                    ApiClient api = new ApiClient(this);
                    JSONObject login = api.login(em, pw, Build.MODEL);
                    // A response without ok=true is turned into an exception so it reaches the
                    // same catch block, which shows the server's error text or a default message.
                    if (!login.optBoolean("ok")) {
                        throw new RuntimeException(login.optString("error", "Sikertelen belépés"));
                    }
                    api.saveSession(this, login.getString("token"), login.optString("api_base"));

                    // The URL starts from the intent extra (empty if absent) and is replaced by
                    // the claim response's public_url when that field is present.
                    String finalPublicUrl = publicUrl != null ? publicUrl : "";
                    if ((publicToken != null && !publicToken.isEmpty()) || inspectionId > 0) {
                        JSONObject claimed = api.claimReport(publicToken, inspectionId);
                        if (!claimed.optBoolean("ok", false)) {
                            throw new RuntimeException(claimed.optString("error", "Mentés sikertelen"));
                        }
                        finalPublicUrl = claimed.optString("public_url", finalPublicUrl);
                    }
                    // Lambdas may capture only effectively final locals, hence this copy.
                    final String finalUrl = finalPublicUrl;
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Mentve a fiókba." + (finalUrl.isEmpty() ? "" : "\n" + finalUrl), Toast.LENGTH_LONG).show();
                        finish();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        // Exceptions thrown above carry the server's error text, so that text is
                        // what appears here.
                        msg.setText(e.getMessage());
                        btnLogin.setEnabled(true);
                    });
                }
            }).start();
        });
    }
}
