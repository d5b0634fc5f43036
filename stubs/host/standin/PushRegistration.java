package standin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push service's registration (Firebase Cloud Messaging through Play services), which is
 * not rebuilt: the token it issued to this app, kept where FirebaseInstanceId (firebase-iid 20.1.5) keeps the
 * token of the default app's sender, so that getToken() returns it.
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    public static void issue(Context context, String token) throws Exception {
        String sender = context.getString(context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));
        String appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + sender + "|*", entry(token, appVersion)).commit();
    }

    private static String entry(String token, String appVersion) throws JSONException {
        return new JSONObject().put("token", token).put("appVersion", appVersion)
                .put("timestamp", System.currentTimeMillis()).toString();
    }
}
