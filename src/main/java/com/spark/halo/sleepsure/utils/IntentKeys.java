package com.spark.halo.sleepsure.utils;

/**
 * Extra keys shared by sender and receiver. Both sides must use the same constant.
 */
public class IntentKeys {

    public static String extraData1="ExtraStringUtil.EXTRA_DATA_1";
    public static String extraData2="ExtraStringUtil.EXTRA_DATA_2";
    public static String extraData3="ExtraStringUtil.EXTRA_DATA_3";
    public static String extraData4="ExtraStringUtil.EXTRA_DATA_4";
    public static String extraData5="ExtraStringUtil.EXTRA_DATA_5";
    public static String extraData6="ExtraStringUtil.EXTRA_DATA_6";
    public static String extraRealData="ExtraStringUtil.EXTRA_REAL_DATA";
}
