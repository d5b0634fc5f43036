/*
 * Displays network names as selectable RecyclerView rows in the item_select_network layout. Each
 * bind sets the name text and installs a click handler that passes the row position to the
 * OnSsidClickListener, if one is set. The caller maps that position back to its own list. The
 * signal icon view is looked up by the holder but not set here, so it keeps what the layout
 * defines.
 */
package com.spark.halo.sleepsure.aplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;

import java.util.ArrayList;

public class SsidAdapter extends RecyclerView.Adapter {
    ArrayList<String> ssids;
    Context context;
    OnSsidClickListener listener;

    public SsidAdapter(Context context, ArrayList<String> ssids) {
        this.context = context;
        this.ssids = ssids;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_network, null);

        SsidViewHolder ssidViewHolder = new SsidViewHolder(view);
        return ssidViewHolder;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        SsidViewHolder ssidViewHolder = (SsidViewHolder) holder;
        // The list entry itself is the displayed text; no formatting is applied.
        String device = ssids.get(position);
        ssidViewHolder.ssidTv.setText(device);
        // The handler is set on every bind, so a recycled row reports its current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ssids.size();
    }

    public void setListener(OnSsidClickListener listener) {
        this.listener = listener;
    }


    /**
     * Receives the index of the tapped name within the ssids list.
     */
    public interface OnSsidClickListener{
        void onItemClick(int position);
    }


    class SsidViewHolder extends RecyclerView.ViewHolder{

        TextView ssidTv;
        ImageView rssiIv;


        private SsidViewHolder(@NonNull View itemView) {
            super(itemView);
            ssidTv = itemView.findViewById(R.id.ssid_tv);
            rssiIv = itemView.findViewById(R.id.rssi_iv);
        }
    }
}
