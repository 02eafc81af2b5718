/*
 * Edits the server address and the custom-server switch stored in the private "SETTINGInfos"
 * preferences. onCreate loads the saved values into the ip field and the switch, then wires the
 * save button. A tap validates the input with CheckInputSetting and, only if it passes, writes
 * both values back and shows a centered toast.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.oblara.widget.SwitchView;

public class ServerActivity extends FragmentActivityBase {

	/**
	 * Bound in LoadSettings, so that method must run before getIsCustomIp or setIsCustomIp is
	 * called.
	 */
	private SwitchView mSwitchCustomServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.server);
		setCustomTitle(R.string.server);

        // LoadSettings runs before initSubmit because it looks up the switch that the save path
        // later reads.
        LoadSettings();
		initSubmit();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void saveInfo() {
	    String ip = getServer();
	    SharedPreferences s = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
	    Editor e = s.edit();
	    // The two values are committed in separate edits, so the address is written before the
	    // switch state.
	    e.putString("Server", ip).commit();
	    
	    boolean isCustomIp = getIsCustomIp();
	    s.edit().putBoolean("IsCustomServer", isCustomIp).commit();
	}
	
	protected void initSubmit() {
		Button submitButton = (Button) findViewById(R.id.save);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    // Saving is skipped when validation fails; CheckInputSetting has already shown the
			    // reason as a toast.
			    if (true == CheckInputSetting()) {
                    saveInfo();
                    showTip(getResources().getString(R.string.successfullysaved));
			    }
			}
		});
	}
	
	private boolean getIsCustomIp() {
		boolean isCustomIp = mSwitchCustomServer.getSwitchStatus();
		return isCustomIp;
	}
	
	private void setIsCustomIp(boolean isCustomIP) {
		mSwitchCustomServer.setSwitchStatus(isCustomIP);
	}
	
	private String getServer() {
		EditText ip_Text = (EditText) findViewById(R.id.ip);
		String ip = ip_Text.getText().toString();
		return ip;
	}

	/**
	 * A null value leaves the field as the layout defines it. An empty value shows a fixed default
	 * address instead, so a first launch never shows a blank field.
	 */
	private void setServer(String ip) {
	    if (null == ip) {
	        return;
	    }
	    
	    String ipTemp = ip;
	    if (ip.equals("")) {
	        ipTemp = "192.168.1.100";
	    }
	    
		EditText t = (EditText) findViewById(R.id.ip);
		t.setText(ipTemp);
	}

    /**
     * An empty address is rejected only when the custom-server switch is on. With the switch off,
     * an empty field passes and is saved as it is.
     */
    protected boolean CheckInputSetting() {
        boolean isValid = true;
        
        String ip = getServer();
        boolean bIsCustomIp = getIsCustomIp();
        
        if ( bIsCustomIp && ip.equals("") ) {
            isValid = false;
            showTip(getResources().getString(R.string.pleaseinputip));
        }
        
        return isValid;
    }
    
    protected void LoadSettings() {
        mSwitchCustomServer = (SwitchView) findViewById(R.id.switchviewIsCustomServer);
        
        SharedPreferences s = getSharedPreferences("SETTINGInfos",
                Context.MODE_PRIVATE);
        // Missing keys give an empty address and the switch off; setServer then turns the empty
        // address into its default.
        String ip = s.getString("Server", "");
        boolean isCustomIp = s.getBoolean("IsCustomServer", false);
        
        setServer(ip);
        setIsCustomIp(isCustomIp);
    }
    
    @Override
    protected void showTip(String tip) {        
        Toast toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
