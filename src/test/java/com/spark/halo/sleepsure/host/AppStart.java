package com.spark.halo.sleepsure.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import standin.GoogleSignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app's start, as Android's launcher and `am start -n` do it: Robolectric creates
 * the Application from the manifest, then this opens the launcher activity (or -Dactivity=CLASS with
 * -Dextras="es:key=value;ei:key=1;ez:key=true"), runs its looper, follows each activity that it starts
 * (answering Google's sign-in with the account of -Dgoogle=id,email,name),
 * plays -Dinput="type:view_id=text;click:view_id;wait:seconds" on the screen shown, and prints what the
 * screen shows, with a PNG of it under target/. Run: mvn -q test -Dtest=AppStart [-D...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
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
            String[] target = kv[1].split("=", 2);
            View view = activity.findViewById(activity.getResources().getIdentifier(target[0], "id", context.getPackageName()));
            if (view == null) throw new IllegalArgumentException("no view " + target[0] + " on " + activity.getClass().getName());
            if (kv[0].equals("type")) ((TextView) view).setText(target[1]);
            else view.performClick();
            activity = follow(activity, 1);
        }
        show(activity);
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
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        return follow(activity, seconds);
    }

    /** Runs the looper for the given time, then opens what the activity started, as Android would. */
    private static Activity follow(Activity activity, double seconds) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            // the clock and real time run together, so replies from the network (other threads) come in
            for (long ms = 0; ms < seconds * 1000; ms += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return activity;
            if (next.getComponent().getClassName().equals(GoogleSignInService.SIGN_IN_ACTIVITY)) {
                // Google's sign-in: the account of -Dgoogle=id,email,name, or the user backs out
                String[] picked = System.getProperty("google", "").split(",");
                if (picked.length == 3) shadowOf(activity).receiveResult(next, Activity.RESULT_OK, GoogleSignInService.picked(picked[0], picked[1], picked[2]));
                else shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
                continue;
            }
            activity = open(next, 0);
        }
        return activity;
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("screen: " + activity.getClass().getName());
        if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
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
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
                    : view instanceof Button || view.isClickable() ? "button" : "text";
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || view instanceof EditText) System.out.println("  [" + kind + "] " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
