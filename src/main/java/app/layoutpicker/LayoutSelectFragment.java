/*
 * Shows a grid of fixed split-screen layouts and opens the video editor with the one the user
 * picks. Each layout is a ClipArray of ClipRegion rectangles given as fractions of the frame.
 * onCreateView builds the list and hands it to SegmentGridAdapter. A tap logs an analytics event
 * and may divert to the upgrade dialog; otherwise it asks for a video length, stores the choice in
 * videoLength and selectedLayout, and checks three runtime permissions. openEditor then runs
 * either at once or from onRequestPermissionsResult, and it relies on those two fields having been
 * set first.
 */
package app.layoutpicker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnevan.acapella.R;
import com.garnevan.acapella.activity.EditVideoActivity;
import com.garnevan.acapella.activity.NavigationActivity;

import app.clip.ClipArray;
import app.clip.ClipRegion;
import app.ui.AppConfig;
import app.ui.SegmentGridAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayoutSelectFragment extends Fragment {
    /**
     * Request code passed with the permission request; onRequestPermissionsResult acts only on
     * answers carrying this same value.
     */
    private static final int REQUEST_PERMISSION = 1001;

    /**
     * Shared single instance kept in a static field. The first getInstance call creates it, and
     * later calls return that same object.
     */
    private static LayoutSelectFragment instance;

    private GridView gridView;
    private SegmentGridAdapter adapter;
    /**
     * Layout catalogue whose list index equals the grid position the adapter shows, so reordering
     * entries changes which layout each cell opens and which number analytics and
     * highlightPositions see.
     */
    private ArrayList<ClipArray> layouts;

    /**
     * Chosen length taken from AppConfig.durationOptions; the analytics text divides it by 1000 to
     * get seconds, so it is in milliseconds.
     */
    private int videoLength;
    /**
     * Zero-based index into layouts for the tapped cell. It is set in the length dialog and read
     * later by openEditor, possibly after the permission round trip.
     */
    private int selectedLayout;

    public static LayoutSelectFragment getInstance() {
        if (instance == null) {
            instance = new LayoutSelectFragment();
        }
        return instance;
    }

    /**
     * Replaces layouts with a fresh list of 42 entries, grouped by pane count from 1 to 9. Read as
     * left, top, width and height fractions, the regions of these layouts fit together to cover
     * the unit square, e.g. (0, 0, 1, 0.5f) is the top half. The order of regions inside each
     * array is kept all the way to the editor, so it decides which index each pane gets.
     */
    private void buildLayouts() {
        layouts = new ArrayList<>();
        //1 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1, 1)}
        ));

        //2 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1, 0.5f),
                        new ClipRegion(0, 0.5f, 1, 0.5f)}
        ));

        // Two columns: left at x 0 and right at x 0.5, each 0.5 wide and full height.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 1),
                        new ClipRegion(0.5f, 0, 0.5f, 1)}
        ));

        //3 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1),
                        new ClipRegion(1f / 3, 0, 1f / 3, 1),
                        new ClipRegion(2f / 3, 0, 1f / 3, 1)}
        ));

        // Top row split into two quarters (x 0 and 0.5, height 0.5), with index 2 spanning the
        // full-width bottom half.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0, 0.5f, 1, 0.5f)}
        ));

        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1, 0.5f),
                        new ClipRegion(0, 0.5f, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0.5f, 0.5f, 0.5f)}
        ));

        // Index 1 is the full-height right column; indices 0 and 2 are the upper and lower left
        // quarters, so array order is not top-to-bottom.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0, 0.5f, 1f),
                        new ClipRegion(0, 0.5f, 0.5f, 0.5f)}
        ));

        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 1),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0.5f, 0.5f, 0.5f)}
        ));

        //4 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0.5f, 0.5f, 0.5f),
                        new ClipRegion(0, 0.5f, 0.5f, 0.5f)}
        ));

        // Left half cut into three rows at y 0, 1/3 and 2/3, each 1/3 tall, with index 3 as the
        // full-height right half.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 2, 1f / 3),
                        new ClipRegion(0, 1f / 3, 1f / 2, 1f / 3),
                        new ClipRegion(0, 2f / 3, 1f / 2, 1f / 3),
                        new ClipRegion(1f / 2, 0, 1f / 2, 1)}
        ));

        // Mirror of the previous entry: the full-height pane is on the left, and the three stacked
        // thirds sit at x 0.5.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 2, 1),
                        new ClipRegion(1f / 2, 0, 1f / 2, 1f / 3),
                        new ClipRegion(1f / 2, 1f / 3, 1f / 2, 1f / 3),
                        new ClipRegion(1f / 2, 2f / 3, 1f / 2, 1f / 3)}
        ));

        // Full-width top half over three equal bottom cells at x 0, 1/3 and 2/3.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1, 0.5f),
                        new ClipRegion(0, 0.5f, 1f / 3, 0.5f),
                        new ClipRegion(1f / 3, 0.5f, 1f / 3, 0.5f),
                        new ClipRegion(2f / 3, 0.5f, 1f / 3, 0.5f)}
        ));

        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 0.5f),
                        new ClipRegion(1f / 3, 0, 1f / 3, 0.5f),
                        new ClipRegion(2f / 3, 0, 1f / 3, 0.5f),
                        new ClipRegion(0, 0.5f, 1, 0.5f)}
        ));

        // Rows split unevenly: the top row is 2/3 then 1/3 wide, and the bottom row is 1/3 then
        // 2/3.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 2f / 3, 0.5f),
                        new ClipRegion(2f / 3, 0, 1f / 3, 0.5f),
                        new ClipRegion(0, 0.5f, 1f / 3, 0.5f),
                        new ClipRegion(1f / 3, 0.5f, 2f / 3, 0.5f)}
        ));

        // Index 3 is the lower left quarter at y 0.25, directly under index 0; the right pane and
        // the bottom half are listed before it.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.25f),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0, 0.5f, 1, 0.5f),
                        new ClipRegion(0, 0.25f, 0.5f, 0.25f)}
        ));

        //5 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0, 0.5f, 1f / 3),
                        new ClipRegion(0.5f, 1f / 3, 0.5f, 1f / 3),
                        new ClipRegion(0.5f, 2f / 3, 0.5f, 1f / 3),
                        new ClipRegion(0, 0.5f, 0.5f, 0.5f)}
        ));

        // Left column in thirds, listed as top (0), bottom (3) and then middle (4); the right
        // column is two halves.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 1f / 3),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0.5f, 0.5f, 0.5f),
                        new ClipRegion(0, 2f / 3, 0.5f, 1f / 3),
                        new ClipRegion(0, 1f / 3, 0.5f, 1f / 3)}
        ));

        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 0.5f),
                        new ClipRegion(1f / 3, 0, 1f / 3, 0.5f),
                        new ClipRegion(2f / 3, 0, 1f / 3, 0.5f),
                        new ClipRegion(0, 0.5f, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0.5f, 0.5f, 0.5f)}
        ));

        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),
                        new ClipRegion(0.5f, 0, 0.5f, 0.5f),
                        new ClipRegion(0, 0.5f, 1f / 3, 0.5f),
                        new ClipRegion(1f / 3, 0.5f, 1f / 3, 0.5f),
                        new ClipRegion(2f / 3, 0.5f, 1f / 3, 0.5f)}
        ));

        // Tall right pane (2/3 wide) at index 1. The left column's quarters are listed top first
        // and then from the bottom up: y 0, 0.75, 0.5, 0.25.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 0.25f),
                        new ClipRegion(1f / 3, 0, 2f / 3, 1f),
                        new ClipRegion(0, 0.75f, 1f / 3, 0.25f),
                        new ClipRegion(0, 0.5f, 1f / 3, 0.25f),
                        new ClipRegion(0, 0.25f, 1f / 3, 0.25f)}
        ));

        // Large left pane 2/3 wide, with the right third cut into four quarter-height cells listed
        // top to bottom.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 2f / 3, 1f),
                        new ClipRegion(2f / 3, 0, 1f / 3, 0.25f),
                        new ClipRegion(2f / 3, 0.25f, 1f / 3, 0.25f),
                        new ClipRegion(2f / 3, 0.5f, 1f / 3, 0.25f),
                        new ClipRegion(2f / 3, 0.75f, 1f / 3, 0.25f)}
        ));
        // Four cells, each 1/4 wide, across the top third, and a full-width pane filling the lower
        // 2/3.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 3),
                        new ClipRegion(1f / 4, 0, 1f / 4, 1f / 3),
                        new ClipRegion(0.5f, 0, 1f / 4, 1f / 3),
                        new ClipRegion(0.75f, 0, 1f / 4, 1f / 3),
                        new ClipRegion(0, 1f / 3, 1f, 2f / 3)}
        ));

        // Vertical flip of the previous entry: the large pane is on top and the four narrow cells
        // sit at y 2/3.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f, 2f / 3),
                        new ClipRegion(0, 2f / 3, 0.25f, 1f / 3),
                        new ClipRegion(1f / 4, 2f / 3, 0.25f, 1f / 3),
                        new ClipRegion(0.5f, 2f / 3, 1f / 4, 1f / 3),
                        new ClipRegion(0.75f, 2f / 3, 1f / 4, 1f / 3)}
        ));

        //6 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 1f / 3),
                        new ClipRegion(0.5f, 0, 0.5f, 1f / 3),
                        new ClipRegion(1f / 2, 1f / 3, 0.5f, 1f / 3),
                        new ClipRegion(1f / 2, 2f / 3, 0.5f, 1f / 3),
                        new ClipRegion(0, 2f / 3, 0.5f, 1f / 3),
                        new ClipRegion(0, 1f / 3, 0.5f, 1f / 3)}
        ));

        // The index notes trace a loop: the top row left to right, then the bottom row right to
        // left.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 2),     //0
                        new ClipRegion(1f / 3, 0, 1f / 3, 1f / 2),    //1
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 2),    //2
                        new ClipRegion(2f / 3, 1f / 2, 1f / 3, 1f / 2),   //3
                        new ClipRegion(1f / 3, 1f / 2, 1f / 3, 1f / 2),   //4
                        new ClipRegion(0, 1f / 2, 1f / 3, 1f / 2)}
        ));

        // Large 2/3 square in the top left, with the five 1/3 cells wrapping around it clockwise
        // from the top right.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 2f / 3, 2f / 3),     //0
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 1f / 3, 1f / 3, 1f / 3),    //2
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3),   //3
                        new ClipRegion(1f / 3, 2f / 3, 1f / 3, 1f / 3),   //4
                        new ClipRegion(0, 2f / 3, 1f / 3, 1f / 3)}
        ));

        // Large 2/3 square at the top right (index 1), with the small cells running clockwise
        // around the bottom and up the left side.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 3),     //0
                        new ClipRegion(1f / 3, 0, 2f / 3, 2f / 3),    //1
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3),    //2
                        new ClipRegion(1f / 3, 2f / 3, 1f / 3, 1f / 3),   //3
                        new ClipRegion(0, 2f / 3, 1f / 3, 1f / 3),   //4
                        new ClipRegion(0, 1f / 3, 1f / 3, 1f / 3)}
        ));

        // Large 2/3 square in the bottom right (index 3), bordered by small cells along the top
        // and the left side.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 3),     //0
                        new ClipRegion(1f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //2
                        new ClipRegion(1f / 3, 1f / 3, 2f / 3, 2f / 3),   //3
                        new ClipRegion(0, 2f / 3, 1f / 3, 1f / 3),   //4
                        new ClipRegion(0, 1f / 3, 1f / 3, 1f / 3)}
        ));

        // Large 2/3 square in the bottom left, listed last, after the small cells across the top
        // and down the right side.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 3),     //0
                        new ClipRegion(1f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //2
                        new ClipRegion(2f / 3, 1f / 3, 1f / 3, 1f / 3),   //3
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3),   //4
                        new ClipRegion(0, 1f / 3, 2f / 3, 2f / 3)}
        ));

        // Top-left half-size square, a 2x2 block of quarter cells at the top right listed
        // clockwise, and a full-width bottom half.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 0.5f, 0.5f),     //0
                        new ClipRegion(1f / 2, 0, 1f / 4, 1f / 4),    //1
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 4),    //2
                        new ClipRegion(3f / 4, 1f / 4, 1f / 4, 1f / 4),   //3
                        new ClipRegion(1f / 2, 1f / 4, 1f / 4, 1f / 4),   //4
                        new ClipRegion(0, 1f / 2, 1, 1f / 2)}
        ));

        //7 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 4),     //0
                        new ClipRegion(1f / 3, 0, 2f / 3, 2f / 3),    //1
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3),    //2
                        new ClipRegion(1f / 3, 2f / 3, 1f / 3, 1f / 3),   //3
                        new ClipRegion(0, 3f / 4, 1f / 3, 1f / 4),   //4
                        new ClipRegion(0, 1f / 2, 1f / 3, 1f / 4),   //5
                        new ClipRegion(0, 1f / 4, 1f / 3, 1f / 4)}
        ));

        // Large 2/3 square in the top left. The right column holds two thirds, and the bottom
        // strip is cut into quarters listed right to left.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 2f / 3, 2f / 3),     //0
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 1f / 3, 1f / 3, 1f / 3),    //2
                        new ClipRegion(3f / 4, 2f / 3, 1f / 4, 1f / 3),   //3
                        new ClipRegion(1f / 2, 2f / 3, 1f / 4, 1f / 3),   //4
                        new ClipRegion(1f / 4, 2f / 3, 1f / 4, 1f / 3),   //5
                        new ClipRegion(0, 2f / 3, 1f / 4, 1f / 3)}
        ));

        // Outer ring of six panes listed clockwise from the top left, with the central 1/2 by 1/2
        // pane last at index 6.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 2),     //0
                        new ClipRegion(1f / 4, 0, 1f / 2, 1f / 4),    //1
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 2),    //2
                        new ClipRegion(3f / 4, 1f / 2, 1f / 4, 1f / 2),   //3
                        new ClipRegion(1f / 4, 3f / 4, 1f / 2, 1f / 4),   //4
                        new ClipRegion(0, 1f / 2, 1f / 4, 1f / 2),   //5
                        new ClipRegion(1f / 4, 1f / 4, 1f / 2, 1f / 2)} //6
        ));

        // Another ring-and-centre shape. Here the top and bottom rows are halves, the sides are
        // single 1/4-wide panes, and the centre is again last.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 2, 1f / 4),     //0
                        new ClipRegion(1f / 2, 0, 1f / 2, 1f / 4),    //1
                        new ClipRegion(3f / 4, 1f / 4, 1f / 4, 1f / 2),    //2
                        new ClipRegion(1f / 2, 3f / 4, 1f / 2, 1f / 4),   //3
                        new ClipRegion(0, 3f / 4, 1f / 2, 1f / 4),   //4
                        new ClipRegion(0, 1f / 4, 1f / 4, 1f / 2),   //5
                        new ClipRegion(1f / 4, 1f / 4, 1f / 2, 1f / 2)} //6
        ));

        //8 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 2),     //0
                        new ClipRegion(1f / 4, 0, 1f / 4, 1f / 2),    //1
                        new ClipRegion(1f / 2, 0, 1f / 4, 1f / 2),    //2
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 2),   //3
                        new ClipRegion(3f / 4, 1f / 2, 1f / 4, 1f / 2),   //4
                        new ClipRegion(1f / 2, 1f / 2, 1f / 4, 1f / 2),   //5
                        new ClipRegion(1f / 4, 1f / 2, 1f / 4, 1f / 2),   //6
                        new ClipRegion(0, 1f / 2, 1f / 4, 1f / 2)} //7
        ));

        // Three rows: thirds on top, two halves in the middle, thirds on the bottom, listed in
        // reading order.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 3),     //0
                        new ClipRegion(1f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //2
                        new ClipRegion(0, 1f / 3, 1f / 2, 1f / 3),   //3
                        new ClipRegion(1f / 2, 1f / 3, 1f / 2, 1f / 3),   //4
                        new ClipRegion(0, 2f / 3, 1f / 3, 1f / 3),   //5
                        new ClipRegion(1f / 3, 2f / 3, 1f / 3, 1f / 3),   //6
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3)} //7
        ));

        // Three 1/3-tall cells down each outer quarter column, with two stacked half-height panes
        // in the middle half listed between them.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 3),     //0
                        new ClipRegion(0, 1f / 3, 1f / 4, 1f / 3),    //1
                        new ClipRegion(0, 2f / 3, 1f / 4, 1f / 3),    //2
                        new ClipRegion(1f / 4, 0, 1f / 2, 1f / 2),   //3
                        new ClipRegion(1f / 4, 1f / 2, 1f / 2, 1f / 2),   //4
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 3),   //5
                        new ClipRegion(3f / 4, 1f / 3, 1f / 4, 1f / 3),   //6
                        new ClipRegion(3f / 4, 2f / 3, 1f / 4, 1f / 3)} //7
        ));

        // A 3/4 square in the top left. The right column's quarters go top to bottom (2f/4 is
        // 0.5), then the bottom row runs right to left.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 3f / 4, 3f / 4),     //0
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 4),    //1
                        new ClipRegion(3f / 4, 1f / 4, 1f / 4, 1f / 4),    //2
                        new ClipRegion(3f / 4, 2f / 4, 1f / 4, 1f / 4),   //3
                        new ClipRegion(3f / 4, 3f / 4, 1f / 4, 1f / 4),   //4
                        new ClipRegion(1f / 2, 3f / 4, 1f / 4, 1f / 4),   //5
                        new ClipRegion(1f / 4, 3f / 4, 1f / 4, 1f / 4),   //6
                        new ClipRegion(0, 3f / 4, 1f / 4, 1f / 4)} //7
        ));

        // The left column's four quarters come first, then the 3/4 square at x 1/4, then the
        // bottom row from left to right.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 4),     //0
                        new ClipRegion(0, 1f / 4, 1f / 4, 1f / 4),    //1
                        new ClipRegion(0, 1f / 2, 1f / 4, 1f / 4),    //2
                        new ClipRegion(0, 3f / 4, 1f / 4, 1f / 4),   //3
                        new ClipRegion(1f / 4, 0, 3f / 4, 3f / 4),   //4
                        new ClipRegion(1f / 4, 3f / 4, 1f / 4, 1f / 4),   //5
                        new ClipRegion(1f / 2, 3f / 4, 1f / 4, 1f / 4),   //6
                        new ClipRegion(3f / 4, 3f / 4, 1f / 4, 1f / 4)} //7
        ));

        //9 panes
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 4),     //0
                        new ClipRegion(1f / 4, 0, 1f / 4, 1f / 4),    //1
                        new ClipRegion(1f / 2, 0, 1f / 4, 1f / 4),    //2
                        new ClipRegion(3f / 4, 0, 1f / 4, 1f / 4),   //3
                        new ClipRegion(0, 1f / 4, 1, 1f / 2),   //4
                        new ClipRegion(0, 3f / 4, 1f / 4, 1f / 4),   //5
                        new ClipRegion(1f / 4, 3f / 4, 1f / 4, 1f / 4),   //6
                        new ClipRegion(1f / 2, 3f / 4, 1f / 4, 1f / 4),   //7
                        new ClipRegion(3f / 4, 3f / 4, 1f / 4, 1f / 4)} //8
        ));

        // The left half is a 2x4 block of quarter cells listed column by column, and the right
        // half is one full-height pane at index 8.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 4, 1f / 4),     //0
                        new ClipRegion(0, 1f / 4, 1f / 4, 1f / 4),    //1
                        new ClipRegion(0, 1f / 2, 1f / 4, 1f / 4),    //2
                        new ClipRegion(0, 3f / 4, 1f / 4, 1f / 4),   //3
                        new ClipRegion(1f / 4, 0, 1f / 4, 1f / 4),   //4
                        new ClipRegion(1f / 4, 1f / 4, 1f / 4, 1f / 4),   //5
                        new ClipRegion(1f / 4, 1f / 2, 1f / 4, 1f / 4),   //6
                        new ClipRegion(1f / 4, 3f / 4, 1f / 4, 1f / 4),   //7
                        new ClipRegion(1f / 2, 0, 1f / 2, 1)} //8
        ));

        // A 3x3 grid listed as the outer ring clockwise from the top left, with the centre cell
        // last at index 8.
        layouts.add(new ClipArray(
                new ClipRegion[]{new ClipRegion(0, 0, 1f / 3, 1f / 3),     //0
                        new ClipRegion(1f / 3, 0, 1f / 3, 1f / 3),    //1
                        new ClipRegion(2f / 3, 0, 1f / 3, 1f / 3),    //2
                        new ClipRegion(2f / 3, 1f / 3, 1f / 3, 1f / 3),   //3
                        new ClipRegion(2f / 3, 2f / 3, 1f / 3, 1f / 3),   //4
                        new ClipRegion(1f / 3, 2f / 3, 1f / 3, 1f / 3),   //5
                        new ClipRegion(0, 2f / 3, 1f / 3, 1f / 3),   //6
                        new ClipRegion(0, 1f / 3, 1f / 3, 1f / 3),   //7
                        new ClipRegion(1f / 3, 1f / 3, 1f / 3, 1f / 3)} //8
        ));
    }

    /**
     * Handles a grid tap: i is the zero-based position and the index into layouts, while i + 1 is
     * the number used for analytics and highlight checks.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
            Bundle bundle = new Bundle();
            // For the first cell, i is 0 and the logged value is "Layout : 1".
            bundle.putString("SELECT_LAYOUT", "Layout : " + (i + 1));
            FirebaseAnalytics.getInstance(getContext()).logEvent("event_select", bundle);

            // Unless highlighting is disabled, a 1-based position listed in
            // AppConfig.highlightPositions shows the host's upgrade dialog and returns before the
            // length dialog. This requires the host activity to be a NavigationActivity.
            if (!AppConfig.highlightDisabled) {
                for (int highlightPosition : AppConfig.highlightPositions) {
                    if ((i + 1) == highlightPosition) {
                        ((NavigationActivity) getActivity()).showUpgradeDialog();
                        return;
                    }
                }
            }

            // The list items come from arr_video_length, and the chosen index j is also used to
            // index AppConfig.durationOptions, so the two must line up in order and length.
            new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog)
                    .setTitle(R.string.select_video_length)
                    .setItems(R.array.arr_video_length, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int j) {
                            Bundle b = new Bundle();
                            // durationOptions values are assignable to the int field videoLength,
                            // so this is integer division: 30000 logs "30 seconds" and 1500 logs
                            // "1 seconds".
                            b.putString("SELECT_VIDEO_LENGTH", (AppConfig.durationOptions[j] / 1000) + " seconds");
                            FirebaseAnalytics.getInstance(getContext()).logEvent("event_select", b);
                            // Options from index 4 onward show the upgrade dialog unless
                            // highlighting is disabled. The analytics event above is logged before
                            // this check, so it fires even for blocked choices.
                            if (j > 3 && !AppConfig.highlightDisabled) {
                                ((NavigationActivity) getActivity()).showUpgradeDialog();
                                return;
                            }
                            // Collects only the permissions not yet granted, so an empty list
                            // means the editor can open straight away.
                            List<String> missingPermissions = new ArrayList<>();
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                missingPermissions.add(Manifest.permission.RECORD_AUDIO);
                            }
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                missingPermissions.add(Manifest.permission.CAMERA);
                            }


                            // Both fields are stored before any permission request, because
                            // onRequestPermissionsResult calls openEditor with no other way to
                            // know the choice.
                            videoLength = AppConfig.durationOptions[j];
                            selectedLayout = i;

                            if (missingPermissions.isEmpty()) {
                                openEditor();
                            } else {
                                // Fragment.requestPermissions routes the answer back to this
                                // fragment's onRequestPermissionsResult with REQUEST_PERMISSION.
                                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), REQUEST_PERMISSION);
                            }
                        }
                    })
                    .create()
                    .show();


        }
    };

    /**
     * Launches EditVideoActivity for layouts.get(selectedLayout). It requires buildLayouts to have
     * run and selectedLayout to be in range, which the tap handler ensures.
     */
    private void openEditor() {
        Intent intent = new Intent(getContext(), EditVideoActivity.class);
        // The regions are copied into a java.util.ArrayList. EditVideoActivity reads them with
        // getParcelableArrayListExtra, so ClipRegion goes as a Parcelable. Region order is kept.
        intent.putExtra("pane array", new ArrayList<>(Arrays.asList(layouts.get(selectedLayout).getClips())));
        // Passed as the int held in videoLength, in the same milliseconds unit as durationOptions.
        intent.putExtra("video length", videoLength);
        startActivity(intent);
    }

    /**
     * Redraws the grid, for example so highlight state can be shown again. It does nothing until
     * onCreateView has created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_layout, container, false);
        // Runs on every view creation and replaces the list, so the adapter always receives a
        // complete catalogue.
        buildLayouts();

        // Integer division: a screenWidth of 402 gives 100 for both sides, so cells are square.
        int imageWidth = AppConfig.screenWidth / 4;
        int imageHeight = AppConfig.screenWidth / 4;

        gridView = rootView.findViewById(R.id.layout_gv);
        // The adapter receives the same list object that openEditor later indexes into, so grid
        // cells and editor layouts stay aligned.
        adapter = new SegmentGridAdapter(getContext(), layouts, imageWidth, imageHeight);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers for any other request code are ignored here beyond the super call.
        if (requestCode == REQUEST_PERMISSION) {
            // An interrupted request answers with no results, which counts as a denial.
            boolean allGranted = grantResults.length > 0;
            // One denied permission is enough to fail the check; the loop stops at the first one.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // On success, the choice saved before the request is used, so the user does not have
            // to pick again.
            if (allGranted) {
                openEditor();
            } else {
                // On denial nothing is launched; tapping a cell again repeats the whole flow,
                // including the permission request.
                Toast.makeText(getContext(), R.string.permission_deny_toast, Toast.LENGTH_LONG).show();
            }
        }
    }
}
