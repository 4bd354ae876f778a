/*
 * Lists launchable apps other than this app and the current home launcher, with a search box in
 * the options menu that narrows the list by label. onCreateView sets up the RecyclerView and
 * starts LoadData. Its onPreExecute builds list and searchApps and attaches the adapter to list,
 * doInBackground queries and sorts launcher activities into searchApps, and onPostExecute copies
 * them into list. searchApps keeps the full result while list holds what the adapter shows, so
 * filter rebuilds list from searchApps on each query change. The ProgressDialog made in
 * onCreateView is shown for the load and dismissed at its end.
 */
package com.pelrirel.applock.ad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrirel.applock.R;
import com.pelrirel.applock.util.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AllAppFragment extends Fragment{
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The rows the adapter displays. filter and onPostExecute clear and refill this same instance
     * rather than replacing it, because the adapter holds a reference to it.
     */
    private List<AppInfo> list;
    /**
     * Full, unfiltered result of the last load, and the source that filter copies from.
     */
    private List<AppInfo> searchApps;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the search item
        // would not appear.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menusearch,menu);
        MenuItem searchitem=menu.findItem(R.id.menu_search);
        // The cast requires the menu item's action view to be the appcompat SearchView.
        SearchView searchView=  (SearchView)searchitem.getActionView();
        searchView.setFocusable(false);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setOnQueryTextListener(new  SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String str) {
                // Filtering runs on every keystroke, while submit adds nothing. Returning false
                // leaves the default handling to the SearchView.
                filter(str);
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

        });

    }
    public void filter(String charText) {
        // Matching is a case-insensitive substring test on the app label. For example, the query
        // "Ca" becomes "ca", which keeps "Camera" and "Calendar" but drops "Clock". An empty query
        // restores every loaded app.
        charText = charText.toLowerCase(Locale.getDefault());
        this.list.clear();
        if (charText.length() == 0) {
            this.list.addAll(this.searchApps);
        } else {
            for (AppInfo app : this.searchApps) {
                if (app.getAppName().toLowerCase().contains(charText.toLowerCase())) {
                    this.list.add(app);
                    this.mAdapter.notifyDataSetChanged();
                }
            }
        }
        // This final notify also covers the empty-query path and the case where nothing matched,
        // which would otherwise leave the old rows on screen.
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_all_apps, container,false);
        progressDialog=new ProgressDialog(getActivity());

        mRecyclerView=rootView.findViewById(R.id.recyclerViewAppLockList);
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager=new LinearLayoutManager(getActivity());
        // AsyncTask.execute runs onPreExecute synchronously on this thread, so the adapter is
        // attached before this method returns.
        new LoadData().execute();

        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    /**
     * Loads the app list. The callbacks run in order onPreExecute, doInBackground, onPostExecute,
     * and only doInBackground runs on a worker thread.
     */
    public class LoadData extends AsyncTask<Void,Void,Void>
    {
        /** The activity as it was at the start, so the load still ends after the user leaves. */
        private Activity activity;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            activity = getActivity();
            progressDialog.show();
            // Both lists are created on the UI thread so the adapter receives the same instance
            // that onPostExecute fills.
            list = new ArrayList<AppInfo>();
            searchApps = new ArrayList<AppInfo>();
            mAdapter=new ApplicationListAdapter(list,getActivity());
            mRecyclerView.setAdapter(mAdapter);

        }
        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread. Rows are collected in searchApps here; the attached list
            // gets them in onPostExecute.
            final PackageManager packageManager = activity.getPackageManager();

            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            // Returns one entry per launcher activity. Apps without a launcher entry are not
            // listed, and an app with several launcher activities appears once for each.
            List<ResolveInfo> allApps = activity.getPackageManager().queryIntentActivities(i, 0);

            // Sorts by visible label using String.compareTo, which is case-sensitive. For example,
            // "Zebra" sorts before "apple" because uppercase letters come first. Labels are loaded
            // again on every comparison.
            Collections.sort(allApps, new Comparator<ResolveInfo>() {
                public int compare(ResolveInfo appOne, ResolveInfo appTwo) {
                    return appOne.loadLabel(packageManager).toString().compareTo(appTwo.loadLabel(packageManager).toString());
                }

            });
            // Looping through all the application one by one
            for (ResolveInfo ri : allApps) {
                // This app itself is skipped, so it never appears in its own list.
                if (ri.activityInfo.applicationInfo.packageName
                        .equals(activity.getPackageName())) {
                    continue;
                }
                // The current home launcher is also left out. The lookup is repeated for each app.
                if (!ri.activityInfo.applicationInfo.packageName.equals(getCurrentLauncherPackageName(activity))) {
                    AppInfo app = new AppInfo();
                    app.setAppName(ri.activityInfo.loadLabel(activity.getPackageManager()).toString());
                    app.setPackageName(ri.activityInfo.packageName);
                    // The icon is the application's rather than the activity's. It is loaded here
                    // in the background, so binding only hands the drawable to Glide.
                    app.setAppIcon(ri.activityInfo.applicationInfo.loadIcon(packageManager));
                    searchApps.add(app);

                }
            }
            return null;
        }
        /**
         * Resolves the default handler for the home intent. When nothing resolves, or it resolves
         * to the "android" package, an empty string is returned instead of a package name.
         */
        public String getCurrentLauncherPackageName(Context context) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName.equals("android")) {
                return "";
            }

            return resolveInfo.activityInfo.packageName;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // A single notify after all rows have been added, on the main thread.
            list.clear();
            list.addAll(searchApps);
            mAdapter.notifyDataSetChanged();
            // The dialog is gone with an activity that the user has left.
            if (!activity.isDestroyed() && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

}
