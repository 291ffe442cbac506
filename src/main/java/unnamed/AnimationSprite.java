/*
 * Plays one animation from a shared FrameData. setAnimation resets the four-slot frameState, and
 * update hands that array to FrameData.advance once per tick. draw renders either the current
 * frame or overrideIndex when it is set. The bounds getters turn the current frame's two boxes
 * into offset positions, and each getter refills and returns the same array on every call, so
 * callers must copy the values before calling again. collidesWith tests two boxes, but only while
 * the sprite is neither locked nor disabled.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class AnimationSprite {
	public int offsetX;
	public int offsetY;
	public int depth;
	public FrameData frames;
	/**
	 * -1 means draw frameState[0]; setAnimation puts it back to -1.
	 */
	private int overrideIndex = -1;
	// [0] frame index, [1] animation, [2] frame slot, [3] tick counter
	private int[] frameState = new int[4];
	private boolean disabled;
	public boolean ended;
	public Image[] images;
	public boolean locked;
	public boolean looping = true;
	private short[] boundsA = new short[4];
	private short[] boundsB = new short[4];
	private boolean skipNextUpdate;

	public final void setAnimation(int animation, boolean force,
			boolean looping) {
		// The non-short-circuit | evaluates both sides. Asking again for the animation already
		// playing does not restart it unless force is set.
		if (force | animation != this.frameState[1]) {
			this.frameState[1] = animation;
			this.frameState[3] = this.frameState[2] = 0;
			this.frameState[0] = this.frames.getFrameIndex(
					this.frameState[1], this.frameState[2]);
			this.ended = false;
			this.overrideIndex = -1;
			this.looping = looping;
			// The first update after a change returns without advancing, so the new first frame is
			// not stepped on the same tick it was chosen.
			this.skipNextUpdate = true;
		}
	}

	public void update() {
		if (this.skipNextUpdate) {
			this.skipNextUpdate = false;
			return;
		}
		// ended is true only on a tick where the slot steps past the last one; on the following
		// ticks advance returns false again.
		this.ended = this.frames.advance(this.frameState, this.looping);
	}

	public final void draw(ImageRenderer renderer, int x, int y, boolean flipX,
			boolean flipY) {
		if (!this.disabled) {
			int frameIndex = this.overrideIndex != -1 ? this.overrideIndex
					: this.frameState[0];
			this.drawFrame(renderer, x, y, frameIndex, flipX, flipY);
		}
	}

	public final void drawFrame(ImageRenderer renderer, int x, int y,
			int frameIndex, boolean flipX, boolean flipY) {
		if (!this.disabled) {
			this.frames.render(renderer, this.images, x, y, frameIndex,
					flipX, flipY);
		}
	}

	public final void clearImages() {
		this.images = null;
	}

	public final int getCurrentAnimation() {
		return this.frameState[1];
	}

	/**
	 * Index 0/2 are left/right and get offsetX, 1/3 are top/bottom and get offsetY. Example: left
	 * -5, right 10, flipped, offsetX 100 gives left 90, right 105.
	 */
	public final short[] getBounds(boolean flipped) {
		int frameIndex = this.frameState[0];
		this.boundsA[0] = (short) (this.frames.getFirstBoxEdge(
				frameIndex, 0, flipped) + this.offsetX);
		this.boundsA[1] = (short) (this.frames.getFirstBoxEdge(
				frameIndex, 1, flipped) + this.offsetY);
		this.boundsA[2] = (short) (this.frames.getFirstBoxEdge(
				frameIndex, 2, flipped) + this.offsetX);
		this.boundsA[3] = (short) (this.frames.getFirstBoxEdge(
				frameIndex, 3, flipped) + this.offsetY);
		return this.boundsA;
	}

	public final short[] getAltBounds(boolean flipped) {
		int frameIndex = this.frameState[0];
		this.boundsB[0] = (short) (this.frames.getSecondBoxEdge(
				frameIndex, 0, flipped) + this.offsetX);
		this.boundsB[1] = (short) (this.frames.getSecondBoxEdge(
				frameIndex, 1, flipped) + this.offsetY);
		this.boundsB[2] = (short) (this.frames.getSecondBoxEdge(
				frameIndex, 2, flipped) + this.offsetX);
		this.boundsB[3] = (short) (this.frames.getSecondBoxEdge(
				frameIndex, 3, flipped) + this.offsetY);
		return this.boundsB;
	}

	/**
	 * A box with left==right and top==bottom counts as no box; FrameData leaves unstored boxes all
	 * zero, which still gives such a box after offsetting. The comparisons are strict, so a right
	 * edge of 10 and a left edge of 10 do not collide.
	 */
	public final boolean collidesWith(int aLeft, int aTop, int aRight, int aBottom, int bLeft,
			int bTop, int bRight, int bBottom) {
		if (this.locked || this.disabled) {
			return false;
		}
		if (aLeft == aRight && aTop == aBottom || bLeft == bRight && bTop == bBottom) {
			return false;
		}
		if (bLeft < aRight && bTop < aBottom && bRight > aLeft && bBottom > aTop) {
			return true;
		}
		return false;
	}

	/**
	 * Takes position plus size, and the comparisons are inclusive, so rectangles that only touch
	 * edges still overlap. FrameData.render uses this for clip culling.
	 */
	public static boolean overlaps(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		if (by + bh >= ay && by <= ay + ah && bx + bw >= ax
				&& bx <= ax + aw) {
			return true;
		}
		return false;
	}

	/**
	 * Only the state array and skip flag are cleared; ended, looping and overrideIndex keep their
	 * values, and the frame index is set to 0 directly instead of being looked up.
	 */
	public final void reset() {
		this.frameState[0] = 0;
		this.frameState[1] = 0;
		this.frameState[2] = 0;
		this.frameState[3] = 0;
		this.skipNextUpdate = false;
	}
}
