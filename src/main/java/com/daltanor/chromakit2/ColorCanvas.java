/*
 * Draws a hue and saturation wheel and turns a dragged selector into a colour at full value. The
 * selector's screen angle, kept in hue, maps to an HSV hue through normalizeHue, and its distance
 * from the centre divided by ringRadius gives the saturation. The centre and radii are fixed on
 * the first draw, so a setBaseColor call before that saves the saturation for onDraw to apply.
 * Drags notify the listener with touching true, and the lift notifies once more with touching
 * false.
 */
package com.daltanor.chromakit2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorCanvas extends View {
    private Context context;
    /**
     * Both selector sizes are replaced from resources by loadResources in the constructor.
     */
    int selectorRadius = 36;
    int selectorInnerRadius = selectorRadius - KeyboardUtils.dpToPx(4);
    /**
     * Stays 0 until the first draw, which sets it to half of the width less 75 dp.
     */
    int outerRadius;
    /**
     * Farthest the selector centre goes, so the selector circle stays inside the ring; a distance
     * equal to it means saturation 1.
     */
    float ringRadius;

    /**
     * Screen angle of the selector in degrees, clockwise from the positive x axis, not the HSV
     * hue.
     */
    float hue;

    final float hueOffset = -120;
    Paint huePaint;
    Paint mutedPaint;
    Paint saturationPaint;
    Paint selectorPaint;
    Paint mutedIconPaint;
    SweepGradient hueGradient;
    SweepGradient mutedGradient;
    PointF selectorPoint;

    OnColorChangedListener listener;

    boolean touching;
    int color;
    Rect mutedBounds;
    boolean showMutedRing;
    boolean muted;
    Bitmap mutedBitmap;
    boolean selectable;

    /**
     * Zero means not yet computed; onDraw fills them from the first size it sees and never updates
     * them later.
     */
    int centerX;
    int centerY;
    /**
     * Saturation of a base color set before the first draw, placed once the ring is known.
     */
    Float pendingSaturation;

    float[] sweepPositions = new float[] {
        0.0F,
        0.16666F,
        0.33333F,
        0.5F,
        0.66666F,
        0.8333F,
        0.9999F
    };
    /**
     * Blue at both ends closes the sweep without a seam; red sits at 240 degrees.
     */
    int[] sweepColors = new int[] {
        Color.BLUE,
        Color.CYAN,
        Color.GREEN,
        Color.YELLOW,
        Color.RED,
        Color.MAGENTA,
        Color.BLUE
    };


    public ColorCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        huePaint = new Paint(Paint.DITHER_FLAG);
        mutedPaint = new Paint(Paint.DITHER_FLAG);
        saturationPaint = new Paint(Paint.DITHER_FLAG);
        selectorPaint = new Paint(Paint.DITHER_FLAG);
        mutedIconPaint = new Paint(Paint.DITHER_FLAG);
        selectorPoint = new PointF(0, 0);
        touching = false;
        // white with zero alpha
        color = 0xFFFFFF;
        showMutedRing = false;
        muted = false;
        selectable = true;

        this.context = context;
        loadResources();
    }

    public int getColor() {
        return color;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Hue sets the selector's angle and saturation scales its distance, e.g. saturation 0.5 puts
     * it halfway to ringRadius. Center and ringRadius are set in the first onDraw, so before that
     * the saturation is kept and onDraw places the point.
     */
    public void setBaseColor(int color) {
        float[] hsv = {0, 0, 0};
        Color.colorToHSV(color, hsv);
        // normalizeHue is its own inverse, so it turns the HSV hue back into a screen angle, e.g.
        // red (hue 0) goes to 240 degrees, where the gradient is red.
        this.hue = normalizeHue(hsv[0]);
        // Kept only while ringRadius is still 0; in that case the colour computed below is
        // replaced when onDraw places the point.
        pendingSaturation = this.ringRadius == 0 ? hsv[1] : null;
        float radius = this.ringRadius*hsv[1];
        selectorPoint = pointAtRadius(this.hue, radius);
        updateColorFromPosition();
    }

    public void setMuteColor(boolean muted) {
        Log.e("ColorCanvas", "setMuteColor: "+muted );
        this.muted = muted;
    }

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private void loadResources() {
        this.selectorRadius = getResources().getDimensionPixelSize(R.dimen.ck_color_ring);
        this.selectorInnerRadius = getResources().getDimensionPixelSize(R.dimen.ck_color_ring) - KeyboardUtils.dpToPx(2);
        this.mutedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ck_ic_mute_rounded);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is computed once from the first measured size, e.g. a 1000 px wide view at
        // density 2 gives an outerRadius of (1000 - 150) / 2 = 425.
        if (centerX == 0) {
            centerX = getWidth() / 2;
        }
        if (centerY == 0) {
            centerY = getHeight() / 2;
        }
        if (outerRadius == 0) {
            outerRadius = (getWidth() - KeyboardUtils.dpToPx(75)) / 2;
            ringRadius = outerRadius - selectorRadius;
            // Places a selector that setBaseColor could not place yet, at the saved fraction of
            // ringRadius.
            if (pendingSaturation != null) {
                selectorPoint = pointAtRadius(hue, ringRadius * pendingSaturation);
                updateColorFromPosition();
            }
        }

        if (showMutedRing) {
            drawMutedRing(canvas);
        }

        drawHueRing(canvas);

        // While muted, the mute icon replaces the selector even when the wheel is not selectable.
        if (!muted) {
            if (selectable)
                drawSelector(canvas);
        } else {
            drawMutedIcon(canvas);
        }
    }

    private void updateColorFromPosition() {
        float dx = selectorPoint.x - centerX;
        float dy = selectorPoint.y - centerY;
        float radius = (float)Math.sqrt((dx*dx) + (dy*dy));

        // e.g. a selector 150 px from the centre with a ringRadius of 300 gives saturation 0.5;
        // beyond outerRadius the saturation drops to 0.
        float sat = radius / ringRadius;
        if (radius > outerRadius) {
            sat = 0;
        }
        float val = 1.0F;

        color = Color.HSVToColor(new float[]{normalizeHue(hue), sat, val});
    }

    private void drawSelector(Canvas canvas) {
        selectorPaint.setColor(Color.BLACK);
        canvas.drawCircle(selectorPoint.x, selectorPoint.y, selectorRadius, selectorPaint);

        selectorPaint.setColor(color);
        canvas.drawCircle(selectorPoint.x, selectorPoint.y, selectorInnerRadius, selectorPaint);
    }

    /**
     * The icon is scaled into the selector's bounding square at the selector's position.
     */
    private void drawMutedIcon(Canvas canvas) {
        mutedBounds = new Rect((int)selectorPoint.x - selectorRadius, (int)selectorPoint.y - selectorRadius,
            (int)selectorPoint.x + selectorRadius, (int)selectorPoint.y + selectorRadius);
        mutedIconPaint.setColor(Color.RED);
        Log.e("ColorCanvas", "drawMutedCircle: ");
        canvas.drawBitmap(mutedBitmap, null, mutedBounds, mutedIconPaint);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onColorChanged(color, touching,muted);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A press outside the ring returns false, so the view takes no part in that gesture; a
        // press inside unmutes but leaves the colour unchanged until a move.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;

                if (!isInsideWheel(motionEvent.getX(), motionEvent.getY())) {
                    return false;
                }
                this.muted = false;

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the view's bounds are dropped. Inside the ring, the selector
                // follows the finger; beyond it, the selector is pinned to the ring at the
                // finger's angle, giving full saturation.
                if (isOutside(motionEvent)) {
                    return false;
                }

                updateAngle(motionEvent);
                if (isInsideWheel(motionEvent.getX(), motionEvent.getY())) {
                    selectorPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                } else {
                    selectorPoint = pointAtAngle(hue);
                }
                updateColorFromPosition();
                notifyListener();

                break;
            case MotionEvent.ACTION_UP:
                // The final notify with touching false is what makes the dialog commit the colour.
                touching = false;
                notifyListener();
                break;
        }
        redraw();
        return true;
    }

    public void redraw() {
        invalidate();
    }

    private boolean isOutside(MotionEvent motionEvent) {
        return motionEvent.getX() < 0
            || motionEvent.getY() < 0
            || motionEvent.getX() > getWidth()
            || motionEvent.getY() > getHeight();
    }

    private void updateAngle(MotionEvent motionEvent) {
        float x = motionEvent.getX() - centerX;
        float y = motionEvent.getY() - centerY;

        setAngleFromOffset(x, y);
    }

    private void setAngleFromOffset(float x, float y) {
        // atan2 works in screen coordinates, so a touch straight below the centre gives 90
        // degrees; negative results are shifted into the 0 to 360 range.
        double theta = Math.atan2(y, x);

        this.hue = (float)(180 * (theta / Math.PI));
        this.hue = this.hue < 0 ? 360 + this.hue : this.hue;
        this.hue = this.hue > 360 ? 360 - this.hue : this.hue;
    }

    /**
     * The grey filter is painted over the same sweep, and the radius equals the view height so the
     * circle covers the view. The gradient is built once, centred on the centre known at that
     * time.
     */
    private void drawMutedRing(Canvas canvas) {
        if (mutedGradient == null) {
            mutedGradient = new SweepGradient(centerX, centerY, sweepColors, sweepPositions);
            mutedPaint.setShader(mutedGradient);
            PorterDuffColorFilter porterDuffColorFilter_grey = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.ck_t_black), PorterDuff.Mode.SRC_ATOP);
            mutedPaint.setColorFilter(porterDuffColorFilter_grey);
        }

        canvas.drawCircle(centerX, centerY, getHeight(), mutedPaint);
    }

    /**
     * Same as pointAtRadius at the full ringRadius.
     */
    private PointF pointAtAngle(float angleDeg) {
        float x = (float)(centerX + (ringRadius * Math.cos(Math.toRadians(angleDeg))));
        float y = (float)(centerY + (ringRadius * Math.sin(Math.toRadians(angleDeg))));
        return new PointF(x,y);
    }

    private PointF pointAtRadius(float hueDeg, float radius) {
        float x = (float)(centerX + (radius * Math.cos(Math.toRadians(hueDeg))));
        float y = (float)(centerY + (radius * Math.sin(Math.toRadians(hueDeg))));
        return new PointF(x,y);
    }

    private float normalizeHue(float hueDeg) {
        return ((-hueDeg + hueOffset) % 360 + 360) % 360;
    }

    /**
     * The hue sweep is cached, but the saturation overlay is rebuilt every draw: white at the
     * centre, fading to transparent at ringRadius, to match saturation 0 at the centre and 1 at
     * ringRadius.
     */
    private void drawHueRing(Canvas canvas) {

        if (hueGradient == null) {
            hueGradient = new SweepGradient(centerX, centerY, sweepColors, sweepPositions);
            huePaint.setShader(hueGradient);
        }
        canvas.drawCircle(centerX, centerY, outerRadius, huePaint);

        Shader saturationGradient = new RadialGradient(centerX, centerY,
                outerRadius - selectorRadius,
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        saturationPaint.setShader(saturationGradient);

        // CLAMP keeps the overlay transparent past ringRadius, so the large radius only ensures
        // full coverage.
        canvas.drawCircle(centerX, centerY, getHeight(), saturationPaint);
    }

    private boolean isInsideWheel(float x, float y) {
        // Strictly inside ringRadius; a touch exactly on it counts as outside.
        return isWithin(x, y, this.centerX, this.centerY, this.ringRadius);
    }

    private boolean isWithin(float x, float y, float centerX, float centerY, float radius) {
        double centersDistance = Math.sqrt(((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY)));
        return centersDistance < radius;
    }

    /**
     * touching is true during a drag and false on the lift.
     */
    interface OnColorChangedListener {
        void onColorChanged(int color, boolean touching, boolean muted);
    }
}
