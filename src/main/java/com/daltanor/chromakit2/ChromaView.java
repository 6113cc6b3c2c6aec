/*
 * Provides a colour-editing panel: a row of colour boxes for the current mode, an intensity bar, a
 * hex field filled from a number pad, brightness, duration and direction panels, and a popup menu
 * for choosing a mode. Edits are written into mode.chromaColor at selectedIndex. The colors array
 * holds the intensity-adjusted colour and secondColors holds the full-value base colour.
 * refreshAll then redraws the gradient, brightness bar, hex field, control visibility and boxes.
 * Callers set the listener and available modes and then a mode before any input, because most
 * handlers use listener and mode without null checks. A shared Handler hides the panels five
 * seconds after the last interaction, and the popupAnimating, popupShown, hexAnimating and
 * hexEditing flags keep animations from overlapping.
 */
package com.daltanor.chromakit2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnPreDrawListener so that onPreDraw can measure the mode cells once they are laid out
 * and before they are first drawn.
 */
public class ChromaView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {

    /**
     * The mode being edited; the hex, picker and intensity handlers write its chromaColor arrays
     * in place.
     */
    protected ChromaMode mode;
    /**
     * Posts autoHide. restartAutoHide and hideAllPanels remove every callback and message on it,
     * so anything else posted here would be dropped as well.
     */
    Handler handler = new Handler();
    ChromaListener listener;

    List<BoxView> boxes = new ArrayList<>();
    /**
     * Index into colors, secondColors and boxes for the box being edited; mode changes reset it to
     * 0.
     */
    int selectedIndex = 0;

    AppCompatSeekBar intensitySeekBar;
    EditText hexField, textField;
    private ConstraintLayout keyboardLayout;
    Button hexButton;
    private View transparentView;
    /**
     * True while the hex editor is slid in. hexWatching is cleared by refreshHexField so that its
     * own setText does not trigger the hex TextWatcher.
     */
    private boolean hexEditing = false;
    boolean hexWatching = true;

    LayoutInflater inflater;

    int brightnessValue;
    /**
     * The last complete six-digit code shown before the number pad cleared the field; it is put
     * back when entry ends without six digits.
     */
    public String lastHex;
    boolean popupShown = false;
    private boolean popupAnimating = false;
    private boolean hexAnimating = false;
    /**
     * Duration in milliseconds used by both hex editor animation sets.
     */
    long animDuration = 300;

    ImageView touchGuard, selectedModeIcon, closeButton;
    LinearLayout buttonHolders, colorHolder, valuesHolder, brightnessHolder, durationHolder, directionHolder,
            popupMenuHolder, blockColorHolder;

    ImageButton paletteButton, settingsButton, brightnessButton, favouriteButton, deleteButton,
            rightButton, leftButton, outButton, inButton, muteButton;

    TextView durationTitle;

    AppCompatSeekBar brightnessSeekBar;

    private View hexContainer;
    Button shortButton, mediumButton, longButton;

    /**
     * Layout-inflation constructor; initViews does all wiring, but mode, listener and available
     * modes stay unset until the caller provides them.
     */
    public ChromaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Modes offered in the popup; setSelectedMode matches entries here by name.
     */
    private ChromaMode[] availableModes;

    /**
     * Tints the progress layer white with an alpha proportional to progress over max. For example,
     * progress 128 of max 255 gives about 0.50, so alpha 128. The progress drawable must be a
     * LayerDrawable with a ClipDrawable layer under R.id.progress for the casts to succeed.
     */
    public void setSeekbarColor(SeekBar seekbar) {
        LayerDrawable ld = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d = (ClipDrawable) ld.findDrawableByLayerId(R.id.progress);
        // Float division keeps the fraction; integer division would give 0 for any progress below
        // max.
        float percentage = (float) seekbar.getProgress() / seekbar.getMax();
        d.setColorFilter(ColorUtils.setAlphaComponent(Color.WHITE, (int) (255 * percentage)), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pad counts as shown when its layout is VISIBLE, which onHexFieldTouch sets.
     */
    public boolean isKeyboardShown() {
        return keyboardLayout.getVisibility() == VISIBLE;
    }

    /**
     * Simulates a tap on the pad overlay, which runs onKeyboardLayoutClick to hide the pad and
     * close the hex editor.
     */
    public void tapKeyboardLayout() {
        keyboardLayout.performClick();
    }

    /**
     * Public entry to the animated close; it does nothing while a popup animation is running.
     */
    public void hidePopup() {
        hidePopupAnimated();
    }

    @Override
    public boolean onPreDraw() {
        // Removes itself first so that later frames do not append a second set of offsets; the
        // listener is registered once by buildModeCells.
        popupMenuHolder.getViewTreeObserver().removeOnPreDrawListener(this);

        // Remember each mode cell's offset to the selected mode icon and move the cell there
        for (WeakReference<View> item : cellViews) {
            // Each offset is the icon's Y minus the cell's laid-out Y. For example, an icon at 900
            // and a cell at 600 give +300, which moves that cell onto the icon.
            Float offset = selectedModeIcon.getY() - item.get().getY();
            cellOffsets.add(offset);
            item.get().setTranslationY(offset);
        }
        // Returning true lets the current frame draw with the cells already stacked on the icon.
        return true;
    }

    /**
     * Slides every cell from its stored offset back to 0. With n cells, cell i gets duration (n -
     * i) * 70 ms and start delay n - 1 - i ms. With 4 cells that is 280, 210, 140 and 70 ms, with
     * delays of 3, 2, 1 and 0 ms.
     */
    private void animatePopupIn() {
        AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < cellViews.size(); i++) {
            ObjectAnimator translate = createSlideInAnimator(cellViews.get(i), cellOffsets.get(i));
            translate.setStartDelay(Math.abs(cellViews.size() - 1 - i));
            translate.setDuration((cellViews.size() - i) * 70);
            translate.setInterpolator(new OvershootInterpolator(1.5f));
            animatorList.add(translate);
        }
        // playTogether starts all animators together, so the stagger comes only from each
        // animator's own delay and duration.
        set.playTogether(animatorList);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While set, onModeIconClick and hidePopupAnimated ignore taps.
                popupAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                popupAnimating = false;
                // popupShown becomes true only at the end, so a tap on the icon during the slide
                // is dropped instead of reversing it.
                popupShown = true;
            }
        });
        set.start();
    }

    /**
     * Reverses the slide-in, moving each cell from 0 back to its offset so the cells collapse onto
     * the icon. Cell i takes (n - i) * 40 ms, for example 160 ms for the first of 4 cells and 40
     * ms for the last.
     */
    private void animatePopupOut() {
        AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> animatorList = new ArrayList<>();
        for (int i = cellViews.size() - 1; i >= 0; i--) {
            ObjectAnimator translate = createSlideOutAnimator(cellViews.get(i), cellOffsets.get(i));
            // The loop runs from the last cell, but playTogether starts every animator at the same
            // time whatever the list order.
            translate.setDuration((cellViews.size() - i) * 40);
            animatorList.add(translate);
        }
        set.playTogether(animatorList);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                popupAnimating = true;
                // The blurred guard is removed as soon as closing begins, so it stops catching
                // touches before the cells finish moving.
                touchGuard.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The holder is hidden only after the cells have collapsed, and the icon switches
                // back from the selected drawable set in showPopup to the mode's normal drawable.
                popupMenuHolder.setVisibility(GONE);
                popupAnimating = false;
                popupShown = false;
                selectedModeIcon.setImageResource(mode.drawableId);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        set.start();
    }

    /**
     * Receives every change made in the view. Durations are reported as 0, 1 or 2 for short,
     * medium and long, and directions as 0 to 3 for in, out, left and right, matching the click
     * handlers.
     */
    interface ChromaListener {
        void onColorChanged(int color);

        void onChromaChanged(ChromaColor chromaColor);

        void onModeSelected(ChromaMode mode, int color);

        void onMuteChanged(boolean isMuting, int color);

        void onBrightnessChanged(int brightness);

        void onModeApplied(ChromaMode mode, int selectedIndex);

        void onDurationChanged(int duration);

        void onDirectionChanged(int direction);

        void onClose();
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setListener(ChromaListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates R.layout.chroma_view with this view as its root, caches the child views, then wires
     * every click, seek and text listener.
     */
    private void initViews(Context context) {

        // Pixel sizes from resources replace the field defaults of 36 and 44 before any box is
        // built.
        this.cellSize = getResources().getDimensionPixelSize(R.dimen.ck_normal_size);
        this.selectedCellSize = getResources().getDimensionPixelSize(R.dimen.ck_large_size);
        this.inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.chroma_view, this, true);
        colorHolder = view.findViewById(R.id.llColorHolder);
        hexField = view.findViewById(R.id.etHexCode);
        hexContainer = view.findViewById(R.id.hexContainer);
        favouriteButton = view.findViewById(R.id.imgFavourite);
        intensitySeekBar = view.findViewById(R.id.sbIntensity);
        hexButton = view.findViewById(R.id.btnHex);
        deleteButton = view.findViewById(R.id.btnDelete);
        brightnessButton = view.findViewById(R.id.btnBrightness);
        paletteButton = view.findViewById(R.id.btnPalette);
        settingsButton = view.findViewById(R.id.btnSettings);
        selectedModeIcon = view.findViewById(R.id.imgSelectedMode);
        popupMenuHolder = view.findViewById(R.id.popupMenuHolder);
        brightnessSeekBar = view.findViewById(R.id.sbBrightness);
        shortButton = view.findViewById(R.id.btnShort);
        mediumButton = view.findViewById(R.id.btnMedium);
        longButton = view.findViewById(R.id.btnLong);
        durationHolder = view.findViewById(R.id.llDuration);
        directionHolder = view.findViewById(R.id.llDirection);
        touchGuard = view.findViewById(R.id.touchGuard);
        closeButton = view.findViewById(R.id.close);
        brightnessHolder = view.findViewById(R.id.llBrightness);
        valuesHolder = view.findViewById(R.id.llValues);
        transparentView = view.findViewById(R.id.view_transparent);
        buttonHolders = view.findViewById(R.id.llButtonHolders);
        inButton = view.findViewById(R.id.btnIn);
        outButton = view.findViewById(R.id.btnOut);
        leftButton = view.findViewById(R.id.btnLeft);
        rightButton = view.findViewById(R.id.btnRight);
        blockColorHolder = view.findViewById(R.id.llBlockColorSelection);
        muteButton = view.findViewById(R.id.btnMute);
        durationTitle = view.findViewById(R.id.tvDurationTitle);

        hexButton.setOnClickListener((v) -> onHexButtonClick(v));

        // Starts the editor collapsed; the end callback of the out animation leaves hexEditing
        // false.
        animateHexEditorOut();
        transparentView.setVisibility(GONE);

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Refresh the hex field and the selected box with the new intensity
                refreshHexField(true);
                updateBoxColor();
                // Stores the intensity-adjusted colour in colors while secondColors keeps the base
                // colour, so moving the bar never loses the hue.
                storeBoxColor();
                // Checks that a box exists at selectedIndex, for example when a mode has no
                // colours, before reading its mute state.
                if (ChromaView.this.boxes != null && ChromaView.this.boxes.size() > selectedIndex) {
                    // Send the change to the listener only for an active box
                    if (!ChromaView.this.boxes.get(selectedIndex).getMuted()) {
                        listener.onColorChanged(mode.chromaColor.colors[selectedIndex]);
                    }
                }
                // Hides the mute placeholder, and for the second breathing colour clears the mute
                // flag, because the user is now editing it.
                updateMuteState();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each drag restarts the five-second auto-hide.
                restartAutoHide();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The whole chromaColor is reported once when the drag ends, while onColorChanged
                // fires on every progress step.
                if (listener != null) {
                    listener.onChromaChanged(mode.chromaColor);
                }
            }
        });
        brightnessButton.setOnClickListener((c) -> onBrightnessClick(c));
        selectedModeIcon.setOnClickListener((c) -> onModeIconClick(c));
        settingsButton.setOnClickListener((c) -> onSettingsClick(c));
        touchGuard.setOnClickListener((c) -> onTouchGuardClick(c));
        closeButton.setOnClickListener((c) -> onCloseClick(c));
        shortButton.setOnClickListener((c) -> onDurationShortClick(c));
        longButton.setOnClickListener((c) -> onDurationLongClick(c));
        mediumButton.setOnClickListener((c) -> onDurationMediumClick(c));
        outButton.setOnClickListener((c) -> onDirectionOutClick(c));
        inButton.setOnClickListener((c) -> onDirectionInClick(c));
        leftButton.setOnClickListener((c) -> onDirectionLeftClick(c));
        rightButton.setOnClickListener((c) -> onDirectionRightClick(c));
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, brightness only retints the bar; the value is reported once when
                // the drag stops.
                restartAutoHide();
                setSeekbarColor(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setBrightness fixes this bar's range at 0 to 255, so the reported value falls in
                // that range.
                listener.onBrightnessChanged(seekBar.getProgress());
            }
        });
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Typing counts as interaction and restarts the auto-hide.
                restartAutoHide();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Skipped while refreshHexField writes the field, so the view's own output is not
                // read back as user input.
                if (hexWatching) {

                    String text = charSequence.toString();
                    // Longer text is cut to its first six characters; for example, "FF8800AA" is
                    // read as "FF8800".
                    if (text.length() > 6) {
                        text = text.substring(0, 6);
                    }
                    // Only apply if we have valid characters
                    if (!text.isEmpty() && !text.matches("[a-fA-F0-9]+")) {
                        Toast.makeText(getContext(), "Please enter a valid hex-code", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Apply only a full six-digit code
                    if (text.length() == 6) {
                        // Each pair of characters is parsed in base 16: "FF8800" gives r 255, g
                        // 136 and b 0.
                        int r = Integer.valueOf(text.substring(0, 2), 16);
                        int g = Integer.valueOf(text.substring(2, 4), 16);
                        int b = Integer.valueOf(text.substring(4, 6), 16);

                        // We've got a valid hex
                        mode.chromaColor.colors[selectedIndex] = Color.rgb(r, g, b) & 0x00ffffff;
                        // Create secondary colors if need be
                        if (mode.chromaColor.secondColors == null) {
                            // A new array is zero-filled, so the other indices read 0 until
                            // something sets them.
                            mode.chromaColor.secondColors = new int[mode.chromaColor.colors.length];
                        }
                        // Add to the secondary colors
                        mode.chromaColor.secondColors[selectedIndex] = Color.rgb(r, g, b) & 0x00ffffff;
                        // Hex entry writes the same value to both arrays, and refreshAll then
                        // resyncs the intensity bar from it.
                        listener.onColorChanged(mode.chromaColor.colors[selectedIndex]);
                        listener.onChromaChanged(mode.chromaColor);
                        // Passing false leaves the field text as typed instead of rewriting it
                        // from secondColors.
                        refreshAll(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        muteButton.setOnClickListener((v) -> onMuteClick(v));
        keyboardLayout = view.findViewById(R.id.layout_keyboard);
        // Tapping the pad overlay ends entry through onKeyboardLayoutClick.
        keyboardLayout.setOnClickListener((v) -> onKeyboardLayoutClick(v));
        textField = view.findViewById(R.id.etTxt);

        // Mirror the text typed on the number pad into the hex field
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // Writing into hexField runs its watcher, so digits typed on the pad are checked
                // and applied there.
                hexField.setText(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
        });
        /**
         * Keeps the soft keyboard from popping up when the field gets focus
         */
        textField.setShowSoftInputOnFocus(false);

        // The controller is created once and its attach call receives onHexTextEntered, which
        // takes the entered text as a String.
        if (keyboardHelper == null)
            keyboardHelper = new NumberPadController(context, view);
        keyboardHelper.attach(textField, (v) -> onHexTextEntered(v));

        // Touching the hex field opens the number pad instead of editing the field directly.
        hexField.setOnTouchListener((v, event) -> onHexFieldTouch(v, event));
    }

    /**
     * Ignored while a hex animation runs. Otherwise it toggles the editor and enables the field
     * only when the editor is slid in.
     */
    private void onHexButtonClick(View v) {
        if (!hexAnimating) {
            if (hexEditing) {
                animateHexEditorOut();
                hexField.setEnabled(false);
            } else {
                animateHexEditorIn();
                hexField.setEnabled(true);
            }
            // The flag flips at once; the animation end callbacks later set it to the same final
            // value.
            hexEditing = !hexEditing;
        }
    }

    /**
     * Shows the brightness panel, enlarges the brightness button and restarts the auto-hide timer.
     */
    private void onBrightnessClick(View v) {
        showControlsFor(v);
        setButtonSelectedState(v);
        restartAutoHide();
    }

    /**
     * Toggles the popup; taps that arrive while it is animating are dropped.
     */
    private void onModeIconClick(View v) {
        if (!popupAnimating) {
            if (popupShown) {
                hidePopupAnimated();
            } else {
                showPopup();
            }
        }
    }

    /**
     * Opens the duration panel, or the direction panel when the mode has no duration, and enlarges
     * the settings button.
     */
    private void onSettingsClick(View v) {
        showControlsFor(v);
        setButtonSelectedState(v);
        restartAutoHide();
    }

    /**
     * Tapping the blurred backdrop closes the popup.
     */
    private void onTouchGuardClick(View v) {
        hidePopupAnimated();
    }

    /**
     * Panels are hidden and the pending auto-hide is cancelled before the listener is told to
     * close.
     */
    private void onCloseClick(View v) {
        hideAllPanels();
        listener.onClose();
    }

    /**
     * selectDuration notifies the listener before mode.duration is stored, so a listener that
     * reads mode at that point still sees the old duration.
     */
    private void onDurationShortClick(View v) {
        selectDuration(v, 0);
        mode.duration = 0;
    }

    private void onDurationLongClick(View v) {
        selectDuration(v, 2);
        mode.duration = 2;
    }

    private void onDurationMediumClick(View v) {
        selectDuration(v, 1);
        mode.duration = 1;
    }

    /**
     * Direction codes here match the visibility switch in updateControlVisibility: 0 in, 1 out, 2
     * left, 3 right.
     */
    private void onDirectionOutClick(View v) {
        selectDirection(v, 1);
        mode.direction = 1;
    }

    private void onDirectionInClick(View v) {
        selectDirection(v, 0);
        mode.direction = 0;
    }

    private void onDirectionLeftClick(View v) {
        selectDirection(v, 2);
        mode.direction = 2;
    }

    private void onDirectionRightClick(View v) {
        selectDirection(v, 3);
        mode.direction = 3;
    }

    /**
     * Sets the second-colour mute flag, reports the stored base colour of the selected box, and
     * replaces the hex editor with the transparent placeholder. The mute button is visible only
     * for boxes after the first, as onBoxClick sets it.
     */
    private void onMuteClick(View v) {
        mode.hasSecondColorMuted = true;
        listener.onMuteChanged(true, mode.chromaColor.secondColors[selectedIndex]);
        transparentView.setVisibility(VISIBLE);
        hexContainer.setVisibility(GONE);
        boxes.get(selectedIndex).setMuted(true);
        Log.e("CHROMAVIEW", "init: " + mode.chromaColor.toString());
    }

    /**
     * Closing the pad with fewer than six digits puts lastHex back, so a partial entry is
     * discarded.
     */
    private void onKeyboardLayoutClick(View v) {
        keyboardHelper.hide();
        if (hexField.getText().toString().length() < 6)
            hexField.setText(lastHex);
        closeHexEditor();
    }

    /**
     * Same rule as an overlay tap: anything other than exactly six characters reverts to lastHex.
     */
    private void onHexTextEntered(String value) {
        if (value.length() != 6)
            hexField.setText(lastHex);
        closeHexEditor();
    }

    /**
     * Saves the current complete code as lastHex before both fields are cleared, so an abandoned
     * entry can be restored.
     */
    private boolean onHexFieldTouch(View v, MotionEvent event) {
        // Show the number pad instead of the soft keyboard
        keyboardLayout.setVisibility(VISIBLE);
        if (hexField.getText().toString().length() == 6)
            lastHex = hexField.getText().toString();
        // Clearing textField also clears hexField through the mirror watcher. The empty text
        // passes the hex watcher, because it is neither invalid nor six characters long.
        textField.requestFocus();
        textField.setText("");
        hexField.setText("");
        keyboardHelper.show(v);

        // Returning true consumes the touch, so the EditText's own touch handling does not run.
        return true;
    }

    /**
     * Collapses the editor after pad entry. hexEditing is flipped here, and the out animation then
     * sets it to false when it ends.
     */
    private void closeHexEditor() {
        animateHexEditorOut();
        hexField.setEnabled(false);
        hexEditing = !hexEditing;
    }

    private void hidePopupAnimated() {
        if (!popupAnimating)
            animatePopupOut();
    }

    /**
     * The holder is made visible before the animation starts, so the cells, still moved onto the
     * icon by onPreDraw, slide outward from there.
     */
    private void showPopup() {
        if (!popupAnimating) {
            popupMenuHolder.setVisibility(VISIBLE);
            hideAllPanels();
            // Blur the view behind the popup and show it
            touchGuard.setImageBitmap(BlurKit.getInstance().blur(getRootView(), 25, 0.4f));
            // MULTIPLY with grey 123 scales each channel to about 48 percent (123/255), which
            // darkens the blurred backdrop.
            touchGuard.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            touchGuard.setVisibility(VISIBLE);
            // Fades the guard up to full alpha from whatever alpha it currently has.
            touchGuard.animate().alpha(1);
            for (int x = 0; x < popupMenuHolder.getChildCount(); x++) {
                View v = popupMenuHolder.getChildAt(x);
                // The tag set from the mode name in buildModeCells picks out the current mode's
                // cell for the highlight; every other cell loses its background.
                if (v.getTag().equals(mode.name)) {
                    v.setBackgroundResource(R.drawable.ck_rounded_t_white);
                } else {
                    v.setBackgroundResource(0);
                }
            }
            animatePopupIn();
            // The icon shows the selected drawable while the popup is open, and animatePopupOut
            // restores the normal one.
            selectedModeIcon.setImageResource(mode.selectedDrawableId);
        }
    }

    /**
     * Paints the selected box in the colour at the current intensity; nothing happens when the row
     * is empty.
     */
    private void updateBoxColor() {
        int value = getColorValue();
        if (!boxes.isEmpty()) {
            boxes.get(selectedIndex).setForegroundColor(value);
            boxes.get(selectedIndex).invalidate();
        }
    }

    /**
     * Writes the intensity-adjusted value into colors, the array read by rebuildBoxes and
     * syncBrightnessBar.
     */
    private void storeBoxColor() {
        int value = getColorValue();
        mode.chromaColor.colors[selectedIndex] = value;
    }

    private void refreshHexField(boolean includeHex) {
        // Get the colour at this brightness
        int colorAtCurrentBrightness = getColorValue();

        // Keep the hex watcher from reacting to this update
        hexWatching = false;
        if (includeHex) {
            // The field shows the base colour from secondColors, so the hex text stays the same
            // while the intensity bar moves.
            hexField.setText(toHexString(mode.chromaColor.secondColors[selectedIndex]));
        }

        // Get the contrast
        hexField.getBackground().setColorFilter(colorAtCurrentBrightness, PorterDuff.Mode.SRC_IN);
        // The background is tinted with the adjusted colour, and contrastTextColor picks black or
        // white text for it.
        hexField.setTextColor(contrastTextColor(colorAtCurrentBrightness));

        // Cursor to right of hex
        hexField.setSelection(hexField.getText().length());
        // Watching resumes only after every write, so the watcher stays off for the whole update.
        hexWatching = true;
    }

    /**
     * Maps bar progress to an HSV value from 0 to 1; for example, progress 50 of max 100 gives
     * 0.5, which colorAtBrightness applies to the base colour.
     */
    private int getColorValue() {
        float percent = (float) intensitySeekBar.getProgress() / intensitySeekBar.getMax();
        return colorAtBrightness(percent);
    }

    /**
     * Takes a colour from a picker as both the stored and the base colour at selectedIndex,
     * refreshes the gradient, hex field and box, and opens the values panel for the selected box.
     */
    public void onColorPicked(int color) {
        mode.chromaColor.colors[selectedIndex] = color;
        // Create secondary colors if need be
        if (mode.chromaColor.secondColors == null)
            mode.chromaColor.secondColors = new int[mode.chromaColor.colors.length];
        mode.chromaColor.secondColors[selectedIndex] = color;
        updateHueGradient();
        refreshHexField(true);
        updateBoxColor();
        // Because storeBoxColor runs after the picked value is written, colors ends up holding the
        // picked hue at the bar's current intensity, not the raw picked colour.
        storeBoxColor();
        if (boxes != null && boxes.size() > 0) {
            showControlsFor(boxes.get(selectedIndex));
            setButtonSelectedState(boxes.get(selectedIndex));
        }
        restartAutoHide();
        updateMuteState();
    }

    /**
     * Always puts the hex editor back over the placeholder. Only the second breathing colour
     * carries a mute flag, and it is cleared here.
     */
    private void updateMuteState() {
        transparentView.setVisibility(GONE);
        hexContainer.setVisibility(VISIBLE);
        if (mode.name == "BREATHING" && selectedIndex == 1) {
            mode.hasSecondColorMuted = false;
            if (boxes != null && boxes.size() > selectedIndex) {
                boxes.get(selectedIndex).setMuted(false);
            }
        }
    }

    /**
     * Fixes the bar's range at 0 to 255 before setting progress, so the SeekBar clamps larger
     * values to 255.
     */
    public void setBrightness(int brightness) {
        brightnessValue = brightness;
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setProgress(brightness);
    }

    /**
     * Swaps in the entry from availableModes whose name matches, and copies the incoming colours,
     * mute flag, direction, duration and direction list into it. If no name matches, the incoming
     * object itself stays as mode.
     */
    public void setSelectedMode(ChromaMode selectedMode) {
        mode = selectedMode;
        // availableModes must already be set through setAvailableMode, or this loop fails.
        for (ChromaMode item : availableModes) {
            if (item.name.equals(selectedMode.name)) {
                mode = item;
                // The arrays are assigned, not copied, so later edits through mode also change the
                // caller's arrays.
                mode.chromaColor.colors = selectedMode.chromaColor.colors;
                mode.chromaColor.secondColors = selectedMode.chromaColor.secondColors;
                mode.hasSecondColorMuted = selectedMode.hasSecondColorMuted;
                mode.direction = selectedMode.direction;
                mode.duration = selectedMode.duration;
                mode.directionList = selectedMode.directionList;
                break;
            }
        }
        // The selection returns to the first box, and the listener is told which mode is now
        // applied at index 0.
        selectedIndex = 0;
        hideAllPanels();
        listener.onModeApplied(mode, 0);
    }

    /**
     * Cells are built only on the first call; later calls replace the array used for name lookups
     * but keep the existing cells.
     */
    public void setAvailableMode(ChromaMode[] availableModes) {
        Log.e("CHROMAVIEW", "setAvailableMode: ");
        this.availableModes = availableModes;
        buildModeCells();
    }

    /**
     * Replaces the mode's colours only with a non-null, non-empty value; otherwise the current
     * ones stay. Missing secondColors are filled with a copy of colors, so each base colour starts
     * equal to its stored colour.
     */
    public void setChromaColor(ChromaColor chromaColor) {
        Log.e("CHROMAVIEW", "setChromaColor: ");
        if (chromaColor != null && chromaColor.colors.length != 0) {
            mode.chromaColor = chromaColor;
        }
        if (mode.chromaColor.secondColors == null) {
            mode.chromaColor.secondColors = new int[mode.chromaColor.colors.length];
            for (int i = 0; i < mode.chromaColor.colors.length; i++) {
                mode.chromaColor.secondColors[i] = mode.chromaColor.colors[i];
            }
        }

        // Reports the base colour of the current selection, which mode must already hold.
        listener.onColorChanged(mode.chromaColor.secondColors[selectedIndex]);
    }

    /**
     * Keeps the hue and saturation of the base colour and replaces only its value. For example,
     * base 0xFF8800 at 0.5 gives roughly 0x804400.
     */
    private int colorAtBrightness(float percentage) {
        float[] hsv = new float[]{0.0f, 0.0f, 0.0f};
        Color.colorToHSV(mode.chromaColor.secondColors[selectedIndex], hsv);
        hsv[2] = percentage;
        return Color.HSVToColor(hsv);
    }

    /**
     * Redraws everything from mode. The gradient and brightness bar come first, so
     * refreshHexField's getColorValue reads the synced progress, then control visibility, sizes
     * and finally the box row.
     */
    public void refreshAll(boolean forceDirty) {
        updateHueGradient();
        // If this changes the intensity progress, the intensity listener runs at once, storing and
        // reporting the colour before the rest of this method.
        syncBrightnessBar();
        refreshHexField(forceDirty);
        updateControlVisibility();
        resizeControls();
        rebuildBoxes();
    }

    /**
     * Inflates one cell per available mode, tags it with the mode name, and keeps weak references
     * in the same order as availableModes. onPreDraw later fills the matching offsets. Skipped
     * when the holder already has children.
     */
    private void buildModeCells() {
        if (popupMenuHolder.getChildCount() == 0) {
            // Sized to the number of modes; the offsets stay empty until onPreDraw runs, and both
            // popup animations index them.
            cellOffsets = new ArrayList<>(availableModes.length);
            cellViews = new ArrayList<>(availableModes.length);
            for (ChromaMode item : availableModes) {
                View view = inflater.inflate(R.layout.cell_mode, null);
                ImageView imgIcon = view.findViewById(R.id.imgIcon);
                TextView tvName = view.findViewById(R.id.tvName);
                imgIcon.setImageResource(item.drawableId);
                tvName.setText(getContext().getString(item.textId));
                view.setTag(item.name);
                cellViews.add(new WeakReference<>(view));
                popupMenuHolder.addView(view);
                view.setOnClickListener((v) -> onModeCellClick(item, v));
            }
            // Registers this view so onPreDraw measures the cells before their first frame.
            popupMenuHolder.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /**
     * Choosing the current mode only closes the popup. Otherwise mode becomes what
     * KeyboardUtils.normalizeEffect returns for the item, the selection moves to the first box,
     * and a full refresh including the hex text follows.
     */
    private void onModeCellClick(ChromaMode item, View v) {
        if (mode != item) {
            mode = KeyboardUtils.normalizeEffect(item);
            selectedIndex = 0;
            muteButton.setVisibility(GONE);
            hidePopupAnimated();
            // The listener gets the first box's base colour, read after selectedIndex is reset.
            listener.onModeSelected(mode, mode.chromaColor.secondColors[selectedIndex]);
            refreshAll(true);
            transparentView.setVisibility(GONE);
        } else {
            hidePopupAnimated();
        }
    }

    /**
     * Derives intensity progress from the stored colour's HSV value; for example, a value of 0.5
     * on max 100 gives progress 50.
     */
    private void syncBrightnessBar() {
        float[] hsv = new float[]{0.0f, 0.0f, 0.0f};
        Color.colorToHSV(mode.chromaColor.colors[selectedIndex], hsv);
        int actual = (int) (hsv[2] * intensitySeekBar.getMax());
        // Progress is set only when it differs, which avoids an extra run of the intensity
        // listener.
        if (intensitySeekBar.getProgress() != actual)
            intensitySeekBar.setProgress(actual);
    }

    /**
     * Builds the intensity bar background as a left-to-right gradient from black to the base
     * colour.
     */
    private void updateHueGradient() {
        int baseColor = getBaseColorForHueValue();
        // A black base is shown as white, so the bar never becomes black from end to end.
        baseColor = baseColor == Color.BLACK ? Color.WHITE : baseColor;
        int[] colors = {ContextCompat.getColor(getContext(), R.color.ck_black), baseColor};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // Width is fixed at 320 px, while height, stroke width and corner radius are converted
        // from dp.
        gradient.setSize(320, KeyboardUtils.dpToPx(34));
        gradient.setStroke(KeyboardUtils.dpToPx(1), ContextCompat.getColor(getContext(), R.color.ck_t_white));
        gradient.setCornerRadius(KeyboardUtils.dpToPx(4));
        intensitySeekBar.setProgressDrawable(gradient);
    }

    /**
     * Round-trips the base colour through six hex digits, which drops its alpha and gives an
     * opaque colour; red is used when secondColors is null.
     */
    private int getBaseColorForHueValue() {
        return mode.chromaColor.secondColors != null ?
                Color.parseColor("#" + toHexString(mode.chromaColor.secondColors[selectedIndex])) :
                Color.RED;
    }

    /**
     * Shows or hides each control from the mode's flags, then marks the stored direction and
     * duration as selected.
     */
    private void updateControlVisibility() {
        favouriteButton.setVisibility(mode.hasFavourite ? VISIBLE : GONE);
        brightnessButton.setVisibility(mode.hasBrightness ? VISIBLE : GONE);
        paletteButton.setVisibility(mode.hasFavourite ? VISIBLE : GONE);
        // Settings appears when the mode has direction, duration or both.
        settingsButton.setVisibility(mode.hasDirection || mode.hasDuration ? VISIBLE : GONE);
        if (mode.hasDirection) {
            // Handle setting a limited direction list
            if(mode.directionList != null){
                // Hides every direction, then shows only the listed ones
                inButton.setVisibility(GONE);
                outButton.setVisibility(GONE);
                leftButton.setVisibility(GONE);
                rightButton.setVisibility(GONE);
                // Codes outside 0 to 3 match no case and show no button.
                for (int direction : mode.directionList){
                    switch (direction){
                        case 0:
                            inButton.setVisibility(VISIBLE);
                            break;
                        case 1:
                            outButton.setVisibility(VISIBLE);
                            break;
                        case 2:
                            leftButton.setVisibility(VISIBLE);
                            break;
                        case 3:
                            rightButton.setVisibility(VISIBLE);
                            break;
                    }
                }
            } else {
                // All options
                inButton.setVisibility(VISIBLE);
                outButton.setVisibility(VISIBLE);
                leftButton.setVisibility(VISIBLE);
                rightButton.setVisibility(VISIBLE);
            }

            // Clears an earlier selection, so only one direction shows as selected
            this.inButton.setSelected(false);
            this.outButton.setSelected(false);
            this.leftButton.setSelected(false);
            this.rightButton.setSelected(false);
            // Select specific option
            if (mode.direction == 0) {
                this.inButton.setSelected(true);
            } else if (mode.direction == 1) {
                this.outButton.setSelected(true);
            } else if (mode.direction == 2) {
                this.leftButton.setSelected(true);
            } else if (mode.direction == 3) {
                this.rightButton.setSelected(true);
            }
        }
        // As with directions, a duration outside 0 to 2 leaves every duration button unselected.
        if (mode.hasDuration) {
            // Resets all buttons, then only the relevant button gets selected
            this.longButton.setSelected(false);
            this.shortButton.setSelected(false);
            this.mediumButton.setSelected(false);
            if (mode.duration == 0) {
                this.shortButton.setSelected(true);
            } else if (mode.duration == 1) {
                this.mediumButton.setSelected(true);
            } else if (mode.duration == 2) {
                this.longButton.setSelected(true);
            }
        }
        // With hex, the block colour selector hides and the hex container fades in if it is not
        // already visible.
        if (mode.hasHex) {
            blockColorHolder.setVisibility(mode.hasHex ? GONE : VISIBLE);
            if (hexContainer.getVisibility() != VISIBLE) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(hexContainer, "alpha", 0.f, 1.f);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end callback reads mode.hasHex again, so a mode change during the
                        // fade still decides the final visibility.
                        hexContainer.setVisibility(mode.hasHex ? VISIBLE : GONE);
                    }
                });
                animator.start();
            }
        } else {
            if (hexContainer.getVisibility() == VISIBLE) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(hexContainer, "alpha", 1.f, 0.f);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hexContainer.setVisibility(mode.hasHex ? VISIBLE : GONE);
                    }
                });
                animator.start();
            }
            // Without hex, the container fades out if it is visible and the block colour selector
            // is shown.
            blockColorHolder.setVisibility(mode.hasHex ? GONE : VISIBLE);
        }

        deleteButton.setVisibility(GONE);
        // A mode with no colours hides the intensity bar.
        if (mode.getColorCount() == 0) {
            intensitySeekBar.setVisibility(GONE);
        } else {
            intensitySeekBar.setVisibility(VISIBLE);
        }
        // Keeps the mode icon in step with the current mode after any refresh.
        selectedModeIcon.setImageResource(mode.drawableId);

    }

    /**
     * Defaults for the normal and selected box sizes; initViews replaces them with pixel sizes
     * from resources.
     */
    int cellSize = 36;
    int selectedCellSize = 44;

    /**
     * Removes the old boxes and creates one box per entry in colors, each with a click handler
     * bound to its own index, then enlarges the first box.
     */
    private void rebuildBoxes() {
        colorHolder.removeAllViews();
        boxes.clear();
        if (mode.getColorCount() > 0) {
            for (int x = 0; x < mode.getColorCount(); x++) {
                final BoxView itemView = (BoxView) inflater.inflate(R.layout.cell_box_view, null);

                // In breathing mode, show the muted second colour as muted
                if ("BREATHING".equals(mode.name) && x == 1 && mode.hasSecondColorMuted) {
                    itemView.setMuted(true);
                } else {
                    // toParsedColor drops the alpha, so colours stored with alpha 0 by the hex
                    // watcher still paint opaque.
                    itemView.setForegroundColor(toParsedColor(mode.chromaColor.colors[x]));
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellSize, cellSize);
                lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ck_margin));
                lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.ck_margin));
                lp.gravity = Gravity.BOTTOM;
                itemView.setLayoutParams(lp);
                colorHolder.addView(itemView);
                boxes.add(itemView);
                // Copied into a final local so that each lambda keeps its own index.
                final int forIndex = x;
                itemView.setOnClickListener((v) -> onBoxClick(forIndex, itemView, v));
            }
        }

        // Set selected box size
        if (boxes != null && boxes.size() > 0) {
            // Only box 0 gets the selected size here, whatever selectedIndex currently is.
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(selectedCellSize, selectedCellSize);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ck_margin));
            lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.ck_margin));
            lp.gravity = Gravity.BOTTOM;
            boxes.get(0).setLayoutParams(lp);
            boxes.get(0).requestLayout();
        }
    }

    /**
     * The first box hides the mute button and any other box shows it. An unmuted box reports its
     * base colour and refreshes the editor from it; a muted box shows the placeholder and reports
     * the mute again.
     */
    private void onBoxClick(int i, BoxView itemView, View v) {
        if (i == 0)
            muteButton.setVisibility(View.GONE);
        else
            muteButton.setVisibility(View.VISIBLE);
        showControlsFor(v);
        selectedIndex = i;
        // The mute state is read from the tapped box, which rebuildBoxes or onMuteClick set.
        if (!itemView.getMuted()) {
            listener.onColorChanged(mode.chromaColor.secondColors[selectedIndex]);
            transparentView.setVisibility(View.GONE);
            hexContainer.setVisibility(View.VISIBLE);
            updateHueGradient();
            syncBrightnessBar();
            refreshHexField(true);
        } else {
            transparentView.setVisibility(View.VISIBLE);
            hexContainer.setVisibility(View.GONE);
            mode.hasSecondColorMuted = true;
            listener.onMuteChanged(true, mode.chromaColor.secondColors[selectedIndex]);
            updateHueGradient();
        }
        setButtonSelectedState(itemView);
        restartAutoHide();
    }

    /**
     * Clears all three duration buttons, then selects the tapped one, so exactly one stays
     * selected.
     */
    private void selectDuration(View v, int duration) {
        this.longButton.setSelected(false);
        this.shortButton.setSelected(false);
        this.mediumButton.setSelected(false);
        v.setSelected(true);
        listener.onDurationChanged(duration);
        restartAutoHide();
    }

    /**
     * Same pattern for the four direction buttons, then the listener receives the direction code.
     */
    private void selectDirection(View v, int direction) {
        this.leftButton.setSelected(false);
        this.rightButton.setSelected(false);
        this.outButton.setSelected(false);
        this.inButton.setSelected(false);
        v.setSelected(true);
        listener.onDirectionChanged(direction);
        restartAutoHide();
    }

    /**
     * A box tap shows the values panel and the brightness button shows its own panel. Settings
     * shows duration in preference to direction. Any other view changes nothing.
     */
    private void showControlsFor(View v) {
        if (v instanceof BoxView) {
            valuesHolder.setVisibility(View.VISIBLE);
            brightnessHolder.setVisibility(View.GONE);
            durationHolder.setVisibility(View.GONE);
            directionHolder.setVisibility(View.GONE);
        } else if (v == brightnessButton) {
            valuesHolder.setVisibility(View.GONE);
            brightnessHolder.setVisibility(View.VISIBLE);
            durationHolder.setVisibility(View.GONE);
            directionHolder.setVisibility(View.GONE);
        } else if (v == settingsButton) {
            valuesHolder.setVisibility(View.GONE);
            brightnessHolder.setVisibility(View.GONE);
            if (mode.hasDuration) {
                durationHolder.setVisibility(View.VISIBLE);
            } else if (mode.hasDirection) {
                directionHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Converts through six hex digits, giving an opaque colour with the same RGB.
     */
    private int toParsedColor(int color) {
        return Color.parseColor("#" + toHexString(color));
    }

    /**
     * Shrinks every box and both buttons back to cellSize, then gives the tapped view new
     * selected-size layout params, so only that control appears enlarged.
     */
    private void setButtonSelectedState(View v) {
        resizeControls();
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(selectedCellSize, selectedCellSize);
        lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ck_margin));
        lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.ck_margin));
        lp.gravity = Gravity.BOTTOM;
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    /**
     * Changes the existing layout params in place without requesting layout; the change shows on
     * the next layout pass, such as the one setButtonSelectedState requests.
     */
    private void resizeControls() {
        settingsButton.getLayoutParams().height = cellSize;
        settingsButton.getLayoutParams().width = cellSize;
        brightnessButton.getLayoutParams().height = cellSize;
        brightnessButton.getLayoutParams().width = cellSize;
        for (int x = 0; x < boxes.size(); x++) {
            BoxView box = boxes.get(x);
            box.getLayoutParams().width = cellSize;
            box.getLayoutParams().height = cellSize;
        }
    }

    /**
     * Slides the hex button to translationX 10 and fades the field from 0.5 to 1 after a 120 ms
     * delay, all over animDuration. hexAnimating blocks toggles until the set ends.
     */
    private void animateHexEditorIn() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator inSlide = ObjectAnimator.ofFloat(hexButton, "translationX", 10);
        ObjectAnimator inFade = ObjectAnimator.ofFloat(hexField, "alpha", 0.5f, 1f);
        inFade.setStartDelay(120);
        set.playTogether(inSlide, inFade);
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(animDuration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hexAnimating = false;
                hexEditing = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                hexAnimating = true;
            }
        });
        set.start();
    }

    /**
     * Slides the hex button to translationX equal to the hex text width after a 100 ms delay,
     * while the field fades to 0 over animDuration.
     */
    private void animateHexEditorOut() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator outSlide = ObjectAnimator.ofFloat(hexButton, "translationX", getResources().getDimension(R.dimen.ck_hex_text_width));
        ObjectAnimator outFade = ObjectAnimator.ofFloat(hexField, "alpha", 1.f, 0);
        outSlide.setStartDelay(100);
        set.playTogether(outSlide, outFade);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(animDuration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hexEditing = false;
                hexAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                hexAnimating = true;
            }
        });
        set.start();
    }

    /**
     * Formats the low 24 bits as six uppercase hex digits and drops the alpha; for example,
     * 0x00FF8800 gives "FF8800" and 0x0000000A gives "00000A".
     */
    private static String toHexString(int color) {
        return String.format("%06X", (0xFFFFFF & color));
    }

    /**
     * Computes a weighted luma from 0 to 1 and returns black when it is above 0.6, otherwise
     * white. For example, pure yellow gives 0.886, so black text, and pure red gives 0.299, so
     * white text.
     */
    int contrastTextColor(int bg) {
        double y = Color.red(bg) * 0.299 + Color.green(bg) * 0.587 + Color.blue(bg) * 0.114;
        y /= 255;
        if (1 - y < 0.4) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Lists in the same order as availableModes. cellOffsets is filled only in onPreDraw, so both
     * popup animations depend on that having run.
     */
    private ArrayList<Float> cellOffsets;
    private ArrayList<WeakReference<View>> cellViews;
    /**
     * Drives the number pad that feeds textField; created in initViews.
     */
    private NumberPadController keyboardHelper;

    /**
     * Posted by restartAutoHide; when it fires, every panel is hidden.
     */
    Runnable autoHide = () -> onAutoHide();

    private void onAutoHide() {
        hideAllPanels();
    }

    /**
     * Cancels everything pending on the handler and schedules autoHide five seconds ahead, so only
     * the latest interaction counts.
     */
    private void restartAutoHide() {
        Log.d("CHROMAVIEW", "start auto hide");
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(autoHide, 5 * 1000L);
    }

    /**
     * Resets control sizes, cancels any pending auto-hide and hides all four panels. It is used by
     * the timer, close, mode changes and showPopup.
     */
    private void hideAllPanels() {
        resizeControls();
        handler.removeCallbacksAndMessages(null);
        valuesHolder.setVisibility(View.GONE);
        brightnessHolder.setVisibility(View.GONE);
        directionHolder.setVisibility(View.GONE);
        durationHolder.setVisibility(View.GONE);
    }

    /**
     * Moves a cell from its laid-out position to its stacked offset over the icon.
     */
    private ObjectAnimator createSlideOutAnimator(WeakReference<View> item, Float offset) {
        return ObjectAnimator.ofFloat(item.get(), "translationY", 0, offset);
    }

    /**
     * Moves a cell from its stacked offset back to its laid-out position.
     */
    private ObjectAnimator createSlideInAnimator(WeakReference<View> item, Float offset) {
        return ObjectAnimator.ofFloat(item.get(), "translationY", offset, 0);
    }

}
