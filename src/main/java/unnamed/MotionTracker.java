/*
 * Moves a point toward a target on each axis in growing steps, keeping it within min to max minus
 * the view size, and can add a short shake jitter. setTargetX/Y choose the target and speed, step
 * is called once per tick and returns true when both axes have arrived, and getX/getY report the
 * position plus shake. Clamping reads the bounds at the moment of each call, so the targets set in
 * the constructor are clamped while all bounds are still zero.
 */
package unnamed;

public final class MotionTracker {
	public int viewWidth;
	public int viewHeight;
	private int velocityX;
	private int velocityY;
	private int accelX;
	private int accelY;
	private int targetX;
	private int targetY;
	/**
	 * The per-step increment wraps modulo this value, so it cycles through 0 to 29.
	 */
	private int cycleX = 30;
	private int cycleY = 30;
	private int currentX;
	private int currentY;
	private int offsetX;
	private int offsetY;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public boolean shaking = false;
	private int shakeTime;
	private int shakeIndex;
	public static int totalCount = 0;
	private int shakeStep = 2;
	private byte shakeX;
	private byte shakeY;
	/**
	 * One row per shake direction holding [x, y] step sizes. It is built after shakeStep is set,
	 * because that field is declared first, so every nonzero entry is ±2.
	 */
	private int[][] shakeTable = new int[][] {
			new int[] { 0, this.shakeStep },
			new int[] { this.shakeStep, 0 },
			new int[] { this.shakeStep, -this.shakeStep }, };

	public MotionTracker(int startX, int startY, int itemWidth,
			int itemHeight, int offsetX, int offsetY) {
		this.viewWidth = itemWidth;
		this.viewHeight = itemHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.setTargetX(startX, 0, 0, true);
		this.setTargetY(startY, 0, 0, true);
	}

	public final void setBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final void setTargetX(int value, int velocity, int accel,
			boolean immediate) {
		// Targets are stored minus the offset, and the result is kept within minX to maxX -
		// viewWidth.
		this.targetX = value - this.offsetX;
		this.velocityX = Math.abs(velocity);
		this.accelX = Math.abs(accel);
		// Snapping applies only the lower bound here; the upper bound is enforced on the next
		// step.
		if (immediate) {
			this.currentX = value - this.offsetX;
			if (this.currentX < this.minX) {
				this.currentX = this.minX;
			}
		}
		if (this.targetX < this.minX) {
			this.targetX = this.minX;
		} else if (this.targetX >= this.maxX - this.viewWidth) {
			this.targetX = this.maxX - this.viewWidth;
		}
		// The test uses the raw signed arguments, so velocity 3 with accel -3 also falls back to
		// the defaults 4 and 1.
		if (velocity + accel == 0) {
			this.velocityX = 4;
			this.accelX = 1;
		}
	}

	public final void setTargetY(int value, int velocity, int accel,
			boolean immediate) {
		this.targetY = value - this.offsetY;
		this.velocityY = Math.abs(velocity);
		this.accelY = Math.abs(accel);
		if (immediate) {
			this.currentY = value - this.offsetY;
			if (this.currentY < this.minY) {
				this.currentY = this.minY;
			}
		}
		if (this.targetY < this.minY) {
			this.targetY = this.minY;
		} else if (this.targetY >= this.maxY - this.viewHeight) {
			this.targetY = this.maxY - this.viewHeight;
		}
		if (velocity + accel == 0) {
			this.velocityY = 4;
			this.accelY = 1;
		}
	}

	/**
	 * Each move is velocity plus accel, and accel grows by one afterwards. Example: from 0 toward
	 * 20 with 4 and 1, the steps are 5, 11 and 18, then 26, which is clamped to 20. An axis counts
	 * as done only when it equals its target after range clamping.
	 */
	public final boolean step() {
		boolean xDone = false;
		boolean yDone = false;
		if (this.currentX < this.targetX) {
			this.currentX += this.velocityX + this.accelX;
			this.accelX = (this.accelX + 1) % this.cycleX;
			if (this.currentX > this.targetX) {
				this.currentX = this.targetX;
				this.accelX = 0;
			}
		} else if (this.currentX > this.targetX) {
			this.currentX -= this.velocityX + this.accelX;
			this.accelX = (this.accelX + 1) % this.cycleX;
			if (this.currentX < this.targetX) {
				this.currentX = this.targetX;
				this.accelX = this.velocityX = 0;
			}
		} else {
			this.currentX = this.targetX;
			this.accelX = this.velocityX = 0;
		}
		// If the bounds change so that the target lies outside the range, the position stops at
		// the edge, never equals the target, and this axis never reports done.
		if (this.currentX <= this.minX) {
			this.currentX = this.minX;
		} else if (this.currentX >= this.maxX - this.viewWidth) {
			this.currentX = this.maxX - this.viewWidth;
		}
		if (this.currentX == this.targetX) {
			this.accelX = this.velocityX = 0;
			xDone = true;
		}
		if (this.currentY < this.targetY) {
			this.currentY += this.velocityY + this.accelY;
			this.accelY = (this.accelY + 1) % this.cycleY;
			if (this.currentY > this.targetY) {
				this.currentY = this.targetY;
				this.accelY = 0;
			}
		} else if (this.currentY > this.targetY) {
			this.currentY -= this.velocityY + this.accelY;
			this.accelY = (this.accelY + 1) % this.cycleY;
			if (this.currentY < this.targetY) {
				this.currentY = this.targetY;
				this.accelY = this.velocityY = 0;
			}
		} else {
			this.currentY = this.targetY;
			this.accelY = this.velocityY = 0;
		}
		if (this.currentY <= this.minY) {
			this.currentY = this.minY;
		} else if (this.currentY >= this.maxY - this.viewHeight) {
			this.currentY = this.maxY - this.viewHeight;
		}
		if (this.currentY == this.targetY) {
			this.accelY = this.velocityY = 0;
			yDone = true;
		}
		if (this.shaking) {
			--this.shakeTime;
			// The offset alternates sign with each tick, so the moves roughly cancel out. It
			// accumulates in a byte and is cleared when the shake ends or by stopShake.
			this.shakeX = (byte) (this.shakeX + (this.shakeTime % 2 == 0
					? this.shakeTable[this.shakeIndex][0]
					: -this.shakeTable[this.shakeIndex][0]));
			this.shakeY = (byte) (this.shakeY + (this.shakeTime % 2 == 0
					? this.shakeTable[this.shakeIndex][1]
					: -this.shakeTable[this.shakeIndex][1]));
			// Example: shake(2, 0) sets y to -2, then 0, then -2 on the last tick, which is then
			// cleared to 0.
			if (this.shakeTime < 0) {
				this.shakeTime = 0;
				this.shaking = false;
				this.shakeY = this.shakeX = 0;
			}
		}
		if (xDone && yDone) {
			return true;
		}
		return false;
	}

	public final int getX() {
		// The shake offset is added only here, so the clamped position itself never leaves its
		// range.
		return this.currentX + this.shakeX;
	}

	public final int getY() {
		return this.currentY + this.shakeY;
	}

	/**
	 * direction selects a shakeTable row and must be 0 to 2, or the next step throws.
	 */
	public final void shake(int duration, int direction) {
		this.shaking = true;
		this.shakeTime = duration;
		this.shakeIndex = direction;
	}

	public final void stopShake() {
		this.shaking = false;
		this.shakeTime = 0;
		this.shakeY = this.shakeX = 0;
	}
}
