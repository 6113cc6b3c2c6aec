/*
 * Checks how ThsEffectController turns Effect records, custom programs and notification pulses
 * into calls on the ThsManager. setUp installs a new manager as "ths" and builds the controller
 * over the plain Application. effect builds an enabled scope 0 Effect at brightness 200, which
 * other test classes also use. program flattens pattern data into the four strings the manager
 * stores. The first test walks through each kind of lighting in order, and the second checks when
 * the controller skips a repeated send.
 */
package com.daltanor.chromaconfigurator.ths;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ThsManager;
import android.graphics.Color;

import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.testing.VendorPhone;
import com.daltanor.program.ProgramBuilder;
import com.daltanor.program.ProgramData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThsEffectControllerTest {
    private ThsManager ths;
    private ThsEffectController controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ths = VendorPhone.install(app.getBaseContext());
        controller = new ThsEffectController(app);
    }

    public static Effect effect(int code, int color) {
        Effect effect = new Effect();
        effect.scope = 0;
        effect.enabled = true;
        effect.effect = code;
        effect.primaryColor = color;
        effect.brightness = 200;
        return effect;
    }

    static String[] program(ProgramData data) {
        return new String[]{data.getData(), data.start0, data.start1, data.start2};
    }

    @Test
    public void phoneLightsFollowEffectsProgramsPulsesAndStop() throws Exception {
        ProgramBuilder builder = new ProgramBuilder(32768);
        // Hardware suspend is switched on first, so the test can see the static effect switch it
        // off.
        ths.setHardwareSuspend(true);

        // Static: the hardware effect 1 with the colour, brightness scaled to 40 % in mode 1.
        controller.applyEffect(effect(1, Color.RED), 1, false);
        await(() -> ths.getEffect() == 1);
        assertEquals(Color.RED, (int) ths.getEffectColor());
        // Mode 1 scales the effect's 200 to 40 %, which is 80.
        assertEquals(80, ths.getBrightness());
        assertFalse(ths.getHardwareSuspend());

        // Breathing: a program built by ProgramBuilder, 60 % in mode 2.
        controller.applyEffect(effect(2, Color.BLUE), 2, false);
        await(() -> ths.getProgram() != null);
        // Effect code 2 is sent as a program with these fixed timings, not as a hardware effect.
        assertArrayEquals(program(builder.buildPattern(Color.BLUE, 2340, 150, 2801, 1700)),
            ths.getProgram());
        // Mode 2 scales 200 to 60 %, which is 120.
        assertEquals(120, ths.getBrightness());

        // A custom program is sent as given; the battery mode changed, so brightness follows.
        String[] custom = program(builder.buildPattern(Color.GREEN, 1000, 100, 1000, 100));
        controller.applyProgram(custom, effect(3, Color.GREEN), 0, false);
        await(() -> ths.getProgram()[0].equals(custom[0]));
        // Mode 0 scales 200 to 40, which is 20 %.
        assertEquals(40, ths.getBrightness());

        // The notification pulse runs at full brightness whatever the mode.
        controller.applyNotificationPulse(Color.MAGENTA);
        // The pulse ignores both the effect brightness and the mode and always sends 255.
        await(() -> ths.getBrightness() == 255);
        assertArrayEquals(program(builder.buildPattern(Color.MAGENTA, 500, 100, 500, 5000)),
            ths.getProgram());

        // The same custom program is sent again after the pulse or a built-in effect.
        controller.applyProgram(custom, effect(3, Color.GREEN), 0, false);
        // The same program is sent again because another send came between the two.
        await(() -> Arrays.equals(custom, ths.getProgram()));
        controller.applyEffect(effect(1, Color.RED), 0, false);
        await(() -> ths.getEffect() == 1);
        controller.applyProgram(custom, effect(3, Color.GREEN), 0, false);
        await(() -> Arrays.equals(custom, ths.getProgram()));

        // Effect 0 suspends the lights.
        controller.applyEffect(effect(0, Color.RED), 2, false);
        // Effect 0 suspends the lights whatever the mode.
        await(ths::isSuspended);

        controller.applyEffect(effect(3, Color.RED), 2, false);
        await(() -> ths.getEffect() == 3);
        // stopEffects suspends even a running hardware effect.
        controller.stopEffects();
        await(ths::isSuspended);
    }

    @Test
    public void sameEffectIsNotResentButABrightnessChangeIs() throws Exception {
        // Mode -1 leaves the effect's 200 unscaled.
        controller.applyEffect(effect(1, Color.RED), -1, false);
        await(() -> ths.getEffect() == 1);
        assertEquals(200, ths.getBrightness());
        // Suspending from outside the controller makes a resend visible, because a resend would
        // wake the lights.
        ths.suspendThs();

        controller.applyEffect(effect(1, Color.RED), -1, false);
        // A fixed pause is used because the expected outcome is that nothing happens: the lights
        // stay suspended.
        Thread.sleep(200);
        assertTrue(ths.isSuspended());

        Effect dimmer = effect(1, Color.RED);
        dimmer.brightness = 100;
        controller.applyEffect(dimmer, -1, false);
        await(() -> ths.getBrightness() == 100);
        // A brightness-only change is sent without restarting the effect, so the lights stay
        // suspended.
        assertTrue(ths.isSuspended());

        // Passing true forces the same effect to be sent again.
        controller.applyEffect(dimmer, -1, true);
        await(() -> ths.getEffect() == 1);

        // A program with one more entry than the last one is not the same program.
        String[] custom = program(new ProgramBuilder(32768).buildPattern(Color.GREEN, 1000, 100, 1000, 100));
        controller.applyProgram(custom, dimmer, -1, false);
        await(() -> Arrays.equals(custom, ths.getProgram()));
        ths.suspendThs();
        // A trailing extra entry makes the arrays differ, so the program is resent and wakes the
        // lights.
        controller.applyProgram(new String[]{custom[0], custom[1], custom[2], custom[3], "00"}, dimmer, -1, false);
        await(() -> !ths.isSuspended());
    }
}
