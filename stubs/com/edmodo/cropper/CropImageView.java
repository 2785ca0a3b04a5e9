// Stand-in for the com.edmodo.cropper library (the app's modified CropImageView),
// written for this project: an ImageView with a movable selection frame and a real crop.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** Crop state: the frame as fractions (0..1) of the displayed image. */
    public static class CropState {
        public final RectF frame = new RectF();
    }

    private CropState state;          // null until the frame has been laid out
    private boolean resetPending;     // lay the frame out anew on next use
    private int stateImageW, stateImageH;  // drawable size the frame was laid out for
    private boolean fixedAspectRatio;
    private boolean showFrame;
    private Paint shadePaint;
    private Paint framePaint;
    private Paint gridPaint;
    private boolean dragging;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x99000000);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * density);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x80FFFFFF);
        gridPaint.setStrokeWidth(Math.max(1f, density));
        resetPending = true;
    }

    public void setFixedAspectRatio(boolean fixed) {
        if (fixedAspectRatio != fixed) {
            fixedAspectRatio = fixed;
            resetPending = true;
            invalidate();
        }
    }

    /** Shows or hides the selection frame; showing it starts from a fresh centred frame. */
    public void setShowSelectFrame(boolean show) {
        if (show) {
            resetPending = true;
        }
        showFrame = show;
        dragging = false;
        invalidate();
    }

    /** Whether the selection frame is shown. */
    public boolean isShowSelectFrame() {
        return showFrame;
    }

    /** Returns the part of the given bitmap that lies under the frame. */
    public Bitmap getCroppedImage(Bitmap source) {
        if (source == null) {
            return null;
        }
        int sw = source.getWidth();
        int sh = source.getHeight();
        CropState s = (getWidth() > 0 && getHeight() > 0) ? ensureState() : null;
        if (s == null) {
            return fallbackCrop(source);
        }
        // Fractions of the displayed image map onto the source, whatever its size.
        int left = clamp(Math.round(s.frame.left * sw), 0, sw - 1);
        int top = clamp(Math.round(s.frame.top * sh), 0, sh - 1);
        int right = clamp(Math.round(s.frame.right * sw), left + 1, sw);
        int bottom = clamp(Math.round(s.frame.bottom * sh), top + 1, sh);
        int w = right - left;
        int h = bottom - top;
        if (fixedAspectRatio) {
            // Rounding may leave the sides a pixel apart; keep the crop square.
            int side = Math.min(w, h);
            w = side;
            h = side;
        }
        return Bitmap.createBitmap(source, left, top, w, h);
    }

    /** Centred largest square (fixed ratio) or the whole bitmap. */
    private Bitmap fallbackCrop(Bitmap source) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        if (!fixedAspectRatio) {
            return Bitmap.createBitmap(source, 0, 0, sw, sh);
        }
        int side = Math.min(sw, sh);
        return Bitmap.createBitmap(source, (sw - side) / 2, (sh - side) / 2, side, side);
    }

    /** Drawable size in its own coordinates, or null when there is none to crop. */
    private int[] imageSize() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            // No intrinsic size (e.g. a colour): the drawable fills the content area.
            iw = getWidth() - getPaddingLeft() - getPaddingRight();
            ih = getHeight() - getPaddingTop() - getPaddingBottom();
        }
        if (iw <= 0 || ih <= 0) {
            return null;
        }
        return new int[]{iw, ih};
    }

    /**
     * Where the image is drawn, in view coordinates. The scale type is always FIT_CENTER, so
     * this is the drawable scaled uniformly to fit the content area and centred in it.
     */
    private boolean imageRect(RectF out) {
        int[] size = imageSize();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (size == null || vw <= 0 || vh <= 0) {
            return false;
        }
        float scale = Math.min(vw / (float) size[0], vh / (float) size[1]);
        float dw = size[0] * scale;
        float dh = size[1] * scale;
        float left = getPaddingLeft() + (vw - dw) / 2f;
        float top = getPaddingTop() + (vh - dh) / 2f;
        out.set(left, top, left + dw, top + dh);
        return true;
    }

    /** Lays the frame out when needed and returns the state, or null when it can't be. */
    private CropState ensureState() {
        int[] size = imageSize();
        if (size == null) {
            return state;
        }
        boolean sizeChanged = state != null && (size[0] != stateImageW || size[1] != stateImageH);
        // A shown frame follows a new image; a hidden one keeps the last crop.
        if (state == null || resetPending || (showFrame && sizeChanged)) {
            CropState s = new CropState();
            if (fixedAspectRatio) {
                float side = Math.min(size[0], size[1]);
                float fw = side / size[0];
                float fh = side / size[1];
                s.frame.set((1f - fw) / 2f, (1f - fh) / 2f, (1f + fw) / 2f, (1f + fh) / 2f);
            } else {
                s.frame.set(0f, 0f, 1f, 1f);
            }
            state = s;
            stateImageW = size[0];
            stateImageH = size[1];
            resetPending = false;
        }
        return state;
    }

    /** The frame in view coordinates. */
    private boolean frameRect(RectF image, RectF out) {
        CropState s = ensureState();
        if (s == null || !imageRect(image)) {
            return false;
        }
        out.set(image.left + s.frame.left * image.width(),
                image.top + s.frame.top * image.height(),
                image.left + s.frame.right * image.width(),
                image.top + s.frame.bottom * image.height());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showFrame) {
            return;
        }
        RectF image = new RectF();
        RectF frame = new RectF();
        if (!frameRect(image, frame)) {
            return;
        }
        // Darken the image outside the frame.
        canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
        // Rule-of-thirds guides and the border.
        float tw = frame.width() / 3f;
        float th = frame.height() / 3f;
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(frame.left + tw * i, frame.top, frame.left + tw * i, frame.bottom, gridPaint);
            canvas.drawLine(frame.left, frame.top + th * i, frame.right, frame.top + th * i, gridPaint);
        }
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showFrame || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveFrame(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Moves the frame by (dx, dy) view pixels, kept inside the image. */
    private void moveFrame(float dx, float dy) {
        RectF image = new RectF();
        RectF frame = new RectF();
        if (!frameRect(image, frame) || image.width() <= 0 || image.height() <= 0) {
            return;
        }
        float nx = frame.left + dx;
        float ny = frame.top + dy;
        nx = Math.max(image.left, Math.min(nx, image.right - frame.width()));
        ny = Math.max(image.top, Math.min(ny, image.bottom - frame.height()));
        float fw = state.frame.width();
        float fh = state.frame.height();
        float fl = (nx - image.left) / image.width();
        float ft = (ny - image.top) / image.height();
        fl = Math.max(0f, Math.min(fl, 1f - fw));
        ft = Math.max(0f, Math.min(ft, 1f - fh));
        state.frame.set(fl, ft, fl + fw, ft + fh);
        invalidate();
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
