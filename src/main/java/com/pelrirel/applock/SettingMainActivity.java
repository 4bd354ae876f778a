/*
 * Builds a settings screen as a fragment that reads and writes the private "MyPreferences" store,
 * the same file that SharedPreference keeps the locked list in. onCreateView inflates the layout
 * and gets one editor for every listener. It wires each switch to a boolean key that is committed
 * on every toggle, and wires the radio group to the integer LockType, where 1 means pattern and
 * any other value means PIN. Taps on the lock-type text and on the sq text open the pattern, PIN
 * or Emailsave screens. onResume reads LockType again, so the radio choice matches whatever those
 * screens stored.
 */
package com.pelrirel.applock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.pelrirel.applock.lo.view.InsertPatternActivity;
import com.pelrirel.applock.lo.view.SetPinActivitySample;

public class SettingMainActivity extends Fragment {
    /**
     * These views are found in onCreateView and used again in onResume, so onResume depends on the
     * view having been created first.
     */
    private TextView locktype;
    private SharedPreferences sharedPreferences;
    private RadioButton pin, pattern;
    private RadioGroup rg;
    /**
     * Created once in onCreateView and shared by all listeners; each listener calls commit, which
     * writes synchronously before returning.
     */
    private SharedPreferences.Editor editor;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the rating
        // item does not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);

        // The inflater passed in is replaced by the host activity's inflater before the rating
        // menu is inflated.
        menuinflater = this.getActivity().getMenuInflater();
        menuinflater.inflate(R.menu.menu_rate, menu);
        MenuItem rate = menu.findItem(R.id.rate);
        rate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Without a store app nothing opens.
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                }
                // Returning false leaves the click unconsumed, so the menu item's normal handling
                // can still run afterwards.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the same file name as SharedPreference, so these settings and the locked list share
        // one preferences file.
        sharedPreferences = getActivity().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        SwitchCompat fp = view.findViewById(R.id.fp);
        // The switch is hidden below API 23, when there is no fingerprint service or hardware, or
        // when no fingerprint is enrolled. Its checked state and listener are still set further
        // down even while it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                fp.setVisibility(View.GONE);
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                fp.setVisibility(View.GONE);
            }
        } else {
            fp.setVisibility(View.GONE);
        }
        locktype = view.findViewById(R.id.locktype);
        pin = view.findViewById(R.id.second);
        pattern = view.findViewById(R.id.first);
        rg = view.findViewById(R.id.rg);

        rg.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Pattern is stored at once. PIN is stored only if a "pin" string already
                        // exists; otherwise LockType stays unchanged and the pin setup screen
                        // opens. For example, with LockType 1 and no pin, tapping PIN opens setup.
                        // Leaving setup without saving keeps 1, so onResume checks pattern again.
                        if (checkedId == R.id.first) {
                            editor.putInt("LockType", 1);
                            editor.commit();
                            locktype.setText(getString(R.string.changepatt));
                        } else {
                            String pinex = sharedPreferences.getString(
                                    "pin", null);
                            if (pinex == null) {
                                Intent intent = new Intent(getActivity(),
                                        SetPinActivitySample.class);
                                startActivity(intent);
                                getActivity()
                                        .overridePendingTransition(
                                                R.anim.fade_in,
                                                R.anim.fade_out);
                            } else {
                                editor.putInt("LockType", 0);
                                editor.commit();
                                locktype.setText(getString(R.string.changepin));
                            }
                        }
                    }
                });
        locktype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default of 6 stands for "nothing stored". Only 1 opens the pattern screen;
                // every other value, including the default, opens the pin screen.
                int locktyp = sharedPreferences.getInt("LockType", 6);
                Intent intent;
                if (locktyp == 1) {
                    intent = new Intent(getActivity(),
                            InsertPatternActivity.class);
                } else {
                    intent = new Intent(getActivity(),
                            SetPinActivitySample.class);
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
            }
        });
        TextView sq = view.findViewById(R.id.sq);
        sq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Emailsave.class));
                getActivity().overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
            }
        });
        // When a key is absent the defaults differ by switch: fp, vib, autolock, unistall and rt
        // start on, while sound and screenlock start off.
        SwitchCompat vibr = view.findViewById(R.id.checkBox1);
        boolean b = sharedPreferences.getBoolean("vib", true);
        vibr.setChecked(b);
        vibr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("vib", true);
                } else {
                    editor.putBoolean("vib", false);
                }
                editor.commit();
            }
        });
        fp.setChecked(sharedPreferences.getBoolean("fp", true));
        fp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("fp", true);
                } else {
                    editor.putBoolean("fp", false);
                }
                editor.commit();
            }
        });
        // This second switch reads and writes the same "vib" key as checkBox1. Toggling one switch
        // does not change the other's visible state until the view is built again.
        vibr = view.findViewById(R.id.vib);
        b = sharedPreferences.getBoolean("vib", true);
        vibr.setChecked(b);
        vibr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("vib", true);
                } else {
                    editor.putBoolean("vib", false);
                }
                editor.commit();
            }
        });
        SwitchCompat sound = view.findViewById(R.id.sound);
        sound.setChecked(sharedPreferences.getBoolean("sound", false));
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("sound", true);
                } else {
                    editor.putBoolean("sound", false);
                }
                editor.commit();
            }
        });
        SwitchCompat autolock = view.findViewById(R.id.autolock);
        autolock.setChecked(sharedPreferences.getBoolean("autolock", true));
        autolock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("autolock", true);
                } else {
                    editor.putBoolean("autolock", false);
                }
                editor.commit();
            }
        });
        SwitchCompat uninstall = view.findViewById(R.id.unistall);
        uninstall.setChecked(sharedPreferences.getBoolean("unistall", true));
        uninstall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("unistall", true);
                } else {
                    editor.putBoolean("unistall", false);
                }
                editor.commit();
            }
        });
        SwitchCompat screenLock = view.findViewById(R.id.ld);
        screenLock.setChecked(sharedPreferences.getBoolean("screenlock", false));
        screenLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("screenlock", true);
                } else {
                    editor.putBoolean("screenlock", false);
                }
                editor.commit();
            }
        });
        SwitchCompat rt = view.findViewById(R.id.rt);
        rt.setChecked(sharedPreferences.getBoolean("rt", true));
        rt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("rt", true);
                } else {
                    editor.putBoolean("rt", false);
                }
                editor.commit();
            }
        });
        // This runs after the group listener is attached, so checking a button here fires it. On a
        // first visit with no LockType and no pin, the PIN branch opens the pin setup screen. If a
        // pin exists, it writes LockType 0. Choosing pattern writes 1 again.
        if (sharedPreferences.getInt("LockType", 6) == 1) {
            pattern.setChecked(true);
            locktype.setText(getString(R.string.changepatt));
        } else {
            pin.setChecked(true);
            locktype.setText(getString(R.string.changepin));
        }

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Checking a button that is already checked does not fire the group listener. So returning
        // to an unchanged screen writes nothing, while a LockType changed elsewhere re-selects the
        // button and updates the label.
        if (sharedPreferences.getInt("LockType", 6) == 1) {
            pattern.setChecked(true);
            locktype.setText(getString(R.string.changepatt));
        } else {
            pin.setChecked(true);
            locktype.setText(getString(R.string.changepin));
        }
    }

}
