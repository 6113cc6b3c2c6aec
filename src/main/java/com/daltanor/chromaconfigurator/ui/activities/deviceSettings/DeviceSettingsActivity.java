/*
 * Settings list for one device, opened with a device id and the loader class used to load it. The
 * activity selects that device in a view model and rebuilds the list on every state change,
 * closing once the state carries no device. Rows depend on the stored device type: type 0 shows a
 * battery info row, any other type offers reset and remove, and every type gets FAQ and About.
 * Each row tap is tracked as an event for this screen before its action runs.
 */
package com.daltanor.chromaconfigurator.ui.activities.deviceSettings;

import android.app.Activity;
import android.app.ActivityOptions;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2Device;
import com.daltanor.chromaconfigurator.ui.activities.devSettings.DevSettingsActivity;
import com.daltanor.chromaconfigurator.ui.activities.about.AboutActivity;
import com.daltanor.chromaconfigurator.ui.activities.settings.SettingsAdapter;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.ChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.fragments.dialog.BatteryModeInfoDialog;
import com.daltanor.chromaconfigurator.ui.helpers.ConfirmDialog;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.IntentExtras;
import com.daltanor.chromaconfigurator.util.ToolbarHelper;

import java.util.Map;

import timber.log.Timber;

public class DeviceSettingsActivity extends AppCompatActivity implements ScreenProvider {

    private ChromaDeviceViewModel<ChromaDevice> viewModel;

    private SettingsAdapter adapter;

    private RecyclerView recyclerView;

    private View progressBar;

    private Observer<DeviceState<ChromaDevice>> stateObserver = this::onDeviceStateChanged;

    private BatteryModeInfoDialog batteryInfoFragment;

    public static void start(Activity activity, Class<? extends DeviceLoader> factoryKlass, long deviceId) {
        // Slides in from the top and stores the matching slide-out animation in the intent, so
        // finish can play it when the screen closes.
        ActivityOptions anim = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_from_top, R.anim.null_anim);
        Intent intent = createIntent(activity, factoryKlass, deviceId);
        intent.putExtra("bundle_key_EXTRA_EXIT_ANIM", R.anim.slide_out_to_top);
        activity.startActivity(intent, anim.toBundle());
    }

    /**
     * Without the exit-animation extra, finish keeps the default closing transition.
     */
    public static Intent createIntent(Context context, Class<? extends DeviceLoader> factoryKlass, long deviceId) {
        Intent intent = new Intent(context, DeviceSettingsActivity.class);
        intent.putExtra("bundle_key_EXTRA_DEVICE_ID", deviceId);
        // The loader class travels as a Serializable extra and is read back through IntentExtras
        // in onCreate.
        intent.putExtra("bundle_key_EXTRA_DEVICE_FACTORY_KLASS", factoryKlass);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ChromaDeviceViewModel.class);
        viewModel.selectDevice(IntentExtras.getFactory(getIntent()), IntentExtras.getDeviceId(getIntent()));
        initViews();
        observeViewModel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The override comes after super.finish() so it replaces the closing animation; enter is
        // 0, so the screen underneath gets no animation.
        if (getIntent().hasExtra("bundle_key_EXTRA_EXIT_ANIM")) {
            overridePendingTransition(0, getIntent().getIntExtra("bundle_key_EXTRA_EXIT_ANIM", 0));
        }
    }

    private void observeViewModel() {
        viewModel.observeState(this, stateObserver);
    }

    /**
     * A null state is ignored; a state without a device means the device is gone, so the screen
     * closes instead of showing stale rows.
     */
    private void onDeviceStateChanged(DeviceState<ChromaDevice> deviceState) {
        if (deviceState == null) {
            return;
        }

        if (deviceState.getDevice() == null) {
            closeScreen();
        } else {
            bindDevice(deviceState.getDevice());
        }
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.DEVICE_SETTINGS;
    }

    public void initViews() {
        setContentView(R.layout.activity_device_settings);
        recyclerView = findViewById(R.id.device_settings_list);
        progressBar = findViewById(R.id.device_settings_full_progress_bar);
        ToolbarHelper.setupToolbar(this, true);
    }

    /**
     * A fresh adapter is built on every state change rather than updating rows, so the list always
     * mirrors the latest device.
     */
    private void bindDevice(ChromaDevice item) {
        Device device = item.getDbDevice();

        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);
        adapter.addHeader(device.deviceName);

        // device type 0 is the Cheryl2 device
        if (device.deviceType == 0) {
            // The cast relies on type 0 items being Cheryl2Device instances; the icon reflects the
            // current battery mode.
            adapter.addSingleLineItem(null, getString(R.string.device_settings_show_battery_info), this::onShowBatteryInfo, getBatteryModeIcon((Cheryl2Device) item));
            adapter.addSeparator();
        }
        if (device.deviceType != 0) {
            adapter.addSingleLineItem(null, getString(R.string.device_settings_reset_device), () -> showResetDialog(device));
            adapter.addSeparator();
            adapter.addSingleLineItem(null, getString(R.string.device_settings_remove_device), this::onRemoveDevice);
        }

        // Rows below are shared by every device type.
        adapter.addSeparator();
        adapter.addSingleLineItem(null, getString(R.string.device_settings_faq), () -> onShowFaq(device));
        adapter.addSeparator();
        adapter.addSingleLineItem(null, getString(R.string.about), this::openAbout);
        adapter.addSeparator();

        // isDevSettingsEnabled returns false, so as the code stands this developer section is
        // never added.
        if (isDevSettingsEnabled()) {
            adapter.addHeader(getString(R.string.device_settings_dev_settings));
            adapter.addSingleLineItem(null, getString(R.string.device_settings_show_dev_settings), this::openDevSettings);
        }
    }

    private boolean isDevSettingsEnabled() {
        return false;
    }

    private void onShowBatteryInfo() {
        trackEvent("click_show_battery_info");
        showBatteryInfoScreen();
    }

    private void showResetDialog(Device device) {
        trackEvent("click_reset_device");
        // The title is filled with the device's name and MAC address; only the accept button leads
        // to the reset.
        ConfirmDialog.create(
            getString(R.string.reset_device_dialog_title, device.deviceName, device.macAddress),
            getString(R.string.reset_device_dialog_body),
            getString(R.string.reset_device_dialog_ok), this::onResetConfirmed,
            getString(R.string.reset_device_dialog_cancel), this::onResetCancelled,
            true, this)
            .show();
    }

    private void onResetConfirmed(DialogInterface dialog, int button) {
        trackEvent("click_reset_device_accept");
        // Only the accept path reaches the view model; the cancel path dismisses the dialog
        // itself.
        viewModel.resetDevice();
    }

    private void onResetCancelled(DialogInterface dialog, int button) {
        dialog.dismiss();
        trackEvent("click_reset_device_cancel");
    }

    private void onRemoveDevice() {
        trackEvent("click_remove_device");
        // The view model handles the removal confirmation with this activity as host; if the
        // device then drops out of the state, onDeviceStateChanged closes the screen.
        viewModel.confirmRemoveDevice(this, getScreen());
    }

    private void onShowFaq(Device device) {
        trackEvent("click_show_device_faq");
        openFaqUrl(device.deviceType);
    }

    private void openAbout() {
        trackEvent("click_show_about");
        // About slides in from the bottom and is handed the slide-out animation to use when it
        // closes.
        ActivityOptions anim = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_bottom, R.anim.null_anim);
        startActivity(AboutActivity.createIntent(this, R.anim.slide_out_to_bottom), anim.toBundle());
    }

    private void openDevSettings() {
        DevSettingsActivity.start(this);
    }

    /**
     * A disabled main effect shows the off icon whatever the mode. Otherwise mode 0 is low, 1 is
     * medium and any other value is high, so an enabled device in mode 2 gets the high icon.
     */
    private int getBatteryModeIcon(Cheryl2Device device) {
        if (!device.getMainEffect().enabled) {
            return R.drawable.ic_battery_mode_off;
        }

        switch (device.getDbDevice().batteryMode) {
            case 0:
                return R.drawable.ic_battery_mode_low;

            case 1:
                return R.drawable.ic_battery_mode_medium;
        }
        return R.drawable.ic_battery_mode_high;
    }

    /**
     * Any dialog still held here is dismissed, and any fragment under the dialog tag is removed,
     * before a new one is shown, so repeated taps don't stack dialogs; any exception is logged as
     * a warning instead of reaching the caller.
     */
    private void showBatteryInfoScreen() {
        try {
            if (batteryInfoFragment != null) {
                batteryInfoFragment.dismiss();
            }

            Fragment prev;
            if ((prev = getSupportFragmentManager().findFragmentByTag(BatteryModeInfoDialog.TAG)) != null) {
                getSupportFragmentManager().beginTransaction().remove(prev).commit();
            }

            batteryInfoFragment = BatteryModeInfoDialog.newInstance();
            if (!batteryInfoFragment.isAdded()) {
                batteryInfoFragment.show(getSupportFragmentManager(), BatteryModeInfoDialog.TAG);
            }
        }
        catch (Exception e) {
            Timber.w(e, "Error showBatteryInfoScreen");
        }
    }


    private void openFaqUrl(int deviceType) {
        // Device type 1 opens its own support page; every other type opens the general FAQ page,
        // in whatever app handles the view intent.
        String faqUrl = (deviceType == 1) ? "https://support.vendor.example/mobile/wireless-charger/" : "https://support.vendor.example/mobile/chroma-faq";

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl)));
    }

    protected void trackEvent(String event) {
        // Tracks an event without parameters for the device settings screen.
        trackEventWithParams(event, null);
    }

    protected void trackEventWithParams(String event, Map<String, String> params) {
        viewModel.trackEvent(getScreen(), event, params);
    }
}
