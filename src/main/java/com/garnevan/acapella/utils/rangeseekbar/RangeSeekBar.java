package com.garnevan.acapella.utils.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.garnevan.acapella.R;

/**
 * Two-thumb slider over the range absoluteMin..absoluteMax of a Number type T. The selection is
 * stored as normalized positions in 0..1 and converted back to T on every read.
 */
public class RangeSeekBar<T extends Number> extends ImageView {
    public final static Integer DEFAULT_MIN = 0;
    public final static Integer DEFAULT_MAX = 100;

    public final static int HIGHLIGHT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);

    private final int pointerCount = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Decoded while fields initialize, which is before init runs, so the thumb size below is
     * already known inside init.
     */
    private final Bitmap thumbNormalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    private final Bitmap thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    private final Bitmap thumbDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);

    /**
     * All thumb metrics come from the normal bitmap. The pressed and disabled bitmaps are drawn
     * with the same offsets.
     */
    private final float thumbWidth = thumbNormalBitmap.getWidth();
    private final float halfThumbWidth = 0.5f * thumbWidth;
    private final float halfThumbHeight = 0.5f * thumbNormalBitmap.getHeight();

    private float labelMargin;
    private int labelPadding;
    private int textSize;

    private float inset;
    private RectF trackRect;
    private int trackY;

    private T absoluteMinValue, absoluteMaxValue;
    private double absoluteMinDouble, absoluteMaxDouble;
    private ValueConverter valueConverter;
    /**
     * Kept within 0 <= normalizedMin <= normalizedMax <= 1 by the normalized setters.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
     */
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * Determines whether this widget should have a single thumb or a min
     * and max thumb (the default).
     */
    private boolean singleThumb;

    /**
     * Internal state of which thumb is currently being dragged. Null
     * when nothing is being dragged.
     */
    private Thumb pressedThumb = null;

    /**
     * Indicates that we are in the middle of a touch gesture
     */
    private boolean dragging;

    /**
     * Touch tracking state
     */
    private int activePointerId = 255;
    private float touchX;
    private int touchSlop;

    public RangeSeekBar(final Context context) {
        super(context);
        init(context, null);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        if (attrs == null) {
            setDefaultValues();
        } else {
            // Indices 0, 1 and 2 are read as the range minimum, the range maximum and the
            // single-thumb flag. The TypedArray is recycled even if reading throws.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);

            try {
                setRangeValues(getValueFromAttr(a, 0, DEFAULT_MIN.intValue()), getValueFromAttr(a, 1, DEFAULT_MAX.intValue()));
                singleThumb = a.getBoolean(2, false);
            } finally {
                a.recycle();
            }
        }

        // Both branches already set the absolute values. This recomputes the cached doubles and
        // the converter from them.
        updateFromAbsolute();

        labelMargin = DensityUtil.dpToPx(context, 8);

        textSize = DensityUtil.dpToPx(context, 14);
        labelPadding = DensityUtil.dpToPx(context, 8);
        // The top of the thumb bitmap sits below the selected-value text row: text size, plus 8dp,
        // plus label padding.
        trackY = textSize + DensityUtil.dpToPx(context, 8) + labelPadding;

        float borderThickness = DensityUtil.dpToPx(context, 1);
        // A thin line through the thumb's vertical centre. Its left and right are only
        // placeholders here, because width is 0 before layout and inset is still 0. onDraw sets
        // both again.
        trackRect = new RectF(inset, trackY + halfThumbHeight - borderThickness / 2f, getWidth() - inset, trackY + halfThumbHeight + borderThickness / 2f);

        setFocusable(true);
        setFocusableInTouchMode(true);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    private void setDefaultValues() {
        absoluteMinValue = (T) DEFAULT_MIN;
        absoluteMaxValue = (T) DEFAULT_MAX;
        updateFromAbsolute();
    }

    private void updateFromAbsolute() {
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        // The converter is chosen from the minimum's type, so a mixed min/max pair converts
        // according to the minimum.
        valueConverter = ValueConverter.fromNumber(absoluteMinValue);
    }

    /**
     * A missing attribute yields the Integer default. A float-typed attribute yields Float and
     * anything else yields Integer. The cast to T is not checked.
     */
    private T getValueFromAttr(final TypedArray a, final int index, final int defaultValue) {
        final TypedValue tv = a.peekValue(index);
        if (tv == null) {
            return (T) Integer.valueOf(defaultValue);
        }

        @SuppressWarnings("unchecked") final
        Class<T> numericType = (Class<T>) (tv.type == TypedValue.TYPE_FLOAT ? Float.class : Integer.class);
        return numericType == Integer.class ? (T) Integer.valueOf(a.getInteger(index, defaultValue)) : (T) Float.valueOf(a.getFloat(index, defaultValue));
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width;
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width constraint the view asks for 200 px.
        if (mode == MeasureSpec.UNSPECIFIED) {
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Thumb height plus 30dp covers the text row above the thumb. Under AT_MOST or EXACTLY the
        // height is capped at the given size.
        final int height = thumbNormalBitmap.getHeight() + DensityUtil.dpToPx(getContext(), 30);

        setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? height : Math.min(height, MeasureSpec
                .getSize(heightMeasureSpec)));
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // draw min and max labels
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        final String minLabel = "" + absoluteMinValue;
        final String maxLabel = "" + absoluteMaxValue;
        final float minMaxLabelSize = Math.max(paint.measureText(minLabel), paint.measureText(maxLabel));
        float minMaxHeight = trackY + halfThumbHeight;
        // Adding a third of the text size to the baseline roughly centres the label on the track
        // line.
        canvas.drawText(minLabel, 0f, minMaxHeight + textSize / 3, paint);
        canvas.drawText(maxLabel, getWidth() - minMaxLabelSize, minMaxHeight + textSize / 3, paint);

        // Inset is recomputed on every draw so that the thumb centres at 0 and 1 clear the widest
        // end label. Example: margin 16, label width 40, half thumb 20 gives inset 76. Touch
        // mapping before the first draw uses inset 0.
        inset = labelMargin + minMaxLabelSize + halfThumbWidth;

        trackRect.left = inset;
        trackRect.right = getWidth() - inset;
        canvas.drawRect(trackRect, paint);

        // When the selection spans the whole range, the bar is drawn gray, with disabled thumbs
        // and no value text.
        final boolean selectedValuesAreDefault = (getSelectedMinValue().equals(getAbsoluteMinValue()) && getSelectedMaxValue().equals(getAbsoluteMaxValue()));
        final int colorToUseForButtonsAndHighlightedLine = selectedValuesAreDefault ? Color.GRAY : HIGHLIGHT_COLOR;

        // draw seek bar active range line
        trackRect.left = getXFromNormalized(normalizedMin);
        trackRect.right = getXFromNormalized(normalizedMax);
        paint.setColor(colorToUseForButtonsAndHighlightedLine);
        canvas.drawRect(trackRect, paint);

        // draw minimum thumb
        if (!singleThumb) {
            // In single-thumb mode only the max thumb is shown. normalizedMin stays wherever it
            // was, 0 by default.
            drawThumb(getXFromNormalized(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas, selectedValuesAreDefault);
        }

        // draw maximum thumb
        drawThumb(getXFromNormalized(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas, selectedValuesAreDefault);

        // draw the text if sliders have moved from default edges
        if (!selectedValuesAreDefault) {
            paint.setTextSize(textSize);
            paint.setColor(Color.WHITE);
            final int offset = DensityUtil.dpToPx(getContext(), 3);
            final String minText = String.valueOf(getSelectedMinValue());
            final String maxText = String.valueOf(getSelectedMaxValue());
            final float minTextWidth = paint.measureText(minText) + offset;
            final float maxTextWidth = paint.measureText(maxText) + offset;
            if (!singleThumb) {
                // The text is centred over its thumb, with its baseline in the row above trackY.
                canvas.drawText(minText, getXFromNormalized(normalizedMin) - 0.5f * minTextWidth, labelPadding + textSize, paint);
            }
            canvas.drawText(maxText, getXFromNormalized(normalizedMax) - 0.5f * maxTextWidth, labelPadding + textSize, paint);
        }
    }

    private void drawThumb(final float screenCoord, final boolean pressed, final Canvas canvas, final boolean areSelectedValuesDefault) {
        canvas.drawBitmap(areSelectedValuesDefault ? thumbDisabledBitmap : (pressed ? thumbPressedBitmap : thumbNormalBitmap), screenCoord - halfThumbWidth,
                trackY, paint);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getPressedThumb(final float touchX) {
        final boolean minThumbPressed = isInThumbRange(touchX, normalizedMin);
        final boolean maxThumbPressed = isInThumbRange(touchX, normalizedMax);
        if (minThumbPressed && maxThumbPressed) {
            // if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag
            return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb x-coordinate.
     *
     * @param touchX               The x-coordinate in screen space to check.
     * @param normalizedThumbValue The normalized x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isInThumbRange(final float touchX, final double normalizedThumbValue) {
        // Only horizontal distance is tested, so any touch height within the view can grab a
        // thumb.
        return Math.abs(touchX - getXFromNormalized(normalizedThumbValue)) <= halfThumbWidth;
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    private void setNormalizedMinValue(double value) {
        // Clamped to the current max first, then to 0..1. Example: with max 0.6, a value of 0.8
        // stores 0.6.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    private void setNormalizedMaxValue(double value) {
        // Cannot go below the current min. Example: with min 0.4, a value of 0.1 stores 0.4.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Converts a normalized value (ranging from 0 to 1) to a value between the absolute minimum and maximum of type T.
     *
     * @param normalized The normalized value.
     * @return The absolute value.
     */
    private T convertToValue(final double normalized) {
        // Rounded to two decimals before conversion. Example: range 0..100 at 0.12345 gives
        // 12.345, which becomes 12.35.
        final double beforeRounding = absoluteMinDouble + (absoluteMaxDouble - absoluteMinDouble) * normalized;
        final double afterRounding = Math.round(beforeRounding * 100) / 100d;
        return (T) valueConverter.toNumber(afterRounding);
    }

    /**
     * Converts the absolute value into a normalized value between 0 and 1.
     *
     * @param value The absolute value of type T to convert.
     * @return The normalized value as double.
     */
    private double normalizeValue(final T value) {
        // A zero-width range maps every value to 0 rather than dividing by zero.
        return (0d == (absoluteMaxDouble - absoluteMinDouble)) ? 0 : (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float getXFromNormalized(final double normalizedCoord) {
        // Example: width 500 and inset 76 put normalized 0.5 at 76 + 348 * 0.5 = 250.
        return (float) (inset + (getWidth() - 2 * inset) * normalizedCoord);
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double getNormalizedFromX(final float screenCoord) {
        final int width = getWidth();

        // Returns 0 when the width leaves no track (before layout, or narrower than both insets).
        // The result is clamped to 0..1.
        return width <= 2 * inset ? 0d : Math.min(1d, Math.max(0d, (screenCoord - inset) / (width - 2 * inset)));
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcel) {
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        // Restores the saved positions directly, without the setters' clamping. Keys must match
        // onSaveInstanceState.
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getAction();
        // Masking strips the pointer-index bits, so the POINTER_DOWN and POINTER_UP cases match
        // for any pointer.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                touchX = event.getX(event.findPointerIndex(activePointerId));
                pressedThumb = getPressedThumb(touchX);

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    // A touch off both thumbs is left to ImageView. pressedThumb stays null, so
                    // later moves change nothing.
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                beginDrag();
                trackTouchEvent(event);
                // Stops scrolling parents from taking over the gesture once a thumb is grabbed.
                preventParentInterceptTouch();

                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    if (dragging) {
                        trackTouchEvent(event);
                    } else {
                        // Start dragging once the movement exceeds the touch slop
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);

                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            beginDrag();
                            trackTouchEvent(event);
                            preventParentInterceptTouch();
                        }
                    }

                    // Fires on every move while a thumb is pressed, not only when the position
                    // changed.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouchEvent(event);
                    endDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should
                    // be interpreted as a tap-seek to that location.
                    beginDrag();
                    trackTouchEvent(event);
                    endDrag();
                }

                // Clearing the pressed thumb makes the next draw use the normal bitmap again.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    // Fires on every up handled here, even when no thumb moved.
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                // The newest pointer takes over the drag, and its x becomes the new reference
                // point.
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Keeps the parent from intercepting the touch events of this view.
     */
    private void preventParentInterceptTouch() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Called at the beginning of a drag. This can mean a tap or an actual drag
     */
    void beginDrag() {
        dragging = true;
    }

    /**
     * Called at the end of a drag See beginDrag
     */
    void endDrag() {
        dragging = false;
    }

    /**
     * Moves the pressed thumb to the x-coordinate of the active pointer.
     *
     * @param event the touch event to track
     */
    private final void trackTouchEvent(final MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);

        // In single-thumb mode a MIN press moves nothing.
        if (Thumb.MIN.equals(pressedThumb) && !singleThumb) {
            setNormalizedMinValue(getNormalizedFromX(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(getNormalizedFromX(x));
        }
    }

    /**
     * If a pointer that's down goes away we need to pick another one.
     *
     * @param event the pointer up event
     */
    private final void onPointerUp(final MotionEvent event) {
        // Extracts which pointer went up from the index bits packed into the action.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public void setSelectedMaxValue(T value) {
        // With a zero-width range the max goes to 1, whatever value is passed.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            // prevent division by zero, simply set(0, 1).
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalizeValue(value));
        }
    }

    public T getSelectedMaxValue() {
        return convertToValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // With a zero-width range the min goes to 0, whatever value is passed.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            // prevent division by zero, simply set(0, 1).
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalizeValue(value));
        }
    }

    public T getSelectedMinValue() {
        return convertToValue(normalizedMin);
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
     *
     * @param flag whether to notify while dragging
     */
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Sets the absolute minimum and maximum values of the range.
     */
    public void setRangeValues(T minValue, T maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        updateFromAbsolute();
    }
}
