/*
 * Runs the screen that scans for Bluetooth devices and pairs with the one the user taps. On
 * creation it lays out the views, attaches the adapter and the view model's device and pairing
 * observers, then starts discovery if the permissions in BluetoothConstants are held, asking for
 * them first if not. Found devices fill the list, and a tap asks the view model to pair. A
 * reported bond finishes with RESULT_OK, cancel stops discovery and finishes, and refused
 * permissions also finish the screen.
 */
package com.daltanor.chromaconfigurator.ui.activities.btDiscovering;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.permission.PermissionRequester;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;

import java.util.Map;

public class BtDiscoveringActivity extends AppCompatActivity implements PermissionRequester.PermissionCallback, ScreenProvider, BtDeviceAdapter.OnDeviceClickListener {

    private BleDiscoveringViewModel viewModel;

    private TextView searchingTitle;
    private TextView searchingBody;
    private RecyclerView devicesList;
    private View progressView;

    private BtDeviceAdapter adapter;
    private PermissionRequester permissionManager;

    public BtDiscoveringActivity() {
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, BtDiscoveringActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(BleDiscoveringViewModel.class);
        initViews();
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.BT_DISCOVERING;
    }

    public void initViews() {
        setContentView(R.layout.activity_bt_discovering);

        searchingTitle = findViewById(R.id.bt_discovering_tv_searching_title);
        searchingBody = findViewById(R.id.bt_discovering_tv_searching_body);
        devicesList = findViewById(R.id.bt_discovering_rv_bt_devices);
        progressView = findViewById(R.id.bt_discovering_fl_progress);

        View cancelButton = findViewById(R.id.bt_discovering_bt_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        setupAdapter();

        observeViewModel();

        // The requester reports back through onPermissionsGranted or onPermissionsDenied on this
        // activity; it has to exist before startScan, which reads it.
        permissionManager = new PermissionRequester(this, BluetoothConstants.requiredPermissions,
                200, this);

        startScan();

    }

    /**
     * Without permissions this only requests them; the grant callback calls it again, so discovery
     * starts on that second pass.
     */
    private void startScan() {
        if (permissionManager.hasPermissions()) {
            viewModel.startDiscovery();
        } else {
            permissionManager.requestPermissions();
        }
    }

    private void setupAdapter() {
        adapter = new BtDeviceAdapter(this);
        devicesList.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded here, or the requester never learns the outcome and neither
        // callback runs.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void observeViewModel() {
        viewModel.observeFoundDevices(this, this::showDevices);
        viewModel.observePairingState(this, this::onDeviceBonded);
    }

    /**
     * The map's values become the list, so its String keys play no part in what is shown. Once at
     * least one device is listed, the progress view is hidden and the texts switch to the pairing
     * prompt. An empty map clears the list but leaves visibility and texts as they were.
     */
    private void showDevices(Map<String, BluetoothDevice> devices) {
        if (devices == null) {
            return;
        }

        adapter.setDevices(devices.values());

        if (adapter.getItemCount() >= 1) {
            progressView.setVisibility(View.GONE);
            devicesList.setVisibility(View.VISIBLE);
            searchingTitle.setText(getString(R.string.bt_discovering_pair_title));
            searchingBody.setText(getString(R.string.bt_discovering_pair_body));
        }
    }

    /**
     * Null and false are ignored, so only a reported bond ends the screen, with RESULT_OK for the
     * caller.
     */
    private void onDeviceBonded(Boolean bonded) {
        if (bonded == null || !bonded) {
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClicked(View view) {
        AnalyticsTracker.trackEvent("click_cancel_add_new_bt_device", getScreen());

        // Discovery is told to stop before the screen closes.
        viewModel.stopDiscovery();
        finish();
    }

    @Override
    public void onPermissionsGranted() {
        AnalyticsTracker.trackEvent("click_bt_permissions_granted", getScreen());

        startScan();
    }

    @Override
    public void onPermissionsDenied() {
        AnalyticsTracker.trackEvent("click_bt_permissions_not_granted", getScreen());

        finish();
    }

    @Override
    public void onDeviceClick(BluetoothDevice device) {

        AnalyticsTracker.trackEvent("click_pair_new_device", getScreen(),
                buildDeviceParams(device));

        viewModel.pairDevice(device);
    }

    /**
     * The tapped device's name and MAC address go with the pairing event; getName can return null
     * when the device's name is not known.
     */
    private Properties buildDeviceParams(BluetoothDevice device) {
        Properties params = new Properties();
        params.putValue("bt_device_name", device.getName());
        params.putValue("bt_device_mac", device.getAddress());
        return params;
    }

    private View.OnClickListener cancelClickListener = view -> this.onCancelClicked(view);
}
