package unnamed;

import game.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class ItemTable extends KeyInput implements Runnable, PlayerListener {
	public Main game;
	public boolean paused, exiting, dirty, newGame, unlocked, needsRedraw;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int cellUnit, asciiCharWidth, lineHeight, labelFontSize, digitFontId, margin;
	private int screenId, prevState, nextState;
	private Object[] args;
	public static int elapsed;
	public int stage;
	public boolean drawn, loading, initialized;
	public int menuIndex = 0, progressStep = 1;
	public static int progressMax, progressX, progressY;
	public static final int[] splashIds;
	public int splashTimer;
	public static final int[] menuIds;
	public int scrollPos;
	public static String[] creditLines;
	public static int creditHeight, creditOffset;
	public static boolean running;
	public static boolean creditsActive;
	public static int creditTick;
	public static boolean creditEnded;
	public static Image creditImage;
	public static boolean overlayShown;
	public static int overlayX, overlayY, overlayTimer;
	public static boolean effectActive;
	public static int effectX, effectY, effectFrame, effectTimer;
	public static boolean needsReload;
	public ObjectList selectedList;
	public static int selectedIndex;
	private static boolean listLocked;
	public static UnitData[] units;
	public int statusX, statusY, statusWidth, statusHeight;
	public int[] statusValues = new int[4];
	public String statusText;
	public boolean tipPending, tipVisible, tipModal;
	public int tipX, tipY, tipTimer;
	public static final String[] menuItems;
	public static final int menuItemHeight;
	public static final int menuBoxWidth2;
	public static final int menuBoxHeight2;
	public static final int menuBoxX2;
	public static final int menuBoxY2;
	public static final int menuGuardId;
	public static final int menuKeyA2;
	public static final int menuKeyB2;
	public static int menuIndex2;
	public static boolean menuActive;
	public static String[] menuLabels;
	public static boolean smsPending, smsDone, goldPurchased, expPurchased, levelPurchased, giftPurchased,
		doubleExp, quadExp, maxLevel, purchaseShown, purchaseConfirm, purchaseFailed;
	public static byte pageState;
	public Guard smsScreen;
	public static final int listRows;
	public static final int listRowHeight;
	public static int purchaseIndex;
	public static boolean backPending;
	public static final String[] mainMenuItems;
	public static final int pageItems;
	public static final int menuCount;
	public static ObjectList bag;
	public static ObjectList currentList;
	public static int listIndex;
	public static int objCursor;
	public static boolean isBusy;
	public static int objScroll;
	public static ObjectList2 objectPool;
	public final int[] menuOptions = {33, 40, 42, 41, 43};
	public static int menuState2;
	public static int cursorCol;
	public static int cursorRow;
	public static boolean hasTarget;
	public static ItemInfo[] itemTemplates;
	public static UnitData[] magics;
	public static ObjectList2 goodsTable;
	public static short[] flags;
	public static Player[] players;
	public static boolean loaded;
	public static int currentSound;
	public static int currentLoops;
	public static long lastSoundTime;
	public static ObjectList2 pendingEvents;
	public static byte[] sceneData;
	public static int animFrame;
	public static byte[] collisionData;
	public static int entityCount;
	public static int battleCount;
	public static short[] levelNumbers;
	public static int[] entityTypes;
	public static int[] entityOffsets;
	public static short[] entityRects;
	public static int collisionCount;
	public static short[] collisionIds;
	public static short[] collisionSizes;
	public static short[][] collisionRects;
	public static byte[][][] collisionData2;
	public static int sceneDataEnd;
	public static int sceneIndex;
	public static int sceneCount;
	public static Actor playerActor;
	public static boolean hideHud;
	public static boolean inMenu;
	public static boolean pendingClose;
	public static Image[] animImages;
	public static AnimFrame[] animations;
	public static int animCount;
	public static int[] animDurations;
	public static Actor[] actors;
	public static Actor[] effects;
	public static int visibleCount;
	public static int spriteTotal;
	public static int spriteCapacity;
	public static int freeIndex;
	public static int spawnCount;
	public static boolean dialogOpen;
	public static String dialogSpeaker;
	public static String[] dialogLines;
	public static int dialogPage;
	public static int dialogLineCount;
	public static boolean dialogDone;
	public static final int boxHeight;
	public static final int boxY;
	public static final int portraitY;
	public static final int nameWidth;
	public static final int nameHeight;
	public static final int nameY;
	public static final byte[] portraitIds;
	public static Image portrait;
	public static boolean textOpen;
	public static String textLine;
	public static boolean textDone;
	public static final int textAreaWidth;
	public static final int textAreaHeight;
	public static final int textX;
	public static final int textY;
	public static boolean fadeActive;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeStep;
	public static MotionTracker camera;
	public static Actor levelData;
	public static boolean sceneReady;
	public static int mapId;
	public static short[][] tileMap;
	public static boolean[][][] visitedTiles;
	public static int mapWidth;
	public static int mapHeight;
	public static int cursorX;
	public static int cursorY;
	public static Image tileSheet;
	public static int viewX;
	public static int viewY;
	public static ObjectList itemList;
	public static int chapterId;
	public static int playerHp;
	public static int playerGold;
	public static int playerMp;
	public static int playerExp;
	public static int playerLevel;
	public static int playerSteps;
	public static int playerKills;
	public static int playerDeaths;
	public static short bonusAtk;
	public static short bonusDef;
	public static short bonusSpd;
	public static short bonusLuck;
	public static int bonusGold;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean useBuffer;
	public static short[][][] layerTiles;
	public static Image[] layerImages;
	public static byte[] tilesPerRow;
	public static boolean layersLoaded;
	public static boolean cheatMode;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileWidth;
	public static byte[] tileHeight;
	public static byte[] layerFlag;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static ImageRenderer bufferPainter;
	public static int bufferWidth, bufferHeight, layer0Rows, layer0Cols, cellWidth, cellHeight, layer0PixelW, layer0PixelH,
		bufferTilesY, bufferTilesX, drawLeft, drawRight, drawTop, drawBottom, layer2Rows, layer2Cols, layer2TileW,
		layer2TileH, layer2PixelW, layer2PixelH;
	public static boolean finished;
	public static int idleCount;
	public static final Image[] images;
	public static boolean hidden;
	public static byte[] resourceIndex;
	public static int resourceCount;
	public static byte flashTimer;
	public static boolean showHintA, showHintB, showHintC;
	public static final int[] tileCosts;
	public static boolean dialogOpen2;
	public static String[] dialogLines2;
	public static boolean dialogDone2;
	public static boolean optionChosen;
	public static boolean ready;
	public static byte menuCursor;
	public static byte menuCount2;
	public String[] tips = {"战斗时按住确认键或5键为连续普通攻击。",
		"战斗时0键开启/关闭自动攻击功能。^",
		"村落中可以使用1379键移动。^",
		"按下#键可以快捷栏翻页。^",
		"按下*键可以快速查看人物状态。",
		"在修真道士处升级技能，会大幅增加技能威力和气的消耗。",
		"大部分武器和装备都可在商人处升级，有时升级会比买新的更超值。",
		"游戏中隐藏着一些小秘密，您能否发现？^",
		"免费游戏门户站wap.gameportal.example奉献",
		"如果有了钱，去赌博吧，也许能获得极品装备。^",
		"等级越高，赌博越有可能获得好东西。^",
		"玉虚门中的轩辕图阵之威，曾令天下苍生为之惊恐。"};
	public String[] shownTips = null;
	public byte tipIndex;
	public static int tipDelay;

	static {
		Font.getDefaultFont();
		font = smallFont;
		cellUnit = font.charWidth('中');
		asciiCharWidth = font.charWidth('A');
		// Adds 2 pixels of spacing when the font's height equals the width of a CJK glyph, so
		// lines do not touch.
		lineHeight = cellUnit == font.getHeight() ? cellUnit + 2 : font.getHeight();
		// 255 divided by the 17 label characters gives 15.
		labelFontSize = 255 / "力防灵体躲闪暴击护武经验气血等级金".length();
		// 91 divided by the 13 digit and sign characters gives 7. pageItems and menuCount below
		// are derived from it: 18 + 35 = 53 and 136 + 35 = 171.
		digitFontId = 91 / "0123456789/+-".length();
		// 135 divided by 9 characters gives 15.
		margin = 135 / "合计价格金钱持有数".length();
		progressMax = 250;
		progressX = 48;
		progressY = 302;
		splashIds = new int[]{29, 39, 7};
		menuIds = new int[]{36, 5, 6};
		running = true;
		needsReload = true;
		menuItems = new String[]{"角色信息", "继续游戏", "游戏设置", "回主菜单", "退出游戏"};
		// A count of items (5), not a height in pixels.
		menuItemHeight = menuItems.length;
		menuBoxWidth2 = cellUnit * 5 + 2;
		menuBoxHeight2 = lineHeight * menuItemHeight + 2;
		// Centres the box on the 240x320 screen: half the space left over on each side.
		menuBoxX2 = (240 - menuBoxWidth2) >> 1;
		menuBoxY2 = (320 - menuBoxHeight2) >> 1;
		menuGuardId = (240 - cellUnit * 4) >> 1;
		menuKeyA2 = (320 - lineHeight * menuItemHeight) >> 1;
		menuKeyB2 = lineHeight;
		menuLabels = new String[]{"购买银两", "四倍经验", "提升等级", "大礼包"};
		String[] purchaseNames = {"获得金山", "四倍经验", "升至99级", "大礼包"};
		pageState = 0;
		listRows = cellUnit * 5 + 2;
		listRowHeight = lineHeight * menuLabels.length + 2;
		backPending = false;
		mainMenuItems = new String[]{"角色", "技能", "物品", "装备", "快捷"};
		pageItems = 18 + 5 * digitFontId;
		menuCount = 136 + 5 * digitFontId;
		bag = new ObjectList(5);
		objectPool = new ObjectList2(8);
		goodsTable = new ObjectList2();
		flags = new short[200];
		currentSound = 0;
		currentLoops = -1;
		pendingEvents = new ObjectList2();
		spriteCapacity = 240;
		dialogDone = true;
		boxHeight = lineHeight * 2 + 4;
		boxY = 320 - boxHeight;
		portraitY = boxY - 30;
		nameWidth = cellUnit * 6 + 4;
		nameHeight = lineHeight + 4;
		// Works out to boxY - nameHeight, so the name tag sits directly on top of the dialog box.
		nameY = portraitY + 30 - nameHeight;
		// Index 0 holds -1.
		portraitIds = new byte[]{-1, 10, 11, 12, 13, 14, 15, 16};
		textDone = true;
		textAreaWidth = cellUnit * 6 + 4;
		textAreaHeight = lineHeight + 4;
		textX = (240 - textAreaWidth) >> 1;
		textY = (320 - textAreaHeight) >> 1;
		fadeDone = true;
		fadeMode = -1;
		itemList = new ObjectList();
		chapterId = 0;
		playerHp = -1;
		playerGold = -1;
		playerMp = -1;
		useBuffer = true;
		finished = true;
		// One slot per ImageCatalog entry, so every catalog index has a place in this array.
		images = new Image[ImageCatalog.entries.length];
		tileCosts = new int[]{4, 4, 8, 8, 1, 2, 1, 2};
		int[] dirFlags = {4096, 16384, 8192, 32768, 4096, 16384, 8192, 32768};
		int[] dirFlagsAlt = {4096, 16384, 4096, 16384, 4096, 16384, 4096, 16384};
		dialogDone2 = true;
		optionChosen = false;
		ready = true;
		menuCursor = 0;
		menuCount2 = 4;
		tipDelay = 130;
	}

	public static ItemTable getInstance() {
		return Main.canvas;
	}

	public ItemTable(Main game) {
		super(6, 7);
		smsScreen = new Guard(game, this, "sms", 240, 320);
		loadSettings();
		this.game = game;
		setFullScreenMode(true);
		smsScreen.setFullScreenMode(true);
		KeyInput.setSuspended(false);
		resetFlags();
		loadGoods();
		loadMagic();
		// Started before the first changeState, so the run loop exists before the splash is
		// prepared.
		new Thread(this).start();
		// Starts on the splash (state 1) with flag 4 only. There is no loading bar, and no
		// previous screen is released.
		changeState(1, 4, null);
	}

	// flags: 1 = show loading bar, 2 = release previous screen, 4 = prepare next screen,
	// 8 = stop sound, 16 = resume sound once loaded
	public final void changeState(int nextState, int flags, Object[] args) {
		KeyInput.clearKeys();
		stage = flags;
		if ((flags & 8) != 0) {
			stopCurrentSound();
		}
		elapsed = 0;
		this.nextState = nextState;
		prevState = screenId;
		// Bit 1 decides whether the loading bar is drawn and whether the progress thread runs at
		// all.
		initialized = (flags & 1) != 0;
		this.args = args;
		// Must come before the release and prepare steps. It sets loading and clears drawn, which
		// keeps the old screen from being updated or switched to while resources change.
		beginTransition();
		// Bit 2 releases the screen being left (prevState), not the one being entered.
		if ((flags & 2) != 0) {
			enterState(prevState);
		}
		if ((flags & 4) != 0) {
			startState();
		}
		// Without a loading bar nothing advances menuIndex, so it is set full here.
		// finishTransition can then switch on the next tick.
		if (!initialized) {
			menuIndex = progressMax;
		}
		// Set last, after the previous screen has been released and the next one prepared. The
		// loader thread and finishTransition both wait on it.
		drawn = true;
	}

	private void startState() {
		try {
			switch (nextState) {
				case 1:
					startSplash();
					return;
				case 2:
					startMenu();
					return;
				case 3:
					startOptions();
					return;
				case 4:
					startReset();
					return;
				case 5:
					showAboutDialog();
					return;
				case 6:
					initCredits();
					return;
				case 7:
				case 29:
					return;
				case 10:
					startGame();
					return;
				case 20:
					activateMenu();
					return;
				case 21:
					resetShopIndex();
					return;
				case 22:
					initEquipList();
					return;
				case 23:
					initSelection();
					return;
				case 24:
					initAttackPage();
					return;
				case 25:
					initDefensePage();
					return;
				case 26:
					initGuardPage();
					return;
				case 27:
					initItemPage();
					return;
				case 28:
					resetListCursor();
					return;
				case 30:
					initShopList();
					return;
				case 31:
					initInventory();
					return;
				case 32:
					initShopStock();
					return;
				case 33:
					resetSaveState();
					return;
				case 34:
					openSettings();
					return;
				case 36:
					open();
					return;
				case 37:
					resetSlots();
					return;
				case 38:
					resetDialog();
					break;
				default:
					break;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void enterState(int screen) {
		switch (screen) {
			case 1:
				releaseSplash();
				break;
			case 2:
				loadMenu();
				break;
			case 3:
				loadOptions();
				break;
			case 4:
				loadReset();
				break;
			case 5:
				closeAndCollect();
				break;
			case 6:
				loadCredits();
				break;
			case 10:
				releaseResources();
				break;
			case 32:
				reset();
				break;
			case 34:
				openMenu();
				break;
			case 36:
				close2();
				break;
			case 37:
				clearSlots();
				break;
			case 38:
				closeDialog2();
				break;
			default:
				break;
		}
		// Runs after every release so freed images can be reclaimed before the next screen loads
		// its own.
		System.gc();
	}

	/**
	 * Only the first active layer in this order gets input each tick. Pause comes first, and
	 * loading swallows all keys. A modal tip, dialog, fade or credits each block the screen
	 * underneath.
	 */
	private void updateState() {
		KeyInput.pollKeys();
		if (paused) {
			handlePauseInput();
			return;
		} else if (loading) {
			return;
		} else if (tipVisible && tipModal) {
			handleMessageInput();
			return;
		} else if (dialogOpen) {
			updateDialog();
			return;
		} else if (fadeActive) {
			return;
		} else if (creditsActive) {
			checkCreditSkip();
			return;
		} else
			switch (screenId) {
				case 1:
					return;
				case 2:
					handleMenuInput3();
					return;
				case 3:
					handleSkipInput();
					return;
				case 4:
					updateMainMenu();
					return;
				case 5:
					checkCancel();
					return;
				case 6:
					updateCredits();
					return;
				case 7:
					updateOptions();
					return;
				case 10:
					handleInput();
					return;
				case 20:
					handleMenuInput();
					return;
				case 21:
					handleEquipInput();
					return;
				case 22:
					handleItemInput();
					return;
				case 23:
					handleAttackInput();
					return;
				case 24:
					handleDefenseInput();
					return;
				case 25:
					handleGuardInput();
					return;
				case 26:
					handleItemInput2();
					return;
				case 27:
					handleShopInput();
					return;
				case 28:
					handleObjectListInput();
					return;
				case 29:
					return;
				case 30:
					handleListInput();
					return;
				case 31:
					updateMenuInput();
					return;
				case 32:
					handleInput2();
					return;
				case 33:
					handleSaveInput();
					return;
				case 34:
					updateMenu();
					return;
				case 36:
					handleSkillInput();
					return;
				case 37:
					updateSlotMachine();
					return;
				case 38:
					handleMenuInput2();
					break;
				default:
					break;
			}
	}

	/**
	 * Per-tick logic, not key handling. It is skipped entirely while paused, and it drives the
	 * transition, fade or tip timers ahead of the current screen.
	 */
	private void handleInput3() {
		if (paused) {
			return;
		}
		if (loading) {
			finishTransition();
			return;
		} else if (fadeActive) {
			updateFade();
			return;
		} else if (tipVisible && tipModal) {
			updateMessageTimer();
			return;
		} else if (creditsActive) {
			scrollCredits();
			return;
		}
		switch (screenId) {
			case 1:
				updateSplash();
				break;
			case 5:
				checkDialogDone();
				break;
			case 6:
				handleCredits();
				break;
			case 10:
				// Actors move only when no fade, dialog or credits are running and the game is
				// running. The next check also skips them when another displayable, such as the
				// sms screen, is current.
				if (fadeDone && finished && dialogDone && needsReload && running && !creditsActive) {
					Display.getDisplay(game);
					if (!Guard.getCurrent().equals(this)) {
						return;
					}
					updateActors();
					break;
				}
				return;
			case 33:
				updateSaveTimer();
				break;
			default:
				break;
		}
		// A non-modal tip keeps timing down on top of the screen's own update. A modal tip already
		// returned above.
		if (tipVisible && !tipModal) {
			updateMessageTimer();
		}
	}

	public final void render(ImageRenderer renderer, Graphics graphics) {
		graphics.setFont(font);
		// The clip is reset every frame because drawTransition and the other drawing code narrow
		// it.
		graphics.setClip(0, 0, 240, 320);
		if (paused) {
			drawPaused(renderer, graphics);
			return;
		} else if (loading) {
			if (initialized) {
				drawTransition(renderer, graphics);
				drawText(renderer, graphics);
			}
			return;
		} else if (tipVisible && tipModal) {
			drawTip(renderer, graphics);
			return;
		}
		switch (screenId) {
			case 1:
				renderSplash(graphics);
				break;
			case 2:
				renderStartMenu(renderer, graphics);
				break;
			case 3:
				renderSkipScreen(renderer, graphics);
				break;
			case 4:
				drawMainMenu(renderer, graphics);
				break;
			case 5:
				drawMenuScreen(renderer, graphics);
				break;
			case 6:
				drawHelpScreen(renderer, graphics);
				break;
			case 7:
				drawMusicToggle(renderer, graphics);
				break;
			case 10:
				drawSceneLayers(renderer, graphics);
				break;
			case 20:
				drawMenu2(renderer, graphics);
				break;
			case 21:
				drawStats(renderer, graphics);
				break;
			case 22:
				drawItemGrid(renderer, graphics);
				break;
			case 23:
				drawAttackPage(renderer, graphics);
				break;
			case 24:
				drawDefensePage(renderer, graphics);
				break;
			case 25:
				drawDefenseDetail(renderer, graphics);
				break;
			case 26:
				drawBagPage(renderer, graphics);
				break;
			case 27:
				drawShopList(renderer, graphics);
				break;
			case 28:
				drawObjectList(renderer, graphics);
				break;
			case 30:
				drawListWithDescription(renderer, graphics);
				break;
			case 31:
				drawTabbedPage(renderer, graphics);
				break;
			case 32:
				drawMenu(renderer, graphics);
				break;
			case 33:
				drawSaveStatus(renderer, graphics);
				break;
			case 34:
				drawTitleImage(renderer, graphics);
				break;
			case 36:
				drawSkillPage(renderer, graphics);
				break;
			case 37:
				drawSlotMachine(renderer, graphics);
				break;
			case 38:
				drawDialog2(renderer, graphics);
				break;
			default:
				break;
		}
		// Screen 20 gets no overlays. On every other screen the fade, credits, non-modal tip,
		// dialog and top text are drawn over it, in that order.
		if (screenId != 20) {
			drawFade(graphics);
			if (creditsActive) {
				drawCredits(renderer, graphics);
			}
			if (tipVisible && !tipModal) {
				drawTip(renderer, graphics);
			}
			drawDialog(renderer, graphics);
			drawTopText(graphics);
		}
	}

	private void beginTransition() {
		if (Guard.isInterrupted()) return;
		drawn = false;
		loading = true;
		menuIndex = 0;
		progressStep = 1;
		pickRandomText();
		if (initialized) {
			getImage(26);
		}
		if (initialized) {
			// advances the loading bar while the next screen is prepared
			(new Thread() {
				public final void run() {
					// Runs until the bar reaches exactly progressMax. finishTransition also needs
					// that before it switches screens. While hidden is set the loop spins without
					// advancing.
					while (menuIndex != progressMax) {
						if (hidden) continue;
						menuIndex += progressStep;
						// Once preparation is done, the step grows by 4 per pass up to 8 so the
						// rest of the bar fills quickly. With no loading bar it jumps straight to
						// full.
						if (drawn) {
							if (initialized) {
								progressStep += 4;
								if (progressStep > 8) {
									progressStep = 8;
								}
							} else {
								menuIndex = progressMax;
							}
						}
						// The loader holds here once the bar passes 80%: with progressMax 250,
						// menuIndex*100/250 > 80 first holds at 203. It stays held until
						// changeState sets drawn, so the bar never fills before the next screen is
						// prepared.
						while (menuIndex * 100 / progressMax > 80 && !drawn) {
							Thread.yield();
						}
						// The step can overshoot, for example 248 + 8. The loop ends only on exact
						// equality with progressMax, so without this clamp it would never stop.
						if (menuIndex > progressMax) {
							menuIndex = progressMax;
						}
						try {
							if (initialized) {
								repaint();
								serviceRepaints();
								Thread.sleep(30L);
								System.gc();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			Thread.yield();
		}
	}

	private static void resetTransition() {
		releaseImageAt(26);
	}

	private void finishTransition() {
		// The screen switches only when both hold: the next screen has been prepared (drawn) and
		// the bar is full. Until then, loading keeps input and normal drawing blocked.
		if (drawn && menuIndex >= progressMax) {
			loading = false;
			screenId = nextState;
			menuIndex = progressMax;
			resetTransition();
			clearText();
			// Runs one update tick at once, so the new screen does not wait a frame for its first
			// update.
			handleInput3();
			// Flag 16 restarts whatever sound and loop count were last stored in currentSound and
			// currentLoops.
			if ((stage & 16) != 0) {
				playSound(currentSound, currentLoops);
			}
		}
	}

	private void drawTransition(ImageRenderer renderer, Graphics graphics) {
		if (Guard.isSuspended()) return;
		fillScreen(graphics, 0);
		renderer.drawRegionAt(1, getImage(26), progressX, progressY, 0, 0, 143, 9);
		// Clip width grows with progress. At menuIndex 125 of 250, 125*143/250 = 71 of the 143 bar
		// pixels are shown.
		graphics.setClip(progressX, progressY, menuIndex * 143 / progressMax, 9);
		graphics.drawImage(getImage(26), progressX, progressY, 0);
		// The full-screen clip is restored so the text drawn after the bar is not cut to the bar's
		// area.
		graphics.setClip(0, 0, 240, 320);
	}

	private void startSplash() {
		loadImages(splashIds);
		splashTimer = 0;
	}

	private static void releaseSplash() {
		releaseImages(splashIds);
	}

	private void updateSplash() {
		++splashTimer;
		if (splashTimer > 90) {
			// After 90 ticks, flags 2|4 release the splash images and prepare the start menu,
			// without a loading bar.
			changeState(2, 6, null);
		}
	}

	private void renderSplash(Graphics graphics) {
		if (Guard.isInterrupted()) return;
		fillScreen(graphics, 16777215);
		// Each splash image shows for 30 ticks. Anchor 3 centres it on the screen midpoint (120,
		// 160).
		if (splashTimer < 30) {
			graphics.drawImage(getImage(29), 120, 160, 3);
		} else if (splashTimer < 60) {
			graphics.drawImage(getImage(39), 120, 160, 3);
		} else {
			graphics.drawImage(getImage(7), 120, 160, 3);
		}

	}

	private static void startMenu() {
		getImage(36);
	}

	private static void loadMenu() {
		releaseImageAt(36);
	}

	private void renderStartMenu(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		drawButtonIcon5(renderer);
		drawButtonIcon3(renderer);
		drawButtonIcon4(renderer);
	}

	private void handleMenuInput3() {
		// Both keys lead to state 4 with the loading bar (flags 1|2|4). They differ only in the
		// value left in loaded.
		if (KeyInput.isPressed(48)) {
			loaded = true;
			changeState(4, 7, null);
		} else if (KeyInput.isPressed(64)) {
			loaded = false;
			changeState(4, 7, null);
		}
	}

	private static void startOptions() {
		getImage(36);
	}

	private static void loadOptions() {
		releaseImageAt(36);
	}

	private void renderSkipScreen(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		// Anchor 17 places the text's top edge horizontally centred on x = 120.
		graphics.drawString("跳过开场", 120, 160, 17);
		drawButtonIcon1(renderer);

	}

	private void handleSkipInput() {
		if (KeyInput.isPressed(48)) {
			changeState(4, 7, null);
		}

	}

	private void startReset() {
		visitedTiles = (boolean[][][]) null;
		playerMp = -1;
		playerHp = -1;
		playerGold = -1;
		chapterId = 0;
		visitedTiles = (boolean[][][]) null;
		resetFlags();
		scrollPos = 0;
		// Images loaded here are released again by loadReset when this screen is left.
		loadImages(menuIds);
		playSound(0, -1);
	}

	private static void loadReset() {
		releaseImages(menuIds);
	}
}
