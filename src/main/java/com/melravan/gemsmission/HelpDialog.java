package com.melravan.gemsmission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * How to play. The close button (R.id.clbutton) is wired by MainActivity after show().
 */
public class HelpDialog extends Dialog {

	public HelpDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdialog);
	}
}
