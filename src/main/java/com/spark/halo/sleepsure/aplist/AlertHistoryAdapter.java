/*
 * Binds a Realm list of AlertData records to RecyclerView rows, one item_alert_layout per alert.
 * onCreateViewHolder inflates a row and AlertViewHolder looks up its views once. onBindViewHolder
 * then picks the title, icon and value text from the alert type, reformats the creation time, and
 * wires the more-info link to the DateCallback. The adapter reads the list in place, so
 * getItemCount and each bind reflect its current contents.
 */
package com.spark.halo.sleepsure.aplist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.DateCallback;
import com.spark.halo.sleepsure.utils.DateUtils2;

import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlertHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, held by reference and read on every bind and count; the caller must notify the
     * adapter after changing it.
     */
    RealmList<AlertData> alerts;
    Context context;
    /**
     * Receives an alert's creation time when the more-info link in that alert's row is tapped.
     */
    DateCallback callback;
    int sourceType;
    AlertListener listener;
    public AlertHistoryAdapter(Context context, RealmList<AlertData> alerts, int sourceType, DateCallback callback) {
        this.context = context;
        this.alerts = alerts;
        this.sourceType = sourceType;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_alert_layout, null);
        AlertViewHolder alertViewHolder = new AlertViewHolder(view);
        return alertViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        AlertViewHolder alertViewHolder = (AlertViewHolder) holder;
        // Each alert type sets three views: a title resource, an icon and a value text. The normal
        // and caution variants of each heart-rate type share a branch. The temperature types show
        // a fixed Low or High text instead of the stored alertData.
        AlertData alert = alerts.get(position);
        int type = alert.realmGet$alertType();
        String alertTypeData = alert.realmGet$alertData();
        if (type == AlertData.TYPE_POSITIONG_STOMACH){
            alertViewHolder.alertStatusTv.setText(R.string.Sleep_Position);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.position_on_stomach_history);
            alertViewHolder.dataTv.setText(R.string.Notback);
        }else if (type == AlertData.TYPE_HEART_RATE_HIGH || type == AlertData.TYPE_HEART_RATE_HIGH_CAUTION){
            alertViewHolder.alertStatusTv.setText(R.string.High_Heart_Rate);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.bpm_ave);
            // alertTypeData is a String, so the bpm resource must hold a placeholder that accepts
            // a string, such as %s; a numeric conversion like %d would throw when formatting.
            alertViewHolder.dataTv.setText(String.format(context.getString(R.string.bpm), alertTypeData));
        }else if (type == AlertData.TYPE_HEART_RATE_LOW || type == AlertData.TYPE_HEART_RATE_LOW_CAUTION){
            alertViewHolder.alertStatusTv.setText(R.string.Low_Heart_Rate);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.bpm_ave);
            alertViewHolder.dataTv.setText(String.format(context.getString(R.string.bpm), alertTypeData));
        }else if (type == AlertData.TYPE_SKIN_TEMP_LOW){
            alertViewHolder.alertStatusTv.setText(R.string.Skin_Temperature);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.temp_history);
            alertViewHolder.dataTv.setText(context.getString(R.string.Low));
        }else if (type == AlertData.TYPE_SKIN_TEMP_HIGH){
            alertViewHolder.alertStatusTv.setText(R.string.Skin_Temperature);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.temp_history);
            alertViewHolder.dataTv.setText(context.getString(R.string.High));
        }else if (type == AlertData.TYPE_ACTIVE){
            alertViewHolder.alertStatusTv.setText(R.string.Movement);
            alertViewHolder.dataTv.setText(R.string.Active);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.active_history);
        }else if (type == AlertData.TYPE_STIRRING){
            alertViewHolder.alertStatusTv.setText(R.string.Stirring);
            alertViewHolder.dataTv.setText(R.string.Stirring);
            alertViewHolder.alertTypeIv.setImageResource(R.drawable.active_history);
        }


        // The text from DateUtils2 must begin with the "MMMM dd, yyyy hh:mma" shape for the parse
        // to succeed. The second pattern turns the full month name into its short form and puts a
        // space before the AM/PM marker. Both formatters use the device's default locale.
        String dateTimeStr = DateUtils2.formatDateTime(context, alert.realmGet$createdTime());
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy hh:mma");
        SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

        String targetTime = null;
        try {
            Date parse = format.parse(dateTimeStr);
            targetTime = targetFormat.format(parse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        alertViewHolder.timeTv.setText(targetTime);



        // The listener is replaced on every bind, so a recycled row reports the alert it now
        // shows. It passes true and that alert's createdTime to onDateChanged.
        alertViewHolder.moreInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDateChanged(true, alert.realmGet$createdTime());
            }
        });
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    public void setListener(AlertListener listener) {
        this.listener = listener;
    }


    public interface AlertListener{
    }

    /**
     * Caches the row's five view lookups so that binding does not search the view hierarchy each
     * time.
     */
    class AlertViewHolder extends RecyclerView.ViewHolder {
        ImageView alertTypeIv;
        TextView alertStatusTv;
        TextView timeTv;
        TextView dataTv;
        TextView moreInfoTv;


        public AlertViewHolder(@NonNull View itemView) {
            super(itemView);
            alertTypeIv = itemView.findViewById(R.id.alert_type_iv);
            alertStatusTv = itemView.findViewById(R.id.alert_status_tv);
            timeTv = itemView.findViewById(R.id.time_tv);
            dataTv = itemView.findViewById(R.id.data_tv);
            moreInfoTv = itemView.findViewById(R.id.more_info_tv);
        }
    }
}
