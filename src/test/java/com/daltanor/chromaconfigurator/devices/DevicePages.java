package com.daltanor.chromaconfigurator.devices;

import static com.daltanor.chromaconfigurator.testing.Await.await;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.daltanor.chromaconfigurator.ui.activities.main.MainActivity;

/** The pages of the device tests. */
public class DevicePages {

    /** The view of the main pager's page of the given class, once it is there. */
    public static View page(MainActivity main, Class<? extends Fragment> type) throws InterruptedException {
        FragmentManager fragments = main.getSupportFragmentManager();
        await(() -> fragments.getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return fragments.getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }
}
