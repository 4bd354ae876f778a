/*
 * Lock screen shown for a protected app: it displays that app's icon over a chosen background and
 * asks for the stored unlock pattern. onCreate reads the target package from the "pkgname" extra,
 * or else the "pk" preference, then sets up the icon, background, sound, vibration, recovery
 * dialog and full-screen mode. Each finished pattern goes through mPatternViewListener to
 * doCreatePattern, which hashes it with LockPatternUtils.patternToSha1 and compares it with the
 * "pass" preference. A match opens MainActivity and closes this screen; a mismatch shakes the icon
 * and clears the grid. The SoundPool created in onCreate is released in onDestroy.
 */
package com.pelrirel.applock.lo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.MainActivity;
import com.pelrirel.applock.R;
import com.pelrirel.applock.lo.view.InsertPatternActivity;
import com.pelrirel.applock.lo.view.LockPatternActivity;
import com.pelrirel.applock.lo.view.LockPatternUtils;
import com.pelrirel.applock.lo.view.LockPatternView;
import com.pelrirel.applock.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class Pattern extends LockPatternActivity {

    private SharedPreferences pref;
    /**
     * Copy of the last entered pattern, taken before the listener's list is cleared.
     */
    private List<LockPatternView.Cell> lastPattern;
    private String targetPackage;
    private SoundPool soundPool;
    private int soundSP;
    private Vibrator vib;
    private ImageView iconView;
    private Drawable icon = null;
    /**
     * SDK level read in onCreate. onWindowFocusChanged checks it before re-applying the
     * full-screen flags.
     */
    private int currentApiVersion;

    @Override
    public void onBackPressed() {
        // Back does not return to whatever lies beneath this activity. It starts the home screen
        // as a new task and closes this screen with a fade.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
        this.overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final PackageManager packageManager;
        packageManager = this.getPackageManager();

        pref = getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // The target comes from the launching intent. When the extra is absent, the stored "pk"
        // value is used, with an empty string as the default.
        targetPackage = getIntent().getStringExtra("pkgname");

        if(targetPackage == null) {
            targetPackage = pref.getString("pk", "");
        }
        // If the package is not installed, icon stays null and the icon view is cleared.
        try {
            icon = packageManager.getApplicationIcon(targetPackage);
        } catch (PackageManager.NameNotFoundException e) {
            icon=null;
            e.printStackTrace();
        }


        StatusBarUtil.setTransparent(this);
        setContentView(R.layout.screen);
        Integer wallp[] = { R.drawable.trans, R.drawable.gradient_one,
                R.drawable.gradient_two, R.drawable.gradient_three,
                R.drawable.gradient_four, R.drawable.gradient_five,
                R.drawable.gradient_six, R.drawable.gradient_seven,
                R.drawable.gradient_eight, R.drawable.gradient_nine,
                R.drawable.gradient_ten, R.drawable.gradient_eleven,
                R.drawable.gradient_twelwe, R.drawable.gradient_thretin,
                R.drawable.gradient_fifteen };
        // A single stream is used, played at full volume for each added cell when sound is
        // enabled.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundSP = soundPool.load(getApplicationContext(), R.raw.a, 1);
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ImageView bgImage = findViewById(R.id.bg_layout);
        iconView = findViewById(R.id.imageView1);
        try{
            iconView.setImageDrawable(icon);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // A "bg" value of 0 selects a custom image, stored in "bgg" as Base64, which is decoded to
        // a Bitmap and loaded with Glide. Any other value indexes wallp, so 1 (the default) picks
        // gradient_one and 14 picks gradient_fifteen. Decode failures are caught and leave the
        // layout's own background.
        if (pref.getInt("bg", 1) == 0) {
            try {
                byte[] encodeByte = Base64.decode(pref.getString("bgg",""),	Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,	encodeByte.length);
                Glide
                        .with(getApplicationContext())
                        .load(bitmap)
                        .thumbnail()
                        .into(bgImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bgImage.setImageResource(wallp[pref.getInt("bg", 1)]);
        }

        ImageView forget = findViewById(R.id.forget);
        forget.setVisibility(View.VISIBLE);
        forget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        Pattern.this);
                LayoutInflater inflater = getLayoutInflater();
                View alertLayout = inflater.inflate(
                        R.layout.forgetpass, null);
                alert.setView(alertLayout);

                final EditText questionET = alertLayout
                        .findViewById(R.id.editText2);
                Button btn = alertLayout.findViewById(R.id.button1);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        String question = questionET.getText().toString();
                        // The typed answer must equal the stored "Q" value exactly, and an empty
                        // answer always fails. A match opens InsertPatternActivity to set a new
                        // pattern and closes this screen; a miss shakes the field.
                        if (question.isEmpty() || !pref.getString("Q", "").toString().equals(question)) {
                            questionET.startAnimation(AnimationUtils
                                    .loadAnimation(getApplicationContext(),
                                            R.anim.shake));
                        } else {
                            Intent intent2 = new Intent(
                                    getApplicationContext(),
                                    InsertPatternActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent2);
                            Pattern.this.finish();
                            Pattern.this.overridePendingTransition(
                                    R.anim.fade_in, R.anim.fade_out);
                        }

                    }
                });


                alert.create().show();

            }
        });
        lockPatternView = findViewById(R.id.lock_pattern_view2);
        // Haptic feedback in the view is off. Vibration is done in onPatternCellAdded instead,
        // according to the "vib" preference.
        lockPatternView.setTactileFeedbackEnabled(false);
        lockPatternView.setOnPatternListener(mPatternViewListener);
        // The same "vib" setting also decides stealth mode: with vibration off, the view is put
        // into stealth mode.
        if (!pref.getBoolean("vib", true)) {
            lockPatternView.setInStealthMode(true);
        }
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Immersive sticky full screen hides the status and navigation bars. The listener below
        // re-applies these flags whenever the system reports that full screen was cleared, and
        // onWindowFocusChanged applies them again whenever the window regains focus.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                });
    }

    private final LockPatternView.OnPatternListener mPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Starting a new pattern resets the Wrong display mode left by the previous attempt.
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Only a completed pattern is checked. Cell-by-cell events are used just for feedback.
            doCreatePattern(pattern);

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {


        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern, MotionEvent ev) {

            // Feedback is given per added cell. Sound is off by default and vibration on by
            // default, and both preferences are read again for every cell.
            if (pref.getBoolean("sound", false))

                soundPool.play(soundSP, 1, 1, 0, 0, 1);
            if (pref.getBoolean("vib", true))
                vib.vibrate(10);
        }

    };

    public void doCreatePattern(List<LockPatternView.Cell> pattern) {
        // Patterns shorter than four cells are rejected without hashing. For example, a three-cell
        // swipe shows the Wrong state and leaves the drawn cells in place.
        if (pattern.size() < 4) {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            return;
        }
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        lastPattern = new ArrayList<LockPatternView.Cell>();
        lastPattern.addAll(pattern);


        // The stored value is compared as a string with the hash of the copied cells.
        if (LockPatternUtils.patternToSha1(lastPattern).equals(
                pref.getString("pass", "1"))) {
            lockPatternView.clearPattern();
            // The listener's list is cleared too, after lastPattern has taken its copy.
            pattern.clear();
            Intent intent1 = new Intent(getApplicationContext(),
                    MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);

            Pattern.this.finish();
            this.overridePendingTransition(R.anim.fade_in,
                    R.anim.fade_out);
        } else {
            iconView.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.shake));

            // A failed attempt is cleared at once, so the next swipe starts from an empty grid.
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            lockPatternView.clearPattern();
            pattern.clear();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The full-screen flags are re-applied on every focus gain, such as after the recovery
        // dialog closes.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT
                && hasFocus) {

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Releases the SoundPool created in onCreate, along with the sound loaded into it.
        soundPool.release();
        super.onDestroy();
    }

}
