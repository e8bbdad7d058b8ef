/*
 * Holds the app's server addresses as static strings, most of them built by joining a base host
 * (SERVER_HOST for the API, HTML5_Web for web pages) with a fixed path. The joins run once, when
 * the class initializes. Assigning a new host later does not change any derived field by itself.
 * The caller must set the host first and then call initWebUrl for SERVER_HOST paths or initHtml5
 * for HTML5_Web paths. Until then, every derived field still points at the old host.
 */
package com.drarono.eonreston.config;

/**
 * Every member is static, so the addresses are shared across the whole process, and a change made
 * anywhere is seen by every later reader.
 */
public class WebUrlConfig {
    /**
     * This address is final and written out in full rather than derived from either host, so
     * neither init method ever changes it.
     */
    public static final String URL_TraceLog = "http://log.vendor.example/log-service/z1/log-op.do";
    /**
     * 正式服务器
     */
    public static String HTML5_Web = "http://app.vendor.example";

    /**
     * This field must stay declared above every field whose initializer uses it, because Java
     * rejects a simple-name forward reference in a static field initializer.
     */
    public static String SERVER_HOST = "http://app.vendor.example";

    //上传时区
    public static String UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";

    // 检查mac地址是否被绑定
    public static String URL_CHECK_BIND = SERVER_HOST + "/pro/account/device/isbind";
    // 注册
    public static String URL_REGIST = SERVER_HOST + "/pro/account/register";
    // 版本检查
    public static String URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";
    // 重发激活码
    public static String URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send";
    // 编辑用户资料
    public static String URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
    // 上传用户头像
    public static String URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator";
    // 登录
    public static String URL_LOGIN = SERVER_HOST + "/pro/account/login";
    // 获取绑定设备列表
    public static String URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info";
    // 忘记密码
    public static String URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget";
    // 重置密码
    public static String URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset";

    // 设备绑定
    public static String URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
    // 设备解绑
    public static String URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
    // 意见反馈
    public static String URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";
    // 上报设备固件版本号
    public static String URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version";

    // 获取助眠设置
    public static String URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";
    // 保存助眠设置
    public static String URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";


    // 设置主账号
    public static String URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";
    // 添加成员
    public static String URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";
    // 删除成员
    public static String URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";
    // 搜索用户
    public static String URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search";
    // 好友请求列表
    public static String URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";
    // 同意请求
    public static String URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree";
    // 拒绝请求
    public static String URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore";
    // 添加关注
    public static String URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2";
    // 取消关注
    public static String URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del";

    // 绑定第三方账号
    public static String URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";


// 获取用户的睡眠提醒设置
    public static String URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind";
    // 保存用户的睡眠提醒设置
    public static String URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace";
    // 保存用户的自动开启设置
    public static String URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace";


    //设置好友备注名
    public static String URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark";

    //设置智能闹钟
    public static String URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce";

    //删除智能闹钟
    public static String URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del";

    //保存个人额外属性
    public static String URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit";


    // nox使用说明
    public static String URL_NOX_INSTRUCTION = HTML5_Web + "/noxManual/";

    // sleepPillow使用说明
    public static String URL_PILLOW_INSTRUCTION = HTML5_Web + "/pillowManual/";

    //下载历史数据
    public static String URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history";
    //上传历史数据
    public static String URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload";
    //下载标注信息
    public static String DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark";
    //上传标注信息
    public static String UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload";
    //历史曲线的建议信息
    public static String DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment";

    // 简易版的图片上传
    public static String URL_PHOTO_LITE = "http://photos.vendor-data.example/";

    //查询历史记录条数
    public static String DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count";

    /**
     * This is derived from HTML5_Web, so it follows a host change only after initHtml5 runs.
     */
    public static String RANK_FRIEND = HTML5_Web + "/rank/rankList.html"; //排行榜


    /**
     * The query string is part of the fixed suffix, and initHtml5 rebuilds it with the same
     * plat=android parameter.
     */
    public static String AttendFriend = HTML5_Web + "/rank/attentionF.html?plat=android";//关注排行榜


    // 错误日志追踪地址
    public static String Upload_Err_log = "http://log.vendor.example/log-service/z1/log-error.do";

    public static void initWebUrl() {
        // Each assignment reads only SERVER_HOST and never another derived field, so the order of
        // the lines below has no effect on the results.
        UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";
        URL_CHECK_BIND = SERVER_HOST + "/pro/account/device/isbind";
        URL_REGIST = SERVER_HOST + "/pro/account/register";
        URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";
        URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send";
        URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
        URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator";
        URL_LOGIN = SERVER_HOST + "/pro/account/login";
        URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info";
        URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget";
        URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset";
        URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
        URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
        URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";
        URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version";
        URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";
        URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";
        URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";
        URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";
        URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";
        URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search";
        URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";
        URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree";
        URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore";
        URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2";
        URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del";
        URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";
        URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind";
        URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace";
        URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace";
        URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark";
        URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce";
        URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del";
        URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit";
        URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history";
        URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload";
        DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark";
        UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload";
        DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment";
        // This is reset to a fixed literal that ignores SERVER_HOST, so any value assigned to
        // URL_PHOTO_LITE at runtime is overwritten whenever initWebUrl runs.
        URL_PHOTO_LITE = "http://photos.vendor-data.example/";
        // Upload_Err_log and URL_TraceLog are not in this list, so their addresses stay as first
        // declared whatever host is set.
        DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count";
    }

    /**
     * Does the same job as initWebUrl, but for fields built on HTML5_Web. The two methods share no
     * state, so after changing both hosts the caller must call both, in either order.
     */
    public static void initHtml5() {
        RANK_FRIEND = HTML5_Web + "/rank/rankList.html"; //排行榜
        AttendFriend = HTML5_Web + "/rank/attentionF.html?plat=android";//关注排行榜
        // The manual addresses end in a slash, so they point at a directory-style path and not at
        // a named page.
        URL_NOX_INSTRUCTION = HTML5_Web + "/noxManual/";

        URL_PILLOW_INSTRUCTION = HTML5_Web + "/pillowManual/";
    }

}
