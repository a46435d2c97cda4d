/*
 * Central holder of the app's shared values: one runtime flag, integer codes, region type codes
 * with their names, Chinese log and statistics labels, stored-key strings, page state numbers and
 * permission request codes. Apart from the first field, every member is a static final primitive
 * or String. The file only declares these values and holds no logic.
 */
package com.quadelin.shiji;

public class Constants {
    /**
     * This is the only non-final field, so any code may flip it at runtime. Readers always see the
     * current value rather than a copy fixed when they were compiled.
     */
    public static boolean SHOW_COMMUNITY = true; //是否显示社交模块
    /**
     * Static final int and String fields are compile-time constants that get inlined into the
     * classes that use them, so a changed value only reaches those classes once they are rebuilt.
     */
    public static final int LOGOUT_AND_REPRELOGIN = 9001;
    public static final int TENCENT_PRELOGIN_RETRY = 7000;
    public static final int H5_LOGIN_UPLOAD = 6000;
    public static final int REGION_CHANGE = 8001;


    /**
     * This label and the other PAGE_ labels below begin with the same text as PAGE_START_TITLE, so
     * all page start entries share one common prefix.
     */
    public static final String PAGE_H5_LOAD_END = "页面启动统计H5回调完成";

    /**
     * The two regions each have an int code, 0 and 1, and a string code, "zh" and "hk". Change a
     * pair together so the two forms keep naming the same region.
     */
    public static final int REGION_TYPE_MAINLAND = 0;
    public static final int REGION_TYPE_HONGKONG = 1;

    public static final String REGION_TYPE_MAINLAND_STR = "zh";
    public static final String REGION_TYPE_HONGKONG_STR = "hk";

    public static final String REGION_NAME_MAINLAND = "中国大陆";
    public static final String REGION_NAME_HONGKONG = "香港特别行政区";
    public static final String REGION_NAME_MACAO = "澳门特别行政区";

    /** 打点常量 */
    public static final String LOG_TAG_LOGIN = "用户注册登录流程";
    public static final String PAGE_START_TITLE = "页面启动统计";
    public static final String PAGE_ON_CREATE = "页面启动统计页面开始创建";
    public static final String PAGE_MAIN_ON_CREATE = "页面启动统计首页开始创建";
    public static final String PAGE_ON_LAYOUT = "页面启动统计组件完成加载";
    public static final String PAGE_MAIN_ON_LAYOUT = "页面启动统计首页组件完成加载";
    public static final String PAGE_MAIN_START_JUMP = "页面启动统计用户点击跳转首页";
    public static final String PAGE_START_JUMP = "页面启动统计用户点击跳转";
    public static final String PAGE_START_LOAD = "页面启动统计H5开始载入url";

    public static final String PAGE_LOAD_FINISHED = "页面启动统计H5载入完成";
    public static final int DEEPLINK_WHOLE_NOTICE = 200;

    /**
     * From here on, the values are key names. Anything that matches a key sees the string, not the
     * Java field name, so renaming a field is harmless but editing a value changes the key.
     */
    public static final String SPLASH_VIDEO_SHOWED = "splash_video_showed";

    public static final String KEY_LOCATION_DATE_1 = "key_location_date1";

    public static final String KEY_LOCATION_DATE_2 = "key_location_date2";

    public static final String KEY_LOCATION = "key_location";

    public static final String KYE_IS_SHOW_LOCATION_PERMISSION = "key_permission_is_show";

    public static final String SPLASH_VIDEO_POSITION = "splash_video_position";

    public static final String KEY_DATE = "key_date";

    public static final String KYE_IS_SHOW_NOTIFICATION_PERMISSION = "key_notification_permission_is_show";

    /**
     * The value reads storage_camera although the field name does not, so go by the value when
     * matching this key.
     */
    public static final String KYE_NOTIFICATION_PERMISSION_CAMERA = "key_notification_permission_storage_camera";

    public static final String KYE_NOTIFICATION_PERMISSION_STORAGE = "key_notification_permission_storage";

    public static final String KYE_NOTIFICATION_PERMISSION_STORAGE_IMAGE_DLD = "key_notification_permission_storage_image_download";

    public static final String KYE_NOTIFICATION_PERMISSION_STORAGE_IMAGE_SEL = "key_notification_permission_storage_image_sel";

    public static final String KYE_NOTIFICATION_PERMISSION_STORAGE_IMAGE_PICKER = "key_notification_permission_storage_image_picker";

    public static final String KYE_NOTIFICATION_PERMISSION_STORAGE_VIDEO_PICKER = "key_notification_permission_storage_video_picker";
    //缓存上一次的OAID
    public static final String SP_KEY_OAID = "SP_KEY_OAID";
    //页面状态，1：pause；2：start；3：resume；4：stop
    public static final int PAGE_STATE_PAUSED = 1;
    /**
     * The values 1 to 4 are distinct and none is 0, so an int field that still holds its default 0
     * matches no page state.
     */
    public static final int PAGE_STATE_STARTED = 2;
    public static final int PAGE_STATE_RESUMED = 3;
    public static final int PAGE_STATE_STOPED = 4;
    //缓存上一次的进入跳转链接
    public static final String SP_KEY_DEEPLINK_URL = "SP_KEY_DEEPLINK_URL";
    public static final String APPINFO_COLLECTION = "手机app信息";

    /**
     * Each APPINFO_ label starts with the full text of APPINFO_COLLECTION above, which groups
     * these collection steps under one prefix.
     */
    public static final String APPINFO_START_COLLECTION = "手机app信息开始调用接口";
    public static final String APPINFO_GET_COLLECTION = "手机app信息准备收集app信息";
    public static final String APPINFO_GET_REMOTE_APP_LIST = "手机app信息获取远程配置列表";
    public static final String APPINFO_GET_REMOTE_APP_LIST_RESULT = "手机app信息远程配置列表获取结果";
    public static final String APPINFO_COLLECTION_SWITCH_RESULT= "手机app信息获取收集开关信息";
    public static final String APPINFO_REPORT_COLLECTION = "手机app信息上报app信息结果";

    /** 权限请求回调时指定的请求代码 */
    /** 首页检测，请求写公共文件权限 */
    public static final int PERMISSION_MAINPAGE_WRITE_EXTERNAL_REQUEST_CODE = 19;
    /** 首页检测，请求获取当前定位权限 */
    public static final int PERMISSION_MAINPAGE_LOCATION_REQUEST_CODE = 20;

    /**
     * The two permission request codes above, 19 and 20, must stay distinct so a result callback
     * can tell the write request from the location request. The login labels that follow also each
     * carry different text.
     */
    public static final String LOGIN_ENTER_LOGIN_PAGE = "用户进入原登录页面";
    public static final String LOGIN_EXIT_LOGIN_PAGE = "用户退出H5登录";
    public static final String LOGIN_TENCENT_LOGIN_SHOWED = "一键登录窗成功调起";
    public static final String LOGIN_TENCENT_LOGIN_ENTER = "进入一键登录窗";
    public static final String LOGIN_TENCENT_LOGIN_SUCCESS = "一键登录成功";
    public static final String LOGIN_PRELOGIN_SUCCESS = "预登录成功";
    public static final String LOGIN_PRELOGIN_FAIL = "预登录失败";
    public static final String LOGIN_CONTENT_NEW_ENTER = "用户首次进入app";
    public static final String LOGIN_CONTENT_OLD_ENTER = "用户正常进入app";
    public static final String LOGIN_AUTH_TOKEN_SUCCESS = "一键登录获取Token成功";
    public static final String LOGIN_AUTH_TOKEN_ERROR = "一键登录获取失败";
    public static final String LOGIN_AUTH_ACCESS_TOKEN_SUCCESS = "一键登录获取AccessToken成功";
    public static final String LOGIN_AUTH_TOKEN_FAUL= "一键登录获取Token失败";
    public static final String LOGIN_EXIT_TENCENT = "用户退出一键登录";
    public static final String LOGIN_PRELOGIN_INIT_SUCCESS = "一键登录初始化成功";
    public static final String LOGIN_PRELOGIN_INIT_FAIL = "一键登录初始化失败";
    public static final String LOGIN_START_LOGIN = "用户开始请求登录接口";
    public static final String LOGIN_ORIGIN_SUCCESS = "用户H5页面登录成功";
    public static final String SCREEN_SHOT_TAG = "用户截屏";
    public static final String NETWORK_AVAILABLE = "网络环境可用";
    public static final String NETWORK_MOBILE_AVAILABLE = "用户蜂窝网络启用";
    public static final String NETWORK_MOBILE_NOT_AVAILABLE = "用户蜂窝网络未启用";
}
