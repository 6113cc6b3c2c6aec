/*
 * Holds one device's stored settings as plain public fields, with no behaviour beyond toString,
 * which prints every field.
 */
package com.daltanor.chromaconfigurator.db.model;

public class Device {
    /**
     * NO_ID (-1) and DEFAULT_ID (0) are boxed Long constants; Effect.deviceId starts at NO_ID,
     * while a new Device's deviceId starts at DEFAULT_ID.
     */
    public static final Long NO_ID = -1L;
    public static final Long DEFAULT_ID = 0L;

    /**
     * Unboxed from DEFAULT_ID, so a new Device starts with id 0.
     */
    public long deviceId = DEFAULT_ID;

    public String deviceName;

    public long createdAt;

    public long updatedAt;

    public int deviceType;

    public String deviceModel;

    public int batteryMode;

    public String macAddress;

    public boolean statusLightsEnabled;

    /**
     * Each timeout keeps its seconds count in a field apart from its enabled flag, so switching a
     * timeout off leaves the count unchanged.
     */
    public long standbyTimeoutSeconds;

    public boolean standbyTimeoutEnabled;

    public long chargingTimeoutSeconds;

    public boolean chargingTimeoutEnabled;

    public long chargedTimeoutSeconds;

    public boolean chargedTimeoutEnabled;

    @Override
    public String toString() {
        return "Device{" +
                "deviceId=" + deviceId +
                ", deviceName='" + deviceName + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", deviceType=" + deviceType +
                ", deviceModel='" + deviceModel + '\'' +
                ", batteryMode=" + batteryMode +
                ", macAddress='" + macAddress + '\'' +
                ", statusLightsEnabled=" + statusLightsEnabled +
                ", standbyTimeoutSeconds=" + standbyTimeoutSeconds +
                ", standbyTimeoutEnabled=" + standbyTimeoutEnabled +
                ", chargingTimeoutSeconds=" + chargingTimeoutSeconds +
                ", chargingTimeoutEnabled=" + chargingTimeoutEnabled +
                ", chargedTimeoutSeconds=" + chargedTimeoutSeconds +
                ", chargedTimeoutEnabled=" + chargedTimeoutEnabled +
                '}';
    }
}
