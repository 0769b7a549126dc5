/*
 * Records only the strings and arc sweep angles a view draws, so tests can check a gauge's labels
 * and needle without pixels; of runs one full draw pass into a fresh log.
 */
package com.example.ivy.speedtestui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A canvas that keeps the texts and arc sweeps drawn on it. */
class DrawLog extends Canvas {
    final List<String> texts = new ArrayList<>();
    final List<Float> sweeps = new ArrayList<>();

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        // Sweeps are kept in drawing order.
        sweeps.add(sweepAngle);
    }

    static DrawLog of(android.view.View view) {
        DrawLog log = new DrawLog();
        view.draw(log);
        return log;
    }
}
