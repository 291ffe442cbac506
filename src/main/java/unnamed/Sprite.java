package unnamed;

import javax.microedition.lcdui.Graphics;

/** A scene actor: the player, the people of the scene and the effect sprites. */
public class Sprite extends AnimationSprite {
	public static final int EQUIP_KIND_DEFAULT = 0, EQUIP_KIND_BLADE = 1, EQUIP_KIND_STAR = 2;
	/** The weapon kind the hero carries (equipItem): picks its weapon layer. */
	public static int equipKind;
	public static Sprite player;

	public int index, slotIndex = -1, animId, kind, state, mode, flags;
	public int posX, posY, yScale = 1, anchorY, cameraX, cameraY, zOrder;
	public short[] bounds = new short[4];
	public Sprite owner;
	public int level, hp, maxHp, mp, maxMp, exp, expNext, gold, steps, kills, deaths;
	public short bonusAtk, bonusDef, bonusSpd, bonusLuck;
	public int bonusGold;
	public int power, defense, constitution, spirit, weapon, guard, critical;
	public int attackBonus, defenseBonus, magicBonus;
	/** Running skill effects, six ints each: [3] the skill's kind, [4] 1 while it lasts. */
	public int[] inventory = new int[0];

	public final void init(int i) {
		index = i;
		slotIndex = i;
	}

	public final Sprite init(int slot, int anim, int state) {
		index = slot;
		slotIndex = slot;
		animId = anim;
		this.state = state;
		frames = ItemTable.animations[anim];
		setAnimation(state, true, false);
		return this;
	}

	public final void activate() {
		flags = 0;
	}

	public final void prepare() {
		if (owner != null) {
			posX = owner.posX;
			posY = owner.posY;
		}
	}

	public final void spawn() {
	}

	public final boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public final void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	public final void setState(int state, boolean force) {
		this.state = state;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void recalcStats() {
		recalcStats(level + magicBonus);
	}

	public final void recalcStats(int level) {
	}

	public final void refreshStats() {
	}

	public final void gainHp(int amount) {
		hp = Math.min(hp + amount, maxHp);
	}

	public final void gainMp(int amount) {
		mp = Math.min(mp + amount, maxMp);
	}

	public final void removeSlot(int slot) {
	}

	public final void paint(ImageRenderer renderer, Graphics graphics) {
	}
}
