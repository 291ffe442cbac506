package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;

import game.Main;

/** Starts the game once per test class in MicroEmulator's headless host and drives its keys. */
public abstract class GameTestSupport {
	/**
	 * Game key codes as the emulator passes them; keyBit matches the same negatives.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	protected static ItemTable game;

	@BeforeClass
	public static void launch() throws Exception {
		// The game runs once per JVM and is shared by every test class.
		if (game != null) return;
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
				"--rms", "memory", "--resizableDevice", "240", "320", "game.Main"}));
		// A daemon thread, so the emulator doesn't keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		// Waits up to 20 s for startApp to create the canvas.
		for (int i = 0; i < 400 && Main.canvas == null; i++) Thread.sleep(50);
		game = Main.canvas;
	}

	protected static int state() throws Exception {
		// screenId is private, so it is read by reflection.
		Field f = ItemTable.class.getDeclaredField("screenId");
		f.setAccessible(true);
		return f.getInt(game);
	}

	/** Waits until the screen is the given one and its loading has finished. */
	protected static void waitState(int screen) throws Exception {
		// Up to 12 s, then 120 ms for the screen's first ticks.
		for (int i = 0; i < 600 && (state() != screen || game.loading); i++) Thread.sleep(20);
		Thread.sleep(120);
	}

	protected static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		// 120 ms between events so a game tick polls the press before the release.
		Thread.sleep(120);
		game.keyReleased(keyCode);
		Thread.sleep(120);
	}

	protected static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = ItemTable.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(game, args);
	}

	protected static void hold(int keyCode, int ms) throws Exception {
		game.keyPressed(keyCode);
		Thread.sleep(ms);
		game.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** From the main menu, a new game (entry 0) in the given chapter, as a loaded save would set it. */
	protected static void newGame(int chapter) throws Exception {
		game.changeState(4, 15, null);
		waitState(4);
		ItemTable.chapterId = chapter;
		// Only chapter 0 starts fresh; other chapters keep what a save left.
		game.newGame = chapter == 0;
		game.changeState(10, 15, null);
		waitState(10);
		// Time for the scene to fade in and its actors to start.
		Thread.sleep(600);
	}

	/** Draws the current screen once off screen; a drawing fault fails the test. */
	protected static void render() {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		game.render(game.getRenderer(g), g);
	}

	/** From the splash through the start prompt (music on) to the main menu. */
	protected static void toMainMenu() throws Exception {
		waitState(2);
		press(FIRE);
		waitState(4);
	}
}
