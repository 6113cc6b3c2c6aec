/*
 * Drives the lighting hardware through the system ThsManager: it applies built-in effects, custom
 * programs, a notification pulse and suspend, and skips work that would repeat what is already
 * shown. Each public apply or stop call hands the previous subscription to
 * SchedulerTransformers.dispose, then queues its work on a single-thread scheduler, so runs
 * execute one at a time in call order. currentState and currentProgram record what was last sent
 * and drive the same-state checks; suspend clears both. On Android P and later, each effect,
 * program or pulse run resumes the hardware, while suspend starts a two-minute timer that later
 * suspends it.
 */
package com.daltanor.chromaconfigurator.ths;

import android.app.ThsManager;
import android.content.Context;
import android.os.Build;

import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;
import com.daltanor.program.ProgramBuilder;
import com.daltanor.program.ProgramData;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import app.logging.AppLog;

public class ThsEffectController {

    private static final String PROG_STR_WAVE_LEFT = "01FF01C00001004000020004008000080010010000209C000DFF9C010CFFE004E0089C029C84442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A008E0809C059C8709FF442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A004E0809C089C8A11FF442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A004000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    private static final String PROG_STR_WAVE_RIGHT = "01FF01C00001004000020004008000080010010000209C000DFF9C010CFFE004E0089C089C8A442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A008E0809C059C8709FF442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A004E0809C029C8411FF442312DC9D8011FF9D8020FF9D8011FF9D80442312DC9D8011FF9D80A004000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    private static final String PROG_START = "0B";
    private static final String PROG_LENGTH = "22";
    private static final String PROG_DELTA = "35";

    /**
     * The two wave programs share start, length and delta values and differ only in their data
     * string. Both are built once for the class.
     */
    private static final ProgramData waveLeftProgram = new ProgramData(PROG_STR_WAVE_LEFT,
            PROG_START, PROG_LENGTH, PROG_DELTA);
    private static final ProgramData waveRightProgram = new ProgramData(PROG_STR_WAVE_RIGHT,
            PROG_START, PROG_LENGTH, PROG_DELTA);

    private final Scheduler scheduler;
    private ThsManager thsManager;
    /**
     * Runs write this on the scheduler thread while stopEffects reads it on the caller's thread;
     * volatile makes each write visible there.
     */
    private volatile EffectState currentState;
    /**
     * Set when a delayed hardware suspend is scheduled and cleared only by cancelSuspendTimer.
     * While it is set, startSuspendTimer schedules nothing new.
     */
    private Timer suspendTimer;
    private Disposable disposable;
    /**
     * The last program sent through applyProgram. Built-in effects, pulses and suspend reset it to
     * null, so isSameProgram then returns false.
     */
    private String[] currentProgram;
    private ProgramBuilder programBuilder;

    public ThsEffectController(Context context ) {
        // A single worker thread runs the queued work in submission order, so the runs never
        // overlap when they touch the fields below.
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        this.programBuilder = new ProgramBuilder(32768);
        scheduler.start();
        this.thsManager = context.getSystemService(ThsManager.class);
    }

    /**
     * With executeSameState true, the full effect is sent again even when it matches the last
     * state.
     */
    public void applyEffect(final Effect effect, final int batteryMode, final boolean executeSameState) {
        SchedulerTransformers.dispose(disposable);
        disposable = Completable.fromAction( () -> this.runEffect(effect, batteryMode, executeSameState) )
                .subscribeOn(scheduler)
                .subscribe( ThsEffectController::onEffectStarted, ThsEffectController::onEffectError );
    }

    private void runEffect(final Effect effect, final int batteryMode, final boolean executeSameState) throws Exception {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resumeHardware();
        }

        final EffectState state = EffectState.of(effect, batteryMode);

        // Unless the run is forced, a state identical in all five fields ends the run before any
        // hardware call.
        if (!executeSameState && this.isSameState(state)) {
            return;
        }

        // Example: brightness 200 in battery mode 1 gives (int)(200 * 0.4) = 80. Mode -1 sends 200
        // unchanged.
        int finalBrightness = batteryMode != -1 ? (int)(effect.brightness * brightnessScale(batteryMode)) : effect.brightness;
        thsManager.setBrightness(finalBrightness);

        // A forced run, a missing current state, or a changed type, color or direction replaces
        // the state and drops the recorded program, so the effect below is sent.
        if( executeSameState || !state.isEquivalentTo(currentState) ) {
            currentState = state;
            currentProgram = null;
        }
        else {
            // Same base effect,
            // Brightness has just been updated.
            // No other action required.
            currentState = state;
            return;
        }

        // Effect 0 and any unknown value call suspend, which also clears the state just recorded.
        switch(effect.effect) {
            case 3:
                this.runSolidEffect();
                break;
            case 4:
                this.runWaveProgram(effect.direction);
                break;
            case 1:
                this.runBreathEffect(effect.primaryColor);
                break;
            case 2:
                this.runSweep(effect.primaryColor);
                break;
            case 0:
                this.suspend();
                break;
            default:
                AppLog.warn("Unknown Chroma Effect for runThsEffect");
                this.suspend();
        }
    }

    private static void onEffectStarted() throws Exception {}

    private static void onEffectError(Throwable t) throws Exception {
        AppLog.error(t, "Error Applying THS Effect.");
    }

    /**
     * program needs at least four entries: the data string followed by the start, length and delta
     * values, in the order the wave programs pass them to ProgramData.
     */
    public void applyProgram(final String[] program, final Effect effect, final int batteryMode, final boolean executeSameState) {
        SchedulerTransformers.dispose(disposable);
        disposable = Completable.fromAction( () -> this.runProgram(program, effect, batteryMode, executeSameState) )
                .subscribeOn(scheduler)
                .subscribe( ThsEffectController::onProgramStarted, ThsEffectController::onProgramError );
    }

    private void runProgram(final String[] program, final Effect effect, final int batteryMode, final boolean executeSameState) throws Exception {
        ProgramData data = new ProgramData(program[0], program[1], program[2], program[3]);
        // This check runs before the hardware is resumed and before any field changes.
        ProgramData.checkProgram(data);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resumeHardware();
        }

        final EffectState state = EffectState.of(effect, batteryMode);

        // Unless the run is forced, brightness is resent only when a state exists and its
        // brightness or battery mode differs. With no current state, brightness is left as it is.
        if(!executeSameState && currentState != null && (currentState.brightness != state.brightness || currentState.batteryMode != state.batteryMode)) {
            int finalBrightness = batteryMode != -1 ? (int)(effect.brightness * brightnessScale(batteryMode)) : effect.brightness;
            thsManager.setBrightness(finalBrightness);
        }
        else if (executeSameState) {
            int finalBrightness = batteryMode != -1 ? (int)(effect.brightness * brightnessScale(batteryMode)) : effect.brightness;
            thsManager.setBrightness(finalBrightness);
        }

        // An unforced run stops here when the program matches currentProgram entry for entry.
        if (!executeSameState && isSameProgram(program)) {
            return;
        }

        // Since currentState is a base for all comparisons for states,
        // only update it when both state and program have been updated.
        currentState = state;
        currentProgram = program;
        this.sendProgram(data.getData(), data.getStarts());
    }

    private static void onProgramStarted() throws Exception {}

    private static void onProgramError(Throwable t) throws Exception {
        AppLog.error(t, "Error Applying THS Effect.");
    }

    public void applyNotificationPulse(final int color) {
        SchedulerTransformers.dispose(disposable);
        disposable = Completable.fromAction( () -> this.runNotificationPulse(color) )
                .subscribeOn(scheduler)
                .subscribe( ThsEffectController::onNotificationPulseSuccess, ThsEffectController::onNotificationPulseError );
    }

    private void runNotificationPulse(final int color) throws Exception {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resumeHardware();
        }

        // Type 1000 marks the notification pulse state.
        final EffectState state = new EffectState(1000, color, 255, -1, 2);
        // A second pulse of the same color is skipped while the pulse is still the current state,
        // because equals compares all five fields.
        if (this.isSameState(state)) {
            return;
        }

        // Pulses always run at full brightness, whatever the battery mode.
        thsManager.setBrightness(255);

        ProgramData pulseProgram = this.programBuilder.buildPattern(color, 500, 100, 500, 5000);
        this.sendProgram(pulseProgram.getData(), pulseProgram.getStarts());
        currentState = state;
        // Clearing the recorded program means the next applyProgram sends its program even if it
        // is unchanged.
        currentProgram = null;
    }

    private static void onNotificationPulseSuccess() throws Exception {
        AppLog.info("Notification Pulse Ran Successfully.");
    }

    private static void onNotificationPulseError(Throwable t) throws Exception {
        AppLog.error(t, "Error running Notification Pulse.");
    }

    public void stopEffects() {
        SchedulerTransformers.dispose(disposable);
        if(currentState == null) {
            // Nothing is currently running, so no point to stop the effect.
            return;
        }
        disposable = Completable.fromAction( () -> this.suspend() )
                .subscribeOn(scheduler)
                .subscribe( ThsEffectController::onStopSuccess, ThsEffectController::onStopError );
    }

    private static void onStopSuccess() throws Exception {
        AppLog.info("THS Stopped Successfully.");
    }

    private static void onStopError(Throwable t) throws Exception {
        AppLog.error(t, "Error Stopping THS.");
    }

    /**
     * The sweep is built for the given color and sent as a program, not as a built-in effect.
     */
    private void runSweep(int color) {
        ProgramData sweepProgram = this.programBuilder.buildPattern(color, 2340, 150, 2801, 1700);
        this.sendProgram(sweepProgram.getData(), sweepProgram.getStarts());
    }

    private void runSolidEffect() {
        this.thsManager.runThsEffect(3);
    }

    private void runBreathEffect(final int color) {
        this.thsManager.runThsEffect(1, color);
    }

    private void runWaveProgram(final int direction) {
        ProgramData programData;
        // Direction 3 selects the right wave and direction 2 the left one. Any other value is
        // logged and falls back to the left wave.
        switch(direction) {
            case 3:
                programData = waveRightProgram;
                break;
            case 2:
                programData = waveLeftProgram;
                break;
            default:
                AppLog.debug("Incorrect direction for wave program: %d", direction);
                programData=waveLeftProgram;
                break;
        }
        this.sendProgram(programData.getData(), programData.getStarts());
    }

    private void sendProgram(final String data, final String[] starts) {
        // starts needs at least three entries, which are passed in order after the data.
        this.thsManager.runThsProgram(data, starts[0], starts[1], starts[2]);
    }

    private void suspend() {
        this.thsManager.suspendThs();
        // Before P, suspend only stops the effect. From P on, the hardware is also suspended when
        // the timer fires, unless a run resumes it first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startSuspendTimer();
        }
        // Clearing the state and program lets the next apply run even if it matches what was shown
        // before. It also makes stopEffects return early until then.
        currentState = null;
        currentProgram = null;
    }

    private void startSuspendTimer() {
        // A timer that is already scheduled is kept, so repeated suspends do not push the
        // two-minute delay back.
        if (suspendTimer != null) {
            return;
        }

        suspendTimer = new Timer();
        // The task runs on the Timer's own thread, not on the scheduler thread.
        suspendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                suspendHardware();
            }
        }, 2 * 60 * 1000); // start timer in 2 min
    }

    private void cancelSuspendTimer(){
        if (suspendTimer == null) {
            return;
        }

        // Cancelling drops the pending task, so a run started within the two minutes keeps the
        // hardware awake.
        suspendTimer.cancel();
        suspendTimer = null;
    }

    private void suspendHardware() {
        try {
            // The flag is checked first, so hardware that is already suspended is not set again.
            // Exceptions from the manager are logged and not rethrown.
            if (!thsManager.getHardwareSuspend()) {
                AppLog.info("Suspending THS hardware");
                thsManager.setHardwareSuspend(true);
            }
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    private void resumeHardware() {
        // The pending suspend is cancelled before the hardware is woken.
        cancelSuspendTimer();
        try {
            if (thsManager.getHardwareSuspend()) {
                AppLog.info("Resuming THS hardware");
                thsManager.setHardwareSuspend(false);
            }
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    private boolean isSameState(EffectState other) {
        // Returns false when nothing has run since the last suspend, so the first run after it
        // always proceeds.
        return currentState != null && currentState.equals((other));
    }

    private boolean isSameProgram(String[] program) {
        // A missing program or a different length counts as a different program.
        if (currentProgram == null || currentProgram.length != program.length)
            return false;

        // Programs of the same length are compared entry by entry.
        for (int i = 0; i < program.length; i++) {
            if(!currentProgram[i].equals(program[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mode 0 and any unknown mode give 0.2, mode 1 gives 0.4 and mode 2 gives 0.6. All callers
     * handle -1 themselves, so it never reaches here.
     */
    private float brightnessScale(int batteryMode) {
        switch (batteryMode) {
            default:
            case 0x00:
                return 0.2f;
            case 0x01:
                return 0.4f;
            case 0x02:
                return 0.6f;
        }
    }

    /**
     * Snapshot of what was last sent, battery mode included. equals and hashCode cover all five
     * fields.
     */
    private static class EffectState implements Cloneable {
        private final int effectType;
        private final int effectParam;
        private final int brightness;
        private final int direction;
        private final int batteryMode;

        EffectState(
                int type,
                int param,
                int brightness,
                int direction,
                int batteryMode) {
            this.effectType = type;
            this.effectParam = param;
            this.brightness = brightness;
            this.direction = direction;
            this.batteryMode = batteryMode;
        }

        /**
         * effectParam takes the primary color, so a color change alone makes two states differ.
         */
        static EffectState of(Effect effect, int batteryMode) {
            return new EffectState(
                    effect.effect,
                    effect.primaryColor,
                    effect.brightness,
                    effect.direction,
                    batteryMode);
        }

        /**
         * Example: type 1, red, brightness 50, mode 0 is equivalent to type 1, red, brightness
         * 200, mode 2, but not to type 2 with the same other values.
         */
        boolean isEquivalentTo(EffectState other) {
            if (other == null) {
                return false;
            }

            // Copies brightness and battery mode from other, so only type, param and direction
            // decide equivalence.
            return new EffectState(
                    this.effectType,
                    this.effectParam,
                    other.brightness,
                    this.direction,
                    other.batteryMode)
                .equals(other);
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            final EffectState that = (EffectState) other;
            return effectType == that.effectType &&
                    effectParam == that.effectParam &&
                    brightness == that.brightness &&
                    direction == that.direction &&
                    batteryMode == that.batteryMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(effectType, effectParam, brightness, direction, batteryMode);
        }
    }

}
