/*
 * Binds a list of TimerItem values to rows. Each row shows the formatted time, a separator under
 * every row but the last, and a selected or normal background. Each holder keeps the item it was
 * last bound to, so a click on its row runs that item's action, if it has one.
 */
package com.daltanor.chromaconfigurator.ui.fragments.timer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.ui.helpers.TimeFormatter;

import java.util.List;

public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {

    private List<TimerItem> items;

    public TimerAdapter(List<TimerItem> items) {
        this.items = items;
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time, parent, false);
        return new TimerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        // The position is passed so the holder can tell whether it is the last row.
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so no binding happens.
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    class TimerViewHolder extends RecyclerView.ViewHolder {

        private int position;
        private TimerItem item;

        protected TextView valueText;
        protected View separator;
        protected View container;

        public TimerViewHolder(View view) {
            super(view);
            valueText = view.findViewById(R.id.time_item_tv_value);
            separator = view.findViewById(R.id.time_item_separator);
            container = view.findViewById(R.id.time_item_container);
            // The listener is registered once per holder but reads the item field at click time,
            // so a recycled holder runs the action of its current item.
            container.setOnClickListener(clickListener);
        }

        public void bind(TimerItem item, int position) {
            this.item = item;
            this.position = position;

            valueText.setText(TimeFormatter.formatWithValue(itemView.getContext(), this.item.getValue()));
            // With 3 items, position 1 gives 2 < 3 and shows the separator; position 2 gives 3 <
            // 3, which is false, so the last row hides it.
            separator.setVisibility(this.position + 1 < items.size() ? View.VISIBLE : View.GONE);

            // Both branches set a background, so a recycled holder never keeps a previous item's
            // selected look.
            container.setBackground(container.getContext().getDrawable(item.isSelected() ? R.drawable.selectable_item_selected : R.drawable.selectable_item));
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is null for items whose transient action was lost in serialization;
                // the click is then ignored.
                if (item.getAction() != null) {
                    item.getAction().action();
                }
            }
        };

    }
}
