package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class ItemTable extends GameBase implements Runnable,
		PlayerListener {
	public Main midlet;
	public boolean paused2;
	public boolean exitRequested;
	public boolean running;
	public boolean started;
	/** 字体 */
	public static Font font;
	public static final int lineHeight;
	public static final int labelFontSize;
	public static final int digitFontId;
	public static int elapsed;

	public static String[] creditLines;
	public static int loadState;
	public static Card[] shopItems2;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int[] areaBounds = new int[4];

	/** 提示框文本 */
	public String message;
	public boolean messagePending;
	/** 是否显示提示框 */
	public boolean messageShowing;
	/** 提示框是否同时绘制按键图标 */
	public boolean messageModal;
	public int messageTimer;
	/** 提示框位置 */
	public int messageX;
	public int messageY;

	/** 菜单项列表 */
	public static final String[] menuItems;

	public static final int menuPadding;
	/** 菜单框尺寸与位置 */
	public static final int menuBoxWidth;
	public static final int menuBoxHeight;
	public static final int menuBoxX;
	public static final int menuBoxY;
	/** 菜单文字起点与行高 */
	public static final int menuTextX;
	public static final int menuTextY;
	public static final int menuItemHeight;
	/** 菜单当前选中项 */
	public static int menuIndex2;
	public static boolean menuActive;
	public static String[] menuLabels;

	/** 以下开关与 pageState 一起保存在 "XYtwosms" 记录中 */
	public static boolean attackFlag;
	public static boolean defenseFlag;
	public static boolean audioEnabled;
	public static boolean hintFlag;
	public static boolean menuOpen;
	public static boolean rewardClaimed;
	public static boolean bonusClaimed;
	public static boolean busy;
	public static boolean buyMode;
	public static boolean cheatEnabled;
	public static boolean characterUnlocked;
	public static boolean evolutionUnlocked;
	public static byte pageState;

	public static final int subMenuTop;
	/** 子菜单页签当前索引 */
	public static int listIndex;
	public static boolean backPending;
	public static final String[] mainMenuItems;
	/** 属性界面左、右两列数值的 X 坐标 */
	public static final int leftValueX;
	public static final int rightValueX;
	public static ItemList bag;
	public static ItemList currentList;
	/** 菜单用到的图片编号 */
	public final int[] menuOptions = { 33, 40, 42, 41, 43 };
	public static Item[] itemTemplates;
	public static int currentSound;
	public static int currentLoops;
	public static ItemList itemList;
	public static boolean cheatMode;

	private void drawTip(Renderer renderer, Graphics dx) {
		if (!messageShowing) {
			return;
		}
		// 2px padding on each side of the text.
		int w = font.stringWidth(message) + 4;
		int h = lineHeight + 4;
		dx.setColor(1118992);
		dx.fillRect(messageX, messageY, w, h);
		dx.setColor(16777215);
		dx.drawRect(messageX, messageY, w, h);
		dx.setColor(16777215);
		dx.drawString(message, messageX + 2, messageY + 2, 0);
		if (messageModal) {
			drawButtonIcon1(renderer);
			drawButtonIcon2(renderer);
		}
	}

	private static void activateMenu() {
		menuActive = true;
		menuIndex2 = 0;
	}

	private void loadMenuItems() {
		GameBase.consumeKeys();
		getImage(19);
		getImage(20);
		getImage(21);
		getImage(22);
		getImage(23);
		getImage(24);
		getImage(44);
		getImage(30);
		getImage(31);
		getImage(33);
		getImage(37);
		getImage(40);
		getImage(42);
		getImage(34);
		getImage(43);
		getImage(35);

		loadImages(menuOptions);
		setState(20, 4, null);
	}

	private void leaveMenu() {
		menuActive = false;
		releaseImageAt(19);
		releaseImageAt(20);
		releaseImageAt(21);
		releaseImageAt(22);
		releaseImageAt(23);
		releaseImageAt(24);
		releaseImageAt(44);
		releaseImageAt(45);
		releaseImageAt(33);
		releaseImageAt(34);
		releaseImageAt(42);
		releaseImageAt(40);
		setState(10, 0, null);
	}

	private void drawMenu2(Renderer renderer, Graphics dx) {
		drawScene(renderer, dx);
		dx.setColor(13027014);
		dx.fillRect(menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
		dx.setColor(0);
		dx.fillRect(menuBoxX + 1, menuBoxY + 1, menuBoxWidth - 2,
				menuBoxHeight - 2);
		for (int i = 0; i < menuItems.length; i++) {
			if (i == menuIndex2) {
				dx.setColor(14335377);
			} else {
				dx.setColor(9026249);
			}
			dx.drawString(menuItems[i], menuTextX, menuTextY + i
					* menuItemHeight, 0);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	private void handleMenuInput() {
		if (GameBase.isPressed(4)) {
			if (menuIndex2 > 0) {
				menuIndex2--;
			}
		} else if (GameBase.isPressed(8)) {
			// The menu cursor stops at both ends and does not wrap.
			if (menuIndex2 + 1 < menuItems.length) {
				menuIndex2++;

			}
		} else if (GameBase.isPressed(48)) {
			switch (menuIndex2) {
			case 0:
				openSubMenu();
				break;
			case 1:
				leaveMenu();
				break;
			case 2:
				setState(7, 4, new Integer[] { new Integer(20) });
				break;
			case 3:
				// leaveMenu runs before releaseResources and the switch to state 4.
				leaveMenu();
				releaseResources();
				setState(4, 15, null);
				break;
			case 4:
				exitRequested = true;
				break;
			}
		} else if (GameBase.isPressed(64)) {
			leaveMenu();
		}
	}

	private void pauseGame() {
		paused2 = true;

		// resumeGame replays currentSound with currentLoops, so these must stay in sync with
		// whatever is playing.
		stopCurrentSound();
		GameBase.consumeKeys();
	}

	private void resumeGame() {
		paused2 = false;
		playSound(currentSound, currentLoops);
		GameBase.consumeKeys();
	}

	private void drawPaused(Renderer renderer, Graphics dx) {
		fillScreen(dx, 0);
		dx.setColor(0);
		// Draws the text in black one pixel down-right, then white on top, to give it a shadow.
		dx.drawString("暂停中", 121, 161, 17);
		dx.setColor(16777215);
		dx.drawString("暂停中", 120, 160, 17);
		drawButtonIcon2(renderer);
	}

	private void handlePauseInput() {
		if (GameBase.isPressed(64)) {
			resumeGame();
		}
	}

	private static void saveSettings() {
		RecordWriter settings = null;
		try {
			settings = new RecordWriter("XYtwosms");
			settings.writeBoolean(attackFlag);
			settings.writeBoolean(defenseFlag);
			settings.writeBoolean(audioEnabled);
			settings.writeBoolean(hintFlag);
			// The write order is the record layout: eleven booleans, then pageState as one byte.
			// loadSettings reads in exactly this order, so adding, removing or reordering a field
			// here must be mirrored there.
			settings.writeBoolean(menuOpen);
			settings.writeBoolean(buyMode);
			settings.writeBoolean(characterUnlocked);
			settings.writeBoolean(evolutionUnlocked);
			settings.writeBoolean(cheatEnabled);
			settings.writeBoolean(rewardClaimed);
			settings.writeBoolean(bonusClaimed);
			settings.writeByte(pageState);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				settings.save();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	private static void loadSettings() {
		RecordReader settings = null;
		try {
			settings = new RecordReader("XYtwosms");
			attackFlag = settings.readBoolean();
			defenseFlag = settings.readBoolean();
			audioEnabled = settings.readBoolean();
			hintFlag = settings.readBoolean();
			menuOpen = settings.readBoolean();
			buyMode = settings.readBoolean();
			characterUnlocked = settings.readBoolean();
			evolutionUnlocked = settings.readBoolean();
			cheatEnabled = settings.readBoolean();
			rewardClaimed = settings.readBoolean();
			bonusClaimed = settings.readBoolean();
			pageState = settings.readByte();

		} catch (Exception ex) {
		} finally {
			try {
				settings.close();
			} catch (Exception ex2) {
			}
		}
	}

	private static void resetShopIndex() {
		listIndex = 0;
	}

	public final void openSubMenu() {
		setState(21, 4, null);
	}

	private void handleBackKey() {
		// backPending sends back to state 10 once and then clears itself. Otherwise back returns
		// to state 20.
		if (backPending) {
			backPending = false;
			setState(10, 2, null);
		} else {
			setState(20, 2, null);
		}
	}

	private void selectMenuItem(int index) {
		switch (index) {
		case 0: {
			openSubMenu();
			break;
		}
		case 1: {
			openSellScreen();
			break;
		}
		case 2: {
			openBuyScreen();
			break;
		}
		case 3: {
			openInventory();
			break;
		}
		case 4: {
			openEquipScreen();
			break;
		}
		}
	}

	private void drawStats(Renderer renderer, Graphics dx) {
		fillScreen(dx, 0);
		drawBackground(renderer, dx);
		renderer.drawImage(getImage(35), 14, 45, 0, 0);
		drawPanel(dx, 80, 45, 140, 18);

		renderer.drawText(getImage(44), "等级",
				"力防灵体躲闪暴击护武经验气血等级金", 82, 47, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.level + "",
				"0123456789/+-", 166, 48, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 80, 73, 140, 18);

		renderer.drawText(getImage(44), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 75,
				labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.hp + "/"
				+ Sprite.Player2.maxHp, "0123456789/+-", 166, 76, digitFontId,
				11, 17, 0, 0);

		drawPanel(dx, 80, 101, 140, 18);

		renderer.drawText(getImage(44), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 103,
				labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.mp + "/"
				+ Sprite.Player2.maxMp, "0123456789/+-", 166, 104, digitFontId,
				11, 17, 0, 0);

		drawPanel(dx, 80, 129, 140, 18);

		renderer.drawText(getImage(44), "经验",
				"力防灵体躲闪暴击护武经验气血等级金", 82, 131, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.exp + "/"
				+ Sprite.Player2.expNext, "0123456789/+-", 166, 132,
				digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 14, 160, 90, 18);

		renderer.drawText(getImage(44), "体",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 162, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.constitution,
				"0123456789/+-", leftValueX, 163, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 14, 188, 90, 18);

		renderer.drawText(getImage(44), "灵",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 190, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.spirit,
				"0123456789/+-", leftValueX, 191, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 14, 216, 90, 18);

		renderer.drawText(getImage(44), "防",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 218, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.defense,
				"0123456789/+-", leftValueX, 219, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 14, 244, 90, 18);

		renderer.drawText(getImage(44), "力",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 246, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.power,
				"0123456789/+-", leftValueX, 247, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 118, 160, 90, 18);

		renderer.drawText(getImage(44), "武",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 162, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.weapon,
				"0123456789/+-", rightValueX, 163, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 118, 188, 90, 18);

		renderer.drawText(getImage(44), "护",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 190, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.guard,
				"0123456789/+-", rightValueX, 191, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 118, 216, 90, 18);

		renderer.drawText(getImage(44), "暴击",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 218, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.critical,
				"0123456789/+-", rightValueX, 219, digitFontId, 11, 17, 0, 0);

		drawPanel(dx, 118, 244, 90, 18);

		renderer.drawText(getImage(44), "金",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 246, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.gold,
				"0123456789/+-", rightValueX, 247, digitFontId, 11, 17, 0, 0);

		drawButtonIcon4(renderer);
	}

	private void handleEquipInput() {
		if (GameBase.isPressed(1)) {
			// Page switching wraps: left from 0 goes to the last entry, right from the last goes
			// to 0.
			listIndex--;
			if (listIndex < 0) {
				listIndex = mainMenuItems.length - 1;
			}
			selectMenuItem(listIndex);
		} else if (GameBase.isPressed(2)) {
			listIndex++;
			if (listIndex > mainMenuItems.length - 1) {
				listIndex = 0;
			}
			selectMenuItem(listIndex);
		} else if (GameBase.isPressed(64)) {
			handleBackKey();
		}
	}

	private static void initEquipList() {
		bag.setCursorWindow(0, 5, 36);
	}

	private void openInventory() {
		setState(22, 4, null);
	}

	private void closeInventory() {
		if (backPending) {
			backPending = false;
			setState(10, 2, null);
		} else {
			setState(20, 0, null);
		}
	}

	private void drawItemGrid(Renderer renderer, Graphics dx) {
		if (GameEvent.isPending()) {
			return;
		}
		fillScreen(dx, 0);
		drawBackground(renderer, dx);
		Item[] itemArray = bag.items;
		int scrollOffset = bag.scrollOffset;
		int itemCount = bag.size;
		int cursor = bag.cursor;
		int pageSize = bag.visibleCount;
		for (int i = 0; i < pageSize; i++) {
			int index = scrollOffset + i;
			// The last page may be partly filled, so drawing stops at the item count.
			if (index >= itemCount) {
				break;
			}
			// 物品槽背景与图标
			int x = 15;
			int y = 40 + i * 40;
			// Vertically places text in the 29px row. With lineHeight 16 this is (29 - 16 + 3) / 4
			// = 4.
			int ty = y + (29 - lineHeight + 3) / 4;
			drawPanel(dx, x, y, 200, 29);
			renderer.drawRegionAt(index, getImage(9), x, y, 0, 0, 39, 29);
			// The highlight shows only while the bag is in selection mode and the cursor is on
			// this row. It is three nested rectangles, shrinking from 44x34 to 40x30.
			if (cursor == index && bag.dirty) {
				dx.setColor(9519827);
				dx.drawRect(12, y - 3, 44, 34);
				dx.setColor(15529460);
				dx.drawRect(13, y - 2, 42, 32);
				dx.setColor(5253798);
				dx.drawRect(14, y - 1, 40, 30);
			}
			// An itemId of -1 marks an empty slot, which is drawn as "无".
			if (itemArray[index].itemId > -1) {
				dx.setColor(10143435);
				dx.drawString(itemArray[index].name, 80 - 14, ty + 1, 0);
			} else {
				dx.setColor(10143435);
				dx.drawString("无", 80 - 14, ty + 1, 0);
			}
		}
		// The scrollbar appears only when items overflow a page. Its track is pageSize * 40 - 11
		// tall, so a page of 5 gives 189.
		if (itemCount > pageSize) {
			drawScrollBar(dx, 231, 40, 5, pageSize * 40 - 11, scrollOffset,
					pageSize, itemCount);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	/**
	 * bag.dirty selects between two modes. When true, keys move inside the bag, confirm acts on
	 * the cursor row and back leaves the mode. When false, left/right switch pages, confirm enters
	 * the mode and back closes the screen.
	 */
	private void handleItemInput() {
		if (bag.dirty) {
			if (bag.handleNavigation()) {
				return;
			} else if (GameBase.isPressed(48)) {
				switch (bag.cursor) {
				case 0: {
					openShop2();
					break;
				}
				case 1: {
					enterAttackSub();
					break;
				}
				case 2: {
					enterDefenseSub();
					break;
				}
				case 3: {
					enterGuardSub();
					break;
				}
				case 4: {
					openStatusScreen();
					break;
				}
				}
				// Consumes the confirm press so the screen just entered does not handle it again.
				GameBase.consumeKeys();
			} else if (GameBase.isPressed(64)) {
				bag.dirty = false;
				bag.cursor = 0;
			}
		} else if (GameBase.isPressed(1)) {

			listIndex--;
			if (listIndex < 0) {
				listIndex = mainMenuItems.length - 1;
			}
			selectMenuItem(listIndex);
		} else if (GameBase.isPressed(2)) {
			listIndex++;
			if (listIndex > mainMenuItems.length - 1) {
				listIndex = 0;
			}
			selectMenuItem(listIndex);
		} else if (GameBase.isPressed(48)) {
			bag.dirty = true;
			bag.cursor = 0;
			GameBase.consumeKeys();
		} else if (GameBase.isPressed(64)) {
			bag.dirty = false;
			bag.cursor = 0;
			closeInventory();
		}
	}

	/**
	 * Equips item into a bag slot. If the slot is occupied and the bag already holds this itemId
	 * in any slot, it refuses. Otherwise the old item's attack and defense bonuses are subtracted
	 * before the new one is placed, and stats are recalculated at the end.
	 */
	private static boolean equipItem(Item item, int slot) {
		Item equipped = bag.items[slot];
		if (equipped.itemId > -1) {
			if (bag.indexOfId(item.itemId) > -1) {
				getInstance().showMessage("已经装备", true, false);
				return false;
			}
			equipped.equipped = false;
			Sprite.Player2.power -= equipped.attackBonus;
			Sprite.Player2.defense -= equipped.defenseBonus;
		}
		item.equipped = true;
		bag.set(item, slot);

		// The first matching name fragment decides the equip kind. Names matching none fall back
		// to the default kind.
		if (item.name.indexOf("断魂秋星") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_STAR;
		} else if (item.name.indexOf("秋星刃") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_BLADE;
		} else if (item.name.indexOf("无影") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_BLADE;
		} else {
			Sprite.equipKind = Sprite.EQUIP_KIND_DEFAULT;
		}
		// The slot-1 image is swapped only outside cheat mode and only in chapter 95.
		if ((cheatMode == false) && (Sprite.Player2.chapter == 95)) {
			if (Sprite.equipKind == Sprite.EQUIP_KIND_DEFAULT) {
				Sprite.Player2.equipSlots[1] = getImage(48);
			} else if (Sprite.equipKind == Sprite.EQUIP_KIND_BLADE) {
				Sprite.Player2.equipSlots[1] = getImage(46);
			} else if (Sprite.equipKind == Sprite.EQUIP_KIND_STAR) {
				Sprite.Player2.equipSlots[1] = getImage(47);
			}
		}

		Sprite.Player2.recalcStats(Sprite.Player2.level);
		return true;
	}

	/**
	 * Usable items are equipped into the slot under the bag cursor. Type 0 items are consumed and
	 * removed from itemList. Any other type returns true with no effect.
	 */
	public static boolean pickUpItem(Item item) {
		if (item.isUsable()) {
			return equipItem(item, bag.cursor);
		}
		if (item.type == 0) {
			Sprite.Player2.gainHp(item.hpGain);
			Sprite.Player2.gainMp(item.mpGain);
			Sprite.Player2.attackBonus += item.attackBonus;
			Sprite.Player2.defenseBonus += item.expGain;
			Sprite.Player2.magicBonus += item.goldGain;
			// Recalculates stats from level plus the accumulated magicBonus, not from level alone.
			Sprite.Player2.recalcStats(Sprite.Player2.level
					+ Sprite.Player2.magicBonus);
			itemList.remove(item);
		}
		return true;
	}

	public static boolean purchaseItem(Card item2) {
		if (Sprite.Player2.level < item2.requiredLevel) {
			getInstance().showMessage("等级不足", false, true);
			return false;
		} else if (Sprite.Player2.mp < item2.mpCost) {
			getInstance().showMessage("气力不足", false, true);
			return false;
		} else if (cheatMode) {
			return false;
		}
		Sprite.Player2.mp -= item2.mpCost;
		// Heals a percentage of max HP. Multiplying before dividing keeps the integer result:
		// percent 20 with maxHp 350 gives 7000 / 100 = 70.
		Sprite.Player2.gainHp(item2.percent * Sprite.Player2.maxHp / 100);
		Sprite.Player2.gainMp(item2.amount);
		int i = -1;
		// 每个背包槽占 6 个整数
		for (int i0 = 0; i0 < Sprite.Player2.inventory.length / 6; i0++) {
			if ((Sprite.Player2.inventory[i0 * 6 + 3] == 1)
					&& (item2.kind == 1)) {
				i = i0;
				if (Sprite.Player2.inventory[i0 * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i0);
					break;
				}
			} else if ((Sprite.Player2.inventory[i0 * 6 + 3] == 6)
					&& (item2.kind == 6)) {
				i = i0;
				if (Sprite.Player2.inventory[i0 * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i0);
					break;
				}
			} else if (Sprite.Player2.inventory[i0 * 6 + 3] == item2.kind) {
				i = i0;
				if (Sprite.Player2.inventory[i0 * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i0);
					break;
				}
			}
		}
		// Kinds 1 and 6 spawn a single sprite from spriteId/spriteFrame. Every other case spawns
		// count copies of the effect sprite. All spawned sprites take the player's zOrder.
		if ((i > -1) && (Sprite.Player2.inventory[i * 6 + 3] == 1)) {
			Sprite sprite = createSprite(item2.spriteId, item2.spriteFrame);
			sprite.owner = Sprite.Player2;
			sprite.zOrder = sprite.owner.zOrder;

			sprite.prepare();
		} else if ((i > -1) && (Sprite.Player2.inventory[i * 6 + 3] == 6)) {
			Sprite sprite = createSprite(item2.spriteId, item2.spriteFrame);
			sprite.owner = Sprite.Player2;
			sprite.zOrder = sprite.owner.zOrder;

			sprite.prepare();
		} else if ((i > -1) && (Sprite.Player2.inventory[i * 6 + 3] == 9)) {
			for (int i0 = 0; i0 < item2.count; i0++) {
				Sprite sprite = createSprite(item2.effectId, item2.effectFrame);
				sprite.owner = Sprite.Player2;
				sprite.zOrder = sprite.owner.zOrder;

				sprite.prepare();
			}
		} else {
			for (int i0 = 0; i0 < item2.count; i0++) {
				Sprite sprite = createSprite(item2.effectId, item2.effectFrame);
				sprite.owner = Sprite.Player2;
				sprite.zOrder = sprite.owner.zOrder;

				sprite.prepare();
			}
		}

		return true;
	}

	private static boolean upgradeItem(Item item) {
		int upgradeId = item.upgradeId;
		if (upgradeId == -1) {
			getInstance().showMessage("无法升级", true, false);
			return false;
		}
		// Gold is checked and deducted before any swap, so a refusal leaves the bag and gold
		// unchanged.
		Item next = itemTemplates[upgradeId].copy();
		if (Sprite.Player2.gold < next.goldCost) {
			getInstance().showMessage("金钱不足", true, false);
			return false;
		} else {
			Sprite.Player2.gold -= next.goldCost;
		}
		// If the old item is equipped, its bag slot is replaced by the upgraded item and stats are
		// recalculated.
		if (item.equipped) {
			bag.set(next, bag.indexOfId(item.itemId));
			item.equipped = false;
			next.equipped = true;
			Sprite.Player2.recalcStats(Sprite.Player2.level);
		}
		itemList.remove(item);
		itemList.add(next);
		getInstance().showMessage("升级成功", true, false);
		return true;
	}

	private static void initSelection() {
		currentList = itemList.filterByGroup(1);
		currentList.setCursorWindow(0, 6, 36);
		elapsed = 240;

		getImage(45);
	}

	private void openShop2() {
		// Ignored while a game event is pending. drawItemGrid also skips drawing in that case.
		if (GameEvent.isPending()) {
			return;
		}
		setState(23, 4, null);
	}

	private void closeSelection() {
		currentList = null;
		setState(22, 0, null);
	}

}
