/*
 * Fills a given overlay layout with a four-box PIN pad for one package and checks the typed digits
 * against the stored "pin". Taps build a string of digits shown as filled dots, and once it is as
 * long as the stored PIN it is compared. A match clears the package's "screen" flag, opens the
 * main screen when the package is this app, stops fingerprint listening and removes the overlay; a
 * miss shakes the icon and clears the entry half a second later. The constructor also styles the
 * keys by "PinType", loads the icon and background, wires the delete and exit keys, and starts a
 * FingerprintHandler when the device and settings allow.
 */
package com.pelrirel.applock.lo;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.FingerprintHandler;
import com.pelrirel.applock.MainActivity;
import com.pelrirel.applock.R;

import javax.crypto.Cipher;

public class PinLockView {

    private RelativeLayout rootLayout;
    /**
     * Digits typed so far, at most four; its length is the index of the next empty box.
     */
    private String userEntered = "";
    private ImageView appIconView;
    /**
     * Key presses change the entry only while this is false.
     */
    boolean locked=false;
    private ImageView pinBoxArray[];
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int soundId;
    private SharedPreferences prefs;
    private FingerprintHandler authHelper;
    private WindowManager windowManager;

    /**
     * Key backgrounds indexed by "PinType", 0 to 11; the default 0 picks the first entry.
     */
    protected Integer[] pinTypeDrawables ={R.drawable.trans,R.drawable.circle_white_alpha, R.drawable.rectangle, R.drawable.triangle, R.drawable.hexa, R.drawable.pin5, R.drawable.pin6, R.drawable.pin7, R.drawable.pin8
            , R.drawable.pin9, R.drawable.pin10, R.drawable.pin11};
    /**
     * Guards removeFingerPrint, since authHelper stays null unless listening began.
     */
    private boolean fingerprintEnabled = false;

    /**
     * packageName and context are final because the key listeners below use them.
     */
    public PinLockView(RelativeLayout layout,final String packageName,final Context context, WindowManager windowManager){

        this.rootLayout = layout;
        this.windowManager = windowManager;
        prefs = context.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);

        View.inflate(context, R.layout.pin, rootLayout);


        // One stream for the single tap sound, played on key presses when "sound" is on.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.a, 1);
        // The sound pool goes with the overlay, whoever removes it.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing the overlay detaches rootLayout and so releases the pool, on every path
                // that removes it.
                soundPool.release();
            }
        });
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        appIconView = rootLayout.findViewById(R.id.imageView1);

        // Stays null for an unknown package; the next try block sets whatever was found.
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // setImageDrawable is wrapped too, so a failure there is only logged.
        try {
            appIconView.setImageDrawable(appIcon);
        }catch (Exception e){
            e.printStackTrace();
        }

        ImageView bg = rootLayout.findViewById(R.id.bg_layout);

        // bg 0 means a custom picture stored Base64-encoded under "bgg"; other values index the
        // built-in backgrounds, default 1.
        if(prefs.getInt("bg",1) == 0) {
            try {
                String encodedImage  = prefs.getString("bgg", "");
                byte[] bits = Base64.decode(encodedImage,Base64.DEFAULT);
                Glide.with(context)
                        .load(BitmapFactory.decodeByteArray(bits, 0, bits.length))
                        .thumbnail()
                        .into(bg);
            } catch (Exception e) {
                // Any exception while decoding or loading is logged, and the background is left as
                // the layout sets it.
                e.printStackTrace();
            }
        }else{
            Integer[] bgImageSet = {R.drawable.trans, R.drawable.gradient_one, R.drawable.gradient_two, R.drawable.gradient_three, R.drawable.gradient_four,
                    R.drawable.gradient_five, R.drawable.gradient_six, R.drawable.gradient_seven, R.drawable.gradient_eight, R.drawable.gradient_nine,R.drawable.gradient_ten,
                    R.drawable.gradient_eleven,R.drawable.gradient_twelwe,R.drawable.gradient_thretin, R.drawable.gradient_fifteen};

            bg.setImageResource(bgImageSet[prefs.getInt("bg",1)]);
        }

        FrameLayout buttonDeleteBack = rootLayout.findViewById(R.id.buttonDeleteBack);
        buttonDeleteBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete always plays its feedback and animation, even when locked or empty; only
                // the change to the entry is gated.
                if(prefs.getBoolean("sound", false))
                    soundPool.play(soundId, 1.00f, 1.00f, 0, 0, 1);
                if(prefs.getBoolean("vib", true))
                    vibrator.vibrate(10);
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_larger) );
                if (!locked) {
                    // Example: with "12" entered, Delete leaves "1" and empties box 1, the box
                    // just freed.
                    if (userEntered.length() > 0){
                        userEntered = userEntered.substring(0,userEntered.length()-1);
                        pinBoxArray[userEntered.length()].setImageResource(R.drawable.empty_dot);
                    }
                }
            }
        } );

        // Four boxes, matching the four-digit cap on the entry.
        pinBoxArray = new ImageView[]
                {
                        rootLayout.findViewById(R.id.pinBox0),
                        rootLayout.findViewById(R.id.pinBox1),
                        rootLayout.findViewById(R.id.pinBox2),
                        rootLayout.findViewById(R.id.pinBox3),

                };

        View.OnClickListener numberButtonsClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound and vibration follow the settings, sound off and vibration on by default,
                // and play even while locked.
                if(prefs.getBoolean("sound", false))
                    soundPool.play(soundId, 1.00f, 1.00f, 0, 0, 1);
                if(prefs.getBoolean("vib", true))
                    vibrator.vibrate(10);
                if (!locked) {
                    v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_larger));
                    // Below four digits the tapped digit is appended and the box at its position
                    // filled; for example, a third digit fills box 2.
                    if (userEntered.length() < 4) {
                        userEntered =userEntered+ digitFor(v);
                        pinBoxArray[userEntered.length() - 1].setImageResource(R.drawable.filled_dot);
                        // The check runs when the entry is as long as the stored PIN, default
                        // "0000"; with "1234" stored, the fourth tap triggers it.
                        if(userEntered.length() == prefs.getString("pin","0000").length()) {
                            // An exact string match; a same-length entry with any digit different
                            // is a miss.
                            if (userEntered.equals(prefs.getString("pin", "0000"))) {

                                // The main screen opens only when the locked package is this app;
                                // NEW_TASK is added because the context need not be an activity.
                                if (packageName.equals(context.getPackageName())) {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }

                                SharedPreferences.Editor ed = prefs.edit();
                                // Clearing "<package>screen" lets the package through until
                                // ScreenOnService sets it back to true when the screen goes off.
                                ed.putBoolean(packageName + "screen", false);
                                ed.commit();
                                ed.apply();
                                try {
                                    // Fingerprint listening stops before the overlay is removed,
                                    // and any failure here is swallowed.
                                    if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        authHelper.removeFingerPrint();
                                    }
                                    if (PinLockView.this.windowManager != null) {
                                        // Removing rootLayout takes down the whole PIN pad at
                                        // once.
                                        PinLockView.this.windowManager.removeView(rootLayout);
                                    } else {
                                        PinLockView.this.windowManager = null;
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                appIconView.startAnimation(shake);
                                // The wrong digits stay visible for 500 ms while the icon shakes,
                                // then all four boxes and the entry are reset.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        pinBoxArray[0].setImageResource(R.drawable.empty_dot);
                                        pinBoxArray[1].setImageResource(R.drawable.empty_dot);
                                        pinBoxArray[2].setImageResource(R.drawable.empty_dot);
                                        pinBoxArray[3].setImageResource(R.drawable.empty_dot);
                                        userEntered = "";
                                    }
                                }, 500);
                            }
                        }
                    } else {
                        // With four digits already in, a further tap empties every box and starts
                        // a new entry holding only this digit.
                        pinBoxArray[0].setImageResource(R.drawable.empty_dot);
                        pinBoxArray[1].setImageResource(R.drawable.empty_dot);
                        pinBoxArray[2].setImageResource(R.drawable.empty_dot);
                        pinBoxArray[3].setImageResource(R.drawable.empty_dot);
                        userEntered = "";
                        userEntered = userEntered + digitFor(v);
                        Log.v("PinView", "User entered length=" + userEntered.length());
                        pinBoxArray[userEntered.length() - 1].setImageResource(R.drawable.filled_dot);
                    }
                }
            }
        };
        // All ten digit keys share one listener, which tells them apart through digitFor.
        FrameLayout button0 = rootLayout.findViewById(R.id.button0);
        button0.setOnClickListener(numberButtonsClickListener);
        FrameLayout button1 = rootLayout.findViewById(R.id.button1);
        button1.setOnClickListener(numberButtonsClickListener);
        FrameLayout button2 = rootLayout.findViewById(R.id.button2);
        button2.setOnClickListener(numberButtonsClickListener);
        FrameLayout button3 = rootLayout.findViewById(R.id.button3);
        button3.setOnClickListener(numberButtonsClickListener);
        FrameLayout button4 = rootLayout.findViewById(R.id.button4);
        button4.setOnClickListener(numberButtonsClickListener);
        FrameLayout button5 = rootLayout.findViewById(R.id.button5);
        button5.setOnClickListener(numberButtonsClickListener);
        FrameLayout button6 = rootLayout.findViewById(R.id.button6);
        button6.setOnClickListener(numberButtonsClickListener);
        FrameLayout button7 = rootLayout.findViewById(R.id.button7);
        button7.setOnClickListener(numberButtonsClickListener);
        FrameLayout button8 = rootLayout.findViewById(R.id.button8);
        button8.setOnClickListener(numberButtonsClickListener);
        FrameLayout button9 = rootLayout.findViewById(R.id.button9);
        button9.setOnClickListener(numberButtonsClickListener);
        FrameLayout buttonExit = rootLayout.findViewById(R.id.buttonExit);

        // Every key, including delete and exit, gets the same "PinType" background.
        button0.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button1.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button2.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button3.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button4.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button5.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button6.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button7.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button8.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        button9.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        buttonDeleteBack.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        buttonExit.setBackgroundResource(pinTypeDrawables[prefs.getInt("PinType", 0)]);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From O the exit key does nothing; below O it sends the user home and removes the
                // overlay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return;
                }
                if(prefs.getBoolean("sound", false))
                    soundPool.play(soundId, 1.00f, 1.00f, 0, 0, 1);
                if(prefs.getBoolean("vib", true))
                    vibrator.vibrate(10);
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_larger));
                // Home is brought up first, then the overlay is removed and fingerprint listening
                // stopped; the package's screen flag is left as it was, so the package stays
                // locked.
                goHome(context);

                try {
                    if (PinLockView.this.windowManager != null) {
                        PinLockView.this.windowManager.removeView(rootLayout);
                    } else {
                        PinLockView.this.windowManager = null;
                    }
                }catch (Exception e){}
                try {
                    if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        authHelper.removeFingerPrint();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        ImageView fp = rootLayout.findViewById(R.id.fp);
        // The fingerprint icon is shown only once listening has actually been started below.
        fp.setVisibility(View.INVISIBLE);

        fingerprintEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Only from M, where FingerprintManager exists; earlier devices keep PIN entry only.
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Needs fingerprint hardware, the permission, enrolled fingerprints and a secure keyguard
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager.hasEnrolledFingerprints()
                    && keyguardManager.isKeyguardSecure()
                    && prefs.getBoolean("fp", true)) {
                //SET FP  and Show Icon
                FingerprintHandler keyHelper = new FingerprintHandler();
                // A fresh key replaces the previous one on every overlay, and cipherInit then
                // checks that it can be used; if not, the icon stays hidden.
                keyHelper.generateKey();

                if(keyHelper.cipherInit()){

                    fp.setVisibility(View.VISIBLE);

                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject((Cipher) null);
                    // Sharing prefs, window manager and layout, a recognised finger clears the
                    // same flag and removes this overlay as the right PIN does.
                    authHelper = new FingerprintHandler(context, packageName, prefs, windowManager,rootLayout);
                    authHelper.startAuth(fingerprintManager, cryptoObject);
                    fingerprintEnabled = true;
                }
            }
        }

    }

    /**
     * Starts the home screen as a new task, since the context may not be an activity.
     */
    void goHome(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }

    /**
     * Maps a digit key's id to its digit; returns null for any other view, which the number keys
     * never are.
     */
    String digitFor(View v){

        if(v.getId() == R.id.button0)
            return "0";
        if(v.getId() == R.id.button1)
            return "1";
        if(v.getId() == R.id.button2)
            return "2";
        if(v.getId() == R.id.button3)
            return "3";
        if(v.getId() == R.id.button4)
            return "4";
        if(v.getId() == R.id.button5)
            return "5";
        if(v.getId() == R.id.button6)
            return "6";
        if(v.getId() == R.id.button7)
            return "7";
        if(v.getId() == R.id.button8)
            return "8";
        if(v.getId() == R.id.button9)
            return "9";
        return null;
    }
}
