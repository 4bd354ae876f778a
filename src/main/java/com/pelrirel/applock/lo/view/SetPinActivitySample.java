/*
 * Runs the screen for setting a four-digit PIN, which the user types twice. Each digit button
 * calls enterDigit, which builds userEntered and fills one dot per digit. The first complete entry
 * is kept in pin, and the title asks for the PIN again. A completed entry sets keyPadLockedFlag
 * and starts LockKeyPadOperation, whose onPostExecute empties the dots, clears userEntered and
 * unlocks the keypad after a short pause. When the second entry equals pin, the PIN and LockType 0
 * are written to the "MyPreferences" store and the activity finishes; a mismatch shakes the dots
 * and waits for another try.
 */
package com.pelrirel.applock.lo.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.pelrirel.applock.Emailsave;
import com.pelrirel.applock.R;

public class SetPinActivitySample extends AppCompatActivity {

    /**
     * Empty until the first four-digit entry is done; a length of 4 marks the confirm stage, in
     * which each later entry is compared against it.
     */
    private String pin = "";
    private Animation shake;
    private SharedPreferences.Editor editor;
    private ImageView pinBox0;
    private ImageView pinBox1;
    private ImageView pinBox2;
    private ImageView pinBox3;
    private LinearLayout pinshake;
    private ImageView[] pinBoxArray;
    private FrameLayout button0; 
    private FrameLayout button1; 
    private FrameLayout button2;
    private FrameLayout button3;
    private FrameLayout button4;
    private FrameLayout button5;
    private FrameLayout button6;
    private FrameLayout button7;
    private FrameLayout button8;
    private FrameLayout button9; 
    private FrameLayout exit;
    /**
     * True from the moment an entry reaches four digits until LockKeyPadOperation.onPostExecute
     * resets it; while it is set, digits and deletes change nothing, though the sound, vibration
     * and status clearing in enterDigit still run.
     */
    private boolean keyPadLockedFlag = false;
    /**
     * Digits of the entry in progress, from 0 to 4 characters; its length picks which pin box is
     * filled or emptied.
     */
    private String userEntered;
    private Vibrator vib;
    private SharedPreferences pref;
    private SoundPool soundPool;
    private int soundSP;
    private AppCompatTextView statusView;
    private AppCompatTextView titleView;
    /**
     * Handles one key press: it gives feedback first, then appends the digit only if the keypad is
     * not locked. Reaching four digits decides between storing the first entry, saving a matching
     * second entry, or rejecting a mismatch.
     */
    public void enterDigit(View view, String number) {

        // Sound is off unless the "sound" preference is set, while vibration is on unless "vib" is
        // explicitly false.
        if (pref.getBoolean("sound", false)) {

            soundPool.play(soundSP, 1, 1, 0, 0, 1);
        }


        if (pref.getBoolean("vib", true)) {
            vib.vibrate(10);
        }
        // Any key press clears a mismatch message left from the previous try.
        if (!statusView.getText().toString().isEmpty()) {
            statusView.setText("");
        }
        if (!keyPadLockedFlag) {
            if(userEntered.length()<4)    {
                userEntered+=number;
                // The new length minus one is the slot of the digit just added; for example, the
                // third digit makes the length 3 and fills pinBox2.
                pinBoxArray[userEntered.length()-1].setImageResource(R.drawable.filled_dot);
                if(userEntered.length()==4)    {
                    if(pin.length()!=4) {
                        // The flag is set before the task starts, so digits tapped during the
                        // pause are dropped instead of starting the confirm entry early.
                        keyPadLockedFlag = true;

                        (new LockKeyPadOperation()).execute("");
                        titleView.setText(R.string.re_enter_password);
                        // The first entry becomes the PIN to confirm; userEntered itself is
                        // cleared later by onPostExecute.
                        pin=userEntered;
                    }else if(userEntered.equals(pin)) {
                        // The PIN and then LockType are each committed synchronously, so both are
                        // stored before the activity finishes.
                        editor.putString("pin",pin);
                        editor.commit();
                        editor.putInt("LockType",0);
                        editor.commit();
                        // With no stored LockSetup value this counts as false, so Emailsave is
                        // opened as the next screen.
                        if(!pref.getBoolean("LockSetup", false)) {
                            startActivity(new Intent(getApplicationContext(), Emailsave.class));
                        }
                        finish();
                        overridePendingTransition( R.anim.fade_in, R.anim.fade_out);
                    }   else {
                        // On a mismatch, pin keeps the first entry, so the user retries against it
                        // rather than starting over.
                        pinshake.startAnimation(shake);
                        statusView.setText(R.string.password_not_match);

                        keyPadLockedFlag = true;
                        (new LockKeyPadOperation()).execute("");
                        titleView.setText(R.string.re_enter_password);

                    }
                }


            }   else {

                // Reached when four digits are still held while the keypad is unlocked; this digit
                // starts a fresh entry.
                pinBoxArray[0].setImageResource(R.drawable.empty_dot);
                pinBoxArray[1].setImageResource(R.drawable.empty_dot);
                pinBoxArray[2].setImageResource(R.drawable.empty_dot);
                pinBoxArray[3].setImageResource(R.drawable.empty_dot);
                userEntered="";
                statusView.setText("");
                // userEntered was just emptied, so this digit becomes the first one and lands in
                // pinBox0.
                userEntered+=number;
                Log.v("PinView", "User entered="+userEntered);
                pinBoxArray[userEntered.length()-1].setImageResource(R.drawable.filled_dot);


            }
            // The delete listener is attached again on each digit accepted while the keypad is
            // unlocked; each call replaces the previous listener.
            findViewById(R.id.buttonDeleteBack).setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {


                  if (pref.getBoolean("sound", false)) {

                      soundPool.play(soundSP, 1, 1, 0, 0, 1);
                  }

                  if (pref.getBoolean("vib", true)) {

                      vib.vibrate(10);

                  }
                  v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_larger) );

                  // Deletes are ignored during the lock pause, since onPostExecute is about to
                  // clear the entry anyway.
                  if(!keyPadLockedFlag)    {
                    if(userEntered.length()>0)    {
                        userEntered = userEntered.substring(0, userEntered.length()-1);
                        // After the last digit is removed, the new length equals that digit's
                        // slot; for example, "12" becomes "1", whose length of 1 empties pinBox1.
                        pinBoxArray[userEntered.length()].setImageResource(R.drawable.empty_dot);
                    }
                }
              }
          });
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onBackPressed();

    }


    @Override
    protected void onDestroy() {
        // Frees the sound loaded in onCreate once the screen goes away.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createpin);
        // This is the same app-wide preference file that the receivers and the save step use, so
        // the stored "pin" and "LockType" are visible to them.
        pref = getApplication().getSharedPreferences("MyPreferences", MODE_PRIVATE);
        editor = pref.edit();
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        userEntered ="";
        pinBoxArray = new ImageView[4];

        vib=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // One stream is enough because each key press plays only the single click sound kept in
        // soundSP.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundSP = soundPool.load(getApplicationContext(),R.raw.a, 1);



        titleView = findViewById(R.id.titleBox);
        titleView.setText(R.string.enter_password);

        RelativeLayout insertpattern = findViewById(R.id.pattern);
        // Switching to the pattern screen finishes this one without saving anything typed here.
        insertpattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetPinActivitySample.this, InsertPatternActivity.class));
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        pinshake=findViewById(R.id.sk);
        pinBox0 = findViewById(R.id.pinBox0);

        pinBox1 = findViewById(R.id.pinBox1);
        pinBox2 = findViewById(R.id.pinBox2);
        pinBox3 = findViewById(R.id.pinBox3);
        pinBoxArray[0]=pinBox0;
        pinBoxArray[1]=pinBox1;
        pinBoxArray[2]=pinBox2;
        pinBoxArray[3]=pinBox3;

        statusView = findViewById(R.id.statusMessage);


        button0 = findViewById(R.id.button0);
        // Each of the ten buttons only forwards its own digit to enterDigit, so all entry rules
        // live in that method.
        button0.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  enterDigit(v, "0");

              }
          });
        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "1");

              }
          });

        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "2");

              }
          });
        button3 = findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "3");

              }
          });
        button4 = findViewById(R.id.button4);
        button4.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  enterDigit(v, "4");

              }
          });
        button5 = findViewById(R.id.button5);
        button5.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "5");

              }
          });
        button6 = findViewById(R.id.button6);
        button6.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "6");

              }
          });
        button7 = findViewById(R.id.button7);
        button7.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "7");

              }
          });
        button8 = findViewById(R.id.button8);
        button8.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  enterDigit(v, "8");

              }
          });
        button9 = findViewById(R.id.button9);
        button9.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  enterDigit(v, "9");

              }
          });

        exit = findViewById(R.id.buttonExit);
        // Exit closes the screen after the usual feedback and leaves any stored PIN unchanged.
        exit.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                  if (pref.getBoolean("sound", false)) {

                      soundPool.play(soundSP, 1, 1, 0, 0, 1);
                  }

                  if (pref.getBoolean("vib", true)) {

                      vib.vibrate(10);

                  }

                  finish();
                  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

              }
          });

    }

    /**
     * The task keeps the keypad locked for a short pause off the UI thread, then resets the entry
     * on the UI thread. As an inner class, it writes the activity's fields directly.
     */
    public class LockKeyPadOperation extends AsyncTask<String, Void, String> {

        private LockKeyPadOperation() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            // Two sleeps of 100 ms give a pause of about 200 ms, which is long enough for the
            // fourth dot to be seen filled.
            for (int i = 0; i < 2; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so it can touch the views directly.
            pinBoxArray[0].setImageResource(R.drawable.empty_dot);
            pinBoxArray[1].setImageResource(R.drawable.empty_dot);
            pinBoxArray[2].setImageResource(R.drawable.empty_dot);
            pinBoxArray[3].setImageResource(R.drawable.empty_dot);
            // Only the current entry and the lock are reset; pin is left as is, so the confirm
            // stage survives the reset.
            userEntered ="";
            keyPadLockedFlag = false;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }


}
