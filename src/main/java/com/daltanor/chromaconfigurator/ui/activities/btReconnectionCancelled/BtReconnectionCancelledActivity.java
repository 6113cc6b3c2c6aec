/*
 * Runs a screen shown while a device's reconnection is pending, offering reconnect, cancel and a
 * link to that device's settings. It reads the device id from the launching intent and has the
 * view model wait on that device. It finishes with RESULT_CANCELED as soon as the view model
 * reports any outcome. Reconnect finishes with RESULT_OK and cancel with RESULT_CANCELED, leaving
 * the next step to the caller.
 */
package com.daltanor.chromaconfigurator.ui.activities.btReconnectionCancelled;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.ui.activities.deviceSettings.DeviceSettingsActivity;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.IntentExtras;

public class BtReconnectionCancelledActivity extends AppCompatActivity implements ScreenProvider {

    private BtReconnectionCancelledViewModel viewModel;

    private View infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(BtReconnectionCancelledViewModel.class);
        // Called on every onCreate; the view model ignores calls after the first, so a recreated
        // activity does not start a second wait.
        viewModel.startReconnection(IntentExtras.getDeviceId(getIntent()));
        initViews();
        observeViewModel();
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.BT_RECONNECTION_CANCELLED;
    }

    private void initViews() {
        setContentView(R.layout.activity_bt_reconnection_cancelled);
        infoView = findViewById(R.id.bt_reconnection_cancelled_iv_info);
        View reconnectButton = findViewById(R.id.bt_reconnection_cancelled_bt_reconnect);
        reconnectButton.setOnClickListener(reconnectClickListener);

        View cancelButton = findViewById(R.id.bt_reconnection_cancelled_bt_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        infoView.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View view) {
                // The factory class and device id are passed on from this screen's own intent.
                DeviceSettingsActivity.start(BtReconnectionCancelledActivity.this,
                        IntentExtras.getFactoryClass(getIntent()), IntentExtras.getDeviceId(getIntent()));
            }
        });
    }

    private void observeViewModel() {
        // LiveData hands its latest value to a new observer, so a result posted before this call
        // still arrives.
        viewModel.reconnectResult.observe(this, this::onReconnectStateChanged);
    }

    /**
     * Both true and false lead to the same cancelled finish; the value itself is not read.
     */
    private void onReconnectStateChanged(Boolean reconnected) {
        finishCanceled();
    }

    private void onReconnectClicked(View view) {
        AnalyticsTracker.trackEvent("click_reconnect_device", getScreen());

        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClicked(View view) {
        AnalyticsTracker.trackEvent("click_cancel_bt_reconnection", getScreen());

        finishCanceled();
    }

    private void finishCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private View.OnClickListener reconnectClickListener = view -> this.onReconnectClicked(view);
    private View.OnClickListener cancelClickListener = view -> this.onCancelClicked(view);

}
