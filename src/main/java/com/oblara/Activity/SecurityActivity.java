/*
 * A settings form for a partner id and a security code, kept in the private SharedPreferences file
 * "SETTINGInfos" under PARTNER_ID and SECURITY_CODE. On create, the stored values are loaded into
 * the two fields. The save button writes them back only after a check that neither field is empty.
 * Tips appear as centered short toasts.
 */
package com.oblara.Activity;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SecurityActivity extends FragmentActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security);

        setCustomTitle(R.string.settingsecurity);
        // Stored values fill the fields. On first run both keys default to "", so the fields start
        // empty.
        LoadSettings();
        initSubmit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the text currently in the fields. Each key is written with its own commit, and commit
     * writes synchronously.
     */
    private void saveInfo() {
        String partnerId = getPartnerId();
        String securityCode = getSecurityCode();

        SharedPreferences spd = getSharedPreferences("SETTINGInfos",
                Application.MODE_PRIVATE);
        spd = getSharedPreferences("SETTINGInfos", Application.MODE_PRIVATE);
        spd.edit().putString("PARTNER_ID", partnerId)
                .commit();
        spd.edit().putString("SECURITY_CODE", securityCode)
                .commit();
    }

    protected void initSubmit() {
        Button buttonSave = (Button) findViewById(R.id.save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are saved and the success tip shown only when the check passes. A failing
                // check shows its own tip instead.
                if (true == CheckInputSetting()) {
                    saveInfo();
                    showTip(getResources().getString(
                            R.string.successfullysaved));
                }
            }
        });
    }

    private String getPartnerId() {
        EditText editText = (EditText) findViewById(R.id.partnerid);
        String partnerId = editText.getText().toString();
        return partnerId;
    }

    private void setPartnerId(String partnerId) {
        // The null guard never triggers from LoadSettings, because getString there defaults to "".
        if (partnerId == null) {
            return;
        }
        EditText editText = (EditText) findViewById(R.id.partnerid);
        editText.setText(partnerId);
    }

    private void setSecurityCode(String securityCode) {
        EditText editText = (EditText) findViewById(R.id.securitycode);
        editText.setText(securityCode);
    }

    private String getSecurityCode() {
        EditText editText = (EditText) findViewById(R.id.securitycode);
        String securityCode = editText.getText().toString();
        return securityCode;
    }

    protected boolean CheckInputSetting() {
        String partnerId = getPartnerId();
        String securityCode = getSecurityCode();

        boolean checkResult = true;
        // The partner id is checked first and only one tip is shown per press. With both fields
        // empty, only the partner id tip appears. The match is exact, so a field holding only
        // spaces passes.
        if (partnerId.equals("")) {
            checkResult = false;
            showTip(getResources().getString(R.string.pleaseinputpartnerid));

        } else if (securityCode.equals("")) {
            checkResult = false;
            showTip(getResources().getString(R.string.pleaseinputsecuritycode));
        }

        return checkResult;
    }

    protected void LoadSettings() {
        String partnerId;
        String securityCode;

        SharedPreferences spd = getSharedPreferences("SETTINGInfos",
                Application.MODE_PRIVATE);
        // These keys and the file name must match the ones saveInfo writes.
        partnerId = spd.getString("PARTNER_ID", "");
        securityCode = spd.getString("SECURITY_CODE", "");
        setPartnerId(partnerId);
        setSecurityCode(securityCode);
    }

    @Override
    protected void showTip(String tip) {
        // Overrides the base tip so that both validation and save messages appear as short toasts
        // in the center of the screen.
        Toast toast = Toast.makeText(SecurityActivity.this, tip, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
