/*
 * Adapts a list of devices for a ListView, with a fixed header row at position 0 followed by one
 * row per Device, so every device index is shifted by one. Header rows and device rows use
 * separate view types, so a recycled view is only handed back for a row of the same kind. Only
 * device rows are enabled for clicks.
 */
package com.lanretra.elacsubs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.elacsubs.R;
import com.lanretra.elacsubs.data.local.device.Device;

import java.util.List;

public class DiscoveryListAdapter extends BaseAdapter {

    Context context;
    List<Device> items;

    public DiscoveryListAdapter(List<Device> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Adds one row for the header, so an empty list still shows the header and gives a count
        // of 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the header text, and any other position maps to items[position - 1];
        // for example, position 2 returns the second device.
        if (position == 0)
            return "CONNECTED SUBWOOFERS";
        else
            return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int currentItemType = getItemViewType(position);

        if (currentItemType == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.discovery_list_title, parentView, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.discovery_title);
            String text = (String) getItem(position);
            title.setText(text);
        } else {
            // A newly inflated device row stores its looked-up views in a ViewHolder tag, and a
            // recycled row reuses that tag instead of searching again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.discovery_list_item, parentView, false);
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.sub_icon);
                holder.name = (TextView) convertView.findViewById(R.id.sub_name);
                holder.address = (TextView) convertView.findViewById(R.id.sub_address);
                convertView.setTag(holder);
            }
            Device device = (Device) getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(device.getName());
            holder.address.setText(device.getMacAddress());
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the header out of clicks and selection.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class ViewHolder {
        private ImageView icon;
        private TextView name, address;
    }
}
