/*
 * Sends commands to a BLE device by writing their bytes to a GATT write characteristic. A failed
 * write is retried, and a successful one can arm a delayed resend. A caller that needs
 * request/response order calls waitForResponse after sendData and blocks on the lock-guarded
 * responseArrived flag; notifyResponse sets that flag and cancels the armed resend. The class also
 * decodes a real-time status frame into a BleRealTimeDataBean, uploads it through SocketManager,
 * and turns command headers into names for the send log.
 */
package com.spark.halo.sleepsure.ble;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.BleRealTimeDataBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class BaseBleProtocol extends BleListeners implements CommandSender {
    public static final String TAG = "d";
    /**
     * Header values that describeCommand matches against the first element of a command to name it
     * in the send log.
     */
    public final int SEND_RESET_TIME_HEADER = 0x31;
    public final int SEND_DATA_CLEAR = 0x32;
    public final int SEND_PARAM_HEADER = 0x33;
    public final int SEND_TARGET_HEADER = 0x34;
    public final int SEND_ALARM_HEADER = 0x35;
    public final int SEND_UNIT_CONVERSION = 0x36;
    public final int SEND_DATA_REQUEST_HEADER = 0x41;
    /**
     * Request codes that describeRequest matches against the second element of a
     * SEND_DATA_REQUEST_HEADER command; there is no code 5, so 5 is logged as unKnown.
     */
    public final int REQUEST_MEMORY_STATE = 0;
    public final int REQUEST_STEP_COUNT_DATA = 1;
    public final int REQUEST_SLEEP_COUNT_DATA = 2;
    public final int REQUEST_DETAILED_STEP_COUNT_DATA = 3;
    public final int REQUEST_HEART_RATE_DATA = 4;
    public final int REQUEST_EXERCISE_DATE = 6;
    public final int REQUEST_EXERCISE_DATE_SUMMARY = 7;
    final int BT015_INCOMING_COMMAND = 0x79;
    public final int INCOMING_PHONE_COMMAND = 0x70;
    public final int INCOMING_PHONE_NAME_COMMAND = 0x71;
    public final int INCOMING_PHONE_NUM_COMMAND = 0x72;
    public final int INCOMING_SMS_COMMAND = 0x73;
    public final int INCOMING_SMS_NAME_COMMAND = 0x74;
    public final int INCOMING_SMS_INDEX_COMMAND = 0x75;
    public final int INCOMING_SMS_CONTENT_COMMAND = 0x76;
    public final int SEND_LONG_SIT_HEADER = 0x7B;
    public final int SEND_WECHAT_HEADER = 0x65;
    public final int SEND_TURN_WRIST_HEADER = 0x67;
    public final int SEND_AUTO_HR_MEASURE_HEADER = 0x7C;
    public final int SEND_MAX_HR_ALARM_HEADER = 0x7D;
    public final int SEND_MANUAL_HR_MEASURE_HEADER = 0x7E;

    /**
     * Runs the ResendTask instances that sendData and sendDataWithDelay post.
     */
    Handler handler;
    /**
     * Holds only the most recently scheduled resend; notifyResponse cancels it, and an older one
     * that still runs sends nothing.
     */
    Runnable pendingResend;
    /**
     * Resend delay for sendData only; sendDataWithDelay takes its delay from the caller.
     */
    private final int resendDelayMs = 2000;
    public final Object lock = new Object();
    /**
     * SleepBandManager.syncSleepData pauses for this many milliseconds after each sleep record
     * request.
     */
    public final int sleepIntervalMs = 500;
    /**
     * Cleared by sendData, set by notifyResponse and consumed by waitForResponse, guarded by lock.
     */
    private boolean responseArrived;
    /**
     * Guards running a resend against cancelling it in notifyResponse.
     */
    private final Object resendLock = new Object();

    public BaseBleProtocol() {
        super();
        // A Handler made with no argument binds to the current thread's Looper, so this
        // constructor must run on a thread that has one, or the Handler constructor throws.
        handler =new Handler();
    }

    /**
     * 发送数据
     */
    public void sendData(String TAG,ArrayList<Integer> command, boolean isReSend) {
        // Only a reply to this command may release the next waitForResponse.
        synchronized (lock) {
            responseArrived = false;
        }
        // In each early return below, nothing is written and no resend is armed, but
        // responseArrived is already cleared, so a following waitForResponse blocks until some
        // later notifyResponse.
        if (bluetoothGatt == null) {
            Logger.error(TAG,"mBluetoothGatt is null");
            return;
        }
        // 32: service, 33: write characteristic
        BluetoothGattService service = bluetoothGatt.getService(
                getServiceUuid(32));
        if (service == null) {
            Logger.error(TAG,"SERVICE is null");
            // A missing service triggers scheduleReconnect; a missing characteristic only logs and
            // returns.
            scheduleReconnect();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                getServiceUuid(33));
        if (characteristic == null) {
            Logger.error(TAG,"SRS_Characteristic_WRITE is null");
            return;
        }

        int size = command.size();
        byte[] dataBytes = new byte[size];
        StringBuffer hexString = new StringBuffer();

        // byteValue keeps only the low 8 bits, so 0xD1 (209) is stored as the byte -47, which is
        // 0xD1 on the wire; the hex log shows the Integer as passed in.
        for (int i = 0; i < size; i++) {
            dataBytes[i] = command.get(i).byteValue();
            hexString.append("0x" + Integer.toHexString(command.get(i)) + ",");
        }
        hexString.append("(size:" + size + ")," + "(" + describeCommand(command) +')');
        characteristic.setValue(dataBytes);
        // On API levels above 30, the write needs the BLUETOOTH_CONNECT runtime permission;
        // without it the command is only logged and never sent.
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG,"sendData 没有蓝牙权限："+ hexString.toString());

            return;
        }
        boolean b = bluetoothGatt.writeCharacteristic(characteristic);
        // This five-value frame is the one startCalibration sends, and it is logged at error level
        // so it stands out.
        if(command.size() ==5 && command.get(0)==0xD1
                && command.get(1)==0xA2
                && command.get(2)==0xF1
                && command.get(3)==0xAD
                && command.get(4)==0x01){
            Logger.error(TAG,"Send the calibration command to the tracker send data:"
                    + hexString.toString() + " successful?" + b);
        }else{
            Logger.info(TAG,"send data:"
                    + hexString.toString() + " successful?" + b);
        }
        // Trace: the first write fails, so count becomes 1 and a second write is tried after 300
        // ms; this repeats until count reaches 5. That gives five writes in all and about 1.2 s of
        // blocking sleep, after which the method returns with no resend armed.
        int count = 0;
        while (!b) { // resend while failed
            if (++count == 5) {
                return;
            }
            sleep(300);
            b = bluetoothGatt.writeCharacteristic(characteristic);
            Logger.info(TAG,"send data:" + hexString.toString() + " successful?" + b);
        }

        // A resend is armed only after a successful write. Replacing pendingResend makes any
        // earlier task still queued do nothing when it runs.
        if (isReSend) {
            pendingResend = new ResendTask(command, resendDelayMs,TAG);
            handler.postDelayed(pendingResend, resendDelayMs);
        }
    }

    /**
     * Works like sendData but does not clear responseArrived, always logs at info level, and uses
     * the caller's delay for the resend. ResendTask calls it with isReSend true, so a command is
     * sent again every delay milliseconds until notifyResponse clears pendingResend.
     */
    public void sendDataWithDelay(String TAG,ArrayList<Integer> command, boolean isReSend,int delay) {
        if (bluetoothGatt == null) {
            Logger.error(TAG,"mBluetoothGatt is null");
            return;
        }
        // 32: service, 33: write characteristic
        BluetoothGattService service = bluetoothGatt.getService(
                getServiceUuid(32));
        if (service == null) {
            Logger.error(TAG,"SERVICE is null");
            scheduleReconnect();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                getServiceUuid(33));
        if (characteristic == null) {
            Logger.error(TAG,"SRS_Characteristic_WRITE is null");
            return;
        }

        int size = command.size();
        byte[] dataBytes = new byte[size];
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < size; i++) {
            dataBytes[i] = command.get(i).byteValue();
            hexString.append("0x" + Integer.toHexString(command.get(i)) + ",");
        }
        hexString.append("(size:" + size + ")," + "(" + describeCommand(command) +')');
        characteristic.setValue(dataBytes);
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG,"sendData 没有蓝牙权限："+ hexString.toString());

            return;
        }
        boolean b = bluetoothGatt.writeCharacteristic(characteristic);
        Logger.info(TAG,"send data:" + hexString.toString() + " successful?" + b);
        int count = 0;
        while (!b) { // resend while failed
            if (++count == 5) {
                return;
            }
            sleep(300);
            b = bluetoothGatt.writeCharacteristic(characteristic);
            Logger.info(TAG,"send data:" + hexString.toString() + " successful?" + b);
        }

        if (isReSend) {
            pendingResend = new ResendTask(command,delay,TAG);
            handler.postDelayed(pendingResend, delay);
        }
    }

    /**
     * For example, buildCommand(0xD1, 0xA2, 0xF1, 0xAA) returns [0xD1, 0xA2, 0xF1, 0xAA]. Values
     * are not range-checked, so anything above 0xFF is cut to its low byte when sendData sends it.
     */
    public ArrayList<Integer> buildCommand(int header, int... args) {
        ArrayList<Integer> command = new ArrayList<>();
        command.add(header);
        for (int arg : args) {
            command.add(arg);
        }
        return command;
    }



    /**
     * wait for command response before send the next command
     */
    public void waitForResponse() {
        synchronized (lock) {
            try {
                // The loop handles spurious wakeups. notifyAll wakes every waiter, but only the
                // first to get the lock back finds the flag set and clears it, so one
                // notifyResponse releases one wait.
                while (!responseArrived) {
                    lock.wait();
                }
                responseArrived = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyResponse() {
        // The resend is cancelled under resendLock before any waiter is released. A ResendTask
        // already running holds resendLock, so the cancel waits for it to finish.
        synchronized (resendLock) {
            if (pendingResend != null) {
                handler.removeCallbacks(pendingResend);
                pendingResend = null;
            }
        }
        synchronized (lock) {
            responseArrived = true;
            lock.notifyAll();
        }
    }

    @Override
    public void sendFrame(ArrayList<Integer> data) {
        // Feeds a frame in as if it came from the device: onValueUpdated first, then
        // onValueReceived.
        onValueUpdated(data);
        onValueReceived(data);
    }

    /**
     * Resends one command through sendDataWithDelay. Because that call arms a new task, resends
     * repeat until notifyResponse clears pendingResend.
     */
    class ResendTask implements Runnable {
        ArrayList<Integer> commandData;
        String tag;
        private int delayMs=0;

        public ResendTask(ArrayList<Integer> commandData,int delayMs,String tag) {
            this.commandData = commandData;
            this.delayMs=delayMs;
            this.tag=tag;
        }

        @Override
        public void run() {
            synchronized (resendLock) {
                // Only the most recently armed task may resend; a task that was replaced or
                // cancelled returns here.
                if (pendingResend != this) {
                    return;
                }
                if (commandData != null)
                    sendDataWithDelay(tag,commandData, true,delayMs);
            }
        }
    }

    @Override
    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fixed positions 8 to 18 plus the last element, so the frame needs at least 19 elements
     * or get throws IndexOutOfBoundsException.
     */
    public void parseSleepData(ArrayList<Integer> command){
        //心率
        int heart_Status = command.get(8);
        int max = command.get(9);
        int avg = command.get(10);
        int min = command.get(11);
        //皮温
        int skinStatus = command.get(12);
        int skinBase = command.get(13);
        int skinDecimal=command.get(14);
        // Skin temperature is a little-endian 16-bit value in tenths. For example, base 0x2C (44)
        // and high byte 0x01 give (1 << 8) + 44 = 300, which becomes 30.0.
        int skinTemp = (skinDecimal << 8) + skinBase;
        //体位
        int position = command.get(15);
        //运动
        int activityLevel = command.get(16);
        //低压提醒
        int powerStatus = command.get(17);
        // 剩余电量 （%）
        int progress = command.get(18);
        // 是否充电
        int charge = command.get(command.size() - 1);
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        String p=decimalFormat.format((double) skinTemp / (double) 10);//format 返回的是字符串
        // DecimalFormat uses the default locale's decimal separator, so "30,0" must become "30.0"
        // before Double.parseDouble can read it.
        double skinTempF=Double.parseDouble(p.replace(",","."));

        BleRealTimeDataBean dataBean=new BleRealTimeDataBean();
        // Heart status is always set to 1; byte 8 goes to wear status instead.
        dataBean.setHeartStatus(1);
        dataBean.setWearStatus(heart_Status);

        dataBean.setHeartMax(max);
        dataBean.setHeartAvg(avg);
        dataBean.setHeartMin(min);

        dataBean.setSkinStatus(skinStatus);
        dataBean.setSkinTemperature(skinTempF);

        dataBean.setSleepPosition(position);
        dataBean.setActivityLevel(activityLevel);
        dataBean.setBatteryStatus(powerStatus);
        dataBean.setBatteryPercent(progress);
        dataBean.setChargingStatus(charge);
        // The bean stores the signal strength as a positive number, for example -67 becomes 67.
        int rssi = Math.abs(this.rssi);
        dataBean.setRssi(rssi);

        // Uploads for the current user's first baby; an empty list makes get(0) throw.
        BabyBean babyBean = MyApplication.user.getBabyBeanList().get(0);

        // The device address is sent with its colons removed and in lower case.
        SocketManager.uploadCurrentData(deviceAddress.replace(":", "").toLowerCase(), babyBean.getBabyid(), dataBean, null);
    }

    public String describeCommand(ArrayList<Integer> command) {
        // Commands with fewer than two elements get a fixed text, because the
        // SEND_DATA_REQUEST_HEADER case reads command.get(1).
        if(command == null || command.size() < 2) {
            return "size is 1 ! ";
        }
        String description = "unKnown";
        // Unboxes the first element, so a null element throws; headers not listed leave the text
        // as unKnown.
        switch (command.get(0)){
            case SEND_RESET_TIME_HEADER:
                description = "SEND_RESET_TIME_HEADER";
                break;
            case SEND_DATA_CLEAR:
                description = "SEND_DATA_CLEAR";
                break;
            case SEND_PARAM_HEADER:
                description = "SEND_PARAM_HEADER";
                break;
            case SEND_TARGET_HEADER:
                description = "SEND_TARGET_HEADER";
                break;
            case SEND_ALARM_HEADER:
                description = "SEND_ALARM_HEADER";
                break;
            case SEND_UNIT_CONVERSION:
                description = "SEND_UNIT_CONVERSION";
                break;
            case SEND_DATA_REQUEST_HEADER:
                description = "SEND_DATA_REQUEST_HEADER";
                description += "   " + describeRequest(command.get(1));
                break;
            case BT015_INCOMING_COMMAND:
                description = "BT015_INCOMING_COMMAND";
                break;
            case INCOMING_PHONE_COMMAND:
                description = "INCOMING_PHONE_COMMAND";
                break;
            case INCOMING_PHONE_NAME_COMMAND:
                description = "INCOMING_PHONE_NAME_COMMAND";
                break;
            case INCOMING_PHONE_NUM_COMMAND:
                description = "INCOMING_PHONE_NUM_COMMAND";
                break;
            case INCOMING_SMS_COMMAND:
                description = "INCOMING_SMS_COMMAND";
                break;
            case INCOMING_SMS_NAME_COMMAND:
                description = "INCOMING_SMS_NAME_COMMAND";
                break;
            case INCOMING_SMS_INDEX_COMMAND:
                description = "INCOMING_SMS_INDEX_COMMAND";
                break;
            case INCOMING_SMS_CONTENT_COMMAND:
                description = "INCOMING_SMS_CONTENT_COMMAND";
                break;
            case SEND_LONG_SIT_HEADER:
                description = "SEND_LONG_SIT_HEADER";
                break;
            case SEND_WECHAT_HEADER:
                description = "SEND_WECHAT_HEADER";
                break;
            case SEND_TURN_WRIST_HEADER:
                description = "SEND_TURN_WRIST_HEADER";
                break;
            case SEND_AUTO_HR_MEASURE_HEADER:
                description = "SEND_AUTO_HR_MEASURE_HEADER";
                break;
            case SEND_MAX_HR_ALARM_HEADER:
                description = "SEND_MAX_HR_ALARM_HEADER";
                break;
            case SEND_MANUAL_HR_MEASURE_HEADER:
                description = "SEND_MANUAL_HR_MEASURE_HEADER";
                break;

        }
        return description;
    }

    private String describeRequest(int request) {
        String description = "unKnown";
        switch (request){
            case REQUEST_MEMORY_STATE:
                description = "REQUEST_MEMORY_STATE";
                break;
            case REQUEST_STEP_COUNT_DATA:
                description = "REQUEST_STEP_COUNT_DATA";
                break;
            case REQUEST_SLEEP_COUNT_DATA:
                description ="REQUEST_SLEEP_COUNT_DATA";
                break;
            case REQUEST_DETAILED_STEP_COUNT_DATA:
                description ="REQUEST_DETAILED_STEP_COUNT_DATA";
                break;
            case REQUEST_HEART_RATE_DATA:
                description ="REQUEST_HEART_RATE_DATA";
                break;
            case REQUEST_EXERCISE_DATE:
                description ="REQUEST_EXERCISE_DATE";
                break;
            case REQUEST_EXERCISE_DATE_SUMMARY:
                description ="REQUEST_EXERCISE_DATE_SUMMARY";
                break;
        }
        return description;
    }

}
