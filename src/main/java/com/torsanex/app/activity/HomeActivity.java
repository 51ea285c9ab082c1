/*
 * Start screen offering Login, which opens LoginActivity, and Guest, which opens MainActivity;
 * both are started for a result with the same request code 0. Because onActivityResult ignores the
 * request code, a RESULT_OK from either child finishes Home, and any other result leaves it
 * showing.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsanex.app.R;

/**
 * Start screen without a valid token: log in, or go on as a guest. A successful login (RESULT_OK)
 * closes it, since LoginActivity opens MainActivity itself.
 */
public class HomeActivity extends TorsaNexBaseActivity {
	private View loginButton;
	private View guestButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(true, savedInstanceState);
		setContentView(R.layout.home);
		linkUIElements();
		setListeners();
	}

	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		loginButton = findViewById(R.id.loginButton);
		guestButton = findViewById(R.id.guestButton);
	}

	private void setListeners() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivityForResult(loginIntent, 0);
			}
		});

		guestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startActivityForResult(mainIntent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With both children sharing request code 0, only the result code decides; a cancelled
		// login (RESULT_CANCELED) keeps Home open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
