/*
 * Shows and edits the advanced settings of one Audrey device: its charging (main) and standby
 * effects, the status light, and the charging and standby timeouts. The view model feeds two
 * streams: full device states, which pass through handleState into bindDeviceData and bindEffects
 * to redraw every card, and connection state codes, which show or hide the connection-lost
 * overlay. User input flows the other way, from switch and click listeners to view-model calls
 * that use index 0 for the charging side and 1 for the standby side. Each switch's listener is
 * detached while code sets that switch, so redraws never come back as user changes. initViews must
 * run before registerObservers because every callback writes to the view fields it assigns.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import com.daltanor.chromaconfigurator.ui.customViews.BtErrorView;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.AbstractChromaDeviceViewModel;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceState;
import com.daltanor.chromaconfigurator.ui.fragments.timer.TimerListDialogFragment;
import com.daltanor.chromaconfigurator.ui.fragments.timer.TimerItem;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;
import com.daltanor.chromaconfigurator.ui.helpers.ColorUtils;
import com.daltanor.chromaconfigurator.ui.helpers.TimeFormatter;
import com.daltanor.chromaconfigurator.util.EffectResources;
import com.daltanor.chromaconfigurator.util.IntentExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudreyAdvancedActivity extends DeviceAdvancedActivity<AudreyDevice, AudreyDeviceViewModel> {
    /**
     * Timer choices offered in both dialogs, in seconds: 60, 300, 600, 900, 1800 and 3600. The
     * dialog lists are built in this order.
     */
    public static final long[] timerOptionsSeconds=new long[]{TimeUnit.MINUTES.toSeconds(1),TimeUnit.MINUTES.toSeconds(5),TimeUnit.MINUTES.toSeconds(10),TimeUnit.MINUTES.toSeconds(15),TimeUnit.MINUTES.toSeconds(30),TimeUnit.MINUTES.toSeconds(60)};


    /**
     * View references are assigned once in initViews. The observers and listeners below use them
     * without null checks.
     */
    private TextView deviceNameView,mainEffectContent,mainEffectTitle,standbyEffectContent,standbyEffectTitle,chargingTimeValue,chargingTimeUnit,standbyTimeValue,standbyTimeUnit,statusLightTitle;
    private ImageView mainEffectLogo,customLogo,standbyEffectLogo;
    private View infoButton,rootLayout,gradientBackground,mainEffectLayout,standbyEffectLayout,statusLightLayout,chargingTimeLayout,standbyTimeLayout,connectionLostHolder,chargingTimerDisabledView,standbyTimerDisabledView;
    private SwitchCompat mainEffectSwitch,standbySwitch,chargingTimerSwitch,standbyTimerSwitch,statusLightSwitch;
    private BtErrorView connectionLostView;
    private TimerListDialogFragment chargingTimerDialog,standbyTimerDialog;
    private ConstraintLayout chargingTimerLayout,standbyTimerLayout;
    /**
     * Receives connection state codes from AudreyDeviceViewModel.observeDeviceState and toggles
     * the connection-lost overlay.
     */
    private Observer<Integer> connectionStateObserver=new Observer<Integer>(){
        @Override
        public void onChanged(Integer state){
            handleConnectionState(state);
        }

        public void handleConnectionState(Integer state){
            // A null code is dropped, so the overlay and the error view stay as they were.
            if(state==null){
                return;
            }
            // Codes -1 and 5 hide the overlay, and 0, 2 and 4 show it. Any other code leaves the
            // overlay as it was, but it is still passed to the error view below.
            switch(state){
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
    /**
     * Full device snapshots from observeState; handleState unwraps them and redraws the screen.
     */
    private Observer<DeviceState<AudreyDevice>> deviceStateObserver=deviceStateHolder->handleState(deviceStateHolder);
    private BtErrorView.ActionListener btErrorActionListener=this::onBtErrorAction;
    /**
     * Listeners are created once as fields, so each attach helper can restore the same instance
     * after a set helper detaches it.
     */
    private CompoundButton.OnCheckedChangeListener mainEffectToggleListener=this::onMainEffectToggled;
    private View.OnClickListener backClickListener=this::onBackClick,mainEffectClickListener=this::onMainEffectClick,standbyEffectClickListener=this::onStandbyEffectClick,statusLightClickListener=this::onStatusLightClick,chargingTimerClickListener=this::onChargingTimersClick,standbyTimerClickListener=this::onStandbyTimersClick;
    private CompoundButton.OnCheckedChangeListener standbyToggleListener=this::onStandbyToggled;
    /**
     * Reads the switch instead of the callback's isChecked. Both hold the new value here, and
     * onStatusLightToggled re-sets the switch with this listener detached, so the change does not
     * loop.
     */
    private CompoundButton.OnCheckedChangeListener statusLightToggleListener=new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton compoundButton,boolean isChecked){
            onStatusLightToggled(statusLightSwitch.isChecked());
        }
    };
    private CompoundButton.OnCheckedChangeListener chargingTimerToggleListener=this::onChargingTimerToggled,standbyTimerToggleListener=this::onStandbyTimerToggled;

    public AudreyAdvancedActivity(){
    }

    /**
     * Builds the launch intent and stores deviceId as a long extra under the literal key shown.
     */
    public static Intent newIntent(Context context,long deviceId){
        Intent intent=new Intent(context,AudreyAdvancedActivity.class);
        intent.putExtra("bundle_key_EXTRA_DEVICE_ID",deviceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews comes before registerObservers so the view fields are assigned before any
        // observer callback can write to them.
        super.onCreate(savedInstanceState);
        initViews();
        registerObservers();
    }

    @Override
    protected DeviceLoader<AudreyDevice> getDeviceFactory() {
        return new AudreyDeviceFactory();
    }

    @Override
    protected Class<? extends AbstractChromaDeviceViewModel> getViewModelClass(){
        return AudreyDeviceViewModel.class;
    }

    /**
     * Ignores a missing holder or device, so the screen keeps whatever it last drew until a state
     * with a device arrives.
     */
    private void handleState(DeviceState<AudreyDevice> stateHolder){
        AudreyDevice device;
        if(stateHolder==null||stateHolder.getDevice()==null){
            return;
        }
        device=stateHolder.getDevice();
        bindDeviceData(device.getDbDevice(),device.getMainEffect(),device.getSecondaryEffect());
    }

    private void onBtErrorAction(BtErrorView.ActionType actionType){
        AudreyDevice currentDevice=null;
        try{
            // If fetching the device throws, the exception goes to Timber.e and currentDevice stays
            // null, so the action is dropped.
            currentDevice=viewModel.getDeviceSingle().blockingGet();
        } catch (Exception e){
            Timber.e(e);
        }
        if(currentDevice==null){
            return;
        }
        // Action types not listed here fall through and do nothing.
        switch(actionType){
            case REMOVE_DEVICE:
                viewModel.confirmRemoveDevice(this,getScreen());
                return;
            case ENABLE_BT:
                currentDevice.setBluetoothEnabled(true);
                return;
            case PAIR_DEVICE:
                currentDevice.connect();
                return;
        }
    }

    /**
     * The two subscriptions are independent. Device snapshots redraw the cards, and connection
     * codes drive only the overlay.
     */
    private void registerObservers(){
        viewModel.observeState(this,deviceStateObserver);
        viewModel.observeDeviceState(this,connectionStateObserver);
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.DEVICE_ADVANCED_AUDREY;
    }

    /**
     * Inflates the layout, looks up every view and wires the click and switch listeners. Both back
     * views share one listener.
     */
    private void initViews(){
        setContentView(R.layout.activity_device_advanced);
        findViewById(R.id.device_advanced_iv_back).setOnClickListener(backClickListener);
        findViewById(R.id.device_advanced_iv_back2).setOnClickListener(backClickListener);
        deviceNameView=findViewById(R.id.device_advanced_tv_name);
        infoButton=findViewById(R.id.device_advanced_iv_info);
        rootLayout=findViewById(R.id.device_audrey_advanced);
        mainEffectSwitch=findViewById(R.id.device_advanced_sc_main_efffect_toggle);
        mainEffectLayout=findViewById(R.id.device_advanced_ll_main_effect);
        mainEffectLayout.setOnClickListener(mainEffectClickListener);
        mainEffectLogo=findViewById(R.id.device_advance_iv_main_effect_logo);
        mainEffectTitle=findViewById(R.id.device_advance_tv_main_effect_title);
        mainEffectContent=findViewById(R.id.device_advance_tv_main_effect_content);
        customLogo=findViewById(R.id.device_advanced_logo_custom);
        gradientBackground=findViewById(R.id.device_advanced_fl_main_effect_gradient_background);
        standbyEffectLayout=findViewById(R.id.audrey_advanced_ll_standby_effect);
        standbyEffectLayout.setOnClickListener(standbyEffectClickListener);
        standbyEffectTitle=findViewById(R.id.audrey_advance_tv_standby_effect_title);
        standbyEffectContent=findViewById(R.id.audrey_advance_tv_standby_effect_content);
        standbyEffectLogo=findViewById(R.id.audrey_advance_iv_standby_effect_logo);
        standbySwitch=findViewById(R.id.audrey_advanced_sc_standby_toggle);
        statusLightSwitch=findViewById(R.id.audrey_advanced_sc_status_light_toggle);
        statusLightTitle=findViewById(R.id.audrey_advanced_tv_status_light_title);
        statusLightLayout=findViewById(R.id.audrey_advanced_ll_status_light);
        statusLightLayout.setOnClickListener(statusLightClickListener);
        chargingTimerSwitch=findViewById(R.id.audrey_advanced_sc_charging_timer_toggle);
        standbyTimerSwitch=findViewById(R.id.audrey_advanced_sc_standby_timer_toggle);
        chargingTimerDisabledView=findViewById(R.id.device_advanced_view_charging_timer_disabled);
        standbyTimerDisabledView=findViewById(R.id.device_advanced_view_standby_timer_disabled);
        chargingTimeLayout=findViewById(R.id.audrey_advanced_ll_charging_time);
        standbyTimeLayout=findViewById(R.id.audrey_advanced_ll_standby_time);
        chargingTimeValue=findViewById(R.id.audrey_advanced_tv_charging_time_value);
        chargingTimeUnit=findViewById(R.id.audrey_advanced_tv_charging_time_unit);
        standbyTimeValue=findViewById(R.id.audrey_advanced_tv_standby_time_value);
        standbyTimeUnit=findViewById(R.id.audrey_advanced_tv_standby_time_unit);
        chargingTimerLayout=findViewById(R.id.device_advanced_cl_charging_timer);
        chargingTimerLayout.setOnClickListener(chargingTimerClickListener);
        standbyTimerLayout=findViewById(R.id.device_advanced_cl_standby_timer);
        standbyTimerLayout.setOnClickListener(standbyTimerClickListener);
        attachMainEffectListener();
        attachStandbyListener();
        attachStatusLightListener();
        attachChargingTimerListener();
        attachStandbyTimerListener();
        // Looked up after the switch listeners are attached, but still inside onCreate and so
        // before registerObservers. handleConnectionState writes to both of these views.
        connectionLostHolder=findViewById(R.id.fl_connection_lost_holder);
        connectionLostView=findViewById(R.id.bev_connection_lost);
        connectionLostView.setActionListener(btErrorActionListener);
        // Logs the click, then opens device settings with the factory class and the device id read
        // from this activity's launch intent.
        infoButton.setOnClickListener(new ClickAction(){
            @Override
            public void onClicked(View v){

                AudreyAdvancedActivity.this.trackEvent("click_show_device_settings");
                DeviceSettingsActivity.start(AudreyAdvancedActivity.this,AudreyAdvancedActivity.this.getDeviceFactory().getClass(),IntentExtras.getDeviceId(getIntent()));
            }
        });
    }

    private void attachMainEffectListener(){
        mainEffectSwitch.setOnCheckedChangeListener(mainEffectToggleListener);
    }

    // Detaches the listener so the programmatic change is not reported as a user toggle.
    private void setMainEffectSwitch(boolean isChecked){
        mainEffectSwitch.setOnCheckedChangeListener(null);
        mainEffectSwitch.setChecked(isChecked);
        attachMainEffectListener();
    }

    /**
     * A user flip of the charging switch logs the click and turns effect 0 on or off.
     */
    private void onMainEffectToggled(CompoundButton compoundButton,boolean isChecked){
        trackEventWithParams("click_main_effect_toggle",null);
        viewModel.setEffectEnabled(0,isChecked);
    }

    /**
     * Tapping the charging card re-sends effect 0 through the inherited chromaConnection.
     */
    private void onMainEffectClick(View view){
        viewModel.reapplyEffect(chromaConnection,0);
    }

    private void onBackClick(View view){
        onBackPressed();
    }

    /**
     * Draws the charging card in its off look: white text, a mediumjunglegreen2 card with the same
     * 5 argument the enabled path passes, and a davygrey page gradient.
     */
    private void applyDisabledMainEffect(Effect effect){
        mainEffectContent.setTextColor(getColor(R.color.white));
        mainEffectTitle.setTextColor(getColor(R.color.white));
        ColorUtils.setGradientBackground(mainEffectLayout,getColor(R.color.mediumjunglegreen2),5);
        if(effect.enabled){
            mainEffectLogo.setColorFilter(getColor(R.color.white));
        }
        ColorUtils.setGradientBackground(gradientBackground,getColor(R.color.davygrey));
    }

    private void attachStandbyListener(){
        standbySwitch.setOnCheckedChangeListener(standbyToggleListener);
    }

    /**
     * This uses the same detach, set and reattach pattern as setMainEffectSwitch, so redraws from
     * bindEffects never reach onStandbyToggled.
     */
    private void setStandbySwitch(boolean isChecked){
        standbySwitch.setOnCheckedChangeListener(null);
        standbySwitch.setChecked(isChecked);
        attachStandbyListener();
    }

    /**
     * Logs through the view model with the screen id, then turns effect 1, the standby effect, on
     * or off.
     */
    private void onStandbyToggled(CompoundButton compoundButton,boolean isChecked){
        viewModel.trackEvent(getScreen(),"click_stand_by_effect_toggle",null);
        viewModel.setEffectEnabled(1,isChecked);
    }

    private void attachStatusLightListener(){
        statusLightSwitch.setOnCheckedChangeListener(statusLightToggleListener);
    }

    /**
     * Detaching here keeps setStatusLightUi from re-entering onStatusLightToggled and sending the
     * setting again.
     */
    private void setStatusLightSwitch(boolean isChecked){
        statusLightSwitch.setOnCheckedChangeListener(null);
        statusLightSwitch.setChecked(isChecked);
        attachStatusLightListener();
    }

    private void attachChargingTimerListener(){
        chargingTimerSwitch.setOnCheckedChangeListener(chargingTimerToggleListener);
    }

    private void setChargingTimerSwitch(boolean isChecked){
        chargingTimerSwitch.setOnCheckedChangeListener(null);
        chargingTimerSwitch.setChecked(isChecked);
        attachChargingTimerListener();
    }

    /**
     * Logs the new state as a string, then turns timer 0, the charging timeout, on or off.
     */
    private void onChargingTimerToggled(CompoundButton compoundButton,boolean isChecked){
        trackEventWithParam("click_enable_charging_timer","enable",String.valueOf(isChecked));
        viewModel.setEnableTimer(0,isChecked);
    }

    private void attachStandbyTimerListener(){
        standbyTimerSwitch.setOnCheckedChangeListener(standbyTimerToggleListener);
    }

    private void setStandbyTimerSwitch(boolean isChecked){
        standbyTimerSwitch.setOnCheckedChangeListener(null);
        standbyTimerSwitch.setChecked(isChecked);
        attachStandbyTimerListener();
    }

    /**
     * Logs the new state, then turns timer 1, the standby timeout, on or off.
     */
    private void onStandbyTimerToggled(CompoundButton compoundButton,boolean isChecked){
        trackEventWithParam("click_enable_stand_by_timer","enable",String.valueOf(isChecked));
        viewModel.setEnableTimer(1,isChecked);
    }

    /**
     * Runs for each device state. It sets the name from deviceModel, shows the Audrey artwork,
     * makes the root visible and sets the fixed card titles before bindEffects fills in the
     * values. All three arguments are dereferenced, so none may be null.
     */
    public void bindDeviceData(Device dbDevice,Effect mainEffect,Effect secondaryEffect){
        deviceNameView.setText(dbDevice.deviceModel);
        showCustomLogo();
        rootLayout.setVisibility(View.VISIBLE);
        mainEffectTitle.setText(getString(R.string.audrey_charging_effect));
        standbyEffectTitle.setText(getString(R.string.audrey_standby_effect));
        bindEffects(dbDevice,mainEffect,secondaryEffect);
    }

    private void showCustomLogo(){
        customLogo.setVisibility(View.VISIBLE);
        customLogo.setImageDrawable(getDrawable(R.drawable.audrey_advanced));
    }

    /**
     * Redraws both effect cards, the status light and both timer rows from one snapshot. For
     * example, an enabled charging timeout of 600 seconds shows the time row with TimeFormatter's
     * value and unit text for 600, and the row becomes clickable to open the dialog. When
     * disabled, the row is hidden and not clickable.
     */
    private void bindEffects(Device dbDevice,Effect mainEffect,Effect secondaryEffect){
        int standbyEffectCode;
        int mainEffectCode=mainEffect.effect;
        mainEffectContent.setText(getString(EffectResources.getEffectNameRes(mainEffectCode)));
        mainEffectLogo.setImageResource(EffectResources.getEffectIconRes(mainEffectCode));
        // When the effect is off, the switch is unchecked, the muted look is applied, and the logo
        // is then forced to white in every case.
        if(!mainEffect.enabled){
            setMainEffectSwitch(false);
            applyDisabledMainEffect(mainEffect);
            mainEffectLogo.setColorFilter(getColor(R.color.white));
        }else{
            // When the effect is on, the card is made clickable so a tap can re-send the effect.
            mainEffectLayout.setClickable(true);
            setMainEffectSwitch(true);
            int mainEffectColor=mainEffect.primaryColor;
            // Effects that use the default color ignore primaryColor and use
            // EffectResources.getGradientColors for both the card and the gradient.
            if(EffectResources.usesSecondaryColor(mainEffectCode)){
                int[] mainEffectColors=EffectResources.getGradientColors(this);
                ColorUtils.setGradientBackground(mainEffectLayout,mainEffectColors,5);
                ColorUtils.setGradientBackground(gradientBackground,EffectResources.getGradientColors(this));
            }else{
                ColorUtils.setGradientBackground(mainEffectLayout,mainEffectColor,5);
                ColorUtils.setGradientBackground(gradientBackground,mainEffectColor);
            }
            // The text color is picked against the background just applied, so the
            // setGradientBackground calls above must run first.
            mainEffectColor=ColorUtils.contrastColor(mainEffectLayout.getBackground(),getColor(R.color.white),getColor(R.color.darkjunglegreen));
            mainEffectLogo.setColorFilter(mainEffectColor);
            mainEffectTitle.setTextColor(mainEffectColor);
            mainEffectContent.setTextColor(mainEffectColor);
        }
        // The standby card's name and icon are filled in whether or not the standby effect is
        // enabled.
        standbyEffectCode=secondaryEffect.effect;
        standbyEffectContent.setText(getString(EffectResources.getEffectNameRes(standbyEffectCode)));
        standbyEffectLogo.setImageResource(EffectResources.getEffectIconRes(standbyEffectCode));
        // Each timer's disabled overlay follows its linked effect: the charging timer follows the
        // main effect and the standby timer follows the secondary effect. The switch itself
        // reflects only the stored timeout flag.
        setStatusLightUi(dbDevice.statusLightsEnabled);
        updateChargingTimerVisibility(dbDevice.chargingTimeoutEnabled,mainEffect.enabled);
        updateStandbyTimerVisibility(dbDevice.standbyTimeoutEnabled,secondaryEffect.enabled);
        if(dbDevice.chargingTimeoutEnabled){
            chargingTimeLayout.setVisibility(View.VISIBLE);
            chargingTimeValue.setText(TimeFormatter.format(dbDevice.chargingTimeoutSeconds));
            chargingTimeUnit.setText(TimeFormatter.format(this,dbDevice.chargingTimeoutSeconds));
            chargingTimerLayout.setClickable(true);
        }else{
            chargingTimeLayout.setVisibility(View.GONE);
            chargingTimerLayout.setClickable(false);
        }
        if(dbDevice.standbyTimeoutEnabled){
            standbyTimeLayout.setVisibility(View.VISIBLE);
            standbyTimeValue.setText(TimeFormatter.format(dbDevice.standbyTimeoutSeconds));
            standbyTimeUnit.setText(TimeFormatter.format(this,dbDevice.standbyTimeoutSeconds));
            standbyTimerLayout.setClickable(true);
        }else{
            standbyTimeLayout.setVisibility(View.GONE);
            standbyTimerLayout.setClickable(false);
        }
        // The standby card mirrors the main card but recolors only itself. The page gradient is
        // driven by the main effect alone.
        if(!secondaryEffect.enabled){
            setStandbySwitch(false);
            standbyEffectContent.setTextColor(getColor(R.color.white));
            standbyEffectTitle.setTextColor(getColor(R.color.white));
            ColorUtils.setGradientBackground(standbyEffectLayout,getColor(R.color.mediumjunglegreen2),5);
            standbyEffectLogo.setColorFilter(getColor(R.color.white));
        }else{
            setStandbySwitch(true);
            int standbyEffectColor=secondaryEffect.primaryColor;
            if(EffectResources.usesSecondaryColor(standbyEffectCode)){
                int[] standbyEffectColors=EffectResources.getGradientColors(this);
                ColorUtils.setGradientBackground(standbyEffectLayout,standbyEffectColors,5);
            }else{
                ColorUtils.setGradientBackground(standbyEffectLayout,standbyEffectColor,5);
            }
            // Uses the same white or darkjunglegreen pick as the main card, measured against the
            // standby background just set.
            standbyEffectColor=ColorUtils.contrastColor(standbyEffectLayout.getBackground(),getColor(R.color.white),getColor(R.color.darkjunglegreen));
            standbyEffectLogo.setColorFilter(standbyEffectColor);
            standbyEffectTitle.setTextColor(standbyEffectColor);
            standbyEffectContent.setTextColor(standbyEffectColor);
        }
    }

    private void onStandbyEffectClick(View view){
        viewModel.reapplyEffect(chromaConnection,1);
    }

    /**
     * Tapping the row works like flipping the switch: it requests the opposite of the switch's
     * current state.
     */
    private void onStatusLightClick(View view){
        onStatusLightToggled(!statusLightSwitch.isChecked());
    }

    /**
     * Shared by the switch and the row tap. It redraws the row at once, logs, then asks the view
     * model to apply the setting.
     */
    private void onStatusLightToggled(boolean enabled){
        setStatusLightUi(enabled);
        trackEventWithParam("click_enable_status_lights","enable",String.valueOf(enabled));
        viewModel.setStatusLight(enabled);
    }

    /**
     * Enabled shows a whitesmoke title on the stroked transparent background. Disabled shows an
     * isabelline title on the filled gray background.
     */
    private void setStatusLightUi(boolean isEnabled){
        setStatusLightSwitch(isEnabled);
        statusLightTitle.setTextColor(getColor(isEnabled?R.color.whitesmoke:R.color.isabelline));
        statusLightLayout.setBackground(getDrawable(isEnabled?R.drawable.rounded_transparent_gray_strokes_bg:R.drawable.rounded_gray_rect_background));
    }

    /**
     * Waits on the device Single on the calling thread to read the stored charging timeout, so the
     * dialog can preselect it.
     */
    private void onChargingTimersClick(View view){
        trackEventWithParams("click_show_charging_timers",null);
        showChargingTimerDialog(viewModel.getDeviceSingle().blockingGet().getDbDevice().chargingTimeoutSeconds);
    }

    /**
     * Sets the timer switch without firing its listener and covers the row with the disabled view
     * while the linked effect is off.
     */
    private void updateChargingTimerVisibility(boolean chargingEnabled,boolean effectEnabled){
        setChargingTimerSwitch(chargingEnabled);
        chargingTimerDisabledView.setVisibility(effectEnabled?View.GONE:View.VISIBLE);
    }

    private void onStandbyTimersClick(View view){
        trackEventWithParams("click_show_stand_by_timers",null);
        showStandbyTimerDialog(viewModel.getDeviceSingle().blockingGet().getDbDevice().standbyTimeoutSeconds);
    }

    private void updateStandbyTimerVisibility(boolean standbyEnabled,boolean effectEnabled){
        setStandbyTimerSwitch(standbyEnabled);
        standbyTimerDisabledView.setVisibility(effectEnabled?View.GONE:View.VISIBLE);
    }

    /**
     * Keeps the dialog in a field so onChargingTimerSelected can dismiss it. The tag suffix keeps
     * the charging and standby dialogs apart in the fragment manager.
     */
    private void showChargingTimerDialog(long selectedSeconds){
        chargingTimerDialog=TimerListDialogFragment.newInstance(buildChargingTimerOptions(selectedSeconds));
        chargingTimerDialog.show(getSupportFragmentManager(),TimerListDialogFragment.TAG+"-CHARGING");
    }

    private void showStandbyTimerDialog(long selectedSeconds){
        standbyTimerDialog=TimerListDialogFragment.newInstance(buildStandbyTimerOptions(selectedSeconds));
        standbyTimerDialog.show(getSupportFragmentManager(),TimerListDialogFragment.TAG+"-STANDBY");
    }

    /**
     * Builds one TimerItem per entry of timerOptionsSeconds, in order, and marks an item selected
     * only when it equals selectedSeconds exactly. For example, 600 marks the third item, while a
     * stored 120 marks none.
     */
    private List<TimerItem> buildChargingTimerOptions(long selectedSeconds){
        ArrayList<TimerItem> result=new ArrayList<>();
        long[] options=timerOptionsSeconds;
        int count=options.length;
        for(int i=0;i<count;++i){
            long seconds=options[i];
            // Each lambda captures its own seconds value, so choosing an item reports that item's
            // duration.
            result.add(new TimerItem(seconds,()->AudreyAdvancedActivity.this.onChargingTimerSelected(seconds),selectedSeconds==seconds));
        }
        return result;
    }

    /**
     * Does nothing if no charging dialog has been shown in this activity instance. Otherwise it
     * closes the dialog, logs, and sets timer 0 to the chosen duration.
     */
    private void onChargingTimerSelected(long timerInSeconds){
        if(chargingTimerDialog!=null){
            chargingTimerDialog.dismiss();
            trackEventWithParam("click_set_charging_timer","timer_in_seconds",String.valueOf(timerInSeconds));
            viewModel.setTimerDuration(0,timerInSeconds);
        }
    }

    /**
     * Same as buildChargingTimerOptions, except the items call onStandbyTimerSelected.
     */
    private List<TimerItem> buildStandbyTimerOptions(long selectedSeconds) {
        ArrayList<TimerItem> result = new ArrayList<>();
        long[] options = timerOptionsSeconds;
        int count = options.length;

        for(int i = 0; i < count; ++i) {
            long seconds = options[i];
            result.add(new TimerItem(seconds, () -> {
                this.onStandbyTimerSelected(seconds);
            }, selectedSeconds == seconds));
        }

        return result;
    }

    /**
     * Standby counterpart: dismisses the standby dialog, logs, and sets the duration of timer 1.
     */
    private void onStandbyTimerSelected(long timerInSeconds){
        if(standbyTimerDialog!=null){
            standbyTimerDialog.dismiss();
            trackEventWithParam("click_set_stand_by_timer","timer_in_seconds",String.valueOf(timerInSeconds));
            viewModel.setTimerDuration(1,timerInSeconds);
        }
    }
}
