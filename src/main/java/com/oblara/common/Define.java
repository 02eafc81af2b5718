/*
 * Central table of constants: enums that pair named choices with fixed integer codes, string keys
 * for preferences, caches and commands, URL format templates, and numeric limits and colours. Each
 * enum that carries a number keeps it in a private code field set by its constructor and exposes
 * it through getCode. The code, not the declaration order, is the value to compare or send,
 * because several enums have gaps or codes out of order. The URL templates take the host through
 * their leading %s when passed to String.format. Two static helpers ask the PackageManager for the
 * version data of the package named by PACKAGE_NAME.
 */
package com.oblara.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

/**
 * @brief 定义一些常数
 */
public class Define {

    /**
     * The codes here run 1 to 4 in declaration order, but getCode is still the value to compare,
     * since ordinal() would give 0 to 3 for the same constants.
     */
    public enum PushBusinessType {
        /**
         * XX向你发起约课
         * 您与XXX的约课被拒绝
         * 您與XXX的約課被拒絕
         * Your invitation to XXX was declined
         */
        Appointment(1),
        /**
         * **家长的约课单确认成功
         * **家長的約課單已確認
         * Your order is confirmed
         */
        NewOrderOrder(2),
        /**
         * 您有一条**同学的约课被取消/你有一条**家长的约课被取消
         * 您有一個關於**的約課被取消/你有一个关于**的约课被取消
         */
        Remind(3),
        /**
         * 您有一个新的来电
         * 您有一个新的来电
         * You have a call
         */
        Call(4);
        /**
         * Not final, but only the constructor assigns it, so each constant keeps the code written
         * in its declaration; the same pattern repeats in every numbered enum below.
         */
        private int code;

        PushBusinessType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Carries no numeric code, unlike most enums in this class, so a value can only be identified
     * by the constant itself or its ordinal().
     */
    public enum LoadType {
        Init, PULL_TO_REFRESH, PULL_TO_LOADMORE
    }

    public enum AppointmentType {
        Text, Voice
    }

    /**
     * The codes are 5, 9 and 3, neither ordinal nor ascending, so sorting or indexing by the
     * constant's position does not follow its code.
     */
    public enum SellerOrderBy {
        Distance(5),              //即时应约
        RecentSuccessCount(9),         //最多最近约课
        TotalSuccessCount(3);         //最多暑期约课

        private int code;

        SellerOrderBy(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    //我的菜单的顺序
    public enum MyMenuIndex {
        /**
         * Codes start at 1 and skip 4 and 17, so they cannot serve as list indexes or be derived
         * from ordinal(); for example Location has ordinal 15 but code 18.
         */
        NotUsed(1),
        /**
         * 我的收藏
         */
        FavoriteSellerList(2),
        /**
         * 学费缴纳
         */
        ToBePaidList(3),
        /**
         * 暑期辅导
         */
        TryList(5),
        /**
         * 更多补习
         */
        AppointmentListToSeller(6),
        /**
         * push
         */
        Push(7),
        /**
         * 市场推广
         */
        DownloadMarketing(8),
        /**
         * 其它功能
         */
        OtherFeature(9),
        /**
         * 修改简历
         */
        ModifyResume(10),
        /**
         * 教室服务
         */
        ServiceShow(11),
        /**
         * 我的订单
         */
        MyOrderList(12),
        /**
         * 我的消息
         */
        Message(13),
        /**
         * 第三方绑定
         */
        BindThirdParty(14),
        /**
         * 优惠券
         */
        Voucher(15),
        /**
         * 发现
         */
        Discovery(16),
        /**
         * 定位
         */
        Location(18),
        /**
         * 赠金
         */
        Prepaid(19);

        private int code;

        MyMenuIndex(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Codes run 1 to 11 without gaps, so here code equals ordinal() + 1; inserting a constant out
     * of sequence would break that relation.
     */
    public enum OtherMenuIndex {
        /**
         * 历史版本
         */
        ReviewHistory(1),
        /**
         * 设置
         */
        Setting(2),
        /**
         * 联系我们
         */
        ContactUs(3),
        /**
         * 检测更新
         */
        Update(4),
        /**
         * 关于
         */
        About(5),
        /**
         * 意见反馈
         */
        Feedback(6),
        /**
         * 选择城市
         */
        SelectCity(7),
        /**
         * 联盟专区
         */
        Union(8),
        /**
         * 用户协议
         */
        Agreement(9),
        /**
         * 一键推荐
         */
        Recommend(10),
        /**
         * 注销账号
         */
        CloseAccount(11);

        private int code;

        OtherMenuIndex(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Declared with 3 before 2, so ordinal order is the reverse of code order.
     */
    public enum SellerStatus {
        NoReviewed(3),
        NotBeSeller(2);

        private int code;

        SellerStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum TestAction {
        HeartBeat(1),
        RestartService(2);

        private int code;

        TestAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum MeduimType {
        Photo(1),
        Audio(2),
        Vidoe(3);

        private int code;

        MeduimType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum ShareItem {
        Moments(1),   //微信朋友圈
        WeChat(2),        //微信好友
        QQ(3),            //QQ好友
        Qzone(4),         //QQ空间
        Weibo(5),         //微博
        CopyLink(6);      //复制链接

        private int code;

        ShareItem(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Sparse codes from 3 up to 105 with large gaps; turning a received integer back into a
     * constant means searching the getCode values, because no ordinal or array index matches them.
     */
    public enum Command {
        BindWechat(3),
        LoginByWeChat(4),
        DownloadSellerInfo(12),
        DownloadOrderInfo(13),
        SetRadius(17),
        PayByAli(19),
        PayByWeChat(23),
        LoginByQQ(29),
        PayBybalance(30),
        GetBalance(31),
        BindQQ(32),
        ThirdPartyAccountInfo(33),
        CallIncoming(104),
        CloseAccount(105);      //注销账号

        private int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Codes start at 0 and have no gaps, so for every constant here code equals ordinal().
     */
    public enum SubCommand {
        Init(0),
        Add(1),
        Delete(2),
        Update(3),
        List(4);

        private int code;

        SubCommand(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Codes equal ordinal(); Nothing carries 0, the value an int field holds when never assigned.
     */
    public enum ThirdPartyAction {
        Nothing(0),
        Share(1),
        Login(2);

        private int code;

        ThirdPartyAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

     //专区：
    public enum UploadBusinessType {
        USellerPhoto(7),
        Show(10);

        private int code;

        UploadBusinessType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }


    /**
     * 关注位置，如：ForeignLanguage
     */
    public enum PositionId {
        ForeignLanguage(16);

        private int code;

        PositionId(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Top is 0 and every other code is a distinct power of two (1, 2, 4, 8, 16), so no two codes
     * share a bit; for example 4 | 16 = 20 still splits back into Country and City, while Top
     * cannot be found by a bit test.
     */
    public enum DestinationLevelId {
        Top(0),
        Continent(1),
        CrossBound(2),
        Country(4),
        Province(8),
        City(16);

        private int code;

        DestinationLevelId(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum EnumPayBusinessType {
        Bill(1),
        Recharge(2);

        private int code;

        EnumPayBusinessType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * These codes (1 to 3) are a separate numbering from the payment entries in Command (19, 23,
     * 30), so values from the two enums must not be mixed.
     */
    public enum EnumThirdPartyPay {
        Alipay(1),
        WeChat(2),
        Balance(3);

        private int code;

        EnumThirdPartyPay(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Codes 1 to 8 are contiguous and the last two jump to 100 and 101, so a range check of 1 to 8
     * separates the first group from the last two.
     */
    public enum EnumMarketType {
        Tencent(1),
        ThreeSixZero(2),
        HuaWei(3),
        XiaoMi(4),
        Google(5),
        Baidu(6),
        Oppo(7),
        Vivo(8),
        OfficalSite(100),
        Dev(101);

        private int code;

        EnumMarketType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Log tag used by getVerName and getVerCode when the package lookup fails.
     */
    private static final String TAG = "Config";

    public static final String SYS_PACKAGE = "com.oblara";
    /**
     * The package that getVerName and getVerCode look up; if it differs from the running app's own
     * package, those lookups describe another app or fail.
     */
    public static final String PACKAGE_NAME = "com.oblara.Activity";


    public static final String MIN_ORDER_ID = "minOrderId";
    public static final String LOGINED = "logined";
    public static final String USERNAME = "username";
    /**
     * The user-type codes below (1, 2, 4, 32, 256) are distinct powers of two, so no two share a
     * bit; for example 2 | 4 = 6 can be split back into the seller and admin values.
     */
    public static final String USERTYPE = "usertype";
    /**
     * 家长
     */
    public static final int USERTYPE_BUYER = 1;
    /**
     * 老师
     */
    public static final int USERTYPE_SELLER = 2;
    /**
     * 运营
     */
    public static final int USERTYPE_FOLLOWUP = 256;
    /**
     * 销售
     */
    public static final int USERTYPE_SALES = 32;
    /**
     * 管理员
     */
    public static final int USERTYPE_ADMIN = 4;
    public static final String PASSWORD = "password";
    public static final String PASSWORDOFMD5 = "passwordofmd5";
    public static final String USERCITY = "usercity";

    /**
     * FileUtil uses this as the folder under the APK root, and DownLoadAPKUtils also passes it as
     * the file name, so the update is written to APP_DIR/APP_DIR.apk.
     */
    public static final String APP_DIR = "oblara";
    public static final String UPDATE_SAVENAME = "IxnoZo.apk";
    public static final String UPDATE_DIRECTLY_DOWNLOAD = "update_directDownLoad";


    public static final String SERVER = "Server";
    public static final String IS_CUSTOME_SERVER = "IsCustomServer";
    public static final String SETTING_INFOS = "SETTINGInfos";

    public static final String WECHATCODE = "wechatcode";
    public static final String SECURITY_CODE = "SECURITY_CODE";

    public static final String COMMAND_MESSAGELIST = "messagelist";
    public static final String COMMAND_BUYERHISTORY2 = "myorderlist";
    public static final String COMMAND_APPOINTMENTLISTTOSELLER = "appointmentlisttoseller";

    public static final String APPOINTMENT_CONTACT = "appointment_contact";
    public static final String APPOINTMENT_PHONE = "appointment_phone";

    /*选择的城市升级用*/
    public static final String UPDATE_BACK_FROM_SELECT_CITY = "update_back_from_select_city";
    public static final String UPDATE_URL = "update_url";

    /**
     * GPS定位扫描间隔
     */
    public static final int LOCATION_SCAN_INTERVAL = 20 * 60 * 1000;

    public static final String RECOMMEND = "RECOMMEND";                         //取对于还未注册的用户此设置是否已经设置过， 1 设置过， 2 没设置过
    public static final String RECOMMEND_SET_ALREADY = "RECOMMEND_SET_ALREADY";   //对已注册的 判断是否已经设置过， 1 设置过， 2 没设置过

    /* 服务器协议 */
    public static final String AGREEMENT = "agreement";
    public static final String SESSIONKEY = "sessionkey";
    public static final String COMMAND_GETSESSIONKEY = "getsessionkey";
    /**
     * The string actually used is "thirdparty", not the constant's name, so trace this command by
     * its value.
     */
    public static final String COMMAND_GETACCESSTOKEN = "thirdparty";
    public static final String COMMAND_GETPAYORDER = "getpayorder";
    public static final String COMMAND_UPLOAD_PHOTO = "uploadphoto";
    public static final String COMMAND_SET_BUYER_OPINION = "setbuyeropinion";
    public static final String CHECKSHOWONLYMY ="showonlymy";

    /**
     * 意见反馈，切换城市时因未登录而保存的反馈内容
     */
    public static final String CACHE_PENDING_FEEDBACK_CONTENT = "PendingFeedbackContent";
    /**
     * Cache key strings; all values in this group differ from one another, so no two keys collide.
     */
    public static final String CACHE_NEARBY_SELLER_LIST = "NearbySellerList";
    public static final String CACHE_FAVORITE_LIST = "FavoriteList";
    public static final String CACHE_ORDER_LIST = "OrderList";

    public static final String CACHE_ABOUT = "About";
    public static final String CACHE_SEARCH = "Search";
    public static final String CACHE_SUBJECT_CATETORY_LIST = "SubjectCategoryList";
    public static final String CACHE_SUBJECT_LIST = "SubjectList";
    public static final String CACHE_DISTRICT_LIST = "DistrictList";
    public static final String CACHE_RECENT_CITY_LIST = "RecentCityList";
    public static final String CACHE_CITY_LIST = "CityList";
    public static final String CACHE_SELLER_LIST = "SellerList";
    public static final String CACHE_POSITION_LIST = "PositionList";
    public static final String CACHE_MY_TRY = "CacheMyTry";
    public static final String CACHE_MY_PAY = "CacheMyPay";
    public static final String CACHE_APPOINTMENT_LIST_TO_SELLER = "CacheAppointmentListToSeller";
    public static final String CACHE_CONTACT_US = "ContactUs";
    public static final String CACHE_RECENT_CONDITIONLIST = "RecentCondtionList";
    public static final String CACHE_RECENT_CONDITIONLIST_SEPTOKEN = "____&&&____";
    /**
     * Same limit of 10 as MAX_COUNT_CITY_HISTORY, but this one is final.
     */
    public static final int    CACHE_RECENT_CONDITION_MAX = 10;


    /**
     * Not final, so other code can change this limit at run time.
     */
    public static int MAX_COUNT_CITY_HISTORY = 10;  //最多显示历史城市数

    public static final int SEARCH_SUBJECTCATEGORY = 1;


    /**
     * 下拉刷新用
     */
    public static final String APPOINTMENT_ORDER_MESSAGE
            = "APPOINTMENT_ORDER_MESSAGE";
    public static final String APPOINTMENT_SELLER_MESSAGE
            = "APPOINTMENT_SELLER_MESSAGE";

    /**
     * 默认城市
     */
    public static final String DEFAULT_CITY_ID = "255";

    /**
     * First argument for each template below that begins with %s; for example
     * String.format(URL_MY, HOST) gives this host followed by /my.
     */
    public static final String HOST = "https://www.tutoring.example";

    public static final String REGISTER_URL =
            "%s/register?container=1";

    /*弹出密码找回页面*/
    public static final String GET_PASSWORD_URL =
            "%s/getpassword";

    /*弹出服务协议页面*/
    public static final String URL_SERVICEAGREEMENT =
            "%s/serviceagreement?container=1";

    /*弹出隐私政策使用页面*/
    public static final String URL_PRIVACYAGREEMENT =
            "%s/privacy?container=1";
    public static final String URL_AGREEMENT =
            "%s/agreementindex?container=1";
    public static final String URL_DISCOVERY =
            "%s/discovery?container=1";

    //   预约详情分享出去默认出现的文案
    public static final String DEFAULT_SHARE_ORDER_DETAILS_CONTENT = "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.tutoring.example";
    //   分享给朋友微信和朋友圈时   缩略图
    public static final String DEFAULT_SHARE_LOGO = "%s/data/zero/share.png";
    //   分享的标题
    public static final String DEFAULT_SHARE_TITLE = "示例应用";
    //   分享的内容
    public static final String DEFAULT_SHARE_CONTENT = "\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\u05e8\u04b5\ufffd\ufffd\ufffd\u03b7\ufffd\ufffd\ufffdhttp://www.tianyoujiajiao.com";
    //   分享后点击跳转的后的地址
    public static final String DEFAULT_SHARE_TARGET_URL = "http://www.tutoring.example";

    /**
     * Needs two arguments, the host and an integral appointment id for %d; for example (HOST, 42)
     * ends in makeorder?appointmentId=42, while passing a String for %d makes String.format throw
     * IllegalFormatConversionException.
     */
    public static final String URL_MAKE_ORDER = "%s/admin/order/makeorder?appointmentId=%d";
    /**
     * Both placeholders are %s, so the code is inserted as plain text without URL encoding; an &
     * or space inside it would change the query.
     */
    public static final String URL_ViewSellerContactInfoUrl = "%s/admin/seller/contact?code=%s";
    /**
     * Has no query string, unlike the container=1 templates above.
     */
    public static final String URL_MODIFYRESUME = "%s/seller/EditResumeIndex";
    public static final String URL_MY = "%s/my";
    public static final String URL_VOUCHER = "%s/voucherlist?container=1";
    public static final String URL_PUSH = "%s/push?container=1";

    public static final String URL_UNION = "%s/union";


    /* 一些常量 */
    public static final int DEVICE_TYPE = 3;                //Android
    public static final int MAP_ZOOM = 14;                    //缩放的大小

    public static final int TERMINATE_TYPE = 4;                //第三方登录用来区分真有用户还是授权失败，等于4时为注销账号

    public static final int VIBRATE_ACCELERATION = 15;        // 设定震动的加速度


    /**
     * 颜色
     */
    /* 选中条目的背景色 */
    public static final int SELECTED_ITEM_COLOR = Color.parseColor("#E5E5E5");

    /* 普通条目的背景色 */
    public static final int NORMAL_ITEM_COLOR = -1;

    /* 第三方注册 */
    public static final int TAG_EXIT = 1;                    //退出登录
    public static final int TAG_ALLOW_PUSH = 2;            //允许推送
    public static final int TAG_UNBOUND_WECHAT = 3;        //解绑切换微信号
    /**
     * The tag values skip 4, going from 3 to 5.
     */
    public static final int TAG_CLOSE_ACCOUNT = 5;        //注销账号

    //微信支付回调验证状态码
    public static final String PARTNER_ID = "PARTNER_ID";


    /* 允许最长语音的时长，单位:秒 */
    public static int MM_VOICE_MAX_SECONDS = 60;

    /**
     * Voice recordings are bounded by MM_VOICE_MIN_SECONDS (10) and MM_VOICE_MAX_SECONDS (60); the
     * maximum is not final and can be changed at run time, the minimum cannot.
     */
    public static final String MM_VOICE_CONTENT_TYPE = "audio/amr";
    public static final int    MM_VOICE_MIN_SECONDS = 10;
    public static final String MM_VOICE_EXT = ".amr";
    public static final String MM_VOICE_PARA_NAME = "audio";
    public static final String MM_VOICE_RANDOM_FILE_NAME = "random.amr";

    /**
     * Reads versionName of PACKAGE_NAME; when that package is not installed the exception is
     * logged and the initial empty string is returned instead of throwing.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }

    /**
     * Same lookup for versionCode; -1 is returned when the package is not found.
     */
    public static int getVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    public static String getAppName(Context context) {
        return "";
    }
}
