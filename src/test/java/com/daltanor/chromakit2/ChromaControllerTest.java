/*
 * Drives ChromaController's dialog under Robolectric and checks that each edit reaches the
 * listener given to the controller, together with the zone the dialog was shown for. The edits are
 * mode picks, wheel drags, intensity, brightness, hex input, and direction and duration buttons.
 * The show helper builds one controller on first use and reuses it, so every later show in a test
 * goes through the same listener. Each interaction is followed by idling the main looper so posted
 * work runs before the asserts. The listener appends to updates and zones together, so last(zone)
 * reads the newest matching pair.
 */
package com.daltanor.chromakit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChromaControllerTest {
    /**
     * Parallel with zones: each listener call appends one entry to both lists, so the same index
     * pairs a Chroma with its zone.
     */
    private final List<Chroma> updates = new ArrayList<>();
    private final List<Integer> zones = new ArrayList<>();
    /**
     * Created on the first show and kept for the rest of the test; dialog is refreshed by every
     * show.
     */
    private ChromaController controller;
    private Dialog dialog;

    /**
     * Static and package-visible so ChromaModeRulesTest can import it; the given array is assigned
     * to the ChromaColor as is.
     */
    static ChromaColor colors(int... colors) {
        ChromaColor chromaColor = new ChromaColor();
        chromaColor.colors = colors;
        return chromaColor;
    }

    private void show(ChromaMode mode, int zone, int brightness) {
        if (controller == null) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The modes handed to the controller; pickMode selects popup entries by names such as
            // BREATHING and REACTIVE, which match factories used here.
            ChromaMode[] modes = {
                ChromaMode.createBreathing(1, colors(Color.GREEN)),
                ChromaMode.createStatic(colors(Color.GREEN)),
                ChromaMode.createReactive(0, colors(Color.GREEN)),
                ChromaMode.createWave(2, new int[]{2, 3}, colors(Color.GREEN)),
            };
            controller = new ChromaController(activity, modes, (chroma, z) -> {
                updates.add(chroma);
                zones.add(z);
            }, 1);
        }
        // zone and brightness go in here and should come back in every listener call, as
        // last(zone) and the brightness asserts check.
        controller.showChroma(mode, zone, brightness);
        idle();
        assertTrue(controller.isShowing());
        // getLatestDialog returns the most recently shown dialog, so the helpers below act on the
        // one from this show.
        dialog = ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Advances the looper clock by 500 ms and runs the tasks due by then.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private Chroma last(int zone) {
        // Fails unless the newest update was reported for the expected zone, then returns that
        // update's Chroma.
        assertEquals(Integer.valueOf(zone), zones.get(zones.size() - 1));
        return updates.get(updates.size() - 1);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private void pickMode(String name) {
        // The selected-mode image opens the popup, which must be visible before an entry is looked
        // up by its tag.
        click(R.id.imgSelectedMode);
        ViewGroup popup = dialog.findViewById(R.id.popupMenuHolder);
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.findViewWithTag(name).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event has metaState 0 and uses the same time for down and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Types the hex code on the editor's number pad, then done. */
    public static void typeHex(Dialog dialog, String hex) throws Exception {
        touch(dialog.findViewById(R.id.etHexCode), MotionEvent.ACTION_DOWN, 1, 1);
        // getOnKeyboardActionListener is not public on KeyboardView, so reflection with
        // setAccessible reads the listener the dialog registered.
        Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getListener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener pad =
            (KeyboardView.OnKeyboardActionListener) getListener.invoke(dialog.findViewById(R.id.keyboard_view));
        // Each character is sent as its own key code; for example '1' is sent as 49.
        for (char c : hex.toCharArray()) pad.onKey(c, new int[]{c});
        // -4 is Keyboard.KEYCODE_DONE, which finishes the input.
        pad.onKey(-4, new int[]{-4});
    }

    @Test
    public void editsReachListenerForZone() throws Exception {
        show(ChromaMode.createStatic(colors(Color.RED)), 3, 100);

        pickMode("BREATHING");
        // Picking a mode reports at once, and the brightness given to show (100) is kept.
        assertEquals("BREATHING", last(3).chromaMode.name);
        assertEquals(100, last(3).brightness);

        // Colour wheel: drag to half the ring radius straight above the centre (hue 330)
        ColorCanvas wheel = dialog.findViewById(R.id.colorCanvas);
        // Half the ring radius puts saturation at 0.5 with value 1, which matches the expected HSV
        // (330, 0.5, 1).
        float x = wheel.centerX, y = wheel.centerY - wheel.ringRadius / 2;
        // Down, move and up at the same point, the full sequence of a drag.
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        assertEquals(Color.HSVToColor(new float[]{330, 0.5f, 1}), last(3).chromaMode.chromaColor.colors[0]);

        // Intensity of the selected box
        ((ViewGroup) dialog.findViewById(R.id.llColorHolder)).getChildAt(0).performClick();
        SeekBar intensity = dialog.findViewById(R.id.sbIntensity);
        // Progress 50 appears as HSV value 0.5 in the expected colour, while hue and saturation
        // stay from the wheel.
        intensity.setProgress(50);
        // The listener's onStopTrackingTouch is called directly, as at the end of a drag, which
        // makes the dialog report.
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        assertEquals(Color.HSVToColor(new float[]{330, 0.5f, 0.5f}), last(3).chromaMode.chromaColor.colors[0]);

        // Brightness bar
        click(R.id.btnBrightness);
        SeekBar brightness = dialog.findViewById(R.id.sbBrightness);
        brightness.setProgress(200);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // Brightness is reported as the bar's progress, here 200.
        assertEquals(200, last(3).brightness);

        // Hex colour typed on the number pad, then done
        click(R.id.btnHex);
        typeHex(dialog, "1E90FF");
        idle();
        Chroma chroma = last(3);
        assertEquals("BREATHING", chroma.chromaMode.name);
        // The mask keeps only the RGB bytes, so the alpha of the reported colour does not matter.
        assertEquals(0x1E90FF, chroma.chromaMode.chromaColor.colors[0] & 0xFFFFFF);
        assertEquals(200, chroma.brightness);
        // After done, the keyboard layout is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_keyboard).getVisibility());

        // The number pad shown again after done shows its layout
        new NumberPadController(dialog.getContext(), dialog.findViewById(R.id.chromaView)).show(null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_keyboard).getVisibility());
    }

    @Test
    public void setChromaWithoutModeKeepsShownMode() {
        show(ChromaMode.createStatic(colors(Color.RED)), 1, 100);
        ((ChromaDialog) dialog).setChroma(null, 150);
        SeekBar intensity = dialog.findViewById(R.id.sbIntensity);
        // A stop-tracking call makes the dialog report, so the kept mode and new brightness can be
        // read back.
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        assertEquals("STATIC", last(1).chromaMode.name);
        assertEquals(150, last(1).brightness);
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so getPixel reads what the box
     * actually painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boxAndWheelKeepColoursSetBeforeDrawOrWhileMuted() {
        // A colour given to a new wheel before its first draw is where the wheel puts it
        int pink = Color.HSVToColor(new float[]{330, 0.5f, 1});
        ColorCanvas wheel = new ColorCanvas(RuntimeEnvironment.getApplication(), null);
        // The colour is set before the wheel has any size; the layout and draw that follow must
        // place it without changing it.
        wheel.setBaseColor(pink);
        wheel.layout(0, 0, 600, 600);
        wheel.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
        assertEquals(pink, wheel.getColor());

        // A box muted and drawn shows its colour again once unmuted
        show(ChromaMode.createStatic(colors(Color.RED)), 1, 100);
        BoxView box = (BoxView) ((ViewGroup) dialog.findViewById(R.id.llColorHolder)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.setMuted(true);
        box.draw(new Canvas(bitmap));
        box.setMuted(false);
        // Erasing clears the muted drawing, so the centre pixel shows only what the unmuted draw
        // paints.
        bitmap.eraseColor(Color.TRANSPARENT);
        box.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(box.getWidth() / 2, box.getHeight() / 2));
    }

    @Test
    public void directionAndDurationEditsReported() {
        // A wave with every direction, then one limited to left and right hides the others
        show(ChromaMode.createWave(3, null, colors(Color.RED)), 4, 100);
        // With null directions the In button is visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnIn).getVisibility());
        // The same controller is shown again with directions 2 and 3; the settings button then
        // reveals the direction row.
        show(ChromaMode.createWave(3, new int[]{2, 3}, colors(Color.RED)), 4, 100);
        click(R.id.btnSettings);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llDirection).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnIn).getVisibility());
        assertTrue(dialog.findViewById(R.id.btnRight).isSelected());
        click(R.id.btnLeft);
        // Clicking Left reports direction 2 for zone 4.
        assertEquals(2, last(4).chromaMode.direction);

        // Showing the stored direction again selects only that button
        show(ChromaMode.createWave(3, new int[]{2, 3}, colors(Color.RED)), 4, 100);
        assertTrue(dialog.findViewById(R.id.btnRight).isSelected());
        assertFalse(dialog.findViewById(R.id.btnLeft).isSelected());

        // The pick acts on the dialog from the last show.
        pickMode("REACTIVE");
        click(R.id.btnSettings);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llDuration).getVisibility());
        click(R.id.btnLong);
        assertEquals("REACTIVE", last(4).chromaMode.name);
        // The Long button is reported as duration 2.
        assertEquals(2, last(4).chromaMode.duration);
    }
}
