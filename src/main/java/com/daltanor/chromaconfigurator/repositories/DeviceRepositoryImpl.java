package com.daltanor.chromaconfigurator.repositories;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Pair;

import com.daltanor.chromaconfigurator.common.Dismissable;
import com.daltanor.chromaconfigurator.db.ChromaRepository;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.reactivestreams.Publisher;

import timber.log.Timber;

/**
 * Every dao call sits inside a lambda handed to a stream, so no method here touches the database
 * before it returns.
 */
public class DeviceRepositoryImpl implements DeviceRepository {
    private ChromaRepository dao;

    public DeviceRepositoryImpl(ChromaRepository dao) {
        this.dao = dao;
    }

    /**
     * Get map of all saved devices
     *
     * Will be run on a bg thread
     */
    @Override
    public Flowable<Map<Long, Device>> getDeviceMap() {
        return dao.getDevices()
                .distinctUntilChanged(DeviceRepositoryImpl::extractDeviceIds)
                .map(DeviceRepositoryImpl::toDeviceMap)
                .subscribeOn(Schedulers.io());
    }

    /**
     * One id per device, in the same order as the input list.
     */
    private static List<Long> extractDeviceIds(List<Device> devices) throws Exception {
        List<Long> deviceIds = new ArrayList<>(devices.size());
        for (Device device : devices) {
            deviceIds.add(device.deviceId);
        }
        return deviceIds;
    }

    /**
     * Keyed by deviceId; if two entries share an id, the later one replaces the earlier. An empty
     * list gives an empty map.
     */
    private static Map<Long, Device> toDeviceMap(List<Device> devices) throws Exception {
        Map<Long, Device> deviceMap = new ArrayMap<>(devices.size());
        for (Device device : devices) {
            deviceMap.put(device.deviceId, device);
        }
        return deviceMap;
    }

    /**
     * Load device for provided id
     * Will be run on a bg thread
     */
    @Override
    public <D extends ChromaDevice, F extends DeviceLoader<D>> Flowable<D> loadDevice(long deviceId, F factory, Context context) {
        // Checked before any stream is built, so the caller gets the exception at call time rather
        // than as a stream error.
        if (deviceId == Device.NO_ID) {
            throw new IllegalArgumentException("Invalid device id");
        }

        // The subject is the only output. Device instances are pushed into it, and it is completed
        // when the row is absent or when deviceRemoved completes.
        BehaviorSubject<D> subject = BehaviorSubject.create();

        // fetchDevice may complete the subject itself, so the subject can end before any device is
        // emitted.
        Maybe<Device> getDevice = Maybe.fromCallable(fetchDevice(deviceId, subject));

        Maybe<List<Effect>> getDeviceSettings = Maybe.fromCallable(fetchDeviceSettings(deviceId));

        Completable deviceRemoved = awaitDeviceRemoved(deviceId);

        // Builds one instance from the fetched device and effects, then attachDeviceData keeps
        // updating that same instance.
        Flowable<D> deviceObservable = getDevice.zipWith(getDeviceSettings, createDeviceInstance(factory, context))
                .flatMapPublisher(attachDeviceData(deviceId));

        CompositeDisposable deviceBag = new CompositeDisposable();

        // Attached once per loadDevice call, before any subscriber arrives; destroyDevice acts
        // only on Dismissable devices.
        subject.lastElement().doOnSuccess(DeviceRepositoryImpl::destroyDevice).subscribe();

        // Device streams start only when a subscriber arrives. Their subscriptions go into
        // deviceBag, which is released through deviceBag::dispose, the same call
        // SchedulerTransformers.dispose makes.
        return subject
                    .doOnSubscribe((Disposable disposable) -> {
                        subscribeDeviceStreams(deviceBag, deviceObservable, subject, deviceRemoved, disposable);
                    })
                    .doOnDispose(deviceBag::dispose)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .subscribeOn(Schedulers.io());
    }

    /**
     * Creates Callable that loads the device from the dao. Completes the provided subject if the
     * device is not in the database.
     */
    private <D extends ChromaDevice> Callable<Device> fetchDevice(long deviceId, BehaviorSubject<D> subject) {
        // When the row is absent, the subject is completed before null is returned.
        return () -> {
            Device device = dao.getDevice(deviceId);

            if (device == null) {
                Timber.i("Device(%d) not in database", deviceId);
                subject.onComplete();
            }

            return device;
        };
    }

    /**
     * Creates Callable to call getEffects on dao.
     */
    private Callable<List<Effect>> fetchDeviceSettings(long deviceId) {
        return () -> dao.getEffects(deviceId);
    }

    /**
     * Creates Bifunction when the device and effects both return. Bifunction will persist any
     * missing effects and create a ChromaDevice instance with the loaded device, effects,
     * and provided context.
     */
    private <D extends ChromaDevice, F extends DeviceLoader<D>> BiFunction<Device, List<Effect>, D> createDeviceInstance(F factory, Context context) {
        return (device, effect) -> {
            // order important, firstDbEffects update between persist and loadDevice
            persistDeviceSettings(factory, device, effect);

            // effect now holds the inserted missing effects and no duplicate or -1 scopes, because
            // persistDeviceSettings edits this same list in place.
            return factory.loadDevice(device, effect, context);
        };
    }

    /**
     * Creates a function that applies the db device and effect flowables to the ChromaDevice instance
     */
    private <D extends ChromaDevice> Function<D, Publisher<D>> attachDeviceData(long deviceId) {
        // The same deviceInstance is mutated and re-emitted on every device or effect change, so
        // downstream always sees one object.
        return (deviceInstance) -> dao.observeDevice(deviceId).map(applyEntity(deviceInstance))
                        .mergeWith(dao.observeEffects(deviceId).map(applySettings(deviceInstance)));
    }

    /**
     * Applies the db device to the ChromaDevice instance
     */
    private static <D extends ChromaDevice> Function<Device, D> applyEntity(D device) {
        return (db) -> {
            device.setDbDevice(db);
            return device;
        };
    }

    /**
     * applies the list of effects to the ChromaDevice instance
     */
    private static <D extends ChromaDevice> Function<List<Effect>, D> applySettings(D device) {
        return (settings) -> {
            // Every emission reapplies the full effect list, not only the rows that changed.
            for (Effect setting : settings) {
                device.updateEffect(setting);
            }
            return device;
        };
    }

    private static <D extends ChromaDevice> void destroyDevice(D device) throws Exception {
        // Devices that are not Dismissable are left untouched.
        if (device instanceof Dismissable) {
            Timber.v("Device being destroyed (removed from db)");
            ((Dismissable) device).dismiss();
        }
    }

    /**
     * Subscribes the device stream and the deviceRemoved completable to the subject.
     * The bag holds both subscriptions.
     */
    private static <D extends ChromaDevice> void subscribeDeviceStreams(CompositeDisposable deviceBag,
                                                                       Flowable<D> deviceObservable, BehaviorSubject<D> subject, Completable deviceRemoved, Disposable disposable) throws Exception {
        // Both subscriptions share deviceBag, so releasing the bag stops the device updates and
        // the existence check together.
        deviceBag.add(
                deviceObservable
                        .subscribe(subject::onNext, subject::onError)
        );

        deviceBag.add(
                deviceRemoved.subscribe(
                        subject::onComplete,
                        subject::onError
                )
        );
    }

    @Override
    public Completable awaitDeviceRemoved(long deviceId) {
        // Passes only while deviceId is absent from the map. loadDevice completes its subject when
        // this completable completes.
        return getDeviceMap()
                .takeUntil(isMissing(deviceId))
                .ignoreElements();
    }

    /**
     * Creates a predicate that is true when the provided id is missing from the map of devices.
     */
    private static Predicate<Map<Long, Device>> isMissing(long deviceId) {
        return deviceMap ->
                !deviceMap.containsKey(deviceId);
    }

    /**
     * Persists the effects the factory reports as missing, then removes effects with a duplicate
     * or invalid scope.
     *
     * @param factory   Device settings provider
     * @param device    Provided device
     * @param firstDbEffects The missing effects are added to this list and the removed ones taken out of it.
     */
    private List<Effect> persistDeviceSettings(DeviceLoader<? extends ChromaDevice> factory,
                                               Device device,
                                               List<Effect> firstDbEffects) {
        // Missing effects are inserted before the duplicate scan. A new effect whose scope already
        // exists is therefore inserted and then removed again.
        List<Effect> missingSettings = factory.createMissingEffects(device, firstDbEffects);

        for (Effect setting : missingSettings) {
            dao.insertEffect(setting);
            firstDbEffects.add(setting);
        }

        Set<Integer> scopes = new HashSet<Integer>();
        Iterator<Effect> it = firstDbEffects.iterator();
        while (it.hasNext()) {
            Effect setting = it.next();
            // The first effect seen for a scope is kept; later ones and any with scope -1 are
            // removed from both the list and the database. Example: scopes [2, 5, 2, -1] keep only
            // the first 2 and the 5.
            if (scopes.contains(setting.scope) || setting.scope == -1) {
                it.remove();
                dao.removeEffect(setting.id);
            } else {
                scopes.add(setting.scope);
            }
        }

        return firstDbEffects;
    }

    @Override
    public Single<Device> getDeviceByType(int deviceType) {
        // Returns the first stored device of this type and creates and persists a default one only
        // when none exist.
        return getDeviceList(deviceType)
                .flatMap((List<Device> deviceList) -> selectOrCreateDevice(deviceType, deviceList))
                .subscribeOn(Schedulers.io());
    }

    private SingleSource<Device> selectOrCreateDevice(int deviceType, List<Device> deviceList) {
        if (!deviceList.isEmpty()) {
            // Which device counts as first depends on the row order the dao returns.
            return Single.fromCallable(() -> firstEntity(deviceList));
        } else {
            return createDefaultDevice(deviceType);
        }
    }

    private static Device firstEntity(List<Device> entities) {
        return entities.get(0);
    }

    public Single<List<Device>> getDeviceList(int deviceType) {
        return Single.fromCallable(() -> queryDeviceEntities(deviceType))
                .subscribeOn(Schedulers.io());
    }

    private List<Device> queryDeviceEntities(int deviceType) {
        return dao.getDevicesByType(deviceType);
    }

    // Creates the default device entity.
    private Single<Device> createDefaultDevice(int deviceType) {
        return Single.fromCallable(() -> buildDefaultDevice(deviceType))
                .subscribeOn(Schedulers.io());
    }

    private Device buildDefaultDevice(int deviceType) throws SQLException {
        // An unsupported type throws IllegalArgumentException inside the stream's callable rather
        // than yielding null.
        DeviceLoader<? extends ChromaDevice> factory = DeviceLoader.fromDeviceType(deviceType);
        if (factory == null) {
            throw new IllegalArgumentException("No valid factory for device type: " + deviceType);
        }
        Pair<Device, List<Effect>> defaultConfig = factory.loadDeviceAndEffects();
        // The caller gets the device addChromaDevice returns, not defaultConfig.first.
        return dao.addChromaDevice(defaultConfig.first, defaultConfig.second);
    }

    @Override
    public Single<Device> addDeviceByName(String deviceName) {
        // logDeviceName always yields 1, which becomes the deviceType for createDefaultDevice.
        // Every added device therefore gets the type 1 defaults, whatever its name.
        return Single
                .fromCallable(() -> logDeviceName(deviceName))
                .flatMap(this::createDefaultDevice);
    }

    private static Integer logDeviceName(String deviceName) {
        Timber.v("Adding new device: %s", deviceName);
        // The match ignores case; an unmatched name is only warned about, and the device is still
        // added.
        if (!deviceName.toLowerCase().contains("razer")) {
            Timber.w("Unknown device: %s", deviceName);
        }
        return 1;
    }


    private void deleteDeviceEntity(long deviceId) {
        dao.removeDevice(deviceId);
    }

    @Override
    public Completable deleteDevice(long deviceId) {
        return Completable
                .fromAction(() -> deleteDeviceEntity(deviceId))
                .subscribeOn(Schedulers.io());
    }

    private void storeDeviceSetting(Effect deviceSetting) {
        dao.updateEffect(deviceSetting);
    }

    @Override
    public Completable saveDeviceSetting(Effect deviceSetting) {
        return Completable.fromAction(() -> storeDeviceSetting(deviceSetting))
                .subscribeOn(Schedulers.io());
    }

    private void storeDevice(Device device) {
        dao.updateDevice(device);
    }

    @Override
    public Completable saveDevice(Device device) {
        return Completable.fromAction(() -> storeDevice(device))
                .subscribeOn(Schedulers.io());
    }

    private void resetDeviceFromFactory(int deviceType, long deviceId) {
        DeviceLoader<? extends ChromaDevice> factory = DeviceLoader.fromDeviceType(deviceType);
        if (factory == null) {
            Timber.i("No valid factory to reset from");
            return;
        }
        Pair<Device, List<Effect>> defaultConfig = factory.loadDeviceAndEffects();

        // A missing loader or a missing row ends the reset with only a log line, and no stored
        // rows change.
        Device device = dao.getDevice(deviceId);
        if (device == null) {
            Timber.e("no way jose");
            return;
        }
        // The defaults take over the stored id and macAddress, so the update overwrites the
        // existing row and keeps its MAC address.
        defaultConfig.first.deviceId = deviceId;
        defaultConfig.first.macAddress = device.macAddress;

        List<Effect> modifiedEffects = dao.getEffects(deviceId);
        // Stored effects are indexed by scope; with duplicate scopes, the last one in dao order
        // wins.
        Map<Integer, Effect> effectBank = new ArrayMap<>();
        for (Effect effect : modifiedEffects) {
            effectBank.put(effect.scope, effect);
        }


        // Each default effect reuses the id of the stored effect with the same scope, so the reset
        // overwrites rows instead of adding new ones.
        for (Effect effect : defaultConfig.second) {
            effect.id = effectBank.get(effect.scope).id;
            effect.deviceId = deviceId;
        }

        dao.updateDeviceEffectPair(defaultConfig);
    }

    @Override
    public Completable resetDevice(long deviceId, int deviceType) {
        return Completable.fromAction(() -> resetDeviceFromFactory(deviceType, deviceId)).subscribeOn(Schedulers.io());
    }
}
