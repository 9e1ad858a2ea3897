/*
 * Draws a square, circular record button: a translucent filled disc, a white outline ring shown
 * only while idle, and a centered icon that becomes a stop symbol while recording. Touches toggle
 * a pressed flag that picks the darker fill. The button type and recording state setters change
 * the colors or the look and then trigger a redraw.
 */
package com.garnevan.acapella;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class RecordButton extends ImageButton {

	private int buttonType;
	private Bitmap videoIcon, micIcon, stopIcon;
	private Paint idlePaint, pressedPaint, ringPaint;
	private int size;
	private int recordingState = 0;
	private boolean pressed;
	private int strokeWidth;

	public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
	
	private void drawIcon(Canvas canvas) {
		Bitmap currentIcon;
		if (isRecording()) {
			currentIcon = stopIcon;
		} else {
			currentIcon = (buttonType == 0 ? videoIcon : micIcon);
		}
		// Shifting right by one halves the leftover space to center the icon; for example, size 96
		// and a 48-pixel icon give an offset of 24.
		canvas.drawBitmap(currentIcon,
				(size - currentIcon.getWidth()) >> 1,
				(size - currentIcon.getHeight()) >> 1,
				null);
	}
	
	private void drawInnerCircle(Canvas canvas) {
		int margin = getWidth() / 20;
		if (isRecording()) {
			// Doubling the margin shrinks the disc while recording; for width 100 the radius is 45
			// when idle and 40 when recording.
			margin *= 2;
		}
		if (pressed) {
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - margin, pressedPaint);
		} else {
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - margin, idlePaint);
		}
	}
	
	private void drawOuterRing(Canvas canvas) {
		int margin = getWidth() / 20;
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - margin, ringPaint);
	}
	
	private void init() {
		stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stop);
		videoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_videocam);
		micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic);
		// buttonType is still 0 here, so size is twice the video icon height and is not recomputed
		// when setButtonType later changes the type.
		size = getPreferredSize();
		// For size 100 the ring stroke is 4 pixels.
		strokeWidth = size / 25;
		pressed = false;
		
		ringPaint = new Paint();
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setAntiAlias(true);
		
		idlePaint = new Paint();
		idlePaint.setStyle(Paint.Style.FILL);
		idlePaint.setAntiAlias(true);
		
		pressedPaint = new Paint();
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setAntiAlias(true);
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					pressed = true;
					break;
				case MotionEvent.ACTION_UP:
					pressed = false;
					break;
				default:
					// other actions leave the pressed look unchanged
					return false;
				}
				invalidate();
				// Returning false lets the button's own touch handling, such as clicks, still run.
				return false;
			}
		});
	}
	
	private boolean isRecording() {
		// States 1 and 2 both count as recording; any other value draws the idle look.
		return (recordingState == 1 || recordingState == 2);
	}
	
	private int getPreferredSize() {
		Bitmap icon = (buttonType == 0 ? videoIcon : micIcon);
		return icon.getHeight() * 2;
	}
	
	public int getRecordingState() {
		return recordingState;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawInnerCircle(canvas);
		if (!isRecording()) {
			drawOuterRing(canvas);
		}
		drawIcon(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the view is always a size-by-size square.
		setMeasuredDimension(size, size);
	}
	
	public void setButtonType(int buttonType) {
		this.buttonType = buttonType;
		// Type 0 uses translucent grey fills and type 1 uses red ones; other values keep the
		// current colors.
		if (buttonType == 0) {
			pressedPaint.setColor(Color.argb(192, 128, 128, 128));
			idlePaint.setColor(Color.argb(144, 128, 128, 128));
		} else if (buttonType == 1) {
			idlePaint.setColor(Color.argb(192, 255, 0, 0));
			pressedPaint.setColor(Color.argb(224, 190, 0, 0));
		}
		invalidate();
	}
	
	public void setRecordingState(int state) {
		recordingState = state;		
		invalidate();
	}
}
