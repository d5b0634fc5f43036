/*
 * Pulls history from the band on a background thread, one data kind after another: sleep, heart
 * rate, temperature, position, activity, then alerts. For each fragment it sends a header request
 * and then one request per record, blocking in waitForResponse after each, so only one request is
 * ever in flight. The loops read fragment and record counts from fields, and the heart rate loop
 * reads heartRateList, so the code that handles replies has to set these before the loops read
 * them. A 20 s timer broadcasts completion if the sync stalls; otherwise completion is broadcast
 * when the sync ends. The class also keeps listener lists and starts a calibration.
 */
package com.spark.halo.sleepsure.ble;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public abstract class SleepBandManager extends BaseBleProtocol {
    /**
     * Static, so every instance shares one list of command listeners.
     */
    protected static ArrayList<CommandListener> commandListeners= new ArrayList<>();
    protected CalibrationCallback calibrationCallback;
    public String deviceModel;
    public String deviceSerial;
    public String deviceMac;
    public String deviceId;
    public String deviceName;
    public String deviceVersion;
    public int sleepRecordCount;
    public int sleepFragmentCount;
    public int positionRecordCount;
    public int positionFragmentCount;
    public int tempRecordCount;
    public int tempFragmentCount = 0;
    public int heartRateFragmentCount = 0;
    public int activityFragmentCount = 0;
    public int activityRecordCount;
    public int alertRecordCount;
    public int alertFragmentCount = 0;
    ArrayList<Integer> heartRateList = new ArrayList<>();
    ArrayList<Integer> positionList = new ArrayList<>();
    ArrayList<Integer> alertList = new ArrayList<>();

    /**
     * syncFinishTask runs on this Handler's thread, not on the sync thread; volatile on
     * syncFinished makes each thread see the other's writes.
     */
    Handler syncHandler = new Handler();
    volatile boolean syncFinished;
    Runnable syncFinishTask = new Runnable() {
        @Override
        public void run() {
            // Broadcasts completion, from the 20 s timer or at the end of the sync, only if the
            // sync has not already marked itself finished.
            if (!syncFinished) {
                Intent action = new Intent("com.spark.goodshine.b_connect.ble.DataBaseService.ACTION_UPDATE_SLEEP_DATA_FINISH");
                sendBroadcast(action);
                syncFinished = true;
            }
            // Drops any queued copy of this task, such as the 20 s timer still pending after the
            // final post.
            syncHandler.removeCallbacks(this);
        }
    };


    public void startSync() {
        // Cleared before the thread starts, so a new sync can broadcast completion again.
        syncFinished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // waitForResponse has no timeout, so a missing reply would block forever. The
                // timer still broadcasts completion after 20 s, and the final post then finds
                // syncFinished set and does nothing.
                syncHandler.postDelayed(syncFinishTask, 20000);
                syncSleepData();
                syncHeartRateData();
                syncTemperatureData();
                syncPositionData();
                syncActivityData();
                syncAlertData();
                syncHandler.removeCallbacks(syncFinishTask);
                syncHandler.post(syncFinishTask);
            }
        }).start();
    }

    public void syncSleepData() {
        // The reply to this request is awaited before the loop reads sleepFragmentCount and
        // sleepRecordCount.
        sendData(TAG,buildCommand(0xD1, 0xA2, 0xF1, 0xAA), false);
        waitForResponse();
        for (int i=0; i <sleepFragmentCount; i++) {
            // Index 0 asks for the fragment header, and indexes 1 to n ask for its records; the
            // other sync methods use the same scheme with their own kind byte.
            sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x03, i, 0), false);
            waitForResponse();
            // Rounds records divided by 16 upward: 40 records gives 2 full blocks plus 8 left
            // over, so 3 requests; 32 records gives exactly 2.
            int fragment = sleepRecordCount%16==0 ? sleepRecordCount/16 : (sleepRecordCount/16 + 1);
            Log.e(TAG, "fragment:" + fragment);
            for (int j=1; j <=fragment; j++) {
                sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x03, i, j), false);
                // The pause comes after the write, so a reply that arrives during it still sets
                // the flag, and waitForResponse then returns at once.
                sleep(sleepIntervalMs);
                waitForResponse();
            }
        }
        Log.e(TAG, "Get historical sleep data completed!!!");
    }

    public void syncHeartRateData() {
        for (int i=0; i<heartRateFragmentCount; i++) {
            sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x04, i, 0), false);
            waitForResponse();
            // Reads element 3 of heartRateList after each header reply; the list must hold at
            // least four entries, and only counts from 1 to 6 are fetched.
            int recordCount = heartRateList.get(3);
            if (recordCount > 0 && recordCount <=6) {
                Log.e(TAG, "heartRateFragMent:" + recordCount);
                for (int j=1; j<=recordCount; j++) {
                    sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x04, i, j), false);
                    waitForResponse();
                }
            } else {
                Log.e(TAG, " getHrFragData ERROR!" + recordCount);
            }
        }
        Log.e(TAG, "Get historical heart rate data completed!!!");
    }

    public void syncTemperatureData() {
        Log.e(TAG, "Getting historical temperature data...");
        for (int i=0; i<tempFragmentCount; i++) {
            sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x05, i, 0), false);
            waitForResponse();
            Log.e(TAG, "tempFragMent:" + tempRecordCount);
            // Uses a field rather than a reply element; only counts from 1 to 12 are fetched.
            // Positions allow 1 to 3, activity 1 to 6 and alerts 1 to 18.
            if (tempRecordCount > 0 && tempRecordCount <=12) {
                for (int j=1; j<=tempRecordCount; j++) {
                    sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x05, i, j), false);
                    waitForResponse();
                }
            } else {
                Log.e(TAG, " getTempFragData ERROR!" + tempRecordCount);
            }
        }
        Log.e(TAG, "Get historical temperature data completed!!!");
    }

    public void syncPositionData() {
        for (int i=0; i<positionFragmentCount; i++) {
            sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x07, i, 0), false);
            waitForResponse();
            if (positionRecordCount > 0 && positionRecordCount <=3) {
                Log.e(TAG, "positionFragMent:" + positionRecordCount);
                for (int j=1; j<=positionRecordCount; j++) {
                    sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x07, i, j), false);
                    waitForResponse();
                }
            } else {
                Log.e(TAG, " getPositionFragData ERROR!" + positionRecordCount);
            }
        }
        Log.e(TAG, "Get historical location data completed!!!");
    }

    public void syncActivityData() {
        Log.e(TAG, "Getting historical activity data...");
        for (int i=0; i<activityFragmentCount; i++) {
            sendData(TAG, buildCommand(0xD1, 0xA1, 0xE6, 0x06, i, 0), false);
            waitForResponse();
            if (activityRecordCount > 0 && activityRecordCount <= 6) {
                Log.e(TAG, "positionFragMent:" + activityRecordCount);
                for (int j = 1; j <= activityRecordCount; j++) {
                    sendData(TAG, buildCommand(0xD1, 0xA1, 0xE6, 0x06, i, j), false);
                    waitForResponse();
                }
            } else {
                Log.e(TAG, " getPositionFragData ERROR!" + activityRecordCount);
            }
        }
        Log.e(TAG, "Get historical activity data completed!!!");
    }

    public void syncAlertData() {
        Log.e(TAG, "Getting historical alert data...");
        for (int i=0; i<alertFragmentCount; i++) {
            sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x0F, i, 0), false);
            waitForResponse();
            if (alertRecordCount > 0 && alertRecordCount <=18) {
                Log.e(TAG, "positionFragMent:" + alertRecordCount);
                for (int j=1; j<=alertRecordCount; j++) {
                    sendData(TAG,buildCommand(0xD1, 0xA1, 0xE6, 0x0F, i, j), false);
                    waitForResponse();
                }
            } else {
                Log.e(TAG, " getPositionFragData ERROR!" + alertRecordCount);
            }
        }
        Log.e(TAG, "Get historical alerts data completed");
    }

    public void startCalibration(CalibrationCallback calibrationCallback) {
        // Keeps the callback for later use; the start command is sent once, with no resend and no
        // wait for a reply.
        this.calibrationCallback = calibrationCallback;
        ArrayList<Integer> data = new ArrayList<>();
        data.add(0xD1);
        data.add(0xA2);
        data.add(0xF1);
        data.add(0xAD);
        data.add(0x01);//0x01 开始校准
        sendData(TAG,data,false);

    }

    public void addConnectStateListener(ConnectStateListener connectStateListener) {
        // Duplicates are skipped, using equals.
        if (!stateListeners.contains(connectStateListener)) {
            Log.e(TAG,"Connect State Listener: " + connectStateListener);
            stateListeners.add(connectStateListener);
        }
    }

    public void removeConnectStateListener(ConnectStateListener connectStateListener) {
        // A null listener or a null list is ignored.
        if(stateListeners == null||connectStateListener==null){
            return;
        }
        Log.e(TAG,"Remove Connect State Listener："+connectStateListener);
        stateListeners.remove(connectStateListener);
    }

    public interface ConnectStateListener {
        void onConnectionStateChanged(int oldState, int newState);
    }



    public interface CommandListener {
    }

    public interface CalibrationCallback {
        void calibrate(boolean result);
    }

    public void addCommandListener(CommandListener commandListener) {
        if (!commandListeners.contains(commandListener)) {
            commandListeners.add(commandListener);
        }
    }

    public void removeCommandListener(CommandListener commandListener) {
        commandListeners.remove(commandListener);
    }

    @Override
    public void onValueReceived(ArrayList<Integer> data) {

    }

    @Override
    public void onValueUpdated(ArrayList<Integer> data) {

    }

    @Override
    public void onConnectionReady() {

    }

    public String getDeviceAddress() {
        return null;
    }

    @Override
    void notifyStage(int state) {

    }

    @Override
    public UUID getServiceUuid(int type) {
        return null;
    }

    @Override
    public Binder getBinder() {
        return null;
    }
}
