/*
 * Turns drags and pinches on a GraphView into in-place edits of the viewport bounds that the graph
 * redraws from. A drag shifts the viewport by the gesture's pixel distance converted to data
 * units, clamped to the content range widened by any non-NaN limits, and pulls edge glows when the
 * unclamped position passes an end. A pinch rescales the viewport about its centre with the same
 * clamping on x, and on y too when axes zoom separately. Drags that move x, and the end of each
 * pinch, report the visible x range to viewportListener. scaleInProgress keeps drag handling off
 * while a pinch runs.
 */
package app.graph.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import androidx.core.widget.EdgeEffectCompat;

import hw.app.gview.GraphView;

public final class GraphGestureController {
    public final GraphView graphView;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Edge glows: onDown releases all four, while onScroll pulls left and right for x and
     * bottomGlow for both y ends.
     */
    public final EdgeEffectCompat bottomGlow;
    public final EdgeEffectCompat topGlow;
    public final EdgeEffectCompat leftGlow;
    public final EdgeEffectCompat rightGlow;
    /**
     * This class never starts the scroller; onDown only stops it, so a new touch halts any motion
     * started elsewhere.
     */
    public final OverScroller scroller;
    /**
     * Full data extent; the getters read it when completeRange is true.
     */
    public final ViewportBounds contentBounds;
    /**
     * Extra bounds, NaN per side when unset; a set side can only widen the content range, never
     * narrow it, since it is combined with min on the low side and max on the high side.
     */
    public final ViewportBounds limits;
    /**
     * Visible window, edited in place by scroll and scale; top holds the larger y and bottom the
     * smaller, as the getters show.
     */
    public final ViewportBounds viewport;
    public boolean featureFlag;
    public boolean extraFeatureFlag;
    public double lastX;
    public double lastY;
    /**
     * True from an accepted onScaleBegin until onScaleEnd; while set, onDown and onScroll decline
     * the event.
     */
    public boolean scaleInProgress;
    public boolean zoomEnabled;
    /**
     * When true, x scales by the span-X ratio and y by the span-Y ratio; when false, x uses the
     * overall scale factor and y is left alone.
     */
    public boolean zoomAxesSeparately;
    public int scaleMode;
    public boolean dragEnabled;
    public int panMode;
    /**
     * Vertical drag happens only when this is set and some y range is left to scroll.
     */
    public boolean verticalDragEnabled;
    public ViewportListener viewportListener;

    public interface ViewportListener {
        void onViewportChanged(double minX, double maxX);
    }

    /**
     * completeRange picks the content extent over the visible viewport; the four getters differ
     * only in which side they read.
     */
    public final double getMaxX(boolean completeRange) {
        return (completeRange ? this.contentBounds : this.viewport).right;
    }

    public final double getMaxY(boolean completeRange) {
        return (completeRange ? this.contentBounds : this.viewport).top;
    }

    public final double getMinX(boolean completeRange) {
        return (completeRange ? this.contentBounds : this.viewport).left;
    }

    public final double getMinY(boolean completeRange) {
        return (completeRange ? this.contentBounds : this.viewport).bottom;
    }

    public GraphGestureController(GraphView graphView) {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
                GraphGestureController graphGestureController = GraphGestureController.this;
                GraphView graph = graphGestureController.graphView;
                // A disabled graph consumes the event without moving anything; drag switched off
                // or an active pinch declines it.
                if (graph.gesturesDisabled) {
                    return true;
                }
                if (!graphGestureController.dragEnabled || graphGestureController.scaleInProgress) {
                    return false;
                }
                ViewportBounds current = graphGestureController.viewport;
                // Pixel distance becomes data units at the current zoom: a 10-wide viewport over
                // 500 px with distanceX 50 gives deltaX 1. The y form is negative because top
                // exceeds bottom, so a positive distanceY moves the window down.
                double deltaX = (current.right - current.left) * distanceX / graph.getGraphContentWidth();
                double deltaY = (current.bottom - current.top) * distanceY / graph.getGraphContentHeight();
                ViewportBounds content = graphGestureController.contentBounds;
                ViewportBounds limits = graphGestureController.limits;
                // The scroll range is the content extent widened by any set limit on each side.
                double minX = content.left;
                if (!Double.isNaN(limits.left)) {
                    minX = Math.min(minX, limits.left);
                }
                double maxX = content.right;
                if (!Double.isNaN(limits.right)) {
                    maxX = Math.max(maxX, limits.right);
                }
                double rangeX = maxX - minX;
                double minY = content.bottom;
                if (!Double.isNaN(limits.bottom)) {
                    minY = Math.min(minY, limits.bottom);
                }
                double maxY = content.top;
                if (!Double.isNaN(limits.top)) {
                    maxY = Math.max(maxY, limits.top);
                }
                double rangeY = maxY - minY;
                // totalWidth is the pixel width the whole range would take at this zoom, and
                // scrolledX is the pixel offset of the new left edge before clamping: range 0..20
                // and viewport 0..10 over 500 px give totalWidth 1000, and a left edge moved to 12
                // gives scrolledX 600.
                int totalWidth = (int) (rangeX / (current.right - current.left) * graph.getGraphContentWidth());
                int totalHeight = (int) (rangeY / (current.bottom - current.top) * graph.getGraphContentHeight());
                int scrolledX = (int) ((current.left + deltaX - minX) * totalWidth / rangeX);
                int scrolledY = (int) (-1.0d * ((current.bottom + deltaY - minY) * totalHeight / rangeY));
                // An axis can move only while the viewport does not already cover its range; an
                // overlay axis that can still move enables y scrolling too.
                boolean canScrollX = current.left > minX || current.right < maxX;
                boolean canScrollY = current.bottom > minY || current.top < maxY;
                GraphOverlay overlay = graph.overlay;
                boolean hasOverlay = overlay != null;
                double overlayDeltaY;
                if (hasOverlay) {
                    ViewportBounds overlayViewport = overlay.viewport;
                    // The overlay's shift is computed from its own height, so both y axes move by
                    // the same pixel distance.
                    overlayDeltaY = (overlayViewport.bottom - overlayViewport.top) * distanceY / graph.getGraphContentHeight();
                    ViewportBounds overlayContent = overlay.contentBounds;
                    canScrollY |= overlayViewport.bottom > overlayContent.bottom || overlayViewport.top < overlayContent.top;
                } else {
                    overlayDeltaY = 0.0d;
                }
                // Vertical movement also requires verticalDragEnabled.
                boolean scrollY = canScrollY & graphGestureController.verticalDragEnabled;
                if (canScrollX) {
                    // keep the horizontal shift inside the content range
                    if (deltaX < 0.0d) {
                        // Clamping trims deltaX so the edge lands exactly on the range end:
                        // viewport 15..20 with range end 20 and deltaX 1 gives overshoot 1, so
                        // deltaX becomes 0.
                        double overshoot = current.left + deltaX - minX;
                        if (overshoot < 0.0d) {
                            deltaX -= overshoot;
                        }
                    } else {
                        double overshoot = current.right + deltaX - maxX;
                        if (overshoot > 0.0d) {
                            deltaX -= overshoot;
                        }
                    }
                    current.left += deltaX;
                    current.right += deltaX;
                    ViewportListener listener = graphGestureController.viewportListener;
                    // Only horizontal movement notifies the listener, with the viewport x range
                    // after the shift.
                    if (listener != null) {
                        listener.onViewportChanged(graphGestureController.getMinX(false), graphGestureController.getMaxX(false));
                    }
                }
                if (scrollY) {
                    // With an overlay neither y axis is clamped, so both can scroll past the
                    // content.
                    if (!hasOverlay) {
                        // keep the vertical shift inside the content range
                        if (deltaY < 0.0d) {
                            double overshoot = current.bottom + deltaY - minY;
                            if (overshoot < 0.0d) {
                                deltaY -= overshoot;
                            }
                        } else {
                            double overshoot = current.top + deltaY - maxY;
                            if (overshoot > 0.0d) {
                                deltaY -= overshoot;
                            }
                        }
                    }
                    current.top += deltaY;
                    current.bottom += deltaY;
                    if (hasOverlay) {
                        ViewportBounds overlayViewport = graph.overlay.viewport;
                        overlayViewport.top += overlayDeltaY;
                        overlayViewport.bottom += overlayDeltaY;
                    }
                }
                // Glows use the unclamped offsets from before the trim, so they fire when the drag
                // tried to pass an end.
                if (canScrollX && scrolledX < 0) {
                    float pull = (float) scrolledX / graph.getGraphContentWidth();
                    graphGestureController.leftGlow.onPull(pull);
                }
                if (!hasOverlay && scrollY && scrolledY < 0) {
                    float pull = (float) scrolledY / graph.getGraphContentHeight();
                    graphGestureController.bottomGlow.onPull(pull);
                }
                // The right edge is past the end when scrolledX exceeds totalWidth minus the
                // visible width; with totalWidth 1000, width 500 and scrolledX 600, the pull is
                // (500 + 600 - 1000) / 500 = 0.2.
                if (canScrollX && scrolledX > totalWidth - graph.getGraphContentWidth()) {
                    float pull = (float) (graph.getGraphContentWidth() + (scrolledX - totalWidth)) / graph.getGraphContentWidth();
                    graphGestureController.rightGlow.onPull(pull);
                }
                if (!hasOverlay && scrollY && scrolledY > totalHeight - graph.getGraphContentHeight()) {
                    float pull = (float) (graph.getGraphContentHeight() + (scrolledY - totalHeight)) / graph.getGraphContentHeight();
                    graphGestureController.bottomGlow.onPull(pull);
                }
                // refresh(true) and then invalidation redraw the graph with the moved bounds;
                // returning true consumes the scroll.
                graph.refresh(true);
                graph.postInvalidateOnAnimation();
                return true;
            }

            @Override
            public final boolean onDown(MotionEvent motionEvent) {
                GraphGestureController graphGestureController = GraphGestureController.this;
                if (graphGestureController.graphView.gesturesDisabled) {
                    return true;
                }
                if (!graphGestureController.dragEnabled || graphGestureController.scaleInProgress) {
                    return false;
                }
                // A new touch releases any glow left from the last drag and stops the scroller;
                // returning true consumes the down event.
                graphGestureController.leftGlow.onRelease();
                graphGestureController.rightGlow.onRelease();
                graphGestureController.bottomGlow.onRelease();
                graphGestureController.topGlow.onRelease();
                graphGestureController.scroller.forceFinished(true);
                graphGestureController.graphView.postInvalidateOnAnimation();
                return true;
            }

            @Override
            public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
                // Flings are consumed without starting any motion.
                return true;
            }
        };
        // limits start all NaN, so only the content extent bounds scroll and zoom until a side is
        // set.
        this.viewport = new ViewportBounds();
        this.contentBounds = new ViewportBounds();
        this.limits = new ViewportBounds(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        this.scroller = new OverScroller(graphView.getContext());
        this.bottomGlow = new EdgeEffectCompat(graphView.getContext());
        this.topGlow = new EdgeEffectCompat(graphView.getContext());
        this.leftGlow = new EdgeEffectCompat(graphView.getContext());
        this.rightGlow = new EdgeEffectCompat(graphView.getContext());
        this.gestureDetector = new GestureDetector(graphView.getContext(), gestureListener);
        this.scaleDetector = new ScaleGestureDetector(graphView.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                GraphGestureController graphGestureController = GraphGestureController.this;
                // Clearing the flag lets drags resume; the listener hears the final x range once
                // per pinch, since onScale itself does not notify.
                graphGestureController.scaleInProgress = false;
                ViewportListener listener = graphGestureController.viewportListener;
                if (listener != null) {
                    double minX = graphGestureController.getMinX(false);
                    double maxX = graphGestureController.getMaxX(false);
                    listener.onViewportChanged(minX, maxX);
                }
                graphGestureController.graphView.postInvalidateOnAnimation();
            }

            @Override
            public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                GraphGestureController graphGestureController = GraphGestureController.this;
                // Returning false rejects the pinch, so the detector calls neither onScale nor
                // onScaleEnd for it and scaleInProgress stays false.
                if (graphGestureController.graphView.gesturesDisabled) {
                    return false;
                }
                if (!graphGestureController.zoomEnabled) {
                    return false;
                }
                graphGestureController.scaleInProgress = true;
                return true;
            }

            @Override
            public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                GraphGestureController graphGestureController = GraphGestureController.this;
                ViewportBounds viewportBounds = graphGestureController.viewport;
                double right = viewportBounds.right;
                double left = viewportBounds.left;
                double width = right - left;
                double center = width / 2.0d + left;
                // Width is divided by the scale ratio about the centre: viewport 0..10 with factor
                // 2 becomes 2.5..7.5, and with factor 0.5 becomes -5..15 before clamping.
                double newWidth = width / (graphGestureController.zoomAxesSeparately ? scaleGestureDetector.getCurrentSpanX() / scaleGestureDetector.getPreviousSpanX() : scaleGestureDetector.getScaleFactor());
                double newLeft = center - newWidth / 2.0d;
                viewportBounds.left = newLeft;
                viewportBounds.right = newLeft + newWidth;
                double minX = graphGestureController.getMinX(true);
                ViewportBounds limits = graphGestureController.limits;
                if (!Double.isNaN(limits.left)) {
                    minX = Math.min(minX, limits.left);
                }
                // A left edge below the range start is moved onto it, keeping the new width.
                if (viewportBounds.left < minX) {
                    viewportBounds.left = minX;
                    viewportBounds.right = minX + newWidth;
                }
                double maxX = graphGestureController.getMaxX(true);
                if (!Double.isNaN(limits.right)) {
                    maxX = Math.max(maxX, limits.right);
                }
                // Only for a zero width, right is set to the range end.
                if (newWidth == 0.0d) {
                    viewportBounds.right = maxX;
                }
                double clampedLeft = viewportBounds.left;
                double overshoot = clampedLeft + newWidth - maxX;
                // Past the range end the window is shifted back, and if that would cross the start
                // it becomes the whole range: content 0..10 and viewport 6..10 with factor 0.5
                // give 4..12, shifted to 2..10; factor 0.25 gives 0..16, and the shift to -6
                // yields 0..10.
                if (overshoot > 0.0d) {
                    double shiftedLeft = clampedLeft - overshoot;
                    if (shiftedLeft > minX) {
                        viewportBounds.left = shiftedLeft;
                        viewportBounds.right = shiftedLeft + newWidth;
                    } else {
                        viewportBounds.left = minX;
                        viewportBounds.right = maxX;
                    }
                }
                GraphView graph = graphGestureController.graphView;
                // Y zooms only with separate axes and non-zero spans on both events, since a zero
                // span would give a zero or infinite ratio.
                if (graphGestureController.zoomAxesSeparately && scaleGestureDetector.getCurrentSpanY() != 0.0f && scaleGestureDetector.getPreviousSpanY() != 0.0f) {
                    boolean hasOverlay = graph.overlay != null;
                    double bottom = viewportBounds.bottom;
                    // Height is top minus bottom, which is positive; the new height is centred on
                    // the old midpoint just as on x.
                    double height = (bottom - viewportBounds.top) * -1.0d;
                    double newHeight = height / (scaleGestureDetector.getCurrentSpanY() / scaleGestureDetector.getPreviousSpanY());
                    viewportBounds.top = (viewportBounds.bottom = height / 2.0d + bottom - newHeight / 2.0d) + newHeight;
                    // Without an overlay the y range is clamped like x, with bottom as the low
                    // edge and top as the high edge.
                    if (!hasOverlay) {
                        double minY = graphGestureController.getMinY(true);
                        if (!Double.isNaN(limits.bottom)) {
                            minY = Math.min(minY, limits.bottom);
                        }
                        if (viewportBounds.bottom < minY) {
                            viewportBounds.bottom = minY;
                            viewportBounds.top = minY + newHeight;
                        }
                        double maxY = graphGestureController.getMaxY(true);
                        if (!Double.isNaN(limits.top)) {
                            maxY = Math.max(maxY, limits.top);
                        }
                        if (newHeight == 0.0d) {
                            viewportBounds.top = maxY;
                        }
                        double clampedBottom = viewportBounds.bottom;
                        double overshootY = clampedBottom + newHeight - maxY;
                        if (overshootY > 0.0d) {
                            double shiftedBottom = clampedBottom - overshootY;
                            if (shiftedBottom > minY) {
                                viewportBounds.bottom = shiftedBottom;
                                viewportBounds.top = shiftedBottom + newHeight;
                            } else {
                                viewportBounds.bottom = minY;
                                viewportBounds.top = maxY;
                            }
                        }
                    } else {
                        // the overlay scale is zoomed without clamping
                        ViewportBounds overlayViewport = graph.overlay.viewport;
                        // The primary y axis was already rescaled above without clamping; the
                        // overlay gets the same ratio.
                        double overlayBottom = overlayViewport.bottom;
                        double overlayHeight = (overlayBottom - overlayViewport.top) * -1.0d;
                        double newOverlayHeight = overlayHeight / (scaleGestureDetector.getCurrentSpanY() / scaleGestureDetector.getPreviousSpanY());
                        overlayViewport.top = (overlayViewport.bottom = overlayHeight / 2.0d + overlayBottom - newOverlayHeight / 2.0d) + newOverlayHeight;
                    }
                }
                graph.refresh(true);
                graph.postInvalidateOnAnimation();
                return true;
            }
        });
        // The field is set after the listeners are built; this works because they read it only
        // when events arrive.
        this.graphView = graphView;
        this.lastX = Double.NaN;
        this.lastY = Double.NaN;
        this.scaleMode = 1;
        this.panMode = 1;
    }
}
