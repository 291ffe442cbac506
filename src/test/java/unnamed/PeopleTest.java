/*
 * Plays the scene's people in name order on one running game: a talk, the door to the next
 * chapter, the merchant, the skill master, the gambler, and the save point followed by continue.
 * Each test meets an actor by placing the player in front of it and pressing fire. Each test goes
 * on from the state the previous one left, including the chapter change that b makes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest extends GameTestSupport {
	/** Puts the player just above the first actor of the kind, facing it, and presses fire. */
	private static void meet(int kind) throws Exception {
		// This takes the first actor of the kind in slot order; effect sprites are included in the
		// search, but they have kind -1.
		for (int i = 0; i < ItemTable.spriteTotal; i++) {
			Sprite other = ItemTable.actors[i];
			if (other.kind == kind) {
				Sprite.Player2.posX = other.posX;
				// Thirty pixels above and facing down (state 0) is inside faces' 40-pixel reach
				// and 24-pixel width, so fire reaches meet.
				Sprite.Player2.posY = other.posY - 30;
				Sprite.Player2.state = 0;
				press(FIRE);
				return;
			}
		}
		fail("no actor of kind " + kind);
	}

	@Test
	public void a_talkShowsTheTextTwoLinesAPage() throws Exception {
		toMainMenu();
		newGame(0);
		meet(Sprite.KIND_PERSON);
		assertTrue(ItemTable.dialogOpen);
		assertEquals("老者", ItemTable.dialogSpeaker);
		assertNotNull(ItemTable.portrait);
		assertEquals(4, ItemTable.dialogLineCount);
		render();
		press(FIRE);
		// At two lines a page, the four lines make two pages, so this fire shows page 1 and the
		// next fire closes the dialog.
		assertEquals(1, ItemTable.dialogPage);
		press(FIRE);
		Thread.sleep(200);
		assertFalse("fire on the last page closes it", ItemTable.dialogOpen);
	}

	@Test
	public void b_theDoorAsksThenLeadsToTheVillageKeepingThePlayer() throws Exception {
		Sprite.Player2.gold = 1234;
		meet(Sprite.KIND_DOOR);
		waitState(38);
		render();
		// Right soft leaves the choice box without a yes, so the door goes back to mode 0 and the
		// chapter stays.
		press(RIGHT_SOFT);
		waitState(10);
		Sprite door = ItemTable.actors[4];
		// This waits until the door has left mode 1 and the fade has finished.
		for (int i = 0; i < 200 && (door.mode != 0 || !ItemTable.fadeDone); i++) Thread.sleep(20);
		assertEquals("no stays", 0, ItemTable.chapterId);
		game.showDialog("?", "1", "2", "3");
		assertEquals("a third option gives four rows", 4, ItemTable.choiceLines.length);
		waitState(38);
		press(RIGHT_SOFT);
		waitState(10);
		meet(Sprite.KIND_DOOR);
		waitState(38);
		// Down moves the cursor to row 1, the yes row. The door then enters mode 2 and starts the
		// fade, and leave copies the player's values and changes to the chapter in params[0].
		press(DOWN);
		press(FIRE);
		// leave sets chapterId only after the fade has covered the scene, so the test waits for it
		// before waiting for the scene screen.
		for (int i = 0; i < 200 && ItemTable.chapterId != 1; i++) Thread.sleep(20);
		Thread.sleep(200);
		waitState(10);
		Thread.sleep(800);
		assertEquals(1, ItemTable.chapterId);
		assertTrue(ItemTable.obliqueView);
		// leave stored the gold in ItemTable.playerGold, and startPlayer reads it back for the new
		// chapter's player.
		assertEquals("the player keeps its gold", 1234, Sprite.Player2.gold);
		assertEquals("the minimap cursor moves to the village's cell", 2, ItemTable.cursorX);
		assertTrue(ItemTable.visitedTiles[0][1][1] && ItemTable.visitedTiles[0][1][2]);
		Sprite.Player2.gold = 5000;
	}

	/** A modal message waits for a key: its text is read, then it is dismissed. */
	private static String message() throws Exception {
		String text = game.messageShowing ? game.message : null;
		// Right soft dismisses the message so that the next key reaches the screen below it.
		if (text != null) press(RIGHT_SOFT);
		return text;
	}

	@Test
	public void c_theMerchantBuysSellsAndUpgrades() throws Exception {
		meet(Sprite.KIND_MERCHANT);
		waitState(32);
		render();
		press(FIRE);
		// This puts the scrolling description far off to the left, so the next draw must restart
		// it from the right.
		ItemTable.scrollX = -1000;
		render();
		assertTrue("a plain description comes back from the right", ItemTable.scrollX > 0);
		press(FIRE);
		press(UP);
		render();
		press(FIRE);
		message();
		// Test b put the gold back to 5000, so two buys at 50 each leave 4900.
		assertEquals("two at 50", 4900, Sprite.Player2.gold);
		assertEquals(2, ItemTable.itemList.findById(0).count);
		for (int i = 0; i < 3; i++) press(DOWN);
		press(FIRE);
		press(FIRE);
		message();
		assertEquals("a weapon at 50", 4850, Sprite.Player2.gold);
		Sprite.Player2.gold = 10;
		press(FIRE);
		press(FIRE);
		assertEquals("金钱不足", message());
		Sprite.Player2.gold = 4850;
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		message();
		// Selling one item 0, bought at 50, pays 25: 4850 plus 25.
		assertEquals("selling gives half the price", 4875, Sprite.Player2.gold);
		assertEquals(1, ItemTable.itemList.findById(0).count);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		render();
		press(FIRE);
		assertEquals("升级成功", message());
		assertEquals("the next grade costs its price", 4875 - ItemTable.itemTemplates[5].buyPrice, Sprite.Player2.gold);
		assertNotNull(ItemTable.itemList.findById(5));
		assertNull(ItemTable.itemList.findById(4));
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitState(10);
		assertEquals(10, state());
	}

	@Test
	public void d_theSkillMasterSellsAndUpgradesSkills() throws Exception {
		meet(Sprite.KIND_MASTER);
		waitState(36);
		render();
		int gold = Sprite.Player2.gold;
		press(FIRE);
		render();
		press(FIRE);
		assertEquals("购买成功", message());
		// This skill costs 200 gold.
		assertEquals(gold - 200, Sprite.Player2.gold);
		assertEquals(1, ItemTable.learnedSkills.size);
		press(FIRE);
		assertEquals("技能已存在", message());
		for (int i = 0; i < 4; i++) press(DOWN);
		press(FIRE);
		assertEquals("等级不足", message());
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		render();
		press(FIRE);
		assertEquals("升级成功", message());
		assertEquals(2, ((UnitData) ItemTable.learnedSkills.get(0)).grade);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitState(10);
		assertEquals(10, state());
	}

	@Test
	public void e_gamblingPaysAndGivesAnItem() throws Exception {
		meet(Sprite.KIND_GAMBLER);
		waitState(37);
		render();
		press(FIRE);
		int gold = Sprite.Player2.gold, count = count();
		press(RIGHT);
		render();
		press(FIRE);
		assertTrue(message().startsWith("得到("));
		// At level 1, a spin costs 50 + 50 × 1 = 100.
		assertEquals("50 + 50 x level", gold - 100, Sprite.Player2.gold);
		assertEquals(count + 1, count());
		// Level 90 and ample gold let all eight spins run; the loop below then looks for a prize
		// with an id of 150 or more.
		Sprite.Player2.level = 90;
		Sprite.Player2.gold = 100000;
		boolean later = false;
		for (int i = 0; i < 8; i++) {
			press(FIRE);
			message();
		}
		for (int i = 0; i < ItemTable.itemList.size; i++) later |= ItemTable.itemList.items[i].itemId >= 150;
		assertTrue("prizes come from every block of templates", later);
		Sprite.Player2.level = 1;
		Sprite.Player2.gold = 0;
		press(FIRE);
		assertEquals("金钱不足", message());
		Sprite.Player2.gold = 3000;
		press(RIGHT_SOFT);
		waitState(10);
		assertEquals(10, state());
	}

	private static int count() {
		int n = 0;
		for (int i = 0; i < ItemTable.itemList.size; i++) n += ItemTable.itemList.items[i].count;
		return n;
	}

	@Test
	public void f_theSavePointSavesAndContinueRestores() throws Exception {
		Sprite p = Sprite.Player2;
		// setLevel also recalculates the stats, so the saved player has level 7's maxima.
		p.setLevel(7);
		p.exp = 123;
		p.gold = 4321;
		ItemTable.shortcutSlots.set(ItemTable.learnedSkills.get(0), 5);
		meet(Sprite.KIND_SAVE);
		waitState(33);
		render();
		press(FIRE);
		for (int i = 0; i < 100 && state() != 10; i++) Thread.sleep(20);
		assertEquals(10, state());
		int items = ItemTable.itemList.size;
		// Emptying both lists first means the sizes and grades checked below can only come from
		// the save.
		ItemTable.itemList.clear();
		ItemTable.learnedSkills.clear();
		game.changeState(4, 15, null);
		waitState(4);
		press(DOWN);
		press(FIRE);
		waitState(10);
		Thread.sleep(600);
		p = Sprite.Player2;
		assertEquals(1, ItemTable.chapterId);
		assertEquals(7, p.level);
		assertEquals(123, p.exp);
		assertEquals(4321, p.gold);
		assertEquals(items, ItemTable.itemList.size);
		assertEquals(2, ((UnitData) ItemTable.learnedSkills.get(0)).grade);
		assertSame(ItemTable.learnedSkills.get(0), ItemTable.shortcutSlots.get(5));
		assertTrue(ItemTable.visitedTiles[0][1][2]);
	}
}
