package app.graph.gesture;

/**
 * A second Y scale drawn over the graph: its visible range and the range of its content.
 */
public final class GraphOverlay {
    public final ViewportBounds viewport = new ViewportBounds();
    public final ViewportBounds contentBounds = new ViewportBounds();
}
