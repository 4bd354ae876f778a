/*
 * Lets the user crop a picture to the screen's shape and stores it as the lock background.
 * onCreate reads the screen size and sets the crop frame's aspect ratio. It then loads the picture
 * named by the "imageUri" extra, downsampled by loadBitmap, or closes with a toast when it cannot
 * be loaded. The save button runs save, which scales the crop down to the screen width if needed.
 * save then writes it as JPEG into the same "MyPreferences" store and finishes.
 */
package com.pelrirel.applock.wa;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrirel.applock.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture picked in WallpapeActivity (string extra "imageUri") to the screen's shape and
 * stores it as the lock background: Base64 under "bgg", with "bg" set to 0.
 */
public class CropActivity extends AppCompatActivity
{
    private CropImageView cropView;
    /**
     * Read once in onCreate; save uses it as the widest stored image.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        cropView = findViewById(R.id.crop_view);
        // Example: a 1080x1920 screen gives 0.5625, so the frame keeps a portrait screen shape.
        cropView.setAspectRatio((float) dm.widthPixels / dm.heightPixels);

        Bitmap bitmap = null;
        String uri = getIntent().getStringExtra("imageUri");
        if (uri != null)
        {
            // The longer screen side is the lower bound loadBitmap keeps both decoded sides at or
            // above.
            bitmap = loadBitmap(Uri.parse(uri), Math.max(dm.widthPixels, dm.heightPixels));
        }
        if (bitmap == null)
        {
            Toast.makeText(this, R.string.crop_load_failed, Toast.LENGTH_SHORT).show();
            // A missing extra and an unreadable picture both end here, before the save button is
            // wired up.
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);

        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    /**
     * Decodes the picture, halved as long as both sides stay at least maxSide, so a large photo
     * does not fill the memory. Returns null when it cannot be read.
     */
    private Bitmap loadBitmap(Uri uri, int maxSide)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the picture's size into outWidth and outHeight, without
            // decoding pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example with maxSide 1920: 8000x6000 halves once to 4000x3000, but 2000x1500 would
            // be too small, so inSampleSize stays 2. A 4000x3000 picture stays at 1.
            while (options.outWidth / (options.inSampleSize * 2) >= maxSide
                    && options.outHeight / (options.inSampleSize * 2) >= maxSide)
            {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        }
        catch (IOException | SecurityException e)
        {
            // Read or permission failures return null, which onCreate reports with the toast.
            return null;
        }
    }

    /**
     * Stores the part under the frame, no wider than the screen, as JPEG.
     */
    private void save()
    {
        Bitmap cropped = cropView.getCroppedImage();
        // Example: a 1500x2667 crop on a 1080px-wide screen becomes 1080 by round(2667 * 1080 /
        // 1500) = 1920, keeping its shape.
        if (cropped.getWidth() > screenWidth)
        {
            cropped = Bitmap.createScaledBitmap(cropped, screenWidth, Math.round((float)
                    cropped.getHeight() * screenWidth / cropped.getWidth()), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 keeps the Base64 string stored in preferences smaller than a lossless
        // format would.
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new background is stored before the activity
        // finishes.
        pref.edit()
                .putString("bgg", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT))
                .putInt("bg", 0)
                .commit();
        finish();
    }
}
