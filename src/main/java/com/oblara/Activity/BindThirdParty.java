/*
 * Shows and changes the link between the signed-in account and a WeChat account. Nothing is set up
 * unless WeChat is installed. In that case onCreate reads the current binding through the "my"
 * endpoint and sets the switch and the nickname from it. Turning the switch on records a login
 * action in MyApplication and starts the base class's binding flow. Each later onResume checks
 * MyApplication for the returned authorization code, clears it and sends it with the bind command.
 * Turning the switch off asks for confirmation. Confirming sends the delete subcommand by way of
 * mHandler; cancelling turns the switch back on.
 */
package com.oblara.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.widget.SwitchView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BindThirdParty extends FragmentActivityBase {

	SwitchView mSwitchViewWeChat;
	TextView mTextViewWeChatNickname;

	/**
	 * The delayed unbind request is sent as message 1 to mHandler, and handleMessage turns that
	 * message into a call to unbound().
	 */
	class UnbindTask implements Runnable {
		public void run() {
			mHandler.obtainMessage(1).sendToTarget(); // 执行
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				unbound();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bindthirdparty);
		super.initGesture();
		setCustomTitle(R.string.bindaccountlikewechat);

		// When WeChat is not installed, the views are never looked up and the current binding is
		// never requested.
		if (super.isWXAppInstalled()) {
			initControls();
			getContent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume comes right after onCreate and is skipped. Later resumes, such as
		// returning from WeChat authorization, dismiss the progress shown when binding started and
		// then check for a returned code.
		if (!mFirstAppear) {
			dismissProgress();

			onBindReturn();
		}
	}

	private void initControls() {
		mSwitchViewWeChat = (SwitchView) findViewById(R.id.switchviewwechat);
		mTextViewWeChatNickname = (TextView) findViewById(R.id.nickname);

		mSwitchViewWeChat.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(boolean onoff) {
				if (onoff) {
					showProgress(getResources().getString(R.string.pleasewait));
					MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Login.getCode());
					beginBind();
				} else {
					String title = (String) getResources().getText(R.string.suretounboundwechat);
					showAlertDialog(BindThirdParty.this, title, Define.TAG_UNBOUND_WECHAT);
				}
			}
		});
	}

	@Override
	protected void onPositiveButtonClicked(int requestCode) {
		if (Define.TAG_UNBOUND_WECHAT == requestCode) {
			// The unbind request starts 100 ms after the dialog button is pressed, through
			// UnbindTask and mHandler.
			new Handler().postDelayed(new UnbindTask(), 100);
		}
	}

	@Override
	protected void onNegativeButtonClicked(int requestCode) {
		if (Define.TAG_UNBOUND_WECHAT == requestCode) {
			// The user has already moved the switch off, so flipping it again restores the on
			// state after the unbind is cancelled.
			mSwitchViewWeChat.setSwitchStatus(!mSwitchViewWeChat.getSwitchStatus());
		}
	}

	private void onBindReturn() {
		MyApplication app = MyApplication.getInstance();
		String code = app.getWeChatCode();
		// An empty code means no authorization came back, so the switch follows the shown binding.
		if (code.equalsIgnoreCase("")) {
			mSwitchViewWeChat.setSwitchStatus(mTextViewWeChatNickname.getText().length() > 0);
		} else {
			// The code is cleared before the request is sent, so a later resume cannot send the
			// same code a second time.
			app.setWeChatCode("");
			getAccessToken(code);
		}
	}

	private void beginBind() {
		super.doBeginBind();
	}

	private void getAccessToken(String code) {
		String url = super.appendCommonUrlPara(String.format("%s/http/my", super.getHostIp()));

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// The bind call uses the same command as the list and delete calls but has no subcommand,
		// and it carries the WeChat code.
		params.put("command", Define.Command.BindWechat.getCode());
		super.addAuthPara(params);
		params.put("code", code);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = new String(response);
				parserBindResult(res);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// A network failure turns the switch back off, because no binding was made.
				mSwitchViewWeChat.setSwitchStatus(false);
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}

		});
	}

	private void parserBindResult(String res) {
		try {
			JSONObject jsonObj = new JSONObject(res);

			String resultId = jsonObj.getString("resultId");
			String resultDesc = jsonObj.getString("resultDesc");

			// On success the nickname comes from the nested weChatUserInfo object; otherwise the
			// switch returns to off. The server's resultDesc is shown in both cases.
			if (Helper.isSuccessful(resultId)) {
				JSONObject jsonObjWeChatUserInfo = (JSONObject) jsonObj.get("weChatUserInfo");
				String nickname = jsonObjWeChatUserInfo.getString("nickname");
				mTextViewWeChatNickname.setText(nickname);
			} else {
				mSwitchViewWeChat.setSwitchStatus(false);
			}

			super.showTip(resultDesc);

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	private void getContent() {
		String url = super.appendCommonUrlPara(String.format("%s/http/my", super.getHostIp()));
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", Define.Command.BindWechat.getCode());
		params.put("subcommand", Define.SubCommand.List.getCode());
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = new String(response);
				parserCurrentBoundInfo(res);

				findViewById(R.id.body).setVisibility(View.VISIBLE);
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				showErrorWithRetry();
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}
		});
	}

	private void parserCurrentBoundInfo(String res) {
		try {
			JSONObject jsonObj = new JSONObject(res);
			// isNull is true both when weChatUserInfo is missing and when it is JSON null. Either
			// way the screen shows no binding.
			if (!jsonObj.isNull("weChatUserInfo")) {
				JSONObject jsonObjWeChatUserInfo = (JSONObject) jsonObj.get("weChatUserInfo");
				String nickname = jsonObjWeChatUserInfo.getString("nickname");
				// An object that is present but has an empty nickname also counts as not bound, so
				// the switch is turned off.
				if (nickname.equalsIgnoreCase("")) {
					mSwitchViewWeChat.setSwitchStatus(false);
				} else {
					mSwitchViewWeChat.setSwitchStatus(true);
				}
				mTextViewWeChatNickname.setText(nickname);
			} else {
				mTextViewWeChatNickname.setText("");
				mSwitchViewWeChat.setSwitchStatus(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void unbound() {
		String url = super.appendCommonUrlPara(String.format("%s/http/my", super.getHostIp()));
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", Define.Command.BindWechat.getCode());
		params.put("subcommand", Define.SubCommand.Delete.getCode());
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = new String(response);
				parserUnboundResult(res);

				// A successful unbind response also reveals the body and hides the loading
				// indicator.
				findViewById(R.id.body).setVisibility(View.VISIBLE);
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				showErrorWithRetry();
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}
		});
	}

	private void parserUnboundResult(String res) {
		try {
			JSONObject jsonObj = new JSONObject(res);

			String resultId = jsonObj.getString("resultId");

			// Only resultId "0" clears the binding. Any other result turns the switch back on,
			// because the account is still bound.
			if (resultId.equalsIgnoreCase("0")) {
				mTextViewWeChatNickname.setText("");
				mSwitchViewWeChat.setSwitchStatus(false);
			} else {
				mSwitchViewWeChat.setSwitchStatus(true);
			}

			String resultDesc = jsonObj.getString("resultDesc");
			super.showTip(resultDesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}
	


	@Override
	public void retry() {
		

	}

}
