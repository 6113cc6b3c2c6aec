/*
 * Builds the Bluetooth-side effect value from a stored Effect record and compares two such values.
 * fromSettings maps the record's direction, duration, colours, effect, brightness and scope onto
 * the fields. It forces the effect code and both colours to 0 when the record is disabled. matches
 * then decides whether two built values are equal. The constructor is private, so instances come
 * only from fromSettings.
 */
package com.daltanor.chromaconfigurator.bluetooth.razer.model;

import timber.log.Timber;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyEffectMapper;

public class AudreyBtEffect {
    private int efxId;
    private boolean toggle;
    private boolean rise;
    private boolean pick;
    private boolean rndm;
    private boolean left;
    private int parms;
    private int color1;
    private int color2;
    private int sync;
    /**
     * Starts at -1, but fromSettings always replaces it with the mapped scope.
     */
    private int profile = -1;
    private int brightness;

    private AudreyBtEffect() {

    }

    public static AudreyBtEffect fromSettings(Effect settings) {

        AudreyBtEffect effect = new AudreyBtEffect();

        // Left becomes true only for direction 2. Directions 0 and 1 set it false, and -1 or below
        // leaves the default false.
        if (settings.direction > -1) {
            effect.setLeft(settings.direction == 2);
        }

        // The record's duration, not its direction, feeds toDirection. Values 0, 1 and 2 become
        // parms; anything else leaves parms at 0.
        int direction = toDirection(settings.duration);
        if (direction > -1) {
            effect.setParms(direction);
        }

        effect.setColor1(settings.primaryColor);
        effect.setColor2(settings.secondaryColor);

        int efx = AudreyEffectMapper.toChromaEffectCode(settings.effect);

        // A disabled record always sends effect code 0, whatever the mapper returned.
        if (!settings.enabled) {
            efx = 0;
        }

        effect.setEfxId(efx);

        if (efx == 0) {
            effect.setToggle(false);
        } else {
            effect.setToggle(true);
        }

        // Toggle is false exactly when the code is 0, so a disabled effect carries colours 0 and 0
        // even if the record held colours.
        if (!effect.isToggle()) {
            effect.setColor1(0);
            effect.setColor2(0);
        }

        effect.brightness = settings.brightness;
        effect.profile = AudreyEffectMapper.toProfile(settings.scope);

        return effect;
    }

    /**
     * Compares effect id, toggle, direction, parameters, colours and brightness.
     *
     * @param other Other
     * @return True if those values match.
     */
    public boolean matches(AudreyBtEffect other) {

        // Null never matches. Profile is not compared, so two values that differ only in scope
        // still match.
        if (other == null) {
            return false;
        }

        return other.left == left
                && other.parms == parms
                && other.color1 == color1
                && other.color2 == color2
                && other.efxId == efxId
                && other.toggle == toggle
                && other.brightness == brightness;
    }

    private static int toDirection(int sequenceType) {
        switch (sequenceType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case -1:
                // no direction set
                return -1;
            // Unknown values, such as 5, log a warning and are treated like -1.
            default:
                Timber.w("Unknown ChromaDirection");
                return -1;
        }
    }

    public int getEfxId() {
        return efxId;
    }

    public boolean isToggle() {
        return toggle;
    }

    public boolean isRise() {
        return rise;
    }

    public boolean isLeft() {
        return left;
    }

    public int getParms() {
        return parms;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public int getProfile() {
        return profile;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setEfxId(int efxId) {
        this.efxId = efxId;
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public void setParms(int parms) {
        this.parms = parms;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    @Override
    public String toString() {
        return "AudreyBtEffect{" +
                "efx_id=" + efxId +
                ", toggle=" + toggle +
                ", rise=" + rise +
                ", pick=" + pick +
                ", rndm=" + rndm +
                ", left=" + left +
                ", parms=" + parms +
                ", color1=" + color1 +
                ", color2=" + color2 +
                ", sync=" + sync +
                ", profile=" + profile +
                ", brightness=" + brightness +
                '}';
    }
}
