/*
 * Lists the devices found on the network, with an icon showing whether each one is known. A device
 * counts as known when it is this phone or has a name. Other devices get the alert icon and an
 * unknown-device label. Rows without the identified key get a button-style background, and the
 * others get a transparent one.
 */
package com.welnorex.wificop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorex.storage.AppHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StatusDeviceAdapter extends ArrayAdapter<Hashtable> {

    /**
     * A public list kept beside the adapter's own data. After construction it is a separate copy,
     * but after setItems it is the caller's list itself.
     */
    public List<Hashtable> items = new ArrayList<Hashtable>();

    public StatusDeviceAdapter(Context context, List devices) {
        super(context, 0, devices);
        items.addAll(devices);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Get the data item for this position
        Hashtable data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        boolean isNewlyCreated = false;
        if (itemView == null) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.existing_row_view, parent, false);
            isNewlyCreated = true;
        }
        // Lookup view for data population
        TextView mac = (TextView) itemView.findViewById(R.id.mac);
        TextView label = (TextView) itemView.findViewById(R.id.label);
        TextView devdesc = (TextView) itemView.findViewById(R.id.devdesc);
        TextView vendor = (TextView) itemView.findViewById(R.id.vendor);
        // Populate the data into the template view using the data object
        mac.setText("MAC: " + (data.get("mac") != null ? data.get("mac").toString() : "X"));
        // A missing MAC ends up as an empty line, while a missing IP shows X.
        if (data.get("mac") == null) {
            mac.setText("");
        }
        label.setText("IP: " + (data.get("ip") != null ? data.get("ip").toString() : "X"));

        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        // The icon is reset on every bind because recycled views keep their previous image.
        icon.setImageResource(R.drawable.alert);
        if (!AppHelper.isEmpty(data.get("me"))) {
            icon.setImageResource(R.drawable.ok);
        }
        vendor.setText(AppHelper.toSafeString(data.get("vendor")));
        if (!AppHelper.isEmpty(data.get("name"))) {
            devdesc.setText(data.get("name").toString());
            icon.setImageResource(R.drawable.ok);
        } else if (AppHelper.isEmpty(data.get("me"))) {
            devdesc.setText(AppHelper.getString(R.string.unknowndevice));
        } else {
            devdesc.setText(AppHelper.getString(R.string.mydevice));
        }

        // The background is set on both branches, so a recycled row never keeps the other row's
        // state.
        if (AppHelper.isEmpty(data.get("identified"))) {
            itemView.setBackgroundResource(android.R.drawable.btn_default);
        } else {
            itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        // Return the completed view to render on screen
        if (isNewlyCreated) {
            // Only vendor and name get the app typeface, and only on newly inflated rows.
            if (MainActivity.appTypeface != null) {
                vendor.setTypeface(MainActivity.appTypeface);
                devdesc.setTypeface(MainActivity.appTypeface);
            }
        }
        return itemView;
    }

    /**
     * The adapter holds clones, so later changes to the maps in hts show in items but not in the
     * rows.
     */
    public void setItems(List<Hashtable> hts) {
        this.clear();
        for (Hashtable ht : hts) {
            add((Hashtable) ht.clone());
        }
        this.items = hts;
        notifyDataSetChanged();
    }
}
