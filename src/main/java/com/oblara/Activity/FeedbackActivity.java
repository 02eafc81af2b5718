/*
 * Lets the user write feedback and submit it to the server, keeping unsent text in the local cache
 * under "PendingFeedbackContent". Save stores the text and then sends it, and onCreate puts any
 * cached text back into the box. A reply with resultId "0" empties the cache. mSubmtResult records
 * whether the request succeeded and decides whether pressing the tip dialog's button closes the
 * screen.
 */
package com.oblara.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.ProgressView;
import com.oblara.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见窗口
 * 
 * 
 */
public class FeedbackActivity extends FragmentActivityBase implements
		OnClickListener {

	private Button saveBtn;

	private EditText feedbackText;
	public ProgressView m_pPregressView;
    //提交结果
	private boolean mSubmtResult = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);

		saveBtn = (Button) this.findViewById(R.id.save);
		feedbackText = (EditText) this.findViewById(R.id.feedback);

		saveBtn.setOnClickListener(this);

		setCustomTitle(R.string.feedback);

		loadPendingFeedbackContent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.save:
			String feedback = feedbackText.getText().toString();
			// Empty input is refused with a toast at the top of the screen, and nothing is sent.
			if (feedback.length() == 0) {

				String pleaseinputcontent = getResources().getString(
						R.string.pleaseinputcontent);
				Toast pleaseinputcontentToast = Toast.makeText(
						getApplicationContext(), pleaseinputcontent,
						Toast.LENGTH_SHORT);
				pleaseinputcontentToast.setGravity(Gravity.TOP, 0, 0);
				pleaseinputcontentToast.show();
			} else {
				// The text is cached before sending, so it can be put back if the request fails or
				// the screen is closed.
				DbHelper.addCache(this, "PendingFeedbackContent", feedback);
				doFeedback(feedback);
			}
			break;
		}
	}

	private void loadPendingFeedbackContent() {
		// Brings back text from an earlier save that the server has not confirmed.
		String content = DbHelper.getCache(this, "PendingFeedbackContent");
		if (null == content || "" == content) {
			return;
		}
		feedbackText.setText(content);
	}
	protected void showProgress() {
		// A new dialog is made for each submit and kept in the field so the handlers can dismiss
		// it.
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			public void onCancel(ProgressView progressView) {
				Log.i("progress","cancel");
			}
				
		});
		m_pPregressView.show();
		}
	/**
	 * 提交用户反馈
	 */
	public void doFeedback(String feedback) {

		showProgress();
		String url = String.format("%s/http/feedback", getHostIp(), feedback);
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		addAuthPara(params);
		// The text is sent as the content parameter of a GET request, together with the auth
		// parameters.
		params.put("content", feedback);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// 请求开始执行，在UI线程中被调用。
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String content = new String(responseBody);// 服务器实际返回的内容
				// Set to true on any HTTP success, even if resultId later reports a rejection.
				// isSuccess resets it only when the reply cannot be parsed.
				mSubmtResult = true;
				m_pPregressView.dismiss();
				isSuccess(content);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mSubmtResult = false;
				m_pPregressView.dismiss();
				String dpHomeFail = getResources().getString(
						R.string.feedbackfailure);
				showTipDialog(FeedbackActivity.this, dpHomeFail);
			}
		});
	}

	/**message对话框点击处理*/
	@Override
	protected void onButtonOfTipDialogClicked() {
		if (mSubmtResult){
			finish();
		}
	}
	/**
	 * 是否提交成功
	 */
	public void isSuccess(String content) {
		try {
			JSONObject jsonobj = new JSONObject(content);
			String resultId = jsonobj.getString("resultId");

			String resultDesc = jsonobj.getString("resultDesc");

			// On "0", pressing the tip dialog's button then closes the screen, because
			// mSubmtResult is already true.
			if ("0".equals(resultId)) {
				//成功，清除数据库本地缓存
				DbHelper.addCache(this, "PendingFeedbackContent", "");
				//提示信息　
				FeedbackActivity.this.showTipDialog(FeedbackActivity.this,resultDesc);
			} else {
				// Any other resultId shows the server's message as a toast, and the text stays
				// cached.
				Toast.makeText(getApplication(), resultDesc,
						Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply counts as a failure, so the dialog's button leaves the screen open
			// for another try.
			mSubmtResult = false;
			showTipDialog(FeedbackActivity.this, getResources().getString(R.string.feedbackfailure));
		}
	}
}
