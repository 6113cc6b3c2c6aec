package com.daltanor.chromaconfigurator.ui.fragments.addChromaDevice;

import android.arch.lifecycle.s;

public class AddChromaDeviceViewModel extends s {

    /**
     * Holds no state, so clearing does nothing; callers may call it freely.
     */
    public void clearState() {
    }

}
