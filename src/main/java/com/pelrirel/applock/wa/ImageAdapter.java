/*
 * Supplies the cells of a wallpaper picker grid. Position 0 shows either a user image, decoded
 * from a Base64 string in the "bgg" preference, or an add icon when none is stored; every other
 * position shows a bundled drawable from a fixed list. The constructor decodes the stored image
 * and registers the adapter for preference changes, so a new "bgg" value refreshes the bytes and
 * redraws the grid. getView reuses recycled cells through a Holder tag and sizes each cell to a
 * third of the screen. It also marks the cell whose position equals the "bg" preference (default
 * 1) with a selection icon.
 */
package com.pelrirel.applock.wa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.R;

public class ImageAdapter extends BaseAdapter implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Cell size in pixels, fixed in the constructor from the display metrics at creation time.
	 */
	private int thumbWidth, thumbHeight;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Index 0 is the placeholder for the custom-image slot, so positions line up with this array;
     * its 15 entries give getCount its 15 cells.
     */
    private Integer[] mThumbIds = {R.drawable.ic_add_circle_24dp,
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
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    /**
     * Stays null while no custom image is stored, which makes position 0 show the add icon
     * instead.
     */
    private byte[] imageByteArray = null;
    
    // Constructor
    public ImageAdapter(Context c)
    {
    	context = c;
 		pref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
 		pref.registerOnSharedPreferenceChangeListener(this);
 		editor = pref.edit();
 		// The empty default means a missing key leaves imageByteArray null, the same as a cleared
 		// one.
 		String imageStr = pref.getString("bgg", "");
 		if(!imageStr.isEmpty() && imageStr != ""){
 			imageByteArray = Base64.decode(imageStr, Base64.DEFAULT);
 		}
    // thumbnails take a third of the screen in each direction
    thumbHeight = context.getResources().getDisplayMetrics().heightPixels/3;
    // For example, a 1080x1920 screen gives 360x640 cells.
    thumbWidth = context.getResources().getDisplayMetrics().widthPixels/3;
    }
    
    void loadImage(final ImageView iv, int pos)
    {
    	// The position 0 branch is posted to the main looper, so the runnable reads imageByteArray
    	// when it runs and picks up a value changed after posting. CENTER_INSIDE keeps the add
    	// icon at its own size, while FIT_XY stretches photos and gradients to fill the cell.
    	if(pos == 0){
    		try {
    			new Handler(Looper.getMainLooper()).post(new Runnable()
    					{
    						@Override
    						public void run()
    						{
    							if (imageByteArray == null) {
									Glide.with(context).load(R.drawable.ic_add_circle_24dp).into(iv);
									iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								} else {
									Glide.with(context).load(imageByteArray).into(iv);
									iv.setScaleType(ImageView.ScaleType.FIT_XY);
								}
    						}});}
    						catch(Exception ee){}
    	}
    	else{
    		Glide.with(context).load(mThumbIds[pos]).into(iv);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
    	}
    }

    

    @Override
    public int getCount() {
        return mThumbIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mThumbIds[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Holder mHolder;
        if(convertView == null){
			mHolder = new Holder();
			convertView = mInflater.inflate(R.layout.model, null);
			mHolder.imageView = convertView.findViewById(R.id.wiv);
			mHolder.cardView = convertView.findViewById(R.id.wcv);
			mHolder.selectedIcon = convertView.findViewById(R.id.wimageView2);
			mHolder.frameLayout = convertView.findViewById(R.id.wfm);
			// Only new cells are sized here; recycled views keep the size they were given when
			// first inflated.
			mHolder.frameLayout.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbHeight));
			convertView.setTag(mHolder);
		}else{
			mHolder = (Holder) convertView.getTag();
		}
		loadImage(mHolder.imageView, position);
		// With no "bg" stored, position 1, the first gradient, shows as selected.
		if(position == pref.getInt("bg", 1)){
			mHolder.selectedIcon.setVisibility(View.VISIBLE);
		}else{
			mHolder.selectedIcon.setVisibility(View.INVISIBLE);
		}
		loadImage(mHolder.imageView, position);
		return convertView;
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only "bgg" changes are handled here. A change to "bg" is redrawn only when the caller
		// notifies the adapter, as the activity does after a click. An empty string clears the
		// image back to the add icon.
		if(key.equals("bgg"))
		{
			String imageStr = pref.getString("bgg", "");
			imageByteArray = imageStr.isEmpty() ? null : Base64.decode(imageStr, Base64.DEFAULT);
			notifyDataSetChanged();
		}
	}
}
