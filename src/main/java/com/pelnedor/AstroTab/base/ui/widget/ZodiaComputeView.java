/*
 * Adds touch handling to the chart engine. Each event goes first to a ScaleGestureDetector, whose
 * callback clamps mScaleFactor and records the pinch focus, and then to a check that turns a still
 * press and release into an object selection. onDraw scales the canvas by the same factor around
 * the same focus before the engine draws, so a tap is mapped back through the inverse of that
 * transform. The scaled flag is set by the detector and cleared on each ACTION_DOWN, so releasing
 * a pinch never counts as a tap.
 */
package com.pelnedor.AstroTab.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * The chart as the app shows it: a tap selects what lies under it, a pinch zooms.
 */
public class ZodiaComputeView extends ZodiaComputeEngine {
    /**
     * Upper zoom bound; the lower bound of 1 in onScale keeps the chart from shrinking below its
     * unscaled size.
     */
    private static final float MAX_SCALE = 5f;
    private ScaleGestureDetector scaleDetector;
    private float focusX;
    private float focusY;
    private float downX;
    private float downY;
    private boolean scaled;

    public ZodiaComputeView(Context context) {
        super(context);
        init(context);
    }

    public ZodiaComputeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The aspect glow's BlurMaskFilter draws only on a software layer.
        setLayerToSW(this);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaled = true;
                        // Example: at 4, a further pinch factor of 1.5 gives 6, which is clamped
                        // to 5; a factor of 0.2 at 4 gives 0.8, which is clamped to 1.
                        mScaleFactor = Math.max(1f, Math.min(mScaleFactor * detector.getScaleFactor(), MAX_SCALE));
                        focusX = detector.getFocusX();
                        focusY = detector.getFocusY();
                        invalidate();
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                scaled = false;
                break;
            case MotionEvent.ACTION_UP:
                final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A release within the system touch slop of the press on both axes, with no pinch
                // in between, is a tap. Example of the inverse mapping: with focus x 100 and scale
                // 2, a tap at x 300 becomes 100 + 200 / 2 = 200 in chart coordinates.
                if (!scaled && Math.abs(event.getX() - downX) <= slop
                        && Math.abs(event.getY() - downY) <= slop) {
                    // The chart is drawn scaled around the focus, so the tap is taken back.
                    handleObjectTouch(getObject(focusX + (event.getX() - focusX) / mScaleFactor,
                            focusY + (event.getY() - focusY) / mScaleFactor));
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture,
        // including ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Scaling around the focus keeps the pinch point still on screen; save and restore undo
        // the scale so later drawing on this canvas is unscaled.
        canvas.scale(mScaleFactor, mScaleFactor, focusX, focusY);
        super.onDraw(canvas);
        canvas.restore();
    }
}
