/*
 * Runs the connecting screen in one of two modes chosen by an intent extra. In type 1 it only
 * animates a progress counter from 70 to 100 and then moves to the Wi-Fi setup screen. In any
 * other type it opens a TCP socket to the base station. A ReceiveMessageThread and a
 * SendMessageThread then share the socket, the step counter and the loop flags: the sender keeps
 * repeating a checksummed packet carrying the Wi-Fi name and password until the receiver sees a
 * reply. After that the code waits for SocketManager to report a connection, logs in with the
 * stored token, binds the device and finishes through finishWithResult, while Handler timeouts
 * close the screen with a failure if any stage stalls.
 */
package com.spark.halo.sleepsure.ui.connect.connecting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ProgressResultActivity;
import com.spark.halo.sleepsure.SetUpWiFiActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.utils.ActivityUtils;
import com.spark.halo.sleepsure.utils.ByteUtils;
import com.spark.halo.sleepsure.utils.LongLogUtil;
import com.spark.halo.sleepsure.utils.NetworkUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.WifiUtils;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class ConnectingActivity extends ProgressResultActivity implements SocketManager.ResultListener, SocketManager.LoginListener {
    private String tag = ConnectingActivity.class.getSimpleName();

    /**
     * Filled by the receive thread from reply bytes 9 to 14; it is passed to
     * SocketManager.bindDevice and saved on the first baby when the result is a success.
     */
    String baseStation;
    /**
     * When true, the next screen's intent is handed back to the caller through setResult with code
     * 3891 instead of being started.
     */
    boolean fromFragment;

    InetAddress serverAddress;

    /**
     * Static, so every instance shares it; onDestroy closes it, and a failed write or read sets it
     * to null.
     */
    static Socket socket;

    /**
     * 1 means progress animation only; any other value runs the socket handshake from onResume.
     */
    int connType = 1;

    /**
     * progressRunnable adds 1 every 10 ms, so the screen shows 71% to 99% and navigates on the
     * 30th tick, about 300 ms after it starts.
     */
    int progress = 70;

    // The station's hotspot address; the settings sleepsure.stationHost / sleepsure.stationPort
    // (Java system properties) point it elsewhere.
    String serverHost = System.getProperty("sleepsure.stationHost", "192.168.0.1");
    /**
     * Integer.getInteger parses the property and falls back to 8888 when it is absent or not a
     * number.
     */
    int serverPort = Integer.getInteger("sleepsure.stationPort", 8888);
    /**
     * Loop condition of ConnectThread; it is cleared once a socket is open, on timeout, on destroy
     * and when the credentials reply arrives.
     */
    boolean connectPending = true;
    int retryCount = 0;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    /**
     * Loop condition of ReceiveMessageThread, checked again before each blocking read.
     */
    boolean receiving = false;
    /**
     * Each read fills at most 1024 bytes, and each chunk read is parsed as one whole reply.
     */
    byte[] readBuffer = new byte[1024];
    int readLength = 0;

    /**
     * Created by ConnectThread once the socket is up and the receiver is running.
     */
    SendMessageThread sendThread;

    Handler progressHandler = new Handler();

    /**
     * Drives the type 1 path. It posts itself again until progress reaches 100, then navigates
     * once and finishes.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            progress++;
            if (progress < 100) {
                // The next tick is posted before the text changes; the 100 branch posts nothing,
                // so the chain ends there.
                progressHandler.postDelayed(this, 10);
                progressText.setText(progress + "%");
            } else {
                Intent intent = null;
                // Type 1 opens the Wi-Fi setup screen; any other type opens the result screen
                // already marked as a success.
                if (connType == 1) {
                    intent = new Intent(ConnectingActivity.this, SetUpWiFiActivity.class);
                } else {
                    intent = new Intent(ConnectingActivity.this, SetupWiFiResultActivity.class);
                    intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", true);
                }
                if (fromFragment) {
                    setResult(3891, intent);
                } else {
                    startActivity(intent);
                }
                finish();
            }
        }
    };

    Handler pollHandler = new Handler();

    /**
     * Logs the current network every 5 s until finishWithResult or onDestroy removes its
     * callbacks.
     */
    Runnable wifiInfoRunnable = new Runnable() {
        @Override
        public void run() {
            logWifiInfo();
            pollHandler.postDelayed(this, 5000);
        }
    };

    Handler timeoutHandler = new Handler();

    /**
     * Runs on the main thread, because the Handler was created with the activity. It clears both
     * thread loops and then fails the setup.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            sendLoop = false;
            receiving = false;
            Logger.error(tag, "Connection Timed Out！");
            onConnectTimeout();
        }
    };

    /**
     * Set on each connect error.
     */
    boolean connectFailed = false;
    /**
     * Loop condition of SendMessageThread. The step 2 send, the AP-close reply, a write error, the
     * timeout and onDestroy all clear it.
     */
    boolean sendLoop = true;
    boolean ready = false;
    /**
     * 1 sends the credentials packet again every 3 s, 2 sends the AP-exit packet once, and 3 sends
     * the packet labelled Bluetooth MAC. ConnectThread sets it to 1 and the receive thread moves
     * it to 2.
     */
    int taskStep;
    /**
     * Guard that lets finishWithResult navigate only once, even when a timeout, a failed write and
     * a callback all call it.
     */
    boolean finished;
    Intent resultIntent = new Intent();
    /**
     * Only the first sendMessageSuccess callback is acted on; later calls return at once.
     */
    boolean messageSent;

    ImageView loadingImage;
    long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        ActivityUtils.addActivity(this);

        // The extra keys must match the sender's keys exactly as they are spelled here, including
        // the password key.
        connType = getIntent().getIntExtra("ConnectingActivity.TYPE_CONN_EXTRA", 1);
        wifiSsid = getIntent().getStringExtra("ConnectingActivity.WIFI_SSID_EXTRA");
        wifiPassword = getIntent().getStringExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA");
        fromFragment = getIntent().getBooleanExtra("ConnectingActivity.IS_FRAGMENT_CONN", false);
        // Overridden below, so this call also sets the title, starts the type 1 progress and
        // starts the spinner.
        autoLoginByToken();

        pollHandler.post(wifiInfoRunnable);
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        // loadingImage is looked up here, so startLoadingAnimation must run after this line.
        loadingImage = (ImageView) findViewById(R.id.loading_iv);

        // Only type 1 starts the progress counter; the other path ends only through
        // finishWithResult.
        if (connType == 1) {
            titleText.setText(R.string.Connecting_to_Base_Station);
            // start progress
            progressHandler.postDelayed(progressRunnable, 100);
        } else {
            titleText.setText(R.string.Connecting_to_WiFi_);
        }
        // start loading animation
        startLoadingAnimation();
    }

    /**
     * 开始loading 动画
     */
    public void startLoadingAnimation() {
        // One full turn about the view's centre every 12 s, at a constant speed and repeating
        // without end.
        RotateAnimation rotate = new RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.5F);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(12000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(true);
        rotate.setStartOffset(0);
        loadingImage.setAnimation(rotate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "connType:" + connType);
        // On every resume the connect flags are reset and a new ConnectThread starts the
        // handshake.
        if (connType != 1) {// if connecting to wifi, connect to server first
            connectPending = true;
            retryCount = 0;
            receiving = false;
            new ConnectThread().start();
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing the three flags lets the worker loops end. Closing the socket makes a read that
        // is blocked in ReceiveMessageThread throw, so that thread exits too.
        connectPending = false;
        sendLoop = false;
        receiving = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Drops any pending timeout and Wi-Fi logging so they cannot fire after the activity is
        // gone.
        timeoutHandler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void sendMessageSuccess(boolean success, final String message) {
        if (messageSent) {
            return;
        }
        messageSent = true;
        if (!success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(ConnectingActivity.this, "error:" + message);
                }
            });
        }
        finishWithResult(success);
    }

    @Override
    public void onLoginResult(boolean success, int error, String result) {
        if (success) {
            // The login succeeded, so the earlier timeout is dropped and a new 60 s limit covers
            // the bind reply.
            timeoutHandler.removeCallbacksAndMessages(null);
            // Uses the first baby's id; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            int userid = MyApplication.user.getBabyBeanList().get(0).getBabyid();
            SocketManager.bindDevice(baseStation, "123456", userid, this);
            timeoutHandler.postDelayed(timeoutRunnable, 60000);
        } else {
            // A failed login only shows a toast; the screen stays open.
            ToastUtil.showLongToast(this, "soket login error!");
        }
    }

    /**
     * Can be called from ConnectThread as well as the timeout, so the finish is moved onto the UI
     * thread.
     */
    public void onConnectTimeout() {
        connectPending = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(false);
            }
        });
    }

    /**
     * Stops the timeout and Wi-Fi polling, marks the screen finished, and on success stores
     * baseStation on the first baby. It then sends the SSID and the success flag to
     * SetupWiFiResultActivity, either as the caller's result or as a new screen.
     */
    public void finishWithResult(boolean success) {
        if (finished) {
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        finished = true;
        if (success) {
            BabyBean babyBean = MyApplication.user.getBabyBeanList().get(0);
            babyBean.setBasestation(baseStation);
        }
        Intent intent = new Intent(this, SetupWiFiResultActivity.class);
        intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", wifiSsid);
        intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", success);
        if (fromFragment) {
            setResult(3891, intent);
        } else {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Polls SocketManager.connectStatus once a second on a new thread. After 6 seconds in the
     * connected state it logs in with the stored token, and onLoginResult continues. After 60
     * seconds spent not connected it fails with a toast. The two counters are never reset, so a
     * connection that drops after 3 seconds still needs only 3 more connected seconds.
     */
    public void waitForConnection(String basestation) {
        this.baseStation = basestation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int countAfterConnected = 0;
                int countBeforeConnected = 0;
                boolean stop = true;
                while (stop) {
                    try {
                        if (SocketManager.connectStatus == SocketState.SocketConnected) {
                            Thread.sleep(1000);
                            countAfterConnected++;
                            if (countAfterConnected >= 6) {
                                // The token is read under this key and passed through as is, even
                                // when the stored value is null.
                                String token = PreferenceUtil.getPreferences(ConnectingActivity.this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                                SocketManager.login(token, ConnectingActivity.this);
                                stop = false;
                            }
                        } else {
                            Logger.error(tag, "Successfully sent information, waiting to connect to the network。" + SocketManager.connectStatus);
                            // While waiting, any pending activity timeout is cancelled, so the
                            // 60-second count becomes the only deadline.
                            timeoutHandler.removeCallbacksAndMessages(null);
                            Thread.sleep(1000);
                            countBeforeConnected++;
                            if (countBeforeConnected >= 60) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showLongToast(ConnectingActivity.this, "Something went wrong, please try again later.");
                                        finishWithResult(false);
                                    }
                                });
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.error(tag, "receive task error InterruptedException");
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
    }


    /**
     * @category Underlying socket bytes write.
     */
    private void writeBytes(byte[] buffer) {
        try {
            try {
                outputStream = socket.getOutputStream();
            } catch (Exception e) {
                Logger.error(tag, "get output stream error:" + e.toString());
                finishWithResult(false);
                return;
            }
            outputStream.write(buffer);
        } catch (IOException e) {
            Logger.error(tag, "Send error, jump to the main interface!!:" + e.toString());
            sendLoop = false;
            socket = null;
            finishWithResult(false);
        }
    }

    /**
     * 算法验证验证CRC32的校验码
     */
    protected int crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        System.out.println(crc32.getValue());
        System.out.println(Integer.toHexString((int) crc32.getValue()));
        return (int) crc32.getValue();
    }


    /**
     * @category Polling thread sends data.
     */
    class SendMessageThread extends Thread {
        @Override
        public void run() {
            Logger.error(tag, "Prepare to send message task");
            while (sendLoop) {
                {
                    if (taskStep == 1) {
                        Log.e(tag, "SendMsgThread.start()");
                        ArrayList<Integer> byteArrayList = new ArrayList<>();
                        // Payload starts with 0x10 0x00. In a full packet these land at offsets 6
                        // and 7, after the 2 length bytes and 4 checksum bytes, where the receive
                        // thread looks for the reply's command.
                        byteArrayList.add(0x10);
                        byteArrayList.add(0x00);
                        byteArrayList.add(0x01);
                        // The name and password go as their UTF-8 bytes, each led by its byte count.
                        byte[] ssidBytes = wifiSsid.getBytes(StandardCharsets.UTF_8);
                        // Each count is one byte. Integer.byteValue keeps only the low 8 bits, so
                        // a name longer than 255 bytes gets a wrapped count. For example, "Home"
                        // adds 4 and then 0x48 0x6F 0x6D 0x65.
                        byteArrayList.add(ssidBytes.length);

                        for (int s = 0; s < ssidBytes.length; s++) {
                            Log.e(tag, "sendbyte[" + s + "]:" + ssidBytes[s]);
                            byteArrayList.add((int) ssidBytes[s]);
                        }

                        byte[] passwordBytes = wifiPassword.getBytes(StandardCharsets.UTF_8);
                        byteArrayList.add(passwordBytes.length);
                        for (int p = 0; p < passwordBytes.length; p++) {
                            // Only an asterisk is logged for each password byte, so the password
                            // stays out of the log.
                            Log.e(tag, "sendbyte[" + p + "]:*");
                            byteArrayList.add((int) passwordBytes[p]);
                        }


                        // 0x12 is 18, the count of the 18 host characters that follow.
                        byteArrayList.add(0x12);
                        // server host, 18 characters
                        for (int d = 0; d < 18; d++) {
                            String s = "www.device.example";
                            Log.e(tag, "sendbyte[" + d + "]:" + s.charAt(d));
                            // Casting the char to byte keeps its low 8 bits.
                            byteArrayList.add((int) (byte) s.charAt(d));
                        }

                        byteArrayList.add(0x1B);
                        byteArrayList.add((int) (byte) 7082);


                        // The checksum covers only this payload, not the length and checksum bytes
                        // added in front of it.
                        byte[] temp = new byte[byteArrayList.size()];
                        for (int index = 0; index < temp.length; index++) {
                            Integer i = byteArrayList.get(index);
                            temp[index] = i.byteValue();
                        }

                        int crcVal = crc32(temp);
                        String crc32Str = ByteUtils.padHex(crcVal, 8);
                        // The string is cut into four two-character slices, crc1 from the left and
                        // crc4 from the right. For "1a2b3c4d", crc4 is 0x4d and crc1 is 0x1a, so
                        // the packet carries 4D 3C 2B 1A.
                        String crc4 = crc32Str.substring(6, 8);
                        String crc3 = crc32Str.substring(4, 6);
                        String crc2 = crc32Str.substring(2, 4);
                        String crc1 = crc32Str.substring(0, 2);


                        int crcInt4 = Integer.parseInt(crc4, 16);
                        int crcInt3 = Integer.parseInt(crc3, 16);
                        int crcInt2 = Integer.parseInt(crc2, 16);
                        int crcInt1 = Integer.parseInt(crc1, 16);

                        ArrayList<Integer> packetList = new ArrayList<Integer>();

                        // The constants sum to 32, so dataLen is the payload size (name + password
                        // + 26) plus the 6 header bytes, which is the full packet length. A 4-byte
                        // name and an 8-byte password give 44.
                        int dataLen = ssidBytes.length + 10 + 1 + passwordBytes.length + 1 + 18 + 2;
                        // (byte) keeps the low 8 bits and >> 8 gives the next 8, so 300 is sent as
                        // 0x2C 0x01.
                        packetList.add((int) (byte) dataLen);
                        packetList.add((int) (byte) (dataLen >> 8));// length, low byte first

                        // CRC32 checksum, low byte first
                        packetList.add(crcInt4);
                        packetList.add(crcInt3);
                        packetList.add(crcInt2);
                        packetList.add(crcInt1);

                        packetList.addAll(byteArrayList);

                        int writebyteLen = packetList.size();
                        byte[] writebyte = new byte[writebyteLen];
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int index = 0; index < writebyteLen; index++) {
                            int i = packetList.get(index);
                            writebyte[index] = (byte) i;
                            if (i >= 10) {
                                stringBuffer.append("0x" + Integer.toHexString(i & 0xff) + (index == writebyteLen - 1 ? "" : ","));
                            } else {
                                stringBuffer.append("0x0" + Integer.toHexString(i & 0xff) + (index == writebyteLen - 1 ? "" : ","));
                            }
                        }

                        // Only the byte count is logged here, because the packet holds the
                        // password.
                        LongLogUtil.logLong(tag, "sendbyte(发送SSID):" + writebyteLen + " bytes");
                        writeBytes(writebyte);

                        // Exit hotspot connection
                    } else if (taskStep == 2) {
                        // Fixed bytes with no checksum computed. Bytes 6 and 7 are 0x11 0x00, the
                        // same pair the receive thread matches in a 9-byte reply.
                        ArrayList<Integer> byteArrayList = new ArrayList<>();
                        byteArrayList.add(0x09);
                        byteArrayList.add(0x00);
                        byteArrayList.add(0xC3);
                        byteArrayList.add(0x20);
                        byteArrayList.add(0xA2);
                        byteArrayList.add(0x95);
                        byteArrayList.add(0x11);
                        byteArrayList.add(0x00);
                        byteArrayList.add(0x01);

                        byte[] temp = new byte[byteArrayList.size()];

                        StringBuffer stringBuffer = new StringBuffer();
                        for (int index = 0; index < temp.length; index++) {
                            Integer i = byteArrayList.get(index);
                            temp[index] = i.byteValue();
                            if (i >= 10) {
                                stringBuffer.append("0x" + Integer.toHexString(i & 0xff) + (index == temp.length - 1 ? "" : ","));
                            } else {
                                stringBuffer.append("0x0" + Integer.toHexString(i & 0xff) + (index == temp.length - 1 ? "" : ","));
                            }

                        }
                        LongLogUtil.logLong(tag, "sendbyte(退出AP):" + stringBuffer.toString());
                        writeBytes(temp);
                        // Sent once; clearing the flag ends the send thread after its next sleep.
                        sendLoop = false;
                        // Send bluetooth address
                    } else if (taskStep == 3) {
                        // Built the same way as step 1: a fixed payload, then its CRC-32 prepended
                        // in the same byte order.
                        ArrayList<Integer> byteArrayList = new ArrayList<Integer>();
                        byteArrayList.add(0x12);
                        byteArrayList.add(0x00);
                        byteArrayList.add(0x01);
                        byteArrayList.add(0x01);
                        byteArrayList.add(0x54);
                        byteArrayList.add(0x6C);
                        byteArrayList.add(0x0E);
                        byteArrayList.add(0x9B);
                        byteArrayList.add(0x6B);
                        byteArrayList.add(0xC7);

                        byte[] temp = new byte[byteArrayList.size()];
                        for (int index = 0; index < temp.length; index++) {
                            Integer i = byteArrayList.get(index);
                            temp[index] = i.byteValue();
                        }

                        int crcVal = crc32(temp);
                        String crc32Str = ByteUtils.padHex(crcVal, 8);
                        String crc4 = crc32Str.substring(6, 8);
                        String crc3 = crc32Str.substring(4, 6);
                        String crc2 = crc32Str.substring(2, 4);
                        String crc1 = crc32Str.substring(0, 2);


                        int crcInt4 = Integer.parseInt(crc4, 16);
                        int crcInt3 = Integer.parseInt(crc3, 16);
                        int crcInt2 = Integer.parseInt(crc2, 16);
                        int crcInt1 = Integer.parseInt(crc1, 16);

                        ArrayList<Integer> packetList = new ArrayList<Integer>();


                        // 16 is the full packet length: the 6 length and checksum bytes plus the
                        // 10 payload bytes, low byte first.
                        packetList.add((int) (byte) 16);
                        packetList.add((int) (byte) 0x00);
                        // CRC32 checksum, low byte first
                        packetList.add(crcInt4);
                        packetList.add(crcInt3);
                        packetList.add(crcInt2);
                        packetList.add(crcInt1);

                        packetList.addAll(byteArrayList);

                        int writebyteLen = packetList.size();
                        byte[] writebyte = new byte[writebyteLen];
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int index = 0; index < writebyteLen; index++) {
                            int i = packetList.get(index);
                            writebyte[index] = (byte) i;
                            if (i >= 10) {
                                stringBuffer.append("0x" + Integer.toHexString(i & 0xff) + (index == writebyteLen - 1 ? "" : ","));
                            } else {
                                stringBuffer.append("0x0" + Integer.toHexString(i & 0xff) + (index == writebyteLen - 1 ? "" : ","));
                            }
                        }

                        LongLogUtil.logLong(tag, "sendbyte(蓝牙MAC):" + stringBuffer.toString());
                        writeBytes(writebyte);
                        Logger.error(tag, "Send data via hotspot (send bluetooth MAC)：" + writebyte.length);

                    }
                    try {
                        // The 3 s pause sets the resend rate. An interrupt is only logged and the
                        // loop goes on.
                        sleep(3000);
                    } catch (InterruptedException e) {
                        Logger.error(tag, "send data Thread.sleep erro：" + e.toString());
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * @category Read data polling thread.
     */
    class ReceiveMessageThread extends Thread {
        @Override
        public void run() {
            Logger.error(tag, "Start receiving message task");
            while (receiving) {
                try {
                    byte[] readbyte;
                    while (receiving && (readLength = inputStream.read(readBuffer)) > 0) {
                        readbyte = Arrays.copyOf(readBuffer, readLength);
                        ArrayList<Integer> byteArrayList = new ArrayList<>();
                        String str = "";
                        for (int i = 0; i < readbyte.length; i++) {
                            String ss = Integer.toHexString(readbyte[i] & 0xFF);
                            if (ss.length() == 1) {
                                ss = "0" + ss;
                            }
                            str = str + " " + ss;
                            byteArrayList.add(readbyte[i] & 0xff);
                        }
                        Logger.error(tag, "Received the task successfully str:" + str);
                        // Credentials reply. Bytes 9 to 14 become the base station id. The step
                        // moves to 2 so the sender's next pass closes the AP. Receiving and
                        // connecting stop, and waitForConnection starts.
                        if (byteArrayList.size() > 14 && byteArrayList.get(6) == 0x10
                                && byteArrayList.get(7) == 0x00) {
                            baseStation = ByteUtils.toHex6Bytes(byteArrayList.get(9), byteArrayList.get(10), byteArrayList.get(11),
                                    byteArrayList.get(12), byteArrayList.get(13), byteArrayList.get(14));
                            taskStep = 2;
                            receiving = false;
                            connectPending = false;
                            waitForConnection(baseStation);
                            Logger.error(tag, "Send SSID successfully");
                        } else if (byteArrayList.size() == 9 && byteArrayList.get(6) == 0x11 && byteArrayList.get(7) == 0x0) {
                            Logger.error(tag, "Close the AP mode of the base station successfully");
                            sendLoop = false;
                        } else if (byteArrayList.size() > 7 && byteArrayList.get(6) == 0x12 && byteArrayList.get(7) == 0x0) {
                            taskStep = 2;
                            receiving = false;
                            waitForConnection(baseStation);
                            Logger.error(tag, "Send WiFi name and password successfully");
                        }


                    }
                    // A result of -1 means the peer closed the stream. If the loop ended because
                    // receiving was cleared instead, readLength still holds the last positive
                    // count and this branch is skipped.
                    if (readLength == -1) {
                        Logger.error(tag, "Receive task error  ReadbyteLen == -1");
                        socket = null;
                        receiving = false;
                    }
                } catch (IOException e) {
                    Logger.error(tag, "receive task error IOException");
                    e.printStackTrace();
                    receiving = false;

                    socket = null;
                }
            }
        }
    }

    /**
     * Logging only, for diagnosing which network the phone is on during setup; it is driven by
     * wifiInfoRunnable.
     */
    private void logWifiInfo() {
        String ssid = WifiUtils.getCurrentSsid(this);
        Logger.error(tag, "Currently connected wifiSSID：" + ssid);
        String ipStr = NetworkUtils.getIpAddress(this);
        Logger.info(tag, "Current IP Address：" + ipStr);
    }

    /**
     * @category Connect thread socket.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {


            while (connectPending) {
                try {
                    timeoutHandler.postDelayed(timeoutRunnable, 180000);
                    Logger.error(tag, "connect to the server");
                    serverAddress = InetAddress.getByName(serverHost);
                    // The Socket constructor blocks until it connects or throws, which is why this
                    // runs off the main thread.
                    socket = new Socket(serverHost, serverPort);
                    connectPending = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // The receiver is started before anything is sent, so the first reply can't
                    // arrive unread.
                    inputStream = socket.getInputStream();
                    receiving = true;
                    new ReceiveMessageThread().start();

                    sleep(1000);
                    sendThread = new SendMessageThread();
                    // taskStep is set before start, so the sender's first pass sends the
                    // credentials packet.
                    taskStep = 1;
                    sendThread.start();

                } catch (IOException e) {
                    Logger.error(tag, "connect to server error:" + e.toString());
                    connectFailed = true;
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // An interrupt during the 1 s pause ends the setup as a failure through
                    // onConnectTimeout, which also clears connectPending and stops this loop.
                    Logger.error(tag, "connect to server error:" + e.toString());
                    connectFailed = true;
                    e.printStackTrace();
                    if (connectFailed) {
                        // connection failed, finish current activity
                        onConnectTimeout();
                    }
                }
            }
        }
    }


}
