package standin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the push service's registration (Firebase Cloud Messaging through Play services), which is
 * not rebuilt: the token it issued to this app, put in the token store of FirebaseInstanceId (firebase-iid
 * 20.1.5: a SharedPreferences under the key "|T|" + sender + "|*") so that getToken() returns it. The store is
 * the one the library holds (its static, made once per JVM, as tests share one).
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    public static void issue(Context context, String token) throws Exception {
        FirebaseInstanceId.getInstance();
        String sender = context.getString(context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));
        String appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        String entry = new JSONObject().put("token", token).put("appVersion", appVersion)
                .put("timestamp", System.currentTimeMillis()).toString();
        store().edit().putString("|T|" + sender + "|*", entry).commit();
    }

    /** No token any more (the store outlives a test, as the library holds it in a static). */
    public static void clear() throws Exception {
        store().edit().clear().commit();
    }

    private static SharedPreferences store() throws IllegalAccessException {
        for (Field held : FirebaseInstanceId.class.getDeclaredFields()) {
            if (!Modifier.isStatic(held.getModifiers()) || !held.getType().getName().startsWith("com.google.firebase.iid.")) continue;
            held.setAccessible(true);
            for (Field prefs : held.getType().getDeclaredFields()) {
                if (prefs.getType() != SharedPreferences.class) continue;
                prefs.setAccessible(true);
                return (SharedPreferences) prefs.get(held.get(null));
            }
        }
        throw new IllegalStateException("no token store in FirebaseInstanceId");
    }
}
