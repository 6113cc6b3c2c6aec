/*
 * Android fragment that shows one Cheryl2 device's screen: its name, a logo tinted by the main
 * effect, a main-effect card with an on/off toggle, and three battery mode choices. Each state
 * from the view model goes through bindDeviceState to bindDevice, which sets the selected battery
 * mode, the logo and the effect card in turn. User actions go the other way, to the view model's
 * setEffectEnabled and setBatteryMode or to sendCommand. The toggle's listener is detached while
 * the code sets the toggle itself, so only user changes are sent. A battery info dialog opens on a
 * long press, or after a mode tap while the application flag reports it has not been shown, and is
 * dismissed when the fragment is destroyed.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.ui.activities.deviceSettings.DeviceSettingsActivity;
import com.daltanor.chromaconfigurator.ui.activities.main.DeviceFragment;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.ChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.fragments.dialog.BatteryModeInfoDialog;
import com.daltanor.chromaconfigurator.ui.helpers.BitmapUtils;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;
import com.daltanor.chromaconfigurator.ui.helpers.ColorUtils;
import com.daltanor.chromaconfigurator.util.EffectResources;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

public class Cheryl2Fragment extends DeviceFragment<Cheryl2Device, ChromaDeviceViewModel<Cheryl2Device>> {

    private ImageView deviceLogo;
    private ImageView deviceLogoBlur;
    private View deviceLogoRazer;
    private ImageView deviceLogoCustom;
    private TextView deviceName;
    private View mainEffectLayout;
    private TextView mainEffectTitle;
    private TextView mainEffectContent;
    private ImageView mainEffectLogo;
    private SwitchCompat mainEffectToggle;
    private View batteryModeLowView;
    private View batteryModeMediumView;
    private View batteryModeHighView;
    private View batteryModesLayout;
    private View batteryModesActiveContainer;
    private View batteryModesOffContainer;
    /**
     * Last battery info dialog this fragment created; showBatteryInfoScreen replaces it and
     * dismissBatteryInfo closes it.
     */
    private BatteryModeInfoDialog batteryInfoFragment;

    /**
     * The one mode view now marked selected; null until the first bind, so selectBatteryMode
     * checks it before clearing it.
     */
    private View selectedBatteryModeView;
    private View infoIcon;
    private View advancedButton;
    private View headerView;

    /**
     * Kept in a field so setToggleCheckedSilently can detach and reattach the same listener
     * instance.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (compoundButton, checked) -> onMainEffectToggled(compoundButton, checked);
    /**
     * All three battery mode views share this click listener and the long-click one below;
     * onBatteryModeClicked tells them apart by view id.
     */
    private View.OnClickListener batteryModeClickListener = view -> onBatteryModeClicked(view);
    private View.OnLongClickListener batteryModeLongClickListener = view -> onBatteryInfoLongClick(view);
    private View.OnClickListener mainEffectClickListener = view -> onMainEffectClicked(view);

    public static Cheryl2Fragment newInstance() {
        return new Cheryl2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every new state rebinds the whole screen through bindDevice.
        viewModel.observeState(this, state -> bindDeviceState(state));
    }

    private void bindDeviceState(DeviceState<Cheryl2Device> state) {
        // Without an attached activity there is no context for drawables and colours, so the state
        // is dropped.
        if (getActivity() == null || state == null) {
            return;
        }

        // A state with no device leaves the screen as it was last bound.
        if (state.getDevice() == null) {
            return;
        }

        Cheryl2Device device = state.getDevice();
        bindDevice(getActivity(), device);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_chroma_device, container, false);

        deviceName = view.findViewById(R.id.device_tv_name);
        infoIcon = view.findViewById(R.id.device_iv_info);
        advancedButton = view.findViewById(R.id.device_bt_advanced);
        headerView = view.findViewById(R.id.device_cv_header);

        mainEffectTitle = view.findViewById(R.id.device_tv_main_effect_title);
        mainEffectContent = view.findViewById(R.id.device_tv_main_effect_content);
        mainEffectLayout = view.findViewById(R.id.device_ll_main_effect);
        mainEffectLayout.setOnClickListener(mainEffectClickListener);

        mainEffectToggle = view.findViewById(R.id.device_sc_main_effect_toggle);
        mainEffectLogo = view.findViewById(R.id.device_iv_main_effect_logo);

        batteryModeLowView = view.findViewById(R.id.device_ll_battery_mode_low);
        batteryModeLowView.setOnLongClickListener(batteryModeLongClickListener);
        batteryModeLowView.setOnClickListener(batteryModeClickListener);

        batteryModeMediumView = view.findViewById(R.id.device_ll_battery_mode_medium);
        batteryModeMediumView.setOnLongClickListener(batteryModeLongClickListener);
        batteryModeMediumView.setOnClickListener(batteryModeClickListener);

        batteryModeHighView = view.findViewById(R.id.device_ll_battery_mode_high);
        batteryModeHighView.setOnLongClickListener(batteryModeLongClickListener);
        batteryModeHighView.setOnClickListener(batteryModeClickListener);

        batteryModesLayout = view.findViewById(R.id.device_layout_battery_modes);
        batteryModesActiveContainer = view.findViewById(R.id.device_ll_battery_modes_active_container);
        batteryModesOffContainer = view.findViewById(R.id.device_fl_battery_modes_off_container);

        deviceLogo = view.findViewById(R.id.device_logo);
        deviceLogoBlur = view.findViewById(R.id.device_logo_blur);
        deviceLogoRazer = view.findViewById(R.id.device_logo_razer);
        deviceLogoCustom = view.findViewById(R.id.device_logo_custom);

        // The listener is attached once the toggle is found; later binds set the toggle only
        // through setToggleCheckedSilently.
        attachToggleListener();

        infoIcon.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Opens the settings screen for this device id, passing the factory class
                // alongside it.
                DeviceSettingsActivity.start(getActivity(), Cheryl2DeviceFactory.class, getDeviceId());
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the battery dialog so it does not outlive this fragment; this needs the
        // activity's fragment manager, hence the check.
        if (getActivity() != null) {
            dismissBatteryInfo(getActivity());
        }
        super.onDestroy();
    }

    private void attachToggleListener() {
        mainEffectToggle.setOnCheckedChangeListener(checkedChangeListener);
    }

    // Updates the toggle without notifying the listener
    private void setToggleCheckedSilently(boolean checked) {
        // Without detaching, every state update would call onMainEffectToggled and send
        // setEffectEnabled straight back to the view model.
        mainEffectToggle.setOnCheckedChangeListener(null);
        mainEffectToggle.setChecked(checked);
        attachToggleListener();
    }

    /**
     * The order matters: updateMainEffect runs last because for a disabled effect it calls
     * updateLogo again with a null device, replacing the coloured logo drawn just before with the
     * grey one. dbDevice and mainEffect are dereferenced without checks, so the device must carry
     * both.
     */
    public void bindDevice(Activity activity, Cheryl2Device device) {
        Device dbDevice = device.getDbDevice();
        Effect mainEffect = device.getMainEffect();
        deviceName.setText(device.getDbDevice().deviceModel);

        selectBatteryMode(device.getBatteryMode());
        updateLogo(activity, dbDevice, mainEffect);

        mainEffectToggle.setVisibility(View.VISIBLE);
        // The header click is wired on every bind, so it always uses the latest activity and
        // device id.
        showAdvancedButton(activity, dbDevice.deviceId);
        updateMainEffect(activity, dbDevice, mainEffect);
    }

    private void showAdvancedButton(Activity activity, long deviceId) {
        advancedButton.setVisibility(View.VISIBLE);
        headerView.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View v) {
                // The logo is paired with the transition name "transition_chroma_device_logo" for
                // the shared-element animation into the advanced screen.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        deviceLogo, "transition_chroma_device_logo");
                startActivity(Cheryl2AdvancedActivity.createIntent(getContext(), deviceId), options.toBundle());
            }
        });
    }

    /**
     * A non-null device gives a coloured logo with a blurred glow; null, as passed by
     * applyDisabledMainEffect, gives the grey off logo and hides the glow.
     */
    private void updateLogo(Context activity, Device dbDevice, Effect mainEffect) {
        deviceLogoRazer.setVisibility(View.VISIBLE);
        deviceLogoCustom.setVisibility(View.GONE);
        if (dbDevice != null) {

            // Effects that use a secondary colour show the rainbow drawable untinted; all others
            // show the single drawable tinted with the primary colour made opaque.
            if (EffectResources.usesSecondaryColor(mainEffect.effect)) {
                deviceLogo.setImageDrawable(activity.getDrawable(R.drawable.rainbow_ths));
                deviceLogo.clearColorFilter();
            } else {
                deviceLogo.setImageDrawable(activity.getDrawable(R.drawable.off_ths));
                deviceLogo.setColorFilter(ColorUtils.opaque(mainEffect.primaryColor));
            }

            // The glow is blurred from the drawable just set, so it follows the tint chosen above;
            // the cast needs that drawable to be a VectorDrawable.
            deviceLogoBlur.setVisibility(View.VISIBLE);
            deviceLogoBlur.setImageBitmap(
                    BitmapUtils.blur(getContext(), BitmapUtils.toBitmap((VectorDrawable)deviceLogo.getDrawable())));

        } else {
            deviceLogoBlur.setVisibility(View.GONE);
            deviceLogo.setImageDrawable(activity.getDrawable(R.drawable.off_ths));
            deviceLogo.setColorFilter(activity.getColor(R.color.davygrey));
        }
    }

    private void updateMainEffect(Context context, Device dbDevice, Effect mainEffect) {
        // Name and icon come from the effect even when it is off, so the card still tells which
        // effect the toggle controls.
        mainEffectContent.setText(getString(EffectResources.getEffectNameRes(mainEffect.effect)));
        mainEffectLogo.setImageResource(EffectResources.getEffectIconRes(mainEffect.effect));

        // Battery mode choices are shown only while the main effect is on; otherwise the off
        // container takes their place.
        if (!mainEffect.enabled) {
            batteryModesOffContainer.setVisibility(View.VISIBLE);
            batteryModesActiveContainer.setVisibility(View.GONE);
        } else {
            batteryModesOffContainer.setVisibility(View.GONE);
            batteryModesActiveContainer.setVisibility(View.VISIBLE);
        }

        if (!mainEffect.enabled) {
            setToggleCheckedSilently(false);
            applyDisabledMainEffect(context, dbDevice, mainEffect);
        } else {
            // Enabled path: the card is filled with either the shared gradient colours for
            // multi-colour effects or a gradient built from the primary colour.
            mainEffectLayout.setClickable(true);
            setToggleCheckedSilently(true);

            int primaryColor = mainEffect.primaryColor;

            if (EffectResources.usesSecondaryColor(mainEffect.effect)) {
                ColorUtils.setGradientBackground(mainEffectLayout, EffectResources.getGradientColors(context), 5);
            } else {
                ColorUtils.setGradientBackground(mainEffectLayout, primaryColor, 5);
            }

            // Text color readable on the current background
            int textColor = ColorUtils.contrastColor(
                    mainEffectLayout.getBackground(),
                    context.getColor(R.color.white),
                    context.getColor(R.color.darkjunglegreen)
            );
            // The contrast colour is read from the background set just above, so these calls must
            // come after setGradientBackground; logo, title and text all use that one colour.
            mainEffectLogo.setColorFilter(textColor);
            mainEffectTitle.setTextColor(textColor);
            mainEffectContent.setTextColor(textColor);
        }
    }

    /**
     * Disabled look: a fixed dark gradient with white text, then the grey logo.
     */
    private void applyDisabledMainEffect(Context activity, Device dbDevice, Effect mainEffect) {
        mainEffectContent.setTextColor(activity.getColor(R.color.white));
        mainEffectTitle.setTextColor(getContext().getColor(R.color.white));
        ColorUtils.setGradientBackground(mainEffectLayout, getContext().getColor(R.color.mediumjunglegreen2), 5);
         if (!mainEffect.enabled) {
            mainEffectLogo.setColorFilter(getContext().getColor(R.color.white));
        }
        // Passing a null device selects updateLogo's grey branch.
        updateLogo(getContext(), null, mainEffect);
    }

    /**
     * Clears the old selection first so only one mode view is ever selected. Mode 1 is medium, 2
     * is high; 0 and any other value fall back to low. This matches the modes onBatteryModeClicked
     * sends.
     */
    private void selectBatteryMode(int mode) {
        if (selectedBatteryModeView != null) {
            selectedBatteryModeView.setSelected(false);
        }
        switch (mode) {
            case 1: {
                selectedBatteryModeView = batteryModeMediumView;
                break;
            }
            case 2: {
                selectedBatteryModeView = batteryModeHighView;
                break;
            }
            default: {
                selectedBatteryModeView = batteryModeLowView;
                break;
            }
        }

        selectedBatteryModeView.setSelected(true);
    }

    /**
     * Reached only by user changes, because code-driven changes detach this listener first; logs
     * the event, then sends the new value to the view model.
     */
    private void onMainEffectToggled(CompoundButton buttonView, boolean isChecked) {
        trackEvent("click_main_effect_toggle");
        viewModel.setEffectEnabled(0, isChecked);
    }

    /**
     * Maps the tapped view to a mode number: high 2, medium 1, low 0, matching selectBatteryMode.
     * Tapping medium, for example, logs click_battery_mode_medium and sends 1.
     */
    private void onBatteryModeClicked(View view) {
        String action = "none";
        int selectedMode = -1;

        switch (view.getId()) {
            case R.id.device_ll_battery_mode_high: {
                action = "click_battery_mode_high";
                selectedMode = 2;
                break;
            }
            case R.id.device_ll_battery_mode_medium: {
                action = "click_battery_mode_medium";
                selectedMode = 1;
                break;
            }
            case R.id.device_ll_battery_mode_low: {
                action = "click_battery_mode_low";
                selectedMode = 0;
                break;
            }
        }

        // Any other view id leaves the mode at -1; this logs an error and sends nothing.
        if (selectedMode == -1) {
            Timber.e("Selected mode should not be none");
            return;
        }

        trackEvent(action);
        // The highlight itself is not moved here; only selectBatteryMode, called from bindDevice,
        // moves it.
        updateBatteryModeAsync();
        viewModel.setBatteryMode(selectedMode);
    }

    /**
     * The Disposable returned by subscribe is not kept, which is what the suppressed lint check
     * reports.
     */
    @SuppressLint("CheckResult")
    private void updateBatteryModeAsync() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ChromaApplication application = (ChromaApplication) context.getApplicationContext();
        // The flag is read on the io scheduler. filter lets a value through only when it is false,
        // i.e. not yet displayed; that value then asks the application to mark the info as
        // displayed and opens the dialog on the main thread. A true value ends the chain with
        // nothing shown.
        application.observeBatteryInfoDisplayed()
                .filter(s -> !s)
                .doOnSuccess(s -> application.markBatteryInfoDisplayedAsync())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> refreshBatteryInfo(s), err -> ignoreError(err));
    }

    /**
     * Only ever receives false, since the filter above drops true values.
     */
    private void refreshBatteryInfo(Boolean s) throws Exception {
        showBatteryInfoScreen();
    }

    private boolean onBatteryInfoLongClick(View view) {
        trackEvent("click_show_battery_info");
        showBatteryInfoScreen();
        // Returning true consumes the long press, so releasing the finger delivers no click to
        // onBatteryModeClicked and the mode stays.
        return true;
    }

    private void onMainEffectClicked(View view) {
        // Tapping the card sends command 0 through the base class, the same 0 the toggle passes to
        // setEffectEnabled.
        sendCommand(0);
    }

    /**
     * Closes any visible copy, gives up if this fragment is hidden or detached, removes a dialog
     * left under the same tag, then shows a new one. Any exception is logged and swallowed so a
     * failed dialog cannot crash the tap.
     */
    private void showBatteryInfoScreen() {
        try {
            if (batteryInfoFragment!= null && batteryInfoFragment.isVisible()) {
                batteryInfoFragment.dismiss();
            }

            if (!isVisible()) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(BatteryModeInfoDialog.TAG);
            if (prev != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commit();
            }

            batteryInfoFragment = BatteryModeInfoDialog.newInstance();
            if (batteryInfoFragment.isAdded()) {
                return;
            }

            batteryInfoFragment.show(getActivity().getSupportFragmentManager(), BatteryModeInfoDialog.TAG);

        } catch (Exception e) {
            Timber.w(e, "Error showBatteryInfoScreen");
        }
    }

    /**
     * Closes both the dialog held in the field and any dialog the fragment manager still has under
     * the tag; failures are only logged.
     */
    private void dismissBatteryInfo(FragmentActivity activity) {
        try {
            if (batteryInfoFragment != null) {
                    batteryInfoFragment.dismiss();
            }

            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(BatteryModeInfoDialog.TAG);
            if (fragment != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } catch (Exception e) {
            Timber.w(e, "Error dismissBatteryInfo");
        }
    }

    @Override
    protected DeviceLoader<Cheryl2Device> getDeviceFactory() {
        return new Cheryl2DeviceFactory();
    }

    /**
     * Error consumer for the battery-info chain; errors are dropped, so a failed lookup just shows
     * no dialog.
     */
    private static void ignoreError(Throwable err) throws Exception {
    }
}
