// Stand-in for BlurView: draws the given background dimmed behind its children, without blur.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private Drawable frame;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Root view whose content would be blurred.
    public BlurView setupWith(ViewGroup root) {
        return this;
    }

    // Background drawn under the (dimmed) content.
    public BlurView setFrameClearDrawable(Drawable drawable) {
        frame = drawable;
        invalidate();
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }

    public BlurView setBlurAutoUpdate(boolean autoUpdate) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean fixedTransformation) {
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (frame != null) {
            // The drawable may be shared (the window background): restore its bounds after.
            Rect bounds = frame.copyBounds();
            frame.setBounds(0, 0, getWidth(), getHeight());
            frame.draw(canvas);
            frame.setBounds(bounds);
            canvas.drawColor(0x66000000);
        }
        super.dispatchDraw(canvas);
    }
}
