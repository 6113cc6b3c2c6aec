package android.app;

/**
 * Stand-in for android.app.ThsManager, the vendor phone's lighting system service ("ths"), which
 * only the vendor's own platform ships. It keeps what it was last told, so the lighting state can
 * be read back: the whitelisted uid, brightness, the running built-in effect or program, and the
 * suspend flags.
 */
public class ThsManager {
    private int uid = -1;
    private int brightness = -1;
    private int effect = -1;
    private Integer effectColor;
    private String[] program;
    private boolean suspended = true;
    private boolean hardwareSuspended;

    public synchronized void initUid(int uid) {
        this.uid = uid;
    }

    public synchronized void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public synchronized void runThsEffect(int effect) {
        run(effect, null, null);
    }

    public synchronized void runThsEffect(int effect, int color) {
        run(effect, color, null);
    }

    public synchronized void runThsProgram(String data, String start0, String start1, String start2) {
        run(-1, null, new String[]{data, start0, start1, start2});
    }

    public synchronized void suspendThs() {
        run(-1, null, null);
        suspended = true;
    }

    public synchronized boolean getHardwareSuspend() {
        return hardwareSuspended;
    }

    public synchronized void setHardwareSuspend(boolean suspend) {
        hardwareSuspended = suspend;
    }

    private void run(int effect, Integer color, String[] program) {
        this.effect = effect;
        this.effectColor = color;
        this.program = program;
        suspended = false;
    }

    public synchronized int getUid() {
        return uid;
    }

    public synchronized int getBrightness() {
        return brightness;
    }

    /** The built-in effect running, or -1 when a program runs or the lights are suspended. */
    public synchronized int getEffect() {
        return effect;
    }

    /** The colour given with the running built-in effect, or null when none was given. */
    public synchronized Integer getEffectColor() {
        return effectColor;
    }

    /** Data and the three channel starts of the running program, or null. */
    public synchronized String[] getProgram() {
        return program;
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }
}
