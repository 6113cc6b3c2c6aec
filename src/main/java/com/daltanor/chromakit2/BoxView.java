/*
 * Draws a colour swatch: a rounded box inset by a small padding and filled with the foreground
 * colour. When not muted, a rounded border in the stored background colour is stroked over the
 * box. When muted, the fill becomes transparent and a mute mark is drawn instead: the vector mute
 * icon rendered to a bitmap on Lollipop and later, otherwise a diagonal red line. Setters store
 * state and invalidate so onDraw picks it up.
 */
package com.daltanor.chromakit2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BoxView extends AppCompatImageView {
    boolean muted;
    private int backgroundColor;
    private int cornerRadius;
    private int foregroundColor;
    Paint fillPaint, strokePaint;
    /**
     * Stays null below Lollipop, which makes onDraw fall back to the diagonal line.
     */
    private Bitmap muteIcon;
    RectF bounds;
    int padding;
    String TAG = "BOXVIEW";

    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = 4;
        backgroundColor = Color.WHITE; // Default background color
        foregroundColor = 0xFF0000; // Default foreground color (red, zero alpha)
        padding = dpToPx(1);
        muted = false;
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint(Paint.DITHER_FLAG);
        // Used only for the muted mark: 2 dp wide and red.
        strokePaint.setStrokeWidth(dpToPx(2));
        strokePaint.setColor(Color.RED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            muteIcon = toBitmap((VectorDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ck_ic_mute));
        }
    }

    /**
     * Rasterises the vector at its intrinsic size; it is scaled to the view's bounds later, when
     * drawn.
     */
    private static Bitmap toBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setForegroundColor(int color) {
        this.foregroundColor = color;
        invalidate();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        invalidate();
    }

    public boolean getMuted() {
        return this.muted;
    }

    /**
     * Truncates, e.g. 1 dp at density 2.75 gives 2 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        // Draw the box
        fillPaint.setStyle(Paint.Style.FILL);
        // A muted box is filled with its colour at zero alpha; the colour itself is kept.
        fillPaint.setColor(muted ? ColorUtils.setAlphaComponent(foregroundColor, 0) : foregroundColor);
        canvas.drawRoundRect(bounds, dpToPx(cornerRadius), dpToPx(cornerRadius), fillPaint);

        // Draw the border
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dpToPx(2));
        fillPaint.setColor(backgroundColor);
        if (muted) {
            if (muteIcon == null) {
                // Diagonal from bottom-left to top-right, inset 5 dp from each edge.
                canvas.drawLine(0 + dpToPx(5), getHeight() - dpToPx(5),
                        getWidth() - dpToPx(5), 0 + dpToPx(5), strokePaint);
            } else {
                // The icon fills the whole view, ignoring the padding.
                bounds = new RectF(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(muteIcon, null, bounds, strokePaint);
            }
        } else {
            canvas.drawRoundRect(bounds, dpToPx(cornerRadius), dpToPx(cornerRadius), fillPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stores only the border colour, without calling super, so the view's own background is
        // left alone; the new colour shows on the next draw.
        this.backgroundColor = color;
    }
}
