package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class ItemTable extends GameBase implements Runnable, PlayerListener {
    public Main game;
    
    public boolean paused2;
    public boolean exitRequested;
    public boolean dirty;
    public boolean newGame;
    public boolean needsRedraw;
    public static Font font;
    public static final int lineHeight;
    private Object[] args;
    public static int elapsed;
    public int stage;
    public boolean drawn;
    public boolean loading;
    public boolean initialized;
    
    
    public int menuIndex = 0;
    
    
    public int progressStep = 1;
    public static int progressMax;
    public static int progressX;
    public static int progressY;
    public static final int[] unlockIds;
    
    public int splashTimer;
    
    public static final int[] statusIds;
    
    public int mainMenuIndex;
    
    
    public static String[] creditLines;
    public static int creditHeight;
    public static int creditOffset;
    public static boolean creditFinished;
    public static boolean paused;
    public static int creditScrollCount;
    public static boolean creditFillBackground;
    public static Image creditImage;
    public static boolean creditAutoClose;
    
    public static int slotCol;
    public static int slotRow;
    public static int tickCounter;
    public static boolean initialized2;
    public static int menuState;
    public static int holdTicks;
    
    public static boolean needsReload;
    public ItemList shopItems;
    public static int loadState;
    public static UnitData[] shopItems2;
    public int descScrollX;
    public boolean messageShowing;
    public static boolean menuActive;
    public static boolean audioEnabled;
    public static boolean menuOpen;
    public static boolean busy;
    public static ItemList currentList;
    public static int objScroll;
    public static boolean isBusy;
    public static int objDescScroll;
    public static ObjectList objectPool;
    public final int[] menuOptions = {33, 40, 42, 41, 43};
    public static int menuState2;
    public static int cursorCol;
    public static int cursorRow;
    public static Item[] itemTemplates;
    public static ObjectList goodsTable;
    public static short[] flags;
    public static Player[] players;
    public static boolean loaded;
    public static int currentSound;
    public static int currentLoops;
    public static long lastSoundTime;
    public static ObjectList pendingEvents;
    public static int entityCount;
    public static int battleCount;
    public static short[] levelNumbers;
    public static int[] entityTypes;
    public static Sprite overrideSprite;
    public static boolean pauseOverlay;
    public static boolean fadeReady;
    public static boolean skipCredits;
    public static Sprite[] actors;
    public static Sprite[] effects;
    public static int visibleCount;
    public static int spriteTotal;
    public static int freeIndex;
    public static int spawnCount;
    public static boolean dialogOpen;
    public static boolean dialogDone;
    public static boolean textOpen;
    public static boolean fadeActive;
    public static boolean fadeDone;
    public static int fadeMode;
    public static int fadeStep;
    public static MotionTracker camera;
    public static Sprite levelData;
    public static boolean sceneReady;
    public static boolean[][][] visitedTiles;
    
    public static ItemList itemList;
    public static int chapterId;
    public static int playerHp;
    public static int playerMp;
    public static int playerGold;
    public static boolean cheatMode;
    public static boolean finished;
    public static boolean dialogOpen2;
    public static boolean dialogDone2;
    
    
    private void drawMainMenu(Renderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16711680);
        // Anchor 0 is treated as TOP|LEFT, so the image is drawn from the screen's top-left
        // corner.
        renderer.drawImage(getImage(5), 0, 0, 0, 0);
        renderer.drawMenuStrip(mainMenuIndex, getImage(6), 120, 274, 0, 17, 47, 12);
        drawButtonIcon1(renderer);
        drawBackground2(renderer, graphics);
    }
    
    /**
     * Main menu cursor covers entries 0..5; key 4 moves up and key 8 moves down, and both stop at
     * the ends.
     */
    private void updateMainMenu() {
        if (GameBase.isKeyPressed(4) && mainMenuIndex > 0) {
            --mainMenuIndex;
        }
        
        // A key-8 press returns before the confirm check, so a confirm in the same frame is
        // ignored.
        if (GameBase.isKeyPressed(8)) {
            if (mainMenuIndex + 1 >= 6) return;
            ++mainMenuIndex;
            return;
        } 
        if (GameBase.isKeyPressed(48)) {
            switch (mainMenuIndex) {
                case 0: {
                    // newGame makes resetGame wipe progress before the scene loads.
                    flags[0] = 1;
                    newGame = true;
                    setState(10, 15, null);
                    return;
                }
                case 1: {
                    // dirty is set only when save data exists; resetGame calls loadGame only when
                    // dirty is set, so with no save this starts from the current state.
                    if (hasSaveData()) {
                        dirty = true;
                    }
                    setState(10, 15, null);
                    return;
                }
                case 2: {
                    // updateOptions casts args[0] to Integer and uses it as the state to return to
                    // on cancel, so this entry must pass an Integer.
                    setState(7, 4, new Integer[]{new Integer(4)});
                    return;
                }
                case 3: {
                    setState(6, 4, null);
                    return;
                }
                case 4: {
                    setState(5, 4, null);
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
    
    private static void showAboutDialog() {
        StringBuffer sb = new StringBuffer();
        // '^' is the line separator that showScrollText hands to TextWrapper.wrap.
        String string = sb.append("\u5173\u4e8e^").append("\u672c\u6e38\u620f\u7531\u661f\u5149\u5de5\u4f5c\u5ba4\u53d1\u884c^").append("\u516c\u53f8\u4e3b\u9875\uff1awww.studio.example.^").append("\u7535\u5b50\u90ae\u4ef6:service@studio.example^").append("\u5ba2\u670d\u7535\u8bdd\uff1a12345678900^").toString();
        
        showScrollText(string, false, false, null);
    }
    
    private static void closeAndCollect() {
        endCredits();
        System.gc();
    }
    
    private void checkCancel() {
        if (GameBase.isKeyPressed(64)) {
            setState(4, 2, null);
        }
    }

    /**
     * paused stays true while scroll text is open and endCredits clears it, so this leaves for
     * state 4 once the text has closed.
     */
    private void checkDialogDone() {
        if (!paused) {
            setState(4, 2, null);
        }
    }
    
    private void drawMenuScreen(Renderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawCredits(renderer, graphics);
        drawButtonIcon2(renderer);
    }
    
    private static void openHelpText() {
        // Lines are split on '^'; each "^^" run gives an empty line between sections.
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
    
    private static void closeAndCollect2() {
        endCredits();
        System.gc();
    }
    
    private void checkCancel2() {
        if (GameBase.isKeyPressed(64)) {
            setState(4, 2, null);
        }
    }
    
    private void checkDialogDone2() {
        if (!paused) {
            setState(4, 2, null);
        }
    }
    
    private void drawHelpScreen(Renderer renderer, Graphics graphics) {
        Object state = null;
        
        if (Probe.isBlocked()) {
            return;
        }
        
        fillScreen(graphics, 0);
        drawButtonIcon2(renderer);
    }
    
    
    private void updateOptions() {
        if (GameBase.isKeyPressed(64)) {
            // The cancel target comes from the caller's args, so args must not be null here.
            setState(((Integer)args[0]).intValue(), 2, null);
        } else if (GameBase.isKeyPressed(48)) {
            ItemTable.loaded = !ItemTable.loaded;
            if (ItemTable.loaded) {
                // currentSound == -1 means nothing has been chosen yet, so turning music on falls
                // back to sound 0.
                if (ItemTable.currentSound == -1) {
                    ItemTable.currentSound = 0;
                }
                playSound(ItemTable.currentSound, ItemTable.currentLoops);
            } else {
                stopCurrentSound();
            }
        }
    }
    
    private void drawMusicToggle(Renderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        // The prompt offers the opposite of the current state, because confirm toggles it.
        if (ItemTable.loaded) {
            graphics.drawString("\u5173\u95ed\u97f3\u4e50?", 120, 160, 17);
        } else {
            graphics.drawString("\u6253\u5f00\u97f3\u4e50?", 120, 160, 17);
        }
        drawButtonIcon1(renderer);
        drawButtonIcon2(renderer);
    }
    
    private static void openSettings() {
        // Loads image 2, which drawTitleImage draws and openMenu releases.
        getImage(2);
        playSound(6, -1);
    }
    
    private static void openMenu() {
        releaseImageAt(2);
    }
    
    private void updateMenu() {
        Object state = null;
        if (Probe.isBlocked()) {
            return;
        }
        if (GameBase.isKeyPressed(112)) {
            setState(4, 15, null);
        }
    }
    
    private void drawTitleImage(Renderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(2), 120, 160, 0, 3);
        drawButtonIcon2(renderer);
    }
    
    
    /**
     * Order matters: the flags are reset first, then a save is loaded if dirty, then a new game
     * wipes progress. Only after that are the scene, animations and layers built from chapterId.
     */
    private void resetGame() {
        dialogOpen2 = false;
        dialogDone2 = true;
        fadeDone = true;
        finished = true;
        dialogDone = true;
        needsReload = true;
        creditFinished = true;
        pauseOverlay = false;
        overrideSprite = null;
        fadeActive = false;
        fadeMode = 1;
        fadeStep = 0;
        dialogOpen = false;
        initialized2 = false;
        menuActive = false;
        fadeReady = false;
        skipCredits = false;
        pauseOverlay = false;
        finished = true;
        // If dirty and newGame are both set, the loaded data is wiped straight after by the
        // newGame block.
        if (dirty) {
            loadGame();
        }
        if (newGame) {
            visitedTiles = (boolean[][][])null;
            playerGold = -1;
            playerHp = -1;
            playerMp = -1;
            chapterId = 0;
            visitedTiles = (boolean[][][])null;
            resetFlags();
        }
        sleep(400);
        
        initSprites();
        
        loadScene(chapterId);
        parseScene();
        parseCollisions();
        int i = 0;
        while (i < levelNumbers.length) {
            short key;
            loadAnim(key = levelNumbers[i]);
            ++i;
        }
        sleep(50);
        
        loadLayers(0, chapterId);
        setupLayout();
        for (i = 0; i < levelNumbers.length; ++i) {
            short key;
            loadAnimImages(key = levelNumbers[i]);
        }
        sleep(50);
        initTransition();
        visibleCount = 0;
        spriteTotal = 0;
        // Every actor runs init before any actor spawns, so spawn and addIfVisible never see an
        // actor that has not been through init.
        for (i = 0; i < entityCount; ++i) {
            actors[i].init(i);
        }
        for (i = 0; i < entityCount; ++i) {
            actors[i].spawn();
            addIfVisible(i);
            ++spriteTotal;
        }
        setupTransition(Sprite.player);
        // Passing true here where updateActors passes false gives the camera a different start at
        // scene load; step() then reports whether the scene is ready.
        camera.setTargetX(levelData.posX, 0, 0, true);
        camera.setTargetY(levelData.posY, 0, 0, true);
        sceneReady = camera.step();
        // These are the same HUD and animation resources used by drawSceneLayers; releaseResources
        // frees most of them.
        if (!cheatMode) {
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
        updateActors();
        // Clearing these keeps a later resetGame from loading or wiping again.
        newGame = false;
        dirty = false;
        
    }
    
    private static void releaseResources() {
        clearSceneData();
        clearCollisions();
        clearAnims();
        resetSprites();
        releaseCamera();
        clearLayers();
        releaseAll();
        unloadMap();
        
        releaseImageAt(41);
        releaseImageAt(37);
        releaseImageAt(19);
        releaseImageAt(32);
        releaseImageAt(30);
        // Runs after every release so the freed images and scene data can be collected.
        System.gc();
    }
    
    private void updateActors() {
        // A pending redraw switches to state 34 and skips this frame's actor update.
        if (needsRedraw) {
            ItemTable.getInstance().setState(34, 15, null);
            needsRedraw = false;
            return;
        }
        // Pending spawns sit just past the live range, at spriteTotal + i. Each one is swapped
        // into freeIndex, the sprite moved into slot gets its index rewritten, and the live count
        // grows only after the loop so the slot arithmetic stays fixed.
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
        // Removal runs as its own pass after all updates, so every live sprite updates this frame
        // even if an earlier one flagged it with 64.
        int removeIndex = 0;
        while (removeIndex < spriteTotal) {
            Sprite sprite;
            if ((sprite = actors[removeIndex]).hasFlag(64)) {
                removeSprite(sprite.index);
            }
            ++removeIndex;
        }
        // Sorting fixes the paint order for the first visibleCount entries drawn in
        // drawSceneLayers.
        mergeSortSprites(effects, visibleCount);
        // The camera follows overrideSprite while it is set, otherwise levelData.
        if (overrideSprite != null) {
            camera.setTargetX(overrideSprite.posX, overrideSprite.offsetX, overrideSprite.offsetY, false);
            camera.setTargetY(overrideSprite.anchorY, overrideSprite.cameraX, overrideSprite.cameraY, false);
        } else {
            camera.setTargetX(levelData.posX, levelData.offsetX, levelData.offsetY, false);
            camera.setTargetY(levelData.anchorY, levelData.cameraX, levelData.cameraY, false);
        }
        sceneReady = camera.step();
    }
    
    private void drawSceneLayers(Renderer renderer, Graphics graphics) {
        Object worldTag = null;
        long worldTime = 0L;
        Object worldData = null;
        Probe.mark();
        drawWorld(renderer, graphics);
        Object spriteTag = null;
        long spriteTime = 0L;
        Object spriteData = null;
        Probe.mark();
        // Sprites are hidden while scroll text is open.
        if (!paused) {
            int i = 0;
            while (i < visibleCount) {
                effects[i].paint(renderer, graphics);
                ++i;
            }
        }
        Object hudTag = null;
        long hudTime = 0L;
        Object hudData = null;
        Probe.mark();
        if (!cheatMode) {
            drawHud(renderer, graphics);
            graphics.setColor(0);
            // The bottom strip runs from y=291 to the screen bottom at 320 (29 px high, 240 wide);
            // its slots and frame image are drawn over it.
            graphics.fillRect(0, 291, 240, 29);
            graphics.setColor(16777215);
            drawGoodsSlots(renderer, graphics, 18, 291);
            renderer.drawImage(getImage(41), 0, 291, 0, 0);
        }
        // Map tiles are drawn last, on top of the HUD.
        drawMapTiles(renderer, graphics);
    }
    
    private void handleInput() {
        // Any open overlay, fade, pause or message swallows input, so the menu and pause keys act
        // only in plain play.
        if (fadeActive) {
            return;
        }
        if (menuActive) {
            return;
        }
        if (paused) {
            return;
        }
        if (paused2) {
            return;
        }
        if (messageShowing) {
            return;
        }
        if (textOpen) {
            return;
        }
        if (GameBase.isKeyPressed(32)) {
            loadMenuItems();
            // Keys are cleared so the same press is not read again by the screen that opens next.
            GameBase.clearKeys();
            return;
        }
        if (!pauseOverlay && GameBase.isKeyPressed(64)) {
            pauseGame();
            GameBase.clearKeys();
        }
    }
    
    private static void drawHud(Renderer renderer, Graphics graphics) {
        renderer.drawImage(getImage(32), 0, 0, 0, 0);
        graphics.setColor(6513507);
        // Each bar is 114 px wide from x=61, and grey covers the empty part. For example, hp 30 of
        // 60 fills 57 px, so grey is drawn from x=118 with width 57. The max values must be
        // nonzero.
        graphics.fillRect(61 + Sprite.player.hpValue * 114 / Sprite.player.hpMax, 3, 114 - Sprite.player.hpValue * 114 / Sprite.player.hpMax, 7);
        graphics.setColor(6513507);
        graphics.fillRect(61 + Sprite.player.mpValue * 114 / Sprite.player.mpMax, 13, 114 - Sprite.player.mpValue * 114 / Sprite.player.mpMax, 7);
        graphics.setColor(6513507);
        graphics.fillRect(61 + Sprite.player.expValue * 114 / Sprite.player.expMax, 23, 114 - Sprite.player.expValue * 114 / Sprite.player.expMax, 7);
        renderer.drawDigits(getImage(27), String.valueOf(Sprite.player.level), "0123456789", 103, 32, 15, 17, 20, 0, 0);
    }
    
    // Vertical scroll bar: the thumb size follows the visible share of the content.
    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int offset, int visible, int total) {
        // Requires total > visible: range is a divisor and must be nonzero. Example: height 100,
        // visible 20, total 80 gives a 25 px thumb; offset 30 of range 60 puts it 37 px down.
        int range = total - visible;
        int thumbHeight = height * visible / total;
        int thumbY = (height - thumbHeight) * offset / range;
        graphics.setColor(5871888);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(10477599);
        graphics.fillRect(x, y + thumbY, width, thumbHeight);
    }
    
    public static void showScrollText(String text, boolean clearBackground, boolean autoClose, Image image) {
        creditLines = TextWrapper.wrap(text, font, 240, '^');
        creditHeight = creditLines.length * lineHeight;
        // Starts just below the 320 px screen and scrolls up into view.
        creditOffset = 320;
        creditFinished = false;
        paused = true;
        creditScrollCount = 0;
        creditFillBackground = clearBackground;
        creditImage = image;
        creditAutoClose = autoClose;
    }
    
    public static void showScrollTextRight(String text, boolean clearBackground, boolean autoClose, Image image) {
        creditLines = TextWrapper.wrap(text, font, 240, '^');
        creditHeight = creditLines.length * lineHeight;
        // Starts already scrolled so the last line ends at y=224. Example: 10 lines of 16 px gives
        // height 160 and offset 64.
        creditOffset = -creditHeight + 224;
        creditFinished = false;
        paused = true;
        creditScrollCount = 0;
        creditFillBackground = clearBackground;
        creditImage = image;
        creditAutoClose = autoClose;
    }
    
    private static void scrollCredits() {
        creditOffset -= 2;
        // Moves 2 px per tick; once the bottom passes 224 the step is undone, so the text holds at
        // its final position.
        if (creditOffset + creditHeight < 224) {
            creditOffset += 2;
            if (!creditAutoClose) {
                return;
            }
            // With autoClose the text stays at the bottom until the count exceeds 40; the
            // post-increment means it closes on the 42nd tick there.
            if (creditScrollCount++ <= 40) {
                return;
            }
            creditFinished = true;
            endCredits();
        }
    }
    
    private static void endCredits() {
        paused = false;
        creditLines = null;
        creditFinished = true;
        releaseImage(creditImage);
        creditImage = null;
        // pendingMenuReturn sends the game back to state 4 once, then is cleared.
        if (ItemTable.getInstance().pendingMenuReturn) {
            ItemTable.getInstance().setState(4, 15, null);
            ItemTable.getInstance().pendingMenuReturn = false;
            onTextClosed();
        }
    }
    
    private static void drawCredits(Renderer renderer, Graphics graphics) {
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
            // A dark copy one pixel right and down gives a shadow under the white text. Anchor 17
            // is HCENTER|TOP.
            graphics.drawString(creditLines[i], 121, i * lineHeight + creditOffset + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(creditLines[i], 120, i * lineHeight + creditOffset, 17);
            ++i;
        }
    }
    
    private static void drawCenteredLabel(Renderer renderer, Graphics graphics, String string, int textColor) {
        int width = font.stringWidth(string) + 4;
        int height = lineHeight + 4;
        // Shift binds looser than minus, so this is (240 - width) / 2. Example: text 60 px wide
        // gives a 64 px box at left 88.
        int left = (240 - (font.stringWidth(string) + 4) >> 1);
        int top = (320 - (lineHeight + 4) >> 1);
        drawPanel(graphics, left, top, width, height);
        graphics.setColor(textColor);
        graphics.drawString(string, left + 2, top + 2, 0);
    }
    
    private static void checkCreditSkip() {
        if (GameBase.isKeyPressed(64)) {
            GameBase.clearKeys();
            endCredits();
        }
    }
    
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
    
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(9519827);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(5253798);
        // drawRect covers width+1 pixels, so these three rings sit 3, 2 and 1 px outside a width ×
        // height cell.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }
    
    public final void startBattle() {
        setState(37, 5, null);
    }
    
    private void openShop() {
        // busy is raised only for the duration of saveGame.
        busy = true;
        saveGame();
        busy = false;
        setState(10, 2, null);
    }
    
    private static void resetSlots() {
        slotCol = 0;
        slotRow = 0;
        tickCounter = 0;
        getImage(4);
        getImage(33);
        getImage(8);
    }
    
    private static void clearSlots() {
        releaseImageAt(4);
        releaseImageAt(33);
        releaseImageAt(8);
    }
    
    private void updateSlotMachine() {
        // tickCounter 0 shows the price panel; confirm dismisses it and enables the cursor.
        if (tickCounter == 0) {
            if (GameBase.isKeyPressed(48)) {
                tickCounter = 1;
            }
            return;
        }
        if (GameBase.isKeyPressed(4)) {
            if (slotCol > 0) {
                --slotCol;
            }
            return;
        } 
        
        if (GameBase.isKeyPressed(8)) {
            // The cursor is kept within 0..2 on both axes to match the 3×3 grid.
            if (slotCol + 1 >= 3) {
                return;
            }
            ++slotCol;
            return;
        } 
        if (GameBase.isKeyPressed(1)) {
            if (slotRow > 0) {
                --slotRow;
            }
            return;
        } 
        if (GameBase.isKeyPressed(2)) {
            if (slotRow + 1 >= 3) {
                return;
            }
            ++slotRow;
            return;
        } 
        
        if (GameBase.isKeyPressed(48)) {
            // Price is 50 + level × 50; for example, level 3 costs 200 gold.
            if (Sprite.player.gold < 50 + Sprite.player.level * 50) {
                showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                return;
            }
            int minLevel = 0;
            int maxLevel = 0;
            int roll;
            // Rolls below 90 draw from cost 0..level; the rest draw from level..level+5.
            if ((roll = RandomUtil.range(0, 99)) < 90) {
                minLevel = 0;
                maxLevel = Sprite.player.level;
            } else {
                minLevel = Sprite.player.level;
                maxLevel = Sprite.player.level + 5;
            }
            Object pending = null;
            ItemList list = new ItemList();
            if (minLevel >= 0 && maxLevel >= 0) {
                int i = 0;
                while (i < ItemTable.itemTemplates.length / 4) {
                    Item candidate;
                    if ((candidate = ItemTable.itemTemplates[i]).isUsable() && candidate.cost >= minLevel && candidate.cost <= maxLevel && candidate.defensePower > 0) {
                        list.add(candidate);
                    }
                    i += 4;
                }
                if (list.isEmpty()) {
                    int j = 0;
                    while (j < ItemTable.itemTemplates.length / 4) {
                        Item candidate;
                        if ((candidate = ItemTable.itemTemplates[j]).isUsable() && candidate.cost >= minLevel && candidate.cost <= maxLevel && candidate.defensePower > 0) {
                            list.add(candidate);
                        }
                        j += 4;
                    }
                }
            }
            // Gold is charged only when a prize was found; an empty list charges nothing and shows
            // no message.
            if (!list.isEmpty()) {
                int pick = RandomUtil.range(0, list.size - 1);
                int itemId = list.items[pick].itemId;
                int bonusRoll;
                // Rolls below 5 add 3 to the template index, 5..9 add 2, and 10..29 add 1.
                // Templates up to itemId+3 must exist.
                if ((bonusRoll = RandomUtil.range(0, 99)) < 5) {
                    itemId += 3;
                } else if (bonusRoll < 10) {
                    itemId += 2;
                } else if (bonusRoll < 30) {
                    itemId++;
                }
                Item prize = ItemTable.itemTemplates[itemId].copy();
                itemList.add(prize);
                showMessage(new StringBuffer().append("\u5f97\u5230(").append(prize.name).append(")").toString(), true, false);
                // The player's gold is charged only after the prize has been added to itemList.
                Sprite.player.gold -= 50 + Sprite.player.level * 50;
            }
            return;
        }
        
        if (GameBase.isKeyPressed(64)) {
            openShop();
        }
    }
    
    private void drawSlotMachine(Renderer renderer, Graphics graphics) {
        graphics.drawImage(getImage(4), 0, 0, 0);
        graphics.drawImage(getImage(33), 0, 0, 0);
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                // Cells are 45 px apart horizontally and 35 px vertically from (52,107); a 39×29
                // frame marks the cursor cell.
                int cellX = 52 + j * 45;
                int cellY = 107 + i * 35;
                graphics.drawImage(getImage(8), cellX, cellY, 0);
                if (slotRow == j && slotCol == i && tickCounter == 1) {
                    drawFrame(graphics, cellX, cellY, 39, 29);
                }
                ++j;
            }
            ++i;
        }
        if (tickCounter == 0) {
            // Shift binds looser than minus, so this centres a three-line box. For example,
            // lineHeight 16 gives top 136.
            int boxTop = (320 - lineHeight * 3 >> 1);
            graphics.setColor(5395018);
            graphics.fillRect(20, boxTop, 200, lineHeight * 3);
            graphics.setColor(16777215);
            graphics.drawRect(20, boxTop, 200, lineHeight * 3);
            graphics.drawString(new StringBuffer().append("").append(50 + Sprite.player.level * 50).append("\u91d1\u4e00\u6b21").toString(), 120, (320 - lineHeight * 3 >> 1) + 1, 17);
            graphics.drawString(new StringBuffer().append("\u6301\u6709 ").append(Sprite.player.gold).toString(), 120, (320 - lineHeight * 3 >> 1) + 1 + lineHeight + 4, 17);
            return;
        }
        drawButtonIcon1(renderer);
        drawButtonIcon4(renderer);
    }
    
    public final void setItemList(ItemList list) {
        // currentList and shopItems share the same list object.
        needsReload = false;
        initialized2 = true;
        currentList = list;
        shopItems = list;
        setState(32, 5, null);
    }
    
    
    private static void initShopStock() {
        currentList.setCursorWindow(0, 6, 40);
        menuState = 0;
        holdTicks = 0;
        loadState = 0;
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
}
