/*
 * Binds each AppInfo to a row with its label, icon and a lock toggle image, and records lock
 * choices through SharedPreference. The list passed in is held by reference, so the owner can
 * refill it and call notifyDataSetChanged to update the rows. Lock state is not cached:
 * checkLockedItem reads the stored locked-package list on every bind and every tap, so the image
 * follows the stored state.
 */
package com.pelrirel.applock.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrirel.applock.R;
import com.pelrirel.applock.SharedPreference;
import com.pelrirel.applock.util.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list, so the initial empty list is
     * discarded.
     */
    private List<AppInfo> installedApps=new ArrayList<AppInfo>();
    private SharedPreference sharedPreference=new SharedPreference();
    private Context context;
    public ApplicationListAdapter(List<AppInfo> apps,Context context)
    {
        this.installedApps=apps;
        this.context=context;

    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView applicationName;
        public LinearLayout cardView;
        public ImageView icon,switchView;

        public ViewHolder(View v)
        {
            super(v);
            applicationName=v.findViewById(R.id.app_name_tv);
            cardView =v.findViewById(R.id.lv);
            icon=v.findViewById(R.id.app_icon_iv);
            switchView =v.findViewById(R.id.chk);

        }
    }

    /**
     * Scans the stored locked packages for an exact match. A null stored list counts as nothing
     * locked.
     */
    public boolean checkLockedItem(String packageName){
        boolean locked=false;
        ArrayList<String> lockeditems = sharedPreference.getLocked(context);
        if (lockeditems != null) {
            for(String value:lockeditems)
            {
                if(value.equals(packageName))
                {
                    locked=true;
                    break;
                }
            }
        }
        return locked;
    }
    @Override
    public ApplicationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ApplicationListAdapter.ViewHolder holder, int position)
    {
        final AppInfo appInfo=installedApps.get(position);
        holder.applicationName.setText(appInfo.getAppName());
        // A recycled holder still carries listeners from its previous item, so they are dropped
        // before the new ones are set for this appInfo.
        holder.switchView.setOnClickListener(null);
        holder.cardView.setOnClickListener(null);
        // The image shows the stored state at bind time.
        if (checkLockedItem(appInfo.getPackageName())){
            holder.switchView.setImageResource(R.drawable.locked);
        }
        else{
            holder.switchView.setImageResource(R.drawable.unlocked);
        }
        Glide
                .with(context)
                .load(appInfo.getAppIcon())
                .into(holder.icon);

        // On each tap the stored state is read again, rather than the image, and then both the
        // image and the stored entry are flipped. Each tap also spins the icon one full turn over
        // 500 ms.
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkLockedItem(appInfo.getPackageName())){
                    holder.switchView.setImageResource(R.drawable.locked);
                    holder.switchView.animate().rotationBy(360f).setDuration(500).start();
                    sharedPreference.addLocked(context, appInfo.getPackageName());
                }
                else{
                    holder.switchView.setImageResource(R.drawable.unlocked);
                    holder.switchView.animate().rotationBy(360f).setDuration(500).start();
                    sharedPreference.removeLocked(context, appInfo.getPackageName());
                }
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row is routed to the toggle, so both go through one code
                // path.
                holder.switchView.performClick();
            }
        });

    }
    @Override
    public int getItemCount() {
        return installedApps.size();
    }
}
