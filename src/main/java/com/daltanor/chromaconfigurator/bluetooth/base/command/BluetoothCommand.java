/*
 * Describes one Bluetooth GATT operation: a service and characteristic UUID, an optional payload,
 * a type code, a priority and two flags. Instances come only from the three factories, which fix
 * the type as 0 for a notification, 1 for a read and 2 for a write. No method here changes a
 * command after it is built. BY_PRIORITY lets a caller order queued commands by their priority
 * value.
 */
package com.daltanor.chromaconfigurator.bluetooth.base.command;

import java.util.Comparator;
import java.util.UUID;

public class BluetoothCommand
{
    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * Holds the caller's array reference, and getPayload returns that same array, so a change made
     * through either side is seen by the other. Null for notification commands.
     */
    private byte[] payload;

    private boolean notificationEnabled;
    private int type;
    /**
     * Read only by compareByPriority; there is no getter.
     */
    private int priority;
    private boolean responseRequired;

    /**
     * Sorts in ascending order: with priorities 1 and 5, the priority-1 command comes first. Equal
     * priorities compare as 0, which leaves their relative order to the caller's collection.
     */
    public static final Comparator<BluetoothCommand> BY_PRIORITY =
            ((BluetoothCommand cmd1, BluetoothCommand cmd2) -> compareByPriority(cmd1, cmd2));

    private static int compareByPriority(BluetoothCommand cmd1, BluetoothCommand cmd2) {
        // Integer.compare avoids the overflow a subtraction could hit: Integer.MIN_VALUE minus 1
        // wraps to a large positive number and would invert the order.
        return Integer.compare(cmd1.priority, cmd2.priority);
    }

    /**
     * Private, so only the factories decide which type code goes with which flags.
     */
    private BluetoothCommand(UUID serviceUuid,
                             UUID characteristicUuid,
                             byte[] payload,
                             boolean notificationEnabled,
                             int type,
                             int priority,
                             boolean responseRequired) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.payload = payload;
        this.notificationEnabled = notificationEnabled;
        this.type = type;
        this.priority = priority;
        this.responseRequired = responseRequired;
    }

    /**
     * Delegates with responseRequired set to false, the form that reads and notifications use.
     */
    private BluetoothCommand(UUID serviceUuid,
                             UUID characteristicUuid,
                             byte[] payload,
                             boolean notificationEnabled,
                             int type,
                             int priority) {
        this(serviceUuid, characteristicUuid, payload, notificationEnabled, type, priority, false);
    }

    /**
     * Type 2; notificationEnabled is always false and responseRequired is the caller's choice.
     */
    public static BluetoothCommand ofWrite(UUID serviceUuid,
                                             UUID characteristicUuid,
                                             byte[] payload,
                                             int priority,
                                             boolean responseRequired) {
        return new BluetoothCommand(serviceUuid, characteristicUuid, payload,
                                    false, 2,
                                    priority, responseRequired);
    }

    /**
     * Type 1; notificationEnabled and responseRequired are both always false.
     */
    public static BluetoothCommand ofRead(UUID serviceUuid,
                                             UUID characteristicUuid,
                                             byte[] payload,
                                             int priority) {
        return new BluetoothCommand(serviceUuid, characteristicUuid, payload,
                                    false, 1,
                                    priority);
    }

    /**
     * Type 0 with a null payload; the enabled flag is stored in notificationEnabled, so
     * isNotificationEnabled reports it.
     */
    public static BluetoothCommand ofNotification(UUID serviceUuid,
                                          UUID characteristicUuid,
                                          boolean enabled,
                                          int priority) {
        return new BluetoothCommand(serviceUuid, characteristicUuid, null, enabled,
                                    0,
                                    priority);
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public int getType() {
        return type;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }
}
