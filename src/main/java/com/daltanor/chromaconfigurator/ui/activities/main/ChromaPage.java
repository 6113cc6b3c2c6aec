/*
 * Describes one page of the main pager: either a device page built from a Device or the single
 * shared add-device page. Its stable id is what the pager adapter matches on to keep a page's
 * fragment across list updates, and its type picks both the fragment and the indicator view.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import com.daltanor.chromaconfigurator.db.model.Device;

import java.util.Objects;

class ChromaPage {

    private final Type type;
    private final int scope;
    private final long stableId;
    private final Device device;

    /**
     * One shared add-device page with no device and a fixed stable id, so every list built with it
     * matches the same page.
     */
    private static final ChromaPage ADD_DEVICE_PAGE = new ChromaPage(Type.ADD_DEVICE, Integer.MIN_VALUE, 23456, null);

    public static ChromaPage addDevicePage() {
        return ADD_DEVICE_PAGE;
    }

    /**
     * Creates new device page with scope dependent on device type
     */
    public static ChromaPage forDevice(Device device) {
        // -1 is also what getDeviceType returns when there is no device, so such devices are
        // refused here.
        if (device.deviceType == -1) {
            throw new IllegalArgumentException("Device of UNKNOWN type");
        }

        int scope = scopeFor(device.deviceType);

        // The device id doubles as the stable id.
        return new ChromaPage(
                Type.DEVICE,
                scope,
                device.deviceId,
                device
        );
    }

    private ChromaPage(Type type, int scope, long stableId, Device device) {
        this.type = type;
        this.scope = scope;
        this.stableId = stableId;
        this.device = device;
    }

    Type getType() {
        return type;
    }

    int getScope() {
        return scope;
    }

    long getStableId() {
        return stableId;
    }

    public long getDeviceId() {
        return device != null ? device.deviceId : -1;
    }

    public int getDeviceType() {
        return device != null ? device.deviceType : -1;
    }

    @Override
    public String toString() {
        String result = type.toString();

        if (type == Type.DEVICE) {
            // Pages built through forDevice always have a device, so requireNonNull holds for
            // DEVICE pages.
            result += ":device=" + Objects.requireNonNull(device).toString();
        }

        return result;
    }

    /**
     * Device type 0 gets Integer.MAX_VALUE; every other type gets 0.
     */
    private static int scopeFor(int deviceType) {
        switch (deviceType) {
            case 0:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }

    public enum Type {
        DEVICE,
        ADD_DEVICE
    }
}
