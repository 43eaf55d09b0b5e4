/*
 * Attached to an animation of one view, it waits for that animation's end callback and then, on
 * the view's next turn of the UI thread, strips the animation off the view unless another has
 * replaced it. The start and repeat callbacks do nothing.
 */
package books.activity.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Clears the finished animation from its view. The animations keep their end state (fill after),
 * so without this the view stays drawn where the animation left it; once cleared, the view shows
 * at its layout place with the visibility its caller gave it.
 */
public class ViewAnimationListener implements Animation.AnimationListener {

	private final View view;

	public ViewAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Posted: the end is reported while the view is being drawn.
		view.post(new Runnable() {
			@Override
			public void run() {
				// Only the animation that ended is cleared; a newer one started on the view stays.
				if (view.getAnimation() == animation) {
					view.clearAnimation();
				}
			}
		});
	}
}
