/*
 * Shows one charger: its name, a logo and a card for the main effect (scope 0) with an on/off
 * switch, plus a banner for a lost connection. In onCreate it registers two observers with the
 * view model: device state updates rebind the views through bindDevice, and connection state
 * updates show or hide the banner and pass the state to BtErrorView. Taps on the card and the
 * switch go to scope 0, while the info button and header card open the settings and advanced
 * screens. Banner actions are carried out on the device fetched from the view model.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels.ScreenId;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.ui.activities.deviceSettings.DeviceSettingsActivity;
import com.daltanor.chromaconfigurator.ui.activities.main.DeviceFragment;
import com.daltanor.chromaconfigurator.ui.customViews.BtErrorView;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.AbstractChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;
import com.daltanor.chromaconfigurator.ui.helpers.ColorUtils;
import com.daltanor.chromaconfigurator.util.EffectResources;

import timber.log.Timber;

public class AudreyDeviceFragment extends DeviceFragment<AudreyDevice, AudreyDeviceViewModel> {

    private Observer<DeviceState<AudreyDevice>> deviceObserver = this::onDeviceChanged;
    private Observer<Integer> connectionStateObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer state) {
            onConnectionStateChanged(state);
        }

        // States -1 and 5 hide the banner and 0, 2 and 4 show it; any other value leaves its
        // visibility as it was, but each non-null state is still passed on to connectionLostView.
        public void onConnectionStateChanged(Integer state) {
            if (state == null) {
                return;
            }

            switch (state) {
                case -1:
                case 5:
                    connectionLostHolder.setVisibility(View.GONE);
                    break;
                case 0:
                case 2:
                case 4:
                    connectionLostHolder.setVisibility(View.VISIBLE);
                    break;
            }

            connectionLostView.setDeviceState(state);
        }
    };

    private BtErrorView.ActionListener actionListener = this::onActionSelected;
    private CompoundButton.OnCheckedChangeListener toggleListener = this::onToggleChanged;
    private View.OnClickListener layoutClickListener = this::onMainEffectClick;

    public static AudreyDeviceFragment newInstance() {
        return new AudreyDeviceFragment();
    }

    @Override
    protected DeviceLoader<AudreyDevice> getDeviceFactory() {
        // A new factory per call still reuses controllers, since AudreyDeviceFactory keeps them in
        // a static map.
        return new AudreyDeviceFactory();
    }

    private View deviceLogoRazer;
    private ImageView deviceLogoCustom;
    private ImageView deviceLogo;
    private ImageView deviceLogoBlur;
    private TextView deviceName;
    private View infoButton;

    private SwitchCompat mainEffectToggle;
    private View headerCard;
    private View advancedButton;
    private View mainEffectLayout;
    private ImageView mainEffectLogo;
    private TextView mainEffectContent;
    private TextView mainEffectTitle;
    private View connectionLostHolder;
    private BtErrorView connectionLostView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both observers are registered once here, with the fragment itself as owner.
        viewModel.observeState(this, deviceObserver);
        viewModel.observeDeviceState(this, connectionStateObserver);
    }

    @Override
    protected Class<? extends AbstractChromaDeviceViewModel> getViewModelClass() {
        return AudreyDeviceViewModel.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_audrey_device, container, false);

        deviceName = layout.findViewById(R.id.device_tv_name);
        infoButton = layout.findViewById(R.id.device_iv_info);
        advancedButton = layout.findViewById(R.id.device_bt_advanced);
        headerCard = layout.findViewById(R.id.device_cv_header);
        mainEffectTitle = layout.findViewById(R.id.device_tv_main_effect_title);
        mainEffectContent = layout.findViewById(R.id.device_tv_main_effect_content);
        mainEffectLayout = layout.findViewById(R.id.device_ll_main_effect);
        // Tapping the main effect card calls sendCommand(0), targeting scope 0.
        mainEffectLayout.setOnClickListener(layoutClickListener);
        mainEffectToggle = layout.findViewById(R.id.device_sc_main_effect_toggle);
        mainEffectLogo = layout.findViewById(R.id.device_iv_main_effect_logo);
        deviceLogo = layout.findViewById(R.id.device_logo);
        deviceLogoBlur = layout.findViewById(R.id.device_logo_blur);
        deviceLogoRazer = layout.findViewById(R.id.device_logo_razer);
        deviceLogoCustom = layout.findViewById(R.id.device_logo_custom);

        connectionLostHolder = layout.findViewById(R.id.fl_connection_lost_holder);
        connectionLostView = layout.findViewById(R.id.bev_connection_lost);
        connectionLostView.setActionListener(actionListener);

        // Binds the same toggleListener field that updateToggle detaches and binds again.
        bindToggleListener();

        infoButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View v) {
                // getActivity() supplies the Activity for the settings screen; when it is null, the click is
                // dropped.
                if (AudreyDeviceFragment.this.getActivity() == null) {
                    return;
                }

                // The settings screen is given the factory class and the device id, not the device
                // object.
                DeviceSettingsActivity.start(AudreyDeviceFragment.this.getActivity(), AudreyDeviceFactory.class,
                        AudreyDeviceFragment.this.getDeviceId());
            }
        });

        return layout;
    }

    @Override
    public ScreenId getScreen() {
        return ScreenId.DEVICE;
    }

    private void bindToggleListener() {
        mainEffectToggle.setOnCheckedChangeListener(toggleListener);
    }

    // updates the switch without triggering the toggle listener
    private void updateToggle(boolean active) {
        // Without removing the listener first, setChecked would call onToggleChanged, log a click
        // event and send setEffectEnabled back to the view model for a value that came from it.
        mainEffectToggle.setOnCheckedChangeListener(null);
        mainEffectToggle.setChecked(active);
        bindToggleListener();
    }

    private void onDeviceChanged(DeviceState<AudreyDevice> state) {
        // Binding stops if there is no attached activity, no state, or no device in the state.
        if (getActivity() == null || state == null || state.getDevice() == null) {
            return;
        }

        AudreyDevice currentDevice = state.getDevice();

        bindDevice(getActivity(), currentDevice);
    }

    private void onActionSelected(BtErrorView.ActionType type) {
        // A failure while getting the device is passed to Timber.e and leaves device null, so the
        // selected action is ignored.
        AudreyDevice device = null;
        try {
            // blockingGet waits until the view model's Single emits and rethrows its error, which
            // is caught below.
            device = viewModel.getDeviceSingle().blockingGet();
        } catch (Exception e) {
            Timber.e(e);
        }

        if (device == null) {
            return;
        }

        switch (type) {
            case ENABLE_BT:
                device.setBluetoothEnabled(true);
                break;
            case PAIR_DEVICE:
                device.connect();
                break;
            case REMOVE_DEVICE:
                // Removing needs an Activity for the confirmation, so it is skipped while the
                // fragment is detached.
                if (getActivity() != null) {
                    viewModel.confirmRemoveDevice(getActivity(), getScreen());
                }
                break;
        }
    }

    private void onToggleChanged(CompoundButton compoundButton, boolean onOff) {
        trackEvent("click_main_effect_toggle");
        // The switch always targets scope 0, the main effect.
        viewModel.setEffectEnabled(0, onOff);
    }

    private void bindAdvanced(long deviceId) {

        advancedButton.setVisibility(View.VISIBLE);

        // deviceId is captured at bind time; each rebind replaces this listener with one for the
        // current id.
        headerCard.setOnClickListener(new ClickAction() {
            @Override
            public void onClicked(View v) {
                AudreyDeviceFragment.this.startActivity(AudreyAdvancedActivity.newIntent(AudreyDeviceFragment.this.getContext(), deviceId));
            }
        });
    }

    private void showCustomLogo(Context context) {
        deviceLogoRazer.setVisibility(View.GONE);
        deviceLogoCustom.setVisibility(View.VISIBLE);

        deviceLogoCustom.setImageDrawable(context.getDrawable(R.drawable.audrey));
    }

    private void renderEffect(Context context, Effect effect) {
        // Name and icon are set whether or not the effect is enabled.
        mainEffectContent.setText(getString(EffectResources.getEffectNameRes(effect.effect)));
        mainEffectLogo.setImageResource(EffectResources.getEffectIconRes(effect.effect));

        if (!effect.enabled) {
            // A disabled effect turns the switch off without the listener firing and paints the
            // fixed disabled colors.
            updateToggle(false);
            applyDisabledStyle(context, effect);
        } else {
            mainEffectLayout.setClickable(true);
            updateToggle(true);

            int primaryColor = effect.primaryColor;
            // Effects that use a secondary color get the shared gradient from EffectResources in
            // place of the effect's primary color.
            if (EffectResources.usesSecondaryColor(effect.effect)) {
                ColorUtils.setGradientBackground(mainEffectLayout, EffectResources.getGradientColors(getContext()), 5);
            } else {
                ColorUtils.setGradientBackground(mainEffectLayout, primaryColor, 5);
            }

            // Text and icon color are chosen by contrast against the gradient just applied, so
            // this must run after setGradientBackground.
            int textColor = ColorUtils.contrastColor(mainEffectLayout.getBackground(),
                    getContext().getColor(R.color.white),
                    getContext().getColor(R.color.darkjunglegreen));

            // The one contrast color tints the icon and both texts so they stand out against the
            // card's background.
            tintImage(mainEffectLogo, textColor);
            tintText(mainEffectTitle, textColor);
            tintText(mainEffectContent, textColor);
        }
    }

    private void applyDisabledStyle(Context context, Effect mainEffect) {
        // White text and icon on a mediumjunglegreen2 background make up the disabled look.
        mainEffectContent.setTextColor(context.getColor(R.color.white));
        mainEffectTitle.setTextColor(context.getColor(R.color.white));
        ColorUtils.setGradientBackground(mainEffectLayout, context.getColor(R.color.mediumjunglegreen2), 5);
        if (!mainEffect.enabled) {
            tintImage(mainEffectLogo, context.getColor(R.color.white));
        }
    }

    private void tintText(TextView text, int color) {
        text.setTextColor(color);
    }

    private void tintImage(ImageView image, int color) {
        image.setColorFilter(color);
    }

    private void onMainEffectClick(View view) {
        sendCommand(0);
    }

    public void bindDevice(Activity activity, AudreyDevice device) {
        // Only the main effect is shown; the secondary effect is not read here.
        Device dbDevice = device.getDbDevice();
        Effect mainEffect = device.getMainEffect();

        // The device model string, not deviceName, is what fills the name view.
        deviceName.setText(dbDevice.deviceModel);
        mainEffectTitle.setText(getString(R.string.audrey_charging_effect));

        showCustomLogo(activity);
        mainEffectToggle.setVisibility(View.VISIBLE);
        // bindAdvanced runs on every bind, so the advanced button is visible once any device is
        // bound.
        bindAdvanced(dbDevice.deviceId);

        renderEffect(activity, mainEffect);
    }
}
