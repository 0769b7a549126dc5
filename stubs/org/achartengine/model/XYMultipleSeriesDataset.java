package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's dataset: the series a chart draws; a adds one.
 */
public class XYMultipleSeriesDataset {
    public final List<XYSeries> series = new ArrayList<>();

    public void a(XYSeries s) {
        series.add(s);
    }
}
