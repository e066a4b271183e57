/*
 * A custom view that draws a filled upper half-disc, a number in the middle, and optionally a ring
 * with a progress arc that runs clockwise from 12 o'clock. Colours, text size and ring width come
 * from the RoundProgressBar styleable attributes, with pixel defaults. onMeasure derives the
 * centre and radius that onDraw then uses. Progress is a fraction in 0..1, either set directly by
 * setProgress or animated from 0 up to the current value by start(), which drives a Handler
 * message loop that steps the value and redraws until it passes the target.
 */
package com.lanvenex.inspector.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.lanvenex.inspector.R;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;

public class RoundProgressBar extends View {

    /**
     * Stroke paint shared by the background ring and the progress arc; onDraw switches its colour
     * between the two draws.
     */
    private Paint paint;
    /**
     * 圆环的颜色
     */
    private int roundColor;
    /**
     * 圆环进度的颜色
     */
    private int roundProgressColor;
    /**
     * 中间进度百分比的字符串的颜色
     */
    private int availabletextColor;
    /**
     * 中间进度百分比的字符串的字体
     */
    private float availabletextSize;

    private int resttextColor;

    private float resttextSize;
    /**
     * 圆形的宽度
     */
    private float roundWidth;
    /**
     * 当前进度
     */
    private float progress;
    /**
     * 动画的目标进度
     */
    private float subprogress;

    /**
     * Used as both the x and the y coordinate of the circle, and set from half the measured width
     * in onMeasure.
     */
    private int centre;//圆心
    private int radius;//半径
    private float dataUnitX;
    /**
     * Text drawn in the middle of the view; it starts as "0" until setAvailableValue replaces it.
     */
    private String availableValue;
    private float availableValueX;
    private Paint mtextPaint;
    /**
     * When false, onDraw draws only the half-disc and the text.
     */
    private boolean isShowCircle = true;
    private Paint bgPaint;

    /**
     * Message code for one animation step; the handler ignores any other code.
     */
    private final int refreshProgress = 21;
    private int state = STATE_ADD;
    private static final int STATE_ADD = 1;
    private static final int STATE_STOP = 2;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the view, and every animation step runs there. In STATE_ADD each message advances the
     * progress and queues the next one; in STATE_STOP the message clears the queue, which ends the
     * loop.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == refreshProgress) {
                switch (state) {
                    case STATE_ADD:
                        addProgressAnimation();
                        break;
                    case STATE_STOP:
                        stopProgressAnimation();
                        break;
                }
            }
        }
    };

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read into fields before the TypedArray is recycled, and initAttribute
        // must run after that because it configures its paints from these fields.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);

        //获取自定义属性和默认值
        roundColor = mTypedArray.getColor(
                R.styleable.RoundProgressBar_roundColor0, 0x99ffffff);
        roundProgressColor = mTypedArray.getColor(
                R.styleable.RoundProgressBar_roundProgressColor0, 0xffffffff);
        availabletextColor = mTypedArray.getColor(
                R.styleable.RoundProgressBar_availabletextColor0, 0xffffffff);
        // Dimension defaults are raw pixel values, used when the layout leaves the attribute out.
        availabletextSize = mTypedArray.getDimension(
                R.styleable.RoundProgressBar_availabletextSize, 100);
        resttextColor = mTypedArray.getColor(
                R.styleable.RoundProgressBar_resttextColor0, 0x99ffffff);
        resttextSize = mTypedArray.getDimension(
                R.styleable.RoundProgressBar_resttextSize0, 40);
        roundWidth = mTypedArray.getDimension(
                R.styleable.RoundProgressBar_roundWidth, 8);

        mTypedArray.recycle();
        initAttribute(context);
    }

    private void initAttribute(Context context) {
        availableValue = "0";
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);  //消除锯齿
        paint.setDither(true);

        mtextPaint = new Paint();
        mtextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mtextPaint.setStrokeWidth(0);
        mtextPaint.setAntiAlias(true);
        mtextPaint.setDither(true);
        mtextPaint.setTextSize(resttextSize);
        mtextPaint.setTextAlign(Paint.Align.CENTER);
        mtextPaint.setColor(availabletextColor);
        // This second setTextSize replaces the one above, so the centre text is sized by
        // availabletextSize.
        mtextPaint.setTextSize(availabletextSize);

        bgPaint = new Paint();
        // Fills the half-disc drawn behind the ring.
        bgPaint.setColor(getResources().getColor(R.color.detect_task_exec_monitor_timer_color));
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);  //消除锯齿
        bgPaint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The half-disc reaches 5 design pixels, converted to screen pixels by designpx2px, beyond
        // the ring radius.
        float guardTXLen = AppToolsProxy.getInstance().designpx2px(5.0f);
        RectF guardRecF = new RectF(centre - radius - guardTXLen, centre - radius - guardTXLen,
                centre + radius + guardTXLen, centre + radius + guardTXLen);
        // A start of -180 with a sweep of 180 covers the upper half, from 9 o'clock over 12 to 3
        // o'clock; useCenter set to true closes it into a filled wedge.
        canvas.drawArc(guardRecF, -180, 180, true, bgPaint);

        float mtextwidth = mtextPaint.measureText(availableValue);
        availableValueX = centre - mtextwidth / 2f;
        Rect bounds = new Rect();
        mtextPaint.getTextBounds(availableValue, 0, availableValue.length(), bounds);
        // CENTER alignment centres the text horizontally at centre, and the baseline is lowered by
        // half the glyph-bounds height so the text sits about midway vertically; for bounds from
        // -70 to 0 the baseline is centre + 35.
        canvas.drawText(availableValue, centre, centre + ((bounds.bottom - bounds.top) / 2), mtextPaint);

        if (isShowCircle) {
            /**
             * 画最外层的大圆环
             */
            paint.setColor(roundColor); //设置圆环的颜色
            paint.setStrokeWidth(roundWidth); //设置圆环的宽度
            canvas.drawCircle(centre, centre, radius, paint); //画出圆环
            /**
             * 画圆弧 ，画圆环的进度
             */
            paint.setStrokeWidth(roundWidth); //设置圆环的宽度
            paint.setColor(roundProgressColor);  //设置进度的颜色
            RectF oval = new RectF(centre - radius, centre - radius, centre
                    + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限
            // The filter turns on anti-aliasing and bitmap filtering for everything drawn on this
            // canvas from here on.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // A start of -90 is 12 o'clock and the sweep grows with progress: 0.25 gives 90
            // degrees, ending at 3 o'clock.
            canvas.drawArc(oval, -90, progress * 360, false, paint); //根据进度画圆弧
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centre = (getMeasuredWidth() / 2); //获取圆心的x坐标
        // The stroke straddles the radius, so half the stroke and half the summed horizontal
        // padding (integer-divided) are taken off. For a width of 200, roundWidth 8 and padding 10
        // on each side, centre is 100, radius is (int)(100 - 4 - 10) = 86, and the stroke's outer
        // edge lands at 90.
        radius = (int) (centre - roundWidth / 2 - (getPaddingLeft() + getPaddingRight()) / 2); //圆环的半径
    }

    public synchronized float getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(float progress) {
        // Clamps the value to [0, 1]: -0.2 becomes 0 and 1.3 becomes 1.0.
        if (progress <= 0) {
            progress = 0;
        }
        if (progress > 1.0f) {
            progress = 1.0f;
        }

        this.progress = progress;
        postInvalidate();
    }

    /**
     * Only the centre text changes; the ring and the progress are untouched.
     */
    public void setAvailableValue(int value) {
        availableValue = String.valueOf(value);
        postInvalidate();
    }

    private void addProgressAnimation() {
        // Each step adds 0.02 and the loop stops one step past the target, so the final value can
        // exceed it by up to 0.02. For a target of 0.05 the values run 0.02, 0.04, 0.06, and 0.06
        // ends the animation.
        progress += 0.02;
        if(progress > subprogress) {
            state = STATE_STOP;
        }
        postInvalidate();
        // Removing pending messages first keeps at most one step queued. The next step, sent with
        // a delay of 0, still runs after STATE_STOP is set, and it is that step that ends the
        // loop.
        mHandler.removeMessages(refreshProgress);
        Message msg = mHandler.obtainMessage(refreshProgress);
        mHandler.sendMessageDelayed(msg, 0);
    }

    public void start() {
        // The current progress becomes the target, so setProgress must be called before start();
        // progress then restarts from 0 and the first step is queued.
        subprogress = progress;
        progress = 0;
        state = STATE_ADD;
        Message msg = mHandler.obtainMessage(refreshProgress);
        mHandler.sendMessageDelayed(msg, 0);
    }

    private void stopProgressAnimation() {
        // Clearing the queued step ends the loop; progress keeps its last value.
        mHandler.removeMessages(refreshProgress);
    }

    /**
     * No redraw is requested here, so the change shows on the next draw.
     */
    public void setIsShowCircle(boolean isShowCircle) {
        this.isShowCircle = isShowCircle;
    }


}
