package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Item list pages for groups 2, 3 and 4. Each page has a draw method, an input handler, and an
 * init that filters itemList into currentList.
 */
public final class ItemTable extends KeyInput implements Runnable, PlayerListener {

	public boolean needsRedraw;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int lineHeight;
	public static final int digitFontId;
	/**
	 * X position of the description ticker. Init and cursor moves set it to 240, and each frame
	 * that draws the cursor row lowers it by 3.
	 */
	public static int elapsed;
	public static final int menuAttackId;
	public static final int menuBoxY;
	public static final int menuGuardId;
	public static final int menuKeyA;
	public static final int menuKeyB;
	public static int menuIndex2;
	public static boolean menuActive;
	public static String[] menuLabels;
	public static boolean attackFlag;
	public static boolean defenseFlag;
	public static boolean audioEnabled;
	public static boolean hintFlag;
	public static boolean menuOpen;
	public static ObjectList currentList;
	public static ItemInfo[] itemTemplates;
	public static ObjectList itemList;

	/**
	 * When Guard.isBlocked() is true, the frame is left untouched, not even cleared.
	 */
	private void drawAttackPage(ImageRenderer r, Graphics g) {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		fillScreen(g, 0);
		drawBackground(r, g);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		// Rows are 40 px apart from y = 40. With 5 visible rows the last starts at y = 200. An
		// empty list breaks at once, so no row is highlighted and the ticker stays still.
		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].drawIcon(r, 18, y, 39);
			// Only the cursor row gets the highlight, the detail panel and the ticker.
			if (cursor != idx) { continue; }
			// Three nested 1 px rectangles of different colours frame the icon drawn at (18, y).
			g.setColor(0x9142D3);
			g.drawRect(15, y - 3, 44, 34);
			g.setColor(0xECF5F4);
			g.drawRect(16, y - 2, 42, 32);
			g.setColor(0x502AA6);
			g.drawRect(17, y - 1, 40, 30);

			drawPanel(g, 63, 40, 165, 136);
			// Equipped items show their name in a different colour.
			if (items[idx].equipped) { g.setColor(0x660000); } else { g.setColor(0x9AC6CB); }
			// Anchor 20 is TOP | LEFT in MIDP.
			g.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			// With the 17 characters of attrs this is 255 / 17 = 15.
			int glyph = 255 / attrs.length();
			r.drawText(checkImages(44), "力", attrs, 72, 64, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].cooldown)
			        .toString(), "0123456789/+-", 67 + 42, 64 + 3, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(44), "灵", attrs, 72, 88, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].critRate)
			        .toString(), "0123456789/+-", 67 + 42, 90, digitFontId, 11, 20, 0,
			        0);
			r.drawText(checkImages(44), "暴击", attrs, 72, 113, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].range)
			        .toString(), "0123456789/+-", 67 + 42, 115, digitFontId, 11, 20, 0,
			        0);
			r.drawText(checkImages(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitFontId, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.elapsed -= 3;
			g.setColor(0);
			drawPanelColored(g, 2, 278, 236, lineHeight + 4, 0);
			// Rounds itemId down to a multiple of 4, so ids 12 to 15 all read the template at
			// index 12. itemTemplates must be longer than that base.
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			// A bonus is listed only when it is above zero, and each one ends with a comma before
			// the template text. For example, hitRate 5 with no other bonus gives "体+5," followed
			// by the description.
			if (items[idx].hitRate > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].hitRate).append(",")
				        .toString());
			}
			if (items[idx].critRate > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].critRate).append(",")
				        .toString());
			}
			if (items[idx].cooldown > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].cooldown).append(",")
				        .toString());
			}
			if (items[idx].duration > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].duration).append(",")
				        .toString());
			}
			desc.append(ref.description);
			g.setColor(0x89BAC9);
			// An anchor of 0 is treated as TOP | LEFT in MIDP.
			g.drawString(desc.toString(), ItemTable.elapsed, 280, 0);
			if (ItemTable.elapsed + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.elapsed = 240;
			}
		}
		// The scroll bar is drawn only when the list has more entries than fit. With 5 visible
		// rows its height is 5 * 40 - 11 = 189.
		if (total > vis) {
			drawScrollBar(g, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(r);
		drawButtonIcon4(r);
	}

	private void handleAttackInput() {
		// A cursor move restarts the ticker so the new item's text enters from the right edge. It
		// returns before clearKeys, so navigation keys are left as they were.
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.elapsed = 240;
			return;
		}
		// Key 64 leaves the page. Key 48 confirms, and only when the list is non-empty and
		// isItemAvailable accepts the current item.
		if (KeyInput.isKeyHeld(64)) {
			closeSelection();
		} else {
			// With neither key held the method returns without clearing keys.
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			if (ItemTable.currentList.size > 0 && isItemAvailable(ItemTable.currentList.current())) {
				ItemTable.currentList.addById(ItemTable.currentList.current());
				closeSelection();
			}
		}
		// Reached after key 64, or after key 48 whether or not an item was taken.
		KeyInput.clearKeys();
	}

	private static void initAttackPage() {
		// Group 2 items. The ticker starts at the right edge, x = 240.
		ItemTable.currentList = ItemTable.itemList.filterByGroup(2);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.elapsed = 240;
	}

	private void enterAttackSub() {
		setState(24, 4, null);
	}

	private void returnToMain() {
		setState(22, 0, null);
	}

	private void drawDefensePage(ImageRenderer r, Graphics g) {
		fillScreen(g, 0);
		drawBackground(r, g);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].drawIcon(r, 18, y, 39);
			if (cursor != idx) { continue; }
			g.setColor(0x9142D3);
			g.drawRect(15, y - 3, 44, 34);
			g.setColor(0xECF5F4);
			g.drawRect(16, y - 2, 42, 32);
			g.setColor(0x502AA6);
			g.drawRect(17, y - 1, 40, 30);

			drawPanel(g, 63, 40, 165, 136);
			if (items[idx].equipped) { g.setColor(0x660000); } else { g.setColor(0x9AC6CB); }
			g.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			int glyph = 255 / attrs.length();
			r.drawText(checkImages(44), "防", attrs, 72, 64, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].duration), "0123456789/+-", 109,
			        64 + 3, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(44), "体", attrs, 72, 88, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].hitRate), "0123456789/+-", 109,
			        90, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(44), "灵", attrs, 72, 113, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].critRate), "0123456789/+-", 109,
			        115, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitFontId, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.elapsed -= 3;
			g.setColor(0);
			drawPanelColored(g, 2, 278, 236, lineHeight + 4, 0);
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			if (items[idx].hitRate > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].hitRate).append(",")
				        .toString());
			}
			if (items[idx].critRate > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].critRate).append(",")
				        .toString());
			}
			if (items[idx].cooldown > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].cooldown).append(",")
				        .toString());
			}
			if (items[idx].duration > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].duration).append(",")
				        .toString());
			}
			desc.append(ref.description);
			g.setColor(0x89BAC9);
			g.drawString(desc.toString(), ItemTable.elapsed, 280, 0);
			if (ItemTable.elapsed + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.elapsed = 240;
			}
		}
		if (total > vis) {
			drawScrollBar(g, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(r);
		drawButtonIcon4(r);
	}

	/**
	 * When Guard.isRestricted() is true, no input is handled this frame.
	 */
	private void handleDefenseInput() {
		Object xo = null;
		if (Guard.isRestricted()) { return; }
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.elapsed = 240;
			return;
		}
		if (KeyInput.isKeyHeld(64)) {
			returnToMain();
		} else {
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			// Here the state change is requested before addById runs, the reverse of the order in
			// handleAttackInput.
			if (ItemTable.currentList.size > 0 && isItemAvailable(ItemTable.currentList.current())) {
				returnToMain();
				ItemTable.currentList.addById(ItemTable.currentList.current());
			}
		}
		KeyInput.clearKeys();
	}

	private static void initDefensePage() {
		// Group 3 items. The ticker starts at x = 240.
		ItemTable.currentList = ItemTable.itemList.filterByGroup(3);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.elapsed = 240;
	}

	private void enterDefenseSub() {
		setState(25, 4, null);
	}

	/**
	 * Does nothing while Guard.isBlocked() is true, so the page stays open.
	 */
	private void returnToMainChecked() {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		setState(22, 0, null);
	}

	private void drawDefenseDetail(ImageRenderer r, Graphics g) {
		fillScreen(g, 0);
		drawBackground(r, g);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].drawIcon(r, 18, y, 39);
			if (cursor != idx) { continue; }
			g.setColor(0x9142D3);
			g.drawRect(15, y - 3, 44, 34);
			g.setColor(0xECF5F4);
			g.drawRect(16, y - 2, 42, 32);
			g.setColor(0x502AA6);
			g.drawRect(17, y - 1, 40, 30);

			drawPanel(g, 63, 40, 165, 136);
			if (items[idx].equipped) { g.setColor(0x660000); } else { g.setColor(0x9AC6CB); }
			g.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			int glyph = 255 / attrs.length();
			r.drawText(checkImages(44), "防", attrs, 72, 64, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].duration), "0123456789/+-", 109,
			        64 + 3, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(44), "体", attrs, 72, 88, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].hitRate), "0123456789/+-", 109,
			        90, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(44), "灵", attrs, 72, 113, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), String.valueOf(items[idx].critRate), "0123456789/+-", 109,
			        115, digitFontId, 11, 20, 0, 0);
			r.drawText(checkImages(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			r.drawText(checkImages(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitFontId, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.elapsed -= 3;
			g.setColor(0);
			drawPanelColored(g, 2, 278, 236, lineHeight + 4, 0);
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			if (items[idx].hitRate > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].hitRate).append(",")
				        .toString());
			}
			if (items[idx].critRate > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].critRate).append(",")
				        .toString());
			}
			if (items[idx].cooldown > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].cooldown).append(",")
				        .toString());
			}
			if (items[idx].duration > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].duration).append(",")
				        .toString());
			}
			desc.append(ref.description);
			g.setColor(0x89BAC9);
			g.drawString(desc.toString(), ItemTable.elapsed, 280, 0);
			if (ItemTable.elapsed + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.elapsed = 240;
			}
		}
		if (total > vis) {
			drawScrollBar(g, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(r);
		drawButtonIcon4(r);
	}

	/**
	 * Same flow as handleDefenseInput, but the exit goes through returnToMainChecked.
	 */
	private void handleGuardInput() {
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.elapsed = 240;
			return;
		}
		if (KeyInput.isKeyHeld(64)) {
			returnToMainChecked();
		} else {
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			if (ItemTable.currentList.size > 0 && isItemAvailable(ItemTable.currentList.current())) {
				returnToMainChecked();
				ItemTable.currentList.addById(ItemTable.currentList.current());
			}
		}
		KeyInput.clearKeys();
	}

	private static void initGuardPage() {
		// Group 4 items. The ticker starts at x = 240.
		ItemTable.currentList = ItemTable.itemList.filterByGroup(4);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.elapsed = 240;
	}

	private void enterGuardSub() {
		setState(26, 4, null);
	}

	/**
	 * Does nothing while Guard.isRestricted() is true.
	 */
	private void returnToMainGuarded() {
		Object xo = null;
		if (Guard.isRestricted()) { return; }
		setState(22, 0, null);
	}

}
