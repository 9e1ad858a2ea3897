/*
 * Launches the app as AppLauncher does and checks its first screen: NavigationActivity with two
 * tabs and a grid of 42 layouts. Each layout's outline colour is read from SegmentView's private
 * field and marks whether that layout is gated.
 */
package com.garnevan.acapella;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.GridView;

import com.garnevan.acapella.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTabsAndGatedLayouts() throws Exception {
        Activity activity = AppLauncher.launch();
        assertEquals(NavigationActivity.class, activity.getClass());

        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals(activity.getString(R.string.select_a_layout), bar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.video_list), bar.getTabAt(1).getText());

        GridView grid = activity.findViewById(R.id.layout_gv);
        assertEquals(42, grid.getAdapter().getCount());
        Field color = app.ui.SegmentView.class.getDeclaredField("color");
        color.setAccessible(true);
        for (int i = 0; i < 42; i++) {
            int position = i + 1;
            // Positions are 1-based: 1 to 14, plus the exceptions 18 and 24, stay white and the
            // rest are highlighted. For example, i = 17 gives position 18, which is white, and i =
            // 14 gives 15, which is highlighted.
            boolean gated = position >= 15 && position != 18 && position != 24;
            assertEquals("layout " + position, gated ? AppConfig.highlightColor : android.graphics.Color.WHITE,
                    color.getInt(grid.getAdapter().getView(i, null, grid)));
        }
    }
}
