/*
 * Feeds a grid-style AbsListView with one SegmentView per ClipArray, each sized to the fixed pixel
 * width and height given at construction. getView draws each item's clip rectangles in white.
 * Items at the one-based positions listed in AppConfig.highlightPositions are drawn in
 * AppConfig.highlightColor instead, unless AppConfig.highlightDisabled is set.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import app.clip.ClipArray;
import app.clip.ClipRegion;

import java.util.List;

public class SegmentGridAdapter extends BaseAdapter {
    private Context context;
    private int itemWidth; // pixel
    private int itemHeight; // pixel
    private List<ClipArray> items;

    public SegmentGridAdapter(Context context, List<ClipArray> items, int width, int height) {
        this.context = context;
        this.items = items;
        this.itemWidth = width;
        this.itemHeight = height;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call allocates a new SegmentView and recomputes
        // its rectangles.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
        ClipArray item = items.get(position);
        ClipRegion[] segments = item.getClips();

        // highlight the items at the listed positions
        boolean shouldHighlight = false;
        if (!AppConfig.highlightDisabled) {
            for (int pos : AppConfig.highlightPositions) {
                // The position is zero-based and the list is one-based, so index 14 matches entry
                // 15. The scan costs at most 26 comparisons per item for the 26 listed entries.
                if (pos == position + 1) {
                    shouldHighlight = true;
                    break;
                }
            }
        }

        LinearLayout view;

        if (shouldHighlight) {
            view = new SegmentView(context, itemWidth, itemHeight, AppConfig.highlightColor, 10.0f, segments);
        } else {
            view = new SegmentView(context, itemWidth, itemHeight, Color.WHITE, 10.0f, segments);
        }
        // The black background shows around and between the stroked outlines that SegmentView
        // draws.
        view.setBackgroundColor(AppConfig.defaultColor);
        view.setLayoutParams(params);

        return view;
    }
}
