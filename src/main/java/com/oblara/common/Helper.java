/*
 * Static helpers shared across screens, most of them reading the SETTING_INFOS preferences. They
 * cover the server base address, which each page URL builder formats into a Define template, and
 * the common query parameters and login fields added to requests. They also check reply values and
 * launch dialing and texting. The rest act on views: sizing a ListView inside a scroll view,
 * showing a screen's retry state, toasts and underlined text. The push flag is kept in
 * MyApplication.
 */
package com.oblara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公用的静态方法：服务器地址、请求公共参数、拨号短信、常用页面地址等
 */
public class Helper {

    /**
     * 设置页(ServerActivity)打开自定义服务器时用它保存的地址，没有协议头的补 http://，否则用 Define.HOST
     */
    public static String getHostIp(Context context) {
        SharedPreferences s = context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE);
        if (!s.getBoolean(Define.IS_CUSTOME_SERVER, false)) {
            return Define.HOST;
        }
        String server = s.getString(Define.SERVER, "");
        if (!server.contains("://")) {
            server = "http://" + server;
        }
        return server;
    }

    /**
     * 加上城市、设备类型和版本号，url 里已有 ? 时用 & 连接
     */
    public static String appendCommonUrlPara(String url, Context context) {
        String cityId = context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString("cityId", "0");
        // cityId defaults to "0" when none was chosen, which citySelected treats as no city.
        String para = String.format("cityId=%s&deviceType=%d&versionCode=%d", cityId, Define.DEVICE_TYPE, Define.getVerCode(context));
        // e.g. ".../x?id=5" becomes ".../x?id=5&cityId=..." while ".../x" becomes
        // ".../x?cityId=...".
        return url + (url.contains("?") ? "&" : "?") + para;
    }

    /**
     * 登录保存的用户名、密码(md5)和 sessionKey
     */
    public static void addAuthPara(RequestParams params, Context context) {
        params.put("username", Share.getStringByKey(context, Define.USERNAME));
        params.put("password", Share.getStringByKey(context, Define.PASSWORD));
        params.put("sessionKey", Share.getStringByKey(context, Define.SESSIONKEY));
        params.put("Md5Transfered", true);
        params.put("AssignAuthInfo", true);
    }

    public static String getLanguageEnv() {
        Locale locale = Locale.getDefault();
        // e.g. "zh-CN"; a locale without a country gives a trailing dash, as in "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * getString 把 JSON 的 null 变成 "null"，两者都当空串
     */
    public static String checkStringNull(String value) {
        if (value == null || value.equals("null")) {
            return "";
        }
        return value;
    }

    public static boolean isSuccessful(String resultId) {
        // The same rule ShowPhotoActivity checks inline: only "0" means success.
        return "0".equals(resultId);
    }

    public static boolean getBoolean(String value) {
        // Accepts "true" in any letter case, or "1"; null and every other value give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static boolean isPhoneNumber(String account) {
        // Exactly eleven digits, the first of them 1.
        return account.matches("^1\\d{10}$");
    }

    public static void dial(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // The flag lets MyApplication.mContext start the dialer outside of an activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.mContext.startActivity(intent);
    }

    public static void goSendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        // sms_body only fills in the message; the user still sends it.
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }

    /**
     * 选城市时保存的地址优先
     */
    public static String getRegisterUrl(Context context) {
        String url = context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString("registerUrl", "");
        if (!url.equals("")) {
            return url;
        }
        // Each URL builder here formats the current base address into a Define template, so
        // switching servers in settings changes every page address.
        return String.format(Define.REGISTER_URL, getHostIp(context));
    }

    public static String getFindPasswordUrl(Context context) {
        return String.format(Define.GET_PASSWORD_URL, getHostIp(context));
    }

    public static String getServiceAgreement(Context context) {
        return String.format(Define.URL_SERVICEAGREEMENT, getHostIp(context));
    }

    public static String getPrivacyAgreement(Context context) {
        return String.format(Define.URL_PRIVACYAGREEMENT, getHostIp(context));
    }

    public static String getAgreementUrl(Context context) {
        return String.format(Define.URL_AGREEMENT, getHostIp(context));
    }

    public static String getUnionUrl(Context context) {
        return String.format(Define.URL_UNION, getHostIp(context));
    }

    public static String getMyUrl(Context context) {
        return String.format(Define.URL_MY, getHostIp(context));
    }

    public static String getVoucherUrl(Context context) {
        return String.format(Define.URL_VOUCHER, getHostIp(context));
    }

    public static String getModifyResumeUrl(Context context) {
        return String.format(Define.URL_MODIFYRESUME, getHostIp(context));
    }

    public static String getPushUrl(Context context) {
        return String.format(Define.URL_PUSH, getHostIp(context));
    }

    public static String getDiscoveryUrl(Context context) {
        return String.format(Define.URL_DISCOVERY, getHostIp(context));
    }

    public static String getMakeOrderUrl(Context context, int appointmentId) {
        return String.format(Define.URL_MAKE_ORDER, getHostIp(context), appointmentId);
    }

    public static String getViewSellerContactInfoUrl(Context context, String sellerCode) {
        return String.format(Define.URL_ViewSellerContactInfoUrl, getHostIp(context), sellerCode);
    }

    /**
     * OrderFragmentItem.SaveMinOrderId 保存的值
     */
    public static String getMinOrderId(Context context) {
        return context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString(Define.MIN_ORDER_ID, "0");
    }

    public static String getPackName(Context context) {
        return context.getPackageName();
    }

    public static int getDefaultPhoto(String sexId) {
        // Any value other than "1" picks the female picture.
        return sexId.equals("1") ? R.drawable.defaultpicture_male : R.drawable.defaultpicture_female;
    }

    /**
     * 拍照保存的文件名：<sd卡>/myPic/yyyy-MM-dd_HH-mm-ss.PNG
     */
    public static String getFileName() {
        String saveDir = Environment.getExternalStorageDirectory() + "/myPic";
        File dir = new File(saveDir);
        if (!dir.exists()) {
            // mkdir makes only the myPic folder itself, directly under the storage root.
            dir.mkdir();
        }
        // Names are precise to the second, so two photos taken in the same second get the same
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return saveDir + "/" + format.format(new Date()) + ".PNG";
    }

    /**
     * ListView 放在 ScrollView 里时按各行高度之和设定高度，在 setAdapter 之后调用
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) is UNSPECIFIED in both directions, so each row reports its natural
            // height.
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: e.g. 3 rows of 100 px with 2 px dividers give 300 + 2 *
        // 2 = 304.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * 闪烁动画，由 FragmentActivityBase.startFlick 完成
     */
    public static Animation startFlick(View view) {
        // The view's context must be a FragmentActivityBase, or the cast throws.
        return ((FragmentActivityBase) view.getContext()).startFlick(view);
    }

    public static boolean citySelected(Context context) {
        String city = context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString("cityId", "0");
        // The default "0" and a saved "0" both mean no city is selected.
        return !"0".equals(city);
    }

    public static void showErrorWithRetry(Activity activity) {
        showCustomError(activity, activity.getResources().getString(R.string.error_network_problem));
    }

    /**
     * 隐藏进度条，显示重试按钮和错误信息
     */
    public static void showCustomError(Activity activity, String error) {
        // The screen's layout must contain progressbar, retry and current_action views, or
        // findViewById returns null here.
        activity.findViewById(R.id.progressbar).setVisibility(View.GONE);
        activity.findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView action = (TextView) activity.findViewById(R.id.current_action);
        action.setText(error);
    }

    public static void showErrorTipDialog(Activity activity, int tip) {
        Toast toast = Toast.makeText(activity.getApplicationContext(), tip, Toast.LENGTH_SHORT);
        // Centred on screen instead of at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void setHtmlLink(TextView text, String data) {
        // Only underlines the text; it doesn't make it clickable.
        text.setText(Html.fromHtml("<u>" + data + "</u>"));
    }

    public static boolean isWXAppInstalled(Context context) {
        // Creates a new API object with the app id from MyApplication on each call, only to ask
        // whether the SDK's app is installed.
        return WXAPIFactory.createWXAPI(context, MyApplication.getInstance().getWeChatOpenAppId(), false).isWXAppInstalled();
    }

    /**
     * 没有推送服务，只记下推送的绑定状态
     */
    public static void startPush(Context context) {
        MyApplication.getInstance().setPushBound(true);
    }

    public static void stopPush(Context context) {
        MyApplication.getInstance().setPushBound(false);
    }
}
