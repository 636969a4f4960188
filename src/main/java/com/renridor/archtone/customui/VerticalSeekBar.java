/*
 * Turns SeekBar on its side by swapping width and height while measuring and sizing, and by
 * rotating the canvas before the base class draws. Touches are handled here rather than by
 * SeekBar: the y position is mapped to progress, and the custom listener is called directly.
 */
package com.renridor.archtone.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, maximum at the top. The listener hears the start of a
 * drag, each change, and one stop when the drag ends; setProgress from code calls none of them.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnVerticalSeekBarChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private OnVerticalSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class is given the swapped size, so it lays its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped and then the result swapped back, so a bar laid out tall
        // reports its long side as its height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height draws the horizontal bar upward, with
        // its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // ACTION_UP moves the thumb to the release point before the stop callback below.
                trackTo(event.getY());
                // fall through: the drag ends here
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without moving the thumb.
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void trackTo(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fraction measured from the top of the padded track: with a 200 px track, max 100 and y
        // 50 px below the top padding, the fraction is 0.25 and progress is 75; touches outside
        // the track clamp to 0 or max, and a track with no height gives max.
        float fraction = height > 0 ? (y - getPaddingTop()) / height : 0;
        int progress = Math.max(0, Math.min(getMax(), Math.round(getMax() * (1 - fraction))));
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null) {
            // fromUser is always true here, because only touches reach trackTo.
            listener.onProgressChanged(this, progress, true);
        }
    }
}
