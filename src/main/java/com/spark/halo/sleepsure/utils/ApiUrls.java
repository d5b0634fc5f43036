package com.spark.halo.sleepsure.utils;

import okhttp3.OkHttpClient;

/**
 * Endpoint URLs, all built once when the class loads, from host and port.
 */
public class ApiUrls {

    public static String  host="api.babymonitor.example";

    public static String  port="7083";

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

    public static boolean enabled = false;

    /**
     * Returns a new client with OkHttp default settings and no interceptors. logTag has no effect
     * here.
     */
    public static OkHttpClient createHttpClient(String logTag){
        return new OkHttpClient().newBuilder().build();
    }

}
