/*
 * Runs the whole game as one canvas. A background thread in run polls keys, advances logic and
 * repaints about every 50 ms, and each pass is routed by the numbered screen held in screenId.
 * Screens change through changeState, which raises the loading flag, can release the old screen's
 * images and prepare the next one; finishTransition makes the switch once preparation and the
 * progress bar are both done. Player progress lives in static fields that many pages share
 * (itemList, the five equipment slots, learnedSkills, the eight shortcutSlots, flags and visited
 * minimap tiles), and saveGame and loadGame write and read them in one fixed order. The scene
 * screen (state 10) builds sprites, collision data and tile layers from packed .bin resources
 * found through a 6-byte-per-entry index table, and draws the tiles through a wrap-around
 * off-screen buffer.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class ItemTable extends KeyInput implements Runnable, PlayerListener {
	/**
	 * Owning MIDlet. updateLogic asks its Display whether this canvas is current, and run calls
	 * its quit method once the loop ends.
	 */
	public Main game;
	/**
	 * Set by pauseGame and cleared by resumeGame. While it is set, processInput handles only the
	 * resume key, updateLogic does nothing and render shows the pause screen.
	 */
	public boolean gamePaused;
	/**
	 * Ends the run loop. It is set from the main menu's last entry or from the in-game menu's exit
	 * entry.
	 */
	public boolean exitRequested;
	/**
	 * Set from the main menu's continue entry when a save exists. resetGame calls loadGame when it
	 * is set and clears it at the end.
	 */
	public boolean continuedGame;
	/**
	 * Set by the main menu's new-game entry. resetGame wipes the progress fields and flags when it
	 * is set, then clears it.
	 */
	public boolean newGame;
	/**
	 * When set, endCredits returns to the main menu once and clears it. handleEvent also clears
	 * it.
	 */
	public boolean exit2;
	/**
	 * updateActors checks this first. When it is set, the game-over screen (state 34) is requested
	 * and the flag is cleared.
	 */
	public boolean gameOverPending;
	/**
	 * Small system font. The static block copies it into font, and the glyph-width and line-height
	 * constants below are measured with it.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	/**
	 * Pixel width of one CJK glyph. Menu, name and text boxes are sized as a count of these plus
	 * padding.
	 */
	public static final int cjkCharWidth;
	public static final int asciiCharWidth;
	public static final int lineHeight;
	public static final int labelFontSize;
	public static final int digitWidth;
	public static final int shopLabelWidth;
	/**
	 * Number of the screen being run. Only finishTransition writes it, so during a transition it
	 * still holds the old screen.
	 */
	private int screenId;
	/**
	 * The screenId captured at the start of each changeState. releaseState frees this screen, and
	 * returnToPrevState goes back to it.
	 */
	private int prevState;
	/**
	 * Target screen of the pending transition. startState prepares it and finishTransition copies
	 * it into screenId.
	 */
	private int nextState;
	/**
	 * Extra values passed to changeState. The music options screen reads args[0] as the screen
	 * number to return to.
	 */
	private Object[] args;
	/**
	 * Left x of the scrolling description line on the equipment and inventory lists. Each drawn
	 * frame moves it 3 px left, and it is reset to 240 once the text has passed the left edge.
	 */
	public static int descTextX;
	/**
	 * Flags of the latest changeState. finishTransition checks bit 16 to restart the current
	 * sound.
	 */
	public int transitionFlags;
	/**
	 * Set at the end of changeState, after the next screen has been prepared. Both the loader
	 * thread and finishTransition wait for it.
	 */
	public boolean nextScreenReady;
	/**
	 * True from beginTransition until finishTransition switches screens. While it is true, normal
	 * input and drawing are blocked and logic only tries to finish the transition.
	 */
	public boolean loading;
	/**
	 * Comes from flag 1. It decides whether a loader thread animates the progress bar, and whether
	 * the bar and the tip are drawn.
	 */
	public boolean loadingBarShown;
	/**
	 * Progress from 0 to progressMax. finishTransition needs it to be full before switching.
	 */
	public int loadProgress = 0;
	/**
	 * Amount added on each loader tick. It starts at 1 and climbs to 8 once the next screen is
	 * ready.
	 */
	public int progressStep = 1;
	/**
	 * progressMax is the full-bar value. progressX and progressY place the 143x9 bar image near
	 * the bottom of the 240x320 screen.
	 */
	public static int progressMax;
	public static int progressX;
	public static int progressY;
	/**
	 * Image indices for the splash screen. renderSplash shows them 30 ticks each, in this order.
	 */
	public static final int[] splashIds;
	public int splashTimer;
	/**
	 * Images loaded when the main menu is entered and released when it is left.
	 */
	public static final int[] menuIds;
	/**
	 * Main-menu selection, 0 to 5. updateMainMenu maps these to new game, continue, options, help,
	 * about and exit.
	 */
	public int mainMenuIndex;
	/**
	 * Wrapped lines of the text shown by showScrollText. drawCredits draws them lineHeight apart,
	 * starting at y creditOffset.
	 */
	public static String[] creditLines;
	/**
	 * Total height of the wrapped text. Scrolling stops once its bottom edge reaches y 224.
	 */
	public static int creditHeight;
	public static int creditOffset;
	/**
	 * Cleared while scroll text is shown and set again when it ends. updateLogic runs the scene
	 * actors only while it is set.
	 */
	public static boolean running;
	/**
	 * While set, processInput only checks the skip key, updateLogic scrolls the text and render
	 * overlays it.
	 */
	public static boolean creditsActive;
	/**
	 * Ticks counted after the text has reached its resting place; auto-close uses it.
	 */
	public static int creditScrollCount;
	public static boolean creditFillBackground;
	public static Image creditImage;
	public static boolean creditAutoClose;
	/**
	 * Cursor row and column on the 3x3 slot-machine grid, each kept within 0..2.
	 */
	public static int slotCursorRow;
	public static int slotCursorCol;
	/**
	 * 0 while the price panel is shown, 1 once it has been confirmed and the cursor is live.
	 */
	public static int slotStage;
	/**
	 * Set while the merchant or skill shop is up. drawMerchantShop draws nothing when it is clear.
	 */
	public static boolean shopOpen;
	/**
	 * Quantity chosen in the shop's quantity box. It stays between 1 and 99 when buying, and
	 * between 1 and the owned count when selling.
	 */
	public static int buyQuantity;
	/**
	 * Shop page: 0 is the option menu, 1 the buy list, 2 the sell list and 3 the upgrade list.
	 */
	public static int shopPage;
	/**
	 * Left x of the shop's scrolling description. It is reset to 120 whenever the selection
	 * changes.
	 */
	public static int scrollX;
	/**
	 * Ticks a quantity key has been held. Repeats start once it exceeds 10.
	 */
	public static int holdTicks;
	/**
	 * Cleared while a shop screen is open. updateLogic keeps the scene actors still until it is
	 * set again.
	 */
	public static boolean shopClosed;
	/**
	 * Stock handed to openMerchantShop; the buy page lists it.
	 */
	public ObjectList shopItems;
	/**
	 * Entry selected on shop page 0 (0 buy, 1 sell, 2 upgrade). It stays set inside the lists and
	 * chooses between buy and sell behaviour there.
	 */
	public static int shopOption;
	/**
	 * True while the quantity box is open over the buy or sell list.
	 */
	private static boolean quantityMode;
	/**
	 * Skills offered on the skill shop's buy page. closeSkillPage drops the reference.
	 */
	public static UnitData[] masterSkills;
	/**
	 * Selected row and first visible row of the skill shop's six-row lists.
	 */
	public int skillCursor;
	public int skillScroll;
	public int descScrollX;
	/**
	 * Skill-shop page: 0 is the option menu, 1 buy and 2 upgrade.
	 */
	public int page;
	/**
	 * Per-page cursors for the skill shop, cleared by initSkillPage. Page 0 keeps its choice
	 * between the two options here.
	 */
	public int[] cursorPos = new int[4];
	/**
	 * Text of the message box. messageShowing shows it, messageModal makes it block input and
	 * other logic, and messageTimed makes it close by itself after a few ticks.
	 */
	public String message;
	public boolean messageTimed;
	public boolean messageShowing;
	public boolean messageModal;
	/**
	 * Top-left corner of the message box. showMessage computes it so the box is centred.
	 */
	public int messageX;
	public int messageY;
	public int messageTimer;
	/**
	 * In-game menu entries. handleGameMenuInput maps indices 0 to 4 to the role page, resume,
	 * options, main menu and exit.
	 */
	public static final String[] menuItems;
	public static final int menuItemCount;
	public static final int menuBoxWidth;
	public static final int menuBoxHeight;
	public static final int menuBoxX;
	public static final int menuBoxY;
	public static final int menuTextX;
	public static final int menuTextY;
	public static final int menuLineHeight;
	public static int gameMenuCursor;
	/**
	 * Set while the in-game menu is up. handleInput ignores scene keys while it is set.
	 */
	public static boolean menuActive;
	public static String[] menuLabels;
	/**
	 * Persistent flags that saveSettings writes to the settings record store and loadSettings
	 * reads back in the same order. handleEvent sets several of them.
	 */
	public static boolean attackFlag;
	public static boolean defenseFlag;
	public static boolean audioEnabled;
	public static boolean hintFlag;
	public static boolean menuOpen;
	public static boolean rewardClaimed;
	public static boolean bonusClaimed;
	/**
	 * Raised around saveGame calls made during play. saveGame writes it into the save record and
	 * loadGame reads it back.
	 */
	public static boolean busy;
	public static boolean cheatEnabled;
	public static boolean flagV;
	public static boolean flagW;
	public static boolean buyMode;
	/**
	 * Byte written last in the settings record.
	 */
	public static byte pageState;
	/**
	 * Guard created in the constructor. handleEvent switches on its type once the Guard reports a
	 * result.
	 */
	public Guard gameState;
	public static final int labelBoxWidth;
	public static final int labelBoxHeight;
	/**
	 * Selected tab of the character pages (pageTabs). drawBackground highlights it and
	 * selectMenuItem opens the matching page.
	 */
	public static int listIndex;
	/**
	 * Set when the role page is opened straight from the scene with the shortcut key. Back then
	 * returns to the scene (state 10) instead of the in-game menu (state 20), and clears it.
	 */
	public static boolean backPending;
	public static final String[] pageTabs;
	public static final int leftValueX;
	public static final int rightValueX;
	/**
	 * The five equipment slots. A slot whose item has an itemId that is not above -1 is shown as
	 * empty. equipItem, useItem, upgradeItem and the shop keep the equipped flags of the held
	 * items in step with these slots.
	 */
	public static ObjectList equipment;
	/**
	 * List shown by the page in front: shop stock, a filtered view of the inventory, or the
	 * inventory itself. Page preparation steps set it, and several exits reset it to null.
	 */
	public static ObjectList currentList;
	/**
	 * Cursor, first visible row and description x for the pages that list learnedSkills (the skill
	 * list and the shortcut page's skill side).
	 */
	public static int objCursor;
	public static int objScroll;
	/**
	 * True while keys move inside the skill list rather than switching tabs.
	 */
	public static boolean skillListFocused;
	public static int objDescScroll;
	/**
	 * Eight shortcut entries, items or skills, in two rows of four; row r, column c is entry
	 * r*4+c. Assigning an entry clears any other slot that holds the same object.
	 */
	public static ObjectList2 shortcutSlots;
	/**
	 * Extra images that openGameMenu loads for the menu and its pages.
	 */
	public final int[] gameMenuIds = {33, 40, 42, 41, 43};
	public static int shortcutStage;
	/**
	 * Selected column (0..3) in the shortcut row. The scene HUD and the shortcut page both show
	 * row cursorRow.
	 */
	public static int cursorCol;
	public static int cursorRow;
	/**
	 * Chooses between the item list and the learned-skill list on the shortcut page's entry stage.
	 */
	public static boolean skillTabSelected;
	/**
	 * Item table read from /goods.bin; an item's itemId is its index. Lists round an id down to a
	 * multiple of four to find the template holding the shared description, and upgrade ids point
	 * into the same table.
	 */
	public static ItemInfo[] itemTemplates;
	/**
	 * Skill table read from /magic.bin, indexed by typeId.
	 */
	public static UnitData[] magics;
	/**
	 * Skills the player owns, stored as UnitData. They are saved as typeId plus grade.
	 */
	public static ObjectList2 learnedSkills;
	/**
	 * Event flags saved with the game. resetFlags sets entries 0 and 1 to 1 and the rest to 0.
	 */
	public static short[] flags;
	/**
	 * One MMAPI Player per /sd.bin entry, created on first use by loadMidi.
	 */
	public static Player[] players;
	/**
	 * Chosen on the start menu and toggled in options. playSound does nothing while it is false.
	 */
	public static boolean musicOn;
	/**
	 * Index and loop count of the last sound started. They are used to restart it after a pause,
	 * after the canvas is hidden, or after a transition with flag 16. A loop count of -1 makes an
	 * MMAPI player loop indefinitely.
	 */
	public static int currentSound;
	public static int currentLoops;
	/**
	 * Time of the last sound start or stop. playSound waits 100 ms when the next start would
	 * follow it too closely.
	 */
	public static long lastSoundTime;
	/**
	 * Queue of {index, loopCount} int pairs. playerUpdate starts the first one on the next player
	 * event.
	 */
	public static ObjectList2 pendingEvents;
	/**
	 * Raw bytes of the current chapter's /c.bin entry. parseScene and parseCollisions read it by
	 * offset.
	 */
	public static byte[] sceneData;
	public static int collisionDataLength;
	public static byte[] collisionData;
	/**
	 * Number of scene entities. They fill actor slots 0..entityCount-1 and keep those slots.
	 */
	public static int entityCount;
	public static int sceneAnimCount;
	public static short[] sceneAnimIds;
	/**
	 * For each entity: its type, its record offset in sceneData, and four rect shorts stored at
	 * i*4.
	 */
	public static int[] entityTypes;
	public static int[] entityOffsets;
	public static short[] entityRects;
	public static int collisionCount;
	public static short[] collisionIds;
	public static short[] collisionSizes;
	public static short[][] collisionRects;
	public static byte[][][] collisionRectBytes;
	/**
	 * Offset just past the entity records, where parseCollisions starts reading.
	 */
	public static int sceneDataEnd;
	public static int sceneIndex;
	public static int sceneCount;
	/**
	 * While set, updateActors points the camera at this sprite instead of cameraTarget.
	 */
	public static Sprite overrideSprite;
	/**
	 * While set, handleInput ignores the pause key.
	 */
	public static boolean pauseOverlay;
	public static boolean fadeReady;
	public static boolean skipCredits;
	/**
	 * Animation frame images, shared by file index across animations.
	 */
	public static Image[] animImages;
	/**
	 * Animation data from /a.bin, loaded lazily by loadAnim. animFlags keeps each animation's
	 * flags.
	 */
	public static FrameData[] animations;
	public static int animCount;
	public static int[] animFlags;
	/**
	 * Pool of spriteCapacity sprites. Slots 0..spriteTotal-1 are in use, entities first.
	 * createSprite hands out slots from the top through freeIndex, and updateActors swaps them
	 * down into the active range.
	 */
	public static Sprite[] actors;
	/**
	 * Active sprites that pass addIfVisible, in draw order once mergeSortSprites has run;
	 * visibleCount counts them.
	 */
	public static Sprite[] visibleSprites;
	public static int visibleCount;
	public static int spriteTotal;
	public static int spriteCapacity;
	/**
	 * Lowest pool slot handed out by createSprite since the last merge. It counts down from
	 * spriteCapacity.
	 */
	public static int freeIndex;
	/**
	 * Sprites created since updateActors last ran.
	 */
	public static int spawnCount;
	/**
	 * Dialog state: speaker, wrapped lines, the current two-line page and the line count.
	 * dialogDone becomes true when the last page is confirmed, but dialogOpen stays true until
	 * closeDialog or endDialog runs.
	 */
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
	/**
	 * Portrait number to image index. Entry 0 is -1, which means no portrait.
	 */
	public static final byte[] portraitIds;
	public static Image portrait;
	/**
	 * Single centred text line set by showText and cleared by hideText.
	 */
	public static boolean textOpen;
	public static String textLine;
	public static boolean textDone;
	public static final int textAreaWidth;
	public static final int textAreaHeight;
	public static final int textX;
	public static final int textY;
	/**
	 * Fade state. fadeActive is true while stepping and fadeDone once finished. fadeMode chooses
	 * the direction (odd modes count fadeStep up to 10, others count down to 0, and -1 draws
	 * nothing). fadeStep is the progress from 0 to 10.
	 */
	public static boolean fadeActive;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeStep;
	/**
	 * Camera that follows cameraTarget or overrideSprite. drawWorld reads its position and view
	 * size.
	 */
	public static MotionTracker camera;
	public static Sprite cameraTarget;
	/**
	 * Result of the most recent camera.step().
	 */
	public static boolean sceneReady;
	/**
	 * Minimap state. mapId is -1 when no map is loaded, tileMap holds the values of the loaded
	 * /sm_N.bin, and visitedTiles[map][y][x] records which tiles have been revealed, for up to 12
	 * maps.
	 */
	public static int mapId;
	public static short[][] tileMap;
	public static boolean[][][] visitedTiles;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Player cell on the minimap, and the top-left corner of its 3x3 visible window.
	 */
	public static int cursorX;
	public static int cursorY;
	public static Image tileSheet;
	public static int viewX;
	public static int viewY;
	/**
	 * The player's inventory. Equipment slots, shortcut slots and shop lists refer to ItemInfo
	 * objects held in it.
	 */
	public static ObjectList itemList;
	/**
	 * Chapter whose scene and layers resetGame loads. loadLayers also writes it.
	 */
	public static int chapterId;
	/**
	 * Values restored by loadGame. startMainMenu and a new game reset hp, mp and gold to -1.
	 */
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
	/**
	 * Shifts used in drawLayers to convert between tile and pixel coordinates: 4 and 4 normally, 4
	 * and 3 in oblique view.
	 */
	public static int tileShiftX;
	public static int tileShiftY;
	/**
	 * When true, drawWorld renders tiles into bufferImage and then copies the buffer to the
	 * screen.
	 */
	public static boolean useBuffer;
	/**
	 * Tile layers from /p0.bin, stored as [layer][row][col]. Each value holds a tile index plus
	 * one in its low 12 bits and a transform in its top 4 bits.
	 */
	public static short[][][] layerTiles;
	public static Image[] layerImages;
	/**
	 * Tiles per row of each layer's tile sheet, used to find a tile's source x and y.
	 */
	public static byte[] tilesPerRow;
	/**
	 * Makes drawWorld repaint the whole visible range into the buffer.
	 */
	public static boolean fullRedraw;
	/**
	 * Taken from the last layer's flag. It switches the camera bounds, the tile shifts and the
	 * sprite sorting, and turns off the HUD.
	 */
	public static boolean obliqueView;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileWidth;
	public static byte[] tileHeight;
	public static byte[] layerFlag;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static ImageRenderer bufferPainter;
	/**
	 * Buffer size, in pixels and in tiles, one cell larger than the screen in each direction.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	public static int layer0Rows;
	public static int layer0Cols;
	public static int cellWidth;
	public static int cellHeight;
	public static int layer0PixelW;
	public static int layer0PixelH;
	public static int bufferTilesY;
	public static int bufferTilesX;
	/**
	 * Inclusive range of tiles already painted into the buffer.
	 */
	public static int drawLeft;
	public static int drawRight;
	public static int drawTop;
	public static int drawBottom;
	/**
	 * Size of layer 2. tileValueAt reads its tiles and cellKey uses its tile size for the diamond
	 * grid.
	 */
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2TileW;
	public static int layer2TileH;
	public static int layer2PixelW;
	public static int layer2PixelH;
	/**
	 * Cleared while the save screen runs. updateLogic keeps the scene actors still until it is set
	 * again.
	 */
	public static boolean finished;
	public static int saveTicks;
	/**
	 * Lazy image cache indexed like ResourcePaths.PATHS. getImage fills a slot and releaseImageAt
	 * empties it.
	 */
	public static final Image[] images;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is set, input and logic are skipped,
	 * sound stays off and the loader thread stops advancing.
	 */
	public static boolean hidden;
	/**
	 * Index table of the resource file that seekResource opened. getResourceSize reads it and
	 * closeResource drops it.
	 */
	public static byte[] resourceIndex;
	public static int resourceCount;
	/**
	 * Frames for which the main menu's flash label has been drawn. Drawing stops once it reaches
	 * 40.
	 */
	public static byte flashTimer;
	public static boolean showHintA;
	public static boolean showHintB;
	public static boolean showHintC;
	public static final int[] tileCosts;
	/**
	 * Option dialog state from showDialog. choiceLines holds the title and the options,
	 * choiceCount their number, menuCursor the highlighted row, and optionChosen whether a confirm
	 * closed it.
	 */
	public static boolean choiceOpen;
	public static String[] choiceLines;
	public static boolean choiceDone;
	public static boolean optionChosen;
	public static boolean ready;
	public static byte menuCursor;
	public static byte choiceCount;
	/**
	 * Loading tips. pickLoadingTip wraps one at random on each transition, treating ^ as a line
	 * break.
	 */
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
	public String[] wrappedLines = null;
	public byte tipIndex;
	public static int tipY;


    /**
     * Save screen phase: 0 saving, 1 asking, 2 saved.
     */
    public static int saveState;
	static {
		// Derives layout constants from the font and the fixed 240x320 screen, and creates the
		// shared lists. A different font therefore changes the box sizes.
		Font.getDefaultFont();
		font = smallFont;
		cjkCharWidth = font.charWidth('中');
		asciiCharWidth = font.charWidth('A');
		// A font whose height equals its CJK glyph width gets 2 px of line spacing. For example,
		// 12 px glyphs in a 12 px font give lineHeight 14.
		lineHeight = cjkCharWidth == font.getHeight() ? cjkCharWidth + 2 : font.getHeight();
		// Width of one glyph in the attribute-label strip: 255 px over its 17 labels gives 15.
		labelFontSize = 255 / "力防灵体躲闪暴击护武经验气血等级金".length();
		// 91 divided by the 13 digit and sign characters gives 7. leftValueX and rightValueX below
		// are derived from it: 18 + 35 = 53 and 136 + 35 = 171.
		digitWidth = 91 / "0123456789/+-".length();
		// Width of one glyph in the shop-label strip: 135 px over its 9 glyphs gives 15.
		shopLabelWidth = 135 / "合计价格金钱持有数".length();
		progressMax = 250;
		progressX = 48;
		progressY = 302;
		splashIds = new int[]{29, 39, 7};
		menuIds = new int[]{36, 5, 6};
		// running and shopClosed start set, so the scene can update as soon as it is loaded.
		running = true;
		shopClosed = true;
		menuItems = new String[]{"角色信息", "继续游戏", "游戏设置", "回主菜单", "退出游戏"};
		menuItemCount = menuItems.length;
		// The menu box holds five CJK glyphs plus a 1 px border on each side. With 12 px glyphs it
		// is 62 px wide, and menuBoxX below is (240 - 62) >> 1 = 89.
		menuBoxWidth = cjkCharWidth * 5 + 2;
		// One line per menu entry plus 2 px. menuTextY below centres the entries vertically in the
		// same way.
		menuBoxHeight = lineHeight * menuItemCount + 2;
		menuBoxX = (240 - menuBoxWidth) >> 1;
		menuBoxY = (320 - menuBoxHeight) >> 1;
		// Entry text starts where four glyphs would be centred. With 12 px glyphs that is (240 -
		// 48) >> 1 = 96.
		menuTextX = (240 - cjkCharWidth * 4) >> 1;
		menuTextY = (320 - lineHeight * menuItemCount) >> 1;
		menuLineHeight = lineHeight;
		menuLabels = new String[]{"购买银两", "四倍经验", "提升等级", "大礼包"};
		String[] purchaseNames = {"获得金山", "四倍经验", "升至99级", "大礼包"};
		pageState = 0;
		labelBoxWidth = cjkCharWidth * 5 + 2;
		labelBoxHeight = lineHeight * menuLabels.length + 2;
		backPending = false;
		pageTabs = new String[]{"角色", "技能", "物品", "装备", "快捷"};
		leftValueX = 18 + 5 * digitWidth;
		rightValueX = 136 + 5 * digitWidth;
		equipment = new ObjectList(5);
		shortcutSlots = new ObjectList2(8);
		// Eight shortcut slots, two rows of four, empty until set.
		shortcutSlots.setSize(8);
		learnedSkills = new ObjectList2();
		// 200 event flags, saved and restored together with the game.
		flags = new short[200];
		currentSound = 0;
		// Loop count -1: the sound restarted through currentLoops keeps repeating until it is
		// stopped.
		currentLoops = -1;
		pendingEvents = new ObjectList2();
		// Pool size for actors and visibleSprites; initSprites allocates this many sprites.
		spriteCapacity = 240;
		dialogDone = true;
		// Dialog box: two text lines plus 4 px, placed at the bottom of the screen. The 30 px
		// portrait sits above it, and the name tag's bottom lines up with the portrait's bottom.
		boxHeight = lineHeight * 2 + 4;
		boxY = 320 - boxHeight;
		portraitY = boxY - 30;
		nameWidth = cjkCharWidth * 6 + 4;
		nameHeight = lineHeight + 4;
		nameY = portraitY + 30 - nameHeight;
		// Portrait number 0 maps to -1, meaning no portrait. Numbers 1 to 7 name image slots.
		portraitIds = new byte[]{-1, 10, 11, 12, 13, 14, 15, 16};
		textDone = true;
		textAreaWidth = cjkCharWidth * 6 + 4;
		textAreaHeight = lineHeight + 4;
		// The text area is centred: textX = (240 - textAreaWidth) >> 1, and textY is worked out
		// the same way.
		textX = (240 - textAreaWidth) >> 1;
		textY = (320 - textAreaHeight) >> 1;
		fadeDone = true;
		// fadeMode -1 stops drawFade from drawing until a fade is started.
		fadeMode = -1;
		itemList = new ObjectList();
		chapterId = 0;
		// -1 until loadGame fills them.
		playerHp = -1;
		playerGold = -1;
		playerMp = -1;
		useBuffer = true;
		finished = true;
		// One slot per ResourcePaths.PATHS entry, so every path index has a place in this array.
		images = new Image[ResourcePaths.PATHS.length];
		tileCosts = new int[]{4, 4, 8, 8, 1, 2, 1, 2};
		int[] dirFlags = {4096, 16384, 8192, 32768, 4096, 16384, 8192, 32768};
		int[] dirFlagsAlt = {4096, 16384, 4096, 16384, 4096, 16384, 4096, 16384};
		choiceDone = true;
		optionChosen = false;
		ready = true;
		menuCursor = 0;
		choiceCount = 4;
		tipY = 130;
	}

	/**
	 * Returns the canvas stored in Main.canvas. Static helpers use it to reach instance methods
	 * such as changeState and showMessage.
	 */
	public static ItemTable getInstance() {
		return Main.canvas;
	}

	/**
	 * Builds the canvas (the super arguments go to KeyInput), creates the Guard, reads the
	 * settings, goods and skills, starts the game loop thread and then requests the splash screen.
	 * Until that request, the loop sees screen 0, which none of the dispatchers handles.
	 */
	public ItemTable(Main game) {
		super(6, 7);
		gameState = new Guard(game, this, "sms", 240, 320);
		loadSettings();
		this.game = game;
		setFullScreenMode(true);
		gameState.setFullScreenMode(true);
		KeyInput.setSuspended(false);
		resetFlags();
		loadGoods();
		loadMagic();
		new Thread(this).start();
		changeState(1, 4, null);
	}

	// flags: 1 = show loading bar, 2 = release previous screen, 4 = prepare next screen,
	// 8 = stop sound, 16 = resume sound once loaded
	public final void changeState(int nextState, int flags, Object[] args) {
		// Clears keys so the press that caused the change is not also seen by the next screen.
		KeyInput.clearKeys();
		transitionFlags = flags;
		if ((flags & 8) != 0) {
			stopCurrentSound();
		}
		// The shared description marquee restarts at x 0; list preparations then set their own
		// starting point.
		descTextX = 0;
		this.nextState = nextState;
		// screenId is still the screen on show here, because screenId only changes in
		// finishTransition. A change requested from the in-game menu therefore gets prevState 20.
		prevState = screenId;
		loadingBarShown = (flags & 1) != 0;
		this.args = args;
		// loading is raised before the old screen is freed and the new one prepared, so the loop
		// does not draw or update a screen whose images are already gone.
		beginTransition();
		if ((flags & 2) != 0) {
			releaseState(prevState);
		}
		if ((flags & 4) != 0) {
			startState();
		}
		// Without a loading bar nothing advances loadProgress, so it is set full here.
		// finishTransition can then switch on the next tick.
		if (!loadingBarShown) {
			loadProgress = progressMax;
		}
		// Set last, so the loader thread and finishTransition see it only after preparation has
		// run.
		nextScreenReady = true;
	}

	/**
	 * Runs the preparation step for nextState. Exceptions are printed and swallowed, so
	 * changeState still marks the next screen ready and the switch still happens. States 7 and 29
	 * need no preparation.
	 */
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
					startSkipScreen();
					return;
				case 4:
					startMainMenu();
					return;
				case 5:
					showAboutDialog();
					return;
				case 6:
					openHelpText();
					return;
				case 7:
				case 29:
					return;
				case 10:
					resetGame();
					return;
				case 20:
					activateMenu();
					return;
				case 21:
					resetTabIndex();
					return;
				case 22:
					initEquipList();
					return;
				case 23:
					initWeaponList();
					return;
				case 24:
					initArmourList();
					return;
				case 25:
					initHelmetList();
					return;
				case 26:
					initBootsList();
					return;
				case 27:
					initPendantList();
					return;
				case 28:
					resetListCursor();
					return;
				case 30:
					initInventoryPage();
					return;
				case 31:
					initSlotPage();
					return;
				case 32:
					initShopStock();
					return;
				case 33:
					resetSaveState();
					return;
				case 34:
					startGameOver();
					return;
				case 36:
					initSkillPage();
					return;
				case 37:
					resetSlots();
					return;
				case 38:
					resetOptionDialog();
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

	/**
	 * Frees what the given screen loaded, then asks for garbage collection. Screens without a case
	 * keep their images.
	 */
	private void releaseState(int screen) {
		switch (screen) {
			case 1:
				releaseSplash();
				break;
			case 2:
				releaseStartMenu();
				break;
			case 3:
				releaseSkipScreen();
				break;
			case 4:
				releaseMainMenu();
				break;
			case 5:
				closeAbout();
				break;
			case 6:
				closeHelp();
				break;
			case 10:
				releaseResources();
				break;
			case 32:
				closeMerchantShop();
				break;
			case 34:
				releaseGameOver();
				break;
			case 36:
				closeSkillPage();
				break;
			case 37:
				clearSlots();
				break;
			case 38:
				closeOptionDialog();
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Polls keys once per tick and hands them to one handler, in priority order: pause; nothing
	 * while loading; a modal message; an open dialog; nothing during a fade; the scroll-text skip;
	 * and finally the current screen. Only the first match receives the keys.
	 */
	private void processInput() {
		KeyInput.pollKeys();
		if (gamePaused) {
			handlePauseInput();
			return;
		} else if (loading) {
			return;
		} else if (messageShowing && messageModal) {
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
					handleStartMenuInput();
					return;
				case 3:
					handleSkipInput();
					return;
				case 4:
					updateMainMenu();
					return;
				case 5:
					handleAboutInput();
					return;
				case 6:
					handleHelpInput();
					return;
				case 7:
					updateOptions();
					return;
				case 10:
					handleInput();
					return;
				case 20:
					handleGameMenuInput();
					return;
				case 21:
					handleRolePageInput();
					return;
				case 22:
					handleEquipPageInput();
					return;
				case 23:
					handleWeaponListInput();
					return;
				case 24:
					handleArmourListInput();
					return;
				case 25:
					handleHelmetListInput();
					return;
				case 26:
					handleBootsListInput();
					return;
				case 27:
					handlePendantListInput();
					return;
				case 28:
					handleSkillListInput();
					return;
				case 29:
					return;
				case 30:
					handleListInput();
					return;
				case 31:
					handleSlotPageInput();
					return;
				case 32:
					handleMerchantInput();
					return;
				case 33:
					handleSaveInput();
					return;
				case 34:
					handleGameOverInput();
					return;
				case 36:
					handleSkillInput();
					return;
				case 37:
					updateSlotMachine();
					return;
				case 38:
					handleOptionInput();
					break;
				default:
					break;
			}
	}

	/**
	 * Advances one tick of logic. Loading, fades, modal messages and scroll text take the tick, in
	 * that order. Otherwise the screen's own update runs, and afterwards a non-modal message's
	 * timer ticks.
	 */
	private void updateLogic() {
		if (gamePaused) {
			return;
		}
		if (loading) {
			finishTransition();
			return;
		} else if (fadeActive) {
			updateFade();
			return;
		} else if (messageShowing && messageModal) {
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
				updateAbout();
				break;
			case 6:
				updateHelp();
				break;
			case 10:
				// Scene actors move only when no fade, save, dialog or shop is in progress, scroll
				// text is not running, and this canvas is the current Displayable. Otherwise the
				// tick returns before the message timer runs.
				if (fadeDone && finished && dialogDone && shopClosed && running && !creditsActive) {
					Display.getDisplay(game);
					if (!Display.getDisplay(game).getCurrent().equals(this)) {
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
		if (messageShowing && !messageModal) {
			updateMessageTimer();
		}
	}

	/**
	 * Draws one frame with the shared font. Pause, loading and modal messages replace the screen.
	 * Otherwise the screen is drawn and the overlays follow: fade, scroll text, non-modal message,
	 * dialog and text line. State 20 skips the overlays; its drawGameMenu draws the scene itself.
	 */
	public final void render(ImageRenderer renderer, Graphics graphics) {
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		if (gamePaused) {
			drawPaused(renderer, graphics);
			return;
		} else if (loading) {
			if (loadingBarShown) {
				drawTransition(renderer, graphics);
				drawLoadingTip(renderer, graphics);
			}
			return;
		} else if (messageShowing && messageModal) {
			drawMessage(renderer, graphics);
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
				drawAboutScreen(renderer, graphics);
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
				drawGameMenu(renderer, graphics);
				break;
			case 21:
				drawStats(renderer, graphics);
				break;
			case 22:
				drawEquipPage(renderer, graphics);
				break;
			case 23:
				drawWeaponList(renderer, graphics);
				break;
			case 24:
				drawArmourList(renderer, graphics);
				break;
			case 25:
				drawHelmetList(renderer, graphics);
				break;
			case 26:
				drawBootsList(renderer, graphics);
				break;
			case 27:
				drawPendantList(renderer, graphics);
				break;
			case 28:
				drawSkillList(renderer, graphics);
				break;
			case 30:
				drawListWithDescription(renderer, graphics);
				break;
			case 31:
				drawTabbedPage(renderer, graphics);
				break;
			case 32:
				drawMerchantShop(renderer, graphics);
				break;
			case 33:
				drawSaveStatus(renderer, graphics);
				break;
			case 34:
				drawGameOver(renderer, graphics);
				break;
			case 36:
				drawSkillPage(renderer, graphics);
				break;
			case 37:
				drawSlotMachine(renderer, graphics);
				break;
			case 38:
				drawOptionDialog(renderer, graphics);
				break;
			default:
				break;
		}
		if (screenId != 20) {
			drawFade(graphics);
			if (creditsActive) {
				drawCredits(renderer, graphics);
			}
			if (messageShowing && !messageModal) {
				drawMessage(renderer, graphics);
			}
			drawDialog(renderer, graphics);
			drawText(graphics);
		}
	}

	/**
	 * Starts a transition: resets progress to 0, picks a loading tip and, when the bar is shown,
	 * loads the bar image and starts a thread that advances loadProgress. When Guard.isBlocked()
	 * is true it returns without raising loading.
	 */
	private void beginTransition() {
		if (Guard.isBlocked()) return;
		nextScreenReady = false;
		loading = true;
		loadProgress = 0;
		progressStep = 1;
		pickLoadingTip();
		if (loadingBarShown) {
			getImage(26);
		}
		if (loadingBarShown) {
			// advances the loading bar while the next screen is prepared
			(new Thread() {
				public final void run() {
					// The thread ends when loadProgress equals progressMax exactly; the clamp
					// further down makes sure it lands there.
					while (loadProgress != progressMax) {
						// While the canvas is hidden, the loop keeps spinning but does not
						// advance.
						if (hidden) continue;
						loadProgress += progressStep;
						if (nextScreenReady) {
							if (loadingBarShown) {
								// Once the next screen is ready, the step grows by 4 per tick up
								// to 8, so the amounts added go 1, 5, 8, 8 and so on.
								progressStep += 4;
								if (progressStep > 8) {
									progressStep = 8;
								}
							} else {
								loadProgress = progressMax;
							}
						}
						// The loader holds here once the bar passes 80%: with progressMax 250,
						// loadProgress*100/250 > 80 first holds at 203. It stays held until
						// changeState sets nextScreenReady, so the bar never fills before the next screen is
						// prepared.
						while (loadProgress * 100 / progressMax > 80 && !nextScreenReady) {
							Thread.yield();
						}
						if (loadProgress > progressMax) {
							loadProgress = progressMax;
						}
						try {
							if (loadingBarShown) {
								// Repaints straight from this thread and then waits 30 ms, so the
								// bar animates at roughly 33 updates a second, apart from the game
								// loop.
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
		// The screen switches only when both hold: the next screen has been prepared (nextScreenReady) and
		// the bar is full. Until then, loading keeps input and normal drawing blocked.
		if (nextScreenReady && loadProgress >= progressMax) {
			loading = false;
			screenId = nextState;
			loadProgress = progressMax;
			resetTransition();
			clearLoadingTip();
			// Runs the new screen's first update in the same tick.
			updateLogic();
			// Flag 16 restarts the sound remembered in currentSound and currentLoops.
			if ((transitionFlags & 16) != 0) {
				playSound(currentSound, currentLoops);
			}
		}
	}

	private void drawTransition(ImageRenderer renderer, Graphics graphics) {
		if (Guard.isBlocked()) return;
		fillScreen(graphics, 0);
		renderer.drawRegionAt(1, getImage(26), progressX, progressY, 0, 0, 143, 9);
		// Clip width grows with progress. At loadProgress 125 of 250, 125*143/250 = 71 of the 143 bar
		// pixels are shown.
		graphics.setClip(progressX, progressY, loadProgress * 143 / progressMax, 9);
		graphics.drawImage(getImage(26), progressX, progressY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Loads the three splash images and restarts the splash timer.
	 */
	private void startSplash() {
		loadImages(splashIds);
		splashTimer = 0;
	}

	private static void releaseSplash() {
		releaseImages(splashIds);
	}

	/**
	 * The splash lasts 91 ticks, then moves to the start menu with flags 6: free the splash images
	 * and prepare state 2.
	 */
	private void updateSplash() {
		++splashTimer;
		if (splashTimer > 90) {
			changeState(2, 6, null);
		}
	}

	/**
	 * Shows image 29 for ticks 0 to 29, image 39 for ticks 30 to 59 and image 7 after that,
	 * centred with anchor 3 (HCENTER|VCENTER) on a white screen.
	 */
	private void renderSplash(Graphics graphics) {
		if (Guard.isBlocked()) return;
		fillScreen(graphics, 16777215);
		if (splashTimer < 30) {
			graphics.drawImage(getImage(29), 120, 160, 3);
		} else if (splashTimer < 60) {
			graphics.drawImage(getImage(39), 120, 160, 3);
		} else {
			graphics.drawImage(getImage(7), 120, 160, 3);
		}

	}

	/**
	 * Image 36 is the button-icon sheet that every drawButtonIcon helper reads.
	 */
	private static void startMenu() {
		getImage(36);
	}

	private static void releaseStartMenu() {
		releaseImageAt(36);
	}

	private void renderStartMenu(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		drawButtonIcon5(renderer);
		drawButtonIcon3(renderer);
		drawButtonIcon4(renderer);
	}

	/**
	 * Mask 48 turns music on and mask 64 turns it off. Both go to the main menu with flags 7: bar,
	 * release and prepare.
	 */
	private void handleStartMenuInput() {
		if (KeyInput.isKeyPressed(48)) {
			musicOn = true;
			changeState(4, 7, null);
		} else if (KeyInput.isKeyPressed(64)) {
			musicOn = false;
			changeState(4, 7, null);
		}
	}

	private static void startSkipScreen() {
		getImage(36);
	}

	private static void releaseSkipScreen() {
		releaseImageAt(36);
	}

	private void renderSkipScreen(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("跳过开场", 120, 160, 17);
		drawButtonIcon1(renderer);

	}

	/**
	 * Mask 48 leaves for the main menu with flags 7.
	 */
	private void handleSkipInput() {
		if (KeyInput.isKeyPressed(48)) {
			changeState(4, 7, null);
		}

	}

	/**
	 * Resets the progress fields and flags as a new game would, then loads the menu images and
	 * starts sound 0 looping.
	 */
	private void startMainMenu() {
		visitedTiles = null;
		playerMp = -1;
		playerHp = -1;
		playerGold = -1;
		chapterId = 0;
		visitedTiles = null;
		resetFlags();
		mainMenuIndex = 0;
		// Images loaded here are released again by releaseMainMenu when this screen is left.
		loadImages(menuIds);
		playSound(0, -1);
	}

	private static void releaseMainMenu() {
		releaseImages(menuIds);
	}

    
    
    /**
     * Draws the backdrop (image 5), the entry graphic chosen by mainMenuIndex from image 6 at the
     * bottom centre, the confirm icon and the flash label.
     */
    private void drawMainMenu(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16711680);
        renderer.drawImage(getImage(5), 0, 0, 0, 0);
        renderer.drawRegionAt(mainMenuIndex, getImage(6), 120, 274, 0, 17, 47, 12);
        drawButtonIcon1(renderer);
        drawFlashLabel(renderer, graphics);
    }
    
    /**
     * The index stays within 0..5. Mask 48 runs the selected entry; the options entry passes {4}
     * so that options returns here.
     */
    private void updateMainMenu() {
        if (KeyInput.isKeyPressed(4) && mainMenuIndex > 0) {
            --mainMenuIndex;
        }
        
        if (KeyInput.isKeyPressed(8)) {
            if (mainMenuIndex + 1 >= 6) return;
            ++mainMenuIndex;
            return;
        } 
        if (KeyInput.isKeyPressed(48)) {
            switch (mainMenuIndex) {
                case 0: {
                    flags[0] = 1;
                    newGame = true;
                    // Flags 15: show the bar, free the menu images, run resetGame and stop the
                    // menu music.
                    changeState(10, 15, null);
                    return;
                }
                case 1: {
                    // continuedGame is set only when save data exists; resetGame calls loadGame only when
                    // continuedGame is set, so with no save this starts from the current state.
                    if (hasSaveData()) {
                        continuedGame = true;
                    }
                    changeState(10, 15, null);
                    return;
                }
                case 2: {
                    changeState(7, 4, new Integer[]{new Integer(4)});
                    return;
                }
                case 3: {
                    changeState(6, 4, null);
                    return;
                }
                case 4: {
                    changeState(5, 4, null);
                    return;
                }
                case 5: {
                    exitRequested = true;
                    return;
                }
            }
        }
        return;
        
    }
    
    /**
     * Builds the about text with ^ line breaks and shows it as scroll text. The about screen stays
     * until the text closes or back is pressed.
     */
    private static void showAboutDialog() {
        StringBuffer sb = new StringBuffer();
        showScrollText(sb.append("\u5173\u4e8e^").append("\u672c\u6e38\u620f\u7531\u661f\u5149\u5de5\u4f5c\u5ba4\u53d1\u884c^").append("\u516c\u53f8\u4e3b\u9875\uff1awww.studio.example.^").append("\u7535\u5b50\u90ae\u4ef6:service@studio.example^").append("\u5ba2\u670d\u7535\u8bdd\uff1a12345678900^").toString(), false, false, null);
    }
    
    private static void closeAbout() {
        endCredits();
        System.gc();
    }
    
    private void handleAboutInput() {
        if (KeyInput.isKeyPressed(64)) {
            changeState(4, 2, null);
        }
    }

    /**
     * creditsActive stays true while scroll text is open and endCredits clears it, so this leaves for
     * state 4 once the text has closed.
     */
    private void updateAbout() {
        if (!creditsActive) {
            changeState(4, 2, null);
        }
    }
    
    private void drawAboutScreen(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawCredits(renderer, graphics);
        drawButtonIcon2(renderer);
    }
    
    /**
     * Shows the key help as scroll text; ^ marks each line break and a doubled ^ leaves a blank
     * line between sections.
     */
    private static void openHelpText() {
        String s = "-\u5e2e\u52a9-^-\u6e38\u620f\u4e2d-^"
              + "2.4.6.8\u952e:\u63a7\u5236\u4eba\u7269\u79fb\u52a8^" 
              + "\u659c\u89c6\u89d2\u573a\u666f\u4e2d1.3.7.9\u952e\u4e5f\u53ef\u63a7\u5236\u4eba\u7269\u79fb\u52a8^"
              + "\u786e\u8ba4\u952e.5\u952e:\u653b\u51fb\uff0c\u6309\u4f4f\u4e3a\u8fde\u7eed\u653b\u51fb^"
              + "0\u952e\u5f00\u542f/\u5173\u95ed\u81ea\u52a8\u653b\u51fb\u529f\u80fd^"
              + "1.3.7.9\u952e:\u5feb\u6377\u952e^#\u952e:\u5207\u6362\u5feb\u6377\u680f^*\u952e:\u67e5\u770b\u4eba\u7269\u5c5e\u6027^\u5de6\u53f3\u8f6f\u952e:\u83dc\u5355\u53ca\u6682\u505c"
              + "^^-\u83dc\u5355\u754c\u9762-^"
              + "2.4.6.8\u952e:\u9009\u62e9^\u786e\u8ba4\u952e.5\u952e:\u786e\u8ba4^\u5de6\u53f3\u8f6f\u952e:\u786e\u8ba4\u53ca\u8fd4\u56de";
        showScrollText(s, false, false, null);
    }
    
    private static void closeHelp() {
        endCredits();
        System.gc();
    }
    
    private void handleHelpInput() {
        if (KeyInput.isKeyPressed(64)) {
            changeState(4, 2, null);
        }
    }
    
    private void updateHelp() {
        if (!creditsActive) {
            changeState(4, 2, null);
        }
    }
    
    /**
     * Draws only the background and the back icon. The help text itself is the scroll-text overlay
     * that render adds after the screen.
     */
    private void drawHelpScreen(ImageRenderer renderer, Graphics graphics) {
        Object state = null;
        
        if (Guard.isBlocked()) {
            return;
        }
        
        fillScreen(graphics, 0);
        drawButtonIcon2(renderer);
    }
    
    
    /**
     * args[0] names the screen to return to: 4 from the main menu, 20 from the in-game menu.
     * Turning music on when no sound is set restarts sound 0.
     */
    private void updateOptions() {
        if (KeyInput.isKeyPressed(64)) {
            changeState(((Integer)args[0]).intValue(), 2, null);
        } else if (KeyInput.isKeyPressed(48)) {
            ItemTable.musicOn = !ItemTable.musicOn;
            if (ItemTable.musicOn) {
                if (ItemTable.currentSound == -1) {
                    ItemTable.currentSound = 0;
                }
                playSound(ItemTable.currentSound, ItemTable.currentLoops);
            } else {
                stopCurrentSound();
            }
        }
    }
    
    private void drawMusicToggle(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        if (ItemTable.musicOn) {
            graphics.drawString("\u5173\u95ed\u97f3\u4e50?", 120, 160, 17);
        } else {
            graphics.drawString("\u6253\u5f00\u97f3\u4e50?", 120, 160, 17);
        }
        drawButtonIcon1(renderer);
        drawButtonIcon2(renderer);
    }
    
    private static void startGameOver() {
        // Loads image 2, which drawGameOver draws and releaseGameOver releases.
        getImage(2);
        // Sound 6 loops until stopped.
        playSound(6, -1);
    }
    
    private static void releaseGameOver() {
        releaseImageAt(2);
    }
    
    /**
     * Mask 112 is the union of masks 48 and 64. From here the game returns to the main menu with
     * flags 15.
     */
    private void handleGameOverInput() {
        Object state = null;
        if (Guard.isBlocked()) {
            return;
        }
        if (KeyInput.isKeyPressed(112)) {
            changeState(4, 15, null);
        }
    }
    
    private void drawGameOver(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(2), 120, 160, 0, 3);
        drawButtonIcon2(renderer);
    }
    
    
    /**
     * Order matters: the flags are reset first, then a save is loaded if continuedGame, then a new game
     * wipes progress. Only after that are the scene, animations and layers built from chapterId.
     */
    private void resetGame() {
        // Clears the overlay and pause flags, so the rebuilt scene starts with nothing pending.
        choiceOpen = false;
        choiceDone = true;
        fadeDone = true;
        finished = true;
        dialogDone = true;
        shopClosed = true;
        running = true;
        pauseOverlay = false;
        overrideSprite = null;
        fadeActive = false;
        fadeMode = 1;
        fadeStep = 0;
        dialogOpen = false;
        shopOpen = false;
        menuActive = false;
        fadeReady = false;
        skipCredits = false;
        pauseOverlay = false;
        finished = true;
        // If continuedGame and newGame are both set, the loaded data is wiped straight after by the
        // newGame block.
        if (continuedGame) {
            loadGame();
        }
        if (newGame) {
            visitedTiles = null;
            playerGold = -1;
            playerHp = -1;
            playerMp = -1;
            chapterId = 0;
            visitedTiles = null;
            resetFlags();
        }
        // Waits 400 ms between phases. sleep keeps the thread yielding rather than blocking.
        sleep(400);
        
        // The sprite pool must exist before animations are attached to actors and entities are
        // spawned.
        initSprites();
        
        // Scene, entity and collision data come from the chapter's /c.bin entry. parseCollisions
        // starts where parseScene stopped.
        loadScene(chapterId);
        parseScene();
        parseCollisions();
        int i = 0;
        while (i < sceneAnimIds.length) {
            loadAnim(sceneAnimIds[i]);
            ++i;
        }
        sleep(50);
        
        // Layers come from entry chapterId of /p0.bin. setupLayout then derives the buffer and map
        // sizes from them, so initCamera must follow it.
        loadLayers(0, chapterId);
        setupLayout();
        for (i = 0; i < sceneAnimIds.length; ++i) {
            loadAnimImages(sceneAnimIds[i]);
        }
        sleep(50);
        initCamera();
        visibleCount = 0;
        spriteTotal = 0;
        // Entities keep slots 0..entityCount-1. All of them are initialised first, then each is
        // spawned and added to the visible list while spriteTotal counts back up.
        for (i = 0; i < entityCount; ++i) {
            actors[i].init(i);
        }
        for (i = 0; i < entityCount; ++i) {
            actors[i].spawn();
            addIfVisible(i);
            ++spriteTotal;
        }
        // The camera target is set twice: focusCamera uses the sprite's offsetX and depth, then
        // posX and posY are set here.
        focusCamera(Sprite.Player2);
        camera.setTargetX(cameraTarget.posX, 0, 0, true);
        camera.setTargetY(cameraTarget.posY, 0, 0, true);
        sceneReady = camera.step();
        // The HUD images and their animations load only outside oblique view, matching
        // drawSceneLayers, which draws the HUD only then.
        if (!obliqueView) {
            loadAnim(28);
            loadAnim(22);
            loadAnim(23);
            getImage(19);
            getImage(37);
            getImage(32);
            getImage(30);
            getImage(30);
            getImage(31);
            getImage(37);
        }
        // One update runs before the first frame; after it the new-game and continue flags are
        // cleared.
        updateActors();
        newGame = false;
        continuedGame = false;
        
    }
    
    /**
     * Frees scene data, collisions, animations, sprites, the camera, tile layers, the buffer, the
     * minimap and the HUD images, then asks for garbage collection.
     */
    private static void releaseResources() {
        clearSceneData();
        clearCollisions();
        clearAnims();
        resetSprites();
        releaseCamera();
        clearLayers();
        releaseLayersAndBuffer();
        unloadMap();
        
        releaseImageAt(41);
        releaseImageAt(37);
        releaseImageAt(19);
        releaseImageAt(32);
        releaseImageAt(30);
        System.gc();
    }
    
    /**
     * One scene tick: handles a pending game over, moves newly created sprites into the active
     * range, updates every active sprite, removes sprites flagged 64, re-sorts the visible list
     * and steps the camera.
     */
    private void updateActors() {
        if (gameOverPending) {
            ItemTable.getInstance().changeState(34, 15, null);
            gameOverPending = false;
            return;
        }
        // createSprite hands out slots from the top of the pool, and here each one is swapped down
        // to the next free active slot. With spriteTotal 10 and new sprites at 239 and 238, slot
        // 10 swaps with 238 and slot 11 with 239; spriteTotal then becomes 12.
        if (spawnCount > 0) {
            int i = 0;
            while (i < spawnCount) {
                int slot;
                swapSprites(actors, slot = i + spriteTotal, freeIndex);
                actors[slot].index = slot;
                actors[freeIndex].activate();
                addIfVisible(slot);
                ++freeIndex;
                ++i;
            }
            spriteTotal += spawnCount;
            spawnCount = 0;
        }
        int updateIndex = 0;
        while (updateIndex < spriteTotal) {
            actors[updateIndex].update();
            ++updateIndex;
        }
        int removeIndex = 0;
        while (removeIndex < spriteTotal) {
            Sprite sprite;
            if ((sprite = actors[removeIndex]).hasFlag(64)) {
                removeSprite(sprite.index);
            }
            ++removeIndex;
        }
        // Sorts the visible sprites so that ones lower on screen are drawn later; see
        // mergeSortSprites.
        mergeSortSprites(visibleSprites, visibleCount);
        // The camera follows overrideSprite while it is set, otherwise cameraTarget.
        if (overrideSprite != null) {
            camera.setTargetX(overrideSprite.posX, overrideSprite.offsetX, overrideSprite.offsetY, false);
            camera.setTargetY(overrideSprite.anchorY, overrideSprite.cameraSpeedY, overrideSprite.cameraAccelY, false);
        } else {
            camera.setTargetX(cameraTarget.posX, cameraTarget.offsetX, cameraTarget.offsetY, false);
            camera.setTargetY(cameraTarget.anchorY, cameraTarget.cameraSpeedY, cameraTarget.cameraAccelY, false);
        }
        sceneReady = camera.step();
    }
    
    /**
     * Draws the tile world, then the visible sprites in sorted order unless scroll text is up.
     * Outside oblique view it then draws the top HUD and the 29 px shortcut bar at y 291, and
     * finally the minimap.
     */
    private void drawSceneLayers(ImageRenderer renderer, Graphics graphics) {
        Object worldTag = null;
        long worldTime = 0L;
        Object worldData = null;
        Guard.isBlocked();
        drawWorld(renderer, graphics);
        Object spriteTag = null;
        long spriteTime = 0L;
        Object spriteData = null;
        Guard.isBlocked();
        if (!creditsActive) {
            int i = 0;
            while (i < visibleCount) {
                visibleSprites[i].paint(renderer, graphics);
                ++i;
            }
        }
        Object hudTag = null;
        long hudTime = 0L;
        Object hudData = null;
        Guard.isBlocked();
        if (!obliqueView) {
            drawHud(renderer, graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 291, 240, 29);
            graphics.setColor(16777215);
            drawGoodsSlots(renderer, graphics, 18, 291);
            renderer.drawImage(getImage(41), 0, 291, 0, 0);
        }
        drawMapTiles(renderer, graphics);
    }
    
    /**
     * Scene keys, ignored while a fade, menu, scroll text, pause, message or text line is active.
     * The checks run in this order: menu key, shortcut row switch, the four shortcut keys, role
     * page, pause.
     */
    private void handleInput() {
        if (fadeActive) {
            return;
        }
        if (menuActive) {
            return;
        }
        if (creditsActive) {
            return;
        }
        if (gamePaused) {
            return;
        }
        if (messageShowing) {
            return;
        }
        if (textOpen) {
            return;
        }
        if (KeyInput.isKeyPressed(32)) {
            openGameMenu();
            KeyInput.clearKeys();
            return;
        }
        // # turns the HUD's shortcut row; 1/3/7/9 use its four shortcuts (in the village they walk).
        if (KeyInput.isKeyPressed(1 << 20)) {
            cursorRow = cursorRow == 1 ? 0 : 1;
        }
        for (int col = 0; col < 4 && !obliqueView; col++) {
            Object shortcut = shortcutSlots.get(cursorRow * 4 + col);
            // The shortcut keys are consecutive masks starting at 2048: column 0 is 2048 and
            // column 3 is 16384. An item slot is emptied once useItem succeeds and itemList no
            // longer holds that id.
            if (shortcut != null && KeyInput.isKeyPressed(2048 << col)) {
                if (shortcut instanceof UnitData) {
                    castSkill((UnitData) shortcut);
                } else if (useItem((ItemInfo) shortcut) && itemList.findById(((ItemInfo) shortcut).itemId) == null) {
                    shortcutSlots.set(null, cursorRow * 4 + col);
                }
            }
        }
        // * opens the role page directly; back from it returns here.
        if (KeyInput.isKeyPressed(1 << 21)) {
            backPending = true;
            openRolePage();
            KeyInput.clearKeys();
            return;
        }
        // Mask 64 pauses the game unless pauseOverlay is set.
        if (!pauseOverlay && KeyInput.isKeyPressed(64)) {
            pauseGame();
            KeyInput.clearKeys();
        }
    }
    
    /**
     * Draws the HUD frame, then darkens the empty part of each 114 px bar from the right. With hp
     * 30 of 120, 30*114/120 = 28, so an 86 px dark strip starts at x 89. hp is at y 3, mp at 13
     * and exp at 23; the level is drawn with digit image 27.
     */
    private static void drawHud(ImageRenderer renderer, Graphics graphics) {
        renderer.drawImage(getImage(32), 0, 0, 0, 0);
        graphics.setColor(6513507);
        graphics.fillRect(61 + Sprite.Player2.hp * 114 / Sprite.Player2.maxHp, 3, 114 - Sprite.Player2.hp * 114 / Sprite.Player2.maxHp, 7);
        graphics.setColor(6513507);
        graphics.fillRect(61 + Sprite.Player2.mp * 114 / Sprite.Player2.maxMp, 13, 114 - Sprite.Player2.mp * 114 / Sprite.Player2.maxMp, 7);
        graphics.setColor(6513507);
        graphics.fillRect(61 + Sprite.Player2.exp * 114 / Sprite.Player2.expNext, 23, 114 - Sprite.Player2.exp * 114 / Sprite.Player2.expNext, 7);
        renderer.drawText(getImage(27), String.valueOf(Sprite.Player2.level), "0123456789", 103, 32, 15, 17, 20, 0, 0);
    }
    
    // Vertical scroll bar: the thumb size follows the visible share of the content.
    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int offset, int visible, int total) {
        // Callers draw the bar only when total exceeds visible, which keeps range above zero.
        // Example: height 209, visible 6 and total 12 give a 104 px thumb; at offset 3 of range 6
        // it starts (209 - 104) * 3 / 6 = 52 px down.
        int range = total - visible;
        int thumbHeight = height * visible / total;
        int thumbY = (height - thumbHeight) * offset / range;
        graphics.setColor(5871888);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(10477599);
        graphics.fillRect(x, y + thumbY, width, thumbHeight);
    }
    
    /**
     * Starts scroll text. The text is wrapped to 240 px at ^ breaks and its top is placed at y
     * 320, so it rises from below; scene updates stop (running is false). clearBackground fills
     * black behind it, autoClose ends it some ticks after it stops, and image is drawn centred
     * behind the lines and released when the text ends.
     */
    public static void showScrollText(String text, boolean clearBackground, boolean autoClose, Image image) {
        creditLines = TextWrapper.wrap(text, font, 240, '^');
        creditHeight = creditLines.length * lineHeight;
        creditOffset = 320;
        running = false;
        creditsActive = true;
        creditScrollCount = 0;
        creditFillBackground = clearBackground;
        creditImage = image;
        creditAutoClose = autoClose;
    }
    
    /**
     * Same as showScrollText, but the text starts at its resting place: creditOffset +
     * creditHeight = 224. With 10 lines of 14 px, creditOffset is 84.
     */
    public static void showScrollTextAtEnd(String text, boolean clearBackground, boolean autoClose, Image image) {
        creditLines = TextWrapper.wrap(text, font, 240, '^');
        creditHeight = creditLines.length * lineHeight;
        creditOffset = -creditHeight + 224;
        running = false;
        creditsActive = true;
        creditScrollCount = 0;
        creditFillBackground = clearBackground;
        creditImage = image;
        creditAutoClose = autoClose;
    }
    
    /**
     * Moves the text up 2 px per tick until its bottom would pass y 224, then holds it there. With
     * autoClose the counter goes through 0..40 while the text is held, and the text ends on the
     * 42nd held tick.
     */
    private static void scrollCredits() {
        creditOffset -= 2;
        if (creditOffset + creditHeight < 224) {
            creditOffset += 2;
            if (!creditAutoClose) {
                return;
            }
            if (creditScrollCount++ <= 40) {
                return;
            }
            running = true;
            endCredits();
        }
    }
    
    /**
     * Closes the scroll text, lets the scene run again and drops the image from the cache.
     */
    private static void endCredits() {
        creditsActive = false;
        creditLines = null;
        running = true;
        releaseImage(creditImage);
        creditImage = null;
        // exit2 sends the game back to state 4 once, then is cleared.
        if (ItemTable.getInstance().exit2) {
            ItemTable.getInstance().changeState(4, 15, null);
            ItemTable.getInstance().exit2 = false;
            resetFade();
        }
    }
    
    /**
     * Each line is drawn twice: a grey copy 1 px down and to the right under a white one, centred
     * on x 120 with anchor 17 (HCENTER|TOP).
     */
    private static void drawCredits(ImageRenderer renderer, Graphics graphics) {
        if (creditFillBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (creditImage != null) {
            renderer.drawImage(creditImage, 120, 160, 0, 3);
        }
        int i = 0;
        while (i < creditLines.length) {
            graphics.setColor(3355443);
            graphics.drawString(creditLines[i], 121, i * lineHeight + creditOffset + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(creditLines[i], 120, i * lineHeight + creditOffset, 17);
            ++i;
        }
    }
    
    /**
     * Centres a one-line panel with 2 px of padding. The text uses anchor 0, which MIDP treats as
     * TOP|LEFT.
     */
    private static void drawCenteredLabel(ImageRenderer renderer, Graphics graphics, String text, int textColor) {
        int width = font.stringWidth(text) + 4;
        int height = lineHeight + 4;
        int left = (240 - (font.stringWidth(text) + 4) >> 1);
        int top = (320 - (lineHeight + 4) >> 1);
        drawPanel(graphics, left, top, width, height);
        graphics.setColor(textColor);
        graphics.drawString(text, left + 2, top + 2, 0);
    }
    
    /**
     * Mask 64 ends the scroll text early. Keys are cleared so the screen underneath does not also
     * act on the press.
     */
    private static void checkCreditSkip() {
        if (KeyInput.isKeyPressed(64)) {
            KeyInput.clearKeys();
            endCredits();
        }
    }
    
    /**
     * Dark fill with a lighter top edge and a mid-grey left edge. drawPanelColored does the same
     * with a chosen fill colour.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(1118992);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + height);
    }
    
    private static void drawPanelColored(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + height);
    }
    
    /**
     * Three nested rectangles 3, 2 and 1 px outside the box, used as the selection highlight.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(9519827);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(5253798);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }
    
    /**
     * Flags 5 show the bar and prepare state 37 without freeing the scene; saveAndReturnToScene
     * later goes back to it with flags 2.
     */
    public final void openSlotMachine() {
        changeState(37, 5, null);
    }
    
    /**
     * Saves with busy raised, so the record stores busy as true. It then frees the slot-machine
     * images and returns to the scene without rebuilding it.
     */
    private void saveAndReturnToScene() {
        busy = true;
        saveGame();
        busy = false;
        changeState(10, 2, null);
    }
    
    private static void resetSlots() {
        slotCursorRow = 0;
        slotCursorCol = 0;
        slotStage = 0;
        getImage(4);
        getImage(33);
        getImage(8);
    }
    
    private static void clearSlots() {
        releaseImageAt(4);
        releaseImageAt(33);
        releaseImageAt(8);
    }
    
    /**
     * After the price panel, masks 4 and 8 move the row and masks 1 and 2 the column, all within
     * 0..2. Mask 48 plays, and mask 64 saves and leaves.
     */
    private void updateSlotMachine() {
        // slotStage 0 shows the price panel; confirm dismisses it and enables the cursor.
        if (slotStage == 0) {
            if (KeyInput.isKeyPressed(48)) {
                slotStage = 1;
            }
            return;
        }
        if (KeyInput.isKeyPressed(4)) {
            if (slotCursorRow > 0) {
                --slotCursorRow;
            }
            return;
        } 
        
        if (KeyInput.isKeyPressed(8)) {
            if (slotCursorRow + 1 >= 3) {
                return;
            }
            ++slotCursorRow;
            return;
        } 
        if (KeyInput.isKeyPressed(1)) {
            if (slotCursorCol > 0) {
                --slotCursorCol;
            }
            return;
        } 
        if (KeyInput.isKeyPressed(2)) {
            if (slotCursorCol + 1 >= 3) {
                return;
            }
            ++slotCursorCol;
            return;
        } 
        
        if (KeyInput.isKeyPressed(48)) {
            // One play costs 50 + 50 × level, so 200 gold at level 3. This check comes first, so
            // nothing changes when gold is short.
            if (Sprite.Player2.gold < 50 + Sprite.Player2.level * 50) {
                showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                return;
            }
            int minLevel = 0;
            int maxLevel = 0;
            // A roll under 90 draws from template levels 0..level; any other roll draws from
            // level..level+5.
            if (RandomUtil.range(0, 99) < 90) {
                minLevel = 0;
                maxLevel = Sprite.Player2.level;
            } else {
                minLevel = Sprite.Player2.level;
                maxLevel = Sprite.Player2.level + 5;
            }
            ObjectList list = new ObjectList();
            if (minLevel >= 0 && maxLevel >= 0) {
                int i = 0;
                // Steps by 4, so only template ids that are multiples of four are candidates. A
                // candidate must be equipment with a buy price.
                while (i < ItemTable.itemTemplates.length) {
                    ItemInfo candidate;
                    if ((candidate = ItemTable.itemTemplates[i]).isEquipment() && candidate.itemLevel >= minLevel && candidate.itemLevel <= maxLevel && candidate.buyPrice > 0) {
                        list.add(candidate);
                    }
                    i += 4;
                }
                if (list.isEmpty()) {
                    int j = 0;
                    while (j < ItemTable.itemTemplates.length) {
                        ItemInfo candidate;
                        if ((candidate = ItemTable.itemTemplates[j]).isEquipment() && candidate.itemLevel >= minLevel && candidate.itemLevel <= maxLevel && candidate.buyPrice > 0) {
                            list.add(candidate);
                        }
                        j += 4;
                    }
                }
            }
            if (!list.isEmpty()) {
                int pick = RandomUtil.range(0, list.size - 1);
                int itemId = list.items[pick].itemId;
                int bonusRoll;
                // The bonus roll picks a variant above the base id: under 5 adds 3, 5..9 adds 2,
                // 10..29 adds 1, and higher rolls keep the base. A copy of that template goes into
                // the inventory and the price is charged.
                if ((bonusRoll = RandomUtil.range(0, 99)) < 5) {
                    itemId += 3;
                } else if (bonusRoll < 10) {
                    itemId += 2;
                } else if (bonusRoll < 30) {
                    itemId++;
                }
                ItemInfo prize = ItemTable.itemTemplates[itemId].copy();
                itemList.add(prize);
                showMessage(new StringBuffer().append("\u5f97\u5230(").append(prize.name).append(")").toString(), true, false);
                Sprite.Player2.gold -= 50 + Sprite.Player2.level * 50;
            }
            return;
        }
        
        if (KeyInput.isKeyPressed(64)) {
            saveAndReturnToScene();
        }
    }
    
    /**
     * Grid cells are 45 px apart from x 52 and 35 px apart from y 107, so row 1, column 2 sits at
     * (142, 142). The frame marks the cursor once slotStage is 1. At stage 0, a centred three-line
     * panel shows the price and the gold held, and the button icons are not drawn.
     */
    private void drawSlotMachine(ImageRenderer renderer, Graphics graphics) {
        graphics.drawImage(getImage(4), 0, 0, 0);
        graphics.drawImage(getImage(33), 0, 0, 0);
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                int cellX = 52 + j * 45;
                int cellY = 107 + i * 35;
                graphics.drawImage(getImage(8), cellX, cellY, 0);
                if (slotCursorCol == j && slotCursorRow == i && slotStage == 1) {
                    drawFrame(graphics, cellX, cellY, 39, 29);
                }
                ++j;
            }
            ++i;
        }
        if (slotStage == 0) {
            int boxTop = (320 - lineHeight * 3 >> 1);
            graphics.setColor(5395018);
            graphics.fillRect(20, boxTop, 200, lineHeight * 3);
            graphics.setColor(16777215);
            graphics.drawRect(20, boxTop, 200, lineHeight * 3);
            graphics.drawString(new StringBuffer().append("").append(50 + Sprite.Player2.level * 50).append("\u91d1\u4e00\u6b21").toString(), 120, (320 - lineHeight * 3 >> 1) + 1, 17);
            graphics.drawString(new StringBuffer().append("\u6301\u6709 ").append(Sprite.Player2.gold).toString(), 120, (320 - lineHeight * 3 >> 1) + 1 + lineHeight + 4, 17);
            return;
        }
        drawButtonIcon1(renderer);
        drawButtonIcon4(renderer);
    }
    
    /**
     * Opens the merchant with the given stock. Clearing shopClosed stops the scene actors while
     * the shop is open.
     */
    public final void openMerchantShop(ObjectList list) {
        shopClosed = false;
        shopOpen = true;
        currentList = list;
        shopItems = list;
        changeState(32, 5, null);
    }
    
    
    /**
     * Prepares the shop on its option page and loads the frame, label, digit and arrow images it
     * draws.
     */
    private static void initShopStock() {
        currentList.setCursorWindow(0, 6, 40);
        shopPage = 0;
        holdTicks = 0;
        shopOption = 0;
        getImage(45);
        getImage(4);
        getImage(33);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(22);
        getImage(23);
        getImage(24);
        getImage(30);
        getImage(31);
        getImage(0);
    }

    // Shop screen: buy / sell / upgrade menu and the item lists behind it
    private void drawMerchantShop(ImageRenderer renderer, Graphics graphics) {
        if (shopOpen) {
            fillScreen(graphics, 0);
            renderer.drawImage(getImage(33), 0, 0, 0, 0);
            renderer.drawImage(getImage(4), 0, 0, 0, 0);

            switch (shopPage) {
                case 0 -> {
                    int optionW = cjkCharWidth * 6;
                    int optionH = lineHeight + 4;
                    // Centres the option boxes on x 120, using the high 16 bits of
                    // ImageRenderer.anchorOffset's result for anchor 17.
                    int optionX = 120 - (short) (ImageRenderer.anchorOffset(17, 0, optionW,
                            (lineHeight + 4)) >> 16);
                    drawPanel(graphics, optionX, 54, optionW, optionH);
                    drawPanel(graphics, optionX, 99, optionW, optionH);
                    drawPanel(graphics, optionX, 144, optionW, optionH);

                    if (shopOption == 0) {
                        drawFrame(graphics, optionX, 54, optionW, optionH);
                    } else if (shopOption == 1) {
                        drawFrame(graphics, optionX, 99, optionW, optionH);
                    } else {
                        drawFrame(graphics, optionX, 144, optionW, optionH);
                    }

                    graphics.setColor(0x9ac6cb);

                    graphics.drawString("购买道具", 120, 56, 17);
                    graphics.drawString("出售道具", 120, 101, 17);
                    graphics.drawString("升级装备", 120, 146, 17);
                    drawButtonIcon1(renderer);
                    drawButtonIcon4(renderer);
                }
                case 1, 2, 3 -> {
                    if (currentList == null || currentList.size == 0) {
                        // On an empty list the back key is read here, during drawing: it returns
                        // to page 0 and resets the cursor.
                        if (isKeyPressed(64)) {
                            shopPage = 0;
                            if (currentList != null) {
                                currentList.cursor = 0;
                                currentList.scrollOffset = 0;
                            }
                        }
                        drawButtonIcon4(renderer);
                    } else {
                        int selectedRow = 0;
                        int totalPrice = 0;
                        ItemInfo[] itemArray = currentList.items;
                        int firstVisibleIndex = currentList.scrollOffset;
                        int itemCount = currentList.size;
                        int cursorIndex = currentList.cursor;
                        int maxVisibleItems = currentList.visibleCount;

                        for (int i = 0; i < maxVisibleItems; ++i) {
                            int itemIndex;
                            if ((itemIndex = firstVisibleIndex + i) >= itemCount) {
                                break;
                            }

                            int yPos = 28 + i * 36;

                            // Row price: the buy price on page 1, half of it on page 2 (75 gives
                            // 37), and on page 3 the upgrade target's buy price, or 0 when there
                            // is no target.
                            int price = itemArray[itemIndex].buyPrice;
                            if (shopPage == 2) {
                                price = itemArray[itemIndex].buyPrice >> 1;
                            } else if (shopPage == 3) {
                                // upgrade price comes from the item's upgrade target
                                if (itemArray[itemIndex].upgradeId != -1) {
                                    price = itemTemplates[itemArray[itemIndex].upgradeId].buyPrice;
                                } else {
                                    price = 0;
                                }
                            }
                            int itemBoxY = 28 + i * 36;
                            drawPanel(graphics, 6, itemBoxY, 224, 29);
                            itemArray[itemIndex].draw(renderer, 6, yPos, 39);
                            // Vertical text offset (29 - lineHeight + 3) / 4, which is 4 for a 14
                            // px line.
                            int textOffsetY = itemBoxY + ((29 - lineHeight) + 3) / 4;

                            if (shopPage == 3 && itemArray[itemIndex].upgradeId == -1) {
                                renderer.drawText(getImage(31), "--", "0123456789/+-", 220, textOffsetY + 2, digitWidth, 11, 24, 1, 0);
                            } else {
                                renderer.drawText(getImage(30), String.valueOf(price), "0123456789/+-", 220, textOffsetY + 2, digitWidth, 11, 24, 0, 0);
                            }

                            // Equipped items are named in dark red.
                            if (itemArray[itemIndex].equipped) {
                                graphics.setColor(0x660000);
                            } else {
                                graphics.setColor(0x9ac6cb);
                            }

                            graphics.drawString(itemArray[itemIndex].name, 50, textOffsetY, 20);
                            if (cursorIndex == itemIndex) {
                                // The description scrolls 3 px left per frame while its row is
                                // selected.
                                scrollX -= 3;
                                drawFrame(graphics, 6, itemBoxY, 224, 29);
                                drawPanelColored(graphics, 2, 248, 236, 52, 0);
                                // Types 0 and 6 show their own description. Other items list their
                                // positive bonuses before the description of their base template
                                // (id rounded down to a multiple of four).
                                if (itemArray[itemIndex].type == 0 || itemArray[itemIndex].type == 6) {
                                    graphics.setColor(0x89bac9);
                                    graphics.drawString(itemArray[itemIndex].description, scrollX, 251, 0);
                                    if ((scrollX + font.stringWidth(itemArray[itemIndex].description)) < 0) {
                                        scrollX = 240;
                                    }
                                } else {
                                    int templateId = itemArray[itemIndex].itemId;
                                    templateId -= templateId % 4;
                                    ItemInfo refItem = itemTemplates[templateId];
                                    StringBuffer descBuilder = new StringBuffer();

                                    if (itemArray[itemIndex].constitutionBonus > 0) {
                                        descBuilder.append(new StringBuffer().append("体+").append(itemArray[itemIndex].constitutionBonus).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].spiritBonus > 0) {
                                        descBuilder.append(new StringBuffer().append("灵+").append(itemArray[itemIndex].spiritBonus).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].powerBonus > 0) {
                                        descBuilder.append(new StringBuffer().append("力+").append(itemArray[itemIndex].powerBonus).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].defenseBonus > 0) {
                                        descBuilder.append(new StringBuffer().append("防+").append(itemArray[itemIndex].defenseBonus).append(",").toString());
                                    }
                                    descBuilder.append(refItem.description);
                                    graphics.setColor(0x89bac9);
                                    graphics.drawString(descBuilder.toString(), scrollX, 251, 0);
                                    if ((scrollX + font.stringWidth(descBuilder.toString())) < 0) {
                                        scrollX = 240;
                                    }
                                }

                                selectedRow = i;
                                renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, shopLabelWidth, 16, 36, 0, 0);
                                renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (shopLabelWidth << 1), 297, digitWidth, 11, 36, 0, 0);
                                renderer.drawText(getImage(45), "持有数", "合计价格金钱持有数", 102, 298, shopLabelWidth, 16, 36, 0, 0);
                                int ownedIdx;
                                // The owned count is found by looking up the inventory by id; 0 is
                                // shown when none is held.
                                if ((ownedIdx = itemList.indexOfId(itemArray[itemIndex].itemId)) != -1) {
                                    renderer.drawText(getImage(30), String.valueOf(itemList.items[ownedIdx].count), "0123456789/+-", 106 + shopLabelWidth * 3, 297, digitWidth, 11, 36, 0, 0);
                                } else {
                                    renderer.drawText(getImage(30), String.valueOf(0), "0123456789/+-", 106 + shopLabelWidth * 3, 297, digitWidth, 11, 36, 0, 0);
                                }
                            }
                        }

                        // quantity and total price box next to the selected row
                        if (quantityMode) {
                            // The quantity box overlaps the selected row, 6 px below its top. The
                            // total shown is buy price × quantity, half price × quantity on the
                            // sell page, or the upgrade target's price.
                            int quantityBoxY = 28 + selectedRow * 36 + 6;
                            drawPanelColored(graphics, 60, quantityBoxY, 100, 52, 0x52524a);
                            renderer.drawText(getImage(45), "合计", "合计价格金钱持有数", 62, quantityBoxY + 2, shopLabelWidth, 16, 0, 0, 0);
                            renderer.drawText(getImage(45), "价格", "合计价格金钱持有数", 62, quantityBoxY + 16 + 8, shopLabelWidth, 16, 0, 0, 0);
                            renderer.drawText(getImage(30), String.valueOf(buyQuantity), "0123456789/+-", 130, quantityBoxY + 2, digitWidth, 11, 17, 0, 0);
                            totalPrice = currentList.current().buyPrice * buyQuantity;
                            if (shopPage == 2) {
                                totalPrice = (currentList.current().buyPrice >> 1) * buyQuantity;
                            } else if (shopPage == 3) {
                                if (currentList.current().upgradeId != -1) {
                                    totalPrice = itemTemplates[currentList.current().upgradeId].buyPrice;
                                } else {
                                    totalPrice = 0;
                                }
                            }
                            renderer.drawText(getImage(30), String.valueOf(totalPrice), "0123456789/+-", 130, quantityBoxY + 16 + 8, digitWidth, 11, 17, 0, 0);
                            renderer.drawRegionAt(0, getImage(0), 137, quantityBoxY + 2, 0, 0, 7, 4);
                            renderer.drawRegionAt(0, getImage(0), 137, quantityBoxY + 3 + 4, 1, 0, 7, 4);
                        }

                        drawButtonIcon1(renderer);
                        drawButtonIcon4(renderer);
                        // The scroll bar appears only when there are more items than rows.
                        if (itemCount > maxVisibleItems) {
                            drawScrollBar(graphics, 231, 28, 5, maxVisibleItems * 36 - 7, firstVisibleIndex, maxVisibleItems, itemCount);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys are ignored while a message is showing.
     */
    private void handleMerchantInput() {
        if (!messageShowing) {
            switch (shopPage) {
                case 0:
                    if (isKeyPressed(48)) {
                        // shopOption picks the option: 0 buys from the shop list, 1 sells from the
                        // whole inventory, and 2 upgrades from a filtered copy of it.
                        if (shopOption == 0) {
                            shopPage = 1;
                            currentList = shopItems;
                        } else if (shopOption == 1) {
                            shopPage = 2;
                            currentList = itemList;
                            currentList.setCursorWindow(0, 6, 40);
                        } else {
                            shopPage = 3;
                            currentList = itemList.filterEquipment();
                            currentList.setCursorWindow(0, 6, 40);
                        }

                        scrollX = 120;
                        clearKeys();
                        return;
                    }

                    if (isKeyPressed(4)) {
                        // shopOption stays within 0..2, matching the three options drawn at y 54,
                        // 99 and 144.
                        if (shopOption > 0) {
                            --shopOption;
                        }
                        return;
                    }

                    if (isKeyPressed(8)) {
                        if (shopOption < 2) {
                            ++shopOption;
                        }
                        return;
                    }

                    if (isKeyPressed(64)) {
                        clearKeys();
                        changeState(10, 2, null);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    if (!quantityMode) {
                        // Navigation keys move the list cursor and restart the description at x
                        // 120.
                        if (currentList.handleNavigation()) {
                            scrollX = 120;
                            return;
                        }

                        // Confirm opens the quantity box at 1.
                        if (isKeyPressed(48)) {
                            holdTicks = 0;
                            buyQuantity = 1;
                            quantityMode = true;
                            clearKeys();
                        } else if (isKeyPressed(64)) {
                            shopPage = 0;
                            currentList.cursor = 0;
                            currentList.scrollOffset = 0;
                            clearKeys();
                        }
                        return;
                    }

                    if (isKeyPressed(4)) {
                        // shopOption is unchanged inside the submenu, so 0 here means buying.
                        // Buying is capped at 99; selling is capped at the count owned.
                        if (shopOption == 0) {
                            if (buyQuantity < 99) {
                                ++buyQuantity;
                            }
                            return;
                        }

                        if (buyQuantity < currentList.current().count) {
                            ++buyQuantity;
                        }
                        return;
                    }

                    if (isKeyPressed(8)) {
                        if (buyQuantity > 1) {
                            --buyQuantity;
                        }
                        return;
                    }

                    int totalPrice;
                    // holding a key repeats the change after a short delay
                    if (isKeyHeld(4)) {
                        ++holdTicks;
                        // Repeats begin once holdTicks passes 10, on the 11th held tick, and then
                        // change the quantity by one per tick.
                        if (holdTicks > 10) {
                            if (shopOption == 0) {
                                if (buyQuantity < 99) {
                                    ++buyQuantity;
                                }
                                return;
                            }

                            if (buyQuantity < currentList.current().count) {
                                ++buyQuantity;
                            }
                        }
                        return;
                    }

                    if (isKeyHeld(8)) {
                        ++holdTicks;
                        if (holdTicks > 10 && buyQuantity > 1) {
                            --buyQuantity;
                        }
                        return;
                    }

                    // Mask 12 covers both quantity keys; when released(12) reports a release, the
                    // hold count resets.
                    if (released(12)) {
                        holdTicks = 0;
                        return;
                    }

                    if (isKeyPressed(48)) {
                        if (currentList != null && currentList.size != 0) {
                            // Payment is the full total when buying and half the total when
                            // selling: 3 items at 100 cost 300 or sell for 150.
                            totalPrice = currentList.current().buyPrice * buyQuantity;
                            int payment = shopOption == 0 ? totalPrice : totalPrice >> 1;

                            if (shopOption == 0) {
                                // Buying checks the gold first and adds one copy per unit. The box
                                // stays open when gold is short.
                                if (Sprite.Player2.gold >= payment) {
                                    quantityMode = false;
                                    Sprite.Player2.gold -= payment;
                                    for (int i = 0; i < buyQuantity; ++i) {
                                        itemList.add(currentList.current().copy());
                                    }
                                } else {
                                    showMessage("金钱不足", true, false);
                                }
                            } else {
                                quantityMode = false;
                                if (payment > 0) {
                                    Sprite.Player2.gold += payment;
                                    // selling the last equipped piece takes it off
                                    if (currentList.current().equipped && currentList.current().count <= buyQuantity) {
                                        equipment.set(new ItemInfo(), equipment.indexOfId(currentList.current().itemId));
                                        Sprite.Player2.setLevel(Sprite.Player2.level);
                                    }

                                    // Removes one unit per pass and points currentList back at the
                                    // inventory, which is the list the sell page shows.
                                    for (int i = 0; i < buyQuantity; ++i) {
                                        itemList.remove(currentList.current());
                                        currentList = itemList;
                                    }
                                }
                            }

                            clearKeys();
                            return;
                        }
                        return;
                    }

                    if (isKeyPressed(64)) {
                        quantityMode = false;
                        clearKeys();
                        return;
                    }
                    break;
                case 3:
                    if (currentList.handleNavigation()) {
                        scrollX = 120;
                        return;
                    }

                    // After an upgrade the equipment-only view is rebuilt, because upgradeItem
                    // replaces the item in itemList.
                    if (isKeyPressed(48)) {
                        upgradeItem(currentList.current());
                        currentList = itemList.filterEquipment();
                        currentList.setCursorWindow(0, 6, 40);
                        clearKeys();
                    } else if (isKeyPressed(64)) {
                        clearKeys();
                        shopPage = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Ends the shop: scene actors may run again once shopClosed is set, the quantity returns to 1
     * and the shop images are dropped.
     */
    public static void closeMerchantShop() {
        shopClosed = true;
        shopOpen = false;
        currentList = null;
        buyQuantity = 1;
        releaseImageAt(45);
        releaseImageAt(4);
        releaseImageAt(33);
        getImage(19);
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(22);
        releaseImageAt(23);
        releaseImageAt(24);
        releaseImageAt(0);
        clearKeys();
    }

    /**
     * Opens the skill shop on its option page with cursors cleared. shopOpen and shopClosed are
     * set as for the merchant, so the scene actors pause.
     */
    private void initSkillPage() {
        descScrollX = 0;
        skillCursor = 0;
        skillScroll = 0;
        shopClosed = false;
        shopOpen = true;
        page = 0;

        for (int i = 0; i < cursorPos.length; ++i) {
            cursorPos[i] = 0;
        }

        getImage(44);
        getImage(45);
        getImage(4);
        getImage(33);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(22);
        getImage(23);
        getImage(24);
        getImage(30);
        getImage(31);
        clearKeys();
    }

    private static void closeSkillPage() {
        masterSkills = null;
        shopClosed = true;
        shopOpen = false;
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(22);
        releaseImageAt(23);
        releaseImageAt(24);
        releaseImageAt(44);
        releaseImageAt(45);
        clearKeys();
    }

    /**
     * Page 0 picks buy (page 1) or upgrade (page 2). Back leaves for the scene with flags 2, which
     * frees the shop images.
     */
    private void handleSkillInput() {
        switch (page) {
            case 0:
                if (isKeyPressed(4)) {
                    if (cursorPos[page] > 0) {
                        --cursorPos[page];
                    }
                    return;
                }

                if (isKeyPressed(8)) {
                    if (cursorPos[page] < 1) {
                        ++cursorPos[page];
                    }
                    return;
                }

                if (isKeyPressed(48)) {
                    switch (cursorPos[page]) {
                        case 0:
                            page = 1;
                            break;
                        case 1:
                            page = 2;
                            break;
                    }
                    clearKeys();
                    return;
                }

                if (isKeyPressed(64)) {
                    changeState(10, 2, null);
                    return;
                }
                break;
            case 1:
                if (isKeyPressed(4)) {
                    if (skillCursor > 0) {
                        --skillCursor;
                        // skillScroll is the first visible row of a six-row window. Moving up past it
                        // scrolls the window up by one.
                        if (skillCursor < skillScroll) {
                            --skillScroll;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (isKeyPressed(8)) {
                    if (skillCursor < masterSkills.length - 1) {
                        ++skillCursor;
                        // Moving past the last visible row scrolls the window down. For example,
                        // with skillScroll 0, selecting index 6 makes skillScroll 1.
                        if (skillCursor > skillScroll + 6 - 1) {
                            ++skillScroll;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                UnitData shopItem;
                if (isKeyPressed(64)) {
                    this.page = 0;
                    descScrollX = 120;
                    skillCursor = 0;
                    skillScroll = 0;
                    clearKeys();
                } else if (isKeyPressed(48)) {
                    // Purchase checks run in this order: already learned (same typeId), not enough
                    // gold, level too low. The masterSkills entry itself is added to
                    // learnedSkills.
                    shopItem = masterSkills[skillCursor];

                    for (int i = 0; i < learnedSkills.size; ++i) {
                        if (((UnitData) learnedSkills.get(i)).typeId == shopItem.typeId) {
                            showMessage("技能已存在", true, false);
                            return;
                        }
                    }

                    if (Sprite.Player2.gold < shopItem.baseValue) {
                        showMessage("金钱不足", true, false);
                        return;
                    }

                    if (Sprite.Player2.level < shopItem.requiredLevel) {
                        showMessage("等级不足", true, false);
                        return;
                    }

                    showMessage("购买成功", true, false);
                    Sprite.Player2.gold -= shopItem.baseValue;
                    learnedSkills.add(shopItem);
                    clearKeys();
                }
                break;
            case 2:
                if (isKeyPressed(4)) {
                    if (skillCursor > 0) {
                        --skillCursor;
                        if (skillCursor < skillScroll) {
                            --skillScroll;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (isKeyPressed(8)) {
                    if (skillCursor < learnedSkills.size - 1) {
                        ++skillCursor;
                        if (skillCursor > skillScroll + 6 - 1) {
                            ++skillScroll;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (isKeyPressed(64)) {
                    page = 0;
                    descScrollX = 120;
                    skillCursor = 0;
                    skillScroll = 0;
                    clearKeys();
                } else if (isKeyPressed(48)) {
                    // The upgrade cost comes from getGradeValue. Gold is checked before the grade
                    // cap of 4, so a maxed skill with too little gold reports the gold message.
                    shopItem = (UnitData) learnedSkills.get(skillCursor);
                    if (Sprite.Player2.gold < shopItem.getGradeValue()) {
                        showMessage("金钱不足", true, false);
                        return;
                    }

                    if (shopItem.grade >= 4) {
                        showMessage("已经为最大等级", true, false);
                        return;
                    }

                    showMessage("升级成功", true, false);
                    Sprite.Player2.gold -= shopItem.getGradeValue();
                    shopItem.upgrade();
                    clearKeys();
                }
                break;
        }
    }

    /**
     * Skill shop screen. On the buy page the price shows as '--' for owned skills, in grey digits
     * (image 31) when the level is too low, and in normal digits (image 30) otherwise. The upgrade
     * page shows '--' at grade 4 and the grade cost otherwise.
     */
    private void drawSkillPage(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(33), 0, 0, 0, 0);
        renderer.drawImage(getImage(4), 0, 0, 0, 0);

        switch (page) {
            case 0:
                int skillPanelW = cjkCharWidth * 6;
                int skillOptionH = lineHeight + 4;
                int skillPanelX = 120 - (short) (ImageRenderer.anchorOffset(17, 0, skillPanelW, (lineHeight + 4)) >> 16);
                drawPanel(graphics, skillPanelX, 54, skillPanelW, skillOptionH);
                drawPanel(graphics, skillPanelX, 99, skillPanelW, skillOptionH);

                if (cursorPos[page] == 0) {
                    drawFrame(graphics, skillPanelX, 54, skillPanelW, skillOptionH);
                } else {
                    drawFrame(graphics, skillPanelX, 99, skillPanelW, skillOptionH);
                }

                graphics.setColor(0x9ac6cb);
                graphics.drawString("购买技能", 120, 56, 17);
                graphics.drawString("升级技能", 120, 101, 17);
                break;
            case 1:
                int length = masterSkills.length;
                int yPos;
                int stringY;

                for (int i = 0; i < 6; ++i) {
                    int j = skillScroll + i;
                    if (j >= length) {
                        break;
                    }

                    UnitData unit = masterSkills[j];
                    int rowY = 28 + i * 36;
                    // Name offset within a 36 px row: (36 - lineHeight + 3) / 4, which is 6 for a
                    // 14 px line.
                    stringY = rowY + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, rowY, 224, 29);
                    unit.draw(renderer, 6, rowY);
                    graphics.setColor(0x9ac6cb);
                    graphics.drawString(unit.name, 50, stringY, 20);
                    boolean owned = false;

                    int k;
                    for (k = 0; k < learnedSkills.size; ++k) {
                        if (((UnitData) learnedSkills.get(k)).typeId == unit.typeId) {
                            owned = true;
                            break;
                        }
                    }

                    if (owned) {
                        renderer.drawText(getImage(31), "--", "0123456789/+-", 220, stringY + 5, digitWidth, 11, 24, 1, 0);
                    } else if (Sprite.Player2.level < unit.requiredLevel) {
                        renderer.drawText(getImage(31), String.valueOf(unit.baseValue), "0123456789/+-", 220, stringY + 5, digitWidth, 11, 24, 0, 0);
                    } else {
                        renderer.drawText(getImage(30), String.valueOf(unit.baseValue), "0123456789/+-", 220, stringY + 5, digitWidth, 11, 24, 0, 0);
                    }

                    if (skillCursor == j) {
                        descScrollX -= 3;
                        if (descScrollX + font.stringWidth(unit.description) < 0) {
                            descScrollX = 240;
                        }

                        graphics.setColor(0);
                        drawPanelColored(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(0x89bac9);
                        graphics.drawString(unit.description, descScrollX, 251, 0);
                        graphics.setColor(0x9142d3);
                        graphics.drawRect(3, rowY - 3, 44, 34);
                        graphics.setColor(0xecf5f4);
                        graphics.drawRect(4, rowY - 2, 42, 32);
                        graphics.setColor(0x502aa6);
                        graphics.drawRect(5, rowY - 1, 40, 30);
                        renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, shopLabelWidth, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (shopLabelWidth << 1), 300, digitWidth, 11, 36, 0, 0);
                    }
                }

                // The scroll bar appears beyond six entries. Its 209 px track is six 36 px rows
                // less 7.
                if (length > 6) {
                    drawScrollBar(graphics, 231, 28, 5, 209, skillScroll, 6, length);
                }

                drawButtonIcon1(renderer);
                drawButtonIcon4(renderer);
                return;
            case 2:
                int len = learnedSkills.size;
                int k;
                for (k = 0; k < 6; ++k) {
                    int j = skillScroll + k;
                    if (j >= len) {
                        break;
                    }
                    UnitData unit = (UnitData) learnedSkills.get(j);
                    yPos = 28 + k * 36;
                    stringY = yPos + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, yPos, 224, 29);
                    unit.draw(renderer, 6, yPos);
                    graphics.setColor(0x9ac6cb);
                    graphics.drawString(unit.name, 50, stringY, 20);
                    if (unit.grade == 4) {
                        renderer.drawText(getImage(31), "--", "0123456789/+-", 220, stringY + 5, digitWidth, 11, 24, 1, 0);
                    } else {
                        renderer.drawText(getImage(30), String.valueOf(unit.getGradeValue()), "0123456789/+-", 220, stringY + 5, digitWidth, 11, 24, 0, 0);
                    }

                    if (skillCursor == j) {
                        descScrollX -= 3;
                        if (descScrollX + font.stringWidth(unit.description) < 0) {
                            descScrollX = 240;
                        }

                        graphics.setColor(0);
                        drawPanelColored(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(0x89bac9);
                        graphics.drawString(unit.description, descScrollX, 251, 0);
                        graphics.setColor(0x9142d3);
                        graphics.drawRect(3, yPos - 3, 44, 34);
                        graphics.setColor(0xecf5f4);
                        graphics.drawRect(4, yPos - 2, 42, 32);
                        graphics.setColor(0x502aa6);
                        graphics.drawRect(5, yPos - 1, 40, 30);
                        renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, shopLabelWidth, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (shopLabelWidth << 1), 300, digitWidth, 11, 36, 0, 0);
                        renderer.drawText(getImage(44), "等级", "力防灵体躲闪暴击护武经验气血等级金", 102, 300, labelFontSize, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(unit.grade), "0123456789/+-", 106 + shopLabelWidth * 3, 300, digitWidth, 11, 36, 0, 0);
                    }
                }

                if (len > 6) {
                    drawScrollBar(graphics, 231, 28, 5, 209, skillScroll, 6, len);
                }
                break;
            default:
                return;
        }

        drawButtonIcon1(renderer);
        drawButtonIcon4(renderer);
    }

    /**
     * Shows text in a box sized to fit it and centred horizontally: a 50 px string gives messageX
     * = (240 - 54) >> 1 = 93. In the scene the box sits at y 106; elsewhere it is centred
     * vertically. modal sends keys to handleMessageInput.
     */
    public final void showMessage(String text, boolean modal, boolean timed) {
        messageModal = modal;
        messageShowing = true;
        message = text;
        messageTimer = 0;
        messageTimed = timed;
        messageX = 240 - (font.stringWidth(this.message) + 4) >> 1;
        if (screenId == 10) {
            messageY = 106;
        } else {
            messageY = 320 - (lineHeight + 4) >> 1;
        }
    }

    private void clearMessageText() {
        message = null;
    }

    /**
     * Does nothing while Guard.isBlocked() is true, so the box stays up.
     */
    private void hideMessage() {
        Object ignored = null;
        if (Guard.isBlocked()) {
            return;
        }

        messageShowing = false;
        clearMessageText();
    }

    /**
     * A timed message closes when its counter passes 10, on the 11th tick.
     */
    private void updateMessageTimer() {
        if (messageTimed) {
            ++messageTimer;
            if (messageTimer > 10) {
                hideMessage();
            }
        }
    }

    /**
     * Untimed modal messages close on mask 112, the 48 and 64 masks together.
     */
    private void handleMessageInput() {
        if (messageModal && !messageTimed && isKeyPressed(112)) {
            message.equals("金钱不足");
            hideMessage();
            clearKeys();
        }
    }

	/**
	 * The box is the text width plus 4 by one line plus 4. Modal boxes also draw both button
	 * icons.
	 */
	private void drawMessage(ImageRenderer renderer, Graphics graphics) {
		if (!messageShowing) {
			return;
		}
		int w = font.stringWidth(message) + 4;
		int h = lineHeight + 4;
		graphics.setColor(1118992);
		graphics.fillRect(messageX, messageY, w, h);
		graphics.setColor(16777215);
		graphics.drawRect(messageX, messageY, w, h);
		graphics.setColor(16777215);
		graphics.drawString(message, messageX + 2, messageY + 2, 0);
		if (messageModal) {
			drawButtonIcon1(renderer);
			drawButtonIcon2(renderer);
		}
	}

	/**
	 * Preparation of state 20: marks the menu active, so handleInput ignores scene keys, and
	 * resets the cursor.
	 */
	private static void activateMenu() {
		menuActive = true;
		gameMenuCursor = 0;
	}

	/**
	 * Loads the images the menu and the character pages need, then opens state 20 with flags 4
	 * only. The scene stays loaded and keeps drawing behind the menu.
	 */
	private void openGameMenu() {
		KeyInput.clearKeys();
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

		loadImages(gameMenuIds);
		changeState(20, 4, null);
	}

	/**
	 * Returns to the scene with flags 0. There is no preparation, so resetGame does not run and
	 * the scene carries on where it was.
	 */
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
		changeState(10, 0, null);
	}

	/**
	 * Draws the scene, then a bordered box with one entry per line; the selected entry uses a
	 * lighter colour.
	 */
	private void drawGameMenu(ImageRenderer renderer, Graphics graphics) {
		drawSceneLayers(renderer, graphics);
		graphics.setColor(13027014);
		graphics.fillRect(menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
		graphics.setColor(0);
		graphics.fillRect(menuBoxX + 1, menuBoxY + 1, menuBoxWidth - 2,
				menuBoxHeight - 2);
		for (int i = 0; i < menuItems.length; i++) {
			if (i == gameMenuCursor) {
				graphics.setColor(14335377);
			} else {
				graphics.setColor(9026249);
			}
			graphics.drawString(menuItems[i], menuTextX, menuTextY + i
					* menuLineHeight, 0);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	private void handleGameMenuInput() {
		if (KeyInput.isKeyPressed(4)) {
			if (gameMenuCursor > 0) {
				gameMenuCursor--;
			}
		} else if (KeyInput.isKeyPressed(8)) {
			if (gameMenuCursor + 1 < menuItems.length) {
				gameMenuCursor++;

			}
		} else if (KeyInput.isKeyPressed(48)) {
			switch (gameMenuCursor) {
			case 0:
				openRolePage();
				break;
			case 1:
				leaveMenu();
				break;
			case 2:
				// Options get {20}, so they return to this menu.
				changeState(7, 4, new Integer[] { new Integer(20) });
				break;
			case 3:
				// leaveMenu queues state 10, but screenId stays 20 until finishTransition runs, so
				// the flags-15 change below releases state 20, which frees nothing. The scene is
				// freed by the explicit releaseResources call.
				leaveMenu();
				releaseResources();
				changeState(4, 15, null);
				break;
			case 4:
				exitRequested = true;
				break;
			}
		} else if (KeyInput.isKeyPressed(64)) {
			leaveMenu();
		}
	}

	/**
	 * Stops the current sound and clears keys. resumeGame restarts the remembered sound.
	 */
	private void pauseGame() {
		gamePaused = true;

		stopCurrentSound();
		KeyInput.clearKeys();
	}

	private void resumeGame() {
		gamePaused = false;
		playSound(currentSound, currentLoops);
		KeyInput.clearKeys();
	}

	private void drawPaused(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(0);
		graphics.drawString("暂停中", 121, 161, 17);
		graphics.setColor(16777215);
		graphics.drawString("暂停中", 120, 160, 17);
		drawButtonIcon2(renderer);
	}

	private void handlePauseInput() {
		if (KeyInput.isKeyPressed(64)) {
			resumeGame();
		}
	}

	/**
	 * Writes the persistent flags and pageState in the fixed order that loadSettings reads. The
	 * save in finally runs even after a write error.
	 */
	private static void saveSettings() {
		RecordWriter settings = null;
		try {
			settings = new RecordWriter("XYtwosms");
			settings.writeBoolean(attackFlag);
			settings.writeBoolean(defenseFlag);
			settings.writeBoolean(audioEnabled);
			settings.writeBoolean(hintFlag);
			settings.writeBoolean(menuOpen);
			settings.writeBoolean(buyMode);
			settings.writeBoolean(flagV);
			settings.writeBoolean(flagW);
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

	/**
	 * Reads the flags in the order saveSettings writes them. A failure part-way leaves the fields
	 * not yet read unchanged and is ignored.
	 */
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
			flagV = settings.readBoolean();
			flagW = settings.readBoolean();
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

	private static void resetTabIndex() {
		listIndex = 0;
	}

	/**
	 * Opens the character page (state 21) with flags 4; resetTabIndex then selects the first tab.
	 */
	public final void openRolePage() {
		changeState(21, 4, null);
	}

	/**
	 * Back from the role page: to the scene with flags 2 when it was opened from there, otherwise
	 * to the in-game menu.
	 */
	private void handleBackKey() {
		if (backPending) {
			backPending = false;
			changeState(10, 2, null);
		} else {
			changeState(20, 2, null);
		}
	}

	/**
	 * Opens the page for a tab: 0 role, 1 skills, 2 inventory, 3 equipment, 4 shortcuts. Each
	 * opens with flags 4 and leaves the previous page's images in place.
	 */
	private void selectMenuItem(int index) {
		switch (index) {
		case 0: {
			openRolePage();
			break;
		}
		case 1: {
			openSkillList();
			break;
		}
		case 2: {
			openInventoryPage();
			break;
		}
		case 3: {
			openEquipPage();
			break;
		}
		case 4: {
			openSlotPage();
			break;
		}
		}
	}

	/**
	 * Role page: portrait image 35, a right-hand column with level, hp, mp and exp panels, then
	 * two columns of attributes. Labels are cut from image 44 at labelFontSize per glyph, and
	 * numbers from digit image 30 at digitWidth per glyph.
	 */
	private void drawStats(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		drawBackground(renderer, graphics);
		renderer.drawImage(getImage(35), 14, 45, 0, 0);
		drawPanel(graphics, 80, 45, 140, 18);

		renderer.drawText(getImage(44), "等级",
				"力防灵体躲闪暴击护武经验气血等级金", 82, 47, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.level + "",
				"0123456789/+-", 166, 48, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 80, 73, 140, 18);

		renderer.drawText(getImage(44), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 75,
				labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.hp + "/"
				+ Sprite.Player2.maxHp, "0123456789/+-", 166, 76, digitWidth,
				11, 17, 0, 0);

		drawPanel(graphics, 80, 101, 140, 18);

		renderer.drawText(getImage(44), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 103,
				labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), Sprite.Player2.mp + "/"
				+ Sprite.Player2.maxMp, "0123456789/+-", 166, 104, digitWidth,
				11, 17, 0, 0);

		drawPanel(graphics, 80, 129, 140, 18);

		renderer.drawText(getImage(44), "经验",
				"力防灵体躲闪暴击护武经验气血等级金", 82, 131, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.exp + "/"
				+ Sprite.Player2.expNext, "0123456789/+-", 166, 132,
				digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 14, 160, 90, 18);

		renderer.drawText(getImage(44), "体",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 162, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.constitution,
				"0123456789/+-", leftValueX, 163, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 14, 188, 90, 18);

		renderer.drawText(getImage(44), "灵",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 190, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.spirit,
				"0123456789/+-", leftValueX, 191, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 14, 216, 90, 18);

		renderer.drawText(getImage(44), "防",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 218, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.defense,
				"0123456789/+-", leftValueX, 219, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 14, 244, 90, 18);

		renderer.drawText(getImage(44), "力",
				"力防灵体躲闪暴击护武经验气血等级金", 18, 246, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.power,
				"0123456789/+-", leftValueX, 247, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 118, 160, 90, 18);

		renderer.drawText(getImage(44), "武",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 162, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.weapon,
				"0123456789/+-", rightValueX, 163, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 118, 188, 90, 18);

		renderer.drawText(getImage(44), "护",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 190, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.guard,
				"0123456789/+-", rightValueX, 191, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 118, 216, 90, 18);

		renderer.drawText(getImage(44), "暴击",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 218, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.critical,
				"0123456789/+-", rightValueX, 219, digitWidth, 11, 17, 0, 0);

		drawPanel(graphics, 118, 244, 90, 18);

		renderer.drawText(getImage(44), "金",
				"力防灵体躲闪暴击护武经验气血等级金", 120, 246, labelFontSize, 16, 0, 2, 0);

		renderer.drawText(getImage(30), "" + Sprite.Player2.gold,
				"0123456789/+-", rightValueX, 247, digitWidth, 11, 17, 0, 0);

		drawButtonIcon4(renderer);
	}

	/**
	 * Masks 1 and 2 step through the five tabs and wrap around: left from tab 0 opens tab 4.
	 */
	private void handleRolePageInput() {
		if (KeyInput.isKeyPressed(1)) {
			listIndex--;
			if (listIndex < 0) {
				listIndex = pageTabs.length - 1;
			}
			selectMenuItem(listIndex);
		} else if (KeyInput.isKeyPressed(2)) {
			listIndex++;
			if (listIndex > pageTabs.length - 1) {
				listIndex = 0;
			}
			selectMenuItem(listIndex);
		} else if (KeyInput.isKeyPressed(64)) {
			handleBackKey();
		}
	}

	private static void initEquipList() {
		equipment.setCursorWindow(0, 5, 36);
	}

	private void openEquipPage() {
		changeState(22, 4, null);
	}

	/**
	 * Leaves a character page: to the scene with flags 2 when it was opened through the scene
	 * shortcut, otherwise back to the in-game menu with flags 0, so the menu is not prepared
	 * again.
	 */
	private void exitToMenu() {
		currentList = null;
		if (backPending) {
			backPending = false;
			changeState(10, 2, null);
		} else {
			changeState(20, 0, null);
		}
	}

	/**
	 * Lists the five equipment slots 40 px apart from y 40. Each slot's icon is drawn from image 9
	 * with the slot index as region index, and empty slots show '无'.
	 */
	private void drawEquipPage(ImageRenderer renderer, Graphics graphics) {
		if (Guard.isBlocked()) {
			return;
		}
		fillScreen(graphics, 0);
		drawBackground(renderer, graphics);
		ItemInfo[] itemArray = equipment.items;
		int scrollOffset = equipment.scrollOffset;
		int itemCount = equipment.size;
		int cursor = equipment.cursor;
		int pageSize = equipment.visibleCount;
		for (int i = 0; i < pageSize; i++) {
			int index = scrollOffset + i;
			if (index >= itemCount) {
				break;
			}
			// 物品槽背景与图标
			int x = 15;
			int y = 40 + i * 40;
			int ty = y + (29 - lineHeight + 3) / 4;
			drawPanel(graphics, x, y, 200, 29);
			renderer.drawRegionAt(index, getImage(9), x, y, 0, 0, 39, 29);
			// The highlight shows only while the equipment is in selection mode and the cursor is on
			// this row. It is three nested rectangles, shrinking from 44x34 to 40x30.
			if (cursor == index && equipment.focused) {
				graphics.setColor(9519827);
				graphics.drawRect(12, y - 3, 44, 34);
				graphics.setColor(15529460);
				graphics.drawRect(13, y - 2, 42, 32);
				graphics.setColor(5253798);
				graphics.drawRect(14, y - 1, 40, 30);
			}
			if (itemArray[index].itemId > -1) {
				graphics.setColor(10143435);
				graphics.drawString(itemArray[index].name, 80 - 14, ty + 1, 0);
			} else {
				graphics.setColor(10143435);
				graphics.drawString("无", 80 - 14, ty + 1, 0);
			}
		}
		if (itemCount > pageSize) {
			drawScrollBar(graphics, 231, 40, 5, pageSize * 40 - 11, scrollOffset,
					pageSize, itemCount);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	/**
	 * equipment.focused selects between two modes. When true, keys move inside the equipment, confirm acts on
	 * the cursor row and back leaves the mode. When false, left/right switch pages, confirm enters
	 * the mode and back closes the screen.
	 */
	private void handleEquipPageInput() {
		if (equipment.focused) {
			if (equipment.handleNavigation()) {
				return;
			} else if (KeyInput.isKeyPressed(48)) {
				switch (equipment.cursor) {
				case 0: {
					openWeaponList();
					break;
				}
				case 1: {
					openArmourList();
					break;
				}
				case 2: {
					openHelmetList();
					break;
				}
				case 3: {
					openBootsList();
					break;
				}
				case 4: {
					openPendantList();
					break;
				}
				}
				KeyInput.clearKeys();
			} else if (KeyInput.isKeyPressed(64)) {
				equipment.focused = false;
				equipment.cursor = 0;
			}
		} else if (KeyInput.isKeyPressed(1)) {

			listIndex--;
			if (listIndex < 0) {
				listIndex = pageTabs.length - 1;
			}
			selectMenuItem(listIndex);
		} else if (KeyInput.isKeyPressed(2)) {
			listIndex++;
			if (listIndex > pageTabs.length - 1) {
				listIndex = 0;
			}
			selectMenuItem(listIndex);
		} else if (KeyInput.isKeyPressed(48)) {
			equipment.focused = true;
			equipment.cursor = 0;
			KeyInput.clearKeys();
		} else if (KeyInput.isKeyPressed(64)) {
			equipment.focused = false;
			equipment.cursor = 0;
			exitToMenu();
		}
	}

	/**
	 * Equips item into an equipment slot. If the slot is occupied and the equipment already holds this itemId
	 * in any slot, it refuses. Otherwise the old item's attack and defense bonuses are subtracted
	 * before the new one is placed, and stats are recalculated at the end.
	 */
	private static boolean equipItem(ItemInfo item, int slot) {
		ItemInfo equipped = equipment.items[slot];
		if (equipped.itemId > -1) {
			if (equipment.indexOfId(item.itemId) > -1) {
				getInstance().showMessage("已经装备", true, false);
				return false;
			}
			equipped.equipped = false;
			Sprite.Player2.power -= equipped.powerBonus;
			Sprite.Player2.defense -= equipped.defenseBonus;
		}
		item.equipped = true;
		equipment.set(item, slot);

		// The weapon kind comes from the item name. '断魂秋星' is tested before '秋星刃' and '无影', and
		// any other name sets the default kind.
		if (item.name.indexOf("断魂秋星") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_STAR;
		} else if (item.name.indexOf("秋星刃") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_BLADE;
		} else if (item.name.indexOf("无影") > -1) {
			Sprite.equipKind = Sprite.EQUIP_KIND_BLADE;
		} else {
			Sprite.equipKind = Sprite.EQUIP_KIND_DEFAULT;
		}
		// The slot-1 image is swapped only outside the oblique view and only for the hero's animation, id 95.
		if ((obliqueView == false) && (Sprite.Player2.animId == 95)) {
			if (Sprite.equipKind == Sprite.EQUIP_KIND_DEFAULT) {
				Sprite.Player2.images[1] = getImage(48);
			} else if (Sprite.equipKind == Sprite.EQUIP_KIND_BLADE) {
				Sprite.Player2.images[1] = getImage(46);
			} else if (Sprite.equipKind == Sprite.EQUIP_KIND_STAR) {
				Sprite.Player2.images[1] = getImage(47);
			}
		}

		Sprite.Player2.recalcStats(Sprite.Player2.level);
		return true;
	}

	/**
	 * Usable items are equipped into the slot under the equipment cursor. Type 0 items are consumed and
	 * removed from itemList. Any other type returns true with no effect.
	 */
	public static boolean useItem(ItemInfo item) {
		if (item.isEquipment()) {
			return equipItem(item, equipment.cursor);
		}
		if (item.type == 0) {
			Sprite.Player2.gainHp(item.hpRestore);
			Sprite.Player2.gainMp(item.mpRestore);
			Sprite.Player2.bonusAtk += item.powerBonus;
			Sprite.Player2.bonusDef += item.defenseBonus;
			Sprite.Player2.bonusLevel += item.levelBonus;
			// Recalculates stats from level plus the accumulated bonusLevel, not from level alone.
			Sprite.Player2.recalcStats(Sprite.Player2.level
					+ Sprite.Player2.bonusLevel);
			itemList.remove(item);
		}
		return true;
	}

	/**
	 * Refuses, with a timed message, when the level or mp is short, and returns false without a
	 * message in oblique view. Otherwise it spends the mp, heals healPercent of max hp (20 of 300
	 * gives 60), adds mpGain, then spawns effect sprites owned by Player2 at its z-order.
	 */
	public static boolean castSkill(UnitData skill) {
		if (Sprite.Player2.level < skill.requiredLevel) {
			getInstance().showMessage("等级不足", false, true);
			return false;
		} else if (Sprite.Player2.mp < skill.mpCost) {
			getInstance().showMessage("气力不足", false, true);
			return false;
		} else if (obliqueView) {
			return false;
		}
		Sprite.Player2.mp -= skill.mpCost;
		Sprite.Player2.gainHp(skill.healPercent * Sprite.Player2.maxHp / 100);
		Sprite.Player2.gainMp(skill.mpGain);
		int slot = -1;
		// 每个背包槽占 6 个整数
		for (int i = 0; i < Sprite.Player2.inventory.length / 6; i++) {
			if ((Sprite.Player2.inventory[i * 6 + 3] == 1)
					&& (skill.kind == 1)) {
				slot = i;
				if (Sprite.Player2.inventory[i * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i);
					break;
				}
			} else if ((Sprite.Player2.inventory[i * 6 + 3] == 6)
					&& (skill.kind == 6)) {
				slot = i;
				if (Sprite.Player2.inventory[i * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i);
					break;
				}
			} else if (Sprite.Player2.inventory[i * 6 + 3] == skill.kind) {
				slot = i;
				if (Sprite.Player2.inventory[i * 6 + 4] == 1) {
					Sprite.Player2.removeSlot(i);
					break;
				}
			}
		}
		// Kinds 1 and 6 spawn one sprite from the single-effect animation. Other matches, and the
		// case with no match, spawn effectCount sprites from effectAnim.
		if ((slot > -1) && (Sprite.Player2.inventory[slot * 6 + 3] == 1)) {
			Sprite sprite = createSprite(skill.singleEffectAnim, skill.singleEffectState);
			sprite.owner = Sprite.Player2;
			sprite.zOrder = sprite.owner.zOrder;

			sprite.prepare();
		} else if ((slot > -1) && (Sprite.Player2.inventory[slot * 6 + 3] == 6)) {
			Sprite sprite = createSprite(skill.singleEffectAnim, skill.singleEffectState);
			sprite.owner = Sprite.Player2;
			sprite.zOrder = sprite.owner.zOrder;

			sprite.prepare();
		} else if ((slot > -1) && (Sprite.Player2.inventory[slot * 6 + 3] == 9)) {
			for (int i = 0; i < skill.effectCount; i++) {
				Sprite sprite = createSprite(skill.effectAnim, skill.effectState);
				sprite.owner = Sprite.Player2;
				sprite.zOrder = sprite.owner.zOrder;

				sprite.prepare();
			}
		} else {
			for (int i = 0; i < skill.effectCount; i++) {
				Sprite sprite = createSprite(skill.effectAnim, skill.effectState);
				sprite.owner = Sprite.Player2;
				sprite.zOrder = sprite.owner.zOrder;

				sprite.prepare();
			}
		}

		return true;
	}

	/**
	 * Replaces an item with a fresh copy of its upgrade template and charges that template's buy
	 * price.
	 */
	private static boolean upgradeItem(ItemInfo item) {
		int upgradeId = item.upgradeId;
		if (upgradeId == -1) {
			getInstance().showMessage("无法升级", true, false);
			return false;
		}
		// Gold is checked and deducted before any swap, so a refusal leaves the equipment and gold
		// unchanged.
		ItemInfo next = itemTemplates[upgradeId].copy();
		if (Sprite.Player2.gold < next.buyPrice) {
			getInstance().showMessage("金钱不足", true, false);
			return false;
		} else {
			Sprite.Player2.gold -= next.buyPrice;
		}
		// If the old item is equipped, its equipment slot is replaced by the upgraded item and stats are
		// recalculated.
		if (item.equipped) {
			equipment.set(next, equipment.indexOfId(item.itemId));
			item.equipped = false;
			next.equipped = true;
			Sprite.Player2.recalcStats(Sprite.Player2.level);
		}
		itemList.remove(item);
		itemList.add(next);
		getInstance().showMessage("升级成功", true, false);
		return true;
	}

	/**
	 * The weapon list shows inventory group 1 in a six-row window, with the description starting
	 * at the right edge, x 240.
	 */
	private static void initWeaponList() {
		currentList = itemList.filterByGroup(1);
		currentList.setCursorWindow(0, 6, 36);
		descTextX = 240;

		getImage(45);
	}

	private void openWeaponList() {
		// Ignored while a game event is pending. drawEquipPage also skips drawing in that case.
		if (Guard.isBlocked()) {
			return;
		}
		changeState(23, 4, null);
	}

	/**
	 * Returns to the equipment page with flags 0, so that page's cursor and focus are kept.
	 */
	private void closeWeaponList() {
		currentList = null;
		changeState(22, 0, null);
	}

	/**
	 * Rows are 40 px apart from y 40. The selected row gets the highlight, a detail panel with
	 * power, spirit, critical and held count, and the scrolling description at y 280.
	 */
	private void drawWeaponList(ImageRenderer renderer, Graphics graphics) {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		fillScreen(graphics, 0);
		drawBackground(renderer, graphics);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].draw(renderer, 18, y, 39);
			if (cursor != idx) { continue; }
			graphics.setColor(0x9142D3);
			graphics.drawRect(15, y - 3, 44, 34);
			graphics.setColor(0xECF5F4);
			graphics.drawRect(16, y - 2, 42, 32);
			graphics.setColor(0x502AA6);
			graphics.drawRect(17, y - 1, 40, 30);

			drawPanel(graphics, 63, 40, 165, 136);
			if (items[idx].equipped) { graphics.setColor(0x660000); } else { graphics.setColor(0x9AC6CB); }
			graphics.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			int glyph = 255 / attrs.length();
			renderer.drawText(getImage(44), "力", attrs, 72, 64, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].powerBonus)
			        .toString(), "0123456789/+-", 67 + 42, 64 + 3, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(44), "灵", attrs, 72, 88, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].spiritBonus)
			        .toString(), "0123456789/+-", 67 + 42, 90, digitWidth, 11, 20, 0,
			        0);
			renderer.drawText(getImage(44), "暴击", attrs, 72, 113, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].criticalBonus)
			        .toString(), "0123456789/+-", 67 + 42, 115, digitWidth, 11, 20, 0,
			        0);
			renderer.drawText(getImage(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitWidth, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.descTextX -= 3;
			graphics.setColor(0);
			drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			// A bonus is listed only when it is above zero, and each one ends with a comma before
			// the template text. For example, constitutionBonus 5 with no other bonus gives "体+5," followed
			// by the description.
			if (items[idx].constitutionBonus > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].constitutionBonus).append(",")
				        .toString());
			}
			if (items[idx].spiritBonus > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].spiritBonus).append(",")
				        .toString());
			}
			if (items[idx].powerBonus > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].powerBonus).append(",")
				        .toString());
			}
			if (items[idx].defenseBonus > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].defenseBonus).append(",")
				        .toString());
			}
			desc.append(ref.description);
			graphics.setColor(0x89BAC9);
			graphics.drawString(desc.toString(), ItemTable.descTextX, 280, 0);
			if (ItemTable.descTextX + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.descTextX = 240;
			}
		}
		if (total > vis) {
			drawScrollBar(graphics, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	private void handleWeaponListInput() {
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.descTextX = 240;
			return;
		}
		// Key 64 leaves the page. Key 48 confirms, and only when the list is non-empty and
		// useItem accepts the current item.
		if (KeyInput.isKeyHeld(64)) {
			closeWeaponList();
		} else {
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			if (ItemTable.currentList.size > 0 && useItem(ItemTable.currentList.current())) {
				// The used item is removed from the shown list before leaving.
				ItemTable.currentList.remove(ItemTable.currentList.current());
				closeWeaponList();
			}
		}
		KeyInput.clearKeys();
	}

	/**
	 * The armour list shows inventory group 2 in a five-row window.
	 */
	private static void initArmourList() {
		ItemTable.currentList = ItemTable.itemList.filterByGroup(2);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.descTextX = 240;
	}

	private void openArmourList() {
		changeState(24, 4, null);
	}

	private void closeArmourList() {
		changeState(22, 0, null);
	}

	/**
	 * Same layout as the weapon list; the detail panel shows defense, constitution and spirit
	 * instead.
	 */
	private void drawArmourList(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		drawBackground(renderer, graphics);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].draw(renderer, 18, y, 39);
			if (cursor != idx) { continue; }
			graphics.setColor(0x9142D3);
			graphics.drawRect(15, y - 3, 44, 34);
			graphics.setColor(0xECF5F4);
			graphics.drawRect(16, y - 2, 42, 32);
			graphics.setColor(0x502AA6);
			graphics.drawRect(17, y - 1, 40, 30);

			drawPanel(graphics, 63, 40, 165, 136);
			if (items[idx].equipped) { graphics.setColor(0x660000); } else { graphics.setColor(0x9AC6CB); }
			graphics.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			int glyph = 255 / attrs.length();
			renderer.drawText(getImage(44), "防", attrs, 72, 64, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].defenseBonus), "0123456789/+-", 109,
			        64 + 3, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(44), "体", attrs, 72, 88, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].constitutionBonus), "0123456789/+-", 109,
			        90, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(44), "灵", attrs, 72, 113, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].spiritBonus), "0123456789/+-", 109,
			        115, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitWidth, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.descTextX -= 3;
			graphics.setColor(0);
			drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			if (items[idx].constitutionBonus > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].constitutionBonus).append(",")
				        .toString());
			}
			if (items[idx].spiritBonus > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].spiritBonus).append(",")
				        .toString());
			}
			if (items[idx].powerBonus > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].powerBonus).append(",")
				        .toString());
			}
			if (items[idx].defenseBonus > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].defenseBonus).append(",")
				        .toString());
			}
			desc.append(ref.description);
			graphics.setColor(0x89BAC9);
			graphics.drawString(desc.toString(), ItemTable.descTextX, 280, 0);
			if (ItemTable.descTextX + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.descTextX = 240;
			}
		}
		if (total > vis) {
			drawScrollBar(graphics, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	/**
	 * When Guard.isBlocked() is true, no input is handled this frame.
	 */
	private void handleArmourListInput() {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.descTextX = 240;
			return;
		}
		if (KeyInput.isKeyHeld(64)) {
			closeArmourList();
		} else {
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			// Here the state change is requested before remove runs, the reverse of the order in
			// handleWeaponListInput.
			if (ItemTable.currentList.size > 0 && useItem(ItemTable.currentList.current())) {
				closeArmourList();
				ItemTable.currentList.remove(ItemTable.currentList.current());
			}
		}
		KeyInput.clearKeys();
	}

	/**
	 * The helmet list shows inventory group 3 in a five-row window.
	 */
	private static void initHelmetList() {
		ItemTable.currentList = ItemTable.itemList.filterByGroup(3);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.descTextX = 240;
	}

	private void openHelmetList() {
		changeState(25, 4, null);
	}

	/**
	 * Returns to the equipment page with flags 0 unless Guard.isBlocked() is true.
	 */
	private void closeHelmetList() {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		changeState(22, 0, null);
	}

	/**
	 * Same layout as the armour list.
	 */
	private void drawHelmetList(ImageRenderer renderer, Graphics graphics) {
		fillScreen(graphics, 0);
		drawBackground(renderer, graphics);

		ItemInfo[] items = ItemTable.currentList.items;
		int off = ItemTable.currentList.scrollOffset;
		int total = ItemTable.currentList.size;
		int cursor = ItemTable.currentList.cursor;
		int vis = ItemTable.currentList.visibleCount;

		for (int i = 0; i < vis; ++i) {
			int idx = off + i;
			if (idx >= total) { break; }
			int y = 40 + i * 40;
			items[idx].draw(renderer, 18, y, 39);
			if (cursor != idx) { continue; }
			graphics.setColor(0x9142D3);
			graphics.drawRect(15, y - 3, 44, 34);
			graphics.setColor(0xECF5F4);
			graphics.drawRect(16, y - 2, 42, 32);
			graphics.setColor(0x502AA6);
			graphics.drawRect(17, y - 1, 40, 30);

			drawPanel(graphics, 63, 40, 165, 136);
			if (items[idx].equipped) { graphics.setColor(0x660000); } else { graphics.setColor(0x9AC6CB); }
			graphics.drawString(items[idx].name, 66, 42, 20);

			String attrs = "力防灵体躲闪暴击护武经验气血等级金";
			final String cntAll = "合计价格金钱持有数";
			int glyph = 255 / attrs.length();
			renderer.drawText(getImage(44), "防", attrs, 72, 64, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].defenseBonus), "0123456789/+-", 109,
			        64 + 3, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(44), "体", attrs, 72, 88, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].constitutionBonus), "0123456789/+-", 109,
			        90, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(44), "灵", attrs, 72, 113, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), String.valueOf(items[idx].spiritBonus), "0123456789/+-", 109,
			        115, digitWidth, 11, 20, 0, 0);
			renderer.drawText(getImage(45), "持有", cntAll, 72, 138, glyph, 16, 0, 0, 0);
			renderer.drawText(getImage(30), new StringBuffer().append("").append(items[idx].count)
			        .toString(), "0123456789/+-", 67 + 42, 140, digitWidth, 11, 20, 0,
			        0);

			// description ticker scrolls left and wraps once it has left the screen
			ItemTable.descTextX -= 3;
			graphics.setColor(0);
			drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);
			int base = items[idx].itemId - items[idx].itemId % 4;
			ItemInfo ref = itemTemplates[base];
			StringBuffer desc = new StringBuffer();
			if (items[idx].constitutionBonus > 0) {
				desc.append(new StringBuffer().append("体+").append(items[idx].constitutionBonus).append(",")
				        .toString());
			}
			if (items[idx].spiritBonus > 0) {
				desc.append(new StringBuffer().append("灵+").append(items[idx].spiritBonus).append(",")
				        .toString());
			}
			if (items[idx].powerBonus > 0) {
				desc.append(new StringBuffer().append("力+").append(items[idx].powerBonus).append(",")
				        .toString());
			}
			if (items[idx].defenseBonus > 0) {
				desc.append(new StringBuffer().append("防+").append(items[idx].defenseBonus).append(",")
				        .toString());
			}
			desc.append(ref.description);
			graphics.setColor(0x89BAC9);
			graphics.drawString(desc.toString(), ItemTable.descTextX, 280, 0);
			if (ItemTable.descTextX + ItemTable.font.stringWidth(desc.toString()) < 0) {
				ItemTable.descTextX = 240;
			}
		}
		if (total > vis) {
			drawScrollBar(graphics, 231, 40, 5, vis * 40 - 11, off, vis, total);
		}
		drawButtonIcon1(renderer);
		drawButtonIcon4(renderer);
	}

	/**
	 * Same flow as handleArmourListInput, but the exit goes through closeHelmetList.
	 */
	private void handleHelmetListInput() {
		if (ItemTable.currentList.handleNavigation()) {
			ItemTable.descTextX = 240;
			return;
		}
		if (KeyInput.isKeyHeld(64)) {
			closeHelmetList();
		} else {
			if (!KeyInput.isKeyHeld(48)) {
				return;
			}
			if (ItemTable.currentList.size > 0 && useItem(ItemTable.currentList.current())) {
				closeHelmetList();
				ItemTable.currentList.remove(ItemTable.currentList.current());
			}
		}
		KeyInput.clearKeys();
	}

	/**
	 * The boots list shows inventory group 4 in a five-row window.
	 */
	private static void initBootsList() {
		ItemTable.currentList = ItemTable.itemList.filterByGroup(4);
		ItemTable.currentList.setCursorWindow(0, 5, 36);
		ItemTable.descTextX = 240;
	}

	private void openBootsList() {
		changeState(26, 4, null);
	}

	/**
	 * Does nothing while Guard.isBlocked() is true.
	 */
	private void closeBootsList() {
		Object xo = null;
		if (Guard.isBlocked()) { return; }
		changeState(22, 0, null);
	}

  /**
   * Same layout as the helmet list, with the colours written as decimal values.
   */
  private void drawBootsList(ImageRenderer renderer, Graphics graphics) {
    fillScreen(graphics, 0);

    drawBackground(renderer, graphics);

    ItemInfo[] items = currentList.items;
    int off = currentList.scrollOffset;
    int total = currentList.size;
    int cursor = currentList.cursor;
    int vis = currentList.visibleCount;

    for (int i = 0; (i < vis) && (i + off < total); i++) {
      int idx = i + off;
      // Rows are 40 px apart starting at y 40. The third visible row (i = 2) sits at y 120.
      int y = 40 + i * 40;

      items[idx].draw(renderer, 18, y, 39);
      if (cursor == idx)
      {
        graphics.setColor(9519827);
        graphics.drawRect(15, y - 3, 44, 34);
        graphics.setColor(15529460);
        graphics.drawRect(16, y - 2, 42, 32);
        graphics.setColor(5253798);
        graphics.drawRect(17, y - 1, 40, 30);

        drawPanel(graphics, 63, 40, 165, 136);

        if (items[idx].equipped)
          graphics.setColor(6684672);
        else {
          graphics.setColor(10143435);
        }

        graphics.drawString(items[idx].name, 66, 42, 20);

        renderer.drawText(getImage(44), "防", "力防灵体躲闪暴击护武经验气血等级金", 72, 64, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].defenseBonus), "0123456789/+-", 109, 67, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(44), "体", "力防灵体躲闪暴击护武经验气血等级金", 72, 88, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].constitutionBonus), "0123456789/+-", 109, 90, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(44), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 113, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].spiritBonus), "0123456789/+-", 109, 115, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(45), "持有", "合计价格金钱持有数", 72, 138, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), ""+items[idx].count, "0123456789/+-", 109, 140, digitWidth, 11, 20, 0, 0);

        // scroll the description line leftwards
        descTextX -= 3;

        graphics.setColor(0);
        drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);

        int base = items[idx].itemId - items[idx].itemId % 4;
        ItemInfo ref = itemTemplates[base];
        StringBuffer desc = new StringBuffer();
        if (items[idx].constitutionBonus > 0)
          desc.append("体+" + items[idx].constitutionBonus + ",");
        if (items[idx].spiritBonus > 0)
          desc.append("灵+" + items[idx].spiritBonus + ",");
        if (items[idx].powerBonus > 0)
          desc.append("力+" + items[idx].powerBonus + ",");
        if (items[idx].defenseBonus > 0) {
          desc.append("防+" + items[idx].defenseBonus + ",");
        }
        desc.append(ref.description);

        graphics.setColor(9026249);
        // descTextX is a static shared by every list page, so the marquee position carries over when
        // the page changes unless a handler resets it.
        graphics.drawString(desc.toString(), descTextX, 280, 0);

        // wrap around once the text has left the screen
        if (descTextX + font.stringWidth(desc.toString()) < 0) {
          descTextX = 240;
        }
      }
    }
    if (total > vis) {
      drawScrollBar(graphics, 231, 40, 5, 40 * vis - 11, off, vis, total);
    }

    drawButtonIcon1(renderer);
    drawButtonIcon4(renderer);
  }

  private void handleBootsListInput() {
    if (currentList.handleNavigation()) {
      descTextX = 240;
      return;
    }
    else {
      if (KeyInput.isKeyPressed(64)) {
        closeBootsList();
      }
      else if (KeyInput.isKeyPressed(48)) {
        // The size check comes first because current() is not called on an empty list. The item is
        // removed only when useItem returns true.
        if ((currentList.size > 0) && (useItem(currentList.current()))) {
          closeBootsList();

          currentList.remove(currentList.current());
        }
      }
      else {
        return;
      }
    }
    KeyInput.clearKeys();
  }

  /**
   * The pendant list shows inventory group 5 in a five-row window.
   */
  private static void initPendantList() {
    currentList = itemList.filterByGroup(5);
    currentList.setCursorWindow(0, 5, 36);
    descTextX = 240;
  }

  private void openPendantList() {
    changeState(27, 4, null);
  }

  private void closePendantList() {
    changeState(22, 0, null);
  }

  /**
   * Pendant details add power, so the panel is 156 px tall and the held count moves down to y 163.
   */
  private void drawPendantList(ImageRenderer renderer, Graphics graphics) {
    fillScreen(graphics, 0);

    drawBackground(renderer, graphics);

    ItemInfo[] items = currentList.items;
    int off = currentList.scrollOffset;
    int total = currentList.size;
    int cursor = currentList.cursor;
    int vis = currentList.visibleCount;

    for (int i = 0; (i < vis) && (i + off < total); i++) {
      int idx = i + off;
      int y = 40 + i * 40;

      items[idx].draw(renderer, 18, y, 39);
      if (cursor == idx)
      {
        graphics.setColor(9519827);
        graphics.drawRect(15, y - 3, 44, 34);
        graphics.setColor(15529460);
        graphics.drawRect(16, y - 2, 42, 32);
        graphics.setColor(5253798);
        graphics.drawRect(17, y - 1, 40, 30);

        drawPanel(graphics, 63, 40, 165, 156);

        if (items[idx].equipped)
          graphics.setColor(6684672);
        else {
          graphics.setColor(10143435);
        }

        graphics.drawString(items[idx].name, 66, 42, 20);

        renderer.drawText(getImage(44), "防", "力防灵体躲闪暴击护武经验气血等级金", 72, 64, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].defenseBonus), "0123456789/+-", 109, 67, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(44), "体", "力防灵体躲闪暴击护武经验气血等级金", 72, 88, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].constitutionBonus), "0123456789/+-", 109, 90, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(44), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 113, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), String.valueOf(items[idx].spiritBonus), "0123456789/+-", 109, 115, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(44), "力", "力防灵体躲闪暴击护武经验气血等级金", 72, 138, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), ""+items[idx].powerBonus, "0123456789/+-", 109, 140, digitWidth, 11, 20, 0, 0);

        renderer.drawText(getImage(45), "持有", "合计价格金钱持有数", 72, 163, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        renderer.drawText(getImage(30), ""+items[idx].count, "0123456789/+-", 109, 165, digitWidth, 11, 20, 0, 0);

        // scroll the description line leftwards
        descTextX -= 3;

        graphics.setColor(0);
        drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);

        // Same rounding as on the other equipment lists. Ids 8 to 11 all take their description
        // from itemTemplates[8].
        int base = items[idx].itemId - items[idx].itemId % 4;
        ItemInfo ref = itemTemplates[base];
        StringBuffer desc = new StringBuffer();
        if (items[idx].constitutionBonus > 0)
          desc.append("体+" + items[idx].constitutionBonus + ",");
        if (items[idx].spiritBonus > 0)
          desc.append("灵+" + items[idx].spiritBonus + ",");
        if (items[idx].powerBonus > 0)
          desc.append("力+" + items[idx].powerBonus + ",");
        if (items[idx].defenseBonus > 0) {
          desc.append("防+" + items[idx].defenseBonus + ",");
        }
        desc.append(ref.description);

        graphics.setColor(9026249);
        graphics.drawString(desc.toString(), descTextX, 280, 0);

        // wrap around once the text has left the screen
        if (descTextX + font.stringWidth(desc.toString()) < 0) {
          descTextX = 240;
        }
      }
    }
    if (total > vis) {
      drawScrollBar(graphics, 231, 40, 5, 40 * vis - 11, off, vis, total);
    }

    drawButtonIcon1(renderer);
    drawButtonIcon4(renderer);
  }

  /**
   * Same flow as the other equipment lists, but skipped while Guard.isBlocked() is true.
   */
  private void handlePendantListInput() {
    Object localItemInfo = null;

    if (Guard.isBlocked())
    {
      return;
    }

    if (currentList.handleNavigation()) {
      // This list restarts its marquee at x 120, not the 240 used by the other equipment lists.
      descTextX = 120;
      return;
    }
    else {
      if (KeyInput.isKeyPressed(64)) {
        closePendantList();
      } else {
        if (KeyInput.isKeyPressed(48)) {
          if ((currentList.size > 0) && (useItem(currentList.current()))) {
            closePendantList();

            currentList.remove(currentList.current());
          }
        }
        else {
          return;
        }
      }
    }
    KeyInput.clearKeys();
  }

  private static void initInventoryPage() {
    currentList = itemList.filterByGroups(0, 6);
    currentList.setCursorWindow(0, 5, 36);
    // focused is the list's focus. It starts false, so the description and cursor frame stay
    // hidden until confirm.
    currentList.focused = false;
  }

  private void openInventoryPage()
  {
    changeState(30, 4, null);
  }

  /**
   * Leaves the inventory page the same way exitToMenu leaves the others: to the scene with flags 2
   * when backPending is set, otherwise to the in-game menu with flags 0.
   */
  private void returnToMainMenu() {
    currentList = null;
    if (backPending) {
      backPending = false;
      changeState(10, 2, null);
    } else {
      changeState(20, 0, null);
    }
  }

  /**
   * Inventory page. Every row shows a panel, icon, name and count. Text sits (40 - lineHeight + 3)
   * / 4 below the row top, 7 px for a 14 px line.
   */
  private void drawListWithDescription(ImageRenderer renderer, Graphics graphics) {
    fillScreen(graphics, 0);

    drawBackground(renderer, graphics);

    ItemInfo[] items = currentList.items;
    int off = currentList.scrollOffset;
    int total = currentList.size;
    int cursor = currentList.cursor;
    int vis = currentList.visibleCount;

    for (int i = 0; (i < vis) && (i + off < total); i++) {
      int idx = i + off;
      int y = 40 + i * 40;
      int ty = y + (40 - lineHeight + 3) / 4;

      drawPanel(graphics, 18, y, 200, 29);

      items[idx].draw(renderer, 18, y, 39);

      graphics.setColor(10143435);
      graphics.drawString(items[idx].name, 66, ty, 20);

      renderer.drawText(getImage(30), String.valueOf(items[idx].count), "0123456789/+-", 192, ty + 5, digitWidth, 11, 24, 0, 0);

      // The description and cursor frame appear only while the list has focus (focused).
      if ((cursor == idx) && (currentList.focused))
      {
        descTextX -= 3;
        if (descTextX + font.stringWidth(items[idx].description) < 0) {
          descTextX = 240;
        }

        graphics.setColor(0);
        drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);

        graphics.setColor(9026249);
        graphics.drawString(items[idx].description, descTextX, 280, 0);

        graphics.setColor(9519827);
        graphics.drawRect(15, y - 3, 44, 34);
        graphics.setColor(15529460);
        graphics.drawRect(16, y - 2, 42, 32);
        graphics.setColor(5253798);
        graphics.drawRect(17, y - 1, 40, 30);
      }

    }

    if (total > vis) {
      drawScrollBar(graphics, 231, 40, 5, 40 * vis - 11, off, vis, total);
    }

    drawButtonIcon1(renderer);
    drawButtonIcon4(renderer);
  }

  /**
   * Two modes. With focused set, keys drive the item list. Otherwise keys 1 and 2 cycle the menu
   * entries and confirm gives focus to the list.
   */
  private void handleListInput() {
    if (currentList.focused) {
      if (currentList.handleNavigation()) {
        descTextX = 120;
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        if ((currentList == null) || (currentList.isEmpty())) {
          return;
        }
        // The result of useItem is ignored here. The list is rebuilt from groups 0 to 6 either
        // way, and it keeps focus with the cursor on the first entry.
        useItem(currentList.current());

        currentList = itemList.filterByGroups(0, 6);
        currentList.setCursorWindow(0, 5, 36);
        currentList.focused = true;
        currentList.setCursorIndex(0);
        KeyInput.clearKeys();
        return;
      }

      if (KeyInput.isKeyPressed(64)) {
        currentList.focused = false;
        currentList.cursor = 0;
        return;
      }
    } else {
      if (KeyInput.isKeyPressed(1)) {
        listIndex -= 1;
        if (listIndex < 0) {
          listIndex = pageTabs.length - 1;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        listIndex += 1;
        if (listIndex > pageTabs.length - 1) {
          listIndex = 0;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(64)) {
        returnToMainMenu();
        KeyInput.clearKeys();
        return;
      }
      if (KeyInput.isKeyPressed(48))
      {
        if (currentList.isEmpty()) {
          return;
        }
        currentList.focused = true;
        currentList.cursor = 0;
      }
    }
  }

  /**
   * Preparation of the skill list page: cursor and scroll at the top and focus off.
   */
  private static void resetListCursor() {
    objCursor = 0;
    objScroll = 0;
    skillListFocused = false;
    objDescScroll = 0;
  }

  private void openSkillList()
  {
    changeState(28, 4, null);
  }

  private void closeSkillList() {
    if (backPending) {
      backPending = false;
      changeState(10, 2, null);
    } else {
      changeState(20, 0, null);
    }
  }

  /**
   * Skill list page: six fixed rows of learned skills with their grades. The scroll bar's 229 px
   * track is six 40 px rows less 11.
   */
  private void drawSkillList(ImageRenderer renderer, Graphics graphics) {
    Object localObject = null;

    if (Guard.isBlocked())
    {
      return;
    }

    fillScreen(graphics, 0);
    drawBackground(renderer, graphics);

    int total = learnedSkills.size;
    for (int i = 0; (i < 6) && (i + objScroll < total); i++) {
      int idx = i + objScroll;
      UnitData skill = (UnitData)learnedSkills.get(idx);

      int y = 40 + i * 40;
      int ty = y + (40 - lineHeight + 3) / 4;
      drawPanel(graphics, 18, y, 200, 29);
      skill.draw(renderer, 18, y);
      graphics.setColor(10143435);
      graphics.drawString(skill.name, 66, ty, 20);

      renderer.drawText(getImage(30), String.valueOf(skill.grade), "0123456789/+-", 192, ty + 5, digitWidth, 11, 24, 0, 0);

      // The frame and the scrolling description appear only while the goods list has focus
      // (skillListFocused).
      if ((objCursor == idx) && (skillListFocused))
      {
        objDescScroll -= 3;

        if (objDescScroll + font.stringWidth(skill.description) < 0) {
          objDescScroll = 240;
        }
        graphics.setColor(0);
        drawPanelColored(graphics, 2, 278, 236, lineHeight + 4, 0);
        graphics.setColor(9026249);
        graphics.drawString(skill.description, objDescScroll, 280, 0);
        graphics.setColor(9519827);
        graphics.drawRect(15, y - 3, 44, 34);
        graphics.setColor(15529460);
        graphics.drawRect(16, y - 2, 42, 32);
        graphics.setColor(5253798);
        graphics.drawRect(17, y - 1, 40, 30);
      }
    }
    if (total > 6) {
      drawScrollBar(graphics, 231, 40, 5, 40 * 6 - 11, objScroll, 6, total);
    }

    drawButtonIcon1(renderer);
    drawButtonIcon4(renderer);
  }

  /**
   * While focused, masks 4 and 8 move the cursor within a six-row window and mask 64 drops focus.
   * When not focused, masks 1 and 2 change tabs but stop at the ends instead of wrapping, 48 takes
   * focus and 64 leaves.
   */
  private void handleSkillListInput() {
    if (skillListFocused) {
      if (KeyInput.isKeyPressed(4)) {
        if (objCursor > 0) {
          objCursor -= 1;
          if (objCursor < objScroll) {
            objScroll -= 1;
          }
        }
        objDescScroll = 120;
        return;
      }
      if (KeyInput.isKeyPressed(8)) {
        if (objCursor < learnedSkills.size - 1) {
          objCursor += 1;
          if (objCursor > objScroll + 6 - 1) {
            objScroll += 1;
          }
        }
        objDescScroll = 120;
        return;
      }
      if (KeyInput.isKeyPressed(64)) {
        skillListFocused = false;
        objDescScroll = 120;
        return;
      }
    }
    else if (KeyInput.isKeyPressed(1)) {
      if (listIndex > 0) {
        listIndex -= 1;
        selectMenuItem(listIndex);
        return;
      }
    }
    else if (KeyInput.isKeyPressed(2)) {
      if (listIndex + 1 < pageTabs.length) {
        listIndex += 1;
        selectMenuItem(listIndex);
        return;
      }
    }
    else {
      if (KeyInput.isKeyPressed(48)) {
        skillListFocused = true;
        return;
      }

      if (KeyInput.isKeyPressed(64)) {
        closeSkillList();
        // skillListFocused is cleared after the state change, so the page reopens unfocused.
        skillListFocused = false;
      }
    }
  }

  private void initSlotPage()
  {
    // shortcutStage 0 with no target makes the tabbed page open on the item list, with neither tab
    // header nor hint image.
    shortcutStage = 0;
    skillTabSelected = false;

    // The item side shows group 0 in a five-row window; the skill side uses objCursor and
    // objScroll.
    currentList = itemList.filterByGroup(0);
    currentList.setCursorWindow(0, 5, 38);
    currentList.focused = false;

    objCursor = 0;
    objScroll = 0;
  }

  /**
   * Opens the shortcut page with the column cursor at 0.
   */
  private void openSlotPage()
  {
    cursorCol = 0;
    changeState(31, 4, null);
  }

  // position of the first pool entry equal to the given object, or -1
  private static int indexOfObject(Object object) {
    for (int i = 0; i < shortcutSlots.size; i++) {
      Object entry;
      if (((entry = shortcutSlots.get(i)) != null) && (entry.equals(object))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Shortcut page: the item or skill list from y 55 in rows 40 px apart, then the current shortcut
   * row at y 288 with its frame image. At the slot stage the cursor frame moves 54 px per column
   * from x 15, so column 2 is at x 123.
   */
  private void drawTabbedPage(ImageRenderer renderer, Graphics graphics) {
    Object localObject = null;
    if (Guard.isBlocked())
    {
      return;
    }

    fillScreen(graphics, 0);

    renderer.drawImage(getImage(33), 120, 160, 0, 3);

    drawBackground(renderer, graphics);

    // State 1 shows image 42 at the bottom. State 2 draws the tab header, whose region index 1 or
    // 0 follows skillTabSelected.
    if (shortcutStage == 1)
      renderer.drawImage(getImage(42), 120, 268, 0, 17);
    else if (shortcutStage == 2) {
      renderer.drawRegionAt(skillTabSelected ? 1 : 0, getImage(43), 71, 37, 0, 0, 31, 16);

      renderer.drawImage(getImage(40), 47, 37, 0, 0);
      renderer.drawImage(getImage(40), 111, 37, 2, 0);
    }

    // skillTabSelected picks the goods table over the item list. Both lists start at y 55, below the tab
    // header at y 37.
    if (!skillTabSelected)
    {
      ItemInfo[] items = currentList.items;
      int off = currentList.scrollOffset;
      int total = currentList.size;
      int cursor = currentList.cursor;
      int vis = currentList.visibleCount;

      for (int i = 0; (i < vis) && (i + off < total); i++) {
        int idx = i + off;

        int y = 55 + i * 40;
        int ty = y + (40 - lineHeight + 3) / 4;
        drawPanel(graphics, 18, y, 200, 29);
        items[idx].draw(renderer, 18, y, 39);
        graphics.setColor(10143435);
        graphics.drawString(items[idx].name, 66, ty, 20);
        renderer.drawText(getImage(30), String.valueOf(items[idx].count), "0123456789/+-", 192, ty + 5, digitWidth, 11, 24, 0, 0);

        if (cursor == idx)
        {
          graphics.setColor(9519827);
          graphics.drawRect(15, y - 3, 44, 34);
          graphics.setColor(15529460);
          graphics.drawRect(16, y - 2, 42, 32);
          graphics.setColor(5253798);
          graphics.drawRect(17, y - 1, 40, 30);
        }
      }

      if (total > vis)
        drawScrollBar(graphics, 231, 55, 5, 40 * vis - 11, off, vis, total);
    }
    else
    {
      int total = learnedSkills.size;

      for (int i = 0; (i < 5) && (i + objScroll < total); i++) {
        int idx = i + objScroll;
        UnitData skill = (UnitData)learnedSkills.get(idx);

        int y = 55 + i * 40;
        int ty = y + (40 - lineHeight + 3) / 4;
        drawPanel(graphics, 18, y, 200, 29);
        skill.draw(renderer, 18, y);
        graphics.setColor(10143435);
        graphics.drawString(skill.name, 66, ty, 20);

        renderer.drawText(getImage(30), String.valueOf(skill.grade), "0123456789/+-", 192, ty + 5, digitWidth, 11, 24, 0, 0);

        if (objCursor == idx)
        {
          graphics.setColor(9519827);
          graphics.drawRect(15, y - 3, 44, 34);

          graphics.setColor(15529460);
          graphics.drawRect(16, y - 2, 42, 32);
          graphics.setColor(5253798);
          graphics.drawRect(17, y - 1, 40, 30);
        }
      }
      if (total > 5) {
        drawScrollBar(graphics, 231, 55, 5, 189, objScroll, 5, total);
      }

    }

    drawGoodsSlots(renderer, graphics, 18, 288);

    renderer.drawImage(getImage(41), 0, 288, 0, 0);

    if (shortcutStage == 1) {
      graphics.setColor(9519827);
      graphics.drawRect(15 + cursorCol * 54, 285, 44, 33);
      graphics.setColor(15529460);
      graphics.drawRect(16 + cursorCol * 54, 286, 42, 31);
      graphics.setColor(5253798);
      graphics.drawRect(17 + cursorCol * 54, 287, 40, 29);
    }

    drawButtonIcon1(renderer);
    drawButtonIcon4(renderer);
  }

  // shortcutStage: 0 = tab selection, 1 = slot selection, 2 = entry selection for the slot
  private void handleSlotPageInput() {
    if (shortcutStage == 0) {
      if (KeyInput.isKeyPressed(1)) {
        listIndex--;
        if (listIndex < 0) {
          listIndex = pageTabs.length - 1;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        listIndex++;
        if (listIndex > pageTabs.length - 1) {
          listIndex = 0;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        shortcutStage = 1;
        return;
      }
      if (KeyInput.isKeyPressed(64)) {
        exitToMenu();
        KeyInput.clearKeys();
      }
      return;
    }
    if (shortcutStage == 1) {
      if (KeyInput.isKeyPressed(1)) {
        // The shortcut list's markIndex follows the column cursor; both are clamped to 0..3.
        shortcutSlots.markIndex--;
        if (shortcutSlots.markIndex < 0) {
          shortcutSlots.markIndex = 0;
        }
        cursorCol--;
        if (cursorCol < 0) {
          cursorCol = 0;
          return;
        }
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        shortcutSlots.markIndex++;
        if (shortcutSlots.markIndex > 3) {
          shortcutSlots.markIndex = 3;
        }
        cursorCol++;
        if (cursorCol > 3) {
          cursorCol = 3;
          return;
        }
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        shortcutStage = 2;
        return;
      }
      // Back falls through to the decrement at the end and returns to stage 0. The row key
      // switches between the two rows of four.
      if (!KeyInput.isKeyPressed(64)) {
        if (KeyInput.isKeyPressed(1048576)) {
          cursorRow = cursorRow == 1 ? 0 : 1;
          return;
        }
        return;
      }
    } else if (shortcutStage == 2) {
      // Mask 3, which is masks 1 and 2 together, switches between the item and skill lists.
      if (KeyInput.isKeyPressed(3)) {
        skillTabSelected = !skillTabSelected;
        return;
      }
      if (skillTabSelected) {
        if (KeyInput.isKeyPressed(4)) {
          if (objCursor > 0) {
            objCursor--;
            if (objCursor < objScroll) {
              objScroll--;
              return;
            }
          }
          return;
        }
        if (KeyInput.isKeyPressed(8)) {
          if (objCursor < learnedSkills.size - 1) {
            objCursor++;
            if (objCursor > (objScroll + 5 - 1)) {
              objScroll++;
              return;
            }
          }
          return;
        }
        if (!KeyInput.isKeyPressed(64)) {
          if (KeyInput.isKeyPressed(48)) {
            if (!learnedSkills.isEmpty()) {
              int index;
              UnitData skill;
              // A skill already in another slot is removed from it before being placed in the
              // selected slot; confirm then returns to stage 1.
              if ((index = indexOfObject(skill = (UnitData) learnedSkills
                  .get(objCursor))) != -1) {
                shortcutSlots.set(null, index);
              }
              shortcutSlots.set(skill, cursorRow * 4 + cursorCol);
            }
            --shortcutStage;
          }
          return;
        }
      } else {
        // On the item side, confirm and back both reach the decrement at the end and return to
        // stage 1. Navigation keys return early.
        if (currentList.handleNavigation()) {
          return;
        }
        if (!KeyInput.isKeyPressed(64)) {
          if (!KeyInput.isKeyPressed(48)) {
            return;
          }
          if (!currentList.isEmpty()) {
            int index;
            if ((index = indexOfObject(currentList.current())) != -1) {
              shortcutSlots.set(null, index);
            }
            shortcutSlots.set(currentList.current(), cursorRow * 4 + cursorCol);
          }
        }
      }
    } else {
      return;
    }
    --shortcutStage;
  }

  /**
   * Draws the four entries of row cursorRow, 54 px apart from startX. Items are overlaid with
   * their count and skills with their grade.
   */
  private static void drawGoodsSlots(ImageRenderer renderer, Graphics graphics, int startX, int startY) {
    int slot;
    for (int col = 0; col < 4; ++col) {
      slot = cursorRow * 4 + col;
      Object item;
      if ((item = shortcutSlots.get(slot)) != null) {
        if (item instanceof ItemInfo) {
          ItemInfo itemInfo;
          (itemInfo = (ItemInfo) item).draw(renderer, startX + col * 54, startY, 39);
          renderer.drawText(getImage(30), String.valueOf(itemInfo.count), "0123456789/+-",
              (startX + col * 54 + 2), (startY + 2), digitWidth, 11, 0, 0, 0);
        } else {
          UnitData unitInfo;
          (unitInfo = (UnitData) item).draw(renderer, startX + col * 54, startY);
          renderer.drawText(getImage(30), String.valueOf(unitInfo.grade), "0123456789/+-", startX + col * 54 + 2,
              startY + 2, digitWidth, 11, 0, 0, 0);
        }
      }
    }
  }


  /**
   * Shared page background: a fill, frame image 33, and the tab strip from image 34, cut at
   * listIndex and placed at 2 + 47 × listIndex (tab 2 at x 96).
   */
  private static void drawBackground(ImageRenderer renderer, Graphics graphics) {
    graphics.setColor(5328187);
    graphics.fillRect(0, 0, 240, 320);
    renderer.drawImage(getImage(33), 0, 0, 0, 0);
    renderer.drawRegionAt(listIndex, getImage(34), 2 + listIndex * 47, 4, 0, 0, 47, 27);
  }

  /**
   * Reads /goods.bin: an unsigned short count, then for each item two UTF strings followed by
   * fixed-width fields in the order below. Each itemId is its record position. A read error stops
   * the loop and leaves later entries null.
   */
  private static void loadGoods() {
    try {
      DataInputStream in;
      int count;
      itemTemplates = new ItemInfo[count = (in = openResource("/goods.bin")).readUnsignedShort()];
      for (int i = 0; i < count; ++i) {
        ItemInfo goods;
        (goods = new ItemInfo()).itemId = (short) i;
        goods.name = in.readUTF();
        goods.description = in.readUTF();
        goods.spriteIndex = in.readByte();
        goods.type = in.readByte();
        // The price is stored as a 4-byte int and kept as a short.
        goods.buyPrice = (short) in.readInt();
        goods.itemLevel = in.readByte();
        goods.hpRestore = in.readShort();
        goods.mpRestore = in.readShort();
        goods.constitutionBonus = in.readShort();
        goods.spiritBonus = in.readShort();
        goods.defenseBonus = in.readShort();
        goods.powerBonus = in.readShort();
        goods.criticalBonus = in.readByte();
        goods.value = in.readByte();
        goods.rarity = in.readShort();
        goods.slot = in.readShort();
        goods.levelBonus = in.readShort();
        goods.quality = in.readShort();
        goods.upgradeId = in.readShort();
        itemTemplates[i] = goods;
      }
      closeResource(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads /magic.bin: a header length byte and that many bytes to skip, an unsigned short count,
   * then one record per skill in the field order below. typeId is the record position.
   */
  private static void loadMagic() {
    try {
      DataInputStream in;
      // skip the header bytes
      for (int skip = (in = openResource("/magic.bin")).readUnsignedByte(), i = 0; i < skip; ++i) {
        in.readByte();
      }
      int count;
      magics = new UnitData[count = in.readUnsignedShort()];
      for (int i = 0; i < count; ++i) {
        UnitData unitInfo;
        (unitInfo = new UnitData()).typeId = i;
        unitInfo.name = in.readUTF();
        unitInfo.description = in.readUTF();
        unitInfo.kind = in.readByte();
        unitInfo.requiredLevel = in.readShort();
        unitInfo.singleEffectAnim = in.readByte();
        unitInfo.singleEffectState = in.readByte();
        unitInfo.healPercent = in.readShort();
        unitInfo.mpCost = in.readShort();
        unitInfo.speed = in.readShort();
        unitInfo.luck = in.readShort();
        unitInfo.baseValue = in.readShort();
        unitInfo.gradeValue1 = in.readShort();
        unitInfo.gradeValue2 = in.readShort();
        unitInfo.gradeValue3 = in.readShort();
        unitInfo.effectAnim = in.readByte();
        unitInfo.effectState = in.readByte();
        unitInfo.effectCount = in.readByte();
        unitInfo.mpGain = in.readByte();
        unitInfo.element = in.readByte();
        magics[i] = unitInfo;
      }
      closeResource(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Flags 0 and 1 start at 1 and all others at 0; used for a new game and on entering the main
   * menu.
   */
  private static void resetFlags() {
    flags[0] = 1;
    flags[1] = 1;
    flags[2] = 0;
    flags[3] = 0;
    for (int i = 4; i < flags.length; ++i) {
      flags[i] = 0;
    }
  }

  /**
   * Creates the player for a sound index once. The bytes of that /sd.bin entry are copied into
   * memory, wrapped as MIDI, realized, given this canvas as listener and set to volume 80.
   * getResourceSize must run before closeResource, which drops the index table it reads.
   */
  private static void loadMidi(int index) {
    if (players[index] == null) {
      try {
        DataInputStream dis = seekResource("/sd.bin", index);
        byte[] array = new byte[getResourceSize(index)];
        dis.readFully(array);
        InputStream bais;
        players[index] = Manager.createPlayer(bais = new ByteArrayInputStream(array), "audio/midi");
        players[index].realize();
        players[index].addPlayerListener(getInstance());
        ((VolumeControl) ((Controllable) players[index])
            .getControl("VolumeControl")).setLevel(80);
        bais.close();
        closeResource(dis);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      lastSoundTime = System.currentTimeMillis();
    }
  }

  /**
   * Starts a sound with the given loop count when music is on and the canvas is visible. The first
   * call sizes players from the /sd.bin header. If a sound started or stopped less than 100 ms
   * ago, it waits 100 ms first.
   */
  public static void playSound(int index, int loopCount) {
    if (musicOn && !hidden) {
      if (index < 0) {
        return;
      }
      if (players == null) {
        try {
          // seekResource reads the header and sets resourceCount, which sizes the player array.
          seekResource("/sd.bin", 0).close();
          players = new Player[resourceCount];
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      loadMidi(index);
      // The running sound is stopped when this player is missing or already playing, or when
      // another sound is asked for.
      if (players[index] == null || players[index].getState() == Player.STARTED || index != currentSound) {
        stopCurrentSound();
      }
      try {
        if (System.currentTimeMillis() - lastSoundTime < 100L) {
          Thread.sleep(100L);
        }
        currentLoops = loopCount;
        currentSound = index;
        players[index].setLoopCount(loopCount);
        players[index].start();
      } catch (Exception ex) {
        Log.logError(ex, "pSd");
      }
    }
  }

  /**
   * Stops the player at index when it exists and records the time for playSound's spacing.
   */
  private static void stopSoundSlot(int index) {
    if (index < 0 || players == null) {
      return;
    }
    if (players[index] == null) {
      return;
    }
    try {
      players[index].stop();
      lastSoundTime = System.currentTimeMillis();
    } catch (Exception ex) {
      Log.logError(ex, "sSd");
    }
  }

  public static void stopCurrentSound() {
    stopSoundSlot(currentSound);
  }

  /**
   * Any player event starts the oldest queued sound request, if one is waiting.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (!pendingEvents.isEmpty()) {
      int[] sound = (int[]) pendingEvents.get(0);
      pendingEvents.removeAt(0);
      playSound(sound[0], sound[1]);
    }
  }

  /**
   * Returns string index of /s.bin by reading past the count and the strings before it: index 2
   * skips two strings and returns the third. Errors are logged and give an empty string.
   */
  public static String readString(int index) {
    String text = "";
    try {
      DataInputStream in;
      in = new DataInputStream(ItemTable.class.getResourceAsStream("/s.bin"));
      in.readUnsignedShort();
      for (int n = 0; n < index; ++n) {
        in.readUTF();
      }
      text = in.readUTF();
      closeResource(in);
    } catch (Exception ex) {
      Log.logError(ex, "s");
    }
    return text;
  }

  /**
   * Copies the chapter's /c.bin entry into sceneData. The entry size is read from the index table
   * before closeResource clears it.
   */
  private static void loadScene(int index) {
    try {
      DataInputStream dis = seekResource("/c.bin", index);
      int size;
      sceneData = new byte[size = getResourceSize(index)];
      dis.readFully(sceneData, 0, size);
      closeResource(dis);
    } catch (Exception ex) {
      Log.logError(ex, "scene");
    }
  }

  /**
   * Layout: a length byte followed by that many collision bytes, a 2-byte animation count and ids,
   * then a 2-byte entity count and the entity records.
   */
  private static void parseScene() {
    int n = 0;
    collisionDataLength = readByteAt(sceneData, 0);
    ++n;
    collisionData = new byte[collisionDataLength];
    for (int i = 0; i < collisionDataLength; ++i) {
      collisionData[i] = readByteAt(sceneData, n);
      ++n;
    }
    sceneAnimCount = readUnsigned(sceneData, n, 2);
    n += 2;
    sceneAnimIds = new short[sceneAnimCount];
    for (int i = 0; i < sceneAnimCount; ++i) {
      sceneAnimIds[i] = (short) readUnsigned(sceneData, n, 2);
      n += 2;
    }
    entityCount = readUnsigned(sceneData, n, 2);
    n += 2;
    entityOffsets = new int[entityCount];
    entityRects = new short[entityCount * 4];
    entityTypes = new int[entityCount];
    // each entity record starts with its body length, followed by type and bounds
    for (int i = 0; i < entityCount; ++i) {
      entityOffsets[i] = n;
      entityTypes[i] = readUnsigned(sceneData, n + 4, 4);
      entityRects[i * 4] = (short) readUnsigned(sceneData, n + 10 + 3 + 1, 2);
      entityRects[i * 4 + 1] = (short) readUnsigned(sceneData, n + 12 + 3 + 1, 2);
      entityRects[i * 4 + 2] = (short) readUnsigned(sceneData, n + 14 + 3 + 1, 2);
      entityRects[i * 4 + 3] = (short) readUnsigned(sceneData, n + 16 + 3 + 1, 2);
      // The next record starts 6 + body length bytes further on, so a length of 30 at offset 100
      // puts the next entity at 136. The type is read at offset 4, and the four rect shorts at
      // offsets 14, 16, 18 and 20.
      n += 6 + readUnsigned(sceneData, n, 2);
    }
    sceneDataEnd = n;
    // spriteTotal starts at the entity count; resetGame sets it to zero again before spawning.
    spriteTotal = entityCount;
  }

  private static void clearSceneData() {
    collisionDataLength = 0;
    collisionData = null;
    entityCount = 0;
    sceneAnimCount = 0;
    sceneAnimIds = null;
    entityTypes = null;
    entityOffsets = null;
    entityRects = null;
  }

  private static void clearCollisions() {
    collisionCount = 0;
    collisionIds = null;
    collisionSizes = null;
    collisionRects = null;
    collisionRectBytes = null;
  }

  /**
   * Reads the block after the entities: a count byte, then for each group an id short and an entry
   * count, and for each entry a short plus a count byte of 10-byte records copied unchanged. A
   * count of 0 leaves the arrays null.
   */
  private static void parseCollisions() {
    int n = sceneDataEnd;
    if ((collisionCount = readByteAt(sceneData, n)) == 0) {
      return;
    }
    ++n;
    collisionIds = new short[collisionCount];
    collisionSizes = new short[collisionCount];
    collisionRects = new short[collisionCount][];
    collisionRectBytes = new byte[collisionCount][][];
    for (int i = 0; i < collisionCount; ++i) {
      collisionIds[i] = readShortAt(sceneData, n);
      n += 2;
      byte size = readByteAt(sceneData, n);
      ++n;
      collisionSizes[i] = size;
      collisionRects[i] = new short[size];
      collisionRectBytes[i] = new byte[size][];
      for (int j = 0; j < size; ++j) {
        collisionRects[i][j] = readShortAt(sceneData, n);
        n += 2;
        byte rectCount = readByteAt(sceneData, n);
        ++n;
        collisionRectBytes[i][j] = new byte[rectCount * 10];
        copyBytes(sceneData, n, collisionRectBytes[i][j]);
        n += collisionRectBytes[i][j].length;
      }
    }
  }

  private static void clearAnims() {
    animImages = null;
    animations = null;
    animCount = 0;
    animFlags = null;
  }

  /**
   * Loads an animation from /a.bin on first use, creating the table from the file's leading count,
   * and attaches its images on every call. The result may be null when reading failed.
   */
  private static FrameData loadAnim(int index) {
    try {
      if (animations == null) {
        DataInputStream header;
        animCount = (header = openResource("/a.bin")).readShort();
        closeResource(header);
        animations = new FrameData[animCount];
        animFlags = new int[animCount];
      }
      if (animations[index] == null) {
        DataInputStream in;
        (in = seekResource("/a.bin", index)).readUnsignedShort();
        FrameData anim;
        (anim = new FrameData()).load(in);
        closeResource(in);
        animations[index] = anim;
        animFlags[index] = anim.animFlags;
      }
      loadAnimImages(index);
    } catch (Exception e) {
      Log.logError(e, "anim");
    }

    return animations[index];
  }

  /**
   * Loads the image files an animation refers to, unless its flag bit 0 is set, and gives each
   * active actor using that animation a fresh images array in table order. A file already loaded
   * for another animation is reused.
   */
  public static void loadAnimImages(int index) {
    if (animImages == null) {
      animImages = new Image[ImageNames.imageFiles.length];
    }
    FrameData anim;
    if (((anim = animations[index]).animFlags & 1) == 0) {
      for (int indexTableIndex = 0; indexTableIndex < anim.indexTable.length; ++indexTableIndex) {
        int fileIndex = anim.indexTable[indexTableIndex];
        try {
          if (animImages[fileIndex] == null) {
            animImages[fileIndex] = Image.createImage(
                new StringBuffer().append("/").append(ImageNames.imageFiles[fileIndex]).toString());
          }
        } catch (IOException e) {
          Log.logError(e, "   error animation image");
        }
      }
      for (int i = 0; i < spriteTotal; ++i) {
        if (actors[i] != null && actors[i].frames != null && actors[i].animId == index) {
          actors[i].images = new Image[anim.indexTable.length];
          for (int j = 0; j < anim.indexTable.length; ++j) {
            actors[i].images[j] = animImages[anim.indexTable[j]];
          }
        }
      }
    }
  }

  /**
   * Resets every pool sprite and marks it as having no slot; visible and active counts go to zero.
   */
  private static void resetSprites() {
    visibleCount = 0;
    spriteTotal = 0;

    for (int i = 0; i < spriteCapacity; ++i) {
      actors[i].reset();
      actors[i].images = null;
      actors[i].slotIndex = -1;
    }
  }

  /**
   * Allocates a fresh pool of spriteCapacity sprites. freeIndex equal to the capacity means
   * nothing has been handed out from the top.
   */
  private static void initSprites() {
    visibleCount = 0;
    spriteTotal = 0;

    actors = new Sprite[spriteCapacity];
    visibleSprites = new Sprite[spriteCapacity];
    for (int i = 0; i < spriteCapacity; ++i) {
      actors[i] = new Sprite();
      actors[i].slotIndex = -1;
    }

    freeIndex = spriteCapacity;
    spawnCount = 0;
  }

  /**
   * Takes the slot below freeIndex (239 on the first call after initSprites), initialises and
   * activates it, and counts it in spawnCount. updateActors moves it into the active range the
   * next time it runs.
   */
  public static Sprite createSprite(int animIndex, int state) {
    loadAnim(animIndex);
    loadAnimImages(animIndex);
    --freeIndex;
    Sprite sprite = actors[freeIndex].init(freeIndex, animIndex, state);
    actors[freeIndex].activate();
    ++spawnCount;
    return sprite;
  }

  private static void swapSprites(Sprite[] sprites, int i, int k) {
    Sprite actor = sprites[k];
    sprites[k] = sprites[i];
    sprites[i] = actor;
  }

  public static Sprite getSprite(int index) {
    return actors[index];
  }

  /**
   * Entity slots keep their index so they stay lined up with the entity tables: the sprite is
   * reset in place and flag 28 is set. Spawned sprites are moved to the end of the active range
   * and spriteTotal drops by one. Both paths then rebuild the visible list.
   */
  private static void removeSprite(int i) {
    if (i < entityCount) {
      actors[i].reset();
      actors[i].slotIndex = i;
      actors[i].setFlag(28, true);
    } else {
      int j = i;

      // move the removed sprite to the end of the active range; each later one moves down a slot
      for (; j < spriteTotal - 1; ++j) {
        if (actors[j].slotIndex > -1) {
          actors[j + 1].slotIndex--;
          actors[j + 1].index--;

          Sprite swap = actors[j + 1];
          actors[j + 1] = actors[j];
          actors[j] = swap;
        }
      }
      actors[j].slotIndex = -1;
      actors[j].reset();
      spriteTotal--;
    }
    updateVisibleSprites();
  }

  /**
   * A sprite is drawn when it has a slot, lacks flag 80, has frames, and its animation's bit 0 is
   * clear.
   */
  private static void addIfVisible(int i) {
    Sprite sprite;
    if ((sprite = actors[i]).slotIndex > -1 && !sprite.hasFlag(80) && sprite.frames != null && (sprite.frames.animFlags & 0x1) == 0) {
      visibleSprites[visibleCount] = sprite;
      ++visibleCount;
    }
  }

  /**
   * Rebuilds the visible list from the active range in pool order; updateActors then sorts it.
   */
  public static void updateVisibleSprites() {
    int i;
    visibleCount = (i = 0);
    while (i < spriteTotal) {
      addIfVisible(i);
      ++i;
    }
  }

  /**
   * Opens the dialog with the text wrapped to 236 px at ^ breaks. A portrait number whose
   * portraitIds entry is not -1 loads that portrait together with frame images 17 and 18.
   */
  public static void openDialog(int portraitIndex, String speaker, String text) {
    dialogOpen = true;
    dialogDone = false;
    dialogPage = 0;
    dialogSpeaker = speaker;
    dialogLines = TextWrapper.wrap(text, font, 236, '^');
    dialogLineCount = dialogLines.length;
    if (portraitIndex != -1 && portraitIds[portraitIndex] != -1) {
      portrait = getImage(portraitIds[portraitIndex]);
      getImage(17);
      getImage(18);
    }
    KeyInput.clearKeys();
  }

  private static void drawDialog(ImageRenderer renderer, Graphics graphics) {
    if (dialogOpen) {
      if (portrait != null) {
        renderer.drawImage(getImage(17), 0, portraitY, 0, 0);
        renderer.drawImage(portrait, 2, portraitY + 2, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(36, nameY, nameWidth, nameHeight);
        graphics.setColor(13027014);
        graphics.drawRect(36, nameY, nameWidth, nameHeight);
        graphics.setColor(15975197);
        graphics.drawString(dialogSpeaker, 38, nameY + 2, 0);
      }
      graphics.setColor(0);
      graphics.fillRect(0, boxY, 238, boxHeight);
      graphics.setColor(13027014);
      graphics.drawRect(0, boxY, 238, boxHeight);
      graphics.setColor(16777215);
      int i;
      for (i = 0; i < 2; ++i) {
        int j;
        if ((j = dialogPage * 2 + i) < dialogLineCount) {
          graphics.drawString(dialogLines[j], 2, boxY + lineHeight * i + 2, 0);
        }
      }
    }
  }

  private static void closeDialog() {
    dialogOpen = false;
    dialogDone = true;
    dialogPage = 0;
    dialogLineCount = 0;
  }

  /**
   * Besides closing, drops the text and releases the portrait and frame images.
   */
  public static void endDialog() {
    closeDialog();
    dialogSpeaker = null;
    dialogLines = null;
    releaseImage(portrait);
    portrait = null;
    releaseImageAt(17);
    releaseImageAt(18);
  }

  /**
   * Mask 16 advances. The page count is the line count halved and rounded up, so 5 lines give 3
   * pages; the press on page 2 sets dialogDone, and the box stays open until the caller closes it.
   */
  private static void updateDialog() {
    if (KeyInput.isKeyPressed(16)) {
      KeyInput.clearKeys();
      // two lines per page; advance until the last page is shown
      if (dialogPage + 1 < (dialogLineCount % 2 == 0 ? 0 : 1) + dialogLineCount / 2) {
        ++dialogPage;
        return;
      }
      dialogDone = true;
    }
  }

  public static void showText(String text) {
    textOpen = true;
    textDone = false;
    textLine = text;
    KeyInput.clearKeys();
  }

  private static void drawText(Graphics graphics) {
    if (textOpen) {
      graphics.setColor(16777215);
      // Shift binds looser than minus, so this is textX + (textAreaWidth - estimated width) / 2.
      // The width is guessed as cjkCharWidth per character plus 4.
      graphics.drawString(textLine, textX + (textAreaWidth - (cjkCharWidth * textLine.length() + 4) >> 1),
          textY + 2, 0);
    }
  }

  private static void hideTextFlags() {
    textOpen = false;
    textDone = true;
  }

  public static void hideText() {
    hideTextFlags();
    textLine = null;
  }

  /**
   * Starts a fade with mode -1, which drawFade skips. In Java -1 % 2 is -1, so updateFade counts
   * down from step 0 and finishes on the first tick.
   */
  private static void resetFade() {
    fadeMode = -1;
    fadeStep = 0;
    fadeActive = true;
    fadeDone = false;
  }

  /**
   * Odd modes count fadeStep up from 0 and end with the screen filled black. Even modes count down
   * from 10 and end clear. Either direction takes about 10 ticks.
   */
  public static void startFade(int mode) {
    fadeMode = mode;
    fadeStep = 10;
    if (mode % 2 == 1) {
      fadeStep = 0;
    }
    fadeActive = true;
    fadeDone = false;
  }

  private static void updateFade() {
    if (fadeActive) {
      if (fadeMode % 2 == 1) {
        ++fadeStep;
        if (fadeStep >= 10) {
          fadeDone = true;
          fadeActive = false;
          fadeStep = 10;
          return;
        }
      } else {
        --fadeStep;
        if (fadeStep < 0) {
          fadeDone = true;
          fadeActive = false;
          fadeStep = 0;
        }
      }
    }
  }

  private static void drawFade(Graphics graphics) {
    if (fadeMode == -1) {
      return;
    }
    graphics.setColor(0);
    int baseScale;
    // baseScale is the progress in 16.16 fixed point: step 5 gives 32768, half size.
    baseScale = Math.min(fadeStep * 65536 / 10, 65536);
    if (!fadeDone) {
      // 20x15 grid of blocks; cells further down and right grow faster
      for (int j = 0; j < 15; ++j) {
        for (int k = 0; k < 20; ++k) {
          int cellX = k * 240 / 20;
          int cellY = j * 320 / 15;
          int cellWidth = (k + 1) * 240 / 20 - cellX;
          int cellHeight = (j + 1) * 320 / 15 - cellY;
          // Cells grow faster with j*k, so the bottom-right fills first. At step 5, cell j=4, k=8
          // gives 32768 + 2*32768*32/64 = 65536, already full. Row 0 and column 0 stay at
          // baseScale.
          int scale = Math.min(baseScale + 2 * baseScale * (j * k) / 64, 65536);
          graphics.fillRect(cellX + 0, cellY + 0, cellWidth * scale / 65536, cellHeight * scale / 65536);
        }
      }
      return;
    }
    // Once the fade is done, odd modes keep the screen black and even modes draw nothing.
    if (fadeMode % 2 == 1) {
      graphics.fillRect(0, 0, 240, 320);
    }
  }

  /**
   * Creates the camera for a 240x320 view, bounded by the layer-0 map size; in oblique view the
   * bounds are inset 12 px on each side.
   */
  private static void initCamera() {
    if (obliqueView) {
      camera = new MotionTracker(0, 0, 240, 320, 120, 160);

      camera.setBounds(12, 12, layer0PixelW - 12, layer0PixelH - 12);
      return;
    }

    camera = new MotionTracker(0, 0, 240, 320, 120, 256);

    camera.setBounds(0, 0, layer0PixelW, layer0PixelH);

  }

  /**
   * Sets the camera target, using a blank sprite when none is given, and asks for a full buffer
   * repaint.
   */
  private static void focusCamera(Sprite actor) {
    cameraTarget = actor;
    if (cameraTarget == null) {
      cameraTarget = new Sprite();
    }

    camera.setTargetX(cameraTarget.offsetX, 0, 0, true);


    camera.setTargetY(cameraTarget.depth, 0, 0, true);

    sceneReady = camera.step();
    fullRedraw = true;
  }

    private static void releaseCamera() {
        camera = null;
        cameraTarget = null;
    }

    /**
     * Loads /sm_<fileNumber>.bin for mapId while no tile map is loaded, so unloadMap must clear
     * tileMap before another map can be read. Header: a byte, a value-width code, two skipped
     * shorts, width and height; then width × height values read by readNumber as unsigned.
     */
    public static void loadMapData(int fileNumber, int mapId) {
        ItemTable.mapId = mapId;
        if (ItemTable.mapId != -1) {
            tileSheet = getImage(38);
            if (visitedTiles == null) {
                // Visited flags for 12 maps persist across loads and are saved with the game.
                visitedTiles = new boolean[12][][];
            }

            if (tileMap == null) {
                String path = "/sm_" + fileNumber + ".bin";
                try {
                    DataInputStream input = openResource(path);
                    input.readByte();
                    byte valueSize = input.readByte();
                    input.readShort();
                    input.readShort();
                    mapWidth = input.readShort();
                    mapHeight = input.readShort();
                    tileMap = new short[mapHeight][mapWidth];
                    if (visitedTiles[mapId] == null) {
                        visitedTiles[mapId] = new boolean[mapHeight][mapWidth];
                    }

                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            tileMap[y][x] = (short) readNumber(input, valueSize, true);
                        }
                    }

                    closeResource(input);
                } catch (Exception e) {
                    Log.logError(e, "smd");
                }
            }
        }
    }

    /**
     * Marks the tile as visited and sets the 3x3 view origin one cell up and left of it, so the
     * cursor is in the middle, moved so the window stays inside the map.
     * With mapWidth 10 and x 9, viewX becomes 7. y and x must lie inside the map or the visited
     * write throws.
     */
    public static void moveCursor(int mapId, int y, int x) {
        cursorX = x;
        cursorY = y;
        ItemTable.mapId = mapId;
        visitedTiles[mapId][y][x] = true;
        viewX = x - 1;
        viewY = y - 1;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX >= mapWidth - 3) {
            viewX = mapWidth - 3;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if (viewY >= mapHeight - 3) {
            viewY = mapHeight - 3;
        }
    }

    /**
     * Drops the minimap image and tiles and sets mapId to -1, which stops drawMapTiles from
     * drawing.
     */
    private static void unloadMap() {
        tileSheet = null;
        releaseImageAt(38);
        tileMap = (short[][]) null;
        mapWidth = 0;
        mapHeight = 0;
        cursorX = 0;
        cursorY = 0;
        viewX = 0;
        viewY = 0;
        mapId = -1;
    }

    /**
     * Draws the 3x3 minimap window at the top right. Column x lands at 182 + 16 × (x - viewX), so
     * the three columns start at x 182, 198 and 214. Only visited tiles are drawn, and the sheet
     * region at x 112 marks the player's cell.
     */
    private static void drawMapTiles(ImageRenderer painter, Graphics g) {
        if (mapId != -1) {
            int startX = viewX;
            int endX = viewX + 2;
            int startY = viewY;
            int endY = viewY + 2;
            if (startY < 0) {
                startY = 0;
            }

            if (endY >= mapHeight) {
                endY = mapHeight - 1;
            }

            if (startX < 0) {
                startX = 0;
            }

            if (endX >= mapWidth) {
                endX = mapWidth - 1;
            }

            g.setColor(2368549);

            for (int y = startY; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    // low 12 bits: tile index + 1, high 4 bits: transform
                    short tile = tileMap[y][x];
                    int tileId = (tile & 4095) - 1;
                    int flip = (tile & '\uf000') >> 12;
                    int destX = 184 + (x << 4) - (viewX << 4) - 2;
                    int destY = 4 + (y << 4) - (viewY << 4) - 2;
                    int tilePosition = tileId << 4;

                    if (tileId >= 0 && visitedTiles[mapId][y][x]) {
                        painter.drawRegion(tileSheet, tilePosition, 0, 16, 16, flip, destX, destY, 0);
                        if (cursorX == x && cursorY == y) {
                            painter.drawRegion(tileSheet, 112, 0, 16, 16, 0, destX, destY, 0);
                        }
                    }
                }
            }
        }

    }

    private static void clearLayers() {
        tilesPerRow = null;
        layerRows = null;
        layerCols = null;
        tileWidth = null;
        tileHeight = null;
        layerTiles = (short[][][]) null;
    }

    /**
     * Reads entry chapter of /p<fileNumber>.bin: a layer count, then for each layer a flag byte,
     * the column and row counts, the tile width and height, and the tiles in row order.
     */
    private static void loadLayers(int fileNumber, int chapter) {
        try {
            chapterId = chapter;
            String path = "/p" + fileNumber + ".bin";
            DataInputStream input = seekResource(path, chapter);
            layerCount = input.readUnsignedByte();
            layerFlag = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileWidth = new byte[layerCount];
            tileHeight = new byte[layerCount];
            layerTiles = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; layer++) {
                layerFlag[layer] = input.readByte();
                layerCols[layer] = input.readShort();
                layerRows[layer] = input.readShort();
                tileWidth[layer] = input.readByte();
                tileHeight[layer] = input.readByte();
                layerTiles[layer] = new short[layerRows[layer]][layerCols[layer]];
                int rows;
                int cols;
                int row;
                int col;
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    rows = layerRows[layer];

                    for (row = 0; row < rows; row++) {
                        cols = layerCols[layer];

                        for (col = 0; col < cols; col++) {
                            layerTiles[layer][row][col] = input.readByte();
                        }
                    }
                } else {
                    rows = layerRows[layer];

                    for (row = 0; row < rows; row++) {
                        cols = layerCols[layer];

                        for (col = 0; col < cols; col++) {
                            layerTiles[layer][row][col] = input.readShort();
                        }
                    }
                }
            }

            closeResource(input);
        } catch (Exception e) {
            Log.logError(e, "plfd");
        }

    }

    /**
     * Needs at least three layers, since index 2 is read. The flag of the last layer selects
     * obliqueView.
     */
    private static void setupLayout() {
        obliqueView = layerFlag[layerCount - 1] == 1;
        layer0Rows = layerRows[0];
        layer0Cols = layerCols[0];
        cellWidth = tileWidth[0];
        cellHeight = tileHeight[0];
        layer0PixelW = layer0Cols * cellWidth;
        layer0PixelH = layer0Rows * cellHeight;
        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        layer2TileW = tileWidth[2];
        layer2TileH = tileHeight[2];
        layer2PixelW = layer2Cols * layer2TileW;
        // The buffer covers the screen in whole cells plus one spare. With 16 px cells, (240 + 0)
        // / 16 × 16 + 16 = 256 wide; with 8 px rows, 320 / 8 × 8 + 8 = 328 high, which is 16 × 41
        // tiles.
        bufferWidth = (240 + 240 % cellWidth) / cellWidth * cellWidth + cellWidth;
        bufferHeight = (320 + 320 % cellHeight) / cellHeight * cellHeight + cellHeight;
        bufferTilesY = bufferHeight / cellHeight;
        bufferTilesX = bufferWidth / cellWidth;
        if (useBuffer) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }

        loadLayerImages();
        // The shifts stand in for multiplying by the cell size in drawLayers. They only agree with
        // cellWidth and cellHeight when cells are 16x16, or 16x8 in obliqueView.
        if (obliqueView) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }

        fullRedraw = true;
    }

    /**
     * Loads one tile sheet per layer as listed for the chapter, reusing the previous layer's image
     * when both name the same file. tilesPerRow is the sheet width divided by the layer's tile
     * width.
     */
    public static void loadLayerImages() {
        if (layerImages == null) {
            layerImages = new Image[ImageNames.layerTileFiles[chapterId].length];
            tilesPerRow = new byte[layerImages.length];

            for (int i = 0; i < layerImages.length; i++) {
                try {
                    int fileIndex = ImageNames.layerTileFiles[chapterId][i];
                    if (i <= 0 || ImageNames.layerTileFiles[chapterId][i - 1] != fileIndex) {
                        layerImages[i] = Image.createImage("/" + ImageNames.tileFiles[fileIndex]);
                    } else {
                        layerImages[i] = layerImages[i - 1];
                    }
                } catch (IOException e) {
                    Log.logError(e, "!!! /" + ImageNames.tileFiles[ImageNames.layerTileFiles[chapterId][i]]);
                }

                tilesPerRow[i] = (byte) (layerImages[i].getWidth() / tileWidth[i]);
            }
        }

    }

    public static void releaseLayerImages() {
        layerImages = null;
        System.gc();
    }

    /**
     * Drops layers, tile sheets and the off-screen buffer, then asks for garbage collection.
     */
    private static void releaseLayersAndBuffer() {
        layerTiles = (short[][][]) null;
        layerImages = null;
        layerRows = null;
        layerCols = null;
        tileWidth = null;
        tileHeight = null;
        bufferImage = null;
        bufferGraphics = null;
        bufferPainter = null;
        System.gc();
    }

    /**
     * Draws the visible tile range. With the buffer, only tiles newly in view are painted into the
     * ring buffer, which is then copied to the screen in up to four pieces; without it, every
     * visible tile is drawn straight to the screen.
     */
    private void drawWorld(ImageRenderer painter, Graphics g) {
        if (layerImages != null) {
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int cameraX = camera.getX();
            int cameraY = camera.getY();
            int viewWidth = camera.viewWidth;
            int viewHeight = camera.viewHeight;
            // The columns come from the camera X and the rows from the camera Y. All four bounds
            // are inclusive and are clamped to the size of layer 0.
            int firstCol = cameraX >> tileShiftX;
            int lastCol = cameraX + viewWidth >> tileShiftX;
            int firstRow = cameraY / cellHeight;
            int lastRow = cameraY + viewHeight >> tileShiftY;
            if (firstRow < 0) {
                firstRow = 0;
            }

            if (lastRow >= layer0Rows) {
                lastRow = layer0Rows - 1;
            }

            if (firstCol < 0) {
                firstCol = 0;
            }

            if (lastCol >= layer0Cols) {
                lastCol = layer0Cols - 1;
            }

            // While the scroll text is on screen, the bounds are computed but nothing is drawn, and the buffer
            // bookkeeping is left untouched.
            if (creditsActive) {
                return;
            }

            if (useBuffer) {
                bufferPainter = getRenderer(bufferGraphics);
                if (fullRedraw) {
                    drawLeft = firstCol;
                    drawRight = lastCol;
                    drawTop = firstRow;
                    drawBottom = lastRow;
                    drawLayers(bufferPainter, bufferGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
                    fullRedraw = false;
                } else {
                    // only redraw the columns and rows that scrolled into view
                    if (firstCol != drawLeft || lastCol != drawRight) {
                        // Scrolling right paints the columns after drawRight; scrolling left
                        // paints from firstCol up to drawLeft - 1. Rows are handled the same way
                        // below, across the new column range.
                        if (lastCol > drawRight) {
                            drawLayers(bufferPainter, bufferGraphics, drawRight + 1, firstRow, lastCol, lastRow, true, 0, 0);
                        } else {
                            drawLayers(bufferPainter, bufferGraphics, firstCol, firstRow, drawLeft - 1, lastRow, true, 0, 0);
                        }

                        drawLeft = firstCol;
                        drawRight = lastCol;
                    }

                    if (firstRow != drawTop || lastRow != drawBottom) {
                        if (lastRow > drawBottom) {
                            drawLayers(bufferPainter, bufferGraphics, firstCol, drawBottom + 1, lastCol, lastRow, true, 0, 0);
                        } else {
                            drawLayers(bufferPainter, bufferGraphics, firstCol, firstRow, lastCol, drawTop - 1, true, 0, 0);
                        }

                        drawTop = firstRow;
                        drawBottom = lastRow;
                    }
                }

                // the buffer wraps around, so the visible area may be split into up to four pieces
                int bufStartX = cameraX % bufferWidth;
                int bufStartY = cameraY % bufferHeight;
                int bufX = (cameraX + viewWidth) % bufferWidth;
                int bufY = (cameraY + viewHeight) % bufferHeight;
                // Example: bufferWidth 256, cameraX 100 and a 240 px view give bufStartX 100 and
                // bufX 340 % 256 = 84, which is not past 100. The view is therefore split into a
                // 156 px piece from the buffer's x 100 and an 84 px piece from its left edge.
                if (bufX > bufStartX) {
                    if (bufY > bufStartY) {
                        painter.drawRegion(bufferImage, bufStartX, bufStartY, viewWidth, viewHeight, 0, 0, 0, 0);
                    } else {
                        painter.drawRegion(bufferImage, bufStartX, bufStartY, viewWidth, viewHeight - bufY, 0, 0, 0, 0);
                        painter.drawRegion(bufferImage, bufStartX, 0, viewWidth, bufY, 0, 0, 0 + viewHeight - bufY, 0);
                    }
                } else if (bufY > bufStartY) {
                    painter.drawRegion(bufferImage, bufStartX, bufStartY, viewWidth - bufX, viewHeight, 0, 0, 0, 0);
                    painter.drawRegion(bufferImage, 0, bufStartY, bufX, viewHeight, 0, 0 + viewWidth - bufX, 0, 0);
                } else {
                    painter.drawRegion(bufferImage, bufStartX, bufStartY, viewWidth - bufX, viewHeight - bufY, 0, 0, 0, 0);
                    painter.drawRegion(bufferImage, bufStartX, 0, viewWidth - bufX, bufY, 0, 0, 0 + viewHeight - bufY, 0);
                    painter.drawRegion(bufferImage, 0, bufStartY, bufX, viewHeight - bufY, 0, 0 + viewWidth - bufX, 0, 0);
                    painter.drawRegion(bufferImage, 0, 0, bufX, bufY, 0, 0 + viewWidth - bufX, 0 + viewHeight - bufY, 0);
                }
            } else {
                drawLayers(painter, g, firstCol, firstRow, lastCol, lastRow, false, cameraX, cameraY);
            }

            // Restores the clip that was in force on entry.
            g.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Draws layers 0 and 1 over an inclusive tile range. In buffer mode a tile's position wraps by
     * the buffer size in tiles, so with 16 tiles across, column 17 lands at x 16; direct mode
     * subtracts the camera position instead. A stored value of 0 gives tile index -1, which is
     * skipped.
     */
    private static void drawLayers(ImageRenderer painter, Graphics g, int left, int top, int right, int bottom, boolean useBuffer, int cameraX, int cameraY) {
        g.setColor(0);
        int row;
        int col;
        short tile;
        int tileId;
        int flip;
        int destX;
        int destY;
        int tileX;
        int tileY;
        if (useBuffer) {
            for (row = top; row <= bottom; row++) {
                for (col = left; col <= right; col++) {
                    tile = layerTiles[0][row][col];
                    tileId = (tile & 4095) - 1;
                    flip = (tile & '\uf000') >> 12;
                    destX = col % bufferTilesX << tileShiftX;
                    destY = row % bufferTilesY << tileShiftY;
                    tileX = tileId % tilesPerRow[0] << tileShiftX;
                    tileY = tileId / tilesPerRow[0] << tileShiftY;
                    if (tileId >= 0) {
                        painter.drawRegion(layerImages[0], tileX, tileY, cellWidth, cellHeight, flip, destX, destY, 0);
                    }

                    tile = layerTiles[1][row][col];
                    tileId = (tile & 4095) - 1;
                    flip = (tile & '\uf000') >> 12;
                    destX = col % bufferTilesX << tileShiftX;
                    destY = row % bufferTilesY << tileShiftY;
                    tileX = tileId % tilesPerRow[1] << tileShiftX;
                    tileY = tileId / tilesPerRow[1] << tileShiftY;
                    if (tileId >= 0) {
                        painter.drawRegion(layerImages[1], tileX, tileY, cellWidth, cellHeight, flip, destX, destY, 0);
                    }
                }
            }
        } else {
            for (row = top; row <= bottom; row++) {
                for (col = left; col <= right; col++) {
                    tile = layerTiles[0][row][col];
                    tileId = (tile & 4095) - 1;
                    flip = (tile & '\uf000') >> 12;
                    destX = col * cellWidth - cameraX;
                    destY = row * cellHeight - cameraY;
                    tileX = tileId % tilesPerRow[0] << tileShiftX;
                    tileY = tileId / tilesPerRow[0] << tileShiftY;
                    if (tileId >= 0) {
                        painter.drawRegion(layerImages[0], tileX, tileY, cellWidth, cellHeight, flip, destX, destY, 0);
                    }

                    tile = layerTiles[1][row][col];
                    tileId = (tile & 4095) - 1;
                    flip = (tile & '\uf000') >> 12;
                    destX = (col << tileShiftX) - cameraX;
                    destY = (row << tileShiftY) - cameraY;
                    tileX = tileId % tilesPerRow[1] << tileShiftX;
                    tileY = tileId / tilesPerRow[1] << tileShiftY;
                    if (tileId >= 0) {
                        painter.drawRegion(layerImages[1], tileX, tileY, cellWidth, cellHeight, flip, destX, destY, 0);
                    }
                }
            }
        }

    }

    /**
     * startState runs inside changeState and resets saveState to 0, so the value chosen here is
     * set after it: ask gives 1, which asks first, and otherwise 0, which saves at once.
     */
    public final void openSaveScreen(boolean ask) {
        changeState(33, 4, null);
        if (ask) {
            saveState = 1;
        } else {
            saveState = 0;
        }

    }

    /**
     * Returns to prevState with flags 2. State 33 has nothing to release, and the target is not
     * prepared again.
     */
    private void returnToPrevState() {
        changeState(prevState, 2, null);
    }

    /**
     * Preparation of the save screen; clearing finished keeps the scene actors still while it
     * runs.
     */
    private static void resetSaveState() {
        saveTicks = 0;
        saveState = 0;
        finished = false;
    }

    /**
     * While asking, confirm starts saving (state 0) and back returns. Once saved, either key
     * returns. finished is set again so the scene actors can resume.
     */
    private void handleSaveInput() {
        if (saveState == 1) {
            if (isKeyPressed(48)) {
                saveState = 0;
            } else if (isKeyPressed(64)) {
                returnToPrevState();
                finished = true;
            }
        } else if (saveState == 2) {
            if (isKeyPressed(48)) {
                returnToPrevState();
                finished = true;
            } else if (isKeyPressed(64)) {
                returnToPrevState();
                finished = true;
            }
        }

    }

    /**
     * The save runs on the 5th tick so the "saving" label is shown first. The count then carries
     * on from 5, so the menu returns at 21, 16 ticks after the save. Only resetSaveState zeroes
     * saveTicks.
     */
    private void updateSaveTimer() {
        if (saveState == 0) {
            ++saveTicks;
            if (saveTicks == 5) {
                saveGame();
                saveState = 2;
            }
        } else if (saveState == 2) {
            ++saveTicks;
            if (saveTicks > 20) {
                returnToPrevState();
                finished = true;
            }
        }

    }

    private void drawSaveStatus(ImageRenderer painter, Graphics g) {
        if (saveState == 1) {
            drawCenteredLabel(painter, g, "是否保存游戏", 16777215);
        } else if (saveState == 0) {
            drawCenteredLabel(painter, g, "正在保存游戏", 16777215);
        } else if (saveState == 2) {
            drawCenteredLabel(painter, g, "游戏保存成功", 16777215);
        }

        drawButtonIcon1(painter);
        drawButtonIcon4(painter);
    }

    /**
     * Record layout, which loadGame must read in exactly this order: the header ints and shorts,
     * the busy flag, items as (id, count byte), equipment ids, learned skills as (typeId, grade byte), 8 shortcut
     * slots, flags, then visitedTiles as nested byte lengths.
     */
    private static void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("XYtwo", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(chapterId);
            output.writeInt(Sprite.Player2.hp);
            output.writeInt(Sprite.Player2.mp);
            output.writeInt(Sprite.Player2.gold);
            output.writeInt(Sprite.Player2.exp);
            output.writeInt(Sprite.Player2.level);
            output.writeInt(Sprite.Player2.steps);
            output.writeInt(Sprite.Player2.kills);
            output.writeInt(Sprite.Player2.deaths);
            output.writeShort(Sprite.Player2.bonusAtk);
            output.writeShort(Sprite.Player2.bonusDef);
            output.writeShort(Sprite.Player2.bonusSpd);
            output.writeShort(Sprite.Player2.bonusLuck);
            output.writeInt(Sprite.Player2.bonusGold);
            output.writeBoolean(busy);
            output.writeShort(itemList.size);

            ItemInfo item;
            int i;
            for (i = 0; i < itemList.size; i++) {
                item = itemList.items[i];
                output.writeShort(item.itemId);
                // Item counts are written as single bytes.
                output.writeByte(item.count);
            }

            output.writeShort(equipment.size);

            for (i = 0; i < equipment.size; i++) {
                output.writeShort(equipment.items[i].itemId);
            }

            output.writeShort(learnedSkills.size);

            for (i = 0; i < learnedSkills.size; i++) {
                UnitData unit = (UnitData) learnedSkills.get(i);
                output.writeShort(unit.typeId);
                output.writeByte(unit.grade);
            }

            // 8 slots: type byte (-1 empty, 0 item, 1 unit) followed by its id
            for (i = 0; i < 8; i++) {
                Object slot;
                if ((slot = shortcutSlots.get(i)) == null) {
                    output.writeByte(-1);
                    output.writeShort(-1);
                } else if (slot instanceof ItemInfo) {
                    output.writeByte(0);
                    output.writeShort(((ItemInfo) slot).itemId);
                } else {
                    output.writeByte(1);
                    output.writeShort(((UnitData) slot).typeId);
                }
            }

            output.writeShort(flags.length);

            for (i = 0; i < flags.length; i++) {
                output.writeShort(flags[i]);
            }

            int v;
            int u;
            if (visitedTiles != null) {
                output.writeByte(visitedTiles.length);

                for (i = 0; i < visitedTiles.length; i++) {
                    if (visitedTiles[i] == null) {
                        output.writeByte(0);
                    } else {
                        output.writeByte(visitedTiles[i].length);

                        for (u = 0; u < visitedTiles[i].length; u++) {
                            if (visitedTiles[i][u] == null) {
                                output.writeByte(0);
                            } else {
                                output.writeByte(visitedTiles[i][u].length);

                                for (v = 0; v < visitedTiles[i][u].length; v++) {
                                    output.writeBoolean(visitedTiles[i][u][v]);
                                }
                            }
                        }
                    }
                }
            } else {
                output.writeByte(0);
            }

            byte[] bytes = byteStream.toByteArray();
            // The save lives in record 1: it is replaced when the store already has records and
            // added otherwise.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }

            recordStore.closeRecordStore();
            output.close();
        } catch (Exception e) {
            Log.logError(e, "!!!save ");
        }

    }

    /**
     * Rebuilds progress from record 1 in the order saveGame wrote it. Items are added by id, count
     * times; equipment, skills and shortcut slots are then resolved against the rebuilt lists.
     * Errors are logged and keep whatever was read up to that point.
     */
    private static void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("XYtwo", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            chapterId = input.readInt();
            playerHp = input.readInt();
            playerMp = input.readInt();
            playerGold = input.readInt();
            playerExp = input.readInt();
            playerLevel = input.readInt();
            playerSteps = input.readInt();
            playerKills = input.readInt();
            playerDeaths = input.readInt();
            bonusAtk = input.readShort();
            bonusDef = input.readShort();
            bonusSpd = input.readShort();
            bonusLuck = input.readShort();
            bonusGold = input.readInt();
            busy = input.readBoolean();
            itemList.clear();
            itemList = new ObjectList();
            short count = input.readShort();

            int i;
            int j;
            short itemId;
            for (i = 0; i < count; i++) {
                itemId = input.readShort();
                byte amount = input.readByte();

                for (j = 0; j < amount; j++) {
                    itemList.addById(itemId);
                }
            }

            equipment.clear();
            equipment = new ObjectList(5);
            count = input.readShort();

            for (i = 0; i < count; ++i) {
                // -1 marks an empty equipment slot, which becomes a blank ItemInfo.
                if ((itemId = input.readShort()) != -1) {
                    // The equipment slot holds the very ItemInfo found in itemList and marks it
                    // equipped, so itemList has to be rebuilt before the equipment.
                    ItemInfo itemInfo = itemList.findById(itemId);
                    itemInfo.equipped = true;
                    equipment.set(itemInfo, i);
                } else {
                    equipment.set(new ItemInfo(), i);
                }
            }

            learnedSkills.clear();
            count = input.readShort();

            for (i = 0; i < count; ++i) {
                UnitData unitData = new UnitData(input.readShort());
                byte grade = input.readByte();

                // Skills are rebuilt from grade 1 by upgrading grade - 1 times, so grade 3 takes
                // two upgrades.
                for (j = 1; j < grade; ++j) {
                    unitData.upgrade();
                }

                learnedSkills.add(unitData);
            }

            shortcutSlots.clear();
            shortcutSlots.setSize(8);

            // Pool slots are resolved by id against the already rebuilt itemList and learnedSkills,
            // taking the first match. An id with no match leaves the slot as setSize left it.
            nextSlot:
            for (i = 0; i < 8; ++i) {
                byte objType = input.readByte();
                itemId = input.readShort();
                if (objType == 0) {
                    for (j = 0; j < itemList.size; ++j) {
                        ItemInfo itemInfo = itemList.items[j];
                        if (itemId == itemInfo.itemId) {
                            shortcutSlots.set(itemInfo, i);
                            break;
                        }
                    }
                } else if (objType == 1) {
                    for (j = 0; j < learnedSkills.size; ++j) {
                        UnitData unitData = (UnitData) learnedSkills.get(j);
                        if (itemId == unitData.typeId) {
                            shortcutSlots.set(unitData, i);
                            continue nextSlot;
                        }
                    }
                } else {
                    shortcutSlots.set(null, i);
                }
            }

            count = input.readShort();

            // Reads as many flags as the record holds into the fixed 200-entry array.
            for (i = 0; i < count; ++i) {
                flags[i] = input.readShort();
            }

            byte arraySize;
            if ((arraySize = input.readByte()) > 0) {
                visitedTiles = new boolean[arraySize][][];

                for (i = 0; i < arraySize; ++i) {
                    byte rowCount;
                    if ((rowCount = input.readByte()) > 0) {
                        visitedTiles[i] = new boolean[rowCount][];

                        for (j = 0; j < rowCount; ++j) {
                            byte columnSize;
                            if ((columnSize = input.readByte()) > 0) {
                                visitedTiles[i][j] = new boolean[columnSize];

                                for (int k = 0; k < columnSize; ++k) {
                                    visitedTiles[i][j][k] = input.readBoolean();
                                }
                            }
                        }
                    }
                }
            }

            recordStore.closeRecordStore();
            closeResource(input);
        } catch (Exception e) {
            Log.logError(e, "!!!lod");
        }

    }

	// 屏幕坐标转换为斜坐标系格子: (列 << 16) + 行
	public static int cellKey(int x, int y) {
		// Shifts the point by the layer-0 pixel size (and y by a further half layer-2 tile), then
		// rotates it: column = (y + x / 2) / w2 and row = (y - x / 2) / w2. With w2 16 and a
		// shifted point (64, 48), x / 2 is 32, giving column 80 / 16 = 5 and row 16 / 16 = 1,
		// packed as (5 << 16) + 1.
		x += layer0PixelW;
		y += layer0PixelH + (layer2TileH >> 1);
		int w2 = layer2TileW >> 1;
		int h2 = x >> 1;
		return ((y + h2) / w2 << 16) + (y - h2) / w2;
	}

	/**
	 * Returns the stored value minus one at a tile, or -1 outside the layer. With raw, x and y are
	 * tile coordinates checked against layer 0's size. Otherwise they are pixels, mapped on the
	 * plain grid, or for layer 2 with diamond set by pointToDiamondCell, and checked against layer
	 * 2's size.
	 */
	public static int tileValueAt(int x, int y, int layer, boolean diamond, boolean raw) {
		if (raw) {
			if (x >= 0 && y >= 0 && x < layer0Cols && y < layer0Rows) {
				return layerTiles[layer][y][x] - 1;
			}
			return -1;
		}

		int cell;
		if (layer == 2) {
			cell = pointToTileIndex(x, y);
			if (diamond) {
				cell = pointToDiamondCell(x, y);
			}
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

	/**
	 * Packs a pixel's cell as column << 16 | row. With 16 px cells, (40, 20) gives column 2 and
	 * row 1.
	 */
	private static int pointToTileIndex(int x, int y) {
		return x / cellWidth << 16 | y / cellHeight;
	}

	// 菱形格子命中判定: 落在中心菱形内取偶数行, 否则取错开的奇数行
	private static int pointToDiamondCell(int x, int y) {
		int col = 0;
		int row = 0;
		int dx = x / layer2TileW * layer2TileW + layer2TileW / 2;
		int dy = y / layer2TileH * layer2TileH + layer2TileH / 2;
		int px = (x - dx) * layer2TileH / 2;
		int py = (y - dy) * layer2TileW / 2;
		// Example with 32x16 tiles: (16, 8) is a tile centre, inside the diamond, giving column 0
		// and row 0. (0, 0) scores 128 + 128 = 256, over the limit of 128, so it is shifted half a
		// tile to (-16, -8); integer division toward zero then gives column 0 and row 1.
		if (Math.abs(px) + Math.abs(py) <= layer2TileW * layer2TileH / 4) {
			col = x / layer2TileW;
			row = y / layer2TileH * 2;
		} else {
			x -= layer2TileW / 2;
			y -= layer2TileH / 2;
			col = x / layer2TileW;
			row = y / layer2TileH * 2 + 1;
		}
		return col << 16 | row;
	}

	/**
	 * True when the store exists and holds a record. Any exception, including the one for a
	 * missing store, gives false.
	 */
	private static boolean hasSaveData() {
		try {
			RecordStore recs = RecordStore.openRecordStore("XYtwo", false);
			if (recs.getNumRecords() > 0) {
				recs.closeRecordStore();
				return true;
			} else {
				recs.closeRecordStore();
				return false;
			}
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Orders sprites for drawing. Outside oblique view it is a merge sort by posY × yScale,
	 * smaller first, so sprites lower on screen draw over higher ones. In oblique view two sprites
	 * swap when the first's footprint end passes the second's start in both row and column, while
	 * its start is at or past the second's end in at least one.
	 */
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
		if (obliqueView) {
			for (int i = 0; i < length; i++) {
				for (int j = i + 1; j < length; j++) {
					int pos1 = cellKey(arr[i].posX, arr[i].posY * arr[i].yScale);
					int row1 = (short) (pos1 & '\uffff');
					int col1 = (short) (pos1 >> 16 & '\uffff');
					int colEnd1 = col1 + arr[i].bounds[2];
					int rowEnd1 = row1 + arr[i].bounds[3];
					int pos2 = cellKey(arr[j].posX, arr[j].posY * arr[j].yScale);
					int row2 = (short) (pos2 & '\uffff');
					int col2 = (short) (pos2 >> 16 & '\uffff');
					int colEnd2 = col2 + arr[j].bounds[2];
					int rowEnd2 = row2 + arr[j].bounds[3];
					if (rowEnd1 > row2 && colEnd1 > col2 && (row1 >= rowEnd2 || col1 >= colEnd2)) {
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

	/**
	 * Ties take the left element first, so equal sprites keep their earlier order.
	 */
	private void mergeSprites(Sprite[] arr, Sprite[] left, Sprite[] right, int leftSize, int rightSize) {
		int i = 0, j = 0;
		for (int k = 0; k < leftSize + rightSize; k++) {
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

	/**
	 * Big-endian signed 16-bit value: bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2.
	 */
	public static short readShortAt(byte[] bytes, int offset) {
		return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xFF));
	}

	public static byte readByteAt(byte[] bytes, int offset) {
		return bytes[offset];
	}

	private static byte[] copyBytes(byte[] data, int srcOffset, byte[] buffer) {
		System.arraycopy(data, srcOffset, buffer, 0, buffer.length);
		return buffer;
	}

	/**
	 * Returns the cached image for a ResourcePaths index, loading it on first use. A load error is
	 * logged and null is returned, and the slot stays empty so a later call tries again.
	 */
	public static Image getImage(int index) {
		Image img = images[index];
		if (img == null) {
			try {
				img = Image.createImage(ResourcePaths.PATHS[index]);
				images[index] = img;
			} catch (IOException ex) {
				Log.logError(ex, "!!! " + ResourcePaths.PATHS[index]);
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
			images[indices[i]] = null;
		}
	}

	/**
	 * Drops the first cache slot that equals image. Nothing happens for null or for an image not
	 * in the cache.
	 */
	private static void releaseImage(Image image) {
		if (image == null) {
			return;
		}

		for (int i = 0; i < images.length; i++) {
			if (image.equals(images[i])) {
				images[i] = null;
				break;
			}
		}
	}

	private static void releaseImageAt(int index) {
		images[index] = null;
	}

	/**
	 * Game loop: Guard.update on every pass, input and logic only while visible, then a
	 * synchronous repaint and a 50 ms wait. Exceptions are printed and the loop goes on. After
	 * exit it stops the sound and calls game.quit().
	 */
	public final void run() {
		while (!exitRequested) {
			try {
				Guard.update();
				if (!hidden) {
					processInput();
					updateLogic();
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

	/**
	 * Waits by yielding until the time has passed, instead of sleeping.
	 */
	private static void sleep(int durationMs) {
		long start = System.currentTimeMillis();
		do {
			Thread.yield();
		} while (System.currentTimeMillis() - start < durationMs);
	}

	/**
	 * Stops the sound when the canvas is hidden, and pauses play when the scene is showing, so on
	 * return the pause screen appears.
	 */
	public final void hideNotify() {
		if (!hidden) {
			hidden = true;
			stopSoundSlot(currentSound);
		}
		if (screenId == 10 && !gamePaused) {
			pauseGame();
		}
	}

	/**
	 * Restarts the remembered sound when the canvas comes back, unless the game is paused.
	 */
	public final void showNotify() {
		if (hidden) {
			hidden = false;
			if (!gamePaused)
				playSound(currentSound, currentLoops);
		}
	}

	private static DataInputStream openResource(String path) {
		// Resources are found through the game's own class (on Java SE, String.class looks only in
		// java.base); resource paths must start with "/".
		return new DataInputStream(ItemTable.class.getResourceAsStream(path));
	}

	// 索引表每项6字节: 4字节结束偏移 + 2字节映射ID
	private static DataInputStream seekResource(String path, int id) throws Exception {
		DataInputStream is = new DataInputStream(ItemTable.class.getResourceAsStream(path));
		resourceCount = is.readUnsignedShort(); // 资源数量
		resourceIndex = new byte[resourceCount * 6];
		is.readFully(resourceIndex, 0, resourceCount * 6);

		int startOffset = 0;
		// Index entries are 6 bytes: a 4-byte end offset and a 2-byte mapping. When the mapping is
		// not -1, the data starts where the mapped entry's data starts. A start is the end of the
		// entry before it, and an end of -1 (all 0xFF bytes) walks further back. With ends 100 and
		// 250, entry 1 starts at 100.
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
		// Skips ahead to the entry's data and leaves the stream there; the caller reads it and
		// then calls closeResource.
		is.readFully(new byte[startOffset]);
		return is;
	}

	private static void closeResource(DataInputStream is) throws IOException {
		is.close();
		resourceIndex = null;
		System.gc();
	}

	// 获取资源大小
	private static int getResourceSize(int id) {
		int start = 0;
		if (id > 0)
			start = readUnsigned(resourceIndex, (id - 1) * 6, 4);
		return readUnsigned(resourceIndex, id * 6, 4) - start;
	}

	/**
	 * Big-endian value of byteCount bytes: 0x01 0x2C gives 300. Four 0xFF bytes overflow to -1,
	 * the value seekResource tests for.
	 */
	public static int readUnsigned(byte[] buffer, int offset, int byteCount) {
		int value = 0;
		for (int i = 0; i < byteCount; i++) {
			value = (value <<= 8) | (buffer[offset + i] & 0xFF); // 将字节转换为无符号值
		}
		return value;
	}

	/**
	 * Type code 1 reads a byte, 0 reads a short, and any other code reads an int.
	 */
	private static int readNumber(DataInputStream stream, int type, boolean unsigned) throws IOException {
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
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Icons come from image 36, region indices 1 to 5: 1 and 3 at the bottom left, 2 and 4 at the
	 * bottom right, and 5 at the screen centre.
	 */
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

	/**
	 * While any of the three hint flags is set, draws four characters from a small code table in
	 * green for the first 40 drawn frames. flashTimer is a byte counted once per drawn frame.
	 */
	private static void drawFlashLabel(ImageRenderer renderer, Graphics g) {
		if (flashTimer < 40 && (showHintB || showHintA || showHintC)) {
			short[] chars = { 72, 105, 81, 78 };
			g.setColor(65280);
			for (int i = 0; i < chars.length; i++)
				g.drawChar((char) chars[i], 120 + asciiCharWidth * i, 160, 17);
			flashTimer = (byte) (flashTimer + 1);
		}
	}

	public final void showDialog(String title, String opt1, String opt2, String opt3) {
		choiceDone = false;
		choiceOpen = true;
		// An empty opt3 gives three rows (the title and two options), any other four.
		if (opt3 == null || opt3.equals("")) {
			choiceCount = 3;
		} else {
			choiceCount = 4;
		}
		choiceLines = new String[choiceCount];
		if (choiceCount == 3) {
			choiceLines[0] = title;
			choiceLines[1] = opt1;
			choiceLines[2] = opt2;
		} else {
			choiceLines[0] = title;
			choiceLines[1] = opt1;
			choiceLines[2] = opt2;
			choiceLines[3] = opt3;
		}
		changeState(38, 5, null);
	}

	private static void resetOptionDialog() {
		menuCursor = 0;
		optionChosen = false;
		getImage(4);
		getImage(33);
	}

	/**
	 * Draws choiceCount stacked panels from y 74, each one line plus 4 high with 4 px gaps,
	 * centred on x 120; the cursor row gets the frame. Row 0 is the title and can be selected like
	 * the options.
	 */
	private void drawOptionDialog(ImageRenderer renderer, Graphics g) {
		if (choiceOpen) {
			fillScreen(g, 0);
			renderer.drawImage(getImage(33), 0, 0, 0, 0);
			renderer.drawImage(getImage(4), 0, 0, 0, 0);
			int panelWidth = cjkCharWidth * 6;
			int panelHeight = lineHeight + 4;
			int panelX = 120 - (short) (ImageRenderer.anchorOffset(17, 0, panelWidth, lineHeight + 4) >> 16);
			for (int i = 0; i < choiceCount; i++) {
				drawPanel(g, panelX, 54 + (panelHeight + 4) * i + 20, panelWidth, panelHeight);
				g.setColor(10143435);
				g.drawString(choiceLines[i], 120, 56 + (panelHeight + 4) * i + 20, 17);
				if (menuCursor == i) {
					drawFrame(g, panelX, 54 + (panelHeight + 4) * i + 20, panelWidth, panelHeight);
				}
			}
			drawButtonIcon1(renderer);
			drawButtonIcon4(renderer);
		}
	}

	/**
	 * Back closes the dialog without setting optionChosen; confirm on any row sets it first.
	 */
	private static void handleOptionInput() {
		if (KeyInput.isKeyPressed(4)) {
			menuCursor = (byte) (menuCursor - 1);
			if (menuCursor < 0) {
				menuCursor = 0;
			}
		} else if (KeyInput.isKeyPressed(8)) {
			menuCursor = (byte) (menuCursor + 1);
			// Clamps the cursor to 0..choiceCount-1. closeOptionDialog leaves menuCursor unchanged, so
			// it tells the caller which row was confirmed.
			if (menuCursor + 1 > choiceCount) {
				menuCursor = (byte) (choiceCount - 1);
			}
		} else if (KeyInput.isKeyPressed(64)) {
			closeOptionDialog();
		} else if (KeyInput.isKeyPressed(48)) {
			switch (menuCursor) {
				case 0 :
					optionChosen = true;
					closeOptionDialog();
					break;
				case 1 :
					optionChosen = true;
					closeOptionDialog();
					break;
				case 2 :
					optionChosen = true;
					closeOptionDialog();
					break;
				case 3 :
					optionChosen = true;
					closeOptionDialog();
					break;
			}
		}
	}

	public static void closeOptionDialog() {
		choiceDone = true;
		choiceOpen = false;
		choiceLines = null;
		releaseImageAt(4);
		releaseImageAt(33);
		// Clears keys so the closing press does not carry into module 10. This frees images 4 and
		// 33, which resetOptionDialog preloads.
		KeyInput.clearKeys();
		getInstance().changeState(10, 0, null);
	}

	/**
	 * Picks a tip at every transition, whether or not the bar is shown. clearLoadingTip frees it
	 * when the switch completes.
	 */
	private void pickLoadingTip() {
		tipIndex = (byte) RandomUtil.range(0, tips.length - 1);

		wrappedLines = TextWrapper.wrap(tips[tipIndex], font, 240, '^');
	}

	private void clearLoadingTip() {
		tipIndex = 0;
		wrappedLines = null;
		System.gc();
	}

	/**
	 * Draws the tip lines from y 130 with the same grey shadow as scroll text.
	 */
	private void drawLoadingTip(ImageRenderer renderer, Graphics g) {
		for (int i = 0; i < wrappedLines.length; i++) {
			g.setColor(3355443);
			g.drawString(wrappedLines[i], 121, tipY + lineHeight * i + 1, 17);
			g.setColor(16777215);
			g.drawString(wrappedLines[i], 120, tipY + lineHeight * i, 17);
		}
	}

	/**
	 * Reacts to a finished Guard interaction by its result and gameState.type. Result 4 resumes
	 * and, for types 5 to 7, leaves for the game-over or main screen. Results 3 and 6 resume and
	 * apply the type's grant of gold, levels, items or flags, some of them once per flag, mostly
	 * saving with busy raised. saveSettings then stores the updated flags.
	 */
	public final void handleEvent(Guard disp) {
		if (disp.result == 4) {
			resumeGame();
			switch (gameState.type) {
				case 5 :
					getInstance().changeState(34, 15, null);
					exit2 = false;
					break;
				case 6 :
				case 7 :
					getInstance().changeState(4, 15, null);
					resetFade();
					break;
			}
		} else if (disp.result == 3 || disp.result == 6) {
			resumeGame();
			switch (gameState.type) {
				case 1 :
					busy = true;
					saveGame();
					busy = false;
					break;
				case 2 :
					attackFlag = true;
					Sprite.Player2.gold += 2000;
					busy = true;
					saveGame();
					busy = false;
					break;
				case 3 :
					// The first confirmation grants money and levels. Later, result 3 sets menuOpen
					// and level 99, and result 6 raises to 99 only once menuOpen is set.
					if (!hintFlag) {
						hintFlag = true;
						Sprite.Player2.gold += 5000;
						Sprite.Player2.level += 5;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
					} else if (disp.result == 3) {
						menuOpen = true;
						Sprite.Player2.level = 99;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.recalcStats();
						Sprite.Player2.refreshStats();
					} else if (disp.result == 6) {
						if (menuOpen) {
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
						cheatEnabled = true;
						buyMode = true;
						flagW = true;
						flagV = true;
						hintFlag = true;
						menuOpen = true;
						defenseFlag = true;
						Sprite.Player2.level = 99;
						Sprite.Player2.setLevel(Sprite.Player2.level);
						Sprite.Player2.gold += 1000000;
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
					// Type 5 steps through flagV, then flagW. The first result grants gold and
					// sets flagV, and a later result 3 sets flagW. The branches that apply reset
					// Player2's state and mode and clear exit2.
					if (!flagV && !flagW) {
						Sprite.Player2.gold += 5000;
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
					rewardClaimed = true;
					break;
				case 7 :
					bonusClaimed = true;
					break;
				case 8 :
					buyMode = true;
					Sprite.Player2.gold += 3_000;
					busy = true;
					saveGame();
					busy = false;
					break;
				case 9 :
					// Type 9: the first result adds 20000 gold and sets defenseFlag. After that,
					// result 3 adds 1000000 while audioEnabled is still clear, and result 6 adds
					// it when audioEnabled and Guard.confirmed are both set.
					if (!defenseFlag) {
						Sprite.Player2.gold += 20000;
						defenseFlag = true;
						busy = true;
						saveGame();
						busy = false;
					} else if (defenseFlag) {
						if (disp.result == 3) {
							if (!audioEnabled) {
								defenseFlag = true;
								audioEnabled = true;
								Sprite.Player2.gold += 1_000_000;
								busy = true;
								saveGame();
								busy = false;
							}
						}
						if (audioEnabled) {
							if (disp.result == 6) {
								if (Guard.confirmed) {
									defenseFlag = true;
									audioEnabled = true;
									Sprite.Player2.gold += 1_000_000;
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
