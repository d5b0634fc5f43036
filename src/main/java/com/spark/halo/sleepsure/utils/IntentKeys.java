/*
 * Names used as Intent extra and argument keys, so that screens agree on them. Several fields hold
 * the same string as another field, which lets the sender and the receiver each use their own name
 * for one key.
 */
package com.spark.halo.sleepsure.utils;

public class IntentKeys {

    public static String extraData1="ExtraStringUtil.EXTRA_DATA_1";
    public static String extraData2="ExtraStringUtil.EXTRA_DATA_2";
    public static String extraData3="ExtraStringUtil.EXTRA_DATA_3";
    public static String extraData4="ExtraStringUtil.EXTRA_DATA_4";
    public static String extraData5="ExtraStringUtil.EXTRA_DATA_5";
    public static String extraData6="ExtraStringUtil.EXTRA_DATA_6";
    public static String extraRealData="ExtraStringUtil.EXTRA_REAL_DATA";
    /**
     * Login screen opened after a logout or an invalid session (read as FROM_INTENT).
     */
    public static String FROM_INTENT="LoginActivity.FROM_LOGOUT";
    /**
     * These two aliases copy the value of FROM_INTENT when the class loads. The fields are not
     * final, so assigning FROM_INTENT later would not change them.
     */
    public static String EXTRA_LOGGED_OUT=FROM_INTENT;
    public static String EXTRA_RELOGIN=FROM_INTENT;
    /**
     * This key has a different value from FROM_INTENT, despite the similar name. An extra put
     * under one of them is not found under the other.
     */
    public static String EXTRA_FROM_LOGOUT="SignUpActivity.FROM_LOGOUT";
    public static String SSID_EXTRA="ConnectingActivity.WIFI_SSID_EXTRA";

    /**
     * Arguments of the sensor page: MainActivity puts each value under the first name,
     * SensorFragment reads it under the second.
     */
    public static String PENDING_PAGE="SensorFragment.CHANGE_CONN_TYPE";
    /**
     * Each of these aliases is assigned from the field just above it, so the two names in a pair
     * hold identical text. Only one extra is stored per pair.
     */
    public static String CHANGE_CONN_TYPE=PENDING_PAGE;
    public static String PENDING_REFRESH="SensorFragment.REALTIME_FLAG";
    public static String REALTIME_FLAG=PENDING_REFRESH;
    public static String DATA_TIMED_OUT="SensorFragment.MAIN_NO_INTERNET";
    public static String MAIN_NO_INTERNET=DATA_TIMED_OUT;
    public static String PENDING_DATA_REFRESH="SensorFragment.PRODUCTION_PROBLEM";
    public static String PRODUCTION_PROBLEM=PENDING_DATA_REFRESH;
    public static String ALERT_STATE="SensorFragment.CONN_ERROR_TYPE";
    public static String CONN_ERROR_TYPE=ALERT_STATE;
    public static String SNOOZE_CONFIG="SensorFragment.SNOOZE_DATA";
    public static String SNOOZE_DATA=SNOOZE_CONFIG;
    public static String REALTIME_DATA="SensorFragment.REAL_TIME_DATA";
    public static String REAL_TIME_DATA=REALTIME_DATA;
}
