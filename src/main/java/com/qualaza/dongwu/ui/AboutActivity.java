/*
 * Shows the About screen: the app label from the package manager, the version name from
 * BaseActivity's getVersionName, and a back button.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.ui.base.BaseActivity;

/**
 * 关于: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The back button leaves through BaseActivity's back(), as the other screens do.
		findViewById(R.id.backIB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		((TextView) findViewById(R.id.aboutNameTV)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.aboutVersionTV)).setText(getVersionName());
	}
}
