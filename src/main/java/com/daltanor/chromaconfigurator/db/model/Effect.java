/*
 * Plain data holder for one effects row; RoomEffectDao binds its twelve stored fields in a fixed
 * column order and reads them back into new instances.
 */
package com.daltanor.chromaconfigurator.db.model;

public class Effect {
    /**
     * Defaults to 0. The insert in RoomEffectDao binds 0 as NULL, so an unsaved Effect does not take
     * the key 0.
     */
    public long id;

    /**
     * Starts at Device.NO_ID (-1), not 0, so an Effect with no device set differs from a new
     * Device's default id.
     */
    public long deviceId = Device.NO_ID;

    public long createdAt;

    public int scope = -1;

    /**
     * Stored as 1 or 0 by RoomEffectDao, as is secondaryColorMuted.
     */
    public boolean enabled = false;

    public int brightness = 255;

    public int effect = 0;

    public int primaryColor;

    public int secondaryColor;

    public boolean secondaryColorMuted = true;

    public int direction = 3;

    public int duration = 0;

    @Override
    public String toString() {
        return "Effect{" +
                "id=" + id +
                ", createdAt=" + createdAt +
                ", enabled=" + enabled +
                ", brightness=" + brightness +
                ", effect=" + effect +
                ", primaryColor=" + primaryColor +
                ", secondaryColor=" + secondaryColor +
                ", secondaryColorMuted=" + secondaryColorMuted +
                ", direction=" + direction +
                ", duration=" + duration +
                '}';
    }
}
