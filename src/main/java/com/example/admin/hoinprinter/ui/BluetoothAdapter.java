/*
 * Backs a list of Bluetooth devices: each row is inflated from the layout resource passed to the
 * constructor, and shows one BluetoothInfo's name and MAC address in the bt_name and bt_mac text
 * views.
 */
package com.example.admin.hoinprinter.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.admin.hoinprinter.R;
import com.example.admin.hoinprinter.entity.BluetoothInfo;

public class BluetoothAdapter extends ArrayAdapter<BluetoothInfo> {

    private int mResourceId;
    private Context mContext;


    public BluetoothAdapter(Context context, int resource) {
        super(context, resource);
        this.mResourceId = resource;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothInfo info = getItem(position);
        // A new row is inflated on every call, and convertView is not reused. The context must be
        // an Activity, because its layout inflater is reached through a cast; any other Context
        // throws ClassCastException.
        View view =  ((Activity)mContext).getLayoutInflater().inflate(mResourceId, null);
        TextView btName = view.findViewById(R.id.bt_name);
        TextView btMac = view.findViewById(R.id.bt_mac);
        btName.setText(info.getName());
        btMac.setText(info.getMac());
        return view;
    }
}
