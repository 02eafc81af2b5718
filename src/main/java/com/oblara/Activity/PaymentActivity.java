/*
 * Lets the user pay for a task or a recharge with Alipay, WeChat Pay or the account balance,
 * optionally with a voucher, and closes with RESULT_OK once a payment succeeds. Launch extras
 * supply the task id, business type, amount and its description. For the Bill type, balance info
 * is fetched from the server first to set the default method and whether balance may be used. The
 * pay button sends balance payments straight to the server; otherwise it asks the server for an
 * order, which goes to the Alipay SDK on a worker thread or to the WeChat SDK, whose result comes
 * back as a broadcast. Success on any path is recorded in the shared mSubmtResult flag, and the
 * tip dialog's button finishes the screen only when that flag is true.
 */
package com.oblara.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.oblara.common.Define;
import com.oblara.common.PayResult;
import com.oblara.common.ProgressView;
import com.oblara.entity.PaymentInfo;

import org.apache.http.Header;

public class PaymentActivity extends FragmentActivityBase  implements View.OnClickListener {

    private RelativeLayout mCoupon;
    private RelativeLayout mBalance;
    private RelativeLayout mAliPay;
    private RelativeLayout mWechatPay;
    private LinearLayout mBody;
    private Button mBtnPay;
    private TextView mClose;
    private ImageView mAliSelect;
    private ImageView mWechatSelect;
    private ImageView mBalanceSelect;
    private TextView mCouponfaceValue;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the screen.
     */
    private WeChatPayResultBroadcastReceiver weChatPayResultBroadcastReceiver;
    /**
     * Set true by a confirmed payment from the balance, Alipay or WeChat path; read by
     * onButtonOfTipDialogClicked to decide whether to close with RESULT_OK.
     */
    private boolean mSubmtResult = false;
    /**
     * Selected method as an EnumThirdPartyPay code; 0 means nothing is chosen yet, and the pay
     * button then asks the user to pick one.
     */
    private int mPayType;
    /**
     * From the "taskId" extra, 0 when absent; sent as "id" with every payment request.
     */
    private int mTaskId = 0;
    private String mAmount;
    /**
     * Chosen voucher id, with -1 meaning none; only values above -1 are added to requests as
     * "voucherId".
     */
    private int mVoucherId = -1;
    /**
     * Business type from the launch extras: Bill loads balance info, Recharge hides the balance
     * option, and third-party payments send it as "payTypeId".
     */
    private int payTypeId = 1;
    /**
     * False until InitData reads canPayByBalance from the server, so outside the Bill flow the
     * balance row can never be selected.
     */
    private boolean mCanPayByBalance;

    public ProgressView m_pPregressView;

    /**
     * Message.what the Alipay worker thread uses to hand its result to mAlipayHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Request code that onActivityResult matches to recognise a returned voucher pick.
     */
    private int Voucher_REQUEST_CODE = 2;

    TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        setContentView(R.layout.playment_select);



        mTaskId = getMyTaskId();
        payTypeId = getPayTypeId();
        mBtnPay =(Button)findViewById(R.id.play);
        mBtnPay.setOnClickListener(this);

        mBody = (LinearLayout)findViewById(R.id.body);

        mWechatPay = (RelativeLayout)findViewById(R.id.wechat);
        mWechatPay.setOnClickListener(this);
        mAliPay = (RelativeLayout)findViewById(R.id.ali);
        mAliPay.setOnClickListener(this);
        mCoupon = (RelativeLayout)findViewById(R.id.coupon);
        mCoupon.setOnClickListener(this);

        // For Recharge the balance row is hidden and mBalance stays null; otherwise it is bound so
        // clicks reach onClick and InitData can disable it.
        if (payTypeId == Define.EnumPayBusinessType.Recharge.getCode()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.balance_layout);
            layout.setVisibility(View.GONE);
        } else {
            mBalance = (RelativeLayout) findViewById(R.id.balance);
            mBalance.setOnClickListener(this);
        }

        mAliSelect =(ImageView)findViewById(R.id.ali_sel);
        mWechatSelect = (ImageView)findViewById(R.id.wechat_sel);
        mBalanceSelect = (ImageView)findViewById(R.id.balance_sel);

        mClose =(TextView)findViewById(R.id.back);
        mClose.setOnClickListener(this);
        String desc = getSalaryDes();
        textView =(TextView) findViewById(R.id.amount_tip);
        textView.setText(desc);

        mCouponfaceValue = (TextView)findViewById(R.id.couponfaceValue);

        addBroadcastReceiver();


        // Only the Bill type waits on the server before showing the body. Other types show it at
        // once, hide the voucher row, and leave mPayType at 0 until the user taps a method.
        if (payTypeId == Define.EnumPayBusinessType.Bill.getCode()) {
            getContent();
        }  else {
            mBody.setVisibility(View.VISIBLE);
            mCoupon.setVisibility(View.GONE);
        }

        TextView title = (TextView)findViewById(R.id.title);
        if (payTypeId ==Define.EnumPayBusinessType.Recharge.getCode())
        {
            title.setText(getResources().getString(R.string.payrecharge));
        }
    }

    @Override
    protected void retry() {
        // Fetches the balance info again; the body is revealed when that request succeeds.
        getContent();
        super.retry();
    }

    /**
     * Posts GetBalance with the amount to /http/pay. A response fills the method defaults through
     * InitData and reveals the body; a failure shows the retry view plus a network toast, and
     * retry() calls back here.
     */
    private void getContent() {
        String strUrl = appendCommonUrlPara(String.format("%s/http/pay", getHostIp()));

        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        params.put("command", Define.Command.GetBalance.getCode());
        params.put("amount", getSalary());

        client.post(strUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                // The body is shown even when InitData could not parse the response, so the user
                // still sees the methods with their earlier state.
                InitData(response);
                mBody.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                showErrorWithRetry();
                Toast.makeText(getApplicationContext(),R.string.error_network_problem, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Reads the balance text, the balance permission and the server's default method from the
     * JSON. A Balance default is ignored when balance is not allowed, which leaves mPayType
     * unchanged; an unknown default code falls back to WeChat. Any exception, such as malformed
     * JSON, is dropped and the earlier state stays as it was.
     */
    private void InitData(String response)
    {
        try {
            PaymentInfo info = new Gson().fromJson(response, PaymentInfo.class);
            mCanPayByBalance = info.canPayByBalance;
            String balanceDes = String.format("%s(%s)", getResources().getString(R.string.myaccount), info.balanceDesc);
            TextView desc = (TextView) findViewById(R.id.balance_text);
            desc.setText(balanceDes);

            //如果mCanPayByBalance==false,说明不能使用余币支付。
            if (!mCanPayByBalance) {
                // Disables and greys the row; onClick also checks mCanPayByBalance before
                // selecting balance.
                mBalance.setEnabled(false);
                mBalance.setBackgroundColor(getResources().getColor(R.color.common_sepline_color));
            }
            if (info.defaultThirdPartyPay == Define.EnumThirdPartyPay.Alipay.getCode()) {
                mAliSelect.setImageResource(R.drawable.select);
                mPayType = Define.EnumThirdPartyPay.Alipay.getCode();
            } else if (info.defaultThirdPartyPay == Define.EnumThirdPartyPay.WeChat.getCode()) {
                mWechatSelect.setImageResource(R.drawable.select);
                mPayType = Define.EnumThirdPartyPay.WeChat.getCode();
            } else if (info.defaultThirdPartyPay == Define.EnumThirdPartyPay.Balance.getCode()) {
                if (mCanPayByBalance) {
                    mBalanceSelect.setImageResource(R.drawable.select);
                    mPayType = Define.EnumThirdPartyPay.Balance.getCode();
                }
            } else {
                mWechatSelect.setImageResource(R.drawable.select);
                mPayType = Define.EnumThirdPartyPay.WeChat.getCode();
            }
        } catch (Exception e) {

        }
    }

    private void addBroadcastReceiver() {
        weChatPayResultBroadcastReceiver = new WeChatPayResultBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("WeChatPayResult");
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(weChatPayResultBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(weChatPayResultBroadcastReceiver,filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in addBroadcastReceiver, called from onCreate.
        unregisterReceiver(weChatPayResultBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A voucher pick returns its id and face value as strings. The shown amount becomes salary
        // minus face value, clamped at zero. For salary 50.0 and face value "20", the text is
        // "30.0" plus the last character of salaryDesc; a face value of "80" gives "0.0" plus that
        // character.
        if (resultCode == RESULT_OK) {
            if (requestCode == Voucher_REQUEST_CODE) {
                // "voucherId" must be a decimal integer string, otherwise parseInt throws.
                mVoucherId = Integer.parseInt(data.getStringExtra("voucherId"));
                String faceValue = data.getStringExtra("faceValue");

                String strFaceValue = String.format(
                        getResources().getString(R.string.voucherfacevalue), faceValue);

                mCouponfaceValue.setText(strFaceValue);

                double salary = getSalary() - Double.parseDouble(faceValue);
                if (salary < 0) {
                    salary = 0;
                }
                String strMoney = String.valueOf(salary);
                String desc = getSalaryDes();
                // Only the final character of salaryDesc is kept and appended after the new
                // number.
                String helpSeek = desc.substring(desc.length()-1);
                textView.setText(strMoney +helpSeek);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play:
                if (mPayType == 0)
                {
                    showTipDialog(this,"请选择一种支付方式");
                    break;
                }
                // Balance payments go to the server directly; Alipay and WeChat first fetch an
                // order from the server.
                if (mPayType == Define.EnumThirdPartyPay.Balance.getCode()) {
                    payByBalance();
                    break;
                }
                getPayString("0", mPayType, payTypeId);
                break;
            case R.id.ali:
                // Each selector branch resets all three icons, so only one shows as selected at a
                // time.
                mWechatSelect.setImageResource(R.drawable.normal);
                mAliSelect.setImageResource(R.drawable.select);
                mBalanceSelect.setImageResource(R.drawable.normal);
                mPayType = Define.EnumThirdPartyPay.Alipay.getCode();
                break;
            case R.id.wechat:
                mWechatSelect.setImageResource(R.drawable.select);
                mAliSelect.setImageResource(R.drawable.normal);
                mBalanceSelect.setImageResource(R.drawable.normal);
                mPayType = Define.EnumThirdPartyPay.WeChat.getCode();
                break;
            case R.id.balance:
                // Ignored unless the server allowed balance payment.
                if (mCanPayByBalance) {
                    mWechatSelect.setImageResource(R.drawable.normal);
                    mAliSelect.setImageResource(R.drawable.normal);
                    mBalanceSelect.setImageResource(R.drawable.select);
                    mPayType = Define.EnumThirdPartyPay.Balance.getCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pays from the account balance at /http/my. The server's message is shown either way; only
     * for resultId "0" does the tip dialog then close the screen with RESULT_OK.
     */
    private void payByBalance() {
        String strUrl = appendCommonUrlPara(String.format("%s/http/my", getHostIp()));
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();

        params.put("command", Define.Command.PayBybalance.getCode());
        super.addAuthPara(params);
        params.put("id", mTaskId);
        if (mVoucherId > -1) {
            params.put("voucherId", mVoucherId);
        }

        client.post(strUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    PaymentInfo info = new Gson().fromJson(response, PaymentInfo.class);
                    // A null resultId throws here and, like malformed JSON, ends in the network
                    // toast instead of a tip.
                    if (info.resultId.equals("0")) {
                        mSubmtResult = true;
                    }
                    showTipDialog(PaymentActivity.this,  info.resultDesc);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),R.string.error_network_problem, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Toast.makeText(getApplicationContext(),R.string.error_network_problem, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests a payment order for the chosen method: WeChat sends PayByWeChat and any other type
     * sends PayByAli. The progress view opened before posting is dismissed in both callbacks, and
     * the response text goes to the SDK launcher that matches the type.
     */
    private void getPayString(String id, final int type, final int businessTypeId) {
        String strUrl = appendCommonUrlPara(String.format("%s/http/pay", getHostIp()));
        AsyncHttpClient client = super.initAsyncHttpClient(this);
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        if (type == Define.EnumThirdPartyPay.WeChat.getCode())
        {
            params.put("command", Define.Command.PayByWeChat.getCode());
        }
        else
            params.put("command", Define.Command.PayByAli.getCode());

        super.addAuthPara(params);
        params.put("id", mTaskId);
        params.put("payTypeId", businessTypeId);

        if (mVoucherId > -1) {
            params.put("voucherId", mVoucherId);
        }
        // Must run before the post, so m_pPregressView is already set when either callback
        // dismisses it.
        showProgress();
        client.post(strUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                m_pPregressView.dismiss();
                String response = new String(responseBody);
                if (type == Define.EnumThirdPartyPay.WeChat.getCode())
                    openWechatpayClient(response);
                else if (type == Define.EnumThirdPartyPay.Alipay.getCode()) {
                    openAlipayClient(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                m_pPregressView.dismiss();
                Toast.makeText(getApplicationContext(),R.string.error_network_problem, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRetry(int retryNo) {

            }

        });
    }

    /**
     * Replaced on each WeChat payment by openWechatpayClient.
     */
    IWXAPI api;
    /**
     * Copies the server's signed order fields into a PayReq and sends it to WeChat. The outcome
     * arrives later through WeChatPayResultBroadcastReceiver, not as a return value. When resultId
     * is not "0", the server's message is shown as a tip.
     */
    private void openWechatpayClient(String response) {
        String partnerId ="", prepayId="",packageValue="",nonceStr="",timeStamp="",sign="",extData="";
        try {
            PaymentInfo info = new Gson().fromJson(response, PaymentInfo.class);
            if ("0".equals(info.resultId)) {
                partnerId = info.partnerId;
                prepayId = info.prepayId;
                nonceStr = info.nonceStr;
                sign = info.sign;

                extData = info.extData;
                packageValue = info.Package;
                timeStamp = info.timeStamp;
            } else
                showTipDialog(this, info.resultDesc);
        } catch (Exception e) {

        }


        // The same app id is used to create and register the API and inside the request.
        String appId = MyApplication.getInstance().getWeChatOpenAppId();
        api = WXAPIFactory.createWXAPI(this, appId,false);
        api.registerApp(appId);
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.nonceStr= nonceStr;
        request.timeStamp= timeStamp;
        request.packageValue = packageValue;
        request.sign= sign;
        request.extData = extData;

        api.sendReq(request);
    }


    /**
     * On resultId "0", resultDesc holds the order string for PayTask.pay, which blocks until the
     * Alipay flow ends. It therefore runs on a new thread and posts its result under SDK_PAY_FLAG
     * to mAlipayHandler. Other result ids call hideIndicator, and parse errors are dropped.
     */
    private void openAlipayClient(String response) {



                try {
                    PaymentInfo info = new Gson().fromJson(response, PaymentInfo.class);
                    if ("0".equals(info.resultId)) {
                        final String payOrderString = info.resultDesc;
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PaymentActivity.this);
                                String result = alipay.pay(payOrderString);

                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mAlipayHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        hideIndicator();
                    }
                } catch (Exception e) {

                }
    }

    /**
     * 收到返回信息
     */
    private Handler mAlipayHandler = new Handler() {
        // Runs on the looper of the thread that built the activity, so it may update views and
        // show dialogs.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the SDK's result string; only its status code is used here.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        mSubmtResult = true;
                        String tip = getResources().getString(R.string.PaidSuccessfully);
                        showTipDialog(PaymentActivity.this,  tip);
                    } else if (TextUtils.equals(resultInfo, "8000")) {
                        Toast.makeText(PaymentActivity.this, getResources().getString(R.string.CheckingPaymentResult),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String tip = getResources().getString(R.string.FailedToPay);
                        // 判断resultStatus 为非9000则代表可能支付失败
                       mSubmtResult = false;
                        // 支付失败
                       showTipDialog(PaymentActivity.this, tip);

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handles the "WeChatPayResult" broadcast by reading its int "resultId": 0 sets mSubmtResult
     * and shows success, -2 shows a cancel tip, and any other value shows a failure tip. The
     * cancel and failure cases clear the flag.
     */
    public class WeChatPayResultBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultId = intent.getExtras().getInt("resultId");
            if (resultId == 0) {
                mSubmtResult = true;
                String tip = getResources().getString(R.string.PaidSuccessfully);
                showTipDialog(PaymentActivity.this, tip );
                return;

            }
            if (resultId == -2) {
                mSubmtResult = false;
                String tip = getResources().getString(R.string.CancelPay);
                showTipDialog(PaymentActivity.this , tip);
            } else {
                mSubmtResult = false;
                String tip = getResources().getString(R.string.FailedToPay);
                showTipDialog(PaymentActivity.this , tip);
            }
        }
    }



    private void submitPayResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Creates a new ProgressView on each call and stores it in m_pPregressView for getPayString's
     * callbacks to dismiss; cancelling it only writes a log line.
     */
    protected void showProgress() {
        m_pPregressView = new ProgressView(this, R.string.submitting);
        m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        m_pPregressView.show();
    }

    /**
     * Closes with RESULT_OK only after a recorded success, so a failure or cancel tip leaves the
     * user on the screen to try again.
     */
    @Override
    protected void onButtonOfTipDialogClicked() {
        if (mSubmtResult) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns 0 when the intent has no extras or no "taskId".
     */
    private int getMyTaskId(){
        Bundle bundle = this.getIntent().getExtras();
        int taskId = 0;
        if (bundle != null) {
            taskId =  bundle.getInt("taskId");
        }
        return taskId;
    }

    /**
     * Returns 1 when extras exist without "payTypeId", but 0 when there are no extras at all.
     */
    private int  getPayTypeId() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getInt("payTypeId", 1);
        }
        return 0;
    }

    /**
     * Null when there are no extras or no "salaryDesc"; onCreate shows it as is.
     */
    private String getSalaryDes() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("salaryDesc");
        }
        return  null;
    }

    /**
     * Reads extras without a null check, so the intent must carry them; a missing "salary" reads
     * as 0.0.
     */
    private double getSalary() {
        Bundle bundle = this.getIntent().getExtras();
        return bundle.getDouble("salary");
    }

    private String getTitleText() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("Title");
        }
        return null;
    }
}
