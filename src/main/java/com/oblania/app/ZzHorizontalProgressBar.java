/*
 * Draws a flat progress bar with two paints: the full-width track first, then the fill on top of
 * it. Each setter calls invalidate(), so onDraw repaints with the new value at the next frame.
 */
package com.oblania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A horizontal progress bar: a grey track filled in blue up to progress / max. */
public class ZzHorizontalProgressBar extends View {
    private final Paint track = new Paint();
    private final Paint fill = new Paint();
    private int max = 100;
    private int progress;

    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.LTGRAY);
        fill.setColor(Color.rgb(30, 110, 200));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), track);
        // Clamping keeps values below 0 or above max inside the track, and a max of 0 or less
        // draws no fill; for example, progress 30 of max 120 gives 0.25, a quarter of the width.
        float done = max > 0 ? Math.min(1f, Math.max(0f, (float) progress / max)) : 0f;
        canvas.drawRect(0, 0, getWidth() * done, getHeight(), fill);
    }
}
