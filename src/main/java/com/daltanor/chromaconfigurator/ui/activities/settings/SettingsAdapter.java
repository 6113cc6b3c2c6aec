/*
 * Renders a settings list built from SettingItem records; each row is a header, a toggle, a
 * clickable row of one or two lines, or a separator. A row's view type is the ordinal of its
 * ItemType, and onCreateViewHolder maps that number back to a layout and a holder class. Callers
 * append rows with the add methods, each of which notifies the insert at the last index, and they
 * later change toggles by key through updateToggle. Holders keep the bound item and read its
 * listeners and checked flag when an event arrives, so a recycled holder acts on the row it
 * currently shows.
 */
package com.daltanor.chromaconfigurator.ui.activities.settings;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

    /**
     * Rows appear in insertion order; every adapter position is an index into this list.
     */
    private List<SettingItem> items = new ArrayList<>();

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Reordering ItemType changes the numbers, but the mapping stays consistent because
        // getItemViewType uses the same ordinal; any number outside the enum reaches the exception
        // below.
        if (type == SettingItem.ItemType.HEADER.ordinal()) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_header_single_line, viewGroup, false);
            return new HeaderViewHolder(itemView);
        } else if (type == SettingItem.ItemType.TOGGLE.ordinal()) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_toggle, viewGroup, false);
            return new ToggleViewHolder(itemView);
        } else if (type == SettingItem.ItemType.SINGLE_LINE_ITEM.ordinal()) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_single_line, viewGroup, false);
            return new SingleLineViewHolder(itemView);
        } else if (type == SettingItem.ItemType.DOUBLE_LINE_ITEM.ordinal()) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_double_line, viewGroup, false);
            return new DoubleLineViewHolder(itemView);
        } else if (type == SettingItem.ItemType.SEPARATOR.ordinal()) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_separator, viewGroup, false);
            // Separators have no views to fill, so the base holder, which only records the item
            // and position, is enough.
            return new SettingViewHolder(itemView);
        }
        throw new RuntimeException("there is no type that matches the type " + type
                + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(SettingViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    public void addHeader(String title) {
        items.add(SettingItem.createHeader(title));
        // The new item is last, so size minus one is its position; if the list holds three items
        // after the add, position 2 is notified.
        notifyItemInserted(items.size() - 1);
    }

    public void addToggle(String key, String title, String subtitle, SettingItem.ToggleListener listener, boolean checked) {
        items.add(SettingItem.createToggle(key, title, subtitle, listener, checked));
        notifyItemInserted(items.size() - 1);
    }

    public void addSingleLineItem(String key, String title, SettingItem.ClickListener listener) {
        // -1 marks a row without an icon; SingleLineViewHolder hides the icon view for that value.
        addSingleLineItem(key, title, listener, -1);
    }

    public void addSingleLineItem(String key, String title, SettingItem.ClickListener listener, int iconRes) {
        items.add(SettingItem.createSingleLine(key, title, listener, iconRes));
        notifyItemInserted(items.size() - 1);
    }

    public void addDoubleLineItem(String key, String title, String subtitle, SettingItem.ClickListener listener) {
        items.add(SettingItem.createDoubleLine(key, title, subtitle, listener));
        notifyItemInserted(items.size() - 1);
    }

    public void addSeparator() {
        items.add(SettingItem.createSeparator());
        notifyItemInserted(items.size() - 1);
    }

    public void updateToggle(String key, boolean checked) {
        if (items.isEmpty() || key == null || key.isEmpty()) {
            return;
        }

        int index = -1;

        // Linear scan for the first item whose key equals the given one, whatever its type; later
        // items with the same key are left alone. For items [header, toggle "wifi"],
        // updateToggle("wifi", true) stops at index 1, stores true and notifies that row. Its
        // rebind moves the switch without calling the toggle listener. If no key matches, nothing
        // changes.
        for (SettingItem item : items) {
            index++;
            if (item.key == null || !item.key.equals(key)) {
                continue;
            }

            item.checked = checked;
            notifyItemChanged(index);
            break;
        }
    }

    /**
     * Base holder shared by all row types; bind stores the item so the listeners in subclasses can
     * read it later.
     */
    class SettingViewHolder extends RecyclerView.ViewHolder {
        SettingItem item;
        int position;

        SettingViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(SettingItem item, int position) {
            this.item = item;
            this.position = position;
        }
    }

    public class HeaderViewHolder extends SettingViewHolder {
        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.setting_item_tv_header_title);
        }

        @Override
        public void bind(SettingItem item, int position) {
            super.bind(item, position);
            titleView.setText(item.title);
        }

    }

    public class SingleLineViewHolder extends SettingViewHolder {
        private TextView titleView;
        private ImageView iconView;

        public SingleLineViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.setting_item_tv_title);
            iconView = itemView.findViewById(R.id.setting_item_iv_icon);
        }

        @Override
        public void bind(SettingItem item, int position) {
            super.bind(item, position);
            titleView.setText(item.title);

            // iconRes is a drawable id; for -1 the view is hidden with GONE and takes no space.
            if (item.iconRes != -1) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(iconView.getContext().getDrawable(item.iconRes));
            } else {
                iconView.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, and onItemClick reads the holder's current
            // item, so a recycled row fires the callback of the item it now shows; a null
            // clickListener makes a click do nothing.
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            if (item.clickListener != null) {
                item.clickListener.onSettingItemClick();
            }
        }
    }

    public class DoubleLineViewHolder extends SettingViewHolder {
        private TextView titleView;
        private TextView subtitleView;

        public DoubleLineViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.setting_item_tv_title);
            subtitleView = itemView.findViewById(R.id.setting_item_tv_subtitle);
        }

        @Override
        public void bind(SettingItem item, int position) {
            super.bind(item, position);
            titleView.setText(item.title);
            subtitleView.setText(item.subtitle);
            // Same click handling as the single-line row: the callback is looked up from the bound
            // item at click time.
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            if (item.clickListener != null) {
                item.clickListener.onSettingItemClick();
            }
        }
    }

    public class ToggleViewHolder extends SettingViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private SwitchCompat toggleSwitch;
        /**
         * Registered once in the constructor rather than on each bind; the setChecked call in bind
         * still fires it, and the comparison in onToggleChanged turns that into no callback.
         */
        private final CompoundButton.OnCheckedChangeListener checkedChangeListener = this::onToggleChanged;

        public ToggleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.setting_item_tv_toggle_title);
            subtitleView = itemView.findViewById(R.id.setting_item_tv_toggle_subtitle);
            toggleSwitch = itemView.findViewById(R.id.setting_item_sc_toggle);
            toggleSwitch.setOnCheckedChangeListener(checkedChangeListener);
        }

        @Override
        public void bind(SettingItem item, int position) {
            super.bind(item, position);

            // A null title or subtitle hides its view with GONE, so a toggle can show a single
            // line of text or none.
            if (item.title != null) {
                titleView.setText(item.title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (item.subtitle != null) {
                subtitleView.setText(item.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // item.checked already holds the new state here, so if setChecked fires
            // onToggleChanged the values match and no callback is made.
            toggleSwitch.setChecked(item.checked);
        }

        // Only reports changes that differ from the stored state, so rebinding does not fire the listener
        private void onToggleChanged(CompoundButton compoundButton, boolean checked) {
            if (checked != item.checked) {
                // The new state is stored before the listener runs, so a rebind triggered by the
                // listener keeps the switch where the user left it.
                item.checked = checked;
                item.toggleListener.onToggleClick(checked);
            }
        }
    }

    /**
     * Plain mutable record for one row. The factory methods fill only the fields their type uses
     * and leave the rest at defaults: a null key, checked false and iconRes 0.
     */
    public static class SettingItem {
        enum ItemType {
            HEADER,
            TOGGLE,
            SINGLE_LINE_ITEM,
            DOUBLE_LINE_ITEM,
            SEPARATOR
        }

        public ItemType type;
        public String key;
        public String title;
        public String subtitle;
        public int iconRes;
        public boolean checked = false;
        public ToggleListener toggleListener;
        public ClickListener clickListener;

        public static SettingItem createHeader(String title) {
            SettingItem item = new SettingItem();
            item.type = ItemType.HEADER;
            item.title = title;

            return item;
        }

        public static SettingItem createToggle(String key, String title, String subtitle, ToggleListener listener, boolean checked) {
            SettingItem item = new SettingItem();
            item.type = ItemType.TOGGLE;
            item.key = key;
            item.title = title;
            item.subtitle = subtitle;
            item.toggleListener = listener;
            item.checked = checked;

            return item;
        }

        public static SettingItem createSingleLine(String key, String title, ClickListener listener, int iconRes) {
            SettingItem item = new SettingItem();
            item.type = ItemType.SINGLE_LINE_ITEM;
            item.key = key;
            item.title = title;
            item.clickListener = listener;
            item.iconRes = iconRes;

            return item;
        }

        public static SettingItem createDoubleLine(String key, String title, String subtitle, ClickListener listener) {
            SettingItem item = new SettingItem();
            item.type = ItemType.DOUBLE_LINE_ITEM;
            item.key = key;
            item.title = title;
            item.subtitle = subtitle;
            item.clickListener = listener;

            return item;
        }

        public static SettingItem createSeparator() {
            SettingItem item = new SettingItem();
            item.type = ItemType.SEPARATOR;

            return item;
        }

        /**
         * Receives the switch's new state only after a change that differs from the stored state.
         */
        public interface ToggleListener {
            void onToggleClick(boolean toggled);
        }

        /**
         * Called with no arguments when a single-line or double-line row is tapped, so the row is
         * identified by which listener instance was given.
         */
        public interface ClickListener {
            void onSettingItemClick();
        }
    }
}
