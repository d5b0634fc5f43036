/*
 * Sends command byte lists to the connected device through a GATT write characteristic and, on
 * request, keeps resending them on a timer until an acknowledgement is released. writeData and
 * sendDataWithRetry turn the Integer list into bytes and write it with a few blocking retries.
 * When asked to, they then post a ResendTask on a main-looper handler, whose run starts a worker
 * thread that calls sendDataWithRetry again, and that call posts the next task. resendGeneration,
 * reSendRunnable and lock tie the paths together: releaseAck raises the generation under lock so
 * older tasks stop, and wakes threads blocked in awaitAck or waitForResponse.
 */
package com.spark.halo.sleepsure.ui.connect.bleservice;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.spark.halo.sleepsure.ble.CommandSender;
import com.spark.halo.sleepsure.log.Logger;

import java.util.ArrayList;

/**
 * the base helper of bluetooth
 */



public abstract class BaseBleService extends BleDeviceManager implements CommandSender {
    /**
     * Write side of the connection with a resend loop on top. Only the most recently scheduled
     * resend is held here; releaseAck removes that one and ends every other chain at its next run.
     */
    Runnable reSendRunnable;
    /**
     * Stamp copied into every ResendTask; a task or chain whose stamp no longer matches stops.
     * Only releaseAck increments it, under lock, and it is volatile so the main-thread check and
     * the worker threads see the new value.
     */
    private volatile int resendGeneration;
    /**
     * Resend interval in ms used by writeData; callers of sendDataWithRetry pass their own.
     */
    private final int resendDelay = 3000;
    /**
     * Monitor shared by awaitAck, waitForResponse and releaseAck; it also makes the generation
     * check and the post in sendDataWithRetry one step.
     */
    public final Object lock = new Object();
    public final int writeDelay = 500;
    public static final String TAG = "b";
    /**
     * Bound to the main looper, so ResendTask.run executes on the main thread and has to move the
     * blocking write onto a new thread.
     */
    Handler reSendHandler = new Handler(Looper.getMainLooper());

    /**
     * Blocks the caller's thread. With every write failing it makes three writes with two 500 ms
     * sleeps (1 s in all) before logging the give-up message.
     */
    public void writeData(String bleSource, ArrayList<Integer> commandData, boolean isResend) {
        StringBuffer commandDataSB = new StringBuffer();
        if (this.bluetoothGatt == null) {
            Logger.error(bleSource, "mBluetoothGatt is null");
            return;
        }
        // A missing service posts reconnectRunnable through restartConnection, while a missing
        // characteristic only logs and returns.
        BluetoothGattService gattService = bluetoothGatt.getService(getServiceUuid(32));
        if (gattService == null) {
            Logger.error(bleSource, "SERVICE is null");
            restartConnection();
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(getServiceUuid(33));
        if (characteristic == null) {
            Logger.error(bleSource, "SRS_Characteristic_WRITE is null");
            return;
        }
        int commandSize = commandData.size();
        byte[] command = new byte[commandSize];

        for (int i = 0; i < commandSize; i++) {
            // Each Integer is narrowed to its low 8 bits, so 0x1A5 becomes the byte 0xA5, while
            // the log string still shows "0x1a5".
            command[i] = (byte) ((int) commandData.get(i));
            commandDataSB.append("0x" + Integer.toHexString((int) commandData.get(i)) + ",");
        }
        commandDataSB.append("(size:" + commandSize + ")");
        characteristic.setValue(command);

        // On API levels above 30 the write needs the runtime BLUETOOTH_CONNECT permission; without
        // it the method returns before writing, so no resend chain starts.
        if (android.os.Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(BaseBleService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(bleSource, "sendData 没有蓝牙权限：" + commandDataSB.toString());
            return;
        }
        boolean result = this.bluetoothGatt.writeCharacteristic(characteristic);
        Logger.info(bleSource, "send data:" + commandDataSB.toString() + " successful?" + result);

        // Trace with every write failing: the counter goes 1 (sleep, write), 2 (sleep, write), 3
        // (break), giving three writes in total.
        int reSentTime = 0;
        while (!result) {
            reSentTime++;
            if (reSentTime == 3) {
                Logger.info(bleSource, "Reposted 3 times！！！");
                break;
            }
            sleep(500);
            if (this.bluetoothGatt != null) {
                result = this.bluetoothGatt.writeCharacteristic(characteristic);
            }
            Logger.info(bleSource, "send data:" + commandDataSB.toString() + " successful?" + result);
        }
        Logger.info(bleSource, "whether to resend？？？：" + isResend);
        // The resend is scheduled whatever the write result. It repeats every 3 s until
        // releaseAck.
        if (!isResend) {
            return;
        }
        Logger.info(bleSource, "Resend");
        // 发送
        ResendTask task = new ResendTask(commandData, resendDelay, bleSource);
        // The stamp is read without lock. If releaseAck runs between this read and the post, the
        // task is still posted, but its run sees the mismatch and does nothing.
        task.generation = resendGeneration;
        reSendRunnable = task;
        reSendHandler.postDelayed(reSendRunnable, resendDelay);
    }

    /**
     * This matches writeData, but with five attempts (up to 2 s of sleeping) and a caller-chosen
     * resend interval.
     */
    public void sendDataWithRetry(String bleSource, ArrayList<Integer> commandData, boolean isResend, int delay) {
        // Stamps the call with the generation current at entry, so a releaseAck that arrives while
        // this call sleeps through its retries stops the chain before the next task is posted.
        sendDataWithRetry(bleSource, commandData, isResend, delay, resendGeneration);
    }

    private void sendDataWithRetry(String bleSource, ArrayList<Integer> commandData, boolean isResend, int delay, int generation) {
        StringBuffer commandDataSB = new StringBuffer();
        if (this.bluetoothGatt == null) {
            Logger.error(bleSource, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(getServiceUuid(32));
        if (gattService == null) {
            Logger.error(bleSource, "SERVICE is null");
            restartConnection();
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(getServiceUuid(33));
        if (characteristic == null) {
            Logger.error(bleSource, "SRS_Characteristic_WRITE is null");
            return;
        }
        int commandSize = commandData.size();
        byte[] command = new byte[commandSize];

        for (int i = 0; i < commandSize; i++) {
            command[i] = (byte) ((int) commandData.get(i));
            commandDataSB.append("0x" + Integer.toHexString((int) commandData.get(i)) + ",");
        }
        commandDataSB.append("(size:" + commandSize + ")");
        characteristic.setValue(command);

        if (android.os.Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(BaseBleService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(bleSource, "sendData 没有蓝牙权限：" + commandDataSB.toString());
            return;
        }
        boolean result = this.bluetoothGatt.writeCharacteristic(characteristic);
        Logger.info(bleSource, "send data:" + commandDataSB.toString() + " successful?" + result);

        int reSentTime = 0;
        while (!result) {
            reSentTime++;
            if (reSentTime == 5) {
                break;
            }
            sleep(500);
            result = this.bluetoothGatt.writeCharacteristic(characteristic);
            Logger.info(bleSource, "send data:" + commandDataSB.toString() + " successful?" + result);
        }
        if (!isResend) {
            return;
        }
        // Holding lock makes the check and the post one step against releaseAck's increment, so a
        // chain released during the retries is not rescheduled; a task posted just before the
        // increment finds the new value when it runs.
        synchronized (lock) {
            if (generation != resendGeneration) {
                return;
            }
            ResendTask task = new ResendTask(commandData, delay, bleSource);
            task.generation = generation;
            reSendRunnable = task;
            reSendHandler.postDelayed(reSendRunnable, delay);
        }
    }


    @Override
    public void sendFrame(ArrayList<Integer> commandData) {
        onValueReceived(commandData);
    }
    /**
     * Each run resends with isResend true, which schedules the next run. The chain ends only
     * through releaseAck or an early return before the write.
     */
    class ResendTask implements Runnable {

        /**
         * The same list object is passed along the whole chain, so later changes a caller makes to
         * it change what is resent.
         */
        ArrayList<Integer> commandData;
        private int delay;
        String sourceTag;
        int generation;

        public ResendTask(ArrayList<Integer> commandData, int delay, String sourceTag) {
            this.commandData = commandData;
            this.delay = delay;
            this.sourceTag = sourceTag;
        }

        @Override
        public void run() {
            Logger.info(TAG, "Whether to resend the command：" + commandData);
            // A null list or a stale generation ends the chain here. Otherwise the write runs on a
            // new thread, because sendDataWithRetry sleeps and this run is on the main looper.
            if (this.commandData != null && generation == resendGeneration) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendDataWithRetry(sourceTag, commandData, true, delay, generation);
                    }
                }).start();
            }
        }
    }
    @Override
    public void sleep(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts cn first and then the payload in order, e.g. buildCommand(5, 1, 2) gives [5, 1, 2];
     * values are not range-checked here and are narrowed to bytes only when written.
     */
    public ArrayList<Integer> buildCommand(int cn, int... payload) {
        ArrayList<Integer> command = new ArrayList<Integer>();
        command.add(cn);
        for (int i : payload) {
            command.add(i);
        }
        return command;
    }

    /**
     * Blocks until releaseAck calls notifyAll; an interrupt also ends the wait.
     */
    public void awaitAck() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 延迟时间
    public void waitForResponse(int delay) {
        synchronized (lock) {
            try {
                lock.wait(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stops every pending resend and wakes every thread waiting in awaitAck. A wait
     * that starts after this call is not woken by it.
     */
    public void releaseAck() {
        // removeCallbacks runs outside lock and before the increment; the increment is what stops
        // a task already dequeued or a worker thread still inside its retries.
        if (reSendRunnable != null) {
            Logger.error(TAG, " reSendHandler.removeCallbacks(reSendRun);");

            reSendHandler.removeCallbacks(reSendRunnable);
        }
        synchronized (lock) {
            resendGeneration++;
            lock.notifyAll();
        }
    }
}
