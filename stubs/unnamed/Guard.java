package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing service: the "sms" screen. It sends no message; a purchase put
 * on screen is answered unpaid (result 4) and handed back to ItemTable.handleEvent.
 */
public final class Guard extends Canvas {
	public static boolean confirmed;
	private static Guard screen;
	public int type;
	public int result;
	private final Main midlet;
	private final ItemTable game;

	public Guard(Main midlet, ItemTable game, String title, int width, int height) {
		this.midlet = midlet;
		this.game = game;
		setTitle(title);
		screen = this;
	}

	/** True while a purchase is on screen and not yet answered. */
	public static boolean isBlocked() {
		return screen != null && screen.isShown() && screen.result == 0;
	}

	protected void showNotify() {
		result = 0;
	}

	/** Answers a purchase on screen, once the game has been hidden: unpaid, then back to the game. */
	public static void update() {
		if (isBlocked() && ItemTable.hidden) {
			screen.result = 4;
			Display.getDisplay(screen.midlet).setCurrent(screen.game);
			screen.game.handleEvent(screen);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
