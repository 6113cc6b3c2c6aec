package com.daltanor.chromaconfigurator.ui.fragments.timer;

import java.io.Serializable;

/**
 * Serializable so a list of items can be put into a Bundle. Value and selection are fixed after
 * construction because there are no setters.
 */
public class TimerItem implements Serializable {

    public interface TimerAction {
        void action();
    }

    /**
     * May be null, as in an item read back from a parcel; a click then does nothing.
     */
    private transient TimerAction action;

    private long value;
    private boolean selected;

    public TimerItem(long value, TimerAction action, boolean selected) {
        this.value = value;
        this.action = action;
        this.selected = selected;
    }

    public TimerAction getAction() {
        return action;
    }

    public long getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

}
