/*
 * Drives the running game through key presses and checks the field scene: a new game's start
 * values, walking and wall stops, pause, the role page, the in-game menu, the village's oblique
 * view and draw order, stats from level and equipment, and exit. The methods share one game and
 * its static state, so each test starts where the one before left off; b through f assume the
 * scene that a opened, and g2 and g3 assume the village that g1 loaded.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Name-ascending order turns the a, b, ... h prefixes into a script; renaming or reordering a test
 * changes the state the next one starts from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest extends GameTestSupport {
	@Test
	public void a_newGameLoadsTheFieldWithThePlayer() throws Exception {
		toMainMenu();
		press(FIRE);
		waitState(10);
		// The extra sleep after reaching state 10 gives the scene time to fade in and draw, which
		// the fade and visible-count asserts depend on.
		Thread.sleep(600);
		Sprite p = Sprite.Player2;
		assertNotNull(p);
		assertFalse("the field has the normal view", ItemTable.obliqueView);
		assertEquals(1, p.level);
		assertEquals(p.maxHp, p.hp);
		assertEquals(p.maxMp, p.mp);
		assertEquals(100, p.expNext);
		// Both counts must be 8, so no actor is left out of the draw list on the first frames.
		assertEquals(8, ItemTable.entityCount);
		assertEquals("every actor is drawn", 8, ItemTable.visibleCount);
		assertTrue("the scene fades in", ItemTable.fadeDone);
		assertTrue("music plays", ItemTable.players[ItemTable.currentSound] != null);
	}

	@Test
	public void b_walkingMovesThePlayerUntilTheCollisionLayerStopsIt() throws Exception {
		Sprite p = Sprite.Player2;
		// Position and step count are read before the hold so the asserts measure only this walk.
		int x = p.posX, steps = p.steps;
		hold(RIGHT, 1000);
		// One second of holding right must move more than 40 pixels without changing the row.
		assertTrue(p.posX > x + 40);
		assertEquals(p.posY, 100);
		assertEquals(3, p.state);
		assertTrue(p.steps > steps);
		assertTrue("the camera follows", ItemTable.camera.getX() > 0);
		// Two seconds up and then three seconds left must each end in the 16 to 24 band, held by
		// the border wall instead of leaving the map.
		hold('2', 2000);
		assertTrue("up stops at the border wall", p.posY >= 16 && p.posY < 24);
		hold(LEFT, 3000);
		assertTrue("left stops at the border wall", p.posX >= 16 && p.posX < 24);
		assertEquals(2, p.state);
	}

	@Test
	public void c_pauseStopsTheSceneUntilTheRightSoftKey() throws Exception {
		// The right soft key toggles pause; while it is on, holding right must not move the player
		// at all.
		press(RIGHT_SOFT);
		assertTrue(game.gamePaused);
		int x = Sprite.Player2.posX;
		hold(RIGHT, 500);
		assertEquals("nothing moves while paused", x, Sprite.Player2.posX);
		press(RIGHT_SOFT);
		assertFalse(game.gamePaused);
		// hideNotify pauses without any key, and after showNotify the right soft key is still what
		// resumes.
		game.hideNotify();
		assertTrue("leaving the window pauses", game.gamePaused);
		game.showNotify();
		press(RIGHT_SOFT);
		assertFalse(game.gamePaused);
	}

	@Test
	public void d_starOpensTheRolePageAndBackReturns() throws Exception {
		// The star key opens state 21, and the right soft key leaves it back to the scene, state
		// 10.
		press('*');
		waitState(21);
		assertEquals(21, state());
		press(RIGHT_SOFT);
		waitState(10);
		assertEquals(10, state());
	}

	@Test
	public void e_theInGameMenuResumesOpensSettingsAndReturnsToTheMainMenu() throws Exception {
		// Counting from the entry the menu opens on, one DOWN reaches resume, two reach settings
		// (state 7), three the main menu (4) and four exit; returning from settings keeps the
		// cursor on settings, so one more DOWN reaches the main menu.
		press(LEFT_SOFT);
		waitState(20);
		press(DOWN);
		press(FIRE);
		waitState(10);
		assertEquals("继续游戏 returns to the scene", 10, state());
		press(LEFT_SOFT);
		waitState(20);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitState(7);
		press(RIGHT_SOFT);
		waitState(20);
		assertEquals("游戏设置 returns to the menu", 20, state());
		press(DOWN);
		press(FIRE);
		waitState(4);
		assertEquals("回主菜单", 4, state());
		// Leaving to the main menu clears the sprites; FIRE there starts a fresh game, which must
		// again hold 8 sprites with the player back at x 100 rather than where it walked to.
		assertEquals(0, ItemTable.spriteTotal);
		press(FIRE);
		waitState(10);
		Thread.sleep(600);
		assertEquals("a new game starts cleanly again", 8, ItemTable.spriteTotal);
		assertEquals(100, Sprite.Player2.posX);
	}

	@Test
	public void f_continueWithoutASaveEntersTheScene() throws Exception {
		// changeState jumps straight to the main menu; one DOWN selects the second entry, which
		// must still enter the scene.
		game.changeState(4, 15, null);
		waitState(4);
		press(DOWN);
		press(FIRE);
		waitState(10);
		assertEquals(10, state());
	}

	@Test
	public void g1_theVillageHasTheObliqueViewAndDiagonalWalking() throws Exception {
		// newGame(1) loads the village, where the keypad diagonals move both axes at once; the
		// up-left hold is twice as long, so the player ends above and left of where it began.
		newGame(1);
		assertTrue(ItemTable.obliqueView);
		Sprite p = Sprite.Player2;
		int x = p.posX, y = p.posY;
		hold('9', 500);
		assertTrue(p.posX > x && p.posY > y);
		hold('1', 1000);
		assertTrue(p.posX < x && p.posY < y);
	}

	/**
	 * Returns the sprite's index in this frame's draw list, or -1 when it is not drawn; a higher
	 * index is drawn later, on top.
	 */
	private static int drawnAt(Sprite sprite) {
		for (int i = 0; i < ItemTable.visibleCount; i++) if (ItemTable.visibleSprites[i] == sprite) return i;
		return -1;
	}

	@Test
	public void g2_theVillageDrawsWhatStandsInFrontOfAFootprintLater() throws Exception {
		Sprite p = Sprite.Player2, villager = ItemTable.actors[1];
		// Two cells further on the villager's row: in front of its one-cell footprint.
		p.posX = villager.posX + 16;
		p.posY = villager.posY + 8;
		// The sleep lets the game re-sort the draw list from the new positions; 16 right and 8
		// down must put the player after the villager, the mirrored offset before it.
		Thread.sleep(300);
		assertTrue(drawnAt(p) > drawnAt(villager));
		p.posX = villager.posX - 16;
		p.posY = villager.posY - 8;
		Thread.sleep(300);
		assertTrue(drawnAt(p) < drawnAt(villager));
	}

	@Test
	public void g3_statsFollowTheLevelAndTheEquippedItems() throws Exception {
		Sprite p = Sprite.Player2;
		// Setting level 5 first makes the baseline power and maxHp the level-5 values, so the
		// deltas below come from the sword alone.
		p.setLevel(5);
		int power = p.power, maxHp = p.maxHp;
		ItemInfo sword = new ItemInfo();
		sword.itemId = 9;
		sword.powerBonus = 7;
		sword.constitutionBonus = 4;
		// The sword gives power 7 and constitution 4; after recalcStats power rises by exactly 7
		// and maxHp by 20, that is 5 hp per constitution point.
		ItemTable.equipment.set(sword, 0);
		p.recalcStats(p.level);
		assertEquals(power + 7, p.power);
		assertEquals("体 raises the hp maximum", maxHp + 20, p.maxHp);
		// One level more adds 3 power on top, with the sword still counted.
		p.setLevel(6);
		assertEquals(power + 7 + 3, p.power);
		// An empty ItemInfo clears slot 0 again; gainHp(100000) must then clamp hp to maxHp.
		ItemTable.equipment.set(new ItemInfo(), 0);
		p.gainHp(100000);
		assertEquals("gainHp stops at the maximum", p.maxHp, p.hp);
	}

	@Test
	public void h_exitFromTheMenuEndsTheMidlet() throws Exception {
		press(LEFT_SOFT);
		waitState(20);
		// Four DOWNs from the opening entry reach exit; the loop waits up to 100 × 20 ms, two
		// seconds, for the emulator to report it is back at its launcher.
		for (int i = 0; i < 4; i++) press(DOWN);
		press(FIRE);
		for (int i = 0; i < 100 && !MIDletBridge.getMIDletContext().isLauncher(); i++) Thread.sleep(20);
		assertTrue(MIDletBridge.getMIDletContext().isLauncher());
	}
}
