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

import io.reactivex.b_2;
import io.reactivex.d.f;
import io.reactivex.d.h;
import io.reactivex.i_2;
import io.reactivex.j.a_2;
import io.reactivex.m;
import io.reactivex.u;
import io.reactivex.y;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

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
    public i_2<Map<Long, Device>> getDeviceMap() {
        return dao.getDevices()
                .a(DeviceRepositoryImpl::extractDeviceIds)
                .b(DeviceRepositoryImpl::toDeviceMap)
                .b(a_2.b());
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
    public <D extends ChromaDevice, F extends DeviceLoader<D>> i_2<D> loadDevice(long deviceId, F factory, Context context) {
        // Checked before any stream is built, so the caller gets the exception at call time rather
        // than as a stream error.
        if (deviceId == Device.NO_ID) {
            throw new IllegalArgumentException("Invalid device id");
        }

        // The subject is the only output. Device instances are pushed into it, and it is completed
        // when the row is absent or when ensure completes.
        io.reactivex.k.a_2<D> subject = io.reactivex.k.a_2.g();

        // fetchDevice may complete the subject itself, so the subject can end before any device is
        // emitted.
        m<Device> getDevice = m.a(fetchDevice(deviceId, subject));

        m<List<Effect>> getDeviceSettings = m.a(fetchDeviceSettings(deviceId));

        b_2 ensure = ensureDeviceExists(deviceId);

        // Builds one instance from the fetched device and effects, then attachDeviceData keeps
        // updating that same instance.
        i_2<D> deviceObservable = getDevice.a(getDeviceSettings, createDeviceInstance(factory, context))
                .b(attachDeviceData(deviceId));

        io.reactivex.b.b deviceBag = new io.reactivex.b.b();

        // Attached once per loadDevice call, before any subscriber arrives; destroyDevice acts
        // only on Dismissable devices.
        subject.e().a(DeviceRepositoryImpl::destroyDevice).b();

        // Device streams start only when a subscriber arrives. Their subscriptions go into
        // deviceBag, which is released through deviceBag::j_, the same call
        // SchedulerTransformers.dispose makes.
        return subject
                    .b((io.reactivex.b.c disposable) -> {
                        subscribeDeviceStreams(deviceBag, deviceObservable, subject, ensure, disposable);
                    })
                    .a(deviceBag::j_)
                    .a(io.reactivex.a_2.LATEST)
                    .b(a_2.b());
    }

    /**
     * Creates Callable that loads the device from the dao. Completes the provided subject if the
     * device is not in the database.
     */
    private <D extends ChromaDevice> Callable<Device> fetchDevice(long deviceId, io.reactivex.k.a_2<D> subject) {
        // When the row is absent, the subject is completed before null is returned.
        return () -> {
            Device device;

            device = dao.getDevice(deviceId);

            if (device == null) {
                a.a.a_2.c("Device(%d) not in database", deviceId);
                subject.g_();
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
    private <D extends ChromaDevice, F extends DeviceLoader<D>> io.reactivex.d.b<Device, List<Effect>, D> createDeviceInstance(F factory, Context context) {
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
    private <D extends ChromaDevice> f<D, org.a.a_2<D>> attachDeviceData(long deviceId) {
        // The same deviceInstance is mutated and re-emitted on every device or effect change, so
        // downstream always sees one object.
        return (deviceInstance) -> dao.observeDevice(deviceId).b(applyEntity(deviceInstance))
                        .a(dao.observeEffects(deviceId).b(applySettings(deviceInstance)));
    }

    /**
     * Applies the db device to the ChromaDevice instance
     */
    private static <D extends ChromaDevice> f<Device, D> applyEntity(D device) {
        return (db) -> {
            device.setDbDevice(db);
            return device;
        };
    }

    /**
     * applies the list of effects to the ChromaDevice instance
     */
    private static <D extends ChromaDevice> f<List<Effect>, D> applySettings(D device) {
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
            a.a.a_2.a("Device being destroyed (removed from db)");
            ((Dismissable) device).dismiss();
        }
    }

    /**
     * Subscribes the device stream and the ensure completable to the subject.
     * The bag holds both subscriptions.
     */
    private static <D extends ChromaDevice> void subscribeDeviceStreams(io.reactivex.b.b deviceBag,
                                                                       i_2<D> deviceObservable, io.reactivex.k.a_2<D> subject, b_2 ensure, io.reactivex.b.c disposable) throws Exception {
        // Both subscriptions share deviceBag, so releasing the bag stops the device updates and
        // the existence check together.
        deviceBag.a(
                deviceObservable
                        .a(subject::b_, subject::a)
        );

        deviceBag.a(
                ensure.a(
                        subject::g_,
                        subject::a
                )
        );
    }

    @Override
    public b_2 ensureDeviceExists(long deviceId) {
        // Passes only while deviceId is absent from the map. loadDevice completes its subject when
        // this completable completes.
        return getDeviceMap()
                .b(isMissing(deviceId))
                .d();
    }

    /**
     * Creates a predicate that is true when the provided id is missing from the map of devices.
     */
    private static h<Map<Long, Device>> isMissing(long deviceId) {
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
    public u<Device> getDeviceByType(int deviceType) {
        // Returns the first stored device of this type and creates and persists a default one only
        // when none exist.
        return getDeviceList(deviceType)
                .a((List<Device> deviceList) -> selectOrCreateDevice(deviceType, deviceList))
                .b(a_2.b());
    }

    private y selectOrCreateDevice(int deviceType, List<Device> deviceList) {
        if (!deviceList.isEmpty()) {
            // Which device counts as first depends on the row order the dao returns.
            return u.a(() -> firstEntity(deviceList));
        } else {
            return createDefaultDevice(deviceType);
        }
    }

    private static Device firstEntity(List<Device> entities) {
        return entities.get(0);
    }

    public u<List<Device>> getDeviceList(int deviceType) {
        return u.a(() -> queryDeviceEntities(deviceType))
                .b(a_2.b());
    }

    private List<Device> queryDeviceEntities(int deviceType) {
        return dao.getDevicesByType(deviceType);
    }

    // Creates the default device entity.
    private u<Device> createDefaultDevice(int deviceType) {
        return u.a(() -> buildDefaultDevice(deviceType))
                .b(a_2.b());
    }

    private Device buildDefaultDevice(int deviceType) {
        // An unsupported type throws IllegalArgumentException inside the stream's callable rather
        // than yielding null.
        DeviceLoader<? extends ChromaDevice> factory = DeviceLoader.fromDeviceType(deviceType);
        if (factory == null) {
            throw new IllegalArgumentException("No valid factory for device type: " + deviceType);
        }
        Pair<Device, List<Effect>> defaultConfig = factory.loadDeviceAndEffects();
        // The caller gets the device addChromaDevice returns, not defaultConfig.first.
        Device savedDevice = dao.addChromaDevice(defaultConfig.first, defaultConfig.second);
        return savedDevice;
    }

    @Override
    public u<Device> addDeviceByName(String deviceName) {
        // logDeviceName always yields 1, which becomes the deviceType for createDefaultDevice.
        // Every added device therefore gets the type 1 defaults, whatever its name.
        return u
                .a(() -> logDeviceName(deviceName))
                .a(this::createDefaultDevice);
    }

    private static Integer logDeviceName(String deviceName) {
        a.a.a_2.a("Adding new device: %s", deviceName);
        // The match ignores case; an unmatched name is only warned about, and the device is still
        // added.
        if (!deviceName.toLowerCase().contains("razer")) {
            a.a.a_2.d("Unknown device: %s", deviceName);
        }
        return 1;
    }


    private void deleteDeviceEntity(long deviceId) {
        dao.removeDevice(deviceId);
    }

    @Override
    public b_2 deleteDevice(long deviceId) {
        return b_2
                .a(() -> deleteDeviceEntity(deviceId))
                .b(a_2.b());
    }

    private void saveDeviceSetting2(Effect deviceSetting) {
        dao.updateEffect(deviceSetting);
    }

    @Override
    public b_2 saveDeviceSetting(Effect deviceSetting) {
        return b_2.a(() -> saveDeviceSetting2(deviceSetting))
                .b(a_2.b());
    }

    private void saveDevice2(Device device) {
        dao.updateDevice(device);
    }

    @Override
    public b_2 saveDevice(Device device) {
        return b_2.a(() -> saveDevice2(device))
                .b(a_2.b());
    }

    private void resetDeviceFromFactory(int deviceType, long deviceId) {
        DeviceLoader<? extends ChromaDevice> factory = DeviceLoader.fromDeviceType(deviceType);
        if (factory == null) {
            a.a.a_2.c("No valid factory to reset from");
            return;
        }
        Pair<Device, List<Effect>> defaultConfig = factory.loadDeviceAndEffects();

        // A missing loader or a missing row ends the reset with only a log line, and no stored
        // rows change.
        Device device = dao.getDevice(deviceId);
        if (device == null) {
            a.a.a_2.e("no way jose");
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
    public b_2 resetDevice(long deviceId, int deviceType) {
        return b_2.a(() -> resetDeviceFromFactory(deviceType, deviceId)).b(a_2.b());
    }
}
