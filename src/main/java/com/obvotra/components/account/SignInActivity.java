/*
 * A tap on the sign-in button checks both fields, then requestCode shows the progress view,
 * disables the button and posts the name and password on a background thread. That thread reads
 * the reply into a code or null and hands it to onCodeReceived on the UI thread. onCodeReceived
 * restores the controls and either shows a failure toast, leaving the screen open, or sets the
 * result and closes. Because finish clears CommunityUtils.fetchSignInOpen, the flag is reset
 * however the screen ends.
 */
package com.obvotra.components.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.network.HttpResponse;
import com.obvotra.components.network.HttpUtils;
import com.obvotra.components.network.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in screen of the community server: the user's name and password are sent to the
 * server, which answers with an access code. The code is the result of the screen (extra "code"),
 * together with the extras it was started with; CommunityUtils.verifyAuthenticationCode exchanges
 * it for the token.
 */
public class SignInActivity extends TrackedActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * progress and signInButton always change together: progress shown and button disabled while a
     * request runs, so the button cannot start a second request until onCodeReceived restores
     * them.
     */
    private View progress;
    private View signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setTitle(R.string.sign_in);

        usernameInput = (EditText) findViewById(R.id.sign_in_username);
        passwordInput = (EditText) findViewById(R.id.sign_in_password);
        progress = findViewById(R.id.sign_in_progress);
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed, so a name of just spaces counts as empty. The password
                // is sent exactly as typed, including any leading or trailing spaces.
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(SignInActivity.this, R.string.sign_in_missing, Toast.LENGTH_SHORT).show();
                } else {
                    requestCode(username, password);
                }
            }
        });
    }

    /** Once this screen closes, signed in or backed out, a token-less fetch may open it again. */
    @Override
    public void finish() {
        // This runs both after a code arrives and when the user backs out, since the default back
        // handling also goes through finish.
        CommunityUtils.fetchSignInOpen.set(false);
        super.finish();
    }

    private void requestCode(final String username, final String password) {
        progress.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        // The URL is resolved on the UI thread before the thread starts, so the thread only
        // captures the final string.
        final String url = CommunityUtils.accessCodeUrl(CommunityUtils.serverUrl(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new NameValuePair("user[username]", username));
                parameters.add(new NameValuePair("user[password]", password));
                HttpResponse response = HttpUtils.post(url, parameters);
                String code = null;
                // A null response, any status other than 200, a body that is not a JSON object, or
                // a reply without "code" all leave code null, which onCodeReceived reports as a
                // failure.
                if (response != null && response.getStatusCode() == 200) {
                    try {
                        code = new JSONObject(response.getBody()).optString("code", null);
                    } catch (JSONException e) {
                        code = null;
                    }
                }
                final String codeFinal = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCodeReceived(codeFinal);
                    }
                });
            }
        }).start();
    }

    private void onCodeReceived(String code) {
        progress.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        if (code == null) {
            Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // The start extras are copied first and "code" is put afterwards, so the caller gets its
        // own extras back and the new code overrides any "code" among them.
        if (getIntent().getExtras() != null) {
            data.putExtras(getIntent().getExtras());
        }
        data.putExtra("code", code);
        setResult(RESULT_OK, data);
        finish();
    }
}
