/*
 * Supplies the row of page indicators shown next to the pager: one view per ChromaPage, a circle
 * for a device page and an icon for the add-device page. The owner calls setItems with the current
 * page list and setSelectedPosition when the selected page changes, and both rebind every row.
 * getItemViewType maps each page type to a view type, createHolder inflates the matching holder,
 * and bindHolder only tells the holder whether its position equals the selected one.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltanor.chromaconfigurator.R;

import java.util.ArrayList;
import java.util.List;

class ChromaIndicatorAdapter extends RecyclerView.Adapter {

    /**
     * Owned copy of the page list; setItems replaces its contents rather than keeping the caller's
     * list.
     */
    private final List<ChromaPage> items = new ArrayList<>();
    private int selectedPosition = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns IndicatorHolder subclasses.
        bindHolder((IndicatorHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    void setSelectedPosition(int position) {
        selectedPosition = position;
        // The whole list is rebound so the previously selected indicator is cleared as well.
        notifyDataSetChanged();
    }

    public IndicatorHolder createHolder(ViewGroup parent, int viewType) {
        // View type 1 (ADD_DEVICE) gets the add icon; 0 and any other value fall through to the
        // circle.
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_pager_add_indicator, parent, false);
                return new AddHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_pager_circle_indicator, parent, false);
                return new CircleHolder(view);
            }
        }
    }

    public void bindHolder(IndicatorHolder holder, int position) {
        // Selection is the only per-item state; holders carry no page data.
        holder.setSelectedState(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChromaPage page = items.get(position);
        // DEVICE maps to 0 and ADD_DEVICE to 1, matching the cases in createHolder; a page type
        // without a case throws instead of getting a view.
        switch (page.getType()) {
            case DEVICE: return 0;
            case ADD_DEVICE: return 1;
            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    void setItems(List<ChromaPage> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public class CircleHolder extends ChromaIndicatorAdapter.IndicatorHolder {
        private View indicatorView;

        CircleHolder(View v) {
            super(v);

            indicatorView = v.findViewById(R.id.circle_indicator_view);
        }

        @Override
        public void setSelectedState(boolean selected) {
            // How the circle looks in each state comes from the selected state of the inflated
            // view.
            indicatorView.setSelected(selected);
        }
    }

    public class AddHolder extends ChromaIndicatorAdapter.IndicatorHolder {

        private ImageView iconView;

        AddHolder(View v) {
            super(v);

            iconView = v.findViewById(R.id.add_indicator_view);
        }

        @Override
        public void setSelectedState(boolean selected) {
            // Selected shows full white; unselected uses the white_0_5 color.
            iconView.setColorFilter(iconView.getContext().getColor(
                selected ? R.color.white : R.color.white_0_5
            ));

            // Rotation animates from the icon's current angle, so selecting turns the icon half a
            // turn and deselecting turns it back.
            if (selected) {
                iconView.animate().rotation(180).start();
            } else {
                iconView.animate().rotation(0).start();
            }
        }
    }

    public abstract class IndicatorHolder extends RecyclerView.ViewHolder {
        IndicatorHolder(View v) {
            super(v);
        }

        public abstract void setSelectedState(boolean selected);
    }
}
