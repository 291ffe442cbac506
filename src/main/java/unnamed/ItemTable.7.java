package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class ItemTable extends KeyInput implements Runnable, PlayerListener {
  public Main game;
  public boolean exitRequested;
  public boolean dirty;
  public boolean needsRedraw;
  public static Font font;
  public static final int cellUnit;
  public static final int lineHeight;
  public static final int digitFontId;
  public static final int margin;
  public String message;
  public static boolean audioEnabled;
  public static boolean menuOpen;
  public static int listIndex;
  public static final String[] mainMenuItems;
  public static final int menuCount;
  public static ItemList menuList;
  public static ItemList currentList;
  public static int objCursor;
  public static int objScroll;
  public static boolean listOpen;
  public static int listSelection;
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
  public static int animFrame1;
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
  public static Image[] animImages;
  public static FrameData[] animations;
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
  public static final int textX;
  public static final int textY;
  public static boolean fadeActive;
  public static boolean fadeDone;
  public static int fadeMode;
  public static int fadeStep;
  public static MotionTracker camera;
  public static Actor levelData;
  public static boolean sceneReady;
  public static boolean initialized3;
  public static boolean cheatMode;
  public static int layer0PixelW;
  public static int layer0PixelH;
  public static boolean hidden;
  public static int resourceCount;

  // menuState2: 0 = tab selection, 1 = slot selection, 2 = entry selection for the slot
  private void updateMenuInput() {
    if (menuState2 == 0) {
      if (KeyInput.isKeyPressed(1)) {
        listIndex--;
        if (listIndex < 0) {
          listIndex = mainMenuItems.length - 1;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        listIndex++;
        if (listIndex > mainMenuItems.length - 1) {
          listIndex = 0;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        menuState2 = 1;
        return;
      }
      if (KeyInput.isKeyPressed(64)) {
        exitToMenu();
        KeyInput.clearKeys();
      }
      return;
    }
    if (menuState2 == 1) {
      if (KeyInput.isKeyPressed(1)) {
        objectPool.markIndex--;
        if (objectPool.markIndex < 0) {
          objectPool.markIndex = 0;
        }
        cursorCol--;
        if (cursorCol < 0) {
          cursorCol = 0;
          return;
        }
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        // markIndex follows cursorCol and is clamped the same way to 0..3.
        objectPool.markIndex++;
        if (objectPool.markIndex > 3) {
          objectPool.markIndex = 3;
        }
        cursorCol++;
        if (cursorCol > 3) {
          cursorCol = 3;
          return;
        }
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        menuState2 = 2;
        return;
      }
      if (!KeyInput.isKeyPressed(64)) {
        if (KeyInput.isKeyPressed(1048576)) {
          // Toggles between the two slot rows.
          cursorRow = cursorRow == 1 ? 0 : 1;
          return;
        }
        return;
      }
    } else if (menuState2 == 2) {
      if (KeyInput.isKeyPressed(3)) {
        hasTarget = !hasTarget;
        return;
      }
      if (hasTarget) {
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
          if (objCursor < goodsTable.size - 1) {
            objCursor++;
            // Five rows are visible. objScroll keeps the cursor within objScroll..objScroll+4.
            if (objCursor > (objScroll + 5 - 1)) {
              objScroll++;
              return;
            }
          }
          return;
        }
        if (!KeyInput.isKeyPressed(64)) {
          if (KeyInput.isKeyPressed(48)) {
            if (!goodsTable.isEmpty()) {
              int index;
              UnitData unit_data;
              if ((index = indexOfObject(unit_data = (UnitData) goodsTable
                  .get(objCursor))) != -1) {
                objectPool.set(null, index);
              }
              // Slots are two rows of four: cursorRow 1, cursorCol 2 gives slot 6. An entry
              // already in another slot is cleared first, so it sits in at most one slot.
              objectPool.set(unit_data, cursorRow * 4 + cursorCol);
            }
            // Confirming a goods pick returns to slot selection. Cancel falls through to the
            // shared step back below.
            --menuState2;
          }
          return;
        }
      } else {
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
              objectPool.set(null, index);
            }
            objectPool.set(currentList.current(), cursorRow * 4 + cursorCol);
          }
        }
      }
    } else {
      return;
    }
    // This shared decrement is "back one level". It is reached by cancel in slot selection and by
    // cancel or confirm in list mode.
    --menuState2;
  }

  private static void drawGoodsSlots(ImageRenderer renderer, Graphics graphics, int startX, int startY) {
    int slot;
    for (int col = 0; col < 4; ++col) {
      // Only the current row's four slots are drawn, 54 px apart. The count or grade is drawn 2 px
      // inside the icon.
      slot = cursorRow * 4 + col;
      Object item;
      if ((item = objectPool.get(slot)) != null) {
        if (item instanceof ItemInfo) {
          ItemInfo itemInfo;
          (itemInfo = (ItemInfo) item).draw(renderer, startX + col * 54, startY, 39);
          renderer.drawText(getImage(30), String.valueOf(itemInfo.count), "0123456789/+-",
              (startX + col * 54 + 2), (startY + 2), digitFontId, 11, 0, 0, 0);
        } else {
          UnitData unitInfo;
          (unitInfo = (UnitData) item).draw(renderer, startX + col * 54, startY);
          renderer.drawText(getImage(30), String.valueOf(unitInfo.grade), "0123456789/+-", startX + col * 54 + 2,
              startY + 2, digitFontId, 11, 0, 0, 0);
        }
      }
    }
  }


  private static void drawBackground(ImageRenderer renderer, Graphics graphics) {
    graphics.setColor(5328187);
    graphics.fillRect(0, 0, 240, 320);
    renderer.drawImage(getImage(33), 0, 0, 0, 0);
    // The highlight for tab listIndex sits at x = 2 + 47*listIndex, so tab 2 is at x 96.
    renderer.drawRegionAt(listIndex, getImage(34), 2 + listIndex * 47, 4, 0, 0, 47, 27);
  }

  private static void loadGoods() {
    try {
      DataInputStream in;
      int count;
      // Fields are read in file order, and each record has no length prefix. Changing any read
      // shifts every later item.
      itemTemplates = new ItemInfo[count = (in = openResource("/goods.bin")).readUnsignedShort()];
      for (int i = 0; i < count; ++i) {
        ItemInfo goods;
        (goods = new ItemInfo()).itemId = (short) i;
        goods.name = in.readUTF();
        goods.description = in.readUTF();
        goods.spriteIndex = (short) in.readByte();
        goods.type = (short) in.readByte();
        // A 4-byte value is narrowed to short, and byte fields are sign-extended (-128..127).
        goods.defensePower = (short) in.readInt();
        goods.cost = (short) in.readByte();
        goods.sellPrice = in.readShort();
        goods.maxStack = in.readShort();
        goods.hitRate = in.readShort();
        goods.critRate = in.readShort();
        goods.duration = in.readShort();
        goods.cooldown = in.readShort();
        goods.range = (short) in.readByte();
        goods.value = (short) in.readByte();
        goods.rarity = in.readShort();
        goods.slot = in.readShort();
        goods.level = in.readShort();
        goods.quality = in.readShort();
        goods.upgradeId = in.readShort();
        itemTemplates[i] = goods;
      }
      closeResource(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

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
        unitInfo.attack = in.readShort();
        unitInfo.defense = (short) in.readByte();
        unitInfo.magic = (short) in.readByte();
        unitInfo.maxHp = in.readShort();
        unitInfo.maxMp = in.readShort();
        unitInfo.speed = in.readShort();
        unitInfo.luck = in.readShort();
        unitInfo.baseValue = in.readShort();
        unitInfo.gradeValue1 = in.readShort();
        unitInfo.gradeValue2 = in.readShort();
        unitInfo.gradeValue3 = in.readShort();
        unitInfo.evasion = (short) in.readByte();
        unitInfo.critical = (short) in.readByte();
        unitInfo.accuracy = (short) in.readByte();
        unitInfo.resistance = (short) in.readByte();
        unitInfo.element = (short) in.readByte();
        magics[i] = unitInfo;
      }
      closeResource(in);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void resetFlags() {
    // Flags 0 and 1 start at 1; all others start at 0.
    flags[0] = 1;
    flags[1] = 1;
    flags[2] = 0;
    flags[3] = 0;
    for (int i = 4; i < flags.length; ++i) {
      flags[i] = 0;
    }
  }

  /**
   * Players are created once per index and cached; later calls reuse them. lastSoundTime is
   * updated even if creation failed.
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
        VolumeControl volumeControl;
        (volumeControl = (VolumeControl) ((Controllable) players[index])
            .getControl("VolumeControl")).setLevel(80);
        bais.close();
        closeResource(dis);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      lastSoundTime = System.currentTimeMillis();
    }
  }

  public static void playSound(int index, int loopCount) {
    if (loaded && !hidden) {
      if (index < 0) {
        return;
      }
      if (players == null) {
        try {
          DataInputStream dis;
          (dis = seekResource("/sd.bin", 0)).close();
          players = new Player[resourceCount];
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      loadMidi(index);
      // State 400 is Player.STARTED. The running sound is stopped when this player is missing or
      // already playing.
      if (players[index] == null || players[index].getState() == 400) {
        stopCurrentSound();
      }
      try {
        // Starting within 100 ms of the last load or stop makes the caller sleep 100 ms first.
        // This blocks the calling thread.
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
   * Any player event takes one queued {index, loopCount} pair and plays it. The queue drains one
   * entry per event.
   */
  public final void playerUpdate(Player player, String s, Object o) {
    if (!pendingEvents.isEmpty()) {
      int[] j = (int[]) pendingEvents.get(0);
      pendingEvents.removeAt(0);
      playSound(j[0], j[1]);
    }
  }

  public static String readString(int index) {
    String in0 = "";
    try {
      DataInputStream in;
      in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
      in.readUnsignedShort();
      // Strings are stored back to back after a 2-byte count, so reaching entry n means reading
      // all n earlier strings. On any failure, including an index past the end, "" is returned.
      for (int n = 0; n < index; ++n) {
        in.readUTF();
      }
      in0 = in.readUTF();
      closeResource(in);
    } catch (Exception ex) {
      Log.logError(ex, "s");
    }
    return in0;
  }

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

  private static void parseScene() {
    int n = 0;
    animFrame1 = readUnsignedByte(sceneData, 0);
    ++n;
    collisionData = new byte[animFrame1];
    for (int i = 0; i < animFrame1; ++i) {
      collisionData[i] = readUnsignedByte(sceneData, n);
      ++n;
    }
    battleCount = readUnsigned(sceneData, n, 2);
    n += 2;
    levelNumbers = new short[battleCount];
    for (int i = 0; i < battleCount; ++i) {
      levelNumbers[i] = (short) readUnsigned(sceneData, n, 2);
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
      // Each entity record starts with a 2-byte body length. The type is 4 bytes at offset 4, and
      // the four 2-byte bounds values are at offsets 14, 16, 18 and 20 from the record start.
      entityRects[i * 4] = (short) readUnsigned(sceneData, n + 10 + 3 + 1, 2);
      entityRects[i * 4 + 1] = (short) readUnsigned(sceneData, n + 12 + 3 + 1, 2);
      entityRects[i * 4 + 2] = (short) readUnsigned(sceneData, n + 14 + 3 + 1, 2);
      entityRects[i * 4 + 3] = (short) readUnsigned(sceneData, n + 16 + 3 + 1, 2);
      // The length excludes the 6 leading bytes, so a record whose length reads 30 takes 36 bytes
      // and the next one starts 36 bytes later.
      n += 6 + readUnsigned(sceneData, n, 2);
    }
    // The collision section begins here, so parseCollisions has to run after parseScene on the
    // same sceneData.
    sceneDataEnd = n;
    spriteTotal = entityCount;
  }

  private static void clearSceneData() {
    animFrame1 = 0;
    collisionData = null;
    entityCount = 0;
    battleCount = 0;
    levelNumbers = null;
    entityTypes = null;
    entityOffsets = null;
    entityRects = null;
  }

  private static void clearCollisions() {
    collisionCount = 0;
    collisionIds = null;
    collisionSizes = null;
    collisionRects = null;
    collisionData2 = null;
  }

  private static void parseCollisions() {
    int n = sceneDataEnd;
    // With a count of 0 nothing is allocated, so the arrays keep whatever they last held;
    // clearCollisions resets them.
    if ((collisionCount = readUnsignedByte(sceneData, n)) == 0) {
      return;
    }
    ++n;
    collisionIds = new short[collisionCount];
    collisionSizes = new short[collisionCount];
    collisionRects = new short[collisionCount][];
    collisionData2 = new byte[collisionCount][][];
    for (int i = 0; i < collisionCount; ++i) {
      collisionIds[i] = readUnsignedShort(sceneData, n);
      n += 2;
      byte size = readUnsignedByte(sceneData, n);
      ++n;
      collisionSizes[i] = (short) size;
      collisionRects[i] = new short[size];
      collisionData2[i] = new byte[size][];
      for (int j = 0; j < size; ++j) {
        collisionRects[i][j] = readUnsignedShort(sceneData, n);
        n += 2;
        byte rectCount = readUnsignedByte(sceneData, n);
        ++n;
        // Each collision rect entry is 10 bytes, so a count of 3 copies 30 bytes and advances n by
        // 30.
        collisionData2[i][j] = new byte[rectCount * 10];
        copyBytes(sceneData, n, collisionData2[i][j]);
        n += collisionData2[i][j].length;
      }
    }
  }

  private static void clearAnims() {
    animImages = null;
    animations = null;
    animCount = 0;
    animDurations = null;
  }

  private static FrameData loadAnim(int index) {
    try {
      if (animations == null) {
        DataInputStream in0;
        // The first call reads the entry count from the archive header and sizes both caches.
        // After that, each entry is parsed only once.
        animCount = (in0 = openResource("/a.bin")).readShort();
        closeResource(in0);
        animations = new FrameData[animCount];
        animDurations = new int[animCount];
      }
      if (animations[index] == null) {
        DataInputStream in;
        (in = seekResource("/a.bin", index)).readUnsignedShort();
        FrameData anim;
        (anim = new FrameData()).load(in);
        closeResource(in);
        animations[index] = anim;
        animDurations[index] = anim.version;
      }
      loadAnimImages(index);
    } catch (Exception e) {
      Log.logError(e, "anim");
    }

    // If loading failed this can still be null.
    return animations[index];
  }

  public static void loadAnimImages(int index) {
    if (animImages == null) {
      animImages = new Image[ImageNames.imageFiles.length];
    }
    FrameData anim;
    // Only animations with bit 0 of version clear use images. Images are cached by file index and
    // shared by every actor using this animation.
    if (((anim = animations[index]).version & 1) == 0) {
      for (int indexTableIndex = 0; indexTableIndex < anim.indexTable.length; ++indexTableIndex) {
        int index2 = anim.indexTable[indexTableIndex];
        try {
          if (animImages[index2] == null) {
            animImages[index2] = Image.createImage(
                new StringBuffer().append("/").append(ImageNames.imageFiles[index2]).toString());
          }
        } catch (IOException e) {
          Log.logError(e, "   error animation image");
        }
      }
      for (int i = 0; i < spriteTotal; ++i) {
        if (actors[i] != null && actors[i].frames != null && actors[i].animId == index) {
          // Each matching actor gets its own array, ordered like indexTable.
          actors[i].images = new Image[anim.indexTable.length];
          for (int j = 0; j < anim.indexTable.length; ++j) {
            actors[i].images[j] = animImages[anim.indexTable[j]];
          }
        }
      }
    }
  }

  private static void resetSprites() {
    visibleCount = 0;
    spriteTotal = 0;

    for (int i = 0; i < spriteCapacity; ++i) {
      actors[i].reset();
      actors[i].images = null;
      actors[i].slotIndex = -1;
    }
  }

  private static void initSprites() {
    visibleCount = 0;
    spriteTotal = 0;

    actors = new Actor[spriteCapacity];
    effects = new Actor[spriteCapacity];
    for (int i = 0; i < spriteCapacity; ++i) {
      actors[i] = new Actor();
      actors[i].slotIndex = -1;
    }

    freeIndex = spriteCapacity;
    spawnCount = 0;
  }

  public static Actor createSprite(int animIndex, int state) {
    loadAnim(animIndex);
    loadAnimImages(animIndex);
    // Slots are handed out from the top down: the first sprite gets spriteCapacity-1. Only
    // initSprites restores freeIndex.
    --freeIndex;
    Actor dSprite = actors[freeIndex].init(freeIndex, animIndex, state);
    actors[freeIndex].activate();
    ++spawnCount;
    return dSprite;
  }

  private static void swapSprites(Actor[] actors, int i, int k) {
    Actor actor = actors[k];
    actors[k] = actors[i];
    actors[i] = actor;
  }

  public static Actor getSprite(int index) {
    return actors[index];
  }

  private static void removeSprite(int i) {
    // Slots below entityCount belong to scene entities. They are reset in place, keep their slot
    // number and are marked with flag 28 instead of being removed.
    if (i < entityCount) {
      int si = i;

      actors[i].reset();
      actors[i].slotIndex = si;
      actors[i].setFlag(28, true);
    } else {
      int j = i;

      // move the removed sprite towards the end of the active range
      for (; j < spriteTotal && i < spriteTotal; ++j) {
        if (actors[j].slotIndex > -1) {
          actors[j + 1].slotIndex--;

          actors[j].slotIndex = -1;
          actors[j].reset();

          Actor swap = actors[j + 1];
          actors[j + 1] = actors[j];
          actors[j] = swap;
        }
      }
      spriteTotal--;
    }
    updateVisibleSprites();
  }

  private static void addIfVisible(int i) {
    Actor dSprite;
    // Only live slots (slotIndex > -1) without flag 80 and with image-based frames go into the
    // draw list.
    if ((dSprite = actors[i]).slotIndex > -1 && !dSprite.hasFlag(80) && dSprite.frames != null && (dSprite.frames.version & 0x1) == 0) {
      effects[visibleCount] = dSprite;
      ++visibleCount;
    }
  }

  public static void updateVisibleSprites() {
    int i;
    visibleCount = (i = 0);
    while (i < spriteTotal) {
      addIfVisible(i);
      ++i;
    }
  }

  public static void openDialog(int portraitIndex, String speaker, String text) {
    dialogOpen = true;
    dialogDone = false;
    dialogPage = 0;
    dialogSpeaker = speaker;
    // Wrapping at 236 px keeps text inside the 238-wide box drawn at x 0.
    dialogLines = TextWrapper.wrap(text, font, 236, '^');
    dialogLineCount = dialogLines.length;
    if (portraitIndex != -1 && portraitIds[portraitIndex] != -1) {
      portrait = getImage(portraitIds[portraitIndex]);
      // Images 17 and 18 are loaded only with a portrait. endDialog releases them.
      getImage(17);
      getImage(18);
    }
    // Clearing keys stops the press that opened the dialog from also advancing it.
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
        // Page p shows lines 2p and 2p+1. An odd line count leaves the second row empty on the
        // last page.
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
   * Unlike closeDialog, this also drops the text and releases the portrait images.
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

  private static void updateDialog() {
    if (KeyInput.isKeyPressed(16)) {
      KeyInput.clearKeys();
      int n;
      // two lines per page; advance until the last page is shown
      if (dialogPage + 1 < (n = (dialogLineCount % 2 == 0 ? 0 : 1)) + dialogLineCount / 2) {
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
      // The width is guessed as cellUnit per character plus 4.
      graphics.drawString(textLine, textX + (textAreaWidth - (cellUnit * textLine.length() + 4) >> 1),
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

  private static void resetFade() {
    // Mode -1 turns drawFade off. In Java -1 % 2 is -1, so updateFade takes the counting-down
    // branch and finishes on the next call.
    fadeMode = -1;
    fadeStep = 0;
    fadeActive = true;
    fadeDone = false;
  }

  public static void startFade(int mode) {
    fadeMode = mode;
    fadeStep = 10;
    // Odd modes count up from 0 to cover the screen. Even modes count down from 10 to uncover it.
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
        // Counting down ends only when the step drops below 0, so it takes 11 updates; counting up
        // ends on the 10th.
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
    int i;
    // fadeStep 0..10 is scaled to 16.16 fixed point, where 65536 means a fully filled cell. Step 5
    // gives 32768.
    i = Math.min(fadeStep * 65536 / 10, 65536);
    if (!fadeDone) {
      // 20x15 grid of blocks; cells further down and right grow faster
      for (int j = 0; j < 15; ++j) {
        for (int k = 0; k < 20; ++k) {
          // Edges come from integer division of the next cell's start, so the 21- and 22-pixel
          // rows tile the 320 height with no gaps.
          int cellX = k * 240 / 20;
          int cellY = j * 320 / 15;
          int cellWidth = (k + 1) * 240 / 20 - cellX;
          int cellHeight = (j + 1) * 320 / 15 - cellY;
          // Cells grow faster with j*k, so the bottom-right fills first. At step 5, cell j=4, k=8
          // gives 32768 + 2*32768*32/64 = 65536, already full. Row 0 and column 0 stay at i.
          int scale = Math.min(i + 2 * i * (j * k) / 64, 65536);
          graphics.fillRect(cellX + 0, cellY + 0, cellWidth * scale / 65536, cellHeight * scale / 65536);
        }
      }
      return;
    }
    // Once finished, an odd mode keeps the whole screen black and an even mode draws nothing.
    if (fadeMode % 2 == 1) {
      graphics.fillRect(0, 0, 240, 320);
    }
  }

  private static void initTransition() {
    if (cheatMode) {
      camera = new MotionTracker(0, 0, 240, 320, 120, 160);

      // This mode keeps a 12 px inset on every side of the layer.
      camera.setBounds(12, 12, layer0PixelW - 12, layer0PixelH - 12);
      return;
    }

    camera = new MotionTracker(0, 0, 240, 320, 120, 256);

    camera.setBounds(0, 0, layer0PixelW, layer0PixelH);

  }

  private static void setupTransition(Actor actor) {
    levelData = actor;
    // A missing actor is replaced by a blank one so the camera still gets a target.
    if (levelData == null) {
      levelData = new Actor();
    }

    camera.setTargetX(levelData.offsetX, 0, 0, true);


    camera.setTargetY(levelData.depth, 0, 0, true);

    sceneReady = camera.step();
    initialized3 = true;
  }
}
