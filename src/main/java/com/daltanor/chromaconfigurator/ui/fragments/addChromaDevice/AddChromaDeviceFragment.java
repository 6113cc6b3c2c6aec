/*
 * Screen with one add-product button that starts the Bluetooth discovery activity. A click records
 * an analytics event tagged with this screen's id, clears the view model's state, then launches
 * discovery under request code 100. The result for that code is accepted and ignored, and other
 * codes go to the base class.
 */
package com.daltanor.chromaconfigurator.ui.fragments.addChromaDevice;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.ui.activities.btDiscovering.BtDiscoveringActivity;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;

public class AddChromaDeviceFragment extends Fragment implements ScreenProvider {

//    Modules:

    private AddChromaDeviceViewModel viewModel;

//    Initialization:

    public static AddChromaDeviceFragment newInstance() {
        return new AddChromaDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the model to this fragment keeps the same instance across configuration changes.
        // Creating it in onCreate ensures it exists before any click.
        viewModel = ViewModelProviders.of(this).get(AddChromaDeviceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_add_chroma_device, container, false);

        view.findViewById(R.id.add_device_bt_add_product).setOnClickListener(addClickListener);

        return view;
    }

//    ScreenProvider Implementation:

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.ADD_DEVICE;
    }

//    Events:

    private View.OnClickListener addClickListener = v -> onAddClicked(v);

    private void onAddClicked(View view) {
        AnalyticsTracker.trackEvent("click_add_bt_device", getScreen());

        viewModel.clearState();

        Intent btIntent = BtDiscoveringActivity.createIntent(getContext());
        // 100 must match the code checked in onActivityResult, or the discovery result would be
        // passed to the base class instead.
        startActivityForResult(btIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) {
            // Result of the Bluetooth discovery screen needs no handling
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
