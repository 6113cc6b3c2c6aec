package com.daltanor.chromaconfigurator.ui.fragments.chromaDevice;

import android.app.Application;

import com.daltanor.chromaconfigurator.devices.ChromaDevice;

/**
 * Represents the data model for a generic ChromaDevice.
 */
public class ChromaDeviceViewModel<T extends ChromaDevice> extends AbstractChromaDeviceViewModel<T> {

    /**
     * Instantiable form of the abstract model; adds no behaviour of its own.
     */
    public ChromaDeviceViewModel(Application application) {
        super(application);
    }

}
