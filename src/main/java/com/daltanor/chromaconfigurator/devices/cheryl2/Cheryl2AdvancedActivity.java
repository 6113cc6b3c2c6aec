/*
 * Shows and edits the advanced settings of one Cheryl2Device: the main lighting effect, the
 * notification effect and the battery mode. onCreate registers stateObserver on the view model and
 * then calls initViews to inflate the layout and attach listeners. Each DeviceState that arrives
 * either finishes the screen, when the device is removed, or is drawn by bindDevice through
 * applyEffectImage, applyEffectState, setNotificationsChecked and selectBatteryMode. User input
 * goes the other way: toggles, clicks and the settings-screen result call view model setters, and
 * the next published state redraws the views. Enabling the notification effect first checks
 * notification listener access, and request code 1 links the system settings screen back to
 * onActivityResult.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import timber.log.Timber;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.ui.activities.deviceAdvanced.DeviceAdvancedActivity;
import com.daltanor.chromaconfigurator.ui.activities.deviceSettings.DeviceSettingsActivity;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.ChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.fragments.dialog.BatteryModeInfoDialog;
import com.daltanor.chromaconfigurator.ui.helpers.BitmapUtils;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;
import com.daltanor.chromaconfigurator.ui.helpers.ColorUtils;
import com.daltanor.chromaconfigurator.ui.helpers.ConfirmDialog;
import com.daltanor.chromaconfigurator.util.DeviceSupport;
import com.daltanor.chromaconfigurator.util.EffectResources;
import com.daltanor.chromaconfigurator.util.IntentExtras;

public class Cheryl2AdvancedActivity extends DeviceAdvancedActivity<Cheryl2Device,ChromaDeviceViewModel<Cheryl2Device>> {
    /**
     * Forwards every state the view model publishes to handleState; it is registered in onCreate
     * with this activity as the lifecycle owner.
     */
    private Observer<DeviceState<Cheryl2Device>> stateObserver = state -> handleState(state);

    private View.OnLongClickListener batteryLongClickListener;

    /**
     * The last battery info dialog shown; showBatteryInfo dismisses it before showing a new one,
     * so repeated long presses do not stack dialogs.
     */
    private BatteryModeInfoDialog batteryInfoFragment;

    private View.OnClickListener batteryClickListener;
    private CompoundButton.OnCheckedChangeListener notificationsToggleListener;

    private View.OnClickListener notificationsClickListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener mainEffectClickListener;

    private CompoundButton.OnCheckedChangeListener mainEffectToggleListener;

    /**
     * The battery button currently marked selected. It is null until the first selectBatteryMode
     * call, which then clears this view's flag before marking the next one, so at most one button
     * is selected.
     */
    private View selectedBatteryView;

    private SwitchCompat mainEffectToggle;
    private View mainEffectContainer;
    private TextView mainEffectContentText;
    private ImageView mainEffectLogo;

    private TextView titleText;
    private ImageView deviceLogo;
    private ImageView deviceLogoBlur;
    private View razerLogo;
    private ImageView customLogo;
    private View mainEffectGradient;

    private View batteryModesLayout;
    /**
     * Exactly one of the active and off containers is visible; applyEffectState picks one from the
     * main effect's enabled flag.
     */
    private View batteryModesActiveContainer;
    private View batteryModesOffContainer;
    private View batteryLowButton;
    private View batteryMediumButton;
    private View batteryHighButton;

    private View phoneAdvancedView;
    private SwitchCompat notificationsToggle;
    private View notificationsContainer;
    private TextView notificationsTitleText;

    private View disabledOverlay;

    private TextView nameText;
    private View infoButton;

    /**
     * Builds each listener once as a lambda, so initViews and the set...Checked helpers reattach
     * the same instances every time.
     */
    public Cheryl2AdvancedActivity() {
        batteryLongClickListener = view -> onBatteryModeLongClicked(view);
        batteryClickListener = view -> onBatteryModeClicked(view);
        mainEffectToggleListener = (buttonView, isChecked) -> onMainEffectToggled(buttonView, isChecked);
        mainEffectClickListener = view -> onMainEffectClicked(view);

        backClickListener = view -> onBackClicked(view);

        notificationsToggleListener = (buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked);

        notificationsClickListener = view -> onNotificationsClicked(view);
    }

    @Override
    protected DeviceLoader getDeviceFactory() {
        // Returns a new Cheryl2DeviceFactory on every call, because createDeviceFactory() builds a
        // fresh one each time.
        return createDeviceFactory();
    }


    /**
     * Builds the intent that opens this screen for one device, storing the id as a long extra.
     */
    public static Intent createIntent(Context context, long deviceId) {
        Intent i = new Intent(context, Cheryl2AdvancedActivity.class);
        i.putExtra("bundle_key_EXTRA_DEVICE_ID", deviceId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on, handleState runs for each state the view model publishes while this
        // activity's lifecycle allows delivery.
        viewModel.observeState(this, stateObserver);

        // Fills in the view fields that handleState and bindDevice write to.
        initViews();
    }

    /**
     * Also used by the info button to pass the factory class to DeviceSettingsActivity, so
     * overriding this in a subclass changes both the loader and that class.
     */
    protected Cheryl2DeviceFactory createDeviceFactory() {
        return new Cheryl2DeviceFactory();
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.DEVICE_ADVANCED_RAZER_PHONE_2;
    }

    /**
     * A null state, or one without a device, is ignored and leaves the views as they are. A
     * removed device closes the screen instead of being drawn.
     */
    private void handleState(DeviceState<Cheryl2Device> deviceState) {
        if (deviceState == null || deviceState.getDevice() == null) {
            return;
        }
        if (deviceState.isRemoved()) {
            closeScreen();
        } else {
            Cheryl2Device device = deviceState.getDevice();
            // Passes the stored database record plus both effects to bindDevice: the main effect
            // (scope 0) and the secondary notification effect (scope 2).
            bindDevice(device.getDbDevice(), device.getMainEffect(), device.getSecondaryEffect());
        }
    }

    private void closeScreen() {
        finish();
    }

    private void initViews() {
        // Must run before any findViewById below. Without a layout, those lookups return null and
        // the listener calls throw.
        setContentView(R.layout.activity_device_advanced);

        findViewById(R.id.device_advanced_iv_back).setOnClickListener(backClickListener);

        nameText = findViewById(R.id.device_advanced_tv_name);
        infoButton = findViewById(R.id.device_advanced_iv_info);

        mainEffectToggle = findViewById(R.id.device_advanced_sc_main_efffect_toggle);
        mainEffectContainer = findViewById(R.id.device_advanced_ll_main_effect);
        mainEffectContainer.setOnClickListener(mainEffectClickListener);

        mainEffectContentText = findViewById(R.id.device_advance_tv_main_effect_content);
        mainEffectLogo = findViewById(R.id.device_advance_iv_main_effect_logo);

        titleText = findViewById(R.id.device_advance_tv_main_effect_title);
        deviceLogo = findViewById(R.id.device_advanced_logo);
        deviceLogoBlur = findViewById(R.id.device_advanced_logo_blur);
        razerLogo = findViewById(R.id.device_advanced_logo_razer);
        customLogo = findViewById(R.id.device_advanced_logo_custom);
        mainEffectGradient = findViewById(R.id.device_advanced_fl_main_effect_gradient_background);

        batteryModesLayout = findViewById(R.id.device_advanced_layout_battery_modes);
        batteryModesActiveContainer = findViewById(R.id.device_ll_battery_modes_active_container);
        batteryModesOffContainer = findViewById(R.id.device_fl_battery_modes_off_container);

        // All three battery buttons share the same click and long-click listeners, which tell them
        // apart by view id.
        batteryLowButton = findViewById(R.id.device_ll_battery_mode_low);
        batteryLowButton.setOnLongClickListener(batteryLongClickListener);
        batteryLowButton.setOnClickListener(batteryClickListener);

        batteryMediumButton = findViewById(R.id.device_ll_battery_mode_medium);
        batteryMediumButton.setOnLongClickListener(batteryLongClickListener);
        batteryMediumButton.setOnClickListener(batteryClickListener);

        batteryHighButton = findViewById(R.id.device_ll_battery_mode_high);
        batteryHighButton.setOnLongClickListener(batteryLongClickListener);
        batteryHighButton.setOnClickListener(batteryClickListener);

        phoneAdvancedView = findViewById(R.id.device_razer_phone_advanced);
        notificationsToggle = findViewById(R.id.device_advanced_sc_notifications_toggle);
        notificationsContainer = findViewById(R.id.device_advanced_cl_notifications);
        notificationsContainer.setOnClickListener(notificationsClickListener);
        notificationsTitleText = findViewById(R.id.device_advanced_tv_notifications_chroma_effect_title);

        disabledOverlay = findViewById(R.id.device_advanced_view_disabled);

        // Toggle listeners are attached only after every view is found. setMainEffectChecked and
        // setNotificationsChecked rely on these fields being set.
        bindMainEffectToggle();
        bindNotificationToggle();

        // Opens the device settings screen with this screen's factory class and the device id read
        // back from the launch intent.
        infoButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View v) {
                Cheryl2AdvancedActivity.this.trackEvent("click_show_device_settings");
                DeviceSettingsActivity.start(Cheryl2AdvancedActivity.this,Cheryl2AdvancedActivity.this.createDeviceFactory().getClass(), IntentExtras.getDeviceId(Cheryl2AdvancedActivity.this.getIntent()));
            }
        });
    }

    private void bindMainEffectToggle() {
        mainEffectToggle.setOnCheckedChangeListener(mainEffectToggleListener);
    }

    /**
     * Detaches the listener while setting the checked state. Otherwise a redraw from a state
     * update would call onMainEffectToggled and send the same value back to the view model. The
     * listener is reattached afterwards.
     */
    private void setMainEffectChecked(boolean checked) {
        mainEffectToggle.setOnCheckedChangeListener(null);
        mainEffectToggle.setChecked(checked);
        bindMainEffectToggle();
    }

    /**
     * Grey style for a switched-off main effect. The effect logo is tinted white.
     */
    private void applyDisabledEffectStyle(Effect dbEffect) {
        mainEffectContentText.setTextColor(getColor(R.color.white));
        titleText.setTextColor(getColor(R.color.white));

        ColorUtils.setGradientBackground(mainEffectContainer, getColor(R.color.mediumjunglegreen2), 5);

        if (!dbEffect.enabled) {
            mainEffectLogo.setColorFilter(getColor(R.color.white));
        }

        // Redraws the device logo. For a disabled effect this shows the grey off image and hides
        // the blurred copy.
        applyEffectImage(dbEffect);

        ColorUtils.setGradientBackground(mainEffectGradient, getColor(R.color.davygrey));
    }

    /**
     * Scope 0 is the main effect. The view model receives the new enabled flag, and the state it
     * publishes redraws the card.
     */
    private void onMainEffectToggled(CompoundButton buttonView, boolean isChecked) {
        trackEventWithParams("click_main_effect_toggle", null);
        viewModel.setEffectEnabled(0, isChecked);
    }

    /**
     * Clicking the main effect card passes scope 0 to updateDeviceSetting.
     */
    private void onMainEffectClicked(View v) {
        updateDeviceSetting(0);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void bindNotificationToggle() {
        notificationsToggle.setOnCheckedChangeListener(notificationsToggleListener);
    }

    /**
     * Uses the same detach, set and reattach pattern as setMainEffectChecked, so programmatic
     * updates never reach onNotificationToggled.
     */
    private void setNotificationsChecked(boolean checked) {
        notificationsToggle.setOnCheckedChangeListener(null);
        notificationsToggle.setChecked(checked);
        bindNotificationToggle();
    }

    /**
     * Turning the effect off is always forwarded. Turning it on goes through only with access;
     * otherwise ensureNotificationAccess shows a dialog and nothing is sent yet. While the dialog
     * is open the switch stays on. Cancelling the dialog sets it back off, and returning from
     * settings sets it to the current access state.
     */
    private void onNotificationToggled(CompoundButton buttonView, boolean enabled) {
        if (!enabled || ensureNotificationAccess()) {
            trackEventWithParam("click_enable_notifications", "enable", String.valueOf(enabled));
            viewModel.setNotificationEffect(enabled);
        }
    }


    /**
     * Redraws the whole screen from one state: the name, the logo, the effect card, the
     * notification switch and the battery selection.
     */
    public void bindDevice(Device device, Effect mainEffect, Effect secondEffect) {
        nameText.setText(device.deviceModel);
        applyEffectImage(mainEffect);
        applyEffectState(mainEffect);

        phoneAdvancedView.setVisibility(View.VISIBLE);
        batteryModesLayout.setVisibility(View.VISIBLE);

        // The switch shows on only when the stored effect is enabled and listener access is
        // granted. If access was revoked, it shows off even though the stored effect is still
        // enabled.
        setNotificationsChecked(secondEffect.enabled && hasNotificationAccess());
        selectBatteryMode(device.batteryMode);
    }

    /**
     * Effects that use a secondary color show the rainbow logo with no tint; other effects show
     * the plain logo tinted with the primary color made opaque. The blurred copy is built from
     * whichever drawable was just set, so it follows the same choice.
     */
    private void applyEffectImage(Effect mainEffect) {
        razerLogo.setVisibility(View.VISIBLE);
        customLogo.setVisibility(View.GONE);

        if (mainEffect.enabled) {
            if (EffectResources.usesSecondaryColor(mainEffect.effect)) {
                deviceLogo.setImageDrawable(getDrawable(R.drawable.rainbow_ths));
                deviceLogo.clearColorFilter();
            } else {
                deviceLogo.setImageDrawable(getDrawable(R.drawable.off_ths));
                deviceLogo.setColorFilter(ColorUtils.opaque(mainEffect.primaryColor));
            }
            deviceLogoBlur.setVisibility(View.VISIBLE);
            // The cast requires each logo drawable set above to be a VectorDrawable; any other
            // drawable type would throw ClassCastException here.
            deviceLogoBlur.setImageBitmap(BitmapUtils.blur(this,BitmapUtils.toBitmap((VectorDrawable) deviceLogo.getDrawable())));
        } else {
            deviceLogoBlur.setVisibility(View.GONE);
            deviceLogo.setImageDrawable(getDrawable(R.drawable.off_ths));
            deviceLogo.setColorFilter(getColor(R.color.davygrey));
        }

    }

    /**
     * Sets the effect name and icon, then styles the card. A disabled effect gets the grey style.
     * An enabled one gets a gradient, either from its primary color or from the shared gradient
     * colors for secondary-color effects, plus a text and icon color chosen against that
     * background.
     */
    private void applyEffectState(Effect mainEffect) {

        int chromaEffect = mainEffect.effect;
        mainEffectContentText.setText(getString(EffectResources.getEffectNameRes(chromaEffect)));
        mainEffectLogo.setImageResource(EffectResources.getEffectIconRes(chromaEffect));

        if (!mainEffect.enabled) {
            setMainEffectChecked(false);

            applyDisabledEffectStyle(mainEffect);
        } else {
            mainEffectContainer.setClickable(true);
            setMainEffectChecked(true);

            int color = mainEffect.primaryColor;
            if (EffectResources.usesSecondaryColor(chromaEffect)) {
                ColorUtils.setGradientBackground(mainEffectContainer, EffectResources.getGradientColors(this), 5);
                ColorUtils.setGradientBackground(mainEffectGradient, EffectResources.getGradientColors(this));
            } else {
                ColorUtils.setGradientBackground(mainEffectContainer, color, 5);
                ColorUtils.setGradientBackground(mainEffectGradient, color);
            }

            // Pick a text/icon color that stays readable on the effect background
            color = ColorUtils.contrastColor(mainEffectContainer.getBackground(), getColor(R.color.white), getColor(R.color.darkjunglegreen));
            mainEffectLogo.setColorFilter(color);
            titleText.setTextColor(color);
            mainEffectContentText.setTextColor(color);
        }

        // Battery mode buttons are offered only while the main effect is on; otherwise the off
        // container replaces them.
        if (!mainEffect.enabled) {
            batteryModesOffContainer.setVisibility(View.VISIBLE);
            batteryModesActiveContainer.setVisibility(View.GONE);
        } else {
            batteryModesOffContainer.setVisibility(View.GONE);
            batteryModesActiveContainer.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Maps mode 1 to medium, mode 2 to high and any other value, including 0, to low. For example,
     * mode 5 selects the low button.
     */
    private void selectBatteryMode(int mode) {
        if (selectedBatteryView != null) {
            selectedBatteryView.setSelected(false);
        }
        switch (mode) {
            case 1:
                this.selectedBatteryView = batteryMediumButton;
                break;
            case 2:
                this.selectedBatteryView = batteryHighButton;
                break;
            default:
                this.selectedBatteryView = batteryLowButton;
                break;
        }
        selectedBatteryView.setSelected(true);
    }


    /**
     * Returns true at once when access is granted. Otherwise it shows a confirm dialog whose OK
     * button opens the system listener settings, and it returns false so the caller sends nothing
     * yet.
     */
    private boolean ensureNotificationAccess() {
        if (!hasNotificationAccess()) {
            AlertDialog dialog = ConfirmDialog.create(getString(R.string.device_advanced_notification_request_dialog_title), getString(R.string.device_advanced_notification_request_dialog_body), getString(R.string.ok), (dialogInterface, i) -> openNotificationSettings(dialogInterface, i), true, Cheryl2AdvancedActivity.this);
            dialog.setOnCancelListener(dialogInterface -> onNotificationDialogCancelled(dialogInterface));
            dialog.show();
            return false;
        }
        return true;
    }

    private void openNotificationSettings(DialogInterface dialogInterface, int i) {

        // onActivityResult checks request code 1 to re-read the access state when the user
        // returns.
        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1);
    }

    /**
     * Cancelling only resets the switch. The view model is not called, because nothing was sent
     * while the dialog was open.
     */
    private void onNotificationDialogCancelled(DialogInterface dialogInterface) {
        setNotificationsChecked(false);
    }

    private boolean hasNotificationAccess() {
        return DeviceSupport.isNotificationListenerEnabled(this);
    }

    /**
     * Maps the clicked button's id to mode 0, 1 or 2, matching selectBatteryMode, logs an event
     * and sends the mode to the view model. The highlight moves only when the resulting state is
     * bound.
     */
    private void onBatteryModeClicked(View view) {
        int batteryMode = -1;
        switch (view.getId()) {
            case R.id.device_ll_battery_mode_low:
                this.trackEvent("click_battery_mode_low");
                batteryMode = 0;
                break;
            case R.id.device_ll_battery_mode_medium:
                this.trackEvent("click_battery_mode_medium");
                batteryMode = 1;
                break;
            case R.id.device_ll_battery_mode_high:
                this.trackEvent("click_battery_mode_high");
                batteryMode = 2;
                break;
        }

        viewModel.setBatteryMode(batteryMode);
    }

    private boolean onBatteryModeLongClicked(View view) {
        this.trackEvent("click_show_battery_info");
        this.showBatteryInfo();
        // Returning true consumes the long press, so releasing the button delivers no click and
        // the mode stays.
        return true;
    }

    /**
     * Clicking the card flips the switch only when access is granted. Without access, only the
     * dialog appears and the switch is left as it is.
     */
    private void onNotificationsClicked(View v) {
        if (ensureNotificationAccess()) {
            setNotificationsEnabled(!notificationsToggle.isChecked());
        }
    }

    /**
     * Sets the switch without triggering its listener, logs the choice and sends it to the view
     * model. It is used where the user did not move the switch directly.
     */
    private void setNotificationsEnabled(boolean enabled) {
        setNotificationsChecked(enabled);
        trackEventWithParam("click_enable_notifications", "enable", String.valueOf(enabled));

        viewModel.setNotificationEffect(enabled);
    }

    /**
     * Clears any earlier battery info dialog, both the tracked instance and any fragment the
     * manager still holds under the same tag, before showing a fresh instance. Exceptions are
     * logged and swallowed, so a failed fragment transaction does not crash the screen.
     */
    private void showBatteryInfo() {
        try {
            if (this.batteryInfoFragment != null) {
                this.batteryInfoFragment.dismiss();
            }
            Fragment existingDialog = this.getSupportFragmentManager().findFragmentByTag(BatteryModeInfoDialog.TAG);
            if (existingDialog != null) {
                this.getSupportFragmentManager().beginTransaction().remove(existingDialog).commit();
            }
            this.batteryInfoFragment = BatteryModeInfoDialog.newInstance();
            if (!this.batteryInfoFragment.isAdded()) {
                this.batteryInfoFragment.show(this.getSupportFragmentManager(), BatteryModeInfoDialog.TAG);
            }

        } catch (Exception e) {
            Timber.w(e, "Error showBatteryInfoScreen");
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the notification listener settings screen
        if (requestCode == 1) {
            // Sets the switch and the notification effect to the current access state whether or
            // not the user changed anything: granted enables it, denied disables it.
            setNotificationsEnabled(hasNotificationAccess());

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
