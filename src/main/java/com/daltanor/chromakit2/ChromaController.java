/*
 * Drives a full-screen ChromaDialog for one zone. showChroma records the zone, posts the mode
 * setup for 100 ms later and shows the dialog at once, so the dialog's onCreate has created its
 * views before the setup touches them. Edits then come back through the dialog's listener and are
 * forwarded together with the zone.
 */
package com.daltanor.chromakit2;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class ChromaController {
    private final OnChromaUpdatedListener listener;
    private final ChromaDialog dialog;
    private final ChromaMode[] modes;
    private final int maxBrightness;
    /**
     * Read when each update is sent, so updates report the zone of the latest showChroma call.
     */
    private int zone;

    public ChromaController(Activity activity, ChromaMode[] modes, OnChromaUpdatedListener listener, int maxBrightness) {
        this.listener = listener;
        this.modes = modes;
        this.dialog = new ChromaDialog(activity);
        this.maxBrightness = maxBrightness;
        BlurKit.getInstance().init(activity);
    }

    private void scheduleApply(ChromaMode mode, int brightness) {
        Log.d("ChromaKit", "setChroma: color = " + mode.chromaColor.toString()  + ", ChromaMode = " + mode.toString() + ", Brightness = " + brightness);
        // The Handler binds to the calling thread's looper, so this must run on a thread that has
        // one, such as the UI thread.
        new Handler().postDelayed(() -> applyChroma(mode, brightness), 100L);
    }

    private void applyChroma(ChromaMode mode, int brightness) {
        this.dialog.setAvailableModes(this.modes);
        this.dialog.setChroma(mode, brightness);
        this.dialog.setListener(chroma -> notifyUpdate(chroma));
    }

    private void notifyUpdate(Chroma chroma) {
        listener.onChromaUpdated(chroma, zone);
    }

    public void hide() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    public void showChroma(ChromaMode mode, int zone, int brightness) {
        this.zone = zone;
        scheduleApply(mode, brightness);
        show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public interface OnChromaUpdatedListener {
        void onChromaUpdated(Chroma chroma, int zone);
    }
}
