/*
 * Draws a set of ClipRegion rectangles as stroked outlines inside a LinearLayout. The constructor
 * converts each region's fractional coordinates into a pixel Rect once, and onDraw only strokes
 * those cached rectangles. The rectangles are therefore scaled to the width and height passed in,
 * not to the size the view is finally laid out at.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import app.clip.ClipRegion;

import java.util.ArrayList;
import java.util.List;

public class SegmentView extends LinearLayout{
    private int width;
    private int height;
    private List<Rect> segmentRects;
    private ClipRegion[] segments;
    private Paint paint;
    private int color;
    private float strokeWidth;

    public SegmentView(Context context, int width, int height, int color, float strokeWidth, ClipRegion[] segments) {
        super(context);

        this.width = width;
        this.height = height;
        this.segments = segments;
        this.color = color;
        this.strokeWidth = strokeWidth;
        // A layout without a background skips onDraw, so drawing is switched on here.
        setWillNotDraw(false);

        buildSegments();
    }

    private void buildSegments() {
        paint = new Paint();
        // The setColor call below replaces this opaque black, so the color argument decides the
        // stroke colour, including its alpha.
        paint.setARGB(255, 0, 0, 0);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        // STROKE draws only outlines, and the stroke is centred on each edge, so half of a 10
        // pixel stroke falls outside the rectangle.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // convert from float coordinate to pixel coordinate
        segmentRects = new ArrayList<>();
        for (ClipRegion seg : segments) {
            // Region fields are fractions of the view size. With width 300, x 0.1 and width 0.5
            // give left 30 and right 30 + 150 = 180. The cast truncates after the sum, not on each
            // term.
            int left = (int) (seg.x * width);
            int top = (int) (seg.y * height);
            int right = (int) (seg.x * width + seg.width * width);
            int bot = (int) (seg.y * height + seg.height * height);
            Rect rect = new Rect(left, top, right, bot);

            segmentRects.add(rect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Rect rect : segmentRects) {
            canvas.drawRect(rect, paint);
        }
    }
}
