/*
 * Shows a full-screen PIN pad in front of a locked app. It reads the locked package from the
 * launching intent, or from the "pk" preference, to show that app's icon, and it draws the
 * background and key shapes chosen in shared preferences. Once the typed digits reach the stored
 * PIN's length they are compared with the "pin" preference: a match opens MainActivity, and a miss
 * shakes the icon and locks the pad until LockKeyPadOperation clears it about a second later. The
 * click listeners and that task share userEntered, keyPadLockedFlag and pinBoxArray. A forgot-PIN
 * dialog checks an answer against the "Q" preference and opens SetPinActivitySample, while back
 * and exit go to the home screen.
 */
package com.pelrirel.applock.lo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.pelrirel.applock.MainActivity;
import com.pelrirel.applock.R;
import com.pelrirel.applock.lo.view.SetPinActivitySample;
import com.pelrirel.applock.util.StatusBarUtil;

public class Pin extends AppCompatActivity {

	private static final String KEY_NAME = "App lock";

	/**
	 * Caps how many digits the pad holds. The index userEntered.length() - 1 stays inside the
	 * four-dot pinBoxArray only while this is 4.
	 */
	private final int PIN_LENGTH = 4;

	/**
	 * Set after a wrong PIN so that digit and delete taps are ignored. Only
	 * LockKeyPadOperation.onPostExecute clears it.
	 */
	private boolean keyPadLockedFlag = false;
	/**
	 * Digits typed so far, starting empty in onCreate; its length equals the number of filled
	 * dots.
	 */
	private String userEntered;

	private ImageView pinBox0;
	private ImageView pinBox1;
	private ImageView pinBox2;
	private ImageView pinBox3;
	/**
	 * The dots in order, so index n is filled when digit n+1 is typed.
	 */
	private ImageView[] pinBoxArray;
	private SharedPreferences pref;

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

	private int currentApiVersion;

	private ImageView appIconView;
	private SoundPool soundPool;
	private int soundSP;
	private Vibrator vib;

	/**
	 * Key shapes indexed by the "PinType" preference, which defaults to 0, the first entry; its
	 * valid values are 0 to 11.
	 */
	protected Integer[] buttonBackgrounds = { R.drawable.trans,
			R.drawable.circle_white_alpha, R.drawable.rectangle,
			R.drawable.triangle, R.drawable.hexa, R.drawable.pin5,
			R.drawable.pin6, R.drawable.pin7, R.drawable.pin8, R.drawable.pin9,
			R.drawable.pin10, R.drawable.pin11 };

	/**
	 * Package whose icon is shown: the "pkgname" extra, or the "pk" preference when that extra is
	 * absent.
	 */
	private String lockedPackage = null;
	private Drawable icon = null;

	/**
	 * Starts the home screen in a new task, then finishes this activity with a fade.
	 */
	void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		// goHome has already finished the activity before the default back handling runs.
		goHome();
		super.onBackPressed();
	}

	/**
	 * Binds views and listeners. It must run after setContentView and after pref and icon are set,
	 * because it reads them directly.
	 */
	void init() {
		ImageView bgImage = findViewById(R.id.bg_layout);
		appIconView = findViewById(R.id.imageView1);
		try {
			// icon is null when the package was not found; the catch keeps a failure here from
			// stopping setup.
			appIconView.setImageDrawable(icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A "bg" value of 0 selects a custom image stored as text in "bgg"; any other value
		// indexes appbg, with 1 as the default.
		if (pref.getInt("bg", 1) == 0) {
			// custom background stored as a Base64-encoded image
			try {
				byte[] bs = Base64.decode(pref.getString("bgg", ""), Base64.DEFAULT);
				Glide.with(getApplicationContext())
						.load(BitmapFactory.decodeByteArray(bs, 0, bs.length))
						.thumbnail().into(bgImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			
			Integer[] appbg;
			appbg = new Integer[] { R.drawable.trans, R.drawable.gradient_one,
					R.drawable.gradient_two, R.drawable.gradient_three,
					R.drawable.gradient_four, R.drawable.gradient_five,
					R.drawable.gradient_six, R.drawable.gradient_seven,
					R.drawable.gradient_eight, R.drawable.gradient_nine,
					R.drawable.gradient_ten, R.drawable.gradient_eleven,
					R.drawable.gradient_twelwe, R.drawable.gradient_thretin,
					R.drawable.gradient_fifteen };
			// For example, a stored 3 gives gradient_three. Index 0 is never used here because 0
			// takes the custom branch, so valid values are 1 to 14.
			bgImage.setImageResource(appbg[pref.getInt("bg", 1)]);
		}
		FrameLayout buttonDeleteBack = findViewById(R.id.buttonDeleteBack);

		buttonDeleteBack
				.setOnClickListener(new FrameLayout.OnClickListener() {

					@Override
					public void onClick(View vw) {
						if (pref.getBoolean("sound", false))
							soundPool.play(soundSP, 1f, 1f, 0, 0, 1f);
						if (pref.getBoolean("vib", true))
							vib.vibrate(10);
						vw.startAnimation(AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.anim_larger));
						if (!keyPadLockedFlag) { // only if screen unlocked
							// Removes the last digit and clears its dot: with "123" typed,
							// userEntered becomes "12" and pinBoxArray[2], the dot that digit
							// filled, is emptied.
							if (userEntered.length() > 0) {
								userEntered = userEntered.substring(0,
										userEntered.length() - 1);
								pinBoxArray[userEntered.length()]
										.setImageResource(R.drawable.empty_dot);
							}
						}

					}
				});

		pinBox0 = findViewById(R.id.pinBox0);
		pinBox1 = findViewById(R.id.pinBox1);
		pinBox2 = findViewById(R.id.pinBox2);
		pinBox3 = findViewById(R.id.pinBox3);
		pinBoxArray = new ImageView[] { pinBox0, pinBox1, pinBox2, pinBox3 };
		FrameLayout.OnClickListener buttonClickListener = new FrameLayout.OnClickListener() {
			@Override
			public void onClick(View vw) {

				if (pref.getBoolean("sound", false))
					soundPool.play(soundSP, 1f, 1f, 0, 0, 1f);
				if (pref.getBoolean("vib", true))
					vib.vibrate(10);
				if (!keyPadLockedFlag) { // only if screen unlocked
					vw.startAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.anim_larger));
					// While fewer than PIN_LENGTH digits are held, the tapped key's digit is
					// appended and the dot at its position is filled.
					if (userEntered.length() < PIN_LENGTH) {
						userEntered = userEntered + digitOf(vw);
						pinBoxArray[userEntered.length() - 1]
								.setImageResource(R.drawable.filled_dot);
						// The check runs once the count equals the stored PIN's length, which is 4
						// for the default "0000". For example, typing 1, 2, 3, 4 against a stored
						// "1234" opens MainActivity on the fourth tap.
						if (userEntered.length() == pref.getString("pin", "0000").length()) {
							if (userEntered.equals(pref.getString("pin", "0000"))) {
								Intent i = new Intent(getApplicationContext(),
										MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								finish();
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
							} else {
								appIconView.startAnimation(AnimationUtils
										.loadAnimation(Pin.this, R.anim.shake));
								// Input stays blocked while the task waits and then clears the
								// entry.
								keyPadLockedFlag = true; // disable key pad
								new LockKeyPadOperation().execute("");
							}
						}
					} else { // PIN already full: start a new entry
						// Reached when four digits are already held and the pad is unlocked; all
						// dots are cleared and this tap starts a fresh one-digit entry.
						pinBoxArray[0].setImageResource(R.drawable.empty_dot);
						pinBoxArray[1].setImageResource(R.drawable.empty_dot);
						pinBoxArray[2].setImageResource(R.drawable.empty_dot);
						pinBoxArray[3].setImageResource(R.drawable.empty_dot);
						userEntered = "";
						userEntered = userEntered + digitOf(vw);
						Log.v("PinView", "User entered " + userEntered.length() + " digit(s)");
						pinBoxArray[userEntered.length() - 1]
								.setImageResource(R.drawable.filled_dot);
					}

				}

			}
		};

		button0 = findViewById(R.id.button0);
		button0.setOnClickListener(buttonClickListener);

		button1 = findViewById(R.id.button1);
		button1.setOnClickListener(buttonClickListener);

		button2 = findViewById(R.id.button2);
		button2.setOnClickListener(buttonClickListener);

		button3 = findViewById(R.id.button3);
		button3.setOnClickListener(buttonClickListener);

		button4 = findViewById(R.id.button4);
		button4.setOnClickListener(buttonClickListener);

		button5 = findViewById(R.id.button5);
		button5.setOnClickListener(buttonClickListener);

		button6 = findViewById(R.id.button6);
		button6.setOnClickListener(buttonClickListener);

		button7 = findViewById(R.id.button7);
		button7.setOnClickListener(buttonClickListener);

		button8 = findViewById(R.id.button8);
		button8.setOnClickListener(buttonClickListener);

		button9 = findViewById(R.id.button9);
		button9.setOnClickListener(buttonClickListener);
		
		FrameLayout buttonExit = findViewById(R.id.buttonExit);
		buttonExit.setOnClickListener(new FrameLayout.OnClickListener() {
			@Override
			public void onClick(View vw) {
				if (pref.getBoolean("sound", false))
					soundPool.play(soundSP, 1f, 1f, 0, 0, 1f);
				if (pref.getBoolean("vib", true))
					vib.vibrate(10);
				vw.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.anim_larger));
				goHome();
			}
		});

		// All twelve keys take the same shape from "PinType".
		button0.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button1.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button2.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button3.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button4.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button5.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button6.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button7.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button8.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		button9.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		buttonDeleteBack.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
		buttonExit.setBackgroundResource(buttonBackgrounds[pref.getInt(
				"PinType", 0)]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before init, which reads it for the background, the key shape and the stored PIN.
		pref = getApplication().getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		userEntered = "";
		StatusBarUtil.setTransparent(Pin.this);
		
		setContentView(R.layout.pin);
		
		lockedPackage = getIntent().getStringExtra("pkgname");
		if (lockedPackage == null)
			lockedPackage = pref.getString("pk", "");
		try {
			// Falls back to a null icon when the package manager cannot find lockedPackage.
			icon = getPackageManager().getApplicationIcon(lockedPackage);
		} catch (PackageManager.NameNotFoundException e1) {
			icon = null;
			e1.printStackTrace();
		}

		init();
		
		// Created after init. The listeners use soundPool, soundSP and vib only when tapped, which
		// is after onCreate returns.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundSP = soundPool.load(getApplicationContext(), R.raw.a, 1);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		ImageView forget = findViewById(R.id.forget);
		forget.setVisibility(View.VISIBLE);
		forget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Pin.this);
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.forgetpass, null);
				builder.setView(v);
				final EditText text = v.findViewById(R.id.editText2);
				Button button = v.findViewById(R.id.button1);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Empty answers are refused before any comparison with the stored "Q"
						// answer; a wrong answer shakes the field and keeps the dialog open.
						String answer = text.getText().toString();
						if (answer.isEmpty()
								|| !answer.equals(pref.getString("Q", "").toString())) {
							text.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(), R.anim.shake));
						} else {
							Intent i = new Intent(getApplicationContext(),
									SetPinActivitySample.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							finish();
							overridePendingTransition(R.anim.fade_in,
									R.anim.fade_out);
						}
					}
				});
				builder.create().show();
			}
		});

		currentApiVersion = Build.VERSION.SDK_INT;

		// Immersive sticky flags hide the status and navigation bars while the layout still spans
		// the whole screen.
		final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
		final View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// When the system drops fullscreen, for example after a swipe shows the
						// bars, the same flags are applied again so the bars hide.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							decorView.setSystemUiVisibility(flags);
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		// Frees the sound loaded in onCreate.
		soundPool.release();
		super.onDestroy();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Applies the same flags again each time the window regains focus, on API 19 and up.
		if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

	}

	/**
	 * Maps a key's view id to its digit; a view other than the ten digit keys yields null.
	 */
	String digitOf(View nextCharPressed) {
		if (nextCharPressed.getId() == R.id.button0) {
			return "0";
		} else if (nextCharPressed.getId() == R.id.button1) {
			return "1";
		} else if (nextCharPressed.getId() == R.id.button2) {
			return "2";
		} else if (nextCharPressed.getId() == R.id.button3) {
			return "3";
		} else if (nextCharPressed.getId() == R.id.button4) {
			return "4";
		} else if (nextCharPressed.getId() == R.id.button5) {
			return "5";
		} else if (nextCharPressed.getId() == R.id.button6) {
			return "6";
		} else if (nextCharPressed.getId() == R.id.button7) {
			return "7";
		} else if (nextCharPressed.getId() == R.id.button8) {
			return "8";
		} else if (nextCharPressed.getId() == R.id.button9) {
			return "9";
		} else
			return null;
	}

	/**
	 * Waits about one second off the main thread. It then, on the main thread, empties all four
	 * dots, resets userEntered and reopens the pad.
	 */
	private class LockKeyPadOperation extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		public String doInBackground(String... params) {
			// Two sleeps of 500 ms, 1000 ms in total; an interrupt only cuts the current sleep
			// short.
			for (int i = 0; i < 2; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			return "Executed";
		}

		@Override
		public void onPostExecute(String result) {
			pinBoxArray[0].setImageResource(R.drawable.empty_dot);
			pinBoxArray[1].setImageResource(R.drawable.empty_dot);
			pinBoxArray[2].setImageResource(R.drawable.empty_dot);
			pinBoxArray[3].setImageResource(R.drawable.empty_dot);
			userEntered = "";
			keyPadLockedFlag = false;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
}
