/*
 * Stand-in written for this project for the HoloGraphLibrary (com.echo.holographlibrary),
 * which no registry serves. Written from this app's callers only: a View that draws its
 * slices as a ring, each slice's sweep in proportion to its share of the sum of all values.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {
    private final List<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int thickness = 50;

    public PieGraph(Context context) {
        this(context, null);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Sets the ring thickness in px. */
    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    /** Adds a slice. */
    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    /** Removes all slices. */
    public void removeSlices() {
        slices.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0f;
        for (PieSlice slice : slices) {
            total += Math.max(0f, slice.value);
        }
        if (total <= 0f) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0f) {
            return;
        }
        float stroke = Math.min(thickness, size / 2f);
        float inset = stroke / 2f;
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        oval.set(cx - size / 2f + inset, cy - size / 2f + inset,
                cx + size / 2f - inset, cy + size / 2f - inset);
        paint.setStrokeWidth(stroke);
        float start = -90f;
        for (PieSlice slice : slices) {
            float sweep = 360f * Math.max(0f, slice.value) / total;
            if (sweep > 0f) {
                paint.setColor(slice.color);
                canvas.drawArc(oval, start, sweep, false, paint);
            }
            start += sweep;
        }
    }
}
