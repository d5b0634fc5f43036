package standin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in service (Play services), which is not rebuilt: where the app starts the
 * sign-in activity for a result (GoogleSignInClient.getSignInIntent), the host answers with the account the
 * user picked, in the result Intent that GoogleSignIn.getSignedInAccountFromIntent reads.
 */
public final class GoogleSignInService {

    /** The activity that getSignInIntent names. */
    public static final String SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    private GoogleSignInService() {
    }

    public static Intent picked(String id, String email, String name) throws JSONException {
        JSONObject account = new JSONObject().put("id", id).put("email", email).put("displayName", name)
                .put("givenName", name).put("obfuscatedIdentifier", id).put("grantedScopes", new JSONArray())
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
