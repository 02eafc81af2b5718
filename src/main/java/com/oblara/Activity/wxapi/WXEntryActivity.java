/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass each incoming intent to the IWXAPI
 * handle, which calls onReq for requests from WeChat or onResp for results of login and share
 * calls. onResp stores the outcome in the MyApplication singleton or the base activity and then
 * closes the screen.
 */
package com.oblara.Activity.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.common.Define;

/**
 * 
 * 微信返回回调方法
 */

public class WXEntryActivity extends FragmentActivityBase implements IWXAPIEventHandler {
	private final static int RETURN_MSG_TYPE_SHARE = 2;
    private final static int RETURN_MSG_TYPE_LOGIN = 1;
    private final static int TIMELINE_SUPPORTED_VERSION = 553779201;

    /**
     * Read when the activity object is constructed, before onCreate uses it to create the API
     * handle.
     */
    private String appId = MyApplication.getInstance().getWeChatOpenAppId();

    private Button gotoBtn, regBtn, launchBtn, checkBtn;

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
                    
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);       
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // setIntent makes getIntent also return this newest intent before the SDK dispatches it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        case 3: // get message from WeChat
            goToGetMsg();
            break;
        case 4: // show message from WeChat
            goToShowMsg((ShowMessageFromWX.Req) req);
            break;
        default:
            break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        
    	// Any code other than the three handled below stores nothing, but the activity still
    	// finishes.
    	switch(resp.errCode){
    	case BaseResp.ErrCode.ERR_OK:
    		int returnMsgType = resp.getType();
    		String msg = null;
    		// Type 1 (login) hands the SendAuth token to the base activity as the bind result, and
    		// type 2 (share) stores the success text; other types store nothing.
    		switch(returnMsgType){
    		case RETURN_MSG_TYPE_LOGIN:
    			String code = ((SendAuth.Resp)resp).token;
    			super.setWeChatBindResult(code);
    			break;
    		case RETURN_MSG_TYPE_SHARE:
    			msg = getResources().getString(R.string.sharedsuccessfully);
    			MyApplication.getInstance().setShareResultDesc(msg);
    			break;
    		}
    		break;
    	case BaseResp.ErrCode.ERR_AUTH_DENIED:
    		msg = getResources().getString(R.string.failedtoshare);
    		MyApplication.getInstance().setShareResultDesc(msg);
    		break;
    	case BaseResp.ErrCode.ERR_USER_CANCEL:
    		int thirdPartyAction = MyApplication.getInstance().getThirdPartyAction();
    		
    		// A cancel counts as a cancelled action when the app-wide pending action is Login, and
    		// otherwise as a cancelled share; resetting the pending action to Nothing stops a
    		// later cancel from being taken for a login.
    		if(Define.ThirdPartyAction.Login.getCode() == thirdPartyAction){
    			msg = getResources().getString(R.string.actioncancelled);	
    		}else{
    			msg = getResources().getString(R.string.sharecancelled);
    		}
    		MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Nothing.getCode());
    		MyApplication.getInstance().setShareResultDesc(msg);
    		break;
    	}
    	finish();
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }
}
