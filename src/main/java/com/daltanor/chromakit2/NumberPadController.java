/*
 * Runs an on-screen number pad, built from an XML keyboard resource inside a given root view, and
 * types its keys into the EditText last passed to attach. The expected order is construct, then
 * attach, then show; until attach supplies a target, key presses are ignored. Showing the pad also
 * hides the system soft keyboard. The Done key moves focus to an EditText below the target if one
 * exists; otherwise it hands the target's text to the OkListener and hides the pad.
 */
package com.daltanor.chromakit2;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Controller class for the number pad input
 */
public class NumberPadController implements KeyboardView.OnKeyboardActionListener {

    private KeyboardView keyboardView;
    /**
     * May be null when the root view has no such layout, so each use checks for it.
     */
    private final View keyboardLayout;
    private Context context;

    private EditText targetEditText;
    private OkListener okListener;

    public NumberPadController(Context context, View rootView) {
        this.context = context;
        this.keyboardView = rootView.findViewById(R.id.keyboard_view);
        this.keyboardLayout = rootView.findViewById(R.id.layout_keyboard);

        Keyboard keyboard = new Keyboard(context, R.xml.ck_number_pad);
        // The keyboard view must exist in the root view, since it is used here without a null
        // check.
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    /**
     * Can be called again to point the same pad at another field; the previous target and listener
     * are replaced.
     */
    public void attach(EditText targetEditText, OkListener okListener) {
        this.targetEditText = targetEditText;
        this.okListener = okListener;
    }

    /*
     * Display the number pad view
     */
    public void show(View currentFocus) {
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
        // Also shows the surrounding layout that hide collapsed.
        if (keyboardLayout != null) {
            keyboardLayout.setVisibility(View.VISIBLE);
        }

        if (currentFocus != null) {
            InputMethodManager imm = context.getSystemService(InputMethodManager.class);
            if (imm != null) {
                // Uses the focused view's window token so the system input method closes and does
                // not cover the pad.
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Hides the number pad view
     */
    public void hide() {
        // GONE also frees the pad's layout space, unlike INVISIBLE.
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
        if (keyboardLayout != null) {
            keyboardLayout.setVisibility(View.GONE);
        }
    }


    /**
     * These callbacks are required by the listener interface and are left empty on purpose.
     */
    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    /*
     * Callback of when number pad button is pressed
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (targetEditText != null) {
            Editable editable = targetEditText.getText();
            // Only the selection start is read, so text in a selected range is not replaced; input
            // goes in at the start.
            int start = targetEditText.getSelectionStart();
            switch (primaryCode) {
                case Keyboard.KEYCODE_DELETE: // DEL key
                    // Removes the single character before the cursor; at position zero nothing
                    // happens.
                    if (editable != null && start > 0) editable.delete(start - 1, start);
                    break;

                case Keyboard.KEYCODE_DONE:  //Done key
                    // When another EditText is found, the pad stays open, but the target is
                    // unchanged until attach is called again.
                    View nextView = targetEditText.focusSearch(View.FOCUS_DOWN);
                    if (nextView instanceof EditText) {
                        nextView.requestFocus();
                    } else {
                        if (okListener != null) okListener.onOkClicked(targetEditText.getText().toString());
                        hide();
                    }
                    break;

                default: // Insert character at cursor position
                    // The key code is used as a character code, e.g. code 55 inserts "7";
                    // upper-casing affects only letter keys.
                    editable.insert(start, Character.toString((char) primaryCode).toUpperCase());
                    break;
            }
        }
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    public interface OkListener {
        /**
         * Receives the target's full text when Done is pressed with no EditText below.
         */
        void onOkClicked(String input);
    }
}
