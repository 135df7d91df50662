package com.melravan.gemsmission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Asks before leaving: yes closes the activity that opened it (the menu, so the app ends), no
 * only closes the dialog.
 */
public class ExitDialog extends Dialog {

	public ExitDialog(Context context, int theme) {
		super(context, theme);
		// Dialog's constructor does not record the activity, so it is set here for getOwnerActivity.
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exitdialog);

		findViewById(R.id.exityes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				getOwnerActivity().finish();
			}
		});

		findViewById(R.id.exitno).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
