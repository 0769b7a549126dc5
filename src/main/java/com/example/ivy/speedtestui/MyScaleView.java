/*
 * Draws a speed gauge around a center point in the lower part of the view: a 240° background arc,
 * a glowing progress arc, tick marks, value labels and a scaled needle bitmap. The constructor
 * reads sizes and the needle image from styled attributes and dimension resources and builds the
 * paints. onSizeChanged fixes the center, and each onDraw renders from currentValue, which
 * animateTo drives through a ValueAnimator before reporting the finish to an AnimEndListener. One
 * value unit equals one degree of arc, so the default maxValue of 240 fills the arc.
 */
package com.example.ivy.speedtestui;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.neuntech.speed.test.R;

import java.util.ArrayList;

public class MyScaleView extends View {

    private Paint arcPaint;
    private Paint progressPaint;

    private Paint tickPaint;
    private Paint labelPaint;
    private Paint activeLabelPaint;
    private Paint valuePaint;

    private Bitmap needleBitmap;

    private ValueAnimator animator;
    private float animFrom; // Animation start value

    private int textSize = 24;//刻度文本的字体大小;

    AnimEndListener animListener;

    private int[] scaleValues = new int[]{0, 1, 2, 5, 10, 30, 50};

    private float arcRadius; //刻度圆圈的半径
    private float textOffset;//刻度文本与刻度线的间距
    private float tickRadius; //刻度线所在的半径
    private float tickStrokeWidth;//刻度线的宽度

    private float majorTickWidth;
    private float minorTickWidth;

    private ArrayList<Integer[]> colorSteps = new ArrayList<>();

    private float minSide = 0;

    private int arcStrokeWidth;

    private float centerY = 0, centerX = 0, halfHeight = 0;

    // Main scale
    private float tickCount = 6;
    private float maxValue = 240;
    private float currentValue = 0;
    private float targetValue = 0;

    private boolean useKbUnit = true;

    private Context context;

    public MyScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public MyScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyScaleView);

        arcRadius = getResources().getDimension(R.dimen.d84);
        tickRadius = getResources().getDimension(R.dimen.d100);
        majorTickWidth = getResources().getDimension(R.dimen.d14);
        minorTickWidth = getResources().getDimension(R.dimen.d8);
        textOffset = getResources().getDimension(R.dimen.d8);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            // 按 MyScaleView 样式属性的下标读取
            switch (attr) {
                // Cases are raw indices into the MyScaleView styleable array, so they depend on
                // the declared attribute order. Only attributes present in XML are visited, so a
                // field whose attribute is absent keeps the default set above.
                case 0:
                    arcRadius = a.getDimension(attr, getResources().getDimension(R.dimen.d84));
                    break;
                case 4:
                    tickRadius = a.getDimension(attr, getResources().getDimension(R.dimen.d100));
                    break;
                case 2:
                    majorTickWidth = a.getDimension(attr, getResources().getDimension(R.dimen.d14));
                    break;
                case 5:
                    minorTickWidth = a.getDimension(attr, getResources().getDimension(R.dimen.d8));
                    break;
                case 1:
                    textOffset = a.getDimension(attr, getResources().getDimension(R.dimen.d8));
                    break;
                case 3:
                    // The cast requires a BitmapDrawable. A missing drawable falls back to the
                    // bundled needle2 image, and so does an absent attribute, through the check
                    // after the loop.
                    BitmapDrawable drawable = (BitmapDrawable) a.getDrawable(attr);
                    if (drawable != null)
                        needleBitmap = drawable.getBitmap();
                    else
                        needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.needle2);
                    break;
            }
        }

        a.recycle();
        if (needleBitmap == null)
            needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.needle2);

        //刻度线的宽度
        tickStrokeWidth = getResources().getDimensionPixelSize(R.dimen.d2);
        //圆圈的宽度
        arcStrokeWidth = getResources().getDimensionPixelSize(R.dimen.d10);

        //圆圈的角度为240度（不包含一缺口）
        float scaleAngleTotal = 240 / (scaleValues.length - 1);
        //遍历刻度值数组以便计算圓圈的变色色值范围。
        float scaleAngle = 0;

        // scaleAngleTotal was divided as integers before widening: 240 / 6 gives 40, so the seven
        // pairs get alpha 0, 42, 85, 127, 170, 212 and 255; with eight values the step would be
        // 34, not 34.3. The list is built from the scale values present at construction and is not
        // rebuilt by setScaleValues.
        for (int ignored : scaleValues) {
            int alpha = (int) (255 * (scaleAngle == 0 ? 0 : scaleAngle / 240));
            int dealpha = 255 - alpha;
            colorSteps.add(new Integer[]{alpha, dealpha});

            //累加每刻度角度。
            scaleAngle += scaleAngleTotal;
        }

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.A1));
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);

        /**
         * 为圆圈渲染了一层颜色。
         */
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.A4));
        progressPaint.setStrokeWidth(arcStrokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        // BlurMaskFilter is not drawn under hardware acceleration, so the whole view uses a
        // software layer to get the glow around the progress arc.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        progressPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID));

        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        //渲染刻度
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStrokeWidth(tickStrokeWidth);
        //渲染刻度值
        textSize = this.getResources().getDimensionPixelSize(R.dimen.s13);
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(textSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);

        //渲染动态刻度值
        activeLabelPaint = new TextPaint();
        activeLabelPaint.setAntiAlias(true);
        activeLabelPaint.setStyle(Paint.Style.FILL);
        activeLabelPaint.setTextSize(textSize);
        activeLabelPaint.setTextAlign(Paint.Align.CENTER);
        activeLabelPaint.setColor(ContextCompat.getColor(context, R.color.A4));
        activeLabelPaint.setFakeBoldText(true);
        //渲染当前值

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL);

        valuePaint.setTextSize(30);

        valuePaint.setTextAlign(Paint.Align.CENTER);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeGeometry(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAll(canvas);
    }

    //计算中心点位置
    private void computeGeometry(int w, int h) {
        // centerX and centerY use integer division before they become floats. centerY sits three
        // quarters of the way down, e.g. a 600×400 view puts the arc center at (300, 300), so most
        // of the arc, which opens at the bottom, fits in the space above.
        minSide = w < h ? w : h;

        centerX = w / 2;
        halfHeight = h / 2;
        centerY = h * 3 / 4;

        dpToPx(6);
    }

    /**
     * Later layers paint over earlier ones: arcs and ticks come first, then the grey labels, then
     * the needle, whose step also repaints the reached labels in the accent color.
     */
    private void drawAll(Canvas canvas) {
        drawArcs(canvas);
        drawScaleLabels(canvas);
        drawNeedle(canvas);
    }

    //画圆圈
    private void drawArcs(Canvas canvas) {
        // Canvas angles start at 3 o'clock and grow clockwise, so starting at -210° (the same as
        // 150°, lower left) and sweeping 240° ends at 30°, lower right, leaving a 120° gap at the
        // bottom.
        final RectF fullArc = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);

        //画圆
        canvas.drawArc(fullArc, -210f, 240f, false, arcPaint);

        //画圆形动态条
        if (currentValue > 0) {
            // currentValue is used directly as the sweep in degrees, e.g. 60 fills the first 60°
            // from the lower left.
            canvas.drawArc(fullArc, -210f, currentValue, false, progressPaint);
        }

        //画刻度
        canvas.save();
        canvas.translate(centerX, centerY);
        // Each tick is drawn along the rotated +y axis, which points down (90°) at first; rotating
        // by 60° turns it to 150°, the start of the arc, and each loop step then adds tickAngle.
        canvas.rotate(60);

        // With tickCount 6 the step is 40°, so seven ticks sit at 150°, 190° and so on up to 390°
        // (30°); even indexes get the long major length and odd ones the short minor length.
        float tickAngle = 240 / tickCount;
        for (int i = 0; i < tickCount + 1; i++) {
            if (0 == i % 2) {//刻度渲染
                if (currentValue >= (tickAngle * i)) {
                    // setColor also resets alpha, so setAlpha has to follow it every time to keep
                    // the ticks at half opacity.
                    tickPaint.setColor(Color.WHITE);
                    tickPaint.setAlpha(128);
                    canvas.drawLine(0, tickRadius - majorTickWidth / 2, 0, tickRadius + majorTickWidth / 2, tickPaint);
                } else {
                    tickPaint.setColor(Color.WHITE);
                    tickPaint.setAlpha(128);
                    canvas.drawLine(0, tickRadius - majorTickWidth / 2, 0, tickRadius + majorTickWidth / 2, tickPaint);
                }
            } else {
                tickPaint.setColor(Color.WHITE);

                tickPaint.setAlpha(128);
                canvas.drawLine(0, tickRadius - minorTickWidth / 2, 0, tickRadius + minorTickWidth / 2, tickPaint);
            }
            canvas.rotate(tickAngle);
        }
        canvas.restore();
    }

    //画刻度值
    private void drawScaleLabels(Canvas canvas) {
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAlpha(128);
        // The 240° span is split over the gaps between labels, which gives 40° in radians for
        // seven values, the same as the tick spacing.
        double angleStep = Math.PI / (scaleValues.length - 1) * 4.0 / 3.0;
        double angle = 0;

        float arcRadiusToLabels = this.tickRadius + this.textOffset + this.majorTickWidth;
        for (int i = 0; i < scaleValues.length; i++) {
            //计算每一个文本的角度，根据三角函数计算刻度值的位置
            double argCurr = angle + (i - 0.8) * angleStep;
            Log.e("argCurr", argCurr * 180 / Math.PI + "");
            String txt;
            if (useKbUnit) {
                // In kB mode the label is the value times 1024, e.g. 5 shows as 5120.
                txt = 1024 * scaleValues[i] + "";
            } else {
                txt = scaleValues[i] + "";
            }
            float textWidth = labelPaint.measureText(txt);
            // Angles here are measured from the left of the center and turn clockwise, so label i
            // lands at canvas angle 148° + 40°·i, 2° before its tick because of the 0.8 offset.
            // Half the text width is added only to the horizontal radius, which keeps wide labels
            // off the ticks.
            float x = (float) (centerX - Math.cos(argCurr) * (arcRadiusToLabels + textWidth / 2f));
            float y = (float) (centerY - Math.sin(argCurr) * arcRadiusToLabels);
            canvas.drawText(txt, x, y, labelPaint);
        }
    }

    //画动态刻度值
    private void drawActiveLabels(Canvas canvas) {
        double angleStep = Math.PI / (scaleValues.length - 1) * 4.0 / 3.0;
        double angle = 0;
        float arcRadiusToLabels = tickRadius + textOffset + majorTickWidth;
        // One unit is one degree and labels are 40° apart, so floor(currentValue / 40) is the last
        // label the progress has reached: 95 lights labels 0 to 2, and 240 lights all seven.
        int colorStep = (int) Math.floor(currentValue / 40.0f);
        // A step past the last label, which starts at currentValue 280 with seven values, draws no
        // active labels at all.
        if (colorStep < scaleValues.length) {
            for (int i = 0; i <= colorStep; i++) {
                double argCurr = angle + (i - 0.8) * angleStep;
                String txt;
                if (useKbUnit) {
                    txt = 1024 * scaleValues[i] + "";
                } else {
                    txt = scaleValues[i] + "";
                }

                float textWidth = activeLabelPaint.measureText(txt);

                float x = (float) (centerX - Math.cos(argCurr) * (arcRadiusToLabels + textWidth / 2f));
                float y = (float) (centerY - Math.sin(argCurr) * arcRadiusToLabels);

                canvas.drawText(txt, x, y, activeLabelPaint);
            }
        }
    }

    //画指针
    private void drawNeedle(Canvas canvas) {
        float angle = 0;
        // At zero only the needle is drawn, so drawActiveLabels, which would light label 0, is
        // skipped.
        if (currentValue == 0) {
            //-291度是比较合适的指向的位置
            drawNeedleAt(canvas, -291);
        } else {
            //当前值除于100代表比例，eg 20/100 = 0.2，根据240度计算，角度需要多大然后调整至合适指向的位置

            angle = currentValue / 100 * 240 - 291;
            // Combined with the ×3/7 in drawNeedleAt, the needle turns about 1.03° per unit, close
            // to the arc's 1° per unit: 0 gives a final rotation of -121°, 100 gives -18° and 240
            // gives 125°.
            drawNeedleAt(canvas, (int) angle);
            drawActiveLabels(canvas);
        }

    }

    private void drawNeedleAt(Canvas canvas, int angle) {
        //按比例放大
        Matrix matrix = new Matrix();
        float width = this.needleBitmap.getWidth();
        float height = this.needleBitmap.getHeight();
        // Each side is scaled on its own to 1.5 × arcRadius, so a non-square needle image is
        // stretched to a square, e.g. 100×40 px becomes 252×252 px when arcRadius is 168 px.
        float scaleWidth = (float) (arcRadius / width * 1.5);
        float scaleHeight = (float) (arcRadius / height * 1.5);
        Log.e("beforescale", "width=" + this.needleBitmap.getWidth() + "height=" + this.needleBitmap.getHeight() + "scaleWidth=" + scaleWidth + "scaleHeight=" + scaleHeight);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scale = Bitmap.createBitmap(this.needleBitmap, 0, 0, this.needleBitmap.getWidth(),
                this.needleBitmap.getHeight(), matrix, true);
        // Integer math truncates toward zero here, e.g. -291 × 3 / 7 gives -124, not -125.
        int nowAngle = angle * 3 / 7;
        //加3修正刻度和指针的位置误差
        drawRotatedBitmap(canvas, null, scale, nowAngle + 3, centerX - scale.getWidth() / 2, centerY - scale.getHeight() / 2);//绕图片中心旋转
        Log.e("needlerotate", nowAngle + "");
    }

    /**
     * bmp 源图
     * rotation 旋转角度
     * posX 图片左上角的X坐标
     * posY 图片左上角的Y坐标
     */
    private void drawRotatedBitmap(Canvas canvas, Paint paint, Bitmap bmp, float rotation, float posX, float posY) {
        Matrix matrix = new Matrix();
        //旋转原图
        int w = bmp.getWidth() / 2;
        int h = bmp.getHeight() / 2;
        Log.e("posXposY", "posX=" + posX + "posY=" + posY);
        Log.e("afterscale", "width=" + bmp.getWidth() + "height=" + bmp.getHeight());
        // Moves the bitmap's center to the origin, rotates it there, then moves it so its
        // unrotated top-left would sit at posX, posY; the net effect is a rotation about the image
        // center, placed at posX + w, posY + h.
        matrix.postTranslate(-w, -h);
        matrix.postRotate(rotation);
        matrix.postTranslate(posX + w, posY + h);
        canvas.drawBitmap(bmp, matrix, paint);
    }

    private void startAnimation(long delay, long duration) {
        // A new target replaces the running animation, which then neither moves nor reports an end.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofObject(new ScaleValueEvaluator(), animFrom, targetValue);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentValue = (float) animation.getAnimatedValue();
                Log.e("mCurrentValue", "mCurrentValue=" + currentValue + "mValue2=" + animFrom + "mValue=" + targetValue);
                invalidate();
            }
        });
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animListener != null) {
                    animListener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 是否开启小/大单位
     */
    public void setSwitch_unit(boolean isKb) {
        this.useKbUnit = isKb;
        // postInvalidate lets this be called off the UI thread; the labels change on the next
        // draw.
        this.postInvalidate();
    }

    //设置刻度值
    public void setScaleValues(int[] scaleValues) {
        // Keeps the caller's array without redrawing; the change shows on the next draw and also
        // changes the label angle step.
        this.scaleValues = scaleValues;
    }

/*设置外部显示的值
参数：当前速度，目标速度，动态延迟时间，动态的时间
 */

    public void animateTo(int currNetSpeed, int targetNetSpeed, long animDelay, long animTime) {
        // Targets outside 0 to 240 only show a toast and leave any running animation alone. The
        // start value comes from currNetSpeed, not from the displayed value, so a different number
        // makes the gauge jump.
        if (targetNetSpeed > this.maxValue || targetNetSpeed < 0) {
            Toast.makeText(this.getContext(), "数据值超过范围", Toast.LENGTH_SHORT).show();
        } else {
            targetValue = targetNetSpeed;
            animFrom = currNetSpeed;
            startAnimation(animDelay, animTime);
        }
    }

    //dp转换px
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setOnAnimListener(AnimEndListener animListener) {
        this.animListener = animListener;
    }

    public interface AnimEndListener {
        void onAnimationEnd();
    }

    //刻度值变化处理
    private class ScaleValueEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Float) startValue, (Float) endValue);
        }

        public Float interpolate(float fraction, Float startValue, Float endValue) {
            // Interpolates in a straight line between the ends; the
            // AccelerateDecelerateInterpolator shapes fraction before it arrives here, e.g. 0.25
            // from 20 to 100 gives 40.
            return startValue + fraction * (endValue - startValue);
        }
    }
}
