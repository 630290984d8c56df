package com.pellavo.paythunderexpress.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Help overlay of the taxi screen: it darkens everything under it except a clear circle in its
 * middle, the spot the accompanying hint image and text point at. The screen hides it when it is
 * tapped. Children, if any, are drawn under the dark layer.
 */
public class CircleOverlayView extends LinearLayout {

    /** 70 % black. */
    private static final int OVERLAY_COLOR = Color.argb(179, 0, 0, 0);

    private Bitmap bitmap;

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame is drawn again for the new size.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null) {
            bitmap = createWindowFrame(getWidth(), getHeight());
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * The dark layer with the circle cut out: centered, with a radius of a quarter of the
     * shorter side (a 1080x1920 view gets a circle of radius 270 at 540,960).
     */
    private static Bitmap createWindowFrame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas osCanvas = new Canvas(frame);
        osCanvas.drawColor(OVERLAY_COLOR);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float radius = Math.min(width, height) / 4f;
        osCanvas.drawCircle(width / 2f, height / 2f, radius, paint);
        return frame;
    }
}
