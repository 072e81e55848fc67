/*
 * Shows stored devices as rows with MAC, last-seen time, vendor and name. Each value comes from a
 * Hashtable keyed by field name. Items are cloned on the way in, so rows never share maps with the
 * caller's list.
 */
package com.welnorex.wificop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welnorex.storage.AppHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PlainDeviceAdapter extends ArrayAdapter<Hashtable> {

    public PlainDeviceAdapter(Context context, List devices) {
        // A layout id of 0 works here because getView inflates its own row layout.
        super(context, 0, devices);
    }

    /**
     * Returns a new list of shallow clones: the maps are new, but their values are shared with the
     * input maps.
     */
    public static List<Hashtable> copyList(List<Hashtable> items) {
        List<Hashtable> output = new ArrayList<Hashtable>();
        for (Hashtable ht : items) {
            output.add((Hashtable) ht.clone());
        }
        return output;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Get the data item for this position
        Hashtable data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        boolean isNewlyCreated = false;
        if (itemView == null) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.existing_row_view2, parent, false);
            isNewlyCreated = true;
        }
        // Lookup view for data population
        TextView mac = (TextView) itemView.findViewById(R.id.mac);
        TextView label = (TextView) itemView.findViewById(R.id.label);
        TextView devdesc = (TextView) itemView.findViewById(R.id.devdesc);
        TextView vendor = (TextView) itemView.findViewById(R.id.vendor);
        // Populate the data into the template view using the data object
        mac.setText("MAC: " + (data.get("mac") != null ? data.get("mac").toString() : ""));
        // A missing lastSeen leaves only the label prefix, and a missing vendor shows a dash.
        String ls = (data.get("lastSeen") != null ? data.get("lastSeen").toString() : "");
        label.setText(AppHelper.getString(R.string.last_seen) + ls);


        vendor.setText(data.get("vendor") != null ? data.get("vendor").toString() : "-");
        devdesc.setText(data.get("name").toString());
        // Return the completed view to render on screen
        if (isNewlyCreated) {
            // The typeface is set only on freshly inflated rows, since recycled rows keep it. The
            // MAC view keeps the default typeface.
            if (MainActivity.appTypeface != null) {
                label.setTypeface(MainActivity.appTypeface);
                vendor.setTypeface(MainActivity.appTypeface);
                devdesc.setTypeface(MainActivity.appTypeface);
            }
        }
        return itemView;
    }

    /**
     * clear and add act on the list passed to the constructor, which ArrayAdapter keeps as its
     * storage. Each item is cloned before it is added.
     */
    public void replaceItems(List<Hashtable> items) {
        this.clear();
        for (Hashtable ht : items) {
            add((Hashtable) ht.clone());
        }
        notifyDataSetChanged();
    }
}
