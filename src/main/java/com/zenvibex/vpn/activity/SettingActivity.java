/*
 * Lets the user switch TCP mode and GMS proxying on or off with two check boxes. Each box starts
 * from its AppPrefs value and writes its new checked state back on every click, so no separate
 * save step is needed.
 */
package com.zenvibex.vpn.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import base.BaseActivity;
import app.config.AppPrefs;

import us.brarolio.speedvpn.R;

public class SettingActivity extends BaseActivity {
    private AppPrefs settings;
    private CheckBox proxyGmsCheck;
    private CheckBox tcpModeCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        settings = AppPrefs.getInstance(this);

        tcpModeCheck = (CheckBox) findViewById(R.id.tcp_mode_check);
        tcpModeCheck.setChecked(settings.isTcpModeEnable());
        tcpModeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time the click listener runs, the box has already toggled, so isChecked
                // is the new value.
                CheckBox cb = (CheckBox)view;
                settings.setTcpModeEnable(cb.isChecked());
            }
        });

        proxyGmsCheck = (CheckBox) findViewById(R.id.proxy_gms_check);
        proxyGmsCheck.setChecked(settings.isProxyGmsEnable());
        proxyGmsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox)view;
                settings.setProxyGmsEnable(cb.isChecked());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow just closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
