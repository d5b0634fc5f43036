/*
 * Lists Wi-Fi scan results as selectable rows in the item_select_network layout. Each bind shows
 * the SSID, converts the signal level into a drawable level for the signal icon, and installs a
 * click handler. That handler passes the row position to the OnNetworkClickListener, if set. The
 * caller resolves the position against the same scan list it supplied.
 */
package com.spark.halo.sleepsure.aplist;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;

import java.util.ArrayList;

public class WifiScanAdapter extends RecyclerView.Adapter {
    ArrayList<ScanResult> scanResults;
    Context context;
    OnNetworkClickListener listener;

    public WifiScanAdapter(Context context, ArrayList<ScanResult> scanResults) {
        this.context = context;
        this.scanResults = scanResults;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_network, null);

        NetworkViewHolder networkViewHolder = new NetworkViewHolder(view);
        return networkViewHolder;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        NetworkViewHolder networkViewHolder = (NetworkViewHolder) holder;
        ScanResult scanResult = scanResults.get(position);
        networkViewHolder.ssidTv.setText(scanResult.SSID);
        // Maps the dBm level linearly onto 0 to 100. 100 * (level + 127) is integer math, and the
        // division by 147f is then truncated. Example: -60 gives 6700 / 147 ≈ 45.6, so level 45;
        // -127 gives 0 and 20 gives 100.
        int rssi = (int) (100 * (scanResult.level+127) / 147f);
        // The value selects a level on the icon's drawable, so that drawable's level ranges must
        // cover this scale.
        networkViewHolder.rssiIv.setImageLevel(rssi);
        // Replaced on each bind, so the captured position is that of the result this row now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNetworkClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return scanResults.size();
    }

    public void setListener(OnNetworkClickListener listener) {
        this.listener = listener;
    }


    /**
     * Receives the index of the tapped network within scanResults.
     */
    public interface OnNetworkClickListener{
        void onNetworkClick(int position);
    }

    class NetworkViewHolder extends RecyclerView.ViewHolder{

        TextView ssidTv;
        ImageView rssiIv;


        private NetworkViewHolder(@NonNull View itemView) {
            super(itemView);
            ssidTv = itemView.findViewById(R.id.ssid_tv);
            rssiIv = itemView.findViewById(R.id.rssi_iv);
        }
    }
}
