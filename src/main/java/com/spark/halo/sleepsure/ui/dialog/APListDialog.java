/*
 * Dialog-styled activity that lists the Wi-Fi network names scanned by the base station and
 * returns the one the user taps. It starts from a list passed in the launching intent and
 * subscribes to PairBSService for new scan results. Refresh broadcasts a scan request, locks the
 * list and both buttons, and arms a 32-second timeout; whichever comes first, a result or the
 * timeout, unlocks the UI again. A reply that arrives after the timeout is dropped, and Back is
 * ignored while a scan is pending.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.aplist.SsidAdapter;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;

import java.util.ArrayList;

/**
 * Description：显示AP列表的弹窗
 */

public class APListDialog extends Activity implements View.OnClickListener,
        SsidAdapter.OnSsidClickListener, PairBSService.ApListListener {
    private static final String TAG = APListDialog.class.getSimpleName();
    public final static String AP_LIST_EXTRA = "APListDialog.AP_LIST_EXTRA";
    public final static String SELECTED_AP_EXTRA = "APListDialog.SELECTED_AP_EXTRA";
    /**
     * Kept as a field so the refresh, timeout and result paths can all switch its scrolling on and
     * off.
     */
    CustomLinearLayoutManager layoutManager;
    TextView emptyView;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button refreshButton;
    Button cancelButton;

    private ArrayList<String> apList;
    SsidAdapter adapter;
    /**
     * Set by the timeout; it tells onApListReceived to discard the next, late reply.
     */
    boolean timedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ap_list);
        apList = getIntent().getStringArrayListExtra(AP_LIST_EXTRA);
        // The extra may be absent, and an empty list keeps the adapter and the size checks
        // working.
        if (apList == null) apList = new ArrayList<>();
        initViews();

        // This registration is undone in onDestroy.
        PairBSService.addListener(this);
    }


    protected void initViews() {
        emptyView = findViewById(R.id.aplist_notfound_tv);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        refreshButton = findViewById(R.id.refresh_list_bt);
        cancelButton = findViewById(R.id.cancel_bt);


        // The adapter holds this same list object, which onApListReceived later refills in place
        // before notifying the adapter.
        adapter = new SsidAdapter(this, apList);
        layoutManager = new CustomLinearLayoutManager(this);
        layoutManager.setScrollEnabled(true);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(this.getResources().getDrawable(R.drawable.line_scan_network_item));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);

        if (apList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        refreshButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                onBackPressed();
                break;
            case R.id.refresh_list_bt:
                timedOut = false;
                // 32 * 1000 = 32000 ms; if no list arrives within that time, timeoutRunnable
                // restores the controls and shows an error toast.
                handler.postDelayed(timeoutRunnable, 32 * 1000);
                sendBroadcast(new Intent("PairBSService.GET_AP_LIST"));

                if (layoutManager == null) layoutManager = new CustomLinearLayoutManager(this);
                // Freezing scroll and removing the item listener stop the user from picking an
                // entry from a list that is about to be replaced.
                layoutManager.setScrollEnabled(false);
                recyclerView.setLayoutManager(layoutManager);

                adapter.setListener(null);
                progressBar.setVisibility(View.VISIBLE);
                refreshButton.setEnabled(false);
                cancelButton.setEnabled(false);
                break;
        }
    }


    Handler handler = new Handler();
    /**
     * Runs on the main thread, because handler is created while the activity is being constructed.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            if (layoutManager == null) layoutManager = new CustomLinearLayoutManager(APListDialog.this);
            layoutManager.setScrollEnabled(true);
            recyclerView.setLayoutManager(layoutManager);
            adapter.setListener(APListDialog.this);
            progressBar.setVisibility(View.GONE);
            refreshButton.setEnabled(true);
            cancelButton.setEnabled(true);
            Toast.makeText(APListDialog.this,"Something went wrong, please try again later.!",Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void onItemClick(int position) {
        // The position indexes apList, which is the list the adapter shows, so the tapped row and
        // the returned name always match. Result code 4912 carries the name in SELECTED_AP_EXTRA.
        String ssid = apList.get(position);
        Intent intent = new Intent();
        intent.putExtra(SELECTED_AP_EXTRA, ssid);
        setResult(4912, intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        // A visible progress bar means a scan is pending, so Back does nothing then; Cancel is
        // disabled at the same time.
        if (progressBar.getVisibility() != View.VISIBLE)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout and the scan listener so neither can touch views after destroy.
        handler.removeCallbacksAndMessages(null);
        PairBSService.removeListener(this);
    }




    @Override
    public void onApListReceived(ArrayList<String> apList) {

        // The reply to a scan that already timed out is swallowed and the flag is reset, so the
        // following reply is handled normally.
        if (timedOut) {
            timedOut = false;
            return;
        }
        // Cancels the pending timeout so it cannot fire after the list has been shown.
        handler.removeCallbacksAndMessages(null);

        // UI changes go through runOnUiThread because this callback may arrive off the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutManager == null)
                    layoutManager = new CustomLinearLayoutManager(APListDialog.this);
                layoutManager.setScrollEnabled(true);
                recyclerView.setLayoutManager(layoutManager);
                adapter.setListener(APListDialog.this);
                progressBar.setVisibility(View.GONE);
                refreshButton.setEnabled(true);
                cancelButton.setEnabled(true);

                // A null list leaves the current entries unchanged and only shows a message.
                if (apList == null) {
                    Toast.makeText(APListDialog.this, getText(R.string.wifi_list_not_scanned), Toast.LENGTH_LONG).show();
                    return;
                }

                APListDialog.this.apList.clear();
                APListDialog.this.apList.addAll(apList);
                adapter.notifyDataSetChanged();
                boolean empty = APListDialog.this.apList.isEmpty();
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                Logger.verbose(TAG, "AP list scanned by the base station：" + apList.toString());
            }
        });
    }


    /**
     * Vertical layout manager whose scrolling can be switched off. While it is disabled,
     * canScrollVertically reports false even when the content is longer than the view.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {
        private boolean scrollEnabled = true;

        public CustomLinearLayoutManager(Context context) {
            super(context);
        }

        public void setScrollEnabled(boolean enabled) {
            this.scrollEnabled = enabled;
        }

        @Override
        public boolean canScrollVertically() {
            return scrollEnabled && super.canScrollVertically();
        }
    }
}
