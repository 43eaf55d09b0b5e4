/*
 * Gives a view pressed and focused feedback. setViewFocusChanged installs one instance as both the
 * touch and the focus listener. Both paths go through highlight, which darkens the given drawable
 * or, when there is none, lowers the view's alpha.
 */
package cc.ralvifen.zlin.hibuzz.u.functions;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按钮按下或获得焦点时变暗, 松开或失去焦点时恢复
 * The drawable gets a grey colour filter; a view without one is dimmed through its alpha instead.
 * The touch is never consumed, so clicks still reach the view.
 */
public class ButtonFocusChangeListener implements View.OnTouchListener, View.OnFocusChangeListener {

	/**
	 * MULTIPLY with this grey scales each colour channel to 153/255, about 60% of its value.
	 */
	private static final int PRESSED_COLOR = Color.rgb(0x99, 0x99, 0x99);
	private static final float PRESSED_ALPHA = 0.6f;

	private final Drawable drawable;

	private ButtonFocusChangeListener(Drawable drawable) {
		// mutate() keeps the filter off other views that share the same resource.
		this.drawable = drawable == null ? null : drawable.mutate();
	}

	/**
	 * 以view的背景作为变化的图片
	 */
	public static void setViewFocusChanged(View view) {
		if (view == null) {
			return;
		}
		setViewFocusChanged(view, view.getBackground());
	}

	public static void setViewFocusChanged(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		ButtonFocusChangeListener listener = new ButtonFocusChangeListener(drawable);
		view.setOnTouchListener(listener);
		view.setOnFocusChangeListener(listener);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				highlight(v, true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release or cancel, the view stays dimmed only if it still has the focus.
				highlight(v, v.isFocused());
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		highlight(v, hasFocus);
	}

	private void highlight(View v, boolean on) {
		if (drawable != null) {
			if (on) {
				drawable.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.MULTIPLY);
			} else {
				drawable.clearColorFilter();
			}
			// invalidate asks for a redraw so the changed filter shows.
			v.invalidate();
		} else {
			v.setAlpha(on ? PRESSED_ALPHA : 1f);
		}
	}
}
