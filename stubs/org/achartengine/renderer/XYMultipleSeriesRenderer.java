package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's chart renderer: c(int) is the colour around the plot, b(int)
 * the plot's background, r(int) the axes' colour, o(int) and q(int) the number of vertical and
 * horizontal grid lines drawn when f(true) turns the grid on, e(boolean) the legend and
 * b(boolean, boolean) panning (kept, neither is drawn here), a adds a series renderer.
 */
public class XYMultipleSeriesRenderer {
    /**
     * An axes colour left unset stays 0, which is fully transparent, so no axes show; the
     * AChartEngine renderer starts with light gray axes.
     */
    public int marginsColor, backgroundColor, axesColor, xGridLines, yGridLines;
    public boolean showLegend, showGrid, panX, panY;
    public final List<XYSeriesRenderer> renderers = new ArrayList<>();

    public void o(int xGridLines) {
        this.xGridLines = xGridLines;
    }

    public void q(int yGridLines) {
        this.yGridLines = yGridLines;
    }

    public void e(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void c(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    public void b(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void b(boolean panX, boolean panY) {
        this.panX = panX;
        this.panY = panY;
    }

    public void f(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void r(int axesColor) {
        this.axesColor = axesColor;
    }

    public void a(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }
}
