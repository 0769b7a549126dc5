package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Stand-in for the chart library's chart view: draws each series as a line in its renderer's
 * colour and width, scaled to fill the plot, with the y axis starting at 0 or below.
 */
public class GraphicalView extends View {
    private static final int MARGIN = 4;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Unlike the AChartEngine view, this stub draws no axis labels, chart titles or legend and
     * handles no touch, so the panning flags change nothing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float left = MARGIN, top = MARGIN, w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
        canvas.drawColor(renderer.marginsColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.backgroundColor);
        canvas.drawRect(left, top, left + w, top + h, paint);

        // Starting minY at 0 keeps 0 inside the y range whatever the data holds, while
        // AChartEngine by default takes the y minimum from the data.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = -Double.MAX_VALUE;
        for (XYSeries s : dataset.series) {
            for (double[] p : s.points) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.axesColor);
        if (renderer.showGrid) {
            for (int i = 1; i <= renderer.xGridLines; i++) {
                float x = left + w * i / (renderer.xGridLines + 1);
                canvas.drawLine(x, top, x, top + h, paint);
            }
            for (int i = 1; i <= renderer.yGridLines; i++) {
                float y = top + h * i / (renderer.yGridLines + 1);
                canvas.drawLine(left, y, left + w, y, paint);
            }
        }
        canvas.drawLine(left, top, left, top + h, paint);
        canvas.drawLine(left, top + h, left + w, top + h, paint);

        for (int i = 0; i < dataset.series.size() && i < renderer.renderers.size(); i++) {
            XYSeriesRenderer r = renderer.renderers.get(i);
            Path line = new Path();
            float firstX = 0, lastX = 0;
            boolean started = false;
            paint.setColor(r.color);
            for (double[] p : dataset.series.get(i).points) {
                lastX = (float) (left + (p[0] - minX) / spanX * w);
                float y = (float) (top + h - (p[1] - minY) / spanY * h);
                if (!started) {
                    started = true;
                    firstX = lastX;
                    line.moveTo(lastX, y);
                } else {
                    line.lineTo(lastX, y);
                }
                if (r.showPoints) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(lastX, y, r.width * 1.5f, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r.width);
            canvas.drawPath(line, paint);
            if (r.fillBelow) {
                line.lineTo(lastX, top + h);
                line.lineTo(firstX, top + h);
                line.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(64);
                canvas.drawPath(line, paint);
            }
        }
    }
}
