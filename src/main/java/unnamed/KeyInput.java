/*
 * Turns the platform's key callbacks into bit masks that the game reads once a tick. keyPressed
 * and keyReleased set bits in the latches under the class lock. pollKeys copies the latches into
 * the pressed, held and released sets and clears them, and the query methods test masks against
 * those sets. All state is static, so every instance shares it, and while the keys are suspended
 * the callbacks are dropped.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas base: latches key events into bits (1 left, 2 right, 4 up, 8 down, 16 fire,
 * 32 left soft key, 64 right soft key, 1 << 10 '0', 1 << 11 '1', 1 << 12 '3', 1 << 13 '7', 1 << 14 '9',
 * 1 << 20 '#', 1 << 21 '*') that pollKeys hands to the game once a tick.
 */
public abstract class KeyInput extends Canvas {
	private static int leftSoftKey, rightSoftKey;
	private static int downKeys, pressedLatch, releasedLatch;
	private static int pressedKeys, heldKeys, releasedKeys;
	private static boolean suspended;

	/**
	 * The soft key arguments are stored negated, so a caller passing 6 makes key code -6 the left
	 * soft key.
	 */
	public KeyInput(int leftSoft, int rightSoft) {
		leftSoftKey = -leftSoft;
		rightSoftKey = -rightSoft;
	}

	public abstract void render(ImageRenderer renderer, Graphics graphics);

	public abstract ImageRenderer getRenderer(Graphics graphics);

	protected final void paint(Graphics graphics) {
		render(getRenderer(graphics), graphics);
	}

	/**
	 * Soft keys are tested before the switch, so they win if their codes collide with a case
	 * there. Unknown codes give 0, which leaves every mask unchanged.
	 */
	private static int keyBit(int keyCode) {
		if (keyCode == leftSoftKey) return 32;
		if (keyCode == rightSoftKey) return 64;
		switch (keyCode) {
			case -3: case KEY_NUM4: return 1;
			case -4: case KEY_NUM6: return 2;
			case -1: case KEY_NUM2: return 4;
			case -2: case KEY_NUM8: return 8;
			case -5: case KEY_NUM5: return 16;
			case KEY_NUM0: return 1 << 10;
			case KEY_NUM1: return 1 << 11;
			case KEY_NUM3: return 1 << 12;
			case KEY_NUM7: return 1 << 13;
			case KEY_NUM9: return 1 << 14;
			case KEY_POUND: return 1 << 20;
			case KEY_STAR: return 1 << 21;
			default: return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (suspended) return;
		int bit = keyBit(keyCode);
		synchronized (KeyInput.class) {
			downKeys |= bit;
			pressedLatch |= bit;
		}
	}

	protected final void keyReleased(int keyCode) {
		if (suspended) return;
		int bit = keyBit(keyCode);
		synchronized (KeyInput.class) {
			downKeys &= ~bit;
			releasedLatch |= bit;
		}
	}

	/** Takes the keys latched since the last tick: pressed, held and released this tick. */
	public static synchronized void pollKeys() {
		pressedKeys = pressedLatch;
		releasedKeys = releasedLatch;
		// A key pressed and released between two ticks is already gone from downKeys, but it still
		// counts as held this tick through the press latch.
		heldKeys = downKeys | pressedLatch;
		pressedLatch = releasedLatch = 0;
	}

	public static synchronized void clearKeys() {
		downKeys = pressedLatch = releasedLatch = 0;
		pressedKeys = heldKeys = releasedKeys = 0;
	}

	public static void setSuspended(boolean suspend) {
		suspended = suspend;
		// Clearing here drops any press latched before the switch, so it is not reported
		// afterwards.
		clearKeys();
	}

	public static boolean isKeyPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static boolean isKeyHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean released(int mask) {
		return (releasedKeys & mask) != 0;
	}
}
