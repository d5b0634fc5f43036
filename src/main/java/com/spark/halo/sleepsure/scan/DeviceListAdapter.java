/*
 * Backs the scan screen's ListView with ScanDevice rows that are kept unique by BLE address.
 * addDevice and clear keep two parallel lists: devices holds the rows and addresses is used for
 * the duplicate check. Each change calls notifyDataSetChanged so the list redraws. getView reuses
 * row views through a ViewHolder stored in each view's tag. It shows bond state only for rows
 * whose origin is 1, uses fixed text when the name is empty, and maps RSSI onto an image level.
 */
package com.spark.halo.sleepsure.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    private ArrayList<ScanDevice> devices = new ArrayList<ScanDevice>();
    /**
     * Parallel to devices, holding each added row's address in the same order, so that addDevice
     * can reject an address it has already seen.
     */
    private ArrayList<String> addresses = new ArrayList<String>();
    private LayoutInflater layoutInflater;

    public DeviceListAdapter(Context context) {
        // The context must be an Activity, since any other Context fails this cast.
        layoutInflater = ((Activity)context).getLayoutInflater();
    }
    // It is prevented that new devices with the same BLE address are added
    public void addDevice(ScanDevice device) {
        if (!addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            devices.add(device);
            notifyDataSetChanged();
        }
    }
    public ScanDevice getDevice(int position) {
        return devices.get(position);
    }
    public void clear() {
        devices.clear();
        addresses.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return devices.size();
    }
    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    // This is an optimized version for the list.
    // There are less allocations during scrolling and a ViewHolder prevents unnecessary lookups
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Inflated without a parent; the ListView attaches the row after getView returns it.
            view = layoutInflater.inflate(R.layout.scan_listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.addressView = view.findViewById(R.id.device_address);
            viewHolder.nameView = view.findViewById(R.id.device_name);
            viewHolder.rssiIcon = view.findViewById(R.id.rssi_iv);
            viewHolder.rssiText = view.findViewById(R.id.rssi_tv);
            viewHolder.bondStateLayout = view.findViewById(R.id.bond_state_ll);
            viewHolder.bondStateText = view.findViewById(R.id.bond_state_tv);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
        }

        ScanDevice device = devices.get(position);
        // Origin 1 marks rows added from a live scan, and only those show the bond state row. A
        // state outside the three checked leaves whatever text a reused row last had.
        if(device.getOrigin() == 1) {
            viewHolder.bondStateLayout.setVisibility(View.VISIBLE);
            if(device.getBondState() == BluetoothDevice.BOND_BONDING) {
                viewHolder.bondStateText.setText("Bonding...");
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                viewHolder.bondStateText.setText("Bonded");
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE){
                viewHolder.bondStateText.setText("Not Bonded");
            }
        } else {
            viewHolder.bondStateLayout.setVisibility(View.GONE);
        }
        String deviceName = device.getName();
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.nameView.setText(deviceName);
        } else {
            viewHolder.nameView.setText("Bluetooth is not supported");
        }
        viewHolder.addressView.setText(formatAddress(device.getAddress()));
        // Maps RSSI from -127..20 dBm onto image level 0..100. For example, -60 gives (67 * 100) /
        // 147 = 45.58, which is cut to 45.
        int rssi = (int) ((device.getRssi() + 127.0F) * 100.0F / 147.0F);
        viewHolder.rssiIcon.setImageLevel(rssi);
        viewHolder.rssiText.setText(""+device.getRssi());
        return view;
    }
    /**
     * Joins only the fifth and sixth colon-separated parts, so a six-part address shows as four
     * hex digits. An empty address gives empty text.
     */
    private String formatAddress(String address) {
        if (address.equals("")) {
            return "";
        }
        String[] temps = address.split(":");
        return temps[4] + temps[5];
    }

    // ViewHolder pattern, prevents the ListView from having to call findViewById() repeatedly
    static class ViewHolder {
        TextView addressView;
        TextView nameView;
        TextView bondStateText;
        LinearLayout bondStateLayout;
        TextView rssiText;
        ImageView rssiIcon;
    }
}
