/*
 * View model for the add-device screen; clearState has an empty body.
 */
package com.daltanor.chromaconfigurator.ui.fragments.addChromaDevice;

import android.arch.lifecycle.ViewModel;

public class AddChromaDeviceViewModel extends ViewModel {

    public void clearState() {
    }

}
