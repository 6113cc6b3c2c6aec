/*
 * Two bitmap helpers: a RenderScript blur that returns a blurred bitmap, and rasterising a
 * VectorDrawable at its intrinsic size.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapUtils {
    public static Bitmap blur(Context context, Bitmap bitmap) {
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);

        // Output bitmap of the same size that receives the blurred pixels.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap);
        final RenderScript rs = RenderScript.create(context);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        int radius = 15;
        // U8_4 matches pixels with four 8-bit channels.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);
        script.setRadius(radius);
        script.setInput(allIn);
        script.forEach(allOut);
        allOut.copyTo(outBitmap);
        // The allocations, script and context are released only after the result has been copied
        // out.
        allIn.destroy();
        allOut.destroy();
        script.destroy();
        rs.destroy();

        return outBitmap;
    }

    public static Bitmap toBitmap(VectorDrawable vectorDrawable) {
        // Intrinsic width and height must be positive, otherwise createBitmap throws.
        Bitmap result = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
            vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The drawable only draws inside its bounds, so they are set to cover the whole canvas.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return result;
    }
}
