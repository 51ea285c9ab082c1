/*
 * Lets the user edit a host value stored in the "ftpSettings" shared preferences and shows a
 * device id. linkUIElements loads the saved host, empty when none is stored, hides the host input
 * when ws does not allow downloads, and shows ws's device id or, when that is null, the one from
 * calculateDeviceId. The save button writes the field back and closes the screen.
 */
package com.torsanex.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsanex.app.R;

public class PreferencesActivity extends TorsaNexBaseActivity {

	private Button saveSettingsButton;
	private EditText hostField;
	private TextView deviceIdView;
	
	private View hostWrapper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		this.setTitle(R.string.preferences_title);
		linkUIElements();
		setListeners();
	}
		
	
	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
			
			public void onClick(View v) {
				PreferencesActivity.this.finish();
			}
		});
		
		hostField = (EditText)findViewById(R.id.hostField);
		SharedPreferences sp = getSharedPreferences("ftpSettings", Context.MODE_PRIVATE);
		hostField.setText(sp.getString("host", ""));		
		
		saveSettingsButton = (Button)findViewById(R.id.saveSettingsButton);
		
		hostWrapper = findViewById(R.id.hostWrapper);
		if(!ws.isDownloadAllowed()) {
			hostWrapper.setVisibility(View.GONE);
		}
		
		deviceIdView = (TextView)findViewById(R.id.deviceId);
		if(ws.getDeviceId() != null){
			deviceIdView.setText(ws.getDeviceId());
		} else {
			deviceIdView.setText(calculateDeviceId());
		}
	}
	
	
	protected void setListeners() {
		saveSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor settingsEditor = getSharedPreferences("ftpSettings", Context.MODE_PRIVATE).edit();
				settingsEditor.putString("host", hostField.getText().toString());
				// commit writes synchronously, so the new host is stored before the screen
				// finishes.
				settingsEditor.commit();
				PreferencesActivity.this.finish();
			}
		});
	}
	
}
