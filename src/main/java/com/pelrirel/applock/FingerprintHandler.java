package com.pelrirel.applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint unlock for the lock overlays (PinLockView, PatternLockView). new FingerprintHandler()
 * makes and checks the key; the long constructor listens for a finger on one overlay, and a
 * recognised finger does what the overlay's right PIN does.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "App lock";

    private Context context;
    private String packageName;
    private SharedPreferences prefs;
    private WindowManager windowManager;
    private RelativeLayout rootLayout;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler() {
    }

    public FingerprintHandler(Context context, String packageName, SharedPreferences prefs,
                              WindowManager windowManager, RelativeLayout rootLayout) {
        this.context = context;
        this.packageName = packageName;
        this.prefs = prefs;
        this.windowManager = windowManager;
        this.rootLayout = rootLayout;
    }

    /**
     * Makes a new AES key named KEY_NAME in the device keystore, replacing an older one.
     */
    public void generateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Readies an AES/CBC cipher with the key; false when the key is missing or no longer valid
     * (for example after the fingerprints changed), in which case fingerprint unlock stays off.
     */
    public boolean cipherInit() {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (key == null) {
                return false;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Stops listening for a finger.
     */
    public void removeFingerPrint() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    /**
     * As the overlay's right PIN: the package stays unlocked ("screen" false), the overlay goes
     * away, and for this app itself the main screen opens.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (packageName.equals(context.getPackageName())) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(packageName + "screen", false);
        ed.commit();
        try {
            if (windowManager != null) {
                windowManager.removeView(rootLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
