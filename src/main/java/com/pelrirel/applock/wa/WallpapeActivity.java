/*
 * Shows the wallpaper grid and saves the tapped cell as the "bg" preference. For the first cell
 * with no stored custom image, or for the gallery menu item, it checks storage read permission and
 * then opens the system image picker. Before Android 13 that permission may first have to be
 * requested. A picked image's URI is handed to CropActivity. The adapter is built in an AsyncTask
 * and attached to the grid in onPostExecute, and onResume refreshes it so changes made on other
 * screens show when the user returns.
 */
package com.pelrirel.applock.wa;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrirel.applock.AdAdmob;
import com.pelrirel.applock.R;

import java.util.ArrayList;
import java.util.List;

public class WallpapeActivity extends AppCompatActivity
{
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private GridView gv;
	private ImageAdapter adapter;
	/**
	 * Matched in onActivityResult to recognise results coming from the image picker.
	 */
	public final static int PICK_IMAGE_REQUEST=232;

 	@Override
 	protected void onCreate(Bundle savedInstanceState) 
 	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_layout);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AdAdmob banner=new AdAdmob(this);
		banner.BannerAd(findViewById(R.id.bannerAd),this);
		banner.FullscreenAd(this);
		pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		editor = pref.edit();
		getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());
		gv = findViewById(R.id.grid);
		// The grid has no adapter until this task's onPostExecute runs on the main thread.
		new LoadAdapterTask().execute();
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, 
			int pos, long l){
				String imageStr = pref.getString("bgg", "");
				// Any position above 0 is a bundled gradient and is always selectable. Position 0
				// is selectable only when "bgg" holds an image; otherwise tapping it starts
				// picking one. For example, tapping cell 3 stores bg=3 and the selection icon
				// moves there.
				if(pos > 0 || (!imageStr.isEmpty() && imageStr != ""))
				{
					editor.putInt("bg", pos);
					// commit writes synchronously before the redraw, so getView reads the new "bg"
					// value.
					editor.commit();
					adapter.notifyDataSetChanged();
				}else{
                    // From Android 13 onward checkPermission returns true, so the picker opens
                    // without any request.
                    if (!checkPermission()) {
                        checkAndRequestPermissions();
                    } else {
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media
                                    .EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                }
 			}
		});		
	}
    /**
     * Requests only the permissions not yet granted, here just READ_EXTERNAL_STORAGE, with request
     * code 1. It does nothing on Android 13 and later, or when the permission is already held.
     */
    public void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        List<String> permissionsNeeded = new ArrayList<>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(perm);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[0]),
                    1);
        }
    }
    public boolean checkPermission() {
        // The runtime check is skipped on Android 13 and later; older versions need
        // READ_EXTERNAL_STORAGE granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ? false : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("On","1");
        if(requestCode == PICK_IMAGE_REQUEST){
            Log.e("On","2");
            // A cancelled pick or a missing Intent ends here without changes. Otherwise the chosen
            // URI is passed as a string in the "imageUri" extra.
            if(resultCode == RESULT_OK && data != null)
            {Log.e("On","3");
                Uri imageUri = data.getData();

                Intent i=new Intent(WallpapeActivity.this,CropActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("imageUri", imageUri.toString());
                startActivity(i);
            }
        }
    }

    @Override
	public void onBackPressed() 
	{
 		finish();
  		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
 	}
 	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
 		// The toolbar home button and the back button both close the screen with the same fade
 		// transition.
 		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		case R.id.gallery:
			if (!checkPermission()) {
                checkAndRequestPermissions();
            } else {
                try {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media
                                    .EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
		default:
			return super.onOptionsItemSelected(item);
 		}
 	  }
	
	@Override
	protected void onPause()
	{
		super.onPause();
 	}
	
	@Override
	protected void onResume()
	{
		// Posting defers the refresh until after resume completes. The null check covers a resume
		// that happens before LoadAdapterTask has created the adapter.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(adapter != null)
				adapter.notifyDataSetChanged();
			}});
		super.onResume();
 	}

	/**
	 * Builds the adapter off the main thread, so the preference read and Base64 decode in its
	 * constructor do not block the UI. The grid is attached only in onPostExecute, which runs on
	 * the main thread. A refresh posted from doInBackground may run before setAdapter, so
	 * onPostExecute notifies again.
	 */
	class LoadAdapterTask extends AsyncTask<Void, Void, Void>
	 {
		@Override
		protected void onPreExecute() 
	 	{
	 		super.onPreExecute();
	 	}
	 	
	 	@Override
		public Void doInBackground(Void... params) 
	 	{
	 		adapter = new ImageAdapter(getApplicationContext());
	 		new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.notifyDataSetChanged();
				}});
			return null;
	 	}

		@Override
		public void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			gv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	 }
}
