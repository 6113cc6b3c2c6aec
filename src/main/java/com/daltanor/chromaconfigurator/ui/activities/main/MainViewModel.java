/*
 * Keeps the main pager's ordered page list in sync with the repository's device map. The list
 * starts empty and gets an add-device page on the first map emission. On each emission it then
 * drops device pages whose ids left the map and replaces or inserts one page per device. The same
 * list instance is mutated and reposted, so observers receive it through LiveData after each
 * change.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainViewModel extends AndroidViewModel {
    private CompositeDisposable disposables = new CompositeDisposable();

    private DeviceRepository repository;

    private MutableLiveData<List<ChromaPage>> devices = new MutableLiveData<>();

    private Consumer<Map<Long, Device>> devicesObserver = this::onDevicesChanged;

    public MainViewModel(final Application application) {
        super(application);

        repository = ((ChromaApplication) application).getDeviceRepository();
        loadDevices();
    }

    private void loadDevices() {
        // Starting with an empty list keeps every later getValue non-null for requireNonNull.
        devices.setValue(new ArrayList<>());
        disposables.add(
                repository.getDeviceMap()
                        .subscribe(devicesObserver)
        );
    }

    @Override
    protected void onCleared() {
        disposables.dispose();
        super.onCleared();
    }

    private void onDevicesChanged(Map<Long, Device> map) {
        boolean updated = false;
        List<ChromaPage> items = Objects.requireNonNull(devices.getValue());

        if (items.isEmpty()) {
            updated = true;
            addHeader();
        }

        // Removal runs before the map is applied, so pages of deleted devices vanish even when the
        // map is empty.
        updated |= items.removeIf(page -> isStaleDevice(map, page));

        // Any non-empty map makes this true, because applyItems reports a change for every page it
        // is given, so each emission with devices is reposted.
        updated |= updateDevices(map.values().toArray(new Device[0]));

        if (updated) {
            devices.postValue(devices.getValue());
        }
    }

    /**
     * Only DEVICE pages can be stale, so the add-device page always survives; a page is stale when
     * its stable id is not a key of the map.
     */
    private static boolean isStaleDevice(Map map, ChromaPage page) {
        return page.getType() == ChromaPage.Type.DEVICE && !map.containsKey(page.getStableId());
    }

    public void addHeader() {
        applyItems(ChromaPage.addDevicePage());
    }

    public boolean updateDevices(Device... items) {
        final ChromaPage[] pages = new ChromaPage[items.length];

        for (int i = 0; i < items.length; i++) {
            pages[i] = ChromaPage.forDevice(items[i]);
        }

        return applyItems(pages);
    }

    /**
     * A page whose stable id is already listed is replaced in place. A new page goes before the
     * first existing page whose scope is not greater than its own, so scopes [5, 3, 1] plus a new
     * 3 give [5, new 3, 3, 1]. A new 2 added to [5, 4] is appended.
     */
    private boolean applyItems(ChromaPage... newPages) {
        boolean dataChanged = false;
        List<ChromaPage> items = Objects.requireNonNull(devices.getValue());

        for (ChromaPage page : newPages) {
            final int storedPos = indexOfDevice(page.getStableId());
            if (storedPos != -1) {
                items.set(storedPos, page);
            } else  {
                if (!items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        ChromaPage other = items.get(i);
                        if (other.getScope() > page.getScope()) {
                            continue;
                        }

                        items.add(i, page);
                        break;
                    }
                    // True when every existing page had a greater scope and the loop inserted
                    // nothing.
                    if (indexOfDevice(page.getStableId()) == -1) {
                        items.add(page);
                    }
                } else {
                    items.add(page);
                }
            }
            dataChanged = true;
        }

        return dataChanged;
    }

    /**
     * Linear search by stable id, returning -1 when no page has it.
     */
    private int indexOfDevice(long stableId) {
        final List<ChromaPage> items = Objects.requireNonNull(devices.getValue());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getStableId() == stableId) { return i; }
        }
        return -1;
    }

    public void observeDevices(LifecycleOwner owner, Observer<List<ChromaPage>> observer) {
        devices.observe(owner, observer);
    }
}
