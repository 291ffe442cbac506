/*
 * Walks the start prompt and main menu from launch: music on or off at the prompt, tune switching,
 * cursor limits, the settings, help and about screens, and exit. Tests run in name order; b and c
 * reach their starting state with changeState instead of relying on where a left off.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest extends GameTestSupport {
	@Test
	public void a_startsAndWalksTheMainMenu() throws Exception {
		// State 2 is the start prompt; FIRE there turns music on, while the right soft key in b
		// leaves it off.
		waitState(2);
		assertEquals("the splash leads to the start prompt", 2, state());
		press(FIRE);
		assertTrue("confirm turns music on", ItemTable.musicOn);
		waitState(4);
		assertEquals(4, state());
		assertEquals("the main menu plays tune 0", 0, ItemTable.currentSound);
		// 400 is the media Player's STARTED state; starting tune 6 must move player 0 out of it,
		// and tune 0 is then restored for the menu.
		ItemTable.playSound(6, -1);
		assertNotEquals("another tune stops the running one", 400, ItemTable.players[0].getState());
		ItemTable.playSound(0, -1);

		// Seven presses against six entries check both ends: the index stops at 5 going down and
		// at 0 going up.
		for (int i = 0; i < 7; i++) press(DOWN);
		assertEquals("the cursor stops at the last entry", 5, game.mainMenuIndex);
		for (int i = 0; i < 7; i++) press(UP);
		assertEquals("the cursor stops at the first entry", 0, game.mainMenuIndex);

		// Two DOWNs reach settings, state 7, where each FIRE toggles music.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitState(7);
		press(FIRE);
		assertFalse("confirm toggles music off", ItemTable.musicOn);
		press(FIRE);
		assertTrue(ItemTable.musicOn);
		press(RIGHT_SOFT);
		waitState(4);

		// The cursor stays on the entry it left from, so one more DOWN each time reaches help
		// (state 6) and then about (state 5).
		press(DOWN);
		press(FIRE);
		waitState(6);
		assertTrue("help shows its scroll text", ItemTable.creditsActive);
		press(RIGHT_SOFT);
		waitState(4);
		assertEquals(4, state());

		press(DOWN);
		press(FIRE);
		waitState(5);
		assertTrue("about shows its scroll text", ItemTable.creditsActive);
		render();
		press(RIGHT_SOFT);
		waitState(4);
		assertEquals(4, state());
	}

	@Test
	public void b_rightSoftKeyLeavesMusicOff() throws Exception {
		game.changeState(2, 4, null);
		waitState(2);
		press(RIGHT_SOFT);
		assertFalse(ItemTable.musicOn);
	}

	@Test
	public void c_exitEndsTheMidlet() throws Exception {
		// Five DOWNs from the first entry reach exit; the loop waits up to two seconds for the
		// launcher before checking that exit was requested.
		game.changeState(4, 7, null);
		waitState(4);
		for (int i = 0; i < 5; i++) press(DOWN);
		press(FIRE);
		for (int i = 0; i < 100 && !MIDletBridge.getMIDletContext().isLauncher(); i++) Thread.sleep(20);
		assertTrue("exit ends the MIDlet", game.exitRequested);
		assertTrue(MIDletBridge.getMIDletContext().isLauncher());
	}
}
