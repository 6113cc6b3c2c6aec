/*
 * Shows a red, padded panel with a title, body text, a multi-purpose button and a remove button
 * for a Bluetooth device's connection problem. The owner calls setDeviceState with an int code.
 * That code picks the texts and whether the multi button shows, and it is stored so each
 * multi-button click can map it to an action. Clicks reach the registered ActionListener as an
 * ActionType. The remove button sends REMOVE_DEVICE whatever the state.
 */
package com.daltanor.chromaconfigurator.ui.customViews;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;

import app.logging.AppLog;

/**
 * Custom layout for showing Bluetooth errors
 */

public class BtErrorView extends ConstraintLayout {

    /**
     * Stays -1 until setDeviceState is first called, so a click before then maps to no action.
     */
    private int deviceState = -1;

    private ActionListener actionListener;

    private TextView titleText, subtext;
    private Button multiButton, removeButton;

    /**
     * Reads deviceState at click time rather than when the texts are set, so the action always
     * follows the latest stored code.
     */
    private OnClickListener multiClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionType action = actionForState(deviceState);
            if (actionListener != null && action != null) {
                actionListener.onAction(action);
            }
        }
    };

    private OnClickListener removeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onAction(ActionType.REMOVE_DEVICE);
            }
        }
    };

    /**
     * Only this two-argument constructor exists, so the view is meant to be created by layout
     * inflation from XML.
     */
    public BtErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout and returns this view itself, so
        // the background and padding below apply to the BtErrorView.
        View layout = inflate(getContext(), R.layout.view_bt_error, this);
        layout.setBackgroundColor(getContext().getColor(R.color.connection_lost_red));

        // The dimension is converted to whole pixels and used for all four sides.
        int defaultMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.chroma_margin_default);
        layout.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);

        // Title
        titleText = layout.findViewById(R.id.tv_bt_error_title);
        // Subtext
        subtext = layout.findViewById(R.id.tv_bt_error_subtext);

        // Multi Button
        multiButton = layout.findViewById(R.id.b_bt_error_multi);
        multiButton.setOnClickListener(multiClickListener);

        // Remove Button
        removeButton = layout.findViewById(R.id.b_bt_error_remove);
        removeButton.setOnClickListener(removeClickListener);
    }

    // Maps a device state to the action offered by the multi button, or null if none
    private ActionType actionForState(int state) {
        ActionType nextAction;
        // Only 2 and 0 yield an action, matching the two states where setDeviceState shows the
        // button. Code 3 falls to the default branch, which logs and returns null, but the button
        // is hidden in that state.
        switch (state) {
            case -1:
                nextAction = null;
                break;
            case 2:
                nextAction = ActionType.PAIR_DEVICE;
                break;
            case 0:
                nextAction = ActionType.ENABLE_BT;
                break;
            case 5:
            case 4:
                nextAction = null;
                break;
            default:
                AppLog.d("Unimplemented");
                nextAction = null;
                break;
        }
        return nextAction;
    }

    // States: -1 default, 0 Bluetooth disabled, 2 not paired, 3 pairing, 4 disconnected, 5 left unchanged
    public void setDeviceState(int deviceState) {
        Context context = getContext();
        // The code is stored before the switch, so even the unhandled and default cases change
        // what a later click maps to.
        this.deviceState = deviceState;
        switch (deviceState) {
            case -1:
                // The default state pairs its own title with the same body text as the
                // disconnected state 4.
                titleText.setText(context.getString(R.string.connection_lost_title_default));
                subtext.setText(context.getString(R.string.connection_lost_body_disconnected));
                multiButton.setVisibility(GONE);
                break;
            case 3:
                titleText.setText(context.getString(R.string.connection_lost_title_pairing));
                subtext.setText(context.getString(R.string.connection_lost_body_pairing));
                multiButton.setVisibility(GONE);
                break;
            case 2:
                titleText.setText(context.getString(R.string.connection_lost_title_not_paired));
                subtext.setText(context.getString(R.string.connection_lost_body_not_paired));
                multiButton.setVisibility(VISIBLE);
                multiButton.setText(context.getString(R.string.connection_lost_pair));
                break;
            case 0:
                titleText.setText(context.getString(R.string.connection_lost_title_bt_disabled));
                subtext.setText(context.getString(R.string.connection_lost_body_bt_disabled));
                multiButton.setVisibility(VISIBLE);
                multiButton.setText(context.getString(R.string.connection_lost_enable));
                break;
            // Code 5 keeps the current texts and button as they were. If the button is still
            // visible from an earlier state, a click now maps to null and does nothing.
            case 5:
                break;
            case 4:
                titleText.setText(context.getString(R.string.connection_lost_title_disconnected));
                subtext.setText(context.getString(R.string.connection_lost_body_disconnected));
                multiButton.setVisibility(GONE);
                break;
            // Unknown codes leave the display unchanged and only log.
            default:
                AppLog.d("setDeviceState: Unimplemented");
                break;
        }
    }

    /**
     * With no listener set, both click listeners ignore clicks.
     */
    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public interface ActionListener {
        void onAction(ActionType actionType);
    }

    /**
     * REMOVE_DEVICE comes only from the remove button; ENABLE_BT and PAIR_DEVICE come only from
     * the multi button.
     */
    public enum ActionType {
        REMOVE_DEVICE, ENABLE_BT, PAIR_DEVICE
    }
}
