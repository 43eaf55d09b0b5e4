/*
 * Builds view translation animations that play once and hold their end position, using one of
 * seven built-in interpolators chosen by number. The overloads that take a View start the
 * animation on it at once; the overloads without one only return the animation for the caller to
 * attach. The short overloads supply a 600 ms duration and a 100 ms start offset. paramAnimation
 * applies the same play-once, hold-at-end setup with a decelerate curve to an animation built
 * elsewhere.
 */
package cc.ralvifen.zlin.hibuzz.u.functions;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public class Animation3 {

    /**
     * Changes the given animation in place and leaves its duration and offsets as they were.
     */
    public static void paramAnimation(Context context, Animation animation) {
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(0);
        // Fill-after keeps the view drawn at its final frame when the animation ends, instead of
        // letting it jump back to where it started.
        animation.setFillAfter(true);
        animation.setInterpolator(AnimationUtils.loadInterpolator(context,
                android.R.anim.decelerate_interpolator));
    }

	/**
	 * One-shot translation from (fx, fy) to (tx, ty), started on img at once. interpolatorKind 0 to 6
	 * selects accelerate, decelerate, accelerate-decelerate, anticipate, overshoot,
	 * anticipate-overshoot or bounce. Other values keep the default interpolator.
	 */
	public static Animation doAnimation(Context context, float fx, float tx,
 float fy, float ty, View img,
 int interpolatorKind, int duration, int startT) {
		// The four floats are absolute pixel offsets from the view's current position. For
		// example, (0, 200, 0, 0) slides the view 200 px to the right.
		Animation anim = new TranslateAnimation(fx, tx, fy, ty);
		anim.setDuration(duration);
		// The start offset, in milliseconds, delays the motion after startAnimation is called.
		anim.setStartOffset(startT);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		switch (interpolatorKind) {
		case 0:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.accelerate_interpolator));
			break;
		case 1:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.decelerate_interpolator));
			break;
		case 2:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.accelerate_decelerate_interpolator));
			break;
		case 3:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.anticipate_interpolator));
			break;
		case 4:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.overshoot_interpolator));
			break;
		case 5:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.anticipate_overshoot_interpolator));
			break;
		case 6:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.bounce_interpolator));
			break;
		default:
			break;
		}
		img.startAnimation(anim);
		return anim;
	}

	public static Animation doAnimation(Context context, float fx, float tx,
			float fy, float ty, View img, int interpolatorKind) {
		// Example: with these defaults, interpolatorKind 4 waits 100 ms, then moves for 600 ms and
		// overshoots before settling.
		return doAnimation(context, fx, tx, fy, ty, img, interpolatorKind, 600, 100);
	}

	public static Animation doAnimation(Context context, float fx, float tx,
 float fy, float ty,
 int interpolatorKind, int duration, int startT) {
		// Built exactly like the overload that takes a view, but never started here; the caller
		// must attach it, for example through View.startAnimation.
		Animation anim = new TranslateAnimation(fx, tx, fy, ty);
		anim.setDuration(duration);
		anim.setStartOffset(startT);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);

		// Uses the same number-to-interpolator mapping as the overload above, and out-of-range
		// values keep the default interpolator.
		switch (interpolatorKind) {
		case 0:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.accelerate_interpolator));
			break;
		case 1:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.decelerate_interpolator));
			break;
		case 2:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.accelerate_decelerate_interpolator));
			break;
		case 3:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.anticipate_interpolator));
			break;
		case 4:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.overshoot_interpolator));
			break;
		case 5:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.anticipate_overshoot_interpolator));
			break;
		case 6:
			anim.setInterpolator(AnimationUtils.loadInterpolator(context,
					android.R.anim.bounce_interpolator));
			break;
		default:
			break;
		}
		return anim;
	}

	public static Animation doAnimation(Context context, float fx, float tx,
			float fy, float ty, int interpolatorKind) {
		return doAnimation(context, fx, tx, fy, ty, interpolatorKind, 600, 100);
	}

}
