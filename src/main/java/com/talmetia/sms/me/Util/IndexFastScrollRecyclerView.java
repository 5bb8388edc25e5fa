/*
 * Draws the index bar on top of the list once the list itself has drawn, with one slot per section
 * of the adapter. The bar rectangle computed in draw is stored in a field and reused by the touch
 * handlers, so touches are matched against where the bar was last drawn. A down inside the bar is
 * taken away from the rows. For the rest of that gesture, each move maps its y position to a
 * section and scrolls that section's first row to the top. An adapter that is not a
 * SectionIndexer, or that has no sections, gets no bar.
 */
package com.talmetia.sms.me.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with an index bar at its right side, between its top and bottom padding. The letters
 * are the sections of the adapter, which implements SectionIndexer; touching one scrolls to its first row.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    /**
     * Pixels per dp; converts the 20 dp bar width, the stroke width, the 12 dp text cap and the
     * corner radius into pixels.
     */
    private final float density;
    private float margin;
    private float cornerRadius;
    private boolean strokeVisible = true;
    /**
     * True from a down inside the bar until up or cancel, so a drag that leaves the bar still
     * scrolls by index.
     */
    private boolean indexing;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
    }

    public void setIndexBarColor(String color) {
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // on any string it cannot parse.
        barPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        textPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    // The rows end where the bar begins, so it covers none of their controls.
    public void setIndexbarMargin(float margin) {
        this.margin = margin;
        // The right padding becomes margin + 20 dp; for example, an 8 px margin at density 2 gives
        // 48 px.
        setPadding(getPaddingLeft(), getPaddingTop(), (int) (margin + 20 * density), getPaddingBottom());
        invalidate();
    }

    public void setIndexBarCornerRadius(int radius) {
        // The radius is given in dp and stored in pixels.
        cornerRadius = radius * density;
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean visible) {
        strokeVisible = visible;
        invalidate();
    }

    private Object[] sections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0) {
            return;
        }
        float width = 20 * density;
        // The bar is 20 dp wide and is inset by margin from the right edge and from the top and
        // bottom padding.
        bar.set(getWidth() - margin - width, getPaddingTop() + margin, getWidth() - margin, getHeight() - getPaddingBottom() - margin);
        canvas.drawRoundRect(bar, cornerRadius, cornerRadius, barPaint);
        if (strokeVisible) {
            canvas.drawRoundRect(bar, cornerRadius, cornerRadius, strokePaint);
        }
        // Example: 27 sections on a 540 px bar give 20 px slots. The text size is then min(12 dp,
        // 16 px), which is 16 px at density 2.
        float step = bar.height() / sections.length;
        textPaint.setTextSize(Math.min(12 * density, step * 0.8f));
        for (int i = 0; i < sections.length; i++) {
            // Subtracting the mean of ascent and descent shifts the baseline so each letter sits
            // vertically centred in its slot.
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), bar.top + step * (i + 0.5f) - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Taking the down here stops the row under the bar from getting the touch. Before the
        // first draw the bar is empty, so no touch is taken.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && sections() != null && bar.contains(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Object[] sections = sections();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            indexing = sections != null && bar.contains(e.getX(), e.getY());
        }
        if (!indexing) {
            return super.onTouchEvent(e);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            indexing = false;
            return true;
        }
        // Maps y to a slot: 100 px below bar.top on a 540 px bar with 27 sections gives
        // (100/540)*27 = 5, the letter E. The clamp keeps drags above or below the bar on the
        // first or last section.
        int section = (int) ((e.getY() - bar.top) / bar.height() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        // A negative position, which firstPosition returns for an empty list, scrolls nothing.
        if (position >= 0) {
            // An offset of 0 puts the row at the top; other layout managers only bring the row
            // into view.
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        }
        return true;
    }
}
