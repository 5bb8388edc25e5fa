// Stand-in for l4digital's FastScrollRecyclerView: a RecyclerView with a scroll thumb at the right edge that can be dragged.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private boolean dragging;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Thumb width and colour are fixed in this stub, and it reads no custom attributes from
        // attrs, unlike the l4digital library, which takes handle, bubble and track styling from
        // them.
        thumbWidth = 6 * getResources().getDisplayMetrics().density;
        paint.setColor(0x99888888);
    }

    // Thumb height follows the visible share of the list, its top the scroll offset; null when all fits.
    private RectF thumb() {
        int range = computeVerticalScrollRange(), extent = computeVerticalScrollExtent();
        if (range <= extent) {
            return null;
        }
        float height = Math.max(getHeight() * extent / (float) range, 6 * thumbWidth);
        float top = (getHeight() - height) * computeVerticalScrollOffset() / (range - extent);
        return new RectF(getWidth() - thumbWidth, top, getWidth(), top + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        RectF thumb = thumb();
        if (thumb != null) {
            canvas.drawRoundRect(thumb, thumbWidth / 2, thumbWidth / 2, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        RectF thumb = thumb();
        if (e.getAction() == MotionEvent.ACTION_DOWN && thumb != null
                && e.getX() >= getWidth() - 3 * thumbWidth && e.getY() >= thumb.top && e.getY() <= thumb.bottom) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    // While dragging, the finger's height picks the same share of the list.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        int action = e.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float share = Math.max(0f, Math.min(1f, e.getY() / getHeight()));
            int target = (int) (share * (computeVerticalScrollRange() - computeVerticalScrollExtent()));
            scrollBy(0, target - computeVerticalScrollOffset());
            invalidate();
        }
        return true;
    }
}
