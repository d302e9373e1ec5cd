package unnamed;

import java.util.TimerTask;

/**
 * The 50 ms tick of a LoadingSpinner: it advances the animation through the spinner's static
 * accessors and asks for a repaint of the spinner's square.
 *
 * The arc's extent grows by accelRange a tick, which adds up to a full turn over the spinner's
 * duration, while its start turns by accelBase a tick. A spinner started empty first grows out
 * from the centre; once spinning it shrinks to minLength and grows back to full size in turn.
 */
final class SpinTask extends TimerTask {
	private final LoadingSpinner spinner;

	/**
	 * The second argument is unused.
	 */
	SpinTask(LoadingSpinner spinner, Object unused) {
		this.spinner = spinner;
	}

	public final void run() {
		LoadingSpinner s = this.spinner;
		if (LoadingSpinner.isGrowing(s)) {
			if (LoadingSpinner.growStep(s, LoadingSpinner.getSpeed(s))) {
				// Full size reached: from here on the size changes at the speed start(1) uses.
				LoadingSpinner.setGrowing(s, false);
				// Example: maxLength 160 gives a speed of 2.0 a tick.
				LoadingSpinner.setSpeed(s, LoadingSpinner.getMaxLength(s) / 80.0F);
				LoadingSpinner.markSpinning(s, true);
			}
		} else if (LoadingSpinner.isSpinning(s)) {
			// While spinning, the arc shrinks until shrinkStep reports done, then grows until
			// growStep reports done, and repeats.
			if (LoadingSpinner.isReversing(s)) {
				if (LoadingSpinner.shrinkStep(s, LoadingSpinner.getSpeed(s))) {
					LoadingSpinner.setReversing(s, false);
				}
			} else if (LoadingSpinner.growStep(s, LoadingSpinner.getSpeed(s))) {
				LoadingSpinner.setReversing(s, true);
			}
		}
		// paint clamps an extent past a full turn to a full disc.
		LoadingSpinner.rotateStart(s, LoadingSpinner.getAccelRange(s));
		LoadingSpinner.sweepStep(s, LoadingSpinner.getAccelBase(s));
		BaseScreen.repaintRegion(LoadingSpinner.getDrawX(s), LoadingSpinner.getDrawY(s),
				LoadingSpinner.getSize(s), LoadingSpinner.getSize(s));
	}
}
