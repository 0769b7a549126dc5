/*
 * Draws a small floating status badge: a half-transparent rounded rectangle with an icon at the
 * left and a speed string toward the right. setSpeedText stores the string and requests a redraw.
 * onMeasure fixes the size and builds the paints and icon bitmap that onDraw then uses, so drawing
 * depends on a measure pass having run first.
 */
package com.example.ivy.speedtestui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.neuntech.speed.test.R;

@SuppressLint("NewApi")
public class FloatStateView extends View {
    /**
     * Fixed pixel size computed once from density-independent units; onMeasure reports it
     * regardless of the parent's constraints.
     */
    public int width = NetworkInfo.dpToPx(90);
    public int height = NetworkInfo.dpToPx(27);

    private Bitmap iconBitmap;

    private Paint bgPaint;
    private Paint textPaint;
    private String speedText = "0B/S";

    private int dragState = 1;

    boolean dragging = false;


    public FloatStateView(Context context) {
        this(context, null);
    }

    public FloatStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The software layer is set at construction, before any drawing happens.
        setSoftwareLayer();
    }

    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(Color.argb(128, 0, 0, 0));

        textPaint = new Paint();
        textPaint.setTextSize(NetworkInfo.dpToPx(15));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        Typeface appTypeface = Typeface.createFromAsset(getContext().getAssets(), "TCM.TTF");
        if (appTypeface != null)
            textPaint.setTypeface(appTypeface);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.float_wifi);
        iconBitmap = Bitmap.createScaledBitmap(icon, icon.getWidth(),
                icon.getHeight(), true);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measure specs are ignored. initPaints runs on every measure pass, so the paints,
        // typeface and icon bitmap are rebuilt each time.
        setMeasuredDimension(width, height);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, NetworkInfo.dpToPx(10),
                NetworkInfo.dpToPx(10), bgPaint);


        // The icon sits 6dp from the left edge and is centred vertically using integer division.
        canvas.drawBitmap(iconBitmap, NetworkInfo.dpToPx(6),
                (height - iconBitmap.getHeight()) / 2, null);


        float textWidth = textPaint.measureText(speedText);
        // Dividing the free space by 1.5 instead of 2 shifts the text right of centre. For
        // example, with a width of 270 and text width 120, x is 150 / 1.5 = 100.
        float textX = (width - textWidth) / 1.5f;

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The baseline is half the height plus half of (|ascent| − descent), which centres the
        // glyphs vertically, then moved down a further 2dp.
        float textY = (height / 2) + ((Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2)
                + NetworkInfo.dpToPx(2);

        canvas.drawText(speedText, textX, textY, textPaint);
    }

    public void setDragState(int state) {

    }

    public void setSpeedText(String speed){
        this.speedText = speed;
        // postInvalidate schedules a redraw from any thread, so callers need not be on the UI
        // thread.
        postInvalidate();
    }

    /**
     * Draws this view on a software layer.
     */
    private void setSoftwareLayer() {
        try {
            // setLayerType is called only on Honeycomb or later, and any exception it raises is
            // logged instead of propagated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
