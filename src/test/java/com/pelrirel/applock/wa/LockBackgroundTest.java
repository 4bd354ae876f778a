/*
 * Covers the lock-screen background picker: tapping a colour slot, or picking a gallery picture
 * and cropping it in CropActivity, then checking that the preferences and the pattern screen
 * reflect the choice. The "bg" preference holds the chosen slot and "bgg" holds the cropped
 * picture as Base64 text. The crop frame lives in static Edge coordinates that CropImageView
 * moves, so the tests read the frame straight from Edge. Pictures are real PNG files written to a
 * temporary folder.
 */
package com.pelrirel.applock.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;


import com.pelrirel.applock.R;
import com.pelrirel.applock.lo.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LockBackgroundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SharedPreferences pref = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens WallpapeActivity and waits for LoadAdapterTask to give the grid its adapter. */
    private GridView openGrid(WallpapeActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.grid);
        // Polls up to 250 times with a 20 ms sleep, about five seconds, and idles the main looper
        // each round so that a result posted from another thread can arrive. The grid is returned
        // even if no adapter came.
        for (int i = 0; i < 250 && grid.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return grid;
    }

    private float screenRatio() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources()
                .getDisplayMetrics();
        // Width over height: the shape the crop frame has to keep.
        return (float) dm.widthPixels / dm.heightPixels;
    }

    private Uri pictureUri() throws Exception {
        File file = tmp.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void colourTapIsStoredAndShownOnPatternScreen() throws Exception {
        WallpapeActivity activity = Robolectric.buildActivity(WallpapeActivity.class).setup().get();
        GridView grid = openGrid(activity);
        // Item 3 is a colour slot, and its position is stored as "bg"; the default of 1 makes the
        // assert fail if nothing was written.
        grid.performItemClick(null, 3, 0);
        assertEquals(3, pref.getInt("bg", 1));

        // A pattern screen built afterwards shows the stored background, and slot 3 maps to
        // gradient_three.
        Pattern lock = Robolectric.buildActivity(Pattern.class).setup().get();
        ImageView background = lock.findViewById(R.id.bg_layout);
        assertEquals(R.drawable.gradient_three,
                shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickedPictureIsCroppedToScreenShapeAndStored() throws Exception {
        WallpapeActivity activity = Robolectric.buildActivity(WallpapeActivity.class).setup().get();
        // Slot 0 with no stored picture opens the gallery.
        openGrid(activity).performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // Hands the picked file back as a successful pick result; the picker answers by starting
        // CropActivity with an intent that carries the picture.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureUri()));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());

        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup()
                .get();
        // Lets the crop screen finish loading the picture before saving.
        idle();
        cropActivity.findViewById(R.id.crop_save).performClick();
        assertTrue(cropActivity.isFinishing());
        // Slot 0 is the picture slot, the one whose tap opened the gallery.
        assertEquals(0, pref.getInt("bg", 1));
        byte[] stored = Base64.decode(pref.getString("bgg", ""), Base64.DEFAULT);
        Bitmap saved = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The frame is the tallest of the screen's shape that fits the 300x200 picture.
        assertEquals(200, saved.getHeight(), 1);
        // For example, a screen ratio of 0.5 gives a 100 by 200 frame: the full 200-pixel height,
        // with a width half of it.
        assertEquals(screenRatio(), (float) saved.getWidth() / saved.getHeight(), 0.02f);
    }

    @Test
    public void draggingLeftEdgeResizesFrameAtScreenRatio() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                CropActivity.class).putExtra("imageUri", pictureUri().toString());
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        idle();
        CropImageView view = activity.findViewById(R.id.crop_view);
        // Edge holds the frame's position statically, so the frame set up when the picture loaded
        // is read before dragging.
        float left = Edge.LEFT.getCoordinate();
        float width = Edge.getWidth();
        float middleY = (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2f;

        // Touching the left edge at its vertical middle grabs that edge alone; the drag then moves
        // it 30 pixels to the right.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, middleY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + 30,
                middleY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + 30,
                middleY, 0));

        assertEquals(left + 30, Edge.LEFT.getCoordinate(), 0.5f);
        assertEquals(width - 30, Edge.getWidth(), 0.5f);
        // The width shrinks by exactly 30 while width over height still equals the screen ratio,
        // so the frame's height changes along with it.
        assertEquals(screenRatio(), Edge.getWidth() / Edge.getHeight(), 0.001f);
    }
}
