/*
 * Full-screen, titleless dialog listing timer items. newInstance stores the list in the arguments
 * bundle, and onCreateView reads it back and hands it to a TimerAdapter. The dialog dismisses
 * itself whenever it stops.
 */
package com.daltanor.chromaconfigurator.ui.fragments.timer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.daltanor.chromaconfigurator.R;

import java.io.Serializable;
import java.util.List;

public class TimerListDialogFragment extends DialogFragment {

    public static final String TAG = "com.daltanor.chromaconfigurator.ui.fragments.b.c";

    protected RecyclerView recyclerView;

    private List<TimerItem> items;

    public static TimerListDialogFragment newInstance(List<TimerItem> items) {

        TimerListDialogFragment dialog = new TimerListDialogFragment();

        Bundle args = new Bundle();
        // The cast requires the list's runtime class to be Serializable. The items' actions are
        // transient, so they survive only while the bundle is not written to a parcel.
        args.putSerializable("EXTRA_ITEMS", (Serializable) items);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature must be requested before content is added, so it is done here before
        // the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(true);

        View dialogView = inflater.inflate(R.layout.fragment_dialog_device_timer_list, null, false);
        recyclerView = dialogView.findViewById(R.id.device_timer_list_rv);

        // Items must be read before the adapter is built, since the adapter is created with this
        // list.
        readItems();

        setupAdapter();

        return dialogView;
    }


    private void readItems() {
        // Relies on newInstance having set the arguments. A missing key gives null, which the
        // adapter shows as an empty list.
        items = (List<TimerItem>) getArguments().getSerializable("EXTRA_ITEMS");
    }

    private void setupAdapter() {
        TimerAdapter adapter = new TimerAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    //    Dialog lifecycle:

    @Override
    public void onStop() {
        super.onStop();
        // onStop can run after state is saved, when a plain dismiss would throw. Dismissing here
        // also means the dialog is not shown again on return.
        dismissAllowingStateLoss();
    }

}
