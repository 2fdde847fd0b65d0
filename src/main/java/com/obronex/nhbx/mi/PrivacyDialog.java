/*
 * A dialog that cannot be cancelled, showing the privacy layout with cancel and confirm buttons.
 * It gives its window a transparent background so the layout supplies the visible frame, and it
 * keeps the owning activity for that activity's window manager.
 */
package com.obronex.nhbx.mi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class PrivacyDialog extends Dialog {
	private Activity context;
	private View.OnClickListener mClickListener;
	private Button cancelBtn;
	private Button okButton;

	public PrivacyDialog(Activity context) {
		super(context);
		this.context = context;

	}

	/**
	 * The theme is a style resource that is passed on to Dialog.
	 */
	public PrivacyDialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);

		// Both button fields stay null until onCreate runs, which happens when the dialog is first
		// shown.
		cancelBtn = findViewById(R.id.cancelBtn);
		okButton = findViewById(R.id.ensureBtn);

		Window dialogWindow = getWindow();
		WindowManager m = context.getWindowManager();
		Display d = m.getDefaultDisplay();// 获取默认屏幕

		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		dialogWindow.setAttributes(p);
		// With this set, neither the back key nor a tap outside dismisses the dialog.
		this.setCancelable(false);
	}
}
