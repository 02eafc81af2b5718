/*
 * Bridges WebView file-upload requests to the system content picker and sends the picked Uri back
 * to the page. Each chooser entry point stores the page's callback in a field. It then launches an
 * ACTION_GET_CONTENT chooser with FILE_SELECT_CODE from the host passed to the constructor, either
 * an activity or a fragment. That host's onActivityResult must then call upload, reaching this
 * object through getInstance, which returns the client constructed last. Callbacks stay in their
 * fields after delivery until the next request overwrites them.
 */
package com.oblara.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.oblara.Activity.FragmentActivityBase;
import com.oblara.base.BaseFragment;

/**
 * Webview编写规范类
 */
public class MyWebChromeClient extends WebChromeClient {
    /**
     * Pending callback for the single-Uri entry points; upload delivers to it only on devices
     * below Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadCallbackAboveL = null;
    /**
     * Request code for every chooser launch; upload acts only on this code, and any other code
     * falls through doing nothing.
     */
    public final static int FILE_SELECT_CODE = 0;
    protected FragmentActivityBase mActivity = null;
    protected BaseFragment mFragment = null;
    /**
     * Static slot overwritten by each constructor, so when two clients exist getInstance returns
     * the one built last.
     */
    private static MyWebChromeClient myWebChromeClient;

    public MyWebChromeClient(FragmentActivityBase activity) {
        this.mActivity = activity;
        myWebChromeClient = this;
    }

    public MyWebChromeClient(BaseFragment fragment) {
        this.mFragment = fragment;
        myWebChromeClient = this;
    }

    public ValueCallback<Uri[]> getmUploadCallbackAboveL() {
        return this.mUploadCallbackAboveL;
    }

    @SuppressWarnings("unused")
    public ValueCallback<Uri> getmUploadMessage() {
        return this.mUploadMessage;
    }

    public static MyWebChromeClient getInstance() {
        return myWebChromeClient;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void upload(int requestCode, int resultCode, final Intent intent) {
        // Any non-OK result, such as backing out of the chooser, answers the page with null so its
        // request completes; only one callback is answered, and the single-Uri one takes
        // precedence when both are set.
        if (resultCode != Activity.RESULT_OK) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            } else if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(null);
            }
            return;
        }
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // The running SDK level, not the entry point that stored a callback, decides which
                // field receives the result; on Lollipop and above the data Uri is wrapped in a
                // one-element array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // above L
                    Uri[] results = new Uri[]{intent.getData()};
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(results);
                    }
                } else {
                    // below L
                    Uri result = intent.getData();
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(result);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Offers only images; when neither host is set no chooser starts and the stored callback stays
     * pending.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        if (this.mActivity != null) {
            this.mActivity.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        } else if (this.mFragment != null) {
            this.mFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        }
    }

    @SuppressWarnings({"rawtypes"})
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        if (this.mActivity != null) {
            this.mActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
        } else if (this.mFragment != null) {
            this.mFragment.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
        }
    }

    // For Android 4.1
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        if (this.mActivity != null) {
            this.mActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        } else if (this.mFragment != null) {
            this.mFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        }

    }

    // For Android 5.0
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mUploadCallbackAboveL = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        if (this.mActivity != null) {
            this.mActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
        } else if (this.mFragment != null) {
            this.mFragment.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
        }
        // Returning true tells WebView this client took the request and will invoke
        // filePathCallback, which upload does later; fileChooserParams is not consulted.
        return true;
    }
}
