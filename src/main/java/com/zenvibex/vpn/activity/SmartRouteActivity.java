/*
 * Turns smart proxying on or off and lists installed apps in two tabs, most used and all apps,
 * with per-app selections that settings.saveAllowApps stores on pause. onCreate sets up the pager
 * and shows a progress dialog. A background thread then loads and sorts every installed app's
 * label and posts the lists to updateAppLists on the UI thread. updateAppLists wires the enable
 * check box and the overlay that covers the lists while the feature is off. Any selection change
 * refreshes both tab adapters through the handler.
 */
package com.zenvibex.vpn.activity;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import adapters.AppListAdapter;
import base.BaseActivity;
import app.config.AppEntry;
import app.config.AppPrefs;
import util.AllowedAppsDefaults;

import us.brarolio.speedvpn.R;

public class SmartRouteActivity extends BaseActivity {
    private AppPrefs settings;

    private TabLayout tabLayout;
    private ViewPager pager;
    private AppPagerAdapter pagerAdapter;

    private View listOverlay;
    private CheckBox smartProxyCheck;
    private ProgressDialog progressDialog;
    /**
     * Used to defer adapter refreshes until the current selection event has finished.
     */
    private Handler handler = new Handler();

    /**
     * Runs once on the UI thread after loading. The check box and overlay start from
     * isSmartProxyEnable, and the overlay is visible exactly when the feature is off.
     */
    private void updateAppLists(List<AppEntry> mostUsedApps, List<AppEntry> allApps) {
        // enable check
        if (settings.isSmartProxyEnable()) {
            smartProxyCheck.setChecked(true);
            listOverlay.setVisibility(View.GONE);
        } else {
            smartProxyCheck.setChecked(false);
            listOverlay.setVisibility(View.VISIBLE);
        }

        smartProxyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    settings.setSmartProxyEnable(true);
                    listOverlay.setVisibility(View.GONE);
                } else {
                    settings.setSmartProxyEnable(false);
                    listOverlay.setVisibility(View.VISIBLE);
                }
            }
        });

        if (progressDialog != null) {
            // The field is not cleared here, so onDestroy dismisses this dialog a second time.
            progressDialog.dismiss();
        }

        // A tab whose fragment has no view yet has a null adapter, and its list is not stored.
        pagerAdapter.setAllApps(allApps);
        pagerAdapter.setMostUsedApps(mostUsedApps);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_route);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        settings = AppPrefs.getInstance(this);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        pager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new AppPagerAdapter(
                getSupportFragmentManager(),
                new AppListAdapter.OnSelectionChangeListener() {
                    @Override
                    public void onSelectionChanged() {
                        // Posting lets the refresh run after the adapter that raised the change
                        // finishes its own work.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.refreshAdapters();
                            }
                        });
                    }
                }
        );
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        listOverlay = findViewById(R.id.list_overlay);
        smartProxyCheck = (CheckBox) findViewById(R.id.smart_proxy_check);

        progressDialog = ProgressDialog.show(this,
                getString(R.string.loading), getString(R.string.loading), true);

        // loadLabel is called for every installed package, which can be slow, so the loading runs
        // off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                final List<AppEntry> allApps = new ArrayList<>();
                final List<AppEntry> mostUsedApps = new ArrayList<>();

                Set<String> defaultApps = AllowedAppsDefaults.getDefaultApps();

                for (ApplicationInfo applicationInfo : packages) {
                    String appName = applicationInfo.loadLabel(packageManager).toString();
                    AppEntry entry = new AppEntry();
                    entry.appInfo = applicationInfo;
                    entry.label = appName;

                    allApps.add(entry);
                    // Most-used entries are the same AppEntry objects as in allApps, so a change
                    // made in one tab shows in the other after refreshAdapters.
                    if (defaultApps.contains(applicationInfo.packageName)) {
                        mostUsedApps.add(entry);
                    }
                }

                // Sorting relies on AppEntry's own natural ordering.
                Collections.sort(allApps);
                Collections.sort(mostUsedApps);

                // The lists are handed back to the UI thread because updateAppLists touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAppLists(mostUsedApps, allApps);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Allowed apps are persisted every time the screen is left, not only when it is destroyed.
        settings.saveAllowApps();
    }

    /**
     * Position 0 is most used and any other position is all apps. The count is fixed at 2, and
     * both fragments are created once and reused. After a recreation the fragment manager hands
     * back the restored fragments instead, and those are the ones kept.
     */
    public class AppPagerAdapter extends FragmentPagerAdapter {
        private AppListFragment allAppsFragment = new AppListFragment();
        private AppListFragment mostUsedFragment;

        public AppPagerAdapter(FragmentManager fm, AppListAdapter.OnSelectionChangeListener listener) {
            super(fm);
            allAppsFragment.setListener(listener);
            mostUsedFragment = new AppListFragment();
            mostUsedFragment.setListener(listener);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return mostUsedFragment;
            } else {
                return allAppsFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a restored fragment or the one from getItem. It is given the
            // constructor's listener, which both original fragments hold, and then replaces the
            // matching field so later setApps and refresh calls reach it.
            AppListFragment fragment = (AppListFragment) super.instantiateItem(container, position);
            fragment.setListener(allAppsFragment.listener);
            if (position == 0) {
                mostUsedFragment = fragment;
            } else {
                allAppsFragment = fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?
                    getString(R.string.most_used) :
                    getString(R.string.all_app);
        }

        @Override
        public int getCount() {
            return 2;
        }

        public void setAllApps(List<AppEntry> apps) {
            allAppsFragment.setApps(apps);
        }

        public void setMostUsedApps(List<AppEntry> apps) {
            mostUsedFragment.setApps(apps);
        }

        /**
         * Assumes both fragments have built their views, because adapter is null until
         * onCreateView runs.
         */
        public void refreshAdapters() {
            allAppsFragment.adapter.notifyDataSetChanged();
            mostUsedFragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The listener is handed to the adapter in onCreateView, or at once when the view already
     * exists.
     */
    public static class AppListFragment extends Fragment {
        private AppListAdapter adapter;
        private AppListAdapter.OnSelectionChangeListener listener;

        public void setListener(AppListAdapter.OnSelectionChangeListener listener) {
            this.listener = listener;
            if (adapter != null) {
                adapter.setListener(listener);
            }
        }

        public void setApps(List<AppEntry> apps) {
            // Ignored until onCreateView has created the adapter.
            if (adapter != null) {
                adapter.setApps(apps);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.smart_route_app_fragment, container, false);

            ListView listView = (ListView) view.findViewById(R.id.list_app);
            // Each view creation starts a fresh adapter with an empty list; the apps arrive later
            // through setApps.
            adapter = new AppListAdapter(getActivity(), new ArrayList<AppEntry>());
            adapter.setListener(listener);

            listView.setAdapter(adapter);

            return view;
        }
    }
}
