/*
 * Checks the server for a newer build and, when one exists and the user accepts, downloads the
 * package and hands it to the system installer. A start extra can skip the check and download a
 * given URL straight away. The version reply fills the newVer fields and url, doUpdate compares
 * the build number with the installed one, and the dialog's positive button starts downFile. The
 * download runs on a plain thread and reaches the UI only through mHandler for progress and
 * handler for finish or failure, both created on the main thread with the activity.
 */
package com.oblara.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.CommonProgressDialog;
import com.oblara.common.Define;
import com.oblara.common.Env;
import com.oblara.common.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends FragmentActivityBase {
	public ProgressDialog pBar;
	private Handler handler = new Handler();
	/**
	 * Build number, name, release notes and package URL from the version reply; they keep these
	 * defaults until getServerVerCode parses a reply.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private String newVerSummary = "";
	private String url = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);
		super.setCustomTitle(R.string.checkupdate);

		// 直接下载模式下跳过版本检查
		if (ifDirectlyDownload()) {
			// getExtras() is not null-checked here, but ifDirectlyDownload returns true only when
			// the extras exist, so the bundle is present on this branch.
			downFile(getIntent().getExtras().getString("update_url"));
		} else {
			getContent();
		}
	}

	/**
	 * Returns false when the intent has no extras or no update_directDownLoad flag, since
	 * Bundle.getBoolean defaults to false.
	 */
	private Boolean ifDirectlyDownload() {
		Boolean flag = false;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			flag = extras.getBoolean("update_directDownLoad");
		}
		return flag;
	}

	private void doUpdate() {
		int verCode = Define.getVerCode(this);
		// Only a strictly larger server build offers an update; for example, server build 12
		// against installed build 12 shows the already-latest tip.
		if (newVerCode > verCode) {
			doNewVersionUpdate();
		} else {
			notNewVersionShow();
		}
	}

	public void retry() {
		getContent();
	}

	private void getContent() {
		// This local url shadows the url field, which holds the package address and is not touched
		// here.
		String url = String.format("%s/http/version",
				super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", Define.Command.BindWechat.getCode());

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResult = new String(responseBody);
				// A reply that parses has already shown the prompt or tip from inside
				// getServerVerCode before the indicator is hidden; a malformed reply gets the
				// retry view.
				if (getServerVerCode(strResult)) {
					hideIndicator();
				} else {
					showErrorWithRetry();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				showErrorWithRetry();
			}
		});

	}

	/**
	 * A missing key or a non-integer build throws JSONException and returns false, and fields read
	 * before the failing key keep their new values. On success it runs doUpdate first, so a caller
	 * gets true only after a dialog was shown.
	 */
	private boolean getServerVerCode(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			this.newVerCode = obj.getInt("build");
			this.newVerName = obj.getString("version");
			this.newVerSummary = obj.getString("upgradeContent");
			this.url = obj.getString("fileUrl");

			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void notNewVersionShow() {
		String verName = Define.getVerName(this);
		super.showTipDialog(this, String.format(getResources().getString(
				R.string.belatestversion), verName));
	}

	/**
	 * The positive button of the new-version alert downloads from the fileUrl stored by
	 * getServerVerCode.
	 */
	protected void onPositiveButtonClicked(int which) {
		downFile(url);
	}

	protected void onNegativeButtonClicked(int which) {
		finish();
	}

	/**
	 * Closing the already-latest tip ends the activity.
	 */
	protected void onButtonOfTipDialogClicked() {
		finish();
	}

	private void doNewVersionUpdate() {
		int verCode = Define.getVerCode(this);
		String verName = Define.getVerName(this);
		// The notice text is the server's version name followed by its release notes.
		String versionSummary = String.format(getResources().getString(
				R.string.newversionsumary), newVerName, newVerSummary);
		super.showAlertDialog(this, versionSummary, 0);
	}

	/**
	 * Each showProgressDialog call creates a new instance, and downFile's thread and both handlers
	 * use whichever instance was shown last.
	 */
	CommonProgressDialog mProgressDialog;

	private void showProgressDialog() {
		mProgressDialog = new CommonProgressDialog(this);
		mProgressDialog
				.setMessage(getResources().getString(R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		mProgressDialog.show();
	}

	/**
	 * Fetches url on a new thread with a blocking HTTP client and writes the body over one fixed
	 * local package file, which update later opens.
	 */
	void downFile(final String url) {

		showProgressDialog();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The content length becomes the progress maximum, and each read reports the
					// running byte total; three full 1024-byte reads, for example, report 3072.
					long length = entity.getContentLength();

					is = entity.getContent();
					mProgressDialog.setMax((int) length);
					if (is != null) {

						File file = new File(FileUtil.apkRoot(), "IxnoZo.apk");
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							Log.i(TAG, Integer.toString(count));

							MessageItem msgItem = new MessageItem();

							msgItem.currCount = count;

							// Progress goes through mHandler so the dialog is updated from the
							// main thread's message loop.
							mHandler.obtainMessage(0, msgItem).sendToTarget();

						}

						fileOutputStream.flush();
					}
					// The output stream exists only when the entity had content, so a null body
					// counts as a failure. Closing here completes the file before the installer
					// opens it, and the second close in finally has no effect on a closed stream.
					if (fileOutputStream != null) {
						fileOutputStream.close();
						downloadFinished();
					} else {
						downloadFailed();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downloadFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downloadFailed();
				} finally {
					closeQuietly(is);
					closeQuietly(fileOutputStream);
				}
			}
		}.start();
	}

	/**
	 * Closes a possibly null stream and logs any IOException instead of throwing, so cleanup in
	 * finally cannot replace the download outcome.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void downloadFailed() {
		// Posted to the main-thread handler because dialogs and views may only be changed there;
		// the retry view lets the user start over.
		handler.post(new Runnable() {
			public void run() {
				mProgressDialog.cancel();
				showLoding();
				showErrorWithRetry();
			}
		});
	}

	void downloadFinished() {
		handler.post(new Runnable() {
			public void run() {
				mProgressDialog.cancel();
				update();
			}
		});
	}

	/**
	 * Older platforms get a file: URI, and newer ones need a content URI from the app's
	 * FileProvider, whose authority is the package name plus .fileprovider. The read-grant flag
	 * lets the installer open it.
	 */
	void update() {
		File file = new File(FileUtil.apkRoot(), "IxnoZo.apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(Env.isLowVersion() ? Uri.fromFile(file)
				: FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	private static final String TAG = "Update";

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 0 carries a MessageItem with the running byte count from downFile.
			case 0:
				int count = ((MessageItem) msg.obj).currCount;
				mProgressDialog.setProgress(count);
				break;
			}
		}
	};

	/**
	 * Carries one progress value from the download thread to mHandler.
	 */
	public class MessageItem {
		int currCount;

	}
}
