package app.graph.gesture;

/**
 * A rectangle in data units, with top as the larger Y value and bottom as the smaller.
 */
public final class ViewportBounds {
    public double left;
    public double top;
    public double right;
    public double bottom;

    public ViewportBounds() {
    }

    public ViewportBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
