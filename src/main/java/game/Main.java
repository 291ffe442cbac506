/*
 * Starts the game: the first startApp builds the single ItemTable canvas and keeps it in a static
 * field, and each later start shows that same canvas again.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ItemTable;

/** The MIDlet: creates the one game canvas and shows it. */
public final class Main extends MIDlet {
	public static ItemTable canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new ItemTable(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
