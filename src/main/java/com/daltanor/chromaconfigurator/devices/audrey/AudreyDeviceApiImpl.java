/*
 * Builds the charger's binary commands and queues them as writes on one write characteristic of a
 * BluetoothConnection. Each command is an 8-byte header from a rolling sequence counter, followed
 * by part of a 90-byte body cut to the length held in header bytes 1 to 3 by combinePacket.
 * sendEffect keeps the last effect per profile, so a matching effect is not written again, and
 * adds a brightness command when the brightness differs. sendCommand builds each Completable and
 * puts a wakeup write in front when more than 10 seconds passed since the last command was built.
 * The counter, timer and effect cache are plain fields with no locking.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import android.content.Context;
import android.util.ArrayMap;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConnection;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothController;
import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;

import timber.log.Timber;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Map;

public class AudreyDeviceApiImpl implements AudreyDeviceApi {

    /**
     * Per-profile token objects handed to the transport with effect and brightness writes; profile
     * 1 uses index 0 and profile 2 index 1, so only these two profiles fit.
     */
    private final Object[] effectSlots = new Object[]{new Object(), new Object()};
    private final Object[] brightnessSlots = new Object[]{new Object(), new Object()};

    /**
     * Last effect sent per profile, read by hasEffectChanged and replaced by storeEffect.
     */
    private Map<Integer, AudreyBtEffect> effectsByProfile = new ArrayMap<>();
    private final BluetoothConnection transport;

    private byte sequence = 0;

    /**
     * Time the last command Completable was built; it starts at 0, so the first command built
     * always gets a wakeup.
     */
    private long lastCommandTime;

    AudreyDeviceApiImpl(Context context, String address) {
        BluetoothController bluetoothController = ((ChromaApplication) context.getApplicationContext()).getBluetoothService();
        transport = new BluetoothConnection(bluetoothController, address);
    }

    @Override
    public void release() {
        transport.disconnect();
    }

    private byte[] nextHeader() {
        byte[] commandHeader = new byte[8];
        // sequence is a signed byte: after 127 it becomes -128, and after -1 it reaches 0, which
        // the check below bumps to 1.
        commandHeader[0] = sequence++;

        // sequence number 0 is skipped after wrap-around
        if (sequence == 0) {
            sequence++;
        }
        return commandHeader;
    }

    private byte[] newPayload() {
        return new byte[90];
    }

    private byte[] combinePacket(byte[] commandHeader, byte[] commandBody) {
        // Example: header[1] = 0x0A with bytes 2 and 3 zero gives length 10, so the packet is the
        // 8 header bytes plus the first 10 body bytes, 18 in all. A length of zero sends only the
        // header.
        int length = (commandHeader[3] << 16) + (commandHeader[2] << 8) + commandHeader[1];

        byte[] commandBytes = new byte[commandHeader.length + length];
        System.arraycopy(commandHeader, 0, commandBytes, 0, commandHeader.length);
        System.arraycopy(commandBody, 0, commandBytes, commandHeader.length, length);
        return commandBytes;
    }

    @Override
    public Observable<Integer> getState() {
        return transport.connectionStates();
    }

    @Override
    public Completable reconnect() {
        Timber.v("resetting");
        byte[] commandHeader = nextHeader();

        // header[1] stays 0 here, so combinePacket sends the bare 8-byte header with no body.
        commandHeader[4] = 1;
        commandHeader[5] = 1;
        commandHeader[7] = 1;

        return sendCommand(null, combinePacket(commandHeader, newPayload()), false);
    }

    @Override
    public Completable sendEffect(AudreyBtEffect effect) {
        Completable brightnessCommand = null;
        // This must run before storeEffect, which replaces the cached effect it compares against;
        // a profile with no cached effect always counts as changed.
        if (hasEffectChanged(effect)) {
            // a changed brightness is sent along with the effect
            brightnessCommand = setBrightness(effect.getBrightness(), effect.getProfile());
        }

        // storeEffect caches the effect and reports whether it matches the previous one for that
        // profile; when it does, nothing is written and the brightness command built above is not
        // returned either.
        if (storeEffect(effect)) {
            //will not be sending the same effect to the charger twice
            return Completable.complete();
        }
        Timber.v("Applying new effect: %s", effect.toString());

        if (effect.getProfile() < 1) {
            return Completable.error(new IllegalArgumentException("No profile set for effect"));
        }

        byte[] commandHeader = nextHeader();
        // Length 0x0A makes combinePacket keep 10 body bytes, exactly indices 0 to 9 filled below.
        commandHeader[1] = 0x0A;
        commandHeader[4] = 0x10;
        commandHeader[5] = 0x03;
        commandHeader[6] = (byte) effect.getProfile();
        commandHeader[7] = 0x0A;

        byte[] commandBody = newPayload();
        commandBody[0] = (byte) effect.getEfxId();
        // Body layout: effect code, left flag (2 or 1), parms + 1, then the color count: 0 for
        // rise, otherwise 1 or 2 depending on whether color2 is non-zero.
        commandBody[1] = (byte) (effect.isLeft() ? 2 : 1);
        commandBody[2] = (byte) (effect.getParms() + 1);

        if (effect.isRise()) {
            commandBody[3] = 0;
        } else {
            commandBody[3] = (byte) (effect.getColor2() == 0 ? 1 : 2);
        }

        // Each color int is split into its three low bytes, highest first: 0xFF8000 gives 0xFF,
        // 0x80, 0x00.
        commandBody[4] = (byte) (effect.getColor1() >> 16 & 255);
        commandBody[5] = (byte) (effect.getColor1() >> 8 & 255);
        commandBody[6] = (byte) (effect.getColor1() & 255);
        commandBody[7] = (byte) (effect.getColor2() >> 16 & 255);
        commandBody[8] = (byte) (effect.getColor2() >> 8 & 255);
        commandBody[9] = (byte) (effect.getColor2() & 255);

        // The profile picks the token: profile 1 uses effectSlots[0], profile 2 effectSlots[1].
        Completable effectCommand = sendCommand(effectSlots[effect.getProfile() - 1], combinePacket(commandHeader, commandBody), true);

        // mergeWith subscribes both Completables and completes only after both have completed.
        return brightnessCommand != null
                ? effectCommand.mergeWith(brightnessCommand)
                : effectCommand;
    }

    private boolean hasEffectChanged(AudreyBtEffect effect) {
        AudreyBtEffect prev = effectsByProfile.get(effect.getProfile());
        return prev == null || prev.getBrightness() != effect.getBrightness();
    }

    private boolean storeEffect(AudreyBtEffect effect) {
        AudreyBtEffect prev = effectsByProfile.get(effect.getProfile());

        effectsByProfile.put(effect.getProfile(), effect);

        if (prev == null) {
            return false;
        }
        return effect.matches(prev);
    }

    @Override
    public Completable setPowerState(boolean on) {
        byte[] commandBody;
        byte[] commandHeader = nextHeader();
        // Length 1 keeps only body[0], 2 for on and 0 for off, giving a 9-byte packet.
        commandHeader[1] = 1;
        commandHeader[4] = 17;
        commandHeader[5] = 4;

        commandBody = newPayload();

        if (on) {
            commandBody[0] = 2;
        } else {
            commandBody[0] = 0;
        }

        return sendCommand(null, combinePacket(commandHeader, commandBody), false);
    }

    @Override
    public Completable setTiming(long standbySeconds, long chargingCompleteSeconds) {
        byte[] commandHeader = nextHeader();
        // Length 6 keeps body bytes 0 to 5, the three 16-bit values written below.
        commandHeader[1] = 6;
        commandHeader[4] = 1;
        commandHeader[5] = 11;

        byte[] commandBody = newPayload();
        // Each time is written as its low 16 bits, low byte first: 900 seconds (0x0384) becomes
        // 0x84, 0x03, and the casts drop anything above 65535. Standby is written again in bytes 4
        // and 5.
        commandBody[0] = (byte) standbySeconds;
        commandBody[1] = (byte) (standbySeconds >> 8);
        commandBody[2] = (byte) chargingCompleteSeconds;
        commandBody[3] = (byte) (chargingCompleteSeconds >> 8);
        commandBody[4] = (byte) standbySeconds;
        commandBody[5] = (byte) (standbySeconds >> 8);
        return sendCommand(null, combinePacket(commandHeader, commandBody), false);
    }

    @Override
    public void setBluetoothEnabled(boolean enable) {
        transport.setEnabled(enable);
    }

    @Override
    public void connect() {
        transport.connect();
    }

    private Completable setBrightness(int brightness, int profile) {
        Timber.v("setBrightness: %d", brightness);
        int chargerBrightness = toBrightnessByte(brightness);

        byte[] commandHeader = nextHeader();
        // Length 1, so only the converted brightness byte follows the header.
        commandHeader[1] = 1;
        commandHeader[4] = 16;
        commandHeader[5] = 5;
        commandHeader[6] = (byte) profile;
        commandHeader[7] = 10;


        byte[] commandBody = newPayload();
        commandBody[0] = (byte) chargerBrightness;

        // profile must be 1 or 2 to index brightnessSlots.
        return sendCommand(brightnessSlots[profile - 1], combinePacket(commandHeader, commandBody), true);
    }

    private Completable wakeup() {
        return Completable.fromAction(this::sendWakeupCall);
    }

    private void sendWakeupCall() throws Exception {
        // Unlike writeCommand, this write passes no token, the fixed init bytes, 1 in place of 0,
        // and asks for no response.
        transport.enqueueCharacteristicWrite(
                null,
                AudreyBleConstants.chromaServiceUuid,
                AudreyBleConstants.chromaWriteCharacteristicUuid,
                AudreyBleConstants.initCommandBytes,
                1,
                false);
    }

    private Completable sendCommand(Object token, byte[] commandBytes, boolean responseRequired) {
        Completable sendCommand = Completable.fromAction(() -> writeCommand(token, commandBytes, responseRequired));

        // the charger needs a wakeup call after more than 10 seconds without commands
        if (10000 < System.currentTimeMillis() - lastCommandTime) {
            Timber.v("Sending wakeup call to Audrey");
            sendCommand = wakeup().andThen(sendCommand);
        }

        lastCommandTime = System.currentTimeMillis();

        return sendCommand;
    }

    private void writeCommand(Object token, byte[] commandBytes, boolean responseRequired) throws Exception {
        transport.enqueueCharacteristicWrite(token, AudreyBleConstants.chromaServiceUuid, AudreyBleConstants.chromaWriteCharacteristicUuid, commandBytes, 0, responseRequired);
    }

    // maps 0..255 onto the charger's range 56..255
    private int toBrightnessByte(int brightness) {
        // Example: 187 gives (int)(187 / 255.0 * 199) = 145, plus 56 is 201; 0 gives 56 and 255
        // gives 255.
        return (int) (brightness / 255.0f * (255 - 56)) + 56;
    }
}
