/*
 * Takes a recovery answer from one text field and stores it in the "MyPreferences" store when the
 * save button is pressed. An empty entry only shakes the field and stores nothing. Otherwise one
 * editor commit writes the answer and, on first setup, the setup flag. The main screen is started
 * only in that first case, and this screen then finishes either way.
 */
package com.pelrirel.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Recovery answer screen. The answer is stored under "Q" exactly as typed; the forgot dialogs of
 * the lock screens compare with it. The first time (LockSetup not yet true) it ends the setup and
 * opens MainActivity.
 */
public class Emailsave extends AppCompatActivity {

    private SharedPreferences pref;
    private EditText answerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emailsave);
        pref = getApplication().getSharedPreferences("MyPreferences", MODE_PRIVATE);

        answerView = findViewById(R.id.recoveryAnswer);
        Button save = findViewById(R.id.saveAnswer);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = answerView.getText().toString();
                if (answer.isEmpty()) {
                    answerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                    return;
                }
                // Read before the edit below, since that edit sets LockSetup; read afterwards it
                // would always be true.
                boolean firstSetup = !pref.getBoolean("LockSetup", false);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("Q", answer);
                if (firstSetup) {
                    editor.putBoolean("LockSetup", true);
                }
                // commit writes synchronously, so the answer and flag are stored before
                // MainActivity starts.
                editor.commit();
                if (firstSetup) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
