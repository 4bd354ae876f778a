/*
 * Shows a PIN lock screen for the package named in the "pkgname" extra, or for the one last saved
 * under "pk", with optional fingerprint unlocking. onCreate loads the preferences and that app's
 * icon, and init() then wires the keypad, the background and the button styles from the stored
 * choices. onResume starts a fingerprint listener through the helper when the device and the
 * settings allow it, and onPause stops it. Each digit tap adds to userEntered and fills a dot.
 * When its length equals the stored "pin", a match opens MainActivity, and a mismatch shakes the
 * icon and locks the keypad for about a second.
 */
package com.pelrirel.applock.lo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.FingerprintHandlerActivity;
import com.pelrirel.applock.MainActivity;
import com.pelrirel.applock.R;
import com.pelrirel.applock.lo.view.SetPinActivitySample;
import com.pelrirel.applock.util.StatusBarUtil;

import javax.crypto.Cipher;

/**
 * The click handlers and the lifecycle methods share userEntered, keyPadLockedFlag and
 * fingerprintEnabled, all on the UI thread. The one exception is LockKeyPadOperation's sleep,
 * which runs in the background.
 */
public class PinWithFingerprint extends AppCompatActivity {

    private static final String KEY_NAME = "App lock";
    /**
     * Caps how many digits userEntered can hold before the next tap restarts entry, and matches
     * the four dot views. The unlock check itself uses the stored pin's length instead.
     */
    private final int PIN_LENGTH = 4;
    /**
     * Indexed by the "PinType" preference (default 0) to style every keypad button, so a stored
     * value must lie in 0..11.
     */
    protected Integer[] pinBackgrounds = {
            R.drawable.trans,
            R.drawable.circle_white_alpha,
            R.drawable.rectangle,
            R.drawable.triangle,
            R.drawable.hexa,
            R.drawable.pin5, R.drawable.pin6,
            R.drawable.pin7, R.drawable.pin8,
            R.drawable.pin9, R.drawable.pin10, R.drawable.pin11
    };
    private FingerprintHandlerActivity helper;
    private ImageView pinIcon;
    private FrameLayout
            button0, button1, button2, button3, button4,
            button5, button6, button7, button8, button9;
    private int currentApiVersion;
    private ImageView pinBox0, pinBox1, pinBox2, pinBox3;
    /**
     * The four dot views in order. Index userEntered.length() - 1 is always the most recently
     * filled dot.
     */
    private ImageView[] pinBoxArray;

    /**
     * The digits typed so far. onCreate sets it to an empty string so that the handlers can append
     * to it and call length().
     */
    private String userEntered;

    /**
     * True while the wrong-PIN pause runs. Digit and delete taps are then ignored, but the exit
     * button still works.
     */
    private boolean keyPadLockedFlag = false;

    private SharedPreferences pref;

    private SoundPool soundPool;
    private int soundSP;

    private Vibrator vib;

    private String packageName = null;
    private Drawable icon = null;

    /**
     * Becomes true only after onResume has started a listener. Every removeFingerPrint call checks
     * it first, so helper is never touched before it has been created.
     */
    private Boolean fingerprintEnabled = false;

    @Override
    public void onBackPressed() {
        // goHome already calls finish(), so the super call only completes the normal back
        // handling.
        goHome();
        super.onBackPressed();
    }

    /**
     * Runs two 500 ms sleeps on a background thread. Then, back on the UI thread, it clears all
     * four dots, empties userEntered and unlocks the keypad. The returned string is not read.
     */
    private class LockKeyPadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            for (int i = 0; i < 2; i++) {
                try {
                    // An interruption is only logged, and the loop carries on with the next sleep.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {

            PinWithFingerprint.this.pinBoxArray[0].setImageResource(R.drawable.empty_dot);
            PinWithFingerprint.this.pinBoxArray[1].setImageResource(R.drawable.empty_dot);
            PinWithFingerprint.this.pinBoxArray[2].setImageResource(R.drawable.empty_dot);
            PinWithFingerprint.this.pinBoxArray[3].setImageResource(R.drawable.empty_dot);
            PinWithFingerprint.this.userEntered = "";

            PinWithFingerprint.this.keyPadLockedFlag = false;

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Opens the launcher's home screen in a new task and closes this screen with a fade, so the
     * locked app stays hidden behind home.
     */
    void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Must run after setContentView, because it looks up views, and after pref and icon are set,
     * because it reads both.
     */
    void init() {
        ImageView bg = findViewById(R.id.bg_layout);
        pinIcon = findViewById(R.id.imageView1);


        // icon is null when the package was not found. The try keeps any failure here from
        // stopping the rest of setup.
        try {
            pinIcon.setImageDrawable(icon);
        } catch (
                Exception e) {
            e.printStackTrace();
        }


        // A "bg" value of 0 selects a custom picture stored as Base64 under "bgg". Any other value
        // indexes gradientBackgrounds, with a default of 1; for example, bg=3 selects
        // gradient_three.
        if (pref.getInt("bg", 1)
                == 0) {
            try {
                String theImage = pref.getString("bgg", "");
                // Any decoding or Glide failure is caught and logged, and the background then
                // stays as the layout defines it.
                byte[] b = Base64.decode(theImage, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

                Glide.with(getApplicationContext())
                        .load(bitmap)
                        .thumbnail()
                        .into(bg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Integer[] gradientBackgrounds =
                    {
                            R.drawable.trans,

                            R.drawable.gradient_one,
                            R.drawable.gradient_two,
                            R.drawable.gradient_three,
                            R.drawable.gradient_four,
                            R.drawable.gradient_five,
                            R.drawable.gradient_six,
                            R.drawable.gradient_seven,
                            R.drawable.gradient_eight,
                            R.drawable.gradient_nine,
                            R.drawable.gradient_ten,
                            R.drawable.gradient_eleven,
                            R.drawable.gradient_twelwe,
                            R.drawable.gradient_thretin,
                            R.drawable.gradient_fifteen};
            bg.setImageResource(
                    gradientBackgrounds[pref.getInt("bg", 1)]);
        }
        FrameLayout buttondelete = findViewById(R.id.buttonDeleteBack);
        buttondelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every key gives the same feedback. The sound plays only when "sound" is
                        // enabled (default off), and a 10 ms vibration happens unless "vib" is
                        // disabled (default on).
                        if (pref.getBoolean("sound", false)) {
                            soundPool.play(soundSP, 1, 1, 0, 0, 1);
                        }

                        if (pref.getBoolean("vib", true)) {
                            vib.vibrate(10);
                        }
                        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_larger));
                        // Removes the last digit and clears its dot. For example, "372" becomes
                        // "37", and the new length 2 points at pinBoxArray[2], the dot that showed
                        // the removed 7.
                        if (keyPadLockedFlag == false && userEntered.length() > 0) {


                            userEntered =
                                    userEntered.substring(0, userEntered.length() - 1);
                            pinBoxArray[userEntered.length()].setImageResource(R.drawable.empty_dot);
                        }
                    }
                });
        pinBox0 =

                findViewById(R.id.pinBox0);
        pinBox1 =

                findViewById(R.id.pinBox1);
        pinBox2 =

                findViewById(R.id.pinBox2);
        pinBox3 =

                findViewById(R.id.pinBox3);
        pinBoxArray =

                new ImageView[]{pinBox0, pinBox1, pinBox2, pinBox3};

        // One handler serves all ten digit buttons, and getDigit turns the tapped view's ID into
        // the digit text.
        View.OnClickListener pinButtonHandler =

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pref.getBoolean("sound", false)) {
                            soundPool.play(soundSP, 1, 1, 0, 0, 1);
                        }

                        if (pref.getBoolean("vib", true)) {
                            vib.vibrate(10);
                        }
                        // Sound and vibration still happen while the keypad is locked; only the
                        // input itself is skipped.
                        if (!keyPadLockedFlag) {
                            view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_larger));

                            if (userEntered.length() < PIN_LENGTH) {
                                userEntered += getDigit(view);
                                // After the third digit the length is 3, so pinBoxArray[2] is
                                // filled.
                                pinBoxArray[userEntered.length() - 1].setImageResource(R.drawable.filled_dot);


                                // The check fires as soon as the typed length equals the stored
                                // pin's length, which defaults to "0000". With a four-digit pin,
                                // that is the fourth tap.
                                if (userEntered.length() == pref.getString("pin", "0000").length()) {
                                    if (userEntered.equals(pref.getString("pin", "0000"))) {
                                        try {
                                            // Stops any running fingerprint listener before this
                                            // screen finishes. A failure there is logged and does
                                            // not block the unlock.
                                            if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                helper.removeFingerPrint();

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);

                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else {
                                        // Wrong PIN: shakes the app icon and locks input, and
                                        // LockKeyPadOperation resets the dots and the text about a
                                        // second later.
                                        pinIcon.startAnimation(AnimationUtils.loadAnimation(PinWithFingerprint.this, R.anim.shake));
                                        keyPadLockedFlag = true;
                                        new LockKeyPadOperation().execute("");
                                    }
                                }
                            } else {
                                // Reached when userEntered already holds PIN_LENGTH digits. Entry
                                // starts over, with this tap as its first digit.
                                pinBoxArray[0].setImageResource(R.drawable.empty_dot);
                                pinBoxArray[1].setImageResource(R.drawable.empty_dot);
                                pinBoxArray[2].setImageResource(R.drawable.empty_dot);
                                pinBoxArray[3].setImageResource(R.drawable.empty_dot);
                                userEntered =
                                        "";

                                userEntered += getDigit(view);
                                Log.v("PinView", "User entered length=" + userEntered.length());
                                pinBoxArray[userEntered.length() - 1].setImageResource(R.drawable.filled_dot);
                            }
                        }
                    }
                };

        // Each digit button is looked up and given the shared handler. Each must exist in
        // R.layout.pin, or the call fails with a null view.
        button0 =

                findViewById(R.id.
                        button0);

        button0.setOnClickListener(pinButtonHandler);
        button1 =

                findViewById(R.id.
                        button1);

        button1.setOnClickListener(pinButtonHandler);
        button2 =

                findViewById(R.id.
                        button2);

        button2.setOnClickListener(pinButtonHandler);
        button3 =

                findViewById(R.id.
                        button3);

        button3.setOnClickListener(pinButtonHandler);
        button4 =

                findViewById(R.id.
                        button4);

        button4.setOnClickListener(pinButtonHandler);
        button5 =

                findViewById(R.id.
                        button5);

        button5.setOnClickListener(pinButtonHandler);
        button6 =

                findViewById(R.id.
                        button6);

        button6.setOnClickListener(pinButtonHandler);
        button7 =

                findViewById(R.id.
                        button7);

        button7.setOnClickListener(pinButtonHandler);
        button8 =

                findViewById(R.id.
                        button8);

        button8.setOnClickListener(pinButtonHandler);
        button9 =

                findViewById(R.id.
                        button9);

        button9.setOnClickListener(pinButtonHandler);
        // Exit stops the fingerprint listener if one is running and then goes to the home screen,
        // whatever the keypad lock state.
        FrameLayout buttonExit = findViewById(R.id.buttonExit);
        buttonExit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pref.getBoolean("sound", false)) {
                            soundPool.play(soundSP, 1, 1, 0, 0, 1);
                        }

                        if (pref.getBoolean("vib", true)) {
                            vib.vibrate(10);
                        }
                        if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            helper.removeFingerPrint();

                        view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_larger));
                        goHome();
                    }
                });
        // All twelve buttons, the ten digits plus delete and exit, get the same background chosen
        // by "PinType".
        button0.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button1.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button2.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button3.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button4.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button5.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button6.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button7.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button8.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        button9.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        buttondelete.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);

        buttonExit.setBackgroundResource(pinBackgrounds[pref.getInt("PinType", 0)]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before init(), onResume and the handlers read them.
        pref = getApplication().getSharedPreferences("MyPreferences", MODE_PRIVATE);


        // If the intent carries no "pkgname", the package saved under "pk" is used instead, with
        // an empty default.
        packageName = getIntent().getStringExtra("pkgname");
        if (packageName == null)
            packageName = pref.getString("pk", "");

        Log.e("pk", packageName);
        try {
            PackageManager manager = getPackageManager();
            // If the package is not installed, NameNotFoundException leaves icon null, and init()
            // then shows no app icon.
            icon = manager.getApplicationIcon(packageName);
            Log.e("app str", "icon");
        } catch (PackageManager.NameNotFoundException e) {
            icon = null;
            e.printStackTrace();
        }


        userEntered =
                "";

        StatusBarUtil.setTransparent(this);

        setContentView(R.layout.pin);


        // init() comes after setContentView because it calls findViewById. The sound pool and
        // vibrator below are set up later, which works because the handlers run only on later
        // taps.
        init();

        // The pool allows one stream at a time. soundSP holds the ID of the loaded click sound
        // that the handlers play.
        soundPool =

                new SoundPool(1, AudioManager.STREAM_MUSIC,
                        0);

        soundSP = soundPool.load(getApplicationContext(), R.raw.a, 1);


        vib =

                (Vibrator)
                        getSystemService(Context.VIBRATOR_SERVICE);


        final ImageView forget = findViewById(R.id.forget);


        forget.setVisibility(View.VISIBLE);

        // Opens a dialog that asks for the recovery answer. Only the dialog's own button checks
        // the answer.
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {


                AlertDialog.Builder alert = new AlertDialog.Builder(PinWithFingerprint.this);

                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.forgetpass, null);
                alert.setView(convertView);

                final EditText answer = convertView.findViewById(R.id.editText2);
                Button button = convertView.findViewById(R.id.button1);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String subject = answer.getText().toString();


                        // An empty answer, or one that does not exactly equal the text stored
                        // under "Q", shakes the field and leaves the dialog open.
                        if (subject.isEmpty() || !pref.getString("Q", "").toString().equals(subject)) {
                            answer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));

                        } else {
                            // A correct answer opens SetPinActivitySample and closes this screen.
                            Intent intent = new Intent(getApplicationContext(), SetPinActivitySample.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }

                    }
                });


                final AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        // Saved so that onWindowFocusChanged can test the API level.
        currentApiVersion =

                android.os.Build.VERSION.SDK_INT;

        // Immersive full screen: hide status and navigation bars
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(flags);

        final View decorView = getWindow().getDecorView();
        // Whenever the system bars come back, which clears the fullscreen bit, the same flags are
        // applied again so the screen stays immersive.
        decorView
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView.setSystemUiVisibility(flags);
                                }
                            }
                        });

    }


    @Override
    public void onDestroy() {
        // Frees the loaded click sound. The pool is created in onCreate, so it always exists here.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the listener that onResume started; the next onResume starts a new one.
        if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            helper.removeFingerPrint();
        super.onPause();
    }

    /**
     * Fingerprint unlock is enabled only if every check passes, in this order: hardware,
     * permission, enrolled prints, a secure lock screen, and the "fp" preference (default on). Any
     * failed check leaves it off.
     */
    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

        {
            // Reset on every resume, so a listener flag left over from an earlier resume cannot
            // survive a failed check.
            fingerprintEnabled = false;


            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
                    .getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext()
                    .getSystemService(FINGERPRINT_SERVICE);


            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {

                fingerprintEnabled = false;

            } else {
                // Checks whether fingerprint permission is granted
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    fingerprintEnabled = false;

                } else {


                    // Check whether at least one fingerprint is registered
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        fingerprintEnabled = false;

                    } else {
                        // Checks whether lock screen security is enabled or not
                        if (!keyguardManager.isKeyguardSecure()) {
                            fingerprintEnabled = false;

                        } else {

                            if (pref.getBoolean("fp", true)) {
                                // A new helper is created on each resume. generateKey runs first,
                                // and only when cipherInit returns true does the fingerprint icon
                                // appear and the listener start.
                                helper = new FingerprintHandlerActivity(this);

                                helper.generateKey();


                                if (helper.cipherInit()) {
                                    ImageView imageView = findViewById(R.id.fp);
                                    imageView.setVisibility(View.VISIBLE);

                                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject((Cipher) null);

                                    // Start the fingerprint listener.
                                    helper.startAuth(fingerprintManager, cryptoObject);
                                    // Set only after startAuth, so onPause and the unlock paths
                                    // stop a listener only when one was actually started.
                                    fingerprintEnabled = true;

                                }
                            } else
                                fingerprintEnabled = false;
                        }

                    }
                }
            }

        }

        // The fingerprint setup runs before super.onResume(), so a resumed screen already has its
        // listener state decided.
        super.onResume();
    }

    /**
     * Each time the window regains focus on KitKat or later, the same immersive flags as in
     * onCreate are applied again.
     */
    @Override
    public void onWindowFocusChanged(
            boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT

                && hasFocus) {
            // This code will always hide the navigation bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Maps a digit button's view ID to its digit text. Any other view returns null.
     */
    String getDigit(
            View view) {
        if (view.
                getId() ==

                R.id.button0) {
            return "0";
        } else if (
                view.getId() ==

                        R.id.button1) {
            return "1";
        } else if (
                view.getId() ==

                        R.id.button2) {
            return "2";
        } else if (
                view.getId() ==

                        R.id.button3) {
            return "3";
        } else if (
                view.getId() ==

                        R.id.button4) {
            return "4";
        } else if (
                view.getId() ==

                        R.id.button5) {
            return "5";
        } else if (
                view.getId() ==

                        R.id.button6) {
            return "6";
        } else if (
                view.getId() ==

                        R.id.button7) {
            return "7";
        } else if (
                view.getId() ==

                        R.id.button8) {
            return "8";
        } else if (
                view.getId() ==

                        R.id.button9) {
            return "9";
        } else {
            return null;
        }
    }

}
