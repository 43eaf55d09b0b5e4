/*
 * A dialog tied to a RootActivity whose back key closes both the dialog and that activity, so
 * backing out of the dialog also leaves the screen behind it.
 */
package cc.ralvifen.zlin.hibuzz.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import cc.ralvifen.zlin.hibuzz.base.RootActivity;

public class MineDialog extends Dialog {

	RootActivity context;

	public MineDialog(RootActivity context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public MineDialog(RootActivity context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	public MineDialog(RootActivity context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only the back key is handled, by dismissing first and then finishing the activity. For every
	 * other key this returns false without calling super.onKeyDown, so the dialog reports those
	 * keys as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			context.finish();
			handled = true;
			break;
		}
		return handled;
	}

}
