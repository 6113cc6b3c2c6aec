/*
 * Hosts the colour editor: a ChromaView with the mode controls and a ColorCanvas colour wheel.
 * onCreate starts from a default wave mode, inflates the layout and wires both views. Mode,
 * brightness, duration, direction and colour edits then update selectedMode and reach the listener
 * through notifyChanged. setChroma and setAvailableModes use chromaView, so onCreate must run
 * before them.
 */
package com.daltanor.chromakit2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ChromaDialog extends Dialog {
    private ChromaView chromaView;
    private ColorCanvas colorCanvas;
    private ChromaMode selectedMode;
    private int brightness;
    private static final String TAG = "com.daltanor.chromakit2.d";
    private OnChangedListener listener;

    public ChromaDialog(Context context) {
        // The theme gives a full-screen window without a title; clearFullscreenFlag later lets the
        // status bar show again.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setAvailableModes(ChromaMode[] availableModes) {
        chromaView.setAvailableMode(availableModes);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the keyboard layout, then an open popup, and only then the dialog.
        if (chromaView.isKeyboardShown()) {
            chromaView.tapKeyboardLayout();
        } else if (chromaView.popupShown) {
            chromaView.hidePopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views are wired, so selectedMode already holds a mode when the callbacks
        // first fire.
        initDefaultMode();
        setContentView(R.layout.chroma);
        clearFullscreenFlag();

        colorCanvas = findViewById(R.id.colorCanvas);
        chromaView = findViewById(R.id.chromaView);

        colorCanvas.setListener(this::onColorChanged);

        chromaView.setListener(new ChromaView.ChromaListener() {
            @Override
            public void onColorChanged(int newColor) {
                colorCanvas.setBaseColor(newColor);
                colorCanvas.setMuteColor(false);
                colorCanvas.redraw();
            }

            @Override
            public void onModeSelected(ChromaMode newMode, int mainColor) {
                // These three modes take no picked colour, so the wheel hides its selector.
                if (newMode.name.equals("WAVE")
                    || newMode.name.equals("SPECTRUM")
                    || newMode.name.equals("OFF")) {
                    colorCanvas.setSelectable(false);
                } else {
                    colorCanvas.setSelectable(true);
                }
                colorCanvas.setBaseColor(mainColor);
                colorCanvas.setMuteColor(false);
                colorCanvas.redraw();

                selectedMode = newMode;
                notifyChanged();
            }

            @Override
            public void onBrightnessChanged(int newBrightness) {
                brightness = newBrightness;
                notifyChanged();
            }

            @Override
            public void onDurationChanged(int value) {
                // Duration and direction edits change selectedMode in place before notifying.
                selectedMode.duration = value;
                notifyChanged();
            }

            @Override
            public void onDirectionChanged(int value) {
                selectedMode.direction = value;
                notifyChanged();
            }

            @Override
            public void onChromaChanged(ChromaColor newColor) {
                selectedMode.chromaColor = newColor;
                notifyChanged();
            }

            @Override
            public void onMuteChanged(boolean isMuting, int color) {
                // The wheel switches to its mute icon, and the mode records its second colour as
                // muted.
                colorCanvas.setBaseColor(color);
                colorCanvas.setMuteColor(true);
                colorCanvas.redraw();

                selectedMode.hasSecondColorMuted = true;
                notifyChanged();
            }

            @Override
            public void onModeApplied(ChromaMode mode, int selectedIndex) {
                if (mode.name.equals("WAVE")
                    || mode.name.equals("SPECTRUM")
                    || mode.name.equals("OFF")) {
                    colorCanvas.setSelectable(false);
                } else {
                    colorCanvas.setSelectable(true);
                }
            }

            @Override
            public void onClose() {
                dismiss();
            }
        });
    }

    /**
     * Every wheel move is forwarded to chromaView, but the mode copies chromaView's colours and
     * the listener is notified only once the finger lifts.
     */
    private void onColorChanged(int color, boolean touching, boolean muted) {
        chromaView.onColorPicked(color);
        if (!touching) {
            selectedMode.chromaColor = chromaView.mode.chromaColor;
            selectedMode.hasSecondColorMuted = chromaView.mode.hasSecondColorMuted;
            notifyChanged();
        }
    }

    private void clearFullscreenFlag() {
        if (getWindow() == null) return;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the full-screen flag and keeps the other window attributes.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * Rebuilds the colour object with fresh copies of both arrays, so the emitted mode no longer
     * shares arrays with whatever set them; both arrays must be non-null. The Chroma passed on
     * holds selectedMode itself, so later edits show through it.
     */
    private void notifyChanged() {
        List<Integer> colors = new ArrayList<>();
        for (int color: selectedMode.chromaColor.colors) {
            colors.add(color);
        }
        List<Integer> secondColors = new ArrayList<>();
        for (int color: selectedMode.chromaColor.secondColors) {
            secondColors.add(color);
        }
        selectedMode.chromaColor = new ChromaColor();
        selectedMode.chromaColor.colors = toIntArray(colors);
        selectedMode.chromaColor.secondColors = toIntArray(secondColors);

        if (listener != null) {
            listener.onChanged(new Chroma(selectedMode, brightness));
        }
    }

    int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < list.size(); i++) ret[i] = list.get(i);
        return ret;
    }

    public void setChroma(ChromaMode selectedMode, int brightness) {
        // A null mode keeps the current one, while brightness is always replaced.
        if (selectedMode != null) {
            this.selectedMode = selectedMode;
        }
        this.brightness = brightness;
        // Normalised before it is pushed into each part of chromaView, which is then refreshed.
        this.selectedMode = KeyboardUtils.normalizeEffect(this.selectedMode);
        chromaView.setSelectedMode(this.selectedMode);
        chromaView.setChromaColor(this.selectedMode.chromaColor);
        chromaView.setBrightness(brightness);
        chromaView.refreshAll(true);
    }

    private void initDefaultMode() {
        selectedMode = new ChromaMode();
        brightness = 100;
        ChromaColor chromaColor = new ChromaColor();
        chromaColor.colors = new int[] { Color.RED, Color.BLUE };
        chromaColor.secondColors = new int[] { Color.RED, Color.BLUE };
        // Default: a wave at direction 2 with direction list {3, 2}, both colour arrays starting
        // as red then blue, and brightness 100.
        selectedMode = ChromaMode.createWave(2, new int[]{3, 2}, chromaColor);
    }

    public interface OnChangedListener {
        void onChanged(Chroma chroma);
    }
}
