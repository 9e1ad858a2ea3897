/*
 * Runs the app's main screen: a two-page pager, with the layout picker first and the video list
 * second, kept in step with action-bar tabs. Choosing a tab moves the pager, and swiping a page
 * selects the matching tab. onCreate starts watching purchases, records the first installed
 * version code, and stores the screen size in the shared AppConfig. It then builds the pager and
 * tabs, and reopens EditVideoActivity when a stored project is still in progress. Each value from
 * the billing source's premiumPurchased stream goes through onPurchased, which updates
 * AppConfig.highlightDisabled, the upgrade menu item and the layout list.
 */
package com.garnevan.acapella.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnevan.acapella.R;
import com.garnevan.acapella.billing.BillingDataSource;

import app.ui.AppConfig;
import app.ui.ProjectStore;

import app.layoutpicker.LayoutSelectFragment;
import app.layoutpicker.VideoFragment;

import logging.AppLog;

import support.PreferenceWrapper;
import support.ValueHolder;

import util.StorageUtil;

/**
 * As the tab listener, this activity turns each tab selection into a pager move by tab position.
 */
public class NavigationActivity extends FragmentActivity implements ActionBar.TabListener {
    private ViewPager viewPager;

    private final String ffmpegName = "ffmpeg";

    private PreferenceWrapper settingsStore;

    private SharedPreferences prefs;

    private BillingDataSource billingDataSource;

    final ValueHolder<Integer> pageEvents = new ValueHolder<>();

    /**
     * Serves exactly two pages and returns the shared instances from each fragment's getInstance,
     * so the pager does not build fresh fragments itself; any position other than 0 falls through
     * to the video list.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The tab loop in onCreate reads this count, so adding a page here also needs matching
            // cases in getPageTitle and getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.select_a_layout);
                case 1:
                    return getString(R.string.video_list);
                default:
                    return "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LayoutSelectFragment.getInstance();
                case 1:
                default:
                    return VideoFragment.getInstance();

            }
        }
    }

    private SectionsPagerAdapter pagerAdapter;
    /**
     * Stays null until onCreateOptionsMenu has run, which is why setUpgradeVisible checks it
     * before use.
     */
    private MenuItem upgradeMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        settingsStore = new PreferenceWrapper(this, PreferenceManager.getDefaultSharedPreferences(this));

        billingDataSource = BillingDataSource.getInstance(getApplication(),
                AppConfig.upgradeKeys, null,
                null);
        // Must follow the billingDataSource assignment; the observer is registered with this
        // activity as its lifecycle owner.
        observePurchases();
        recordInstalledVersion();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        StorageUtil.prepareStorage();

        // screenAspectRatio is widthPixels / heightPixels. For example, 1080x1920 gives
        // 1080 / 1920 = 0.5625. The float cast keeps integer division from truncating it to 0.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppConfig.screenHeight = metrics.heightPixels;
        AppConfig.screenWidth = metrics.widthPixels;
        // AppConfig fields are static, so code that runs after this point reads the size measured
        // here.
        AppConfig.screenAspectRatio = (((float) AppConfig.screenWidth) / AppConfig.screenHeight);

        setContentView(R.layout.activity_navigation);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // getActionBar is dereferenced without a check, so the activity's theme must supply a
        // framework action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Together with onTabSelected this keeps the pager and tabs in step in both directions: a
        // swipe selects the tab at the same index.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab is added per page in page order, so a tab's position equals its page index,
        // which onTabSelected relies on.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        ProjectStore projectStore = new ProjectStore(this);

        // Reset a stored project that has no segments
        ProjectStore.ProjectData projectData = projectStore.getProject();
        // Status -1 means no project is in progress; PlayVideoActivity also sets it when the user
        // finishes. For example, a stored project whose segments are null is reset here and the
        // editor is not opened.
        if (projectData == null || projectData.segments == null)
            projectStore.setProjectStatus(-1);

        // Any other status, such as the 1 that PlayVideoActivity writes when the user chooses
        // edit, reopens the editor on top of this screen.
        if (projectStore.getProjectStatus() != -1) {
            startActivity(new Intent(this, EditVideoActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        upgradeMenuItem = menu.findItem(R.id.action_upgrade);
        // After a purchase, highlightDisabled is true and the upgrade entry is hidden.
        upgradeMenuItem.setVisible(!AppConfig.highlightDisabled);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sends a prefilled feedback email through a chooser; if no app can take it, a toast is
        // shown instead. Returning true marks the item as handled.
        if (id == R.id.action_contact) {
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent
                    .putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { "feedback@mail.example" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Feedback");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Hello Team!" + "\n\n");
            try {
                startActivity(Intent
                        .createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(NavigationActivity.this,
                        "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_upgrade) {
            // No return here, so after opening the dialog this branch falls through to the
            // superclass call.
            showUpgradeDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        billingDataSource.resume();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction trans) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction trans) {
        // Works because tab positions match page indexes one to one.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction trans) {
    }

    /**
     * Runs for each value that premiumPurchased emits. It writes true to the was-premium
     * preference whichever value arrives, copies the value into highlightDisabled, and then
     * refreshes the visible state.
     */
    private void onPurchased(Boolean isPurchased) {
        settingsStore.edit().putBoolean(getString(R.string.prefs_was_premium_user), true).commit();
        AppConfig.highlightDisabled = isPurchased;
        AppLog.debug("Purchase successfully !!!");
        refreshPremiumState();
    }

    /**
     * Writes the current versionCode only when no value is stored (the -1 default), so the stored
     * value keeps the first version seen. For example, a first launch on code 12 stores 12, and a
     * later update to 13 leaves it at 12. If the package lookup fails, nothing is stored and the
     * next launch tries again.
     */
    private void recordInstalledVersion() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int installedCode = prefs.getInt(getString(R.string.prefs_installed_version_code), -1);
        if (installedCode == -1) {
            try {
                int currentCode = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode;

                prefs.edit().putInt(getString(R.string.prefs_installed_version_code), currentCode).commit();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the upgrade item when highlightDisabled is set and asks the shared layout fragment
     * instance to rebuild its list.
     */
    private void refreshPremiumState() {
        setUpgradeVisible(!AppConfig.highlightDisabled);
        LayoutSelectFragment.getInstance().refreshAdapter();
    }

    /**
     * Both buttons log BUY_PREMIUM with buy_now set to true or false. Only the positive button
     * starts the billing flow, for the product id "upgrade_all".
     */
    private class UpgradeDialog extends AlertDialog.Builder {

        public UpgradeDialog(Context context) {
            super(context, android.R.style.Theme_DeviceDefault_Dialog);
            setTitle(R.string.upgrade_title);
            setIcon(R.drawable.ic_gift);
            setMessage(R.string.upgrade_msg);
            setPositiveButton(R.string.upgrade_donate, this::onBuyClicked);
            setNegativeButton(R.string.later, this::onLaterClicked);
        }

        private void onBuyClicked(DialogInterface dialog, int w) {
            Bundle params = new Bundle();
            params.putBoolean("buy_now", true);
            FirebaseAnalytics.getInstance(NavigationActivity.this).
                    logEvent("BUY_PREMIUM", params);
            billingDataSource.launchBillingFlow(NavigationActivity.this,
                    "upgrade_all");
        }

        private void onLaterClicked(DialogInterface dialog, int w) {
            Bundle params = new Bundle();
            params.putBoolean("buy_now", false);
            FirebaseAnalytics.getInstance(NavigationActivity.this).
                    logEvent("BUY_PREMIUM", params);
        }
    }

    void observePurchases() {
        billingDataSource.premiumPurchased.observe(this, isPurchased -> this.onPurchased(isPurchased));
    }

    public void showUpgradeDialog() {
        // Builds a new dialog on each call, so calling it twice stacks two dialogs.
        new UpgradeDialog(this).create().show();
    }

    public void setUpgradeVisible(boolean visible) {
        if (upgradeMenuItem != null)
            upgradeMenuItem.setVisible(visible);
    }
}
