/**
 * Plays a sprite sequence in fixed ticks of 20 time units. start or begin resets the clock, and
 * advance moves elapsed time on and works out which frame past baseFrame to show. The two draw
 * methods render that frame either centered in a rectangle or centered on the stored anchor point,
 * and draw nothing once the run is over.
 */
public final class FrameAnimation {
	private int elapsed;
	private int anchorX;
	private int anchorY;
	private int durationScale;
	private int duration;
	private int baseFrame;
	private int loopCount;
	private int loopLimit;
	private int frameOffset;
	private boolean active;

	public final void start(int baseFrame, int durationScale, int duration,
			int anchorX, int anchorY) {
		// begin sets loopCount to 1, so the first overrun in advance makes it 2, which is not
		// below this limit. A started animation therefore plays once and then stops counting as
		// running.
		this.loopLimit = 1;
		begin(baseFrame, durationScale, duration);

		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public final void begin(int baseFrame, int durationScale, int duration) {
		this.elapsed = 0;
		this.loopCount = 1;
		this.frameOffset = 0;
		this.durationScale = durationScale;
		this.duration = duration;
		this.baseFrame = baseFrame;
		this.active = true;
	}

	public final boolean isRunning() {
		return this.active && this.elapsed < this.duration;
	}

	public final void advance() {
		if (!this.active) {
			return;
		}
		this.elapsed += 20;
		if (this.elapsed > this.duration) {
			if (++this.loopCount < this.loopLimit) {
				this.elapsed = 0;
				this.frameOffset = 0;
			}
		} else {
			// The value handed to fromFixed is elapsed/duration times durationScale, scaled by
			// 8192. For example, elapsed 40, duration 200 and durationScale 4 give (40<<13)*4/200
			// = 6553.
			this.frameOffset = UiUtil
					.fromFixed((this.elapsed << 13)
							* this.durationScale / this.duration);
		}
	}

	public final void drawCentered(int[] rect) {
		if (!isRunning()) {
			return;
		}
		int frame = this.baseFrame + this.frameOffset;
		// rect holds x, y, width and height; half of the spare width and height is added on each
		// axis.
		int x = rect[0]
				+ ((rect[2] - ScreenGraphics.getSpriteWidth(frame)) >> 1);
		int y = rect[1]
				+ ((rect[3] - ScreenGraphics.getSpriteHeight(frame)) >> 1);

		ScreenGraphics.drawSprite(frame, x, y);
	}

	public final void drawAtAnchor() {
		if (!isRunning()) {
			return;
		}
		int frame = this.baseFrame + this.frameOffset;
		int x = this.anchorX - (ScreenGraphics.getSpriteWidth(frame) >> 1);
		int y = this.anchorY - (ScreenGraphics.getSpriteHeight(frame) >> 1);
		ScreenGraphics.drawSprite(frame, x, y);
	}
}
