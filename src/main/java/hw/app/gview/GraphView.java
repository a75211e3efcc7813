package hw.app.gview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.EdgeEffectCompat;

import app.graph.gesture.GraphGestureController;
import app.graph.gesture.GraphOverlay;
import app.graph.gesture.ViewportBounds;

/**
 * Draws its caller's points as a line inside the controller's viewport, and hands touches to the
 * controller's gesture detectors.
 */
public class GraphView extends View {
    public boolean gesturesDisabled;
    public GraphOverlay overlay;
    private final GraphGestureController controller;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private double[] xValues = new double[0];
    private double[] yValues = new double[0];
    private int pointCount;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new GraphGestureController(this);
        linePaint.setColor(Color.rgb(200, 0, 0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public GraphGestureController getViewport() {
        return controller;
    }

    /**
     * The first count points of the arrays are drawn, X ascending; the arrays are kept, not
     * copied.
     */
    public void setPoints(double[] xValues, double[] yValues, int count) {
        this.xValues = xValues;
        this.yValues = yValues;
        this.pointCount = count;
    }

    /**
     * Sets the content bounds to the points' range and, unless keepViewport, shows all of it.
     */
    public void refresh(boolean keepViewport) {
        ViewportBounds content = controller.contentBounds;
        if (pointCount > 0) {
            content.left = xValues[0];
            content.right = xValues[pointCount - 1];
            content.bottom = yValues[0];
            content.top = yValues[0];
            for (int i = 1; i < pointCount; i++) {
                content.bottom = Math.min(content.bottom, yValues[i]);
                content.top = Math.max(content.top, yValues[i]);
            }
        }
        if (!keepViewport) {
            ViewportBounds viewport = controller.viewport;
            viewport.left = content.left;
            viewport.top = content.top;
            viewport.right = content.right;
            viewport.bottom = content.bottom;
        }
        invalidate();
    }

    public int getGraphContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getGraphContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector goes first, so that a pinch in progress holds the drag back.
        controller.scaleDetector.onTouchEvent(event);
        controller.gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewportBounds viewport = controller.viewport;
        int width = getGraphContentWidth();
        int height = getGraphContentHeight();
        double spanX = viewport.right - viewport.left;
        double spanY = viewport.top - viewport.bottom;
        path.reset();
        boolean started = false;
        for (int i = 0; i < pointCount; i++) {
            if (xValues[i] > viewport.right) {
                break;
            }
            if (xValues[i] < viewport.left) {
                continue;
            }
            float x = (float) (getPaddingLeft() + (xValues[i] - viewport.left) / spanX * width);
            // A flat signal has no Y span and is drawn across the middle.
            float y = (float) (getPaddingTop() + (spanY == 0 ? height / 2.0 : (viewport.top - yValues[i]) / spanY * height));
            if (started) {
                path.lineTo(x, y);
            } else {
                path.moveTo(x, y);
                started = true;
            }
        }
        canvas.drawPath(path, linePaint);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        boolean glowing = drawGlow(canvas, controller.topGlow, left, top, 0, width, height);
        glowing |= drawGlow(canvas, controller.bottomGlow, left + width, top + height, 180, width, height);
        glowing |= drawGlow(canvas, controller.leftGlow, left, top + height, 270, height, width);
        glowing |= drawGlow(canvas, controller.rightGlow, left + width, top, 90, height, width);
        if (glowing) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws a glow along one edge: the canvas is moved to that edge's corner and turned so that
     * the glow, which draws along the top, faces inward. Returns whether it is still animating.
     */
    private boolean drawGlow(Canvas canvas, EdgeEffectCompat glow, int x, int y, float degrees, int edgeLength, int depth) {
        if (glow.isFinished()) {
            return false;
        }
        int restoreCount = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(degrees);
        glow.setSize(edgeLength, depth);
        boolean animating = glow.draw(canvas);
        canvas.restoreToCount(restoreCount);
        return animating;
    }
}
