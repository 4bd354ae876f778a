/*
 * Fills a given overlay layout with a pattern lock screen for one package and decides whether a
 * drawn pattern unlocks it. The constructor inflates the layout, loads the app icon and the chosen
 * background, hooks up the pattern listener and, when every fingerprint check passes, starts a
 * FingerprintHandler on the same overlay. A pattern of four or more cells is hashed and compared
 * with the stored "pass". A match clears the package's "screen" flag, removes the overlay from the
 * window manager and stops fingerprint listening; a miss shakes the icon and clears the grid.
 */
package com.pelrirel.applock.lo;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.FingerprintHandler;
import com.pelrirel.applock.R;
import com.pelrirel.applock.lo.view.LockPatternUtils;
import com.pelrirel.applock.lo.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class PatternLockView {

    /**
     * Copy of the last pattern of four or more cells, taken before hashing.
     */
    private List<LockPatternView.Cell> lastPattern;

    private Context context;
    private WindowManager windowManager;
    private RelativeLayout rootLayout;
    private LockPatternView lockPatternView;
    private ImageView appIconView;
    private SharedPreferences prefs;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int soundId;
    private String lockedPackage;
    /**
     * Listens for a finger on this overlay; set only when fingerprint unlock was started.
     */
    private FingerprintHandler authHelper;
    private FingerprintHandler keyHelper;
    /**
     * Guards removeFingerPrint, since authHelper stays null unless listening began.
     */
    private boolean fingerprintEnabled = false;

    public PatternLockView(RelativeLayout layout, String packageName, Context context, WindowManager windowManager) {

        this.context = context;
        this.windowManager = windowManager;
        rootLayout = layout;
        this.lockedPackage = packageName;

        prefs = context.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);

        View.inflate(this.context, R.layout.screen, rootLayout);

        // One stream is enough for the single tap sound, played per added cell when "sound" is on.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this.context, R.raw.a, 1);
        // The sound pool goes with the overlay, whoever removes it.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                soundPool.release();
            }
        });
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        appIconView = rootLayout.findViewById(R.id.imageView1);

        try {
            // An unknown package leaves the layout's own icon in place.
            Drawable appIcon = this.context.getPackageManager().getApplicationIcon(packageName);
            appIconView.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView bg = rootLayout.findViewById(R.id.bg_layout);

        // bg 0 means a custom picture stored Base64-encoded under "bgg"; any other value indexes
        // the built-in backgrounds, default 1.
        if(prefs.getInt("bg",1) == 0) {
            try {
                String encodedImage  = prefs.getString("bgg", "");
                byte[] bits = Base64.decode(encodedImage,Base64.DEFAULT);
                // Any exception while decoding or loading is logged and leaves the background as
                // the layout has it.
                Glide.with(this.context)
                        .load(BitmapFactory.decodeByteArray(bits, 0, bits.length))
                        .thumbnail()
                        .into(bg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Integer[] bgImageSet = {R.drawable.trans, R.drawable.gradient_one, R.drawable.gradient_two, R.drawable.gradient_three, R.drawable.gradient_four,
                    R.drawable.gradient_five, R.drawable.gradient_six, R.drawable.gradient_seven, R.drawable.gradient_eight, R.drawable.gradient_nine,R.drawable.gradient_ten,
                    R.drawable.gradient_eleven,R.drawable.gradient_twelwe,R.drawable.gradient_thretin, R.drawable.gradient_fifteen};

            // The stored index must be within the 15 entries, 1 to 14 here since 0 takes the
            // branch above.
            bg.setImageResource(bgImageSet[prefs.getInt("bg",1)]);
        }

        lockPatternView = rootLayout.findViewById(R.id.lock_pattern_view2);
        lockPatternView.setTactileFeedbackEnabled(false);
        lockPatternView.setOnPatternListener(mPatternViewListener);

        // With vibration off, the pattern view is also put in stealth mode.
        if(!prefs.getBoolean("vib", true))
            lockPatternView.setInStealthMode(true);


        ImageView fp = rootLayout.findViewById(R.id.fp);
        fp.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintEnabled = false;
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Each failed check logs its step number and leaves the icon hidden and
            // fingerprintEnabled false; listening starts only when all checks pass and the "fp"
            // setting is on.
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                // Device is not having the fingerprint hardware
                Log.e("fp","1");
            } else {
                Log.e("fp","2");
                if (ContextCompat.checkSelfPermission(
                        this.context,
                        Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {

                    // USE_FINGERPRINT permission is not granted
                    Log.e("fp","3");
                }
                else{
                    Log.e("fp","4");
                    if (!fingerprintManager.hasEnrolledFingerprints())
                        Log.e("fp","5");
                    else{
                        Log.e("fp","6");
                        if (!keyguardManager.isKeyguardSecure())
                            Log.e("fp","7");
                        else {
                            if (prefs.getBoolean("fp", true)) {
                                //SET FP  and Show Icon
                                Log.e("fp","8");
                                keyHelper = new FingerprintHandler();
                                // A fresh key replaces the previous one each time an overlay is
                                // built, and cipherInit then checks that it can be used.
                                keyHelper.generateKey();

                                if(keyHelper.cipherInit()){

                                    Log.e("fp","9");
                                    fp.setVisibility(View.VISIBLE);

                                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject((Cipher) null);
                                    // Given the same prefs, window manager and layout, a
                                    // recognised finger clears the flag and removes this overlay
                                    // just as the right pattern does.
                                    authHelper = new FingerprintHandler(this.context, lockedPackage, prefs, windowManager, rootLayout);
                                    authHelper.startAuth(fingerprintManager, cryptoObject);
                                    fingerprintEnabled = true;
                                }

                            }
                        }
                    }
                }
            }
        }

    }

    private final LockPatternView.OnPatternListener mPatternViewListener
            = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {

            // Each new drawing starts in the Correct display mode, dropping the Wrong colouring of
            // a previous try.
            lockPatternView.setDisplayMode(
                    LockPatternView.DisplayMode.Correct);

        }


        public void onPatternCleared() {


        }


        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }


        // Per-cell feedback: sound is off and vibration on unless the settings say otherwise.
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern, MotionEvent event) {

            if(prefs.getBoolean("sound", false))
                soundPool.play(soundId, 1.00f, 1.00f, 0, 0, 1);
            if(prefs.getBoolean("vib", true))
                vibrator.vibrate(10);

        }


        public void onPatternDetected(List<LockPatternView.Cell> pattern) {

            doCreatePattern(pattern);


        }

    };

    public void doCreatePattern(List<LockPatternView.Cell> pattern) {

        // Under four cells the pattern is shown as wrong without being compared.
        if (pattern.size() < 4) {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else {

            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            lastPattern = new ArrayList<LockPatternView.Cell>();
            lastPattern.addAll(pattern);
            // The cells are hashed with LockPatternUtils and compared as strings with "pass", so
            // the stored value must be made the same way.
            String tmp = LockPatternUtils.patternToSha1(lastPattern);
            String real = prefs.getString("pass", "1");

            if(tmp.equals(real)){

                SharedPreferences.Editor ed = prefs.edit();
                // Clearing "<package>screen" lets the package through until ScreenOnService sets
                // it back to true when the screen goes off.
                ed.putBoolean(lockedPackage + "screen", false);
                ed.commit();
                ed.apply();

                try {
                    if (windowManager != null) {
                        // Removing the overlay detaches rootLayout, which releases the sound pool
                        // through the listener set above.
                        windowManager.removeView(rootLayout);
                    } else {
                        windowManager = null;
                    }
                }catch (Exception e){}

                try {
                    if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Stops the finger listener so it cannot act on an overlay that is gone.
                        authHelper.removeFingerPrint();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                appIconView.startAnimation(shake);
                Log.e("pattern", "Wrong");
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Both the view and the list it passed in are cleared, ready for the next attempt.
                lockPatternView.clearPattern();
                pattern.clear();
            }

        }
    }

}
