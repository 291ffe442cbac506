package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ItemTable extends GameBase implements Runnable, PlayerListener {
	public Main game;

	public boolean paused2;

	public boolean exitRequested;

	public boolean dirty;

	public boolean exit2;

	public static Font font;
	public static final int cellUnit;
	public static final int asciiCharWidth;
	public static final int lineHeight;

	private int screenId;

	public boolean loading;

	public boolean initialized;

	public int menuIndex = 0;
	public int descScrollX;
	public int descScrollY;

	public String message;

	public static boolean attackFlag;
	public static boolean defenseFlag;
	public static boolean audioEnabled;
	public static boolean hintFlag;
	public static boolean exits;
	public static boolean flagQ;
	public static boolean flagR;
	public static boolean busy;
	public static boolean buyMode;
	public static boolean cheatMode;
	public static boolean flagV;
	public static boolean flagW;

	public Guard gameState;

	public static Actor[] actors;
	public static ObjectList2 goodsTable;
	public static int currentSound;
	public static int currentLoops;
	public static int stageId;

	public static int[] entityTypes;
	public static int[] entityFlags;
	public static short[] entityRects;
	public static int entityCount;
	public static short[] collisionIds;
	public static ObjectList itemList;

	/** 各层的tile编号 [层][行][列] */
	public static short[][][] layerTiles;

	/** 为true时精灵按两两重叠关系交换排序 */
	public static boolean overlapSort;

	/** 直角坐标系 */
	public static int layer0Rows;
	public static int layer0Cols;
	public static int cellWidth;
	public static int cellHeight;
	public static int layer0PixelW;
	public static int layer0PixelH;

	/** 斜坐标系 */
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2TileW;
	public static int layer2TileH;

	/** 图片缓存 */
	public static final Image[] imageCache;

	public static boolean hidden;

	// 资源索引缓存
	public static byte[] resourceIndex;
	public static int resourceCount;

	public static byte flashTimer;
	public static boolean showHintA;
	public static boolean showHintB;
	public static boolean showHintC;

	public static boolean dialogOpen2;
	public static String[] dialogLines2;
	public static boolean dialogDone2;
	public static boolean optionChosen;
	public static byte menuCursor;
	public static byte menuCount2;

	public String[] wrappedLines = null;
	public byte textIndex;
	public static int textY2;

	// 屏幕坐标转换为斜坐标系格子: (列 << 16) + 行
	public static int cellKey(int x, int y) {
		// Maps a point to a diagonal-grid cell as (col << 16) + row, after shifting by the layer 0
		// pixel size and half a layer 2 tile height. Example: shifted x=40, y=20, layer2TileW=32
		// gives w2=16, h2=20, col=(20+20)/16=2, row=(20-20)/16=0, key 0x20000. Division truncates
		// toward zero, and row is added rather than OR'd, so callers split the halves as signed
		// shorts.
		x += layer0PixelW;
		y += layer0PixelH + (layer2TileH >> 1);
		int w2 = layer2TileW >> 1;
		int h2 = x >> 1;
		return ((y + h2) / w2 << 16) + (y - h2) / w2;
	}

	public static int tileValueAt(int x, int y, int layer, boolean hex, boolean raw) {
		if (raw) {
			if (x >= 0 && y >= 0 && x < layer0Cols && y < layer0Rows) {
				// Stored tile numbers start at 1. A stored 0 returns -1, the same as out of range.
				return layerTiles[layer][y][x] - 1;
			}
			return -1;
		}

		int cell;
		if (layer == 2) {
			cell = pointToTileIndex(x, y);
			if (hex) {
				cell = pointToHexCell(x, y);
			}
			// A negative row from the OR sets every high bit, so col reads -1 and fails the bounds
			// check. Points between -cellWidth and 0 truncate to column 0.
			int col = (cell & -65536) >> 16;
			int row = cell & 65535;
			if (col >= 0 && row >= 0 && col < layer2Cols && row < layer2Rows) {
				return layerTiles[layer][row][col] - 1;
			}
			return -1;
		}

		cell = pointToTileIndex(x, y);
		int col = (cell & -65536) >> 16;
		int row = cell & 65535;
		if (col >= 0 && row >= 0 && col < layer0Cols && row < layer0Rows) {
			return layerTiles[layer][row][col] - 1;
		}
		return -1;
	}

	private static int pointToTileIndex(int x, int y) {
		return x / cellWidth << 16 | y / cellHeight;
	}

	// 菱形格子命中判定: 落在中心菱形内取偶数行, 否则取错开的奇数行
	private static int pointToHexCell(int x, int y) {
		int col = 0;
		int row = 0;
		int dx = x / layer2TileW * layer2TileW + layer2TileW / 2;
		int dy = y / layer2TileH * layer2TileH + layer2TileH / 2;
		int px = (x - dx) * layer2TileH / 2;
		int py = (y - dy) * layer2TileW / 2;
		if (Math.abs(px) + Math.abs(py) <= layer2TileW * layer2TileH / 4) {
			col = x / layer2TileW;
			row = y / layer2TileH * 2;
		} else {
			// Outside the centre diamond, the point belongs to the half-tile-shifted grid, which
			// uses odd rows.
			x -= layer2TileW / 2;
			y -= layer2TileH / 2;
			col = x / layer2TileW;
			row = y / layer2TileH * 2 + 1;
		}
		return col << 16 | row;
	}

	private static boolean hasSaveData() {
		try {
			// Opens without creating, so a missing store, like any other failure, reads as no
			// save.
			RecordStore recs = RecordStore.openRecordStore("XYtwo", false);
			if (recs.getNumRecords() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception exception) {
			return false;
		}
	}

	private void mergeSortSprites(Sprite[] arr, int length) {
		if (length <= 1) {
			return;
		}
		Sprite[] left = new Sprite[length >> 1];
		Sprite[] right = new Sprite[length - (length >> 1)];
		for (int i = 0; i < length >> 1; i++) {
			left[i] = arr[i];
		}
		for (int i = length >> 1; i < length; i++) {
			right[i - (length >> 1)] = arr[i];
		}
		mergeSortSprites(left, length >> 1);
		mergeSortSprites(right, length - (length >> 1));
		// In this mode the order comes only from the pairwise swaps on arr itself. A pair swaps
		// when their cell footprints overlap and one lies wholly past the other on either axis.
		if (overlapSort) {
			for (int i = 0; i < length; i++) {
				for (int j = i + 1; j < length; j++) {
					int pos1 = cellKey(arr[i].posX, arr[i].posY * arr[i].yScale);
					int top1 = (short) (pos1 & '\uffff');
					int left1 = (short) (pos1 >> 16 & '\uffff');
					int bottom1 = left1 + arr[i].bounds[2];
					int right1 = top1 + arr[i].bounds[3];
					int pos2 = cellKey(arr[j].posX, arr[j].posY * arr[j].yScale);
					int top2 = (short) (pos2 & '\uffff');
					int left2 = (short) (pos2 >> 16 & '\uffff');
					int bottom2 = left2 + arr[j].bounds[2];
					int right2 = top2 + arr[j].bounds[3];
					if (right1 > top2 && bottom1 > left2 && (top1 >= right2 || left1 >= bottom2)) {
						Sprite temp = arr[j];
						arr[j] = arr[i];
						arr[i] = temp;
					}
				}
			}
		} else {
			mergeSprites(arr, left, right, length >> 1, length - (length >> 1));
		}
	}

	private void mergeSprites(Sprite[] arr, Sprite[] left, Sprite[] right, int leftSize, int rightSize) {
		int i = 0, j = 0;
		for (int k = 0; k < leftSize + rightSize; k++) {
			// Ties take from the left, since isSmallerSprite uses <=, so equal depths keep their
			// input order.
			if (i < leftSize && j < rightSize && isSmallerSprite(left[i], right[j])) {
				arr[k] = left[i];
				i++;
			} else if (i < leftSize && j < rightSize && !isSmallerSprite(left[i], right[j])) {
				arr[k] = right[j];
				j++;
			} else {
				if (i >= leftSize) {
					arr[k] = right[j];
					j++;
				} else if (j >= rightSize) {
					arr[k] = left[i];
					i++;
				}
			}
		}
	}

	private static boolean isSmallerSprite(Sprite a, Sprite b) {
		if (a.posY * a.yScale <= b.posY * b.yScale) {
			return true;
		} else {
			return false;
		}
	}

	public static short readShort2(byte[] bytes, int offset) {
		// Big-endian signed 16-bit value.
		return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xFF));
	}

	public static byte readByte2(byte[] bytes, int offset) {
		return bytes[offset];
	}

	private static byte[] copyBytes(byte[] data, int srcOffset, byte[] buffer) {
		System.arraycopy(data, srcOffset, buffer, 0, buffer.length);
		return buffer;
	}

	public static Image getImage(int index) {
		Image img = imageCache[index];
		// A failed load is logged and returns null. The slot stays empty, so the next call
		// retries.
		if (img == null) {
			try {
				img = Image.createImage(ResourcePaths.PATHS[index]);
				imageCache[index] = img;
			} catch (IOException ex) {
				DebugLog.logError(ex, "!!! " + ResourcePaths.PATHS[index]);
			}
		}
		return img;
	}

	private static void loadImages(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			getImage(indices[i]);
		}
	}

	private static void releaseImages(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			imageCache[indices[i]] = null;
		}
	}

	private static void releaseImage(Image image) {
		if (image == null) {
			return;
		}

		for (int i = 0; i < imageCache.length; i++) {
			// Clears only the first slot holding this image.
			if (image.equals(imageCache[i])) {
				imageCache[i] = null;
				break;
			}
		}
	}

	private static void releaseImageAt(int index) {
		imageCache[index] = null;
	}

	public final void run() {
		// Exceptions are caught per frame so one bad frame does not end the loop. While hidden,
		// state and input are frozen but painting continues.
		while (!exitRequested) {
			try {
				Guard.update();
				if (!hidden) {
					updateState();
					handleInput3();
				}
				repaint();
				serviceRepaints();

				// 控制FPS
				sleep(50);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		stopSoundSlot(currentSound);
		game.quit();
	}

	private static void sleep(int durationMs) {
		// Busy-waits with yield for at least durationMs. With 50 ms, frames run at no more than
		// about 20 per second.
		long start = System.currentTimeMillis();
		do {
			Thread.yield();
		} while (System.currentTimeMillis() - start < durationMs);
	}

	public final void hideNotify() {
		if (!hidden) {
			hidden = true;
			stopSoundSlot(currentSound);
		}
		// Auto-pauses only on screen 10, and only when not already paused.
		if (screenId == 10 && !paused2) {
			pauseGame();
		}
	}

	public final void showNotify() {
		if (hidden) {
			hidden = false;
			// Sound resumes only if the game was not paused while hidden.
			if (!paused2)
				playSound(currentSound, currentLoops);
		}
	}

	private static DataInputStream openResource(String path) {
		// path.getClass() is String.class, so a relative path would resolve inside java/lang;
		// resource paths must start with "/".
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// 索引表每项6字节: 4字节结束偏移 + 2字节映射ID
	private static DataInputStream seekResource(String path, int id) throws Exception {
		DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
		resourceCount = is.readUnsignedShort(); // 资源数量
		resourceIndex = new byte[resourceCount * 6];
		is.readFully(resourceIndex, 0, resourceCount * 6);

		int startOffset = 0;
		short mappedId = (short) readUnsigned(resourceIndex, id * 6 + 4, 2); // 获取资源映射ID
		if (mappedId == -1) {
			if (id > 0)
				startOffset = readUnsigned(resourceIndex, (id - 1) * 6, 4);
			int resId = id - 1;
			while (startOffset == -1) {
				startOffset = readUnsigned(resourceIndex, resId * 6, 4);
				resId--;
			}
		} else {
			if (mappedId > 0)
				startOffset = readUnsigned(resourceIndex, (mappedId - 1) * 6, 4);
			int resId = mappedId - 1;
			while (startOffset == -1) {
				startOffset = readUnsigned(resourceIndex, resId * 6, 4);
				resId--;
			}
		}
		// Offsets count from just after the index table, which has already been read.
		// resourceIndex stays loaded for getResourceSize until closeResource clears it.
		is.skip(startOffset);
		return is;
	}

	private static void closeResource(DataInputStream is) throws IOException {
		is.close();
		resourceIndex = null;
		System.gc();
	}

	// 获取资源大小
	private static int getResourceSize(int id) {
		// Size is this entry's end minus the previous entry's end. Example: ends 120 and 300 make
		// entry 1 180 bytes long.
		int start = 0;
		if (id > 0)
			start = readUnsigned(resourceIndex, (id - 1) * 6, 4);
		return readUnsigned(resourceIndex, id * 6, 4) - start;
	}

	public static int readUnsigned(byte[] buffer, int offset, int byteCount) {
		int value = 0;
		for (int i = 0; i < byteCount; i++) {
			// Big-endian. With 4 bytes and the top bit set the result is negative, so 0xFFFFFFFF
			// reads as -1, the empty-entry marker.
			value = (value <<= 8) | (buffer[offset + i] & 0xFF); // 将字节转换为无符号值
		}
		return value;
	}

	private static int readNumber(DataInputStream stream, int type, boolean unsigned) throws IOException {
		// Type 1 is a byte, 0 a short, and anything else a signed int, for which unsigned is
		// ignored.
		if (type == 1) {
			if (unsigned) {
				return stream.readUnsignedByte();
			}
			return stream.readByte();
		}
		if (type == 0) {
			if (unsigned) {
				return stream.readUnsignedShort();
			}
			return stream.readShort();
		}
		return stream.readInt();
	}

	private static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		// Assumes a 240×320 screen.
		g.fillRect(0, 0, 240, 320);
	}

	private static void drawButtonIcon1(ImageRenderer renderer) {
		renderer.drawRegionAt(1, getImage(36), 0, 302, 0, 20, 18, 18);
	}

	private static void drawButtonIcon2(ImageRenderer renderer) {
		renderer.drawRegionAt(2, getImage(36), 222, 302, 0, 20, 18, 18);
	}

	private static void drawButtonIcon3(ImageRenderer renderer) {
		renderer.drawRegionAt(3, getImage(36), 0, 302, 0, 20, 18, 18);
	}

	private static void drawButtonIcon4(ImageRenderer renderer) {
		renderer.drawRegionAt(4, getImage(36), 222, 302, 0, 20, 18, 18);
	}

	private static void drawButtonIcon5(ImageRenderer renderer) {
		renderer.drawRegionAt(5, getImage(36), 120, 160, 0, 3, 18, 18);
	}

	public final ImageRenderer getRenderer(Graphics graphics) {
		return TileDrawer.create(graphics);
	}

	private static void drawBackground2(ImageRenderer renderer, Graphics g) {
		// Shows a fixed four-character label for 40 calls after flashTimer is reset. The counter
		// stops at 40, so the byte never overflows.
		if (flashTimer < 40 && (showHintB || showHintA || showHintC)) {
			short[] chars = { 72, 105, 81, 78 };
			g.setColor(65280);
			for (int i = 0; i < chars.length; i++)
				g.drawChar((char) chars[i], 120 + asciiCharWidth * i, 160, 17);
			flashTimer = (byte) (flashTimer + 1);
		}
	}

	public final void showDialog(String secText, String opt1, String opt2, String opt3) {
		dialogDone2 = false;
		dialogOpen2 = true;
		// Only an empty opt3 sets the count to 3, so the title becomes row 0. Otherwise menuCount2
		// keeps its earlier value, which must be at least 4 for the else branch.
		if (opt3 == null || opt3.equals("")) {
			menuCount2 = 3;
		}
		dialogLines2 = new String[menuCount2];
		if (menuCount2 == 3) {
			dialogLines2[0] = secText;
			dialogLines2[1] = opt1;
			dialogLines2[2] = opt2;
		} else {
			dialogLines2[0] = secText;
			dialogLines2[1] = opt1;
			dialogLines2[2] = opt2;
			dialogLines2[3] = opt3;
		}
		runModule(38, 5, null);
	}

	private static void resetDialog() {
		menuCursor = 0;
		optionChosen = false;
		getImage(4);
		getImage(33);
	}

	private void drawDialog2(ImageRenderer arg0, Graphics arg1) {
		if (dialogOpen2) {
			fillScreen(arg1, 0);
			arg0.drawImage(getImage(33), 0, 0, 0, 0);
			arg0.drawImage(getImage(4), 0, 0, 0, 0);
			int h = (cellUnit * 6);
			int fontHeight = (lineHeight + 4);
			int x_offset = 120 - (short) (ImageRenderer.anchorOffset(17, 0, h, lineHeight + 4) >> 16);
			for (int i = 0; i < menuCount2; i++) {
				drawPanel(arg1, x_offset, 54 + (fontHeight + 4) * i + 20, h, fontHeight);
				arg1.setColor(10143435);
				arg1.drawString(dialogLines2[i], 120, 56 + (fontHeight + 4) * i + 20, 17);
				if (menuCursor == i) {
					drawFrame(arg1, x_offset, 54 + (fontHeight + 4) * i + 20, h, fontHeight);
				}
			}
			drawButtonIcon1(arg0);
			drawButtonIcon4(arg0);
		}
	}

	private static void handleMenuInput2() {
		if (GameBase.isKeyDown(4)) {
			menuCursor = (byte) (menuCursor - 1);
			if (menuCursor < 0) {
				menuCursor = 0;
			}
		} else if (GameBase.isKeyDown(8)) {
			menuCursor = (byte) (menuCursor + 1);
			// Clamps the cursor to 0..menuCount2-1. closeDialog2 leaves menuCursor unchanged, so
			// it tells the caller which row was confirmed.
			if (menuCursor + 1 > menuCount2) {
				menuCursor = (byte) (menuCount2 - 1);
			}
		} else if (GameBase.isKeyDown(64)) {
			closeDialog2();
		} else if (GameBase.isKeyDown(48)) {
			switch (menuCursor) {
				case 0 :
					optionChosen = true;
					closeDialog2();
					break;
				case 1 :
					optionChosen = true;
					closeDialog2();
					break;
				case 2 :
					optionChosen = true;
					closeDialog2();
					break;
				case 3 :
					optionChosen = true;
					closeDialog2();
					break;
			}
		}
	}

	public static void closeDialog2() {
		dialogDone2 = true;
		dialogOpen2 = false;
		dialogLines2 = null;
		releaseImageAt(4);
		releaseImageAt(33);
		// Clears keys so the closing press does not carry into module 10. This frees images 4 and
		// 33, which resetDialog preloads.
		GameBase.clearKeys();
		getInstance().runModule(10, 0, null);
	}

	private void pickRandomText() {
		textIndex = (byte) RandomUtil.nextInt(0, textLines.length - 1);

		wrappedLines = TextWrapper.wrap(textLines[textIndex], font, 240, '^');
	}

	private void clearText() {
		textIndex = 0;
		wrappedLines = null;
		System.gc();
	}

	private void drawText(ImageRenderer renderer, Graphics g) {
		for (int i = 0; i < wrappedLines.length; i++) {
			// Draws the dark shadow one pixel down and right first, so the white text lands on
			// top.
			g.setColor(3355443);
			g.drawString(wrappedLines[i], 121, textY2 + lineHeight * i + 1, 17);
			g.setColor(16777215);
			g.drawString(wrappedLines[i], 120, textY2 + lineHeight * i, 17);
		}
	}

	public final void handleEvent(Guard disp) {
		if (disp.result == 4) {
			resumeGame();
			switch (gameState.type) {
				case 5 :
					getInstance().runModule(34, 15, null);
					exit2 = false;
					break;
				case 6 :
				case 7 :
					getInstance().runModule(4, 15, null);
					resetFade();
					break;
			}
		} else if (disp.result == 3 || disp.result == 6) {
			// Every saveGame call is bracketed by busy, and saveSettings runs for every result 3
			// or 6, including types 6 and 7, which do not save the game.
			resumeGame();
			switch (gameState.type) {
				case 1 :
					busy = true;
					saveGame();
					busy = false;
					break;
				case 2 :
					attackFlag = true;
					Sprite.Player2.money += 2000;
					busy = true;
					saveGame();
					busy = false;
					break;
				case 3 :
					// The first confirmation grants money and levels. Later, result 3 sets exits
					// and level 99, and result 6 raises to 99 only once exits is set.
					if (!hintFlag) {
						hintFlag = true;
						Sprite.Player2.money += 5000;
						Sprite.Player2.level += 5;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
					} else if (disp.result == 3) {
						exits = true;
						Sprite.Player2.level = 99;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
					} else if (disp.result == 6) {
						if (exits) {
							Sprite.Player2.level = 99;
							Sprite.Player2.setLevel(Sprite.Player2.level);
							Sprite.Player2.recalcStats();
							Sprite.Player2.refreshStats();
						}
					}
					busy = true;
					saveGame();
					busy = false;
					break;
				case 4 :
					if (disp.result == 3) {
						cheatMode = true;
						buyMode = true;
						flagW = true;
						flagV = true;
						hintFlag = true;
						exits = true;
						defenseFlag = true;
						Sprite.Player2.level = 99;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.money += 1000000;
						itemList.addById(121);
						itemList.addById(240);
						itemList.addById(364);
						itemList.addById(480);
						itemList.addById(556);
						itemList.addById(121);
						for (int i = 0; i < 10; i++) {
							itemList.addById(595);
							itemList.addById(596);
							itemList.addById(597);
						}
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
						busy = true;
						saveGame();
						busy = false;
					}
					break;
				case 5 :
					// The breaks inside these branches skip the trailing save. With flagV set,
					// flagW clear and result 6, the trailing save still runs with no change.
					if (!flagV && !flagW) {
						Sprite.Player2.money += 5000;
						flagV = true;
						exit2 = false;
						Sprite.Player2.setState(4, false);
						Sprite.Player2.setMode(0);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
						busy = true;
						saveGame();
						busy = false;
						break;
					} else if (flagV && !flagW) {
						if (disp.result == 3) {
							flagW = true;
							exit2 = false;
							Sprite.Player2.setState(4, false);
							Sprite.Player2.setMode(0);
							Sprite.Player2.recalcStats();
							Sprite.Player2.refreshStats();
							busy = true;
							saveGame();
							busy = false;
							break;
						}
					} else if (flagV && flagW) {
						flagV = true;
						flagW = true;
						exit2 = false;
						Sprite.Player2.setState(4, false);
						Sprite.Player2.setMode(0);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
					}
					busy = true;
					saveGame();
					busy = false;
					break;
				case 6 :
					flagQ = true;
					break;
				case 7 :
					flagR = true;
					break;
				case 8 :
					buyMode = true;
					Sprite.Player2.money += 3_000;
					busy = true;
					saveGame();
					busy = false;
					break;
				case 9 :
					if (!defenseFlag) {
						Sprite.Player2.money += 20000;
						defenseFlag = true;
						busy = true;
						saveGame();
						busy = false;
					} else if (defenseFlag) {
						if (disp.result == 3) {
							if (!audioEnabled) {
								defenseFlag = true;
								audioEnabled = true;
								Sprite.Player2.money += 1_000_000;
								busy = true;
								saveGame();
								busy = false;
							}
						}
						// The result 6 grant repeats on each confirmed call once audioEnabled is
						// set. The result 3 grant happens only once.
						if (audioEnabled) {
							if (disp.result == 6) {
								if (Guard.confirmed) {
									defenseFlag = true;
									audioEnabled = true;
									Sprite.Player2.money += 1_000_000;
									busy = true;
									saveGame();
									busy = false;
								}
							}
						}
					}
					break;
			}
			saveSettings();
		}
	}

}
