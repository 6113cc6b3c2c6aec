/*
 * Builds the app's shared components when the process starts and exposes them through getters.
 * Three static broadcast receivers filter intents by action and pass matches to ThsIntentService.
 * onCreate first checks whether it is running in the analyzer process and stops there if so.
 * Otherwise it sets up analytics and logging, then runs initComponents, which creates storage,
 * repositories and Bluetooth before initDevice. initDevice relies on deviceRepository and
 * preferences already being set, and it can leave devicePresenter and controller null. The
 * battery-info flag is read lazily through a Single and written on the io scheduler.
 */
package com.daltanor.chromaconfigurator;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothController;
import com.daltanor.chromaconfigurator.monitoring.AnalyticsInitializer;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.settings.GsonSerializer;
import com.daltanor.chromaconfigurator.settings.SharedPreferencesStore;
import com.daltanor.chromaconfigurator.ths.LightingEventHandler;
import com.daltanor.chromaconfigurator.ths.ThsEffectController;
import com.daltanor.chromaconfigurator.db.ChromaRepository;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;
import com.daltanor.chromaconfigurator.config.Settings;
import com.daltanor.chromaconfigurator.config.SettingsStore;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;
import com.daltanor.chromaconfigurator.util.CrashReporter;
import com.daltanor.chromaconfigurator.util.CrashlyticsTree;
import com.daltanor.chromaconfigurator.util.EffectResources;
import com.daltanor.chromaconfigurator.util.DeviceSupport;
import com.daltanor.chromaconfigurator.util.Toaster;
import com.daltanor.chromaconfigurator.repositories.CrashReportRepository;
import com.daltanor.chromaconfigurator.repositories.CrashReportRepositoryImpl;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.repositories.DeviceRepositoryImpl;
import com.daltanor.chromaconfigurator.services.NotificationEffectService;
import com.daltanor.chromaconfigurator.services.ThsIntentService;
import com.daltanor.chromaconfigurator.services.ThsService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class ChromaApplication extends Application {
  private DeviceRepository deviceRepository;
  
  /**
   * Backed by its own "DEV_SETTINGS_PREFERENCES" store, kept apart from the store behind
   * preferences.
   */
  private CrashReportRepository settingsRepository;
  
  /**
   * Assigned only when initDevice runs to its end, so getController returns null on unsupported
   * devices or when no loader exists.
   */
  private LightingEventHandler controller;
  
  private Settings preferences;
  
  private ChromaRepository database;
  
  private ThsEffectController thsEffectController;
  
  private BluetoothController bluetoothService;
  
  /**
   * Null when initDevice returns at its first two checks; it is set even when the later loader
   * check fails.
   */
  private DeviceEffectController<? extends ChromaDevice> devicePresenter;
  
  /**
   * Forwards only the exact custom action, as the whole intent. Any other action, or a missing
   * one, is ignored.
   */
  public static class CustomThsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null)
        return; 
      switch (action) {
        default:
          return;
        case "com.daltanor.intent.ACTION_CUSTOM_THS":
          break;
      } 
      ThsIntentService.enqueueEffect(context, intent);
    }
  }
  
  /**
   * Passes the whole intent on only for the camera-open and camera-close actions; a missing or
   * other action returns without work.
   */
  public static class RazerCameraReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null)
        return; 
      switch (action) {
        default:
          return;
        case "com.daltanor.intent.ACTION_CAMERA_OPEN":
        case "com.daltanor.intent.ACTION_CAMERA_CLOSE":
          break;
      } 
      ThsIntentService.enqueueIntent(context, intent);
    }
  }
  
  /**
   * Maps the two setup actions to separate started and finished calls; unlike the other receivers,
   * it does not forward the intent itself.
   */
  public static class SuwReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null)
        return; 
      switch (action) {
        case "com.daltanor.intent.ACTION_OOBE_START":
          ThsIntentService.enqueueSetupStarted(context);
          break;
        case "com.daltanor.intent.ACTION_OOBE_STOP":
          ThsIntentService.enqueueSetupFinished(context);
          break;
        default:
          break;
      } 
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // When this is the analyzer process, no components are built, and every getter returns null.
    if (AnalyticsInitializer.isInAnalyzerProcess(this))
      return; 
    AnalyticsInitializer.initialize(this);
    AnalyticsInitializer.registerFragmentCallbacks(this);
    Toaster.init(this);
    // Logging is planted before initComponents so the Timber messages written in initDevice reach
    // a tree; Timber drops messages while no tree is planted.
    initLogging();
    initComponents();
    // Must follow initComponents, because settingsRepository is only assigned there.
    initSdk(this, this.settingsRepository);
    ThsService.startIfAllowed(this);
    NotificationEffectService.startNotificationService(this);
    AnalyticsTracker.initialize(this);
    AnalyticsTracker.registerScreenTracking(this);
  }
  
  private void initComponents() {
    this.bluetoothService = new BluetoothController();
    this.bluetoothService.register(this);
    // A single Gson serializer is shared by both preference stores.
    GsonSerializer gsonSerializer = new GsonSerializer((new GsonBuilder()).create());
    SharedPreferencesStore sharedPreferencesStore = new SharedPreferencesStore(this, gsonSerializer);
    this.settingsRepository = new CrashReportRepositoryImpl(new SharedPreferencesStore(this, gsonSerializer, "DEV_SETTINGS_PREFERENCES"));
    this.database = new ChromaRepository();
    // The database is initialised before DeviceRepositoryImpl wraps it.
    this.database.init(this);
    this.preferences = new SettingsStore(sharedPreferencesStore);
    this.thsEffectController = new ThsEffectController(this);
    this.deviceRepository = new DeviceRepositoryImpl(this.database);
    // Runs last because it reads deviceRepository and preferences, both assigned above.
    initDevice();
  }
  
  private void initDevice() {
    if (!DeviceSupport.isSupported()) {
      Timber.d("Self device not available");
      return;
    } 
    int deviceType = EffectResources.getSelfDeviceType();
    // -1 from getSelfDeviceType marks an unknown type; devicePresenter and controller stay null.
    if (deviceType == -1) {
      Timber.w("Self device is chroma but is UNKNOWN device type");
      return;
    } 
    // blockingGet waits on the calling thread, here the main thread during onCreate, until the
    // Single emits; an error from the Single is rethrown here and propagates out of onCreate.
    Device device = this.deviceRepository.getDeviceByType(deviceType).blockingGet();
    // Created before the loader check, so with no loader the presenter exists but observes nothing
    // and controller stays null.
    this.devicePresenter = new DeviceEffectController<>(this.deviceRepository);
    DeviceLoader deviceLoader = DeviceLoader.fromDeviceType(deviceType);
    if (deviceLoader == null) {
      Timber.e("No device factory for self device");
      return;
    } 
    this.devicePresenter.observeDevice(getApplicationContext(), deviceLoader, device.deviceId);
    // Needs both preferences and the presenter, which is why it comes after observeDevice.
    this.controller = new LightingEventHandler(this.preferences, this.devicePresenter);
  }
  
  private static void initLogging() {
    Timber.plant(new CrashlyticsTree());
  }
  
  private static void initSdk(Application application, CrashReportRepository settingsRepository) {
    CrashReporter.init(application);
    com.a.a.a.b.a(new String[] { "com.daltanor.chromaconfigurator" });
  }
  
  public ThsEffectController getThsEffectController() {
    return this.thsEffectController;
  }
  
  public DeviceRepository getDeviceRepository() {
    return this.deviceRepository;
  }
  
  public CrashReportRepository getSettingsRepository() {
    return this.settingsRepository;
  }
  
  public LightingEventHandler getController() {
    return this.controller;
  }
  
  public Settings getPreferences() {
    return this.preferences;
  }
  
  public BluetoothController getBluetoothService() {
    return this.bluetoothService;
  }
  
  private Boolean readBatteryInfoDisplayed() throws Exception {
    return this.preferences.isBatteryInfoDisplayed();
  }
  
  public Single<Boolean> observeBatteryInfoDisplayed() {
    // fromCallable defers the read until subscription and repeats it for every subscriber; with no
    // scheduler set here, the read runs on the subscribing thread.
    return Single.fromCallable(() -> readBatteryInfoDisplayed());
  }
  
  private void markBatteryInfoDisplayed() throws Exception {
    this.preferences.setBatteryInfoDisplayed(true);
  }
  
  public void markBatteryInfoDisplayedAsync() {
    // The returned Disposable is not kept, so the write cannot be cancelled and callers are not
    // told when it completes.
    Completable.fromAction(() -> markBatteryInfoDisplayed()).subscribeOn(Schedulers.io()).subscribe();
  }
}
