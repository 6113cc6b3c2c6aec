/*
 * Resolves the launcher activity through the package manager instead of naming it, then builds it
 * with the launcher intent and waits for the device pager to report two pages. It walks the decor
 * view tree to print every shown, non-empty, on-screen text. Finally it draws the decor view into
 * a bitmap written as PNG; the NATIVE graphics mode makes that drawing produce real pixels.
 * collectTexts recurses depth first and skips each hidden subtree.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app as the launcher does on the vendor phone, prints the
 * visible texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensThePagerWithThePhonePage() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Requiring exactly one launcher entry makes the get(0) below unambiguous.
        assertEquals(1, found.size());
        Class<? extends Activity> launcherClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setClassName makes the launcher intent explicit for the resolved class, so the activity
        // still receives the launcher action and category.
        Activity activity = Robolectric.buildActivity(launcherClass,
                launcher.setClassName(app, launcherClass.getName())).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_vp_devices);
        // The adapter is null-checked because it can be set after setup returns.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Idling runs posted layout work so the decor view has its final size and texts before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Visible texts:\n" + texts);
        assertTrue(texts.length() > 0);

        // Sizes come from the laid-out decor view; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist,
        // FileOutputStream throws and the catch turns that into an AssertionError.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * isShown checks the view and every ancestor, so a hidden subtree is skipped in one step;
     * getGlobalVisibleRect returning false drops texts clipped fully off screen.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
