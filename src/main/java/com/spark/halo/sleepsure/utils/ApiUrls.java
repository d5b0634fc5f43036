package com.spark.halo.sleepsure.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Endpoint URLs, all built once when the class loads, from host and port.
 * <p>
 * Where the server is comes from a setting read here: the file sleepsure.properties at the root
 * of the class path (keys host, port, socketPort, ca), each key overridden by the Java system
 * property "sleepsure." + key. ca names a PEM certificate file: when set, the app's HTTPS and
 * live connections trust that certificate alone instead of the platform's trust store.
 */
public class ApiUrls {

    private static final Properties SETTING = loadSetting();

    public static String  host=setting("host", "api.babymonitor.example");

    public static String  port=setting("port", "7083");

    /** Port of the live channel (SocketManager) on the same host. */
    public static String socketPort=setting("socketPort", "7084");

    public static String BASE_URL="https://"+host+":"+port;

    /**
     * Same base with a trailing slash, for APIs that join relative paths onto it.
     */
    public static final String BASE_URL_SLASH=BASE_URL+"/";

    /**
     * Each URL is BASE_URL plus a path. LogUploader uses the same paths, relative to the same
     * base.
     */
    public static final String SIGNUP_URL= BASE_URL+"/user/signup";  						//注册
    public static final String LOGIN_URL= BASE_URL+"/user/login";  		//登录
    public static final String THIRD_PARTY_LOGIN_URL= BASE_URL+"/user/login/thirdParty";  //第三方登录
    public static final String LOGOUT_URL= BASE_URL+"/user/loginout";  			//login out 注销
    public static final String CHANGE_PASSWORD_URL= BASE_URL+"/user/changePassword"; //修改密码
    public static final String FORGET_PASSWORD_URL= BASE_URL+"/user/forgetPassword"; //重置密码
    public static final String SET_NAME_URL= BASE_URL+"/user/setName";  				//edit profile 修改用户名称
    public static final String DELETE_ACCOUNT_URL= BASE_URL+"/user/delAccount";  				//del account
    public static final String SET_UNIT_URL= BASE_URL+"/user/setUnit";  				//set unit
    public static final String UPDATE_TRACKER_URL= BASE_URL+"/baby/updateTracker";  //更新Tracker 升级
    public static final String ADD_BABY_URL= BASE_URL+"/baby/add";  			//add baby 绑定 or 新增宝宝
    public static final String BABY_LIST_URL= BASE_URL+"/baby/babyList";  		//baby list
    public static final String EDIT_BABY_URL= BASE_URL+"/baby/editBaby";  /*edit baby */
    public static final String DEL_BABY_URL= BASE_URL+"/baby/delBaby";  //del baby 解绑
    public static final String CALIBRATION_URL= BASE_URL+"/baby/calibration";  //calibration 数据校准
    public static final String NOTICE_SET_URL= BASE_URL+"/baby/noticeSet";  //set notifications 通知设置
    public static final String CONTROL_LIGHT_URL= BASE_URL+"/baby/controlLight";  ///baby/controlLight 灯光控制
    public static final String RESEND_URL= BASE_URL+"/user/resend";  //重新发送邮件
    public static final String VERIFY_RESULT_URL= BASE_URL+"/user/verifyResult";  //获得激活邮件的跳转结果
    public static final String UNBIND_TRACKER_URL= BASE_URL+"/baby/unbindTracker";  //unbind tracker 解绑tracker
    public static final String START_NOTIFY_URL= BASE_URL+"/baby/startNotify";  //rtn 实时传回
    public static final String DEVICE_LAST_VER_URL= BASE_URL+"/user/getDeviceLastVer";  //获取tracker新版本
    public static final String USER_INFORMATION_URL= BASE_URL+"/user/getUserInformation";  //获取用户信息

    public static final String SHARE_LOGS_URL= BASE_URL+"/user/shareLogs";  //share log file

    public static final String ADD_SECONDARY_ACCOUNT_URL = BASE_URL+"/user/addSecondaryAccount";

    public static final String DEL_SECONDARY_ACCOUNT_URL= BASE_URL+"/user/delSecondaryAccount";

    public static final String TEST_NOTIFY_URL = BASE_URL +"/test/notify";

    public static final String APP_TEST_URL = BASE_URL +"/app/test";

    /** Phone and sensor parted (on the go ends). */
    public static final String DISCONNECT_TRACKER_URL = BASE_URL + "/baby/disconnectTracker";

    public static final String CALIBRATION_TRACKER_URL = BASE_URL + "/baby/calibrationTracker";

    /** A baby photo: followed by its name (BabyBean icon or square), then "&token=". */
    public static final String IMAGE_BASE_URL = BASE_URL + "/baby/image?name=";

    public static boolean enabled = false;

    /**
     * Returns a new client with OkHttp default settings and no interceptors. logTag has no effect
     * here.
     */
    public static OkHttpClient createHttpClient(String logTag){
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if (TRUST != null) {
            builder.sslSocketFactory(sslSocketFactory(), TRUST);
        }
        return builder.build();
    }

    /** The setting "ca" as a trust manager (null without it); the file is read at each check. */
    private static final X509TrustManager TRUST = setting("ca", null) == null ? null : new X509TrustManager() {
        private X509TrustManager load() throws CertificateException {
            try (InputStream in = new FileInputStream(setting("ca", null))) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                return (X509TrustManager) factory.getTrustManagers()[0];
            } catch (IOException | GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            load().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            load().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return load().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    static {
        if (TRUST != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory());
        }
    }

    /** TLS sockets that trust what the setting says. */
    public static SSLSocketFactory sslSocketFactory() {
        if (TRUST == null) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{TRUST}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadSetting() {
        Properties properties = new Properties();
        try (InputStream in = ApiUrls.class.getResourceAsStream("/sleepsure.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ignored) {
        }
        return properties;
    }

    private static String setting(String key, String defaultValue) {
        return System.getProperty("sleepsure." + key, SETTING.getProperty(key, defaultValue));
    }

}
