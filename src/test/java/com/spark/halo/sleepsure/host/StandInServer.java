package com.spark.halo.sleepsure.host;

import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Request;

import standin.HostServer;

/**
 * The stand-in server (stubs/host) on free ports for each test, with the app's server URL and live
 * port (ApiUrls) pointed at it: the setting (src/test/resources/sleepsure.properties) names host and
 * certificate, the free ports reach the app through its public base URL and port. Afterwards the live
 * channel is closed and the setting put back.
 */
public class StandInServer extends ExternalResource {
    public HostServer server;
    private String baseUrl, socketPort;

    @Override
    protected void before() throws Throwable {
        server = new HostServer(new File("target/host"), 0, 0);
        baseUrl = ApiUrls.BASE_URL;
        socketPort = ApiUrls.socketPort;
        ApiUrls.BASE_URL = "https://" + ApiUrls.host + ":" + server.restPort();
        ApiUrls.socketPort = String.valueOf(server.livePort());
    }

    /** Opens the activation link the stand-in prints for a new account, as its e-mail carries it. */
    public static void activate(String email) throws IOException {
        ApiUrls.createHttpClient("test").newCall(new Request.Builder().url(ApiUrls.BASE_URL + "/activate?account=" + email).build()).execute().close();
    }

    @Override
    protected void after() {
        SocketManager.disconnect();
        ApiUrls.BASE_URL = baseUrl;
        ApiUrls.socketPort = socketPort;
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
