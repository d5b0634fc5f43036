/*
 * Checks that the push token reaches both the server and the local account in two ways. In one,
 * the main screen opened with a newly issued token sends it; in the other, MessagingService sends
 * a refreshed token with no screen open. The first test builds the state a finished setup leaves —
 * a baby, a bound base station and the account saved in Realm — before it issues the token. The
 * issued token is cleared after each test.
 */
package com.spark.halo.sleepsure.ui.main;

import static org.junit.Assert.assertEquals;

import com.spark.halo.sleepsure.http.MessagingService;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import okhttp3.FormBody;
import okhttp3.Request;
import standin.PushRegistration;

/** The main screen sends a push token that changed to the server, and keeps the answer; so does a refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenSyncTest extends SignedIn {

    @After
    public void noToken() throws Exception {
        // Clears the issued token so the next test starts without one.
        PushRegistration.clear();
    }

    @Test
    public void mainScreenSendsAChangedPushToken() throws Exception {
        // a baby with its base station, as set up
        ApiUrls.createHttpClient("test").newCall(new Request.Builder().url(ApiUrls.BASE_URL + "/baby/add")
                .post(new FormBody.Builder().add("token", token()).add("name", "Bo").build()).build()).execute().close();
        // One-element arrays let the callbacks set flags that the waits then read.
        boolean[] bound = {false}, saved = {false};
        // Binds the base station to the new baby; the callback reports whether binding succeeded.
        SocketManager.bindDevice("a1b2c3d4e5f6", "123456", onServer(token()).data.getBabyBeanList().get(0).getBabyid(), (ok, msg) -> bound[0] = ok);
        await(() -> bound[0]);
        repository().saveAccount(onServer(token()).data, context, new RealmRepository.Callback() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onError(String msg) {
            }
        });
        await(() -> saved[0]);
        // Issues a token that differs from the server's, which the main screen must send.
        PushRegistration.issue(context, "push-1");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The token must reach the server first and then, from its answer, the account in Realm.
        await(() -> "push-1".equals(onServer(token()).data.realmGet$notificationToken()));
        await(() -> "push-1".equals(Realm.getDefaultInstance().where(AccountBean.class).findFirst().realmGet$notificationToken()));
        main.pause().stop().destroy();
    }

    @Test
    public void aRefreshedPushTokenIsSent() throws Exception {
        // Calls onNewToken directly on a created service, with no screen open.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-2");
        await(() -> "push-2".equals(onServer(token()).data.realmGet$notificationToken()));
    }
}
