/*
 * Bottom-aligned dialog showing battery-mode information, sliding up when shown and closed by its
 * OK button or by cancelling.
 */
package com.daltanor.chromaconfigurator.ui.fragments.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltanor.chromaconfigurator.R;

public class BatteryModeInfoDialog extends DialogFragment {

    public static final String TAG = "com.daltanor.chromaconfigurator.ui.fragments.a.a";

    public static BatteryModeInfoDialog newInstance() {
        final BatteryModeInfoDialog dialog = new BatteryModeInfoDialog();
        // Normal dialog style with a bottom-aligned theme
        dialog.setStyle(STYLE_NORMAL, R.style.DialogBottomStyle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its window can be positioned and
        // animated before the content is returned.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimBottomUp;
        setCancelable(true);

        // A null parent drops the root layout parameters from XML; the dialog places the returned
        // view in its own window.
        View dialogView = inflater.inflate(R.layout.fragment_dialog_battery_mode_info, null, false);
        dialogView.findViewById(R.id.battery_modes_info_bt_ok).setOnClickListener(okClickListener);
        return dialogView;
    }

    private View.OnClickListener okClickListener = v -> onOkClicked(v);

//    Events:

    private void onOkClicked(View view) {
        dismiss();
    }

}
