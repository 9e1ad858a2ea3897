/*
 * Robolectric tests for the launcher activity. Each test starts it through `start()`, which first
 * clears static singletons and the highlight flag so nothing carries over from an earlier activity
 * or test. Tapping a grid cell drives one of three paths: the video length dialog, then the
 * permission request, then the editor intent; or the upgrade dialog for gated choices; or nothing.
 * A purchase delivered through the billing singleton lifts the gating. Other tests cover the tabs,
 * the menu items, restoring an unfinished project and the stored install version.
 */
package com.garnevan.acapella.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.garnevan.acapella.R;
import com.garnevan.acapella.billing.BillingDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.clip.ClipRegion;
import app.layoutpicker.LayoutSelectFragment;
import app.layoutpicker.VideoFragment;
import app.ui.AppConfig;
import app.ui.ProjectStore;
import app.ui.SegmentView;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /**
     * Static fields outlive a single activity, so they are cleared after every test. `start()`
     * also clears them, so a second activity built within one test gets fresh singletons as well.
     */
    @After
    public void reset() throws Exception {
        AppConfig.highlightDisabled = false;
        // Reflection sets the static field named `instance` on each class to null, so the next
        // activity builds that object again.
        for (Class<?> c : new Class<?>[]{LayoutSelectFragment.class, VideoFragment.class, BillingDataSource.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * `setup()` runs the full launch lifecycle. Idling the main looper afterwards lets posted
     * work, such as a restored project's editor launch, run before the test asserts anything.
     */
    private NavigationActivity start() throws Exception {
        reset();
        NavigationActivity a = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Layout numbers are 1-based, so layout 15 taps grid position 14. The returned dialog is
     * simply the latest one shown, which may be an older dialog if this tap showed none.
     */
    private static AlertDialog tap(NavigationActivity a, int layout) {
        GridView grid = a.findViewById(R.id.layout_gv);
        grid.performItemClick(null, layout - 1, layout - 1);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /**
     * Consumes the next started activity. Layout 2 must produce two stacked panes: the first at y
     * 0, the second at y 0.5 with height 0.5. The clip length is checked in milliseconds.
     */
    private static void assertEditor(NavigationActivity a, int ms) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), i.getComponent().getClassName());
        ArrayList<ClipRegion> panes = i.getParcelableArrayListExtra("pane array");
        assertEquals(2, panes.size());
        assertEquals(0f, panes.get(0).y, 0);
        assertEquals(0.5f, panes.get(1).y, 0);
        assertEquals(0.5f, panes.get(1).height, 0);
        assertEquals(ms, i.getIntExtra("video length", 0));
    }

    /** The system's permission screen answers the request. */
    private static void answer(NavigationActivity a, int... results) {
        // The permission request goes out as a started activity. Answering it with the names and
        // results extras plays the part of the permission screen. A result of 0 is granted and -1
        // is denied; passing no results stands for an interrupted request.
        Intent request = shadowOf(a).getNextStartedActivity();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    private static View cell15(GridView grid) {
        // `getChildAt` counts only visible children, so the first visible position is subtracted
        // to reach adapter position 14. With 10 items scrolled off, for example, the cell is child
        // 4.
        return grid.getChildAt(14 - grid.getFirstVisiblePosition());
    }

    /**
     * Returns the newest message logged under the tag. If nothing was logged under it, the
     * indexing throws.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Selecting a tab moves the pager, and moving the pager selects the tab. `AppConfig` receives
     * the display size; at 1080×1920 the ratio would be 0.5625.
     */
    @Test
    public void tabsFollowPagerAndScreenSizeIsStored() throws Exception {
        NavigationActivity a = start();
        ActionBar bar = a.getActionBar();
        ViewPager pager = a.findViewById(R.id.pager);
        bar.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());

        DisplayMetrics m = a.getResources().getDisplayMetrics();
        assertEquals(m.widthPixels, AppConfig.screenWidth);
        assertEquals(m.heightPixels, AppConfig.screenHeight);
        assertEquals((float) m.widthPixels / m.heightPixels, AppConfig.screenAspectRatio, 1e-6);
    }

    @Test
    public void freeLayoutAsksLengthThenOpensEditor() throws Exception {
        NavigationActivity a = start();
        // All three permissions are granted up front, so no request comes between the length
        // choice and the editor.
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA);
        AlertDialog d = tap(a, 2);
        assertEquals(a.getString(R.string.select_video_length), title(d));
        String[] lengths = a.getResources().getStringArray(R.array.arr_video_length);
        assertEquals(AppConfig.durationOptions.length, lengths.length);
        for (int j = 0; j < lengths.length; j++) {
            assertEquals(lengths[j], shadowOf(d).getItems()[j].toString());
        }
        // Length item 1 maps to 15000 ms, the value checked in the editor intent.
        shadowOf(d).clickOnItem(1);
        idle();
        assertEditor(a, 15000);
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialToasts() throws Exception {
        NavigationActivity a = start();
        // Only `CAMERA` is granted, so exactly the two missing permissions are requested, in that
        // order. Granting both with length item 3 opens a 60000 ms editor.
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        shadowOf(tap(a, 2)).clickOnItem(3);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(a, 0, 0);
        assertEditor(a, 60000);

        shadowOf(tap(a, 2)).clickOnItem(0);
        // One denial out of two is enough for the toast and keeps the editor closed.
        answer(a, 0, -1);
        assertEquals(a.getString(R.string.permission_deny_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // an interrupted request answers with no results
        shadowOf(tap(a, 2)).clickOnItem(0);
        answer(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void gatedLayoutOrLengthShowsUpgradeAndItsButtonsLog() throws Exception {
        NavigationActivity a = start();
        // Layout 15 is gated. The positive button logs `buy_now=true` and starts the billing flow,
        // whose log line begins with a response code. The highlight stays enabled because nothing
        // was bought.
        AlertDialog d = tap(a, 15);
        assertEquals(a.getString(R.string.upgrade_title), title(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("BUY_PREMIUM Bundle[{buy_now=true}]", lastLog("FirebaseAnalytics"));
        assertTrue(lastLog("Acapella").startsWith("Billing flow: 3"));
        assertFalse(AppConfig.highlightDisabled);

        // On the free layout 2, length item 4 is gated too. The negative button logs
        // `buy_now=false` and no editor opens.
        shadowOf(tap(a, 2)).clickOnItem(4);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.upgrade_title), title(d));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("BUY_PREMIUM Bundle[{buy_now=false}]", lastLog("FirebaseAnalytics"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void purchaseUngatesRedrawsAndHidesUpgrade() throws Exception {
        NavigationActivity a = start();
        Field item = NavigationActivity.class.getDeclaredField("upgradeMenuItem");
        item.setAccessible(true);
        assertTrue(((MenuItem) item.get(a)).isVisible());
        GridView grid = a.findViewById(R.id.layout_gv);
        // Selecting position 14 scrolls cell 15 into the laid-out children so its `SegmentView`
        // can be read.
        grid.setSelection(14);
        idle();
        Field color = app.ui.SegmentView.class.getDeclaredField("color");
        color.setAccessible(true);
        assertEquals(AppConfig.highlightColor, color.getInt(cell15(grid)));
        // A purchase arrives through the billing singleton's purchases listener with response code
        // 0. The test then expects the highlight to be disabled, the upgrade item hidden, cell 15
        // redrawn white, and layout 15 to lead to the length dialog.
        BillingDataSource.getInstance(null, null, null, null).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), List.of(new Purchase(
                        "{\"productId\":\"upgrade_all\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":false}", "")));
        idle();
        assertTrue(AppConfig.highlightDisabled);
        assertFalse(((MenuItem) item.get(a)).isVisible());
        assertEquals(android.graphics.Color.WHITE, color.getInt(cell15(grid)));
        assertEquals(a.getString(R.string.select_video_length), title(tap(a, 15)));
    }

    /**
     * A 40×40 view with a 4 px red stroke over a full-size region. The pixel at x=1 lies inside
     * the left outline stroke, so it must be red.
     */
    @Test
    public void segmentViewDrawsOutlinesWithoutBackground() {
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(new SegmentView(frame.getContext(), 40, 40, Color.RED, 4f, new ClipRegion[]{new ClipRegion(0, 0, 1, 1)}));
        frame.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 40, 40);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(1, 20));
    }

    @Test
    public void contactMailsOrToastsAndUpgradeItemShowsDialog() throws Exception {
        NavigationActivity a = start();
        // Contact wraps an `ACTION_SEND` in a chooser.
        shadowOf(a).clickMenuItem(R.id.action_contact);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // With `checkActivities(true)`, starting an intent that nothing resolves fails, which is
        // what makes the no-client toast appear.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a).clickMenuItem(R.id.action_contact);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_upgrade);
        assertEquals(a.getString(R.string.upgrade_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void unfinishedProjectReopensEditorButOneWithoutSegmentsIsReset() throws Exception {
        // A project saved with one segment and status 1 makes `start()` reopen the editor. Saving
        // one with null segments instead means the editor is not reopened and the status drops to
        // -1.
        ProjectStore store = new ProjectStore(RuntimeEnvironment.getApplication());
        store.saveProject(new ProjectStore.ProjectData(List.of(new ClipRegion(0, 0, 1, 1)), 0, "t", null, 6000, 1));
        store.setProjectStatus(1);
        NavigationActivity a = start();
        assertEquals(EditVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        store.saveProject(new ProjectStore.ProjectData(null, 0, "t", null, 6000, 1));
        a = start();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(-1, store.getProjectStatus());
    }

    @Test
    public void installedVersionIsWrittenOnce() throws Exception {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = "prefs_installed_version_code";
        // The first start stores version code 1 when the key is absent. After the value is changed
        // to 0, a later start leaves it alone.
        start();
        assertEquals(1, p.getInt(key, -1));
        p.edit().putInt(key, 0).commit();
        start();
        assertEquals(0, p.getInt(key, -1));
    }
}
