package com.spark.halo.sleepsure.ui.main.fragment.account2;

import static org.junit.Assert.assertEquals;

import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.model.InactiveSecondaryUserBean;
import com.spark.halo.sleepsure.ui.dialog.BaseUiActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.utils.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/** J35: pending invitations come from the server into Realm, and one is cancelled there. */
@RunWith(RobolectricTestRunner.class)
public class CaregiversTest extends SignedIn {

    /** The caregivers page's side of AccountPresenter, until its host (MainActivity) is in the build. */
    public static class Host extends BaseUiActivity implements AccountView {
        int changes;

        @Override
        public void onAccountChanged() {
            changes++;
        }
    }

    private static List<InactiveSecondaryUserBean> pending() {
        return repository().findAccount().realmGet$inactiveSecondaryUserBeanList();
    }

    @Test
    public void pendingInvitationIsShownAndCancelled() throws Exception {
        Map<String, String> invite = new HashMap<>();
        invite.put("token", token());
        invite.put("account", "bo@example.org");
        String[] answer = {null};
        HttpClient.getInstance().post(ApiUrls.ADD_SECONDARY_ACCOUNT_URL, new LoggingCallback<String>(context) {
            @Override
            protected void onSuccess(Call call, Response response, String body) {
                answer[0] = body;
            }

            @Override
            protected void onError(Call call, int code, Exception e) {
                answer[0] = "error " + code;
            }
        }, invite);
        await(() -> answer[0] != null);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AccountPresenter presenter = new AccountPresenter(host, host);
        presenter.refreshAccount();
        await(() -> host.changes == 1);
        assertEquals("bo@example.org", pending().get(0).realmGet$invitationEmail());

        presenter.deleteUnregisteredAccount(pending().get(0));
        await(() -> host.changes == 2);
        assertEquals(0, pending().size());
        assertEquals(0, onServer(token()).data.realmGet$inactiveSecondaryUserBeanList().size());
    }
}
