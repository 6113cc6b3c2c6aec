/*
 * Collects the GATT service and characteristic UUIDs used for an Audrey device, plus one
 * eight-byte command array.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import java.util.UUID;

public class AudreyBleConstants {
    /**
     * The first three UUIDs use the standard Bluetooth base form. The three Chroma UUIDs share
     * their own base and differ only in the first group.
     */
    public static final UUID deviceInfoServiceUuid=UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerNameUuid=UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID pnpIdUuid=UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    public static final UUID chromaWriteCharacteristicUuid=UUID.fromString("52401524-f97c-7f90-0e7f-6c6f4e36db1c");
    public static final UUID chromaNotifyCharacteristicUuid=UUID.fromString("52401525-f97c-7f90-0e7f-6c6f4e36db1c");
    public static final UUID chromaServiceUuid=UUID.fromString("52401523-f97c-7f90-0e7f-6c6f4e36db1c");
    public static final byte[] initCommandBytes=new byte[]{68,0,0,0,0,6,0,0};
}
