/*
 * Prints the screen of the app's launcher activity to standard output as an indented tree.
 * launch() gets the launch intent from the package manager and builds that activity with the same
 * intent. start() prints the activity class, the action bar title and its tabs, then hands the
 * content view to describe(). describe() recurses through view groups and expands adapter views by
 * asking their adapters for new item views.
 */
package com.garnevan.acapella;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Starts the app under Robolectric as Android does: the launcher activity that the manifest names
 * is resolved and launched, then what its screen shows is printed. Run it with the README's start
 * command; the test suite leaves it out (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Launches the activity that the manifest declares as MAIN / LAUNCHER. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity that the manifest marks with the MAIN action and LAUNCHER category
        // in this app's own package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the screen is laid out as after a
        // real launch.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        StringBuilder out = new StringBuilder("Started " + activity.getClass().getName() + "\n");
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            out.append("Action bar: ").append(activity.getTitle()).append("\n");
            for (int i = 0; i < bar.getTabCount(); i++) {
                out.append("  tab ").append(i + 1).append(": ").append(bar.getTabAt(i).getText())
                        .append(i == bar.getSelectedNavigationIndex() ? " (selected)" : "").append("\n");
            }
        }
        // android.R.id.content holds only the activity's own layout, which leaves the window decor
        // out of the tree.
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), 0, out);
        System.out.println(out);
    }

    private static void describe(View view, int depth, StringBuilder out) throws Exception {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // A view with an id shows its resource entry name; an id with no resource entry
                // falls back to the number.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        out.append("\n");
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Adapter views are listed through their adapter rather than their children, so items
            // that are not laid out still appear.
            out.append("  ".repeat(depth + 1)).append(list.getAdapter().getCount()).append(" items:\n");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a new view, which is inspected but
                // never added to the screen.
                View item = list.getAdapter().getView(i, null, list);
                out.append("  ".repeat(depth + 2)).append(i + 1).append(": ").append(item.getClass().getSimpleName());
                // getDeclaredField looks only at the item's own class, so a field declared in a
                // superclass is not found and its detail is left out.
                Field color = findField(item.getClass(), "color");
                Field segments = findField(item.getClass(), "segments");
                if (segments != null) {
                    out.append(", ").append(((Object[]) segments.get(item)).length).append(" regions");
                }
                if (color != null) {
                    // The mask drops the alpha byte, so an opaque red 0xFFFF0000 prints as
                    // "outline #FF0000".
                    out.append(String.format(", outline #%06X", 0xFFFFFF & color.getInt(item)));
                }
                out.append("\n");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
