/*
 * Shows a list of Bluetooth devices in a RecyclerView and hands a tapped device to the listener
 * given at construction. The owner replaces the whole list through setDevices. Each row is
 * inflated from item_bt_device and bound to one device, and a tap on the row's text calls back
 * with the device currently bound to that holder.
 */
package com.daltanor.chromaconfigurator.ui.activities.btDiscovering;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.ui.helpers.ClickAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BtDeviceAdapter extends RecyclerView.Adapter<BtDeviceAdapter.BtDeviceViewHolder> {

    private OnDeviceClickListener listener;
    /**
     * The adapter keeps its own list, which setDevices refills, so later changes to the caller's
     * collection do not show until setDevices is called again.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    public BtDeviceAdapter(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BtDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View btDeviceView = inflater.inflate(R.layout.item_bt_device, parent, false);
        return new BtDeviceViewHolder(btDeviceView);
    }

    @Override
    public void onBindViewHolder(BtDeviceViewHolder holder, int position) {
        holder.bind(devices.get(position), position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Clears and refills, then redraws every row; an empty collection empties the list.
     */
    public void setDevices(Collection<BluetoothDevice> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(BluetoothDevice device);
    }

    class BtDeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        private BluetoothDevice device;
        private int position;

        BtDeviceViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.bt_device_item_tv_content);
        }

        public void bind(BluetoothDevice item, int position) {
            this.device = item;
            this.position = position;
            contentView.setText(contentView.getContext().getString(R.string.bt_discovering_bt_device,
                    device.getName(), device.getAddress()));
            // A new listener is set on every bind because holders are recycled; it reads the
            // device field, so a tap reports the device last bound to this row, not the first one
            // it showed.
            contentView.setOnClickListener(new ClickAction() {
                @Override
                public void onClicked(View view) {
                    listener.onDeviceClick(device);
                }
            });
        }
    }
}
