/*
 * Draws a round countdown badge: a filled black circle, a white ring that grows clockwise from the
 * top as time passes, and either the whole seconds left or the skip label. run() counts
 * remainingTime down in 100 ms steps, requests redraws with postInvalidate, then calls the
 * TimeOutListener. Because it sleeps, run() has to be on a worker thread. onMeasure sizes both
 * labels and the ring rectangle before onDraw uses them.
 */
package com.lordavia.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.core.R;

import java.util.ArrayList;
import java.util.List;

public class SkipCounterView extends View implements Runnable {
    private List<LabelText> texts = null;
    private long totalDuration = 6000L;
    private long remainingTime = totalDuration;
    private TimeOutListener timeOutListener;
    private boolean running = false;

    private RectF arcRect = new RectF();
    private Paint arcPaint, circlePaint;
    private TextPaint textPaint;

    public SkipCounterView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        arcPaint.setColor(0xffffffff);
        circlePaint.setColor(0xff000000);

        texts = new ArrayList<>();
        // Entry 0 is the skip label shown under one second. Entry 1 is measured on "9", and its
        // size and bounds also place each digit drawn.
        texts.add(new LabelText(getContext().getString(R.string._skip)));
        texts.add(new LabelText("9"));

        // The layout preview shows the finished state: a full ring and the skip label.
        if (isInEditMode()) {
            remainingTime = 0;
        }
    }

    /**
     * 布局环型显示区域
     */
    private void layoutArc(int measuredWidth, int measuredHeight) {
        // Inset by half the 4-pixel stroke so the ring stays inside the view's bounds.
        int halfStroke = 2;
        arcRect.left = halfStroke;
        arcRect.right = measuredWidth - halfStroke;
        arcRect.top = halfStroke;
        arcRect.bottom = measuredHeight - halfStroke;
    }

    /**
     * 适合文字到view里
     */
    private void fitText(int width, int height, LabelText text) {
        // Starts at the full height and, if the glyphs are too wide, scales the size by width over
        // measured width. For example, height 60, width 60 and a 120-pixel-wide label give size
        // 30.
        float h = height, w;
        textPaint.setTextSize(h);
        textPaint.getTextBounds(text.text, 0, text.text.length(), text.bounds);
        if ((w = text.bounds.width()) > width) {
            h = h * width / w;
            textPaint.setTextSize(h);
            textPaint.getTextBounds(text.text, 0, text.text.length(), text.bounds);
        }
        text.textSize = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int halfW = getWidth() / 2;
        int halfH = getHeight() / 2;
        // The elapsed fraction of the total, in degrees, drawn from 270 (the top). With 6000 total
        // and 4500 left, the sweep is 90.
        float sweepAngle = (totalDuration - remainingTime) / (float) totalDuration * 360;
        canvas.drawCircle(halfW, halfH, halfW, circlePaint);
        canvas.drawArc(arcRect, 270, sweepAngle, false, arcPaint);

        // At 1000 ms or more, the seconds come from integer division, so 4500 shows "4"; below
        // 1000 the skip label is shown.
        LabelText text = texts.get(remainingTime < 1000 ? 0 : 1);
        textPaint.setTextSize(text.textSize);
        // Subtracting the bounds' left and top offsets centers the measured glyph box rather than
        // the baseline origin.
        canvas.drawText(remainingTime < 1000 ? text.text : Long.toString(remainingTime / 1000),
                halfW - text.bounds.width() / 2 - text.bounds.left,
                halfH - text.bounds.height() / 2 - text.bounds.top,
                textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int minSize = 90, measuredWidth, measuredHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the given size, AT_MOST caps 90 by the limit, and UNSPECIFIED uses 90.
        measuredWidth = widthMode == MeasureSpec.EXACTLY ? widthSize
                : widthMode == MeasureSpec.AT_MOST ? Math.min(minSize, widthSize) : minSize;
        measuredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? Math.min(minSize, heightSize) : minSize;
        setMeasuredDimension(measuredWidth, measuredHeight);
        // Text gets two thirds of each side, with the division done first: a 90-pixel view gives
        // 60 by 60.
        int ratioW = measuredWidth / 3 * 2;
        int ratioH = measuredHeight / 3 * 2;
        for (LabelText labelText : texts) {
            fitText(ratioW, ratioH, labelText);
        }
        layoutArc(measuredWidth, measuredHeight);
    }

    @Override
    public void run() {
        running = true;
        try {
            // A redraw is requested before each 100 ms decrement. A 6000 ms duration takes 60
            // steps, and a duration that is not a multiple of 100 ends below zero.
            while (running && remainingTime > 0) {
                postInvalidate();
                remainingTime -= 100;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {

        }
        // Fires once the loop ends while running is still set, or when at most 100 ms remained. An
        // interrupt leaves running set, so it also leads to onTimeOut.
        if (timeOutListener != null && (running || remainingTime <= 100)) {
            timeOutListener.onTimeOut();
        }
    }

    /**
     * Resets remaining time to the new total, so the ring and count restart from empty.
     */
    public void setDuration(long duration) {
        totalDuration = duration;
        remainingTime = totalDuration;
    }

    public void setOnTimeOutListener(TimeOutListener timeOutListener) {
        this.timeOutListener = timeOutListener;
    }

    private final class LabelText {
        float textSize;
        String text;
        Rect bounds;

        LabelText(String t) {
            text = t;
            bounds = new Rect();
        }
    }

    public interface TimeOutListener {
        void onTimeOut();
    }
}
