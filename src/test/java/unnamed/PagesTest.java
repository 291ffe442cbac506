/*
 * Walks the role pages of one running game in name order: stats and skills, using a consumable,
 * equipping weapons, setting shortcuts and using them in the scene, and the checks that refuse a
 * skill. Each test goes on from the screen the previous one left, so the order matters.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest extends GameTestSupport {
	@Test
	public void b_rolePagesShowTheStatsAndSkills() throws Exception {
		toMainMenu();
		newGame(0);
		// A learned skill gives the skill page a list that confirm can focus.
		ItemTable.learnedSkills.add(new UnitData(0));
		press(LEFT_SOFT);
		waitState(20);
		press(FIRE);
		waitState(21);
		render();
		press(RIGHT);
		waitState(28);
		render();
		press(FIRE);
		assertTrue("confirm gives the skill list focus", ItemTable.skillListFocused);
		int scroll = ItemTable.objDescScroll;
		render();
		// Drawing advances the description's scroll, so a single render lowers objDescScroll.
		assertTrue("the description scrolls", ItemTable.objDescScroll < scroll);
		press(RIGHT_SOFT);
		assertFalse(ItemTable.skillListFocused);
	}

	@Test
	public void c_usingAConsumableAppliesItAndTakesOneAway() throws Exception {
		ItemTable.itemList.addById(0);
		ItemTable.itemList.addById(0);
		Sprite.Player2.hp = 10;
		press(RIGHT);
		waitState(30);
		render();
		press(FIRE);
		press(FIRE);
		// The expected 70 is the 10 hp set above plus 60 from item 0.
		assertEquals(70, Sprite.Player2.hp);
		assertEquals(1, ItemTable.itemList.findById(0).count);
		press(FIRE);
		assertNull("the last one is gone", ItemTable.itemList.findById(0));
	}

	@Test
	public void d_equippingChangesTheStats() throws Exception {
		ItemTable.itemList.addById(4);
		ItemTable.itemList.addById(7);
		Sprite p = Sprite.Player2;
		int power = p.power;
		press(RIGHT_SOFT);
		press(RIGHT);
		waitState(22);
		render();
		press(FIRE);
		press(FIRE);
		waitState(23);
		render();
		press(FIRE);
		waitState(22);
		assertEquals(4, ItemTable.equipment.items[0].itemId);
		// recalcStats adds each equipped item's powerBonus, so equipping item 4 raises power by
		// its template's bonus.
		assertEquals(power + ItemTable.itemTemplates[4].powerBonus, p.power);
		press(FIRE);
		waitState(23);
		press(DOWN);
		press(FIRE);
		waitState(22);
		// Item 7 takes the same slot as item 4, so only item 7's bonus remains on top of the base
		// power.
		assertEquals("the old weapon's bonus comes off", power + ItemTable.itemTemplates[7].powerBonus, p.power);
		assertFalse(ItemTable.itemList.findById(4).equipped);
		assertTrue(ItemTable.itemList.findById(7).equipped);
	}

	@Test
	public void e_shortcutsAreChosenAndUsedInTheScene() throws Exception {
		ItemTable.itemList.addById(0);
		ItemTable.itemList.addById(0);
		ItemTable.learnedSkills.add(new UnitData(3));
		press(RIGHT_SOFT);
		press(RIGHT);
		waitState(31);
		press(FIRE);
		press('#');
		assertEquals("# switches the slot row", 1, ItemTable.cursorRow);
		press('#');
		press(FIRE);
		press(FIRE);
		assertSame(ItemTable.itemList.findById(0), ItemTable.shortcutSlots.get(0));
		press(RIGHT);
		press(FIRE);
		press(LEFT);
		press(DOWN);
		press(FIRE);
		assertTrue("left/right picks skills", ItemTable.shortcutSlots.get(1) instanceof UnitData);
		render();
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitState(20);
		press(DOWN);
		press(FIRE);
		waitState(10);
		render();
		Sprite p = Sprite.Player2;
		p.hp = 5;
		press('1');
		// Shortcut 1 holds item 0: 5 hp plus 60 gives 65.
		assertEquals("1 uses the first shortcut", 65, p.hp);
		// Level 20 and a full mp let the skill pass the checks that test f shows refusing.
		p.level = 20;
		p.mp = p.maxMp;
		int mp = p.mp;
		int sprites = ItemTable.spriteTotal;
		press('3');
		assertEquals("the skill costs its qi", mp - ((UnitData) ItemTable.shortcutSlots.get(1)).mpCost, p.mp);
		assertTrue("the skill spawns its effect sprites", ItemTable.spriteTotal > sprites);
		Thread.sleep(1000);
		// After a second, the effects' animations have ended and their sprites are removed, so
		// spriteTotal returns to the count before the cast.
		assertEquals("effect sprites are removed when their animation ends", sprites, ItemTable.spriteTotal);
	}

	@Test
	public void f_skillChecksRefuseWithoutLevelOrQi() throws Exception {
		Sprite p = Sprite.Player2;
		UnitData skill = new UnitData(7);
		p.level = 1;
		assertFalse(ItemTable.castSkill(skill));
		// Each refusal leaves its reason in game.message.
		assertEquals("等级不足", game.message);
		p.level = 50;
		p.mp = 0;
		assertFalse(ItemTable.castSkill(skill));
		assertEquals("气力不足", game.message);
	}
}
