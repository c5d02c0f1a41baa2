/*
 * Shows an untitled screen whose layout comes from the launching intent's extra, falling back to
 * viewalert_update. If the layout has a finish button, it closes the screen.
 */
package com.zendezo.language.kov.pack;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

public class PopupUpdate extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int layoutId = R.layout.viewalert_update;
		super.onCreate(savedInstanceState);
		// This must come before setContentView, since window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			layoutId = getIntent().getIntExtra("com.zendezo.language.viewpopup",
					R.layout.viewalert_update);
		} catch (Exception e) {
		}
		setContentView(layoutId);
		Button finishButton = findViewById(R.id.button_finish);
		if (finishButton != null)
			finishButton.setOnClickListener(new FinishClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
