/*
 * All state is static: the connection fields, a table of pending replies keyed by request id, and
 * a listener slot or list for each push kind. connect starts one thread per session in run. That
 * thread opens the socket, publishes the writer and feeds each line to receive. request can be
 * called from any thread; it parks its ReplyHandler in pending until receive matches the id or
 * closeSocket fails it. A session counter lets disconnect, or a newer connect, retire an older
 * thread. Pushes that change stored data are saved through RealmRepository before their listener
 * hears of them.
 */
package com.spark.halo.sleepsure.utils.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.BleRealTimeDataBean;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.bean.SleepRecord;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.utils.ApiUrls;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The app's live channel to its server: one TLS connection to ApiUrls.host on ApiUrls.socketPort
 * that carries JSON, one object a line. The app sends requests {"id":n,"cmd":name,...}; the
 * server answers each with {"id":n,"code":0|error,"msg":...,"data":...} and pushes events as
 * {"push":kind,"data":...}. Dates travel as epoch milliseconds. A dropped connection is opened
 * again until disconnect() is called. Every callback runs on the main looper.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";

    /**
     * In this class it is written only through setState, which also tells the status listeners.
     */
    public static volatile SocketState connectStatus = SocketState.SocketDisconnected;
    /** True after the server accepted login(token) on the current connection. */
    public static volatile boolean loginSucceeded;
    /** Set on each new connection; MainActivity reads and clears it to scan for devices again. */
    public static volatile boolean connected;
    /** While true (login and title screens) a pushed "login is invalid" opens no dialog. */
    public static volatile boolean loginInvalidHandled;
    /** Connection bookkeeping: the last tracker connection error pushed, the connection attempts
     * of the current connect(), and the reconnects since the last good connection. */
    public static volatile int errorType, attemptCount, retryCount;

    public interface ConnectedListener {
        void onConnected();
    }

    public interface ConnectStatusListener {
        void onSocketStateChanged(SocketState state);
    }

    public interface LoginListener {
        void onLoginResult(boolean success, int errCode, String msg);
    }

    public interface ResultListener {
        void sendMessageSuccess(boolean success, String message);
    }

    public interface TrackerDataListener {
        void onRealtimeDataReceived(RealTimeDataBean data);
    }

    public interface TrackerStatusListener {
        void onSnoozeConfigUpdated(int type, String deviceAddress, SleepRecord record);
    }

    public interface TrackerSignalListener {
        void onBleDataReceived(int type, String deviceAddress, int battery);
    }

    public interface ConnectErrorListener {
        void onDataUpdated(int type, boolean changeConnType);
    }

    public interface AlertDismissListener {
        void onDeviceHeartbeat(int code, boolean dismissed);
    }

    public interface CalibrationListener {
        void onCalibrated(int mode, boolean success);
    }

    public interface FirmwareUpdateListener {
        void firmWareUpdate(boolean updateTracker, boolean updateBStation, String trackerVersionOld,
                            String trackerVersionNew, String bstationVersionOld, String bstationVersionNew,
                            String trackerZipUrl, String bstationZipUrl, String trackerAddress, String bstationAddress);
    }

    public interface AccountUpdateListener {
        void onAccountUpdated(AccountBean account);
    }

    public interface SecondaryUserListener {
        enum SecondaryUserAction {ADD, DELETE}

        void onSecondaryUserChanged(String action, SecondaryUserAction secondaryUserAction);
    }

    public interface IntervalListener {
        void onBatteryLevel(int level);
    }

    public interface HistorySyncListener {
        void onDataLoaded(HistoryChangeEvent changeEvent);

        void onAlertsLoaded(RealmList<AlertData> alertDataList);

        void onRealtimeHistory(HistoryDataInfo history);
    }

    /** Answer to getHistoryData and getAlertHistory. */
    public interface HistoryResultListener {
        void onResult(HistoryChangeEvent event);
    }

    /**
     * code is the server's, with 0 for success, or -1 when the send failed or the connection
     * closed first. data may be null.
     */
    private interface ReplyHandler {
        void onReply(int code, String msg, JsonElement data);
    }

    /**
     * Runs one save against the repository, which reports the outcome through done.
     */
    private interface Save {
        void into(RealmRepository repository, RealmRepository.Callback done);
    }

    /**
     * A Date goes out as a JSON number of epoch milliseconds and is read back with getAsLong.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, c) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, c) -> new Date(json.getAsLong()))
            .create();

    /**
     * Copy-on-write lists let the reader thread loop over them while screens add or remove
     * listeners on the main thread.
     */
    private static final List<ConnectStatusListener> connectStatusListeners = new CopyOnWriteArrayList<>();
    private static final List<ConnectedListener> connectedListeners = new CopyOnWriteArrayList<>();
    private static final List<TrackerDataListener> trackerDataListeners = new CopyOnWriteArrayList<>();
    private static final List<TrackerStatusListener> trackerStatusListeners = new CopyOnWriteArrayList<>();
    private static final List<TrackerSignalListener> trackerSignalListeners = new CopyOnWriteArrayList<>();
    private static final List<ConnectErrorListener> connectErrorListeners = new CopyOnWriteArrayList<>();
    private static final List<AlertDismissListener> alertDismissListeners = new CopyOnWriteArrayList<>();
    /**
     * A single slot keeps only the last listener set; setting null empties it.
     */
    private static volatile TrackerStatusListener trackerStatusListener;
    private static volatile CalibrationListener calibrationListener;
    private static volatile FirmwareUpdateListener firmwareListener;
    private static volatile JsonObject firmwareOffer; // came while no screen listened; the next listener gets it
    private static volatile AccountUpdateListener accountListener;
    private static volatile SecondaryUserListener secondaryUserListener;
    private static volatile IntervalListener intervalListener;
    private static volatile HistorySyncListener historySyncListener;

    /**
     * An entry leaves on its reply, on a send failure or in closeSocket, whichever comes first.
     * Because each of these uses remove, only one of them runs the handler.
     */
    private static final Map<Integer, ReplyHandler> pending = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and keep growing for the life of the process.
     */
    private static final AtomicInteger nextId = new AtomicInteger();
    /** Bumped by connect and disconnect; a connection thread of an older session stops. */
    private static final AtomicInteger session = new AtomicInteger();
    /**
     * Set only while a session's connection is open; closeSocket nulls both, and request reads
     * null as not connected.
     */
    private static volatile SSLSocket socket;
    private static volatile Writer writer;
    /**
     * Keeps the application context, so broadcasts and saves hold no screen.
     */
    private static volatile Context appContext;

    /**
     * Opens the connection (and keeps it open) unless it is already open or opening. listener
     * hears of the next successful connection; status listeners hear of every state, and of
     * SocketConnected again when the connection is already open.
     */
    public static synchronized void connect(String token, Context context, ConnectedListener listener) {
        if (context != null) appContext = context.getApplicationContext();
        if (connectStatus == SocketState.SocketConnected) {
            // When already connected, the listener is told at once and the status listeners get
            // SocketConnected again.
            if (listener != null) post(listener::onConnected);
            setState(SocketState.SocketConnected);
            return;
        }
        // Added before the connecting check, so a second caller during an attempt also hears when
        // the connection opens.
        if (listener != null) connectedListeners.add(listener);
        if (connectStatus == SocketState.SocketConnecting) return;
        Log.i(TAG, "connect " + ApiUrls.host + ":" + ApiUrls.socketPort + (token == null ? " without a token" : ""));
        // The new number makes any older connection thread return at its next session check.
        final int mySession = session.incrementAndGet();
        attemptCount = 0;
        setState(SocketState.SocketConnecting);
        new Thread(() -> run(mySession), "SocketManager").start();
    }

    /** Closes the connection and stops reconnecting. */
    public static synchronized void disconnect() {
        // Bumping the session first means the running thread, woken by the closed socket, returns
        // instead of reporting an error and reconnecting.
        session.incrementAndGet();
        closeSocket();
        loginSucceeded = false;
        // Waiters from a connect that never completed are dropped without being told.
        connectedListeners.clear();
        setState(SocketState.SocketDisconnected);
    }

    public static void login(String token, final LoginListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        // Runs on the reader thread, or on the caller's when the send fails, so loginSucceeded is
        // set there and the listener is posted to the main thread.
        request("login", o, (code, msg, data) -> {
            loginSucceeded = code == 0;
            if (listener != null) post(() -> listener.onLoginResult(code == 0, code, msg));
        });
    }

    public static void bindDevice(String mac, String deviceId, int babyId, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("mac", mac);
        o.addProperty("deviceId", deviceId);
        o.addProperty("babyId", babyId);
        request("bindDevice", o, result(listener));
    }

    public static void unbindDevice(String mac, int babyId, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("mac", mac);
        o.addProperty("babyId", babyId);
        request("unbindDevice", o, result(listener));
    }

    /** On the go: the phone passes a reading of the sensor on to the server. */
    public static void uploadCurrentData(String trackerMac, int babyId, BleRealTimeDataBean data, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("mac", trackerMac);
        o.addProperty("babyId", babyId);
        // The reading is sent through GSON, so its Date fields travel as epoch milliseconds.
        o.add("data", GSON.toJsonTree(data));
        request("uploadCurrentData", o, result(listener));
    }

    /** On the go: the phone lost the sensor. */
    public static void disconnectTracker(String mac) {
        JsonObject o = new JsonObject();
        o.addProperty("mac", mac);
        // No listener, so the outcome is only logged when the code is not 0.
        request("disconnectTracker", o, result(null));
    }

    /** type 2 snoozes; code: the alarm snoozed, 0 or 11 (signal blocked), as dismissAlarms' codes. */
    public static void changeSnooze(int type, int babyId, int code, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("babyId", babyId);
        o.addProperty("code", code);
        request("changeSnooze", o, result(listener));
    }

    /** codes: alert codes separated by commas, e.g. "3,4". */
    public static void dismissAlarms(int babyId, String codes, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("babyId", babyId);
        o.addProperty("codes", codes);
        request("dismissAlarms", o, result(listener));
    }

    public static void updateResult(boolean success, String bsMac, boolean bsUpdated, String trackerMac,
                                    boolean trackerUpdated, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("bsMac", bsMac);
        o.addProperty("bsUpdated", bsUpdated);
        o.addProperty("trackerMac", trackerMac);
        o.addProperty("trackerUpdated", trackerUpdated);
        request("updateResult", o, result(listener));
    }

    public static void updateTrackerStatus(String trackerMac, int status, ResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("mac", trackerMac);
        o.addProperty("status", status);
        request("updateTrackerStatus", o, result(listener));
    }

    /** "Remind me later" for the firmware offer. */
    public static void rememberNoUpdate(ResultListener listener) {
        request("rememberNoUpdate", new JsonObject(), result(listener));
    }

    /** The sleep history of one day; the listener hears only of a good answer. */
    public static void getHistoryData(final Date date, final HistoryResultListener listener) {
        JsonObject o = new JsonObject();
        // Formatted in the default time zone, so the day sent is date's local calendar day.
        o.addProperty("day", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
        request("getHistoryData", o, history(listener, (repository, done, event) ->
                repository.saveHistoryForDate(event.historyDataList, date, done)));
    }

    /** The alerts of the last days (0: today). */
    public static void getAlertHistory(int days, final HistoryResultListener listener) {
        JsonObject o = new JsonObject();
        o.addProperty("days", days);
        request("getAlertHistory", o, history(listener, (repository, done, event) ->
                repository.saveAlertData(event.alertDataList, done)));
    }

    private interface SaveEvent {
        void into(RealmRepository repository, RealmRepository.Callback done, HistoryChangeEvent event);
    }

    /**
     * A failed reply, or one without data, is only logged and the listener is not called. A good
     * one is parsed and saved, and the listener hears the event once the save reports back, saved
     * or not.
     */
    private static ReplyHandler history(final HistoryResultListener listener, final SaveEvent save) {
        return (code, msg, data) -> {
            if (code != 0 || data == null) {
                Log.e(TAG, "history: " + code + " " + msg);
                return;
            }
            HistoryChangeEvent event = GSON.fromJson(data, HistoryChangeEvent.class);
            save((repository, done) -> save.into(repository, done, event), () -> listener.onResult(event));
        };
    }

    /** Saves through RealmRepository on the main looper, then runs next, saved or not. */
    private static void save(final Save save, final Runnable next) {
        // Each save gets a new RealmRepository on a default Realm instance opened inside the
        // posted runnable, that is, on the main thread.
        post(() -> save.into(new RealmRepository(Realm.getDefaultInstance()), new RealmRepository.Callback() {
            @Override
            public void onSuccess() {
                next.run();
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "not saved: " + message);
                next.run();
            }
        }));
    }

    /**
     * Turns any reply into success = (code == 0) plus the message, posted to the main thread; a
     * null listener only gets the log.
     */
    private static ReplyHandler result(final ResultListener listener) {
        return (code, msg, data) -> {
            if (code != 0) Log.e(TAG, "reply " + code + " " + msg);
            if (listener != null) post(() -> listener.sendMessageSuccess(code == 0, msg));
        };
    }

    public static void addConnectStatusListener(ConnectStatusListener l) {
        // The contains check keeps the same listener from being added, and told, twice.
        if (!connectStatusListeners.contains(l)) connectStatusListeners.add(l);
    }

    public static void removeConnectStatusListener(ConnectStatusListener l) {
        connectStatusListeners.remove(l);
    }

    public static void addTrackerDataListener(TrackerDataListener l) {
        if (!trackerDataListeners.contains(l)) trackerDataListeners.add(l);
    }

    public static void removeTrackerDataListener(TrackerDataListener l) {
        trackerDataListeners.remove(l);
    }

    public static void setTrackerStatusListener(TrackerStatusListener l) {
        trackerStatusListener = l;
    }

    public static void addTrackerStatusListener(TrackerStatusListener l) {
        if (!trackerStatusListeners.contains(l)) trackerStatusListeners.add(l);
    }

    public static void removeTrackerStatusListener(TrackerStatusListener l) {
        trackerStatusListeners.remove(l);
    }

    public static void addTrackerSignalListener(TrackerSignalListener l) {
        if (!trackerSignalListeners.contains(l)) trackerSignalListeners.add(l);
    }

    public static void removeTrackerSignalListener(TrackerSignalListener l) {
        trackerSignalListeners.remove(l);
    }

    public static void addConnectErrorListener(ConnectErrorListener l) {
        if (!connectErrorListeners.contains(l)) connectErrorListeners.add(l);
    }

    public static void removeConnectErrorListener(ConnectErrorListener l) {
        connectErrorListeners.remove(l);
    }

    public static void addAlertDismissListener(AlertDismissListener l) {
        if (!alertDismissListeners.contains(l)) alertDismissListeners.add(l);
    }

    public static void removeAlertDismissListener(AlertDismissListener l) {
        alertDismissListeners.remove(l);
    }

    public static void setCalibrationListener(CalibrationListener l) {
        calibrationListener = l;
    }

    /**
     * A held offer is replayed through receive on the caller's thread, and that posts it to the
     * new listener. A null listener keeps the offer held.
     */
    public static void setFirmwareListener(FirmwareUpdateListener l) {
        firmwareListener = l;
        JsonObject offer = firmwareOffer;
        if (l != null && offer != null) {
            firmwareOffer = null;
            receive(offer);
        }
    }

    public static void setAccountListener(AccountUpdateListener l) {
        accountListener = l;
    }

    public static void setSecondaryUserListener(SecondaryUserListener l) {
        secondaryUserListener = l;
    }

    public static void setIntervalListener(IntervalListener l) {
        intervalListener = l;
    }

    public static void setHistorySyncListener(HistorySyncListener l) {
        historySyncListener = l;
    }

    /** Sends one request; without a connection the handler hears of the failure at once. */
    private static void request(String cmd, JsonObject o, ReplyHandler handler) {
        // The id and cmd go into the caller's object, which is therefore changed.
        int id = nextId.incrementAndGet();
        o.addProperty("id", id);
        o.addProperty("cmd", cmd);
        // Registered before the write, so even a very fast reply finds its handler.
        pending.put(id, handler);
        Writer w = writer;
        try {
            if (w == null) throw new IOException("not connected");
            // Locking on the writer keeps lines from different threads from interleaving.
            synchronized (w) {
                w.write(o + "\n");
                w.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, cmd + ": " + e.getMessage());
            // remove makes sure the handler runs once even if closeSocket has already failed this
            // id; here it runs on the caller's thread.
            if (pending.remove(id) != null) handler.onReply(-1, e.getMessage(), null);
        }
    }

    /** The connection thread of one session: connects, reads lines, and reconnects after a drop. */
    private static void run(int mySession) {
        // Each pass makes one connection attempt; the loop ends when the session number changes.
        while (session.get() == mySession) {
            attemptCount++;
            // A socket port that is not a number throws NumberFormatException, which is caught
            // below and counts as a failed attempt.
            try (SSLSocket s = (SSLSocket) ApiUrls.sslSocketFactory().createSocket(ApiUrls.host, Integer.parseInt(ApiUrls.socketPort))) {
                SSLParameters params = s.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the server certificate
                // against the host name.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
                s.startHandshake();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Publishing under the class lock, after a fresh session check, stops a socket
                // that finished its handshake after disconnect from taking over.
                // try-with-resources then closes it.
                synchronized (SocketManager.class) {
                    if (session.get() != mySession) return;
                    socket = s;
                    writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    retryCount = 0;
                    connected = true;
                    setState(SocketState.SocketConnected);
                    for (ConnectedListener l : connectedListeners) post(l::onConnected);
                    connectedListeners.clear();
                }
                String line;
                // readLine returns null when the server closes the stream, which ends the session
                // the same way an error does.
                while ((line = in.readLine()) != null) {
                    try {
                        // A line that is not a JSON object, or that fails inside receive, is
                        // logged and skipped; the connection stays open.
                        receive(JsonParser.parseString(line).getAsJsonObject());
                    } catch (RuntimeException e) {
                        Log.e(TAG, "bad line: " + line, e);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "connection: " + e);
            }
            // An attempt that ends for any reason is treated as an error: pending requests fail,
            // login is lost and the state becomes SocketConnectError.
            synchronized (SocketManager.class) {
                if (session.get() != mySession) return;
                closeSocket();
                loginSucceeded = false;
                setState(SocketState.SocketConnectError);
            }
            retryCount++;
            try {
                // The wait grows with each drop since the last good connection: 2 s, then 4 s, 6
                // s, and from the 15th drop on, 30 s.
                Thread.sleep(Math.min(30, 2 * retryCount) * 1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without setting any state.
                return;
            }
            synchronized (SocketManager.class) {
                // Checked again, because disconnect may have run during the sleep.
                if (session.get() == mySession) setState(SocketState.SocketConnecting);
            }
        }
    }

    /**
     * The fields are cleared before closing, so a concurrent request already sees no writer.
     */
    private static void closeSocket() {
        SSLSocket s = socket;
        socket = null;
        writer = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        // Each waiting request fails with -1 and "disconnected" on this thread. Removing one id at
        // a time means a reply racing in runs its handler only once.
        for (Integer id : pending.keySet()) {
            ReplyHandler h = pending.remove(id);
            if (h != null) h.onReply(-1, "disconnected", null);
        }
    }

    private static void setState(final SocketState state) {
        connectStatus = state;
        // connectStatus changes at once; the listeners hear of it later, on the main looper, in
        // call order.
        for (ConnectStatusListener l : connectStatusListeners) post(() -> l.onSocketStateChanged(state));
    }

    private static void receive(JsonObject o) {
        // Any object with an id is a reply; a reply for an unknown or already-failed id is
        // dropped.
        if (o.has("id")) {
            ReplyHandler h = pending.remove(o.get("id").getAsInt());
            if (h != null) {
                // A reply without a code counts as -1, and a missing or null msg becomes an empty
                // string.
                h.onReply(o.has("code") ? o.get("code").getAsInt() : -1,
                        o.has("msg") && !o.get("msg").isJsonNull() ? o.get("msg").getAsString() : "", o.get("data"));
            }
            return;
        }
        String kind = o.has("push") ? o.get("push").getAsString() : "";
        // A data field that is missing or is not an object is read as an empty object.
        final JsonObject d = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
        switch (kind) {
            case "realtime": {
                RealTimeDataBean bean = GSON.fromJson(d, RealTimeDataBean.class);
                for (TrackerDataListener l : trackerDataListeners) post(() -> l.onRealtimeDataReceived(bean));
                break;
            }
            case "status": {
                SleepRecord record = GSON.fromJson(d.get("record"), SleepRecord.class);
                // errorType is taken from every status push before any listener is told.
                errorType = record.getConnErrorType();
                int type = d.get("type").getAsInt();
                String mac = d.get("mac").getAsString();
                TrackerStatusListener one = trackerStatusListener;
                // The slot and the list are both told, so a listener present in both hears each
                // push twice.
                if (one != null) post(() -> one.onSnoozeConfigUpdated(type, mac, record));
                for (TrackerStatusListener l : trackerStatusListeners) post(() -> l.onSnoozeConfigUpdated(type, mac, record));
                break;
            }
            case "signal":
                for (TrackerSignalListener l : trackerSignalListeners)
                    post(() -> l.onBleDataReceived(d.get("type").getAsInt(), d.get("mac").getAsString(), d.get("battery").getAsInt()));
                break;
            case "battery": {
                IntervalListener l = intervalListener;
                if (l != null) post(() -> l.onBatteryLevel(d.get("level").getAsInt()));
                break;
            }
            case "connType":
                for (ConnectErrorListener l : connectErrorListeners)
                    post(() -> l.onDataUpdated(d.get("type").getAsInt(), d.get("changed").getAsBoolean()));
                break;
            case "alertDismiss":
                for (AlertDismissListener l : alertDismissListeners)
                    post(() -> l.onDeviceHeartbeat(d.get("code").getAsInt(), d.get("dismissed").getAsBoolean()));
                break;
            case "calibration": {
                CalibrationListener l = calibrationListener;
                if (l != null) post(() -> l.onCalibrated(d.get("mode").getAsInt(), d.get("success").getAsBoolean()));
                break;
            }
            case "firmware": {
                FirmwareUpdateListener l = firmwareListener;
                // With no firmware listener the whole push object is held; a later offer replaces
                // it, and setFirmwareListener replays it.
                if (l == null) firmwareOffer = o;
                else post(() -> l.firmWareUpdate(d.get("updateTracker").getAsBoolean(), d.get("updateBStation").getAsBoolean(),
                        str(d, "trackerVersionOld"), str(d, "trackerVersionNew"), str(d, "bstationVersionOld"), str(d, "bstationVersionNew"),
                        str(d, "trackerZipUrl"), str(d, "bstationZipUrl"), str(d, "trackerAddress"), str(d, "bstationAddress")));
                break;
            }
            case "account": {
                AccountBean account = GSON.fromJson(d, AccountBean.class);
                // The account is saved first, and the listener is called from the save's callback.
                save((repository, done) -> repository.saveAccount(account, appContext, done), () -> {
                    AccountUpdateListener l = accountListener;
                    // a screen that has finished keeps the slot until the next one takes it
                    if (l != null && !(l instanceof Activity && ((Activity) l).isFinishing())) l.onAccountUpdated(account);
                });
                break;
            }
            case "secondaryUser": {
                SecondaryUserListener l = secondaryUserListener;
                String action = str(d, "action");
                // action must be exactly ADD or DELETE, the enum's names, for valueOf.
                if (l != null) post(() -> l.onSecondaryUserChanged(action, SecondaryUserListener.SecondaryUserAction.valueOf(action)));
                break;
            }
            case "history": {
                HistoryChangeEvent event = GSON.fromJson(d, HistoryChangeEvent.class);
                save((repository, done) -> repository.saveHistoryChangeEvent(event, done), () -> {
                    HistorySyncListener l = historySyncListener;
                    if (l != null) l.onDataLoaded(event);
                });
                break;
            }
            case "alerts": {
                // The list is read from data.alerts; the listener gets the whole list, and each
                // alert also goes to alert.
                RealmList<AlertData> alerts = GSON.fromJson(d.get("alerts"), new TypeToken<RealmList<AlertData>>() {}.getType());
                HistorySyncListener l = historySyncListener;
                if (l != null) post(() -> l.onAlertsLoaded(alerts));
                for (AlertData alert : alerts) post(() -> alert(alert));
                break;
            }
            case "historyPoint": {
                HistoryDataInfo info = GSON.fromJson(d, HistoryDataInfo.class);
                save((repository, done) -> repository.saveHistoryDataInfo(info, done), () -> {
                    HistorySyncListener l = historySyncListener;
                    if (l != null) l.onRealtimeHistory(info);
                });
                break;
            }
            case "loginInvalid":
                loginSucceeded = false;
                // Login is marked lost in every case, but the broadcast goes out only while no
                // login or title screen has claimed the push.
                if (!loginInvalidHandled) broadcast(new Intent("com.spark.halo.sleepsure.LoginStatusReceiver.login_is_invalid"));
                break;
            default:
                Log.w(TAG, "unknown push " + o);
        }
    }

    /** AlertsmReceiver's extra by alert type (AlertData.TYPE_*), and the baby's alert setting for it. */
    private static final String[] ALERT_EXTRAS = {null, "HEART_HIGH", "HEART_LOW", "POSITION", "TEMP_HIGH", "TEMP_LOW",
            "HEART_HIGH", "HEART_LOW", "ACTIVITY", "ACTIVITY"};
    /**
     * Both tables are indexed by alertType, with index 0 unused, so types 1 to 9 are valid: type
     * 6, for example, uses the extra HEART_HIGH and the setting heartRate.
     */
    private static final String[] ALERT_SETTINGS = {null, "heartRate", "heartRate", "sleepPosition", "skinTemperature",
            "skinTemperature", "heartRate", "heartRate", "sleepActivity", "sleepActivity"};

    /** Tells AlertsmReceiver of a new alert when the baby's setting has that alert on. */
    private static void alert(AlertData alert) {
        AccountBean user = MyApplication.user;
        // A missing user or baby list, or a type outside 1 to 9, sends nothing.
        if (user == null || user.babyBeanList == null || alert.alertType < 1 || alert.alertType >= ALERT_EXTRAS.length) return;
        for (BabyBean baby : user.babyBeanList) {
            if (baby.babyid != alert.babyKey || baby.setting == null) continue;
            // The baby's setting is turned into JSON so the group for this alert can be read by
            // name, such as heartRate for type 1.
            JsonObject setting = GSON.toJsonTree(baby.setting).getAsJsonObject().getAsJsonObject(ALERT_SETTINGS[alert.alertType]);
            // A matching baby whose group is missing, has no status, or is off, ends the method,
            // so no broadcast goes out.
            if (setting == null || !setting.has("status") || !setting.get("status").getAsBoolean()) return;
            String prefix = "AlertsmReceiver.ALERTS_";
            // HEART_EXTRA holds alertData when it is all digits, so "182" gives 182; anything else
            // gives 0.
            Intent intent = new Intent("com.spark.halo.sleepsure.alerts")
                    .putExtra("AlertsmReceiver.ALERTS_BABY_NAME_EXTRA", baby.name)
                    .putExtra("AlertsmReceiver.HEART_EXTRA", alert.alertData != null && alert.alertData.matches("\\d+") ? Integer.parseInt(alert.alertData) : 0)
                    .putExtra(prefix + ALERT_EXTRAS[alert.alertType] + "_EXTRA", true);
            // The BELL, SHOCK and PUSH extras copy the group's booleans, and are false when a key
            // is absent.
            for (String f : new String[]{"bell", "shock", "push"})
                intent.putExtra(prefix + f.toUpperCase(Locale.ENGLISH) + "_EXTRA", setting.has(f) && setting.get(f).getAsBoolean());
            broadcast(intent);
        }
    }

    /** To the app's own receivers (LoginStatusReceiver, AlertsmReceiver: their actions and extras). */
    private static void broadcast(Intent intent) {
        Context context = appContext;
        // Nothing is sent until a connect call has supplied a context; setPackage limits delivery
        // to this app.
        if (context != null) context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private static String str(JsonObject o, String key) {
        // A missing key and a JSON null both give null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static void post(Runnable r) {
        // Every post lands on the main looper, so the callbacks run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
