package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A scene actor: the player, the people of the scene and the effect sprites. */
public class Sprite extends AnimationSprite {
	public static final int EQUIP_KIND_DEFAULT = 0, EQUIP_KIND_BLADE = 1, EQUIP_KIND_STAR = 2;
	/**
	 * Entity kinds of the scene data and their parameters; effect sprites made by createSprite
	 * have kind -1. Player: minimap column and row. Person: portrait, name and text (string
	 * indexes of /s.bin). Merchant: the goods ids it sells. Master: the skill ids it teaches.
	 * Door: the chapter it leads to. Enemy: hp, power, defense, exp and gold.
	 */
	public static final int KIND_PLAYER = 0, KIND_PERSON = 1, KIND_MERCHANT = 2, KIND_MASTER = 3,
			KIND_GAMBLER = 4, KIND_SAVE = 5, KIND_DOOR = 6, KIND_ENEMY = 7, KIND_EFFECT = -1;
	/** 0 turns it on and off: the player attacks an enemy in reach by itself. */
	public static boolean autoAttack;
	/** The weapon kind the hero carries (equipItem): picks its weapon layer. */
	public static int equipKind;
	/** The player: the scene's player entity. */
	public static Sprite Player2;

	/**
	 * Only actors with slotIndex > -1 are scanned by the player; activate restores it from index.
	 */
	public int index, slotIndex = -1, animId, kind, state, mode, flags;
	/** Position in the scene; AnimationSprite's offsetX/offsetY and depth follow it. */
	public int posX, posY, yScale = 1, anchorY, cameraSpeedY, cameraAccelY, zOrder;
	public short[] bounds = new short[4];
	public short[] params = new short[0];
	public Sprite owner;
	public int level, hp, maxHp, mp, maxMp, exp, expNext, gold, steps, kills, deaths;
	public short bonusAtk, bonusDef, bonusSpd, bonusLuck;
	public int bonusGold;
	public int power, defense, constitution, spirit, weapon, guard, critical;
	public int bonusLevel;
	/** Ticks until the next blow, of the player or an enemy. */
	public int attackTimer;
	/** Running skill effects, six ints each: [3] the skill's kind, [4] 1 while it lasts. */
	public int[] inventory = new int[0];

	/**
	 * Builds actor i from entity i of the scene, the record at ItemTable.sceneData[entityOffsets[i]]:
	 * [0] u16 length less 6, [4] u32 kind, [8] s16 x, [10] s16 y, [12] u8 animation (an index into
	 * sceneAnimIds), [13] u8 facing (0 down, 1 up, 2 left, 3 right), [14] four u16 of the rect
	 * (bounds; the oblique view's depth sort reads [2] and [3] as the footprint in cells),
	 * [22] u8 n, then n s16 parameters of the kind.
	 */
	public final void init(int i) {
		byte[] data = ItemTable.sceneData;
		int at = ItemTable.entityOffsets[i];
		kind = ItemTable.entityTypes[i];
		// The cast sign-extends the s16 coordinates.
		posX = (short) ItemTable.readUnsigned(data, at + 8, 2);
		posY = (short) ItemTable.readUnsigned(data, at + 10, 2);
		state = data[at + 13];
		System.arraycopy(ItemTable.entityRects, i * 4, bounds, 0, 4);
		params = new short[data[at + 22]];
		for (int k = 0; k < params.length; k++) {
			params[k] = (short) ItemTable.readUnsigned(data, at + 23 + 2 * k, 2);
		}
		// posX and posY must be read first: init(slot, anim, state) places the actor there.
		init(i, ItemTable.sceneAnimIds[data[at + 12]], state);
		flags = 0;
		if (kind == KIND_PLAYER) {
			// Player2 is set before startPlayer, which runs setLevel on this actor.
			Player2 = this;
			startPlayer();
		} else if (kind == KIND_ENEMY) {
			// params [3] and [4], the exp and gold, are read when the enemy dies in hurt.
			hp = maxHp = params[0];
			power = params[1];
			defense = params[2];
		}
	}

	public final Sprite init(int slot, int anim, int state) {
		index = slot;
		slotIndex = slot;
		animId = anim;
		this.state = state;
		mode = 0;
		frames = ItemTable.animations[anim];
		images = new Image[frames.indexTable.length];
		for (int k = 0; k < images.length; k++) {
			images[k] = ItemTable.animImages[frames.indexTable[k]];
		}
		// Slots past the scene's entities are effects; kind is set before setAnimation so its last
		// argument is false.
		if (slot >= ItemTable.entityCount) {
			kind = KIND_EFFECT;
		}
		setAnimation(state, true, kind != KIND_EFFECT);
		place(posX, posY);
		return this;
	}

	/** New-game values, or those loadGame left in ItemTable. */
	private void startPlayer() {
		// playerHp -1 means no player was carried over, so the new-game values are used; gold and
		// mp have their own -1 checks.
		boolean saved = ItemTable.playerHp != -1;
		level = saved ? ItemTable.playerLevel : 1;
		exp = saved ? ItemTable.playerExp : 0;
		gold = ItemTable.playerGold != -1 ? ItemTable.playerGold : 5000;
		steps = saved ? ItemTable.playerSteps : 0;
		kills = saved ? ItemTable.playerKills : 0;
		deaths = saved ? ItemTable.playerDeaths : 0;
		bonusAtk = saved ? ItemTable.bonusAtk : 0;
		bonusDef = saved ? ItemTable.bonusDef : 0;
		bonusSpd = saved ? ItemTable.bonusSpd : 0;
		bonusLuck = saved ? ItemTable.bonusLuck : 0;
		bonusGold = saved ? ItemTable.bonusGold : 0;
		// setLevel comes before hp so maxHp is known; at level 1 with no items or bonuses it gives
		// power 13, defense 7, maxHp 110, maxMp 56.
		setLevel(level);
		hp = saved ? ItemTable.playerHp : maxHp;
		mp = ItemTable.playerMp != -1 ? ItemTable.playerMp : maxMp;
	}

	public final void activate() {
		flags = 0;
		slotIndex = index;
	}

	/** An effect starts where its owner stands, facing the same way. */
	public final void prepare() {
		if (owner != null) {
			// state % 4 is the facing; 4 to 7 walk and 8 to 11 swing in that facing.
			state = owner.state % 4;
			setAnimation(state, true, false);
			place(owner.posX, owner.posY);
		}
	}

	/** Starts the actor's animation; the player's arrival uncovers the scene (resetGame left it covered). */
	public final void spawn() {
		setAnimation(state, true, kind != KIND_EFFECT);
		if (this == Player2) {
			ItemTable.startFade(0);
			ItemTable.loadMapData(0, 0);
			ItemTable.moveCursor(0, params[1], params[0]);
		}
	}

	public final boolean hasFlag(int flag) {
		// True only when every bit of flag is set: 28 needs 4, 8 and 16 together.
		return (flags & flag) == flag;
	}

	public final void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	public final void setState(int state, boolean force) {
		this.state = state;
		setAnimation(state, force, true);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** Sets the level; the next level needs 100 exp a level, and the stats follow. */
	public final void setLevel(int level) {
		this.level = level;
		// Level 1 needs 100 exp, level 2 needs 200; hurt subtracts it on each rise.
		expNext = level * 100;
		recalcStats(level + bonusLevel);
	}

	public final void recalcStats() {
		recalcStats(level + bonusLevel);
	}

	/** The stats of the given level with the equipped items' bonuses and the taken ones. */
	public final void recalcStats(int level) {
		int strength = 0, armour = 0, body = 0, soul = 0;
		for (int i = 0; i < ItemTable.equipment.items.length; i++) {
			ItemInfo item = ItemTable.equipment.items[i];
			if (item != null && item.itemId > -1) {
				strength += item.powerBonus;
				armour += item.defenseBonus;
				body += item.constitutionBonus;
				soul += item.spiritBonus;
			}
		}
		// Level 1 gives 13 power; each level adds 3 power, 2 defense and 20 maxHp, 6 maxMp through
		// constitution and spirit.
		power = 10 + 3 * level + strength + bonusAtk;
		defense = 5 + 2 * level + armour + bonusDef;
		constitution = 10 + 2 * level + body;
		spirit = 10 + 2 * level + soul;
		maxHp = 50 + 5 * constitution;
		maxMp = 20 + 3 * spirit;
		weapon = 2 * power;
		guard = 2 * defense;
		critical = 5 + spirit / 10;
		// Lowering the maxima, for example by taking off an item, also cuts hp and mp.
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	/** Fills hp and mp to the maxima. */
	public final void refreshStats() {
		hp = maxHp;
		mp = maxMp;
	}

	public final void gainHp(int amount) {
		hp = Math.min(hp + amount, maxHp);
	}

	public final void gainMp(int amount) {
		mp = Math.min(mp + amount, maxMp);
	}

	/** Drops record slot of the running effects, six ints each; the later ones move up. */
	public final void removeSlot(int slot) {
		// slot must be below inventory.length / 6: with 18 ints, removeSlot(1) keeps ints 0–5 and
		// 12–17.
		int[] rest = new int[inventory.length - 6];
		System.arraycopy(inventory, 0, rest, 0, slot * 6);
		System.arraycopy(inventory, slot * 6 + 6, rest, slot * 6, rest.length - slot * 6);
		inventory = rest;
	}

	private void place(int x, int y) {
		// depth follows y for the draw order.
		posX = offsetX = x;
		posY = offsetY = depth = anchorY = y;
	}

	public void update() {
		// Actors with all of 4, 8 and 16 set skip even their animation.
		if (hasFlag(28)) {
			return;
		}
		if (this == Player2) {
			// '0' toggles the automatic attack.
			if (KeyInput.isKeyPressed(1 << 10)) {
				autoAttack = !autoAttack;
			}
			// While a swing lasts the player neither walks nor looks for a target.
			if (attackTimer > 0) {
				attackTimer--;
			} else {
				walk();
				Sprite facing = null, near = null;
				for (int i = 0; i < ItemTable.spriteTotal; i++) {
					Sprite other = ItemTable.actors[i];
					// kind > KIND_PLAYER leaves out the player and the effects (-1).
					if (other.kind > KIND_PLAYER && other.slotIndex > -1 && !other.hasFlag(28)) {
						if (faces(other)) {
							facing = other;
							// The first actor in front wins; near is the last enemy within 40 on
							// both axes.
							break;
						}
						if (other.kind == KIND_ENEMY && Math.abs(other.posX - posX) < 40 && Math.abs(other.posY - posY) < 40) {
							near = other;
						}
					}
				}
				if (autoAttack && facing == null && near != null) {
					// Turns to the enemy in reach.
					int dx = near.posX - posX, dy = near.posY - posY;
					// Turns along the longer axis: 2 left, 3 right, 1 up, 0 down.
					state = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
					facing = near;
				}
				// Anyone but an enemy in front reacts only to a fresh press of fire, not to
				// holding it.
				if (facing != null && facing.kind != KIND_ENEMY) {
					if (KeyInput.isKeyPressed(16)) {
						facing.meet();
					}
				} else if (KeyInput.isKeyHeld(16) || autoAttack && facing != null) {
					// Fire attacks; held, it repeats with each swing.
					attackTimer = 6;
					// Each swing lasts 6 ticks, then fire may swing again.
					setAnimation(8 + state, true, false);
					if (facing != null) {
						facing.hurt(power);
					}
				}
			}
		} else if (kind == KIND_ENEMY) {
			fight();
		} else if (kind == KIND_EFFECT && ended) {
			setFlag(64, true);
		} else if (kind == KIND_EFFECT && mode == 0 && owner == Player2) {
			// A skill's effect hurts each enemy it touches, once.
			mode = 1;
			// Only the scene's entities are tested, never the effects.
			for (int i = 0; i < ItemTable.entityCount; i++) {
				Sprite other = ItemTable.actors[i];
				if (other.kind == KIND_ENEMY && !other.hasFlag(28) && Math.abs(other.posX - posX) < 48
						&& Math.abs(other.posY - posY) < 48) {
					// weapon is twice the player's power, less the enemy's defense in hurt.
					other.hurt(Player2.weapon);
				}
			}
		} else if (kind == KIND_PERSON && mode == 1 && ItemTable.dialogDone) {
			mode = 0;
			ItemTable.endDialog();
		} else if (kind == KIND_DOOR && mode == 1 && ItemTable.choiceDone) {
			// The choice box leaves its answer in optionChosen and menuCursor (row 1: yes).
			mode = ItemTable.optionChosen && ItemTable.menuCursor == 1 ? 2 : 0;
			if (mode == 2) {
				ItemTable.startFade(1);
			}
		} else if (kind == KIND_DOOR && mode == 2) {
			leave();
		}
		// Advances the animation after the actor's own step.
		super.update();
	}

	/** A blow of the given power against this actor's defense; an enemy at 0 dies and rewards the player. */
	private void hurt(int blow) {
		// A dead actor takes no more blows, so an enemy rewards the player only once.
		if (hp <= 0) {
			return;
		}
		// At least 1: a blow of 13 against defense 20 still takes 1.
		hp -= Math.max(1, blow - defense);
		// Only enemies die here; the player's 0 hp is handled in fight.
		if (hp > 0 || kind != KIND_ENEMY) {
			return;
		}
		hp = 0;
		setFlag(64, true);
		Player2.kills++;
		Player2.gold += params[4];
		Player2.exp += params[3];
		// A loop, so a large gain can raise several levels: 120 exp at 100 needed gives level 2
		// with 20 left.
		while (Player2.exp >= Player2.expNext) {
			Player2.exp -= Player2.expNext;
			Player2.setLevel(Player2.level + 1);
		}
	}

	/** An enemy near the player closes in and hits it now and then; at 0 hp the game is over. */
	private void fight() {
		int dx = Player2.posX - posX, dy = Player2.posY - posY;
		// Beyond 80 px, or with the player dead, the enemy stands.
		if (Math.abs(dx) > 80 || Math.abs(dy) > 80 || Player2.hp <= 0) {
			setAnimation(state, false, true);
			return;
		}
		state = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
		// It steps 2 px on each axis until within 24, and only onto cells whose tile value is
		// negative.
		if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
			setAnimation(4 + state, false, true);
			int x = posX + (dx < 0 ? -2 : dx > 0 ? 2 : 0), y = posY + (dy < 0 ? -2 : dy > 0 ? 2 : 0);
			if (ItemTable.tileValueAt(x, y, 2, ItemTable.obliqueView, false) < 0) {
				place(x, y);
			}
		} else if (--attackTimer <= 0) {
			attackTimer = 20;
			setAnimation(8 + state, true, false);
			Player2.hurt(power);
			// fight returns early while the player's hp is 0, so deaths counts each death once.
			if (Player2.hp <= 0) {
				Player2.hp = 0;
				Player2.deaths++;
				ItemTable.getInstance().gameOverPending = true;
			}
		}
	}

	/** Whether the other actor stands within reach in front of this one. */
	private boolean faces(Sprite other) {
		int dx = other.posX - posX, dy = other.posY - posY;
		// Reach is 40 px ahead and under 24 px to the side.
		switch (state % 4) {
			case 0: return dy > 0 && dy <= 40 && Math.abs(dx) < 24;
			case 1: return dy < 0 && dy >= -40 && Math.abs(dx) < 24;
			case 2: return dx < 0 && dx >= -40 && Math.abs(dy) < 24;
			default: return dx > 0 && dx <= 40 && Math.abs(dy) < 24;
		}
	}

	/** The player pressed fire facing this actor: it opens its screen. */
	private void meet() {
		ItemTable game = ItemTable.getInstance();
		switch (kind) {
			case KIND_PERSON:
				mode = 1;
				// params: portrait, then the name and text string indexes.
				ItemTable.openDialog(params[0], ItemTable.readString(params[1]), ItemTable.readString(params[2]));
				break;
			case KIND_MERCHANT:
				ObjectList goods = new ObjectList();
				for (int i = 0; i < params.length; i++) {
					goods.addById(params[i]);
				}
				game.openMerchantShop(goods);
				break;
			case KIND_MASTER:
				ItemTable.masterSkills = new UnitData[params.length];
				for (int i = 0; i < params.length; i++) {
					ItemTable.masterSkills[i] = new UnitData(params[i]);
				}
				game.changeState(36, 5, null);
				break;
			case KIND_GAMBLER:
				game.openSlotMachine();
				break;
			case KIND_SAVE:
				game.openSaveScreen(true);
				break;
			case KIND_DOOR:
				mode = 1;
				// The answer is read in update once choiceDone is set.
				game.showDialog("是否离开这里？", "是", "否", "");
				break;
		}
	}

	/** The door's yes, once the fade has covered the scene: the other chapter, keeping the player. */
	private void leave() {
		mode = 0;
		// startPlayer of the next scene reads these back, since playerHp is no longer -1.
		ItemTable.playerHp = Player2.hp;
		ItemTable.playerMp = Player2.mp;
		ItemTable.playerGold = Player2.gold;
		ItemTable.playerExp = Player2.exp;
		ItemTable.playerLevel = Player2.level;
		ItemTable.playerSteps = Player2.steps;
		ItemTable.playerKills = Player2.kills;
		ItemTable.playerDeaths = Player2.deaths;
		ItemTable.bonusAtk = Player2.bonusAtk;
		ItemTable.bonusDef = Player2.bonusDef;
		ItemTable.bonusSpd = Player2.bonusSpd;
		ItemTable.bonusLuck = Player2.bonusLuck;
		ItemTable.bonusGold = Player2.bonusGold;
		ItemTable.chapterId = params[0];
		// Reloads the scene in the new chapter.
		ItemTable.getInstance().changeState(10, 15, null);
	}

	/** Arrows or 2/4/6/8 walk; in the oblique view 1/3/7/9 walk diagonally too. */
	private void walk() {
		int dx = 0, dy = 0;
		boolean oblique = ItemTable.obliqueView;
		// Later checks win: right over left, down over up; diagonals move 4 across and 2 up or
		// down.
		if (KeyInput.isKeyHeld(1) || oblique && KeyInput.isKeyHeld(1 << 11 | 1 << 13)) dx = -4;
		if (KeyInput.isKeyHeld(2) || oblique && KeyInput.isKeyHeld(1 << 12 | 1 << 14)) dx = 4;
		if (KeyInput.isKeyHeld(4) || oblique && KeyInput.isKeyHeld(1 << 11 | 1 << 12)) dy = oblique && dx != 0 ? -2 : -4;
		if (KeyInput.isKeyHeld(8) || oblique && KeyInput.isKeyHeld(1 << 13 | 1 << 14)) dy = oblique && dx != 0 ? 2 : 4;
		if (dx == 0 && dy == 0) {
			setAnimation(state, false, true);
			return;
		}
		// On a diagonal the vertical facing wins.
		state = dy > 0 ? 0 : dy < 0 ? 1 : dx < 0 ? 2 : 3;
		setAnimation(4 + state, false, true);
		int x = posX + dx, y = posY + dy;
		// Off the layer or onto a tile value of 0 or more, the player turns but stays put.
		if (x < 0 || y < 0 || x >= ItemTable.layer0PixelW || y >= ItemTable.layer0PixelH
				|| ItemTable.tileValueAt(x, y, 2, oblique, false) >= 0) {
			return;
		}
		place(x, y);
		steps++;
	}

	public final void paint(ImageRenderer renderer, Graphics graphics) {
		// Drawn relative to the camera, in screen coordinates.
		draw(renderer, posX - ItemTable.camera.getX(), posY - ItemTable.camera.getY(), false, false);
	}
}
