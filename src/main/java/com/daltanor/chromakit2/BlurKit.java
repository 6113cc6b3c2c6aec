/*
 * Blurs bitmaps with RenderScript's built-in Gaussian blur through one process-wide instance. init
 * must succeed before any blur, since both blur paths use the RenderScript context it creates. The
 * view path first renders the view into a scaled-down bitmap and then blurs that bitmap in place.
 */
package com.daltanor.chromakit2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public class BlurKit {
    /**
     * Guards init so only the first caller creates the context; it is reset on failure so a later
     * call can retry.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private RenderScript renderScript;

    private static class SingletonHolder {
        private static final BlurKit INSTANCE = new BlurKit();
    }

    private BlurKit() {

    }

    public static BlurKit getInstance() {
        return BlurKit.SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        if (initialized.compareAndSet(false, true)) {
            try {
                renderScript = RenderScript.create(context);
            } catch (Throwable e) {
                Log.e("BlurKit", "Init failed", e);
                initialized.set(false);
            }
        }
    }

    /**
     * Copies the pixels into an input allocation, blurs them into a second allocation of the same
     * type, and writes the result back into the given bitmap, which is then returned. The U8_4
     * element matches ARGB_8888 pixels.
     */
    public Bitmap blur(Bitmap bitmap, int blurRadius) {
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setRadius(blurRadius);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        return bitmap;
    }

    public Bitmap blur(View target, int blurRadius, float scaleFactor) {
        Bitmap bitmap = this.captureView(target, scaleFactor);
        return this.blur(bitmap, blurRadius);
    }

    private Bitmap captureView(View target, float scaleFactor) {
        // Scaled sizes are truncated, e.g. a 400x200 view at 0.25 gives a 100x50 bitmap; the
        // matrix shrinks the drawing by the same factor so the whole view fits.
        Bitmap bitmap = Bitmap.createBitmap((int)(target.getWidth() * scaleFactor), (int)(target.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        matrix.preScale(scaleFactor, scaleFactor);
        canvas.setMatrix(matrix);
        target.draw(canvas);
        return bitmap;
    }
}
