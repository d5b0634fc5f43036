package com.spark.halo.sleepsure.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.spark.halo.sleepsure.views.wheelView.ScrollPickerView;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.PickerView;
import com.spark.halo.sleepsure.http.MessagingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowResolveInfo;
import standin.DfuDevice;
import standin.GoogleSignInService;
import standin.PushRegistration;
import standin.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app's start, as Android's launcher and `am start -n` do it: Robolectric creates
 * the Application from the manifest, then this opens the launcher activity (or -Dactivity=CLASS with
 * -Dextras="es:key=value;ei:key=1;ez:key=true"), runs its looper, follows each activity that it starts
 * (answering Google's sign-in with the account of -Dgoogle=id,email,name),
 * plays -Dinput="type:view_id=text;click:view_id;click:list_id#row;scan:view_id=code;wait:seconds" on the
 * screen shown (scan: the camera decodes that code), and prints what the screen shows, with a PNG of it
 * under target/. Like Android it runs the services the app starts, hands a finished screen's result
 * back to the screen that started it, and answers permission requests as -Dgrant=yes|no says. Devices
 * near the phone (stand-ins): -Dstation=CODE,ID (the base station over BLE), -Dhotspot=ID (the base
 * station's own hotspot), both with -Dnetworks=ssid=password,...; -Ddfu=TYPE,MAC,VERSION[,DFU_NAME][,PERCENT%];...
 * (a sensor, type 2, or base station, type 1, for firmware updates; with DFU_NAME stuck in DFU mode; with
 * PERCENT% its upload breaks once at 25, 50 or 75%).
 * -Dsensor=NAME,MAC,HEART,TEMPERATURE: the sensor, worn, for on the go (a reading every 2 s while linked).
 * -Dwifi=SSID: the Wi-Fi network the phone is on. Input steps wifi:SSID (the user joins another network in
 * the phone's settings), bluetooth:on|off and location:on|off (switched there) stop and resume the screen.
 * A service that the app both binds and starts is one instance, as on Android.
 * <p>
 * Input steps of the user as well: "back" (the back key, the shown dialog's first), "pick:picker_id=text"
 * (turns a wheel picker, a ScrollPickerView or the app's PickerView, to that item), "drag:view_id=dx" (a finger
 * drags the view dx px along X), "scroll:view_id=dy" (a finger drags the screen dy px along Y from that view's
 * middle) and "restart" (the user closes the app and opens it again: its screens end; its files, preferences and
 * Realm store stay); click and type act on the view the user sees (in a shown dialog first; parent_id/view_id: the
 * one inside that parent), click:list_id#row on a ListView taps its row. Like Android it destroys a finished
 * screen it leaves (handing on its result also when it started another as it finished) and draws the shown screen
 * each frame; the print shows what is on screen.
 * Other apps: the gallery and the camera answer with the picture -Dimage=FILE (without it the user backs out),
 * a browser, share or settings screen is printed and the user comes back. push:key=value,... in -Dinput is a data
 * message that FCM hands the app's messaging service; the notification it posts is printed. The push service has
 * issued the app the token fcm-1 at the start; token:VALUE issues a new one and calls the service's onNewToken.
 * Run: mvn -q test -Dtest=AppStart [-D...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        System.setProperty("robolectric.bindRealServices", "true"); // bindService binds the app's own service, as Android does
        devices(context);
        apps(context);
        PushRegistration.issue(context, "fcm-1"); // the push service's token, issued before log-in
        Intent intent = new Intent();
        String wanted = System.getProperty("activity", "");
        if (wanted.isEmpty()) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            wanted = launch.getComponent().getClassName();
        }
        intent.setComponent(new ComponentName(context.getPackageName(), loadable(context, wanted)));
        putExtras(intent, System.getProperty("extras", ""));
        Activity activity = open(intent, 3);
        for (String step : System.getProperty("input", "").split(";")) {
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            if (kv[0].equals("wait")) {
                activity = follow(activity, Double.parseDouble(kv[1]));
                continue;
            }
            if (kv[0].equals("back")) {
                back(activity);
                activity = follow(activity, 1);
                continue;
            }
            if (kv[0].equals("restart")) {
                activity = restart(activity, intent);
                continue;
            }
            if (kv[0].equals("wifi") || kv[0].equals("bluetooth") || kv[0].equals("location")) {
                activity = follow(phoneSetting(activity, kv[0], kv[1]), 1);
                continue;
            }
            if (kv[0].equals("push")) {
                push(context, kv[1]);
                activity = follow(activity, 1);
                continue;
            }
            if (kv[0].equals("token")) { // the push service rotates the token: issues it and tells the app
                PushRegistration.issue(context, kv[1]);
                messaging().onNewToken(kv[1]);
                activity = follow(activity, 1);
                continue;
            }
            String[] target = kv[1].split("=", 2);
            String[] idRow = target[0].split("#");
            int row = idRow.length > 1 ? Integer.parseInt(idRow[1]) : -1;
            View view = null;
            for (String name : idRow[0].split("/")) { // parent_id/view_id: the view inside that parent
                int id = activity.getResources().getIdentifier(name, "id", context.getPackageName());
                view = view == null ? shown(activity, id) : shown(view, id, null);
                if (view == null) throw new IllegalArgumentException("no view " + target[0] + " on " + activity.getClass().getName());
            }
            if (kv[0].equals("type")) ((TextView) view).setText(target[1]);
            else if (kv[0].equals("scan")) scan((CompoundBarcodeView) view, target[1]);
            else if (kv[0].equals("pick")) pick(view, target[1]);
            else if (kv[0].equals("drag")) drag(view, Float.parseFloat(target[1]), 0);
            else if (kv[0].equals("scroll")) drag(view.getRootView(), view, 0, Float.parseFloat(target[1]));
            else if (view instanceof AdapterView) tapRow((AdapterView<?>) view, row);
            else tap(row < 0 ? view : ((ViewGroup) view).getChildAt(row), target[0]);
            activity = follow(activity, 1);
        }
        show(activity);
    }

    private static final List<DfuDevice> dfuDevices = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Deque<Activity> callers = new ArrayDeque<>();
    private static final Map<Activity, Activity> requesters = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    /** The phone's settings and the devices near it, as the -D options above give them. */
    private static void devices(Context context) throws Exception {
        if (System.getProperty("grant", "").equals("yes")) phoneReady(context);
        Map<String, String> networks = new LinkedHashMap<>();
        for (String network : System.getProperty("networks", "").split(",")) {
            if (!network.isEmpty()) networks.put(network.split("=", 2)[0], network.split("=", 2)[1]);
        }
        String[] station = System.getProperty("station", "").split(",");
        if (station.length == 2) {
            new BaseStationBle(station[1].toUpperCase().replaceAll("(..)(?!$)", "$1:"), station[0], id(station[1]), networks);
        }
        if (!System.getProperty("wifi", "").isEmpty()) joinWifi(System.getProperty("wifi"));
        if (!System.getProperty("sensor", "").isEmpty()) sensor(System.getProperty("sensor").split(","));
        String hotspot = System.getProperty("hotspot", "");
        if (!hotspot.isEmpty()) {
            BaseStationHotspot peer = new BaseStationHotspot(id(hotspot), networks);
            System.setProperty("sleepsure.stationHost", "127.0.0.1");
            System.setProperty("sleepsure.stationPort", String.valueOf(peer.port()));
        }
        for (String dfu : System.getProperty("dfu", "").split(";")) {
            String[] f = dfu.split(",");
            if (f.length < 3) continue;
            DfuDevice device = new DfuDevice(Integer.parseInt(f[0]), f[1], f[2]);
            for (int i = 3; i < f.length; i++) {
                if (f[i].endsWith("%")) device.dropAt = Integer.parseInt(f[i].substring(0, f[i].length() - 1));
                else device.inDfuMode(f[i]);
            }
            dfuDevices.add(device);
        }
    }

    /** The phone is on this Wi-Fi network, as WifiManager reports it. */
    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** The sensor near the phone (NAME,MAC,HEART,TEMPERATURE): worn, it sends a reading every 2 s while linked. */
    private static void sensor(String[] f) {
        Sensor sensor = new Sensor(f[1], f[0]);
        int heart = Integer.parseInt(f[2]), tenths = Math.round(Float.parseFloat(f[3]) * 10);
        Object owner = RuntimeEnvironment.getApplication();
        Thread worn = new Thread(() -> {
            while (RuntimeEnvironment.getApplication() == owner) {
                if (sensor.connected()) sensor.reading(1, heart, heart, heart, 0, tenths, 0, 0, 0, 80, 0); // on the back (0)
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        worn.setDaemon(true);
        worn.start();
    }

    /**
     * The user leaves the app for the phone's settings, joins a Wi-Fi network or switches Bluetooth or
     * location on or off (the system broadcasts the change), and comes back: the screen stops and resumes.
     */
    private static Activity phoneSetting(Activity activity, String setting, String value) {
        Context app = RuntimeEnvironment.getApplication();
        boolean on = value.equals("on");
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "settings"));
        if (setting.equals("wifi")) joinWifi(value);
        else if (setting.equals("bluetooth")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                    on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                    on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        } else {
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        System.out.println(setting + " " + value);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "settings"));
        return activity;
    }

    /** The user has turned on Bluetooth and location and granted their permissions. */
    public static void phoneReady(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static byte[] id(String hex) {
        return Arrays.copyOfRange(new BigInteger("1" + hex, 16).toByteArray(), 1, 7);
    }

    /** The view with that id the user sees: in the screen's shown dialog if it has one, else the last shown, on screen first. */
    private static View shown(Activity activity, int id) {
        Dialog dialog = dialog(activity);
        View view = dialog == null ? null : shown(dialog.getWindow().getDecorView(), id, null);
        return view != null ? view : shown(activity.getWindow().getDecorView(), id, null);
    }

    /** The dialog the screen shows on top (android.app.Dialog, AlertDialog, a DialogFragment's), or null. */
    private static Dialog dialog(Activity activity) {
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != activity) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == activity) dialog = d;
        }
        return dialog;
    }

    private static View shown(View view, int id, View best) {
        if (view.getVisibility() != View.VISIBLE) return best;
        if (view.getId() == id && (best == null || view.getGlobalVisibleRect(new Rect()) || !best.getGlobalVisibleRect(new Rect()))) best = view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) best = shown(((ViewGroup) view).getChildAt(i), id, best);
        return best;
    }

    /** A finger on the view's middle moving dx, dy px and lifting: MotionEvents dispatched to the view. */
    private static void drag(View view, float dx, float dy) {
        drag(view, view, dx, dy);
    }

    /** The same, dispatched to `to` (the window's root, as the screen hands a finger's touch on). */
    private static void drag(View to, View view, float dx, float dy) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        to.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            float f = Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(t, t + 16 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, x + f * dx, y + f * dy, 0);
            to.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The wheel turned by a finger until the item with that text is in its middle row: a ScrollPickerView's
     * (of five), or the app's PickerView's (rows minTextSize * 2.1 apart; lifted a little off, it settles there).
     */
    private static void pick(View picker, String text) {
        boolean own = picker instanceof PickerView;
        List<?> items = ReflectionHelpers.getField(picker, own ? "dataList" : "data");
        int to = 0;
        while (to < items.size() && !String.valueOf(items.get(to)).equals(text)) to++;
        if (to == items.size()) throw new IllegalArgumentException("no " + text + " on the picker");
        if (!own) drag(picker, 0, (((ScrollPickerView<?>) picker).getSelectedPosition() - to) * picker.getHeight() / 5f);
        else {
            float row = (float) ReflectionHelpers.getField(picker, "minTextSize") * 2.1f;
            drag(picker, 0, ((int) ReflectionHelpers.getField(picker, "selectedIndex") - to + 0.25f) * row);
        }
    }

    /** A finger's tap: a view that is not enabled takes it and does nothing. */
    private static void tap(View view, String name) {
        if (view.isEnabled()) view.performClick();
        else System.out.println("(" + name + " is not enabled)");
    }

    /** A tap on row N of a ListView (or other AdapterView). */
    private static void tapRow(AdapterView<?> list, int row) {
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
    }

    /** The back key: the shown dialog's or else the screen's onBackPressed. */
    private static void back(Activity activity) {
        Dialog dialog = dialog(activity);
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
    }

    /** The user closes the app and opens it again: its screens end; its files, preferences and Realm store stay. */
    private static Activity restart(Activity activity, Intent start) throws Exception {
        for (callers.push(activity); !callers.isEmpty(); ) end(callers.pop());
        System.out.println("restart");
        return open(new Intent(start), 3);
    }

    /** Android's end of a screen that was left: pause, stop, destroy. */
    private static void end(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The camera's part: the decoded code handed to the screen's barcode callback. */
    public static void scan(CompoundBarcodeView scanner, String code) throws Exception {
        Field callback = scanner.getBarcodeView().getClass().getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Runs the services the app started (a DFU start goes to the device it names) and stops those it stopped. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            if (name.endsWith(".DfuService")) {
                DfuDevice.serve(intent, dfuDevices.toArray(new DfuDevice[0]));
                continue;
            }
            if (isBind(intent)) continue;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = instance((Class<? extends Service>) Class.forName(name), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            Object record = bound().get(intent.getComponent());
            if (record != null) {
                Collection<?> holds = ReflectionHelpers.getField(record, "connections");
                holds.remove(service);
                if (!holds.isEmpty()) continue; // a service still bound lives on until it is unbound
                bound().remove(intent.getComponent());
            }
            if (service != null) service.destroy();
        }
    }

    /**
     * Android's one instance of a service that is both bound and started (robolectric.bindRealServices binds
     * the app's own): the bound one, else a new one that later binds reach. The start holds it as a binding does.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> instance(Class<? extends Service> cls, Intent intent) throws ReflectiveOperationException {
        Object record = bound().get(intent.getComponent());
        ServiceController<? extends Service> service;
        if (record != null) {
            service = ReflectionHelpers.callConstructor(ServiceController.class, // attached and created already
                    ClassParameter.from(Service.class, ReflectionHelpers.getField(record, "service")), ClassParameter.from(Intent.class, intent));
        } else {
            service = Robolectric.buildService(cls, intent).create();
            record = ReflectionHelpers.callConstructor(Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord"),
                    ClassParameter.from(ComponentName.class, intent.getComponent()));
            ReflectionHelpers.setField(record, "service", service.get());
            bound().put(intent.getComponent(), record);
        }
        ((Collection<Object>) ReflectionHelpers.getField(record, "connections")).add(service);
        return service;
    }

    /** Robolectric lists a bind among the started services too; Android starts no service it binds. */
    private static boolean isBind(Intent intent) {
        Object record = bound().get(intent.getComponent());
        Map<Intent.FilterComparison, ?> binds = record == null ? new HashMap<>() : ReflectionHelpers.getField(record, "binders");
        for (Intent.FilterComparison bind : binds.keySet()) {
            if (bind.getIntent().filterEquals(intent) && String.valueOf(bind.getIntent().getExtras()).equals(String.valueOf(intent.getExtras()))) return true;
        }
        return false;
    }

    /** Robolectric's bound services by component. */
    private static Map<ComponentName, Object> bound() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
    }

    public static void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** The user's answer to a permission request of the screen (-Dgrant=yes grants it, -Dgrant=no refuses). */
    private static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String grant = System.getProperty("grant", "");
        if (asked == null || answered.contains(asked) || grant.isEmpty()) return;
        answered.add(asked);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant.equals("yes") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant.equals("yes")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        System.out.println("permissions " + Arrays.toString(asked.requestedPermissions) + (grant.equals("yes") ? " granted" : " refused"));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /**
     * Creates the manifest's content providers, as Android does when it starts the app's process (Robolectric
     * leaves them until first asked for; FirebaseInitProvider, for one, sets up the default FirebaseApp).
     */
    @SuppressWarnings("unchecked")
    public static void startProviders(Context context) throws Exception {
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /** An activity of the manifest that is in the build: the one asked for, else the first that loads. */
    private static String loadable(Context context, String wanted) throws Exception {
        try {
            Class.forName(wanted);
            return wanted;
        } catch (ClassNotFoundException e) {
            ActivityInfo[] all = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : all) {
                try {
                    Class.forName(info.name);
                    System.out.println(wanted + " is not in the build yet; opening " + info.name + " instead");
                    return info.name;
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw new IllegalStateException("no activity of the manifest is in the build yet");
        }
    }

    private static void putExtras(Intent intent, String extras) {
        for (String extra : extras.split(";")) {
            if (extra.isEmpty()) continue;
            String[] typeRest = extra.split(":", 2);
            String[] kv = typeRest[1].split("=", 2);
            switch (typeRest[0]) {
                case "ei": intent.putExtra(kv[0], Integer.parseInt(kv[1])); break;
                case "ez": intent.putExtra(kv[0], Boolean.parseBoolean(kv[1])); break;
                default: intent.putExtra(kv[0], kv[1]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent, double seconds) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("open " + cls.getName());
        Activity requester = null;
        for (Activity caller : callers) {
            if (takeAsked(caller)) {
                requester = caller;
                break;
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        if (requester != null) requesters.put(activity, requester);
        return follow(activity, seconds);
    }

    /** Whether the screen asked for a result (Activity.startActivityForResult marks it, mStartedActivity); the mark is taken. */
    private static boolean takeAsked(Activity activity) throws ReflectiveOperationException {
        Field asked = Activity.class.getDeclaredField("mStartedActivity");
        asked.setAccessible(true);
        boolean marked = asked.getBoolean(activity);
        asked.setBoolean(activity, false);
        return marked;
    }

    /** Runs the looper for the given time, then opens what the activity started, as Android would. */
    private static Activity follow(Activity activity, double seconds) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            // the clock and real time run together, so replies from the network (other threads) come in
            for (long ms = 0; ms < seconds * 1000; ms += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                frame(activity);
                runServices();
                answerPermissions(activity);
                Thread.sleep(50);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if ((next == null || next.getComponent() == null) && activity.isFinishing() && !callers.isEmpty()) {
                // back to the screen underneath, with the finished one's result if it was asked for one
                Activity done = activity;
                activity = callers.pop();
                handResult(done);
                System.out.println("back to " + activity.getClass().getName());
                end(done);
                continue;
            }
            if (next != null && next.getComponent() == null) {
                otherApp(activity, next);
                continue;
            }
            if (next == null || next.getComponent() == null) return activity;
            if (next.getComponent().getClassName().equals(GoogleSignInService.SIGN_IN_ACTIVITY)) {
                // Google's sign-in: the account of -Dgoogle=id,email,name, or the user backs out
                String[] picked = System.getProperty("google", "").split(",");
                if (picked.length == 3) shadowOf(activity).receiveResult(next, Activity.RESULT_OK, GoogleSignInService.picked(picked[0], picked[1], picked[2]));
                else shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
                continue;
            }
            Activity left = activity;
            if (!left.isFinishing()) callers.push(left);
            activity = open(next, 0);
            if (left.isFinishing()) {
                handResult(left); // a screen that starts another and finishes hands its result on, as on Android
                end(left);
            }
        }
        return activity;
    }

    /** The display's frame: the screen is drawn, which runs its views' scrolling (computeScroll), as on a phone. */
    private static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The finished screen's result to the screen that asked for it, if one did. */
    private static void handResult(Activity done) {
        Activity requester = requesters.remove(done);
        if (requester != null) shadowOf(requester).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The phone's other apps: a camera (ImageUtil.takePhoto asks that one is there). */
    private static void apps(Context context) {
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.android.camera", "com.android.camera.Camera"));
    }

    /**
     * Another app the screen hands off to: the gallery answers with the picture -Dimage=FILE, the camera takes it
     * (to the Uri it was given); a browser, share or settings screen is printed and the user comes back. Without
     * -Dimage the user backs out of the gallery and the camera.
     */
    private static void otherApp(Activity activity, Intent next) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return; // answerPermissions answers it
        boolean forResult = takeAsked(activity);
        String action = String.valueOf(next.getAction());
        File image = new File(System.getProperty("image", "")).getAbsoluteFile();
        Intent result = null;
        if ((action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT)) && image.isFile()) {
            result = new Intent().setData(Uri.fromFile(image));
        } else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && image.isFile()) {
            // no media provider runs here: the media store keeps the photo at the Uri the app made for it
            byte[] photo = Files.readAllBytes(image.toPath());
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                    next.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(photo));
            result = new Intent();
        }
        System.out.println("other app: " + action + " " + next.getData() + " " + next.getType() + (result == null ? "" : ": " + image));
        if (forResult) shadowOf(activity).receiveResult(next, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private static MessagingService messaging;

    /** FCM delivers a data message (push:key=value,...) to the app's messaging service; prints what it notifies. */
    private static void push(Context context, String keys) {
        Map<String, String> data = new HashMap<>();
        for (String key : keys.split(",")) data.put(key.split("=", 2)[0], key.split("=", 2)[1]);
        List<Notification> before = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        messaging().onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!before.contains(n)) System.out.println("  [notification] " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /** The app's messaging service, as FCM starts it for a message or a new token. */
    private static MessagingService messaging() {
        if (messaging == null) messaging = Robolectric.buildService(MessagingService.class).create().get();
        return messaging;
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("screen: " + activity.getClass().getName());
        if (activity.isFinishing()) System.out.println("  (finished, result " + shadowOf(activity).getResultCode() + ")");
        if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        View root = activity.getWindow().getDecorView();
        print(root);
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return; // what is on screen
        if (view instanceof TextView) {
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
                    : view instanceof Button || view.isClickable() ? "button" : "text";
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || view instanceof EditText) System.out.println("  [" + kind + "] " + text);
        }
        if (view instanceof ScrollPickerView) System.out.println("  [picker] " + ((ScrollPickerView<?>) view).getSelectedItem());
        if (view instanceof PickerView) System.out.println("  [picker] " + ((List<?>) ReflectionHelpers.getField(view, "dataList"))
                .get(ReflectionHelpers.getField(view, "selectedIndex")));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
