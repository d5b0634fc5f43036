/*
 * Activity shown as a dialog that lists nearby 2.4 GHz Wi-Fi networks and returns the one the user
 * taps. On create it builds the RecyclerView over scanResults. checkPermissions then either
 * requests location access for the running API level or goes straight to scanWifi, which also runs
 * from the permission callback. scanWifi reads the system's stored scan results and drops entries
 * with an empty SSID, entries outside 2.4 GHz, and repeated SSID/level/capabilities triples; the
 * rest are appended to the list the adapter shows. Scan again clears the list and rechecks after
 * 500 ms. Tapping a row returns its ScanResult with result code 9013.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.aplist.WifiScanAdapter;
import com.spark.halo.sleepsure.utils.WifiUtils;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public class SelectNetworkDialog extends Activity implements View.OnClickListener,WifiScanAdapter.OnNetworkClickListener {
    private static final String TAG = "SelectNetworkDialog";

    RecyclerView recyclerView;
    WifiScanAdapter adapter;
    /**
     * The adapter is built over this same list, and every change made here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_select_network);
        initViews();
        // Runs after initViews because scanWifi notifies the adapter created there.
        checkPermissions();
    }

    protected void initViews(){
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.scan_again_bt).setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        adapter = new WifiScanAdapter(this, scanResults);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        // Replaces the decoration's default divider with the line_scan_network_item drawable.
        Drawable drawable = getResources().getDrawable(R.drawable.line_scan_network_item);
        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_bt:
                onBackPressed();
                break;
            case R.id.scan_again_bt:
                // Clearing first means the list shows empty until the delayed check refills it.
                scanResults.clear();
                adapter.notifyDataSetChanged();
                Handler handler = new Handler();
                // new Handler() binds to this thread's looper, which here is the main thread, so
                // the delayed check runs on the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkPermissions();
                    }
                },500);
                break;
        }
    }

    /**
     * Returns early whenever a request is made; the scan then happens in
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        // Coarse location is enough on API 23 to 28. From API 29 on, fine location is also required,
        // and on API 29 alone background location as well, since from API 30 it cannot be requested
        // together with the others. Below 23 nothing is requested and the scan runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 the background permission is also checked, so lacking any one of the three
            // triggers the request; on API 30 and above only fine and coarse are checked.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // Request code 100 is the one matched in onRequestPermissionsResult.
                requestPermissions(Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? new String[]{
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                } : new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                }, 100);
                return;
            }
        }
        scanWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scans on code 100 without reading grantResults, so the scan runs whether or not access
        // was granted.
        if (requestCode == 100) {
            scanWifi();
        }
    }

    /**
     * Besides updating the shown list, it returns that same scanResults list to the caller.
     */
    public List<ScanResult> scanWifi() {
        // 判断定位开关是否打开
        if(!isLocationEnabled(SelectNetworkDialog.this)) {
            ToastUtil.showLongToast(SelectNetworkDialog.this, "GPS is not turned on");
            openLocationSettings();
        }
        // 周围的wifi路由器列表
        List<ScanResult> nearbyWifiList = null;
        WifiManager wifimanager=(WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 获得搜索到的 Wi-Fi 路由器
        nearbyWifiList = wifimanager.getScanResults();

        // Duplicates are keyed on SSID plus signal level and capabilities.
        if(nearbyWifiList != null && nearbyWifiList.size() > 0) {
            // filter out results with the same SSID, signal level and capabilities
            HashMap<String, Integer> ssid_level_caps = new HashMap<>();
            ScanResult  result;
            String ssid_level_capsString;
            // 在用户选择界面，需要显示这些wifi
            for(int i=0; i <nearbyWifiList.size(); ++i) {
                // WIFI名称 mac地址 信号强度
                result = nearbyWifiList.get(i);
                Log.e(TAG, "搜索的wifi-ssid:" + result.toString());
                // 过滤空SSID并按频段筛选
                if(!result.SSID.isEmpty() && WifiUtils.is24GHz(result.frequency)) {
                    // Two entries with the same name but different levels, e.g. -50 and -60, both
                    // pass; only exact repeats of all three parts are dropped.
                    ssid_level_capsString = result.SSID + " " + result.level + " " + result.capabilities;
                    if(!ssid_level_caps.containsKey(ssid_level_capsString)){
                        ssid_level_caps.put(ssid_level_capsString, i);
                        // Appended without clearing, so entries already in the list stay unless
                        // Scan again cleared them first.
                        scanResults.add(result);
                    }
                }
            }
        } else {
            Log.e(TAG, "没有搜索到wifi");
        }
        adapter.notifyDataSetChanged();

        return scanResults;
    }

    public final boolean isLocationEnabled(Context context) {
        // 判断定位开关是否打开
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Location counts as on when either the GPS or the network provider is enabled.
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean statusOfWifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return statusOfGPS || statusOfWifi;
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Flagged NEW_TASK so the settings screen starts in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onNetworkClick(int po) {
        // po is the adapter position and indexes scanResults directly, so the list and the adapter
        // must stay in step.
        ScanResult wifiInfo = scanResults.get(po);

        Intent intent = new Intent();
        // ScanResult is Parcelable, so it can be carried in the result intent as an extra.
        intent.putExtra("SelectNetworkDialog.SCAN_NEWORK_EXTRA", wifiInfo);
        setResult(9013, intent);
        finish();
    }
}
