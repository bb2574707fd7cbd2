/*
 * Checks the typed password against the login_password string resource on each click of the login
 * button. On a match it starts settingslistActivity and finishes itself; otherwise it shows a
 * toast and stays open. The back key leads to a new MainActivity rather than to whatever screen
 * came before.
 */
package com.peltero.samuelig23.swginverter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Gate into the settings: the password (string resource login_password) opens settingslistActivity.
 */
public class loginActivity extends AppCompatActivity {
    EditText password;
    Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Ajustes");
        password = findViewById(R.id.password);
        loginBtn = findViewById(R.id.loginbutton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive comparison with no trimming, so a stray trailing space
                // fails.
                if (password.getText().toString().equals(getString(R.string.login_password))) {
                    startActivity(new Intent(loginActivity.this, settingslistActivity.class));
                    // Finishing takes the login screen off the back stack once the settings list
                    // is open.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts a fresh MainActivity and finishes instead of taking the default back step.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
