/*
 * Shows the help layout under the help title, with a left title-bar button labelled Back whose
 * click finishes the activity, returning to whichever screen opened it.
 */
package com.torsanex.app.activity;

import android.os.Bundle;
import android.view.View;

import com.torsanex.app.R;

public class HelpActivity extends TorsaNexBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.help_title);
		linkUIElements();
	}

	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
