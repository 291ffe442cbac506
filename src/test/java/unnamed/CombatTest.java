/*
 * Drives combat in the emulated game and checks its numbers: blows, kills and rewards, levelling,
 * auto attack, skill effects, the running-effect records and death. The tests run in name order on
 * one shared game, so each one starts from the player and scene the earlier ones left; only a and
 * d start a new game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends GameTestSupport {
	private static Sprite enemy(int n) {
		for (int i = 0; i < ItemTable.entityCount; i++) {
			// n counts down over the enemies only, so enemy(0) is the first enemy entity and
			// enemy(2) the third; it returns null if there are fewer.
			if (ItemTable.actors[i].kind == Sprite.KIND_ENEMY && n-- == 0) return ItemTable.actors[i];
		}
		return null;
	}

	/** The player just left of the enemy, facing it. */
	private static void standBy(Sprite enemy) {
		// With dx 20 and dy 0, the enemy lies within the 40-pixel reach and 24-pixel width that
		// faces checks for state 3.
		Sprite.Player2.posX = enemy.posX - 20;
		Sprite.Player2.posY = enemy.posY;
		Sprite.Player2.state = 3;
	}

	/** The player above the enemy, facing away from it. */
	private static Sprite standAbove(Sprite enemy) {
		Sprite p = Sprite.Player2;
		p.posX = enemy.posX;
		// Thirty pixels is under the 40-pixel auto-attack range and the enemy's 80-pixel chase
		// range, but facing up leaves the enemy behind the player.
		p.posY = enemy.posY - 30;
		p.state = 1;
		return p;
	}

	@Test
	public void a_fightingKillsAnEnemyForExpGoldAndAKill() throws Exception {
		toMainMenu();
		newGame(0);
		Sprite p = Sprite.Player2;
		Sprite enemy = enemy(0);
		int gold = p.gold;
		standBy(enemy);
		press(FIRE);
		assertEquals("a blow takes power less defense", 40 - (p.power - 3), enemy.hp);
		hold(FIRE, 3000);
		assertTrue("held fire repeats until it dies", enemy.hasFlag(28));
		assertEquals(1, p.kills);
		assertEquals(gold + 20, p.gold);
		assertEquals(60, p.exp);
		assertEquals(7, ItemTable.visibleCount);
		render();
	}

	@Test
	public void b_enoughExpRaisesTheLevel() throws Exception {
		Sprite p = Sprite.Player2;
		Sprite enemy = enemy(1);
		int power = p.power;
		standBy(enemy);
		hold(FIRE, 3000);
		assertTrue(enemy.hasFlag(28));
		assertEquals(2, p.level);
		// The second kill brings the exp to 120: setLevel(2) keeps the 20 over, sets expNext to 2
		// × 100, and the extra level adds 3 to power.
		assertEquals("exp past expNext carries over", 20, p.exp);
		assertEquals(200, p.expNext);
		assertEquals(power + 3, p.power);
	}

	@Test
	public void c_automaticAttackFightsWithoutKeys() throws Exception {
		Sprite enemy = enemy(2);
		standAbove(enemy);
		press('0');
		assertTrue(Sprite.autoAttack);
		// No key is held here: each tick the player turns toward the nearby enemy and swings every
		// 6 ticks until the enemy dies.
		Thread.sleep(2500);
		assertTrue("the player turned and fought", enemy.hasFlag(28));
		press('0');
		assertFalse(Sprite.autoAttack);
	}

	/** Casts the skill on shortcut 1 and waits until its effects have ended. */
	private static void cast() throws Exception {
		Sprite.Player2.mp = Sprite.Player2.maxMp;
		press('1');
		for (int i = 0; i < 200 && ItemTable.spriteTotal > ItemTable.entityCount; i++) Thread.sleep(20);
	}

	@Test
	public void d_everySkillCastHurtsTheEnemiesItTouches() throws Exception {
		game.changeState(4, 15, null);
		waitState(4);
		newGame(0);
		Sprite p = Sprite.Player2;
		Sprite enemy = enemy(0);
		standBy(enemy);
		p.level = 20;
		ItemTable.learnedSkills.add(new UnitData(0));
		ItemTable.shortcutSlots.set(ItemTable.learnedSkills.get(0), 0);
		ItemTable.cursorRow = 0;
		enemy.hp = 1000;
		for (int n = 0; n < 6; n++) {
			int hp = enemy.hp;
			cast();
			assertEquals("cast " + n + ": three effects of 23", hp - 69, enemy.hp);
		}
		for (int n = 0; n < 2; n++) {
			Sprite.Player2.mp = Sprite.Player2.maxMp;
			press('1');
		}
		// After two quick casts, the wait ends once the first cast's three effects are removed and
		// only the second cast's three remain.
		for (int i = 0; i < 200 && ItemTable.spriteTotal > ItemTable.entityCount + 3; i++) Thread.sleep(5);
		assertEquals("the first cast's effects are gone", ItemTable.entityCount + 3, ItemTable.spriteTotal);
		for (int i = ItemTable.entityCount; i < ItemTable.spriteTotal; i++) {
			Sprite e = ItemTable.actors[i];
			assertTrue("the later cast's effects run on", e.slotIndex > -1 && e.index == i && !e.hasFlag(64));
		}
		cast();
		// hurt returns at once when hp is already 0, so the other effects of this cast cannot
		// reward the kill a second time.
		enemy.hp = 1;
		cast();
		assertTrue(enemy.hasFlag(28));
		assertEquals("a dead enemy rewards once", 1, p.kills);
		assertEquals(60, p.exp);
	}

	@Test
	public void d2_removingARunningEffectMovesTheLaterOnesUp() {
		Sprite p = Sprite.Player2;
		// There are three records of six ints each; dropping record 1 moves record 2 into its
		// place.
		p.inventory = new int[] {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3};
		p.removeSlot(1);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3}, p.inventory);
		p.inventory = new int[0];
	}

	@Test
	public void e_deathOpensTheGameOverScreen() throws Exception {
		Sprite enemy = enemy(2);
		Sprite p = standAbove(enemy);
		p.hp = 10;
		// With no defense and 10 hp, the enemy's blows every 20 ticks soon take hp to 0 and set
		// gameOverPending.
		p.defense = 0;
		waitState(34);
		assertEquals(34, state());
		assertEquals(1, p.deaths);
		assertEquals("the game-over tune", 6, ItemTable.currentSound);
		render();
		press(FIRE);
		waitState(4);
		assertEquals(4, state());
		press(FIRE);
		waitState(10);
		assertEquals("a new game starts again", Sprite.Player2.maxHp, Sprite.Player2.hp);
	}
}
