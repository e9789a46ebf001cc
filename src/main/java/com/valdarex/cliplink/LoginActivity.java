/*
 * The sign-in screen and launcher. Api.login runs on its own thread; the normalised address and
 * the token are stored for ShareActivity, and the result is toasted.
 */
package com.valdarex.cliplink;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import java.io.IOException;

/** Signs this device in to the server. */
public final class LoginActivity extends Activity {

    /** SharedPreferences file and keys read by ShareActivity. */
    static final String PREFS = "cliplink";
    static final String SERVER = "server";
    static final String TOKEN = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        EditText server = findViewById(R.id.server);
        EditText password = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(v -> {
            String address = server.getText().toString();
            String secret = password.getText().toString();
            new Thread(() -> {
                String message = "Signed in";
                try {
                    String token = Api.login(address, secret, Build.MODEL);
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString(SERVER, Api.normalise(address))
                            .putString(TOKEN, token)
                            .apply();
                } catch (IOException e) {
                    message = e.getMessage();
                }
                String result = message;
                runOnUiThread(() -> Util.toast(this, result));
            }).start();
        });
    }
}
