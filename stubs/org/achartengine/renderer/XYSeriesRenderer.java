package org.achartengine.renderer;

/**
 * Stand-in for the chart library's series renderer: a(int) sets the line colour, a(float) its
 * width, a(boolean) fills the area below the line, b(boolean) marks each point.
 */
public class XYSeriesRenderer {
    public int color = 0xFF0000FF;
    public float width = 1;
    public boolean fillBelow, showPoints;

    public void a(int color) {
        this.color = color;
    }

    public void a(float width) {
        this.width = width;
    }

    public void a(boolean fillBelow) {
        this.fillBelow = fillBelow;
    }

    public void b(boolean showPoints) {
        this.showPoints = showPoints;
    }
}
