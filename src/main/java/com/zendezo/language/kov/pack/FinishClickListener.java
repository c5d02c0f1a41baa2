/*
 * Click handler that finishes the PopupUpdate activity passed to its constructor; PopupUpdate
 * attaches it to its finish button.
 */
package com.zendezo.language.kov.pack;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final PopupUpdate activity;

    FinishClickListener(PopupUpdate activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	this.activity.finish();
    }
}
