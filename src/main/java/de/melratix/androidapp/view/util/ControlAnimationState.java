/*
 * Tracks which of two views (cover or playlist) is showing and whether the overlay controls are
 * hidden, shown or flashing, and plays the animations that go with each change. flipTo and tap
 * update that state under a write lock. Outside the lock, they ask every registered
 * StateChangeAnimator for an animator for the new state and play all of them together. For the
 * flashing state, a delayed hide sequence is added. When that sequence starts, it cancels itself
 * if the state has moved on; when it ends, it turns Flashing back into Hidden.
 */
package de.melratix.androidapp.view.util;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ControlAnimationState {

	public static enum FlipperState {
		Cover,
		Playlist
	}

	public static enum ControlState {
		Hidden,
		Shown,
		Flashing
	}

	public interface StateChangeAnimator {
		public Animator getAnimationForStateChangeTo(ControlState state);
	}

	private ControlState controlState = ControlState.Hidden;

	private FlipperState flipperState = FlipperState.Cover;

	private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

	/**
	 * A copy-on-write list lets the animation builders iterate over a snapshot while listeners are
	 * added or removed from elsewhere.
	 */
	private final CopyOnWriteArrayList<StateChangeAnimator> stateChangeAnimators = new CopyOnWriteArrayList<StateChangeAnimator>();

	public void addStateChangeListener(StateChangeAnimator animator) {
		stateChangeAnimators.add(animator);
	}

	public void removeStateChangeListener(StateChangeAnimator animator) {
		stateChangeAnimators.remove(animator);
	}

	/**
	 * Cover becomes Flashing, with the hide sequence delayed by 1000 ms; Playlist becomes Shown,
	 * with no hide.
	 */
	public void flipTo(FlipperState flipperState) {
		ControlState newControlState = null;
		int flashDuration = -1;
		// Only the state change runs under the lock; the listeners' animators are requested and
		// started after it is released.
		stateLock.writeLock().lock();
		try {
			this.flipperState = flipperState;
			if (flipperState == FlipperState.Cover) {
				controlState = ControlState.Flashing;
				flashDuration = 1000;
			}
			else if (flipperState == FlipperState.Playlist) {
				controlState = ControlState.Shown;
			}
			newControlState = controlState;
		}
		finally {
			stateLock.writeLock().unlock();
		}
		if (newControlState != null) {
			Animator animator = getAnimationForState(newControlState, flashDuration);
			if (animator != null) {
				animator.start();
			}
		}
	}

	/**
	 * Acts only on the cover view while the controls are hidden: it flashes them and hides them
	 * again after 3400 ms. In any other state, newControlState stays null and nothing is animated.
	 */
	public void tap() {
		ControlState newControlState = null;
		int flashDuration = -1;
		stateLock.writeLock().lock();
		try {
			if (flipperState == FlipperState.Cover && controlState == ControlState.Hidden) {
				controlState = ControlState.Flashing;
				flashDuration = 3400;
				newControlState = controlState;
			}
		}
		finally {
			stateLock.writeLock().unlock();
		}
		if (newControlState != null) {
			Animator animationForState = getAnimationForState(newControlState, flashDuration);
			if (animationForState != null) {
				animationForState.start();
			}
		}
	}

	/**
	 * Returns null when no listener supplies an animator for the new state; in that case no hide
	 * sequence is built either.
	 */
	private Animator getAnimationForState(ControlState newControlState, int flashDuration) {
		AnimatorSet animatorSet = null;
		List<Animator> animatorList = new ArrayList<Animator>(stateChangeAnimators.size());
		for (StateChangeAnimator stateChangeAnimator : stateChangeAnimators) {
			Animator animator = stateChangeAnimator.getAnimationForStateChangeTo(newControlState);
			if (animator != null) {
				animatorList.add(animator);
			}
		}
		if (!animatorList.isEmpty()) {
			animatorSet = new AnimatorSet();
			// The 500 ms duration is set on the combined set, so it covers the listeners'
			// animators and the appended hide sequence alike.
			animatorSet.setDuration(500);
			// The hide sequence is played together with the show animators, but its own start
			// delay holds it back. For example, after a tap the controls animate in, and the hide
			// check runs 3400 ms later.
			if (newControlState == ControlState.Flashing) {
				Animator hidingAnimation = buildHidingAnimation(flashDuration);
				if (hidingAnimation != null) {
					animatorList.add(hidingAnimation);
				}
			}
			animatorSet.playTogether(animatorList);
		}
		return animatorSet;
	}

	/**
	 * Builds a sequence that waits for the delay, then fires a check, then plays every listener's
	 * Hidden animation together. Returns null if no listener supplies one.
	 */
	private Animator buildHidingAnimation(int delay) {
		AnimatorSet result = null;

		List<Animator> animatorList = new ArrayList<Animator>(stateChangeAnimators.size());
		for (StateChangeAnimator stateChangeAnimator : stateChangeAnimators) {
			Animator animator = stateChangeAnimator.getAnimationForStateChangeTo(ControlState.Hidden);
			if (animator != null) {
				animatorList.add(animator);
			}
		}
		if (!animatorList.isEmpty()) {
			result = new AnimatorSet();
			final AnimatorSet dummyAnimatorSet = result;
			// This value animator moves no view; it only provides an onAnimationStart callback at
			// the moment the delay runs out.
			ValueAnimator dummyAnimator = ValueAnimator.ofFloat(0, 1);
			dummyAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					stateLock.readLock().lock();
					try {
						// If the state changed during the delay (for example, a flip to Playlist
						// set it to Shown), the whole hide sequence is cancelled so the controls
						// stay visible.
						if (controlState != ControlState.Flashing) {
							dummyAnimatorSet.cancel();
						}
					}
					finally {
						stateLock.readLock().unlock();
					}
				}
			});
			AnimatorSet hideAnimationSet = new AnimatorSet();
			hideAnimationSet.playTogether(animatorList);
			hideAnimationSet.setDuration(500);
			hideAnimationSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					stateLock.writeLock().lock();
					try {
						// Only a state that is still Flashing is reset, so a change made while the
						// hide was running is not overwritten.
						if (controlState == ControlState.Flashing) {
							controlState = ControlState.Hidden;
						}
					}
					finally {
						stateLock.writeLock().unlock();
					}
				}
			});
			// The delay is the flash duration: 1000 from flipTo, 3400 from tap.
			result.setStartDelay(delay);
			result.playSequentially(dummyAnimator, hideAnimationSet);
		}
		return result;
	}

}
