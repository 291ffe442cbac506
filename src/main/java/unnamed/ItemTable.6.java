package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class ItemTable extends KeyInput
  implements Runnable, PlayerListener
{
  public boolean needsRedraw;
  public static Font font;
  public static final int cellUnit;
  public static final int asciiCharWidth;
  public static final int lineHeight;
  public static final int labelFontSize;
  public static final int digitFontId;
  public static int elapsed;
  public static boolean menuOpen;
  public static boolean flagQ;
  public static boolean flagR;
  public static boolean busy;
  public static boolean buyMode;
  public static boolean cheatEnabled;
  public static boolean flagV;
  public static boolean flagW;
  public static byte pageState;
  public Guard gameState;
  public static final int listRows;
  public static final int listRowHeight;
  public static int listIndex;
  public static boolean backPending;
  public static final String[] mainMenuItems;
  public static final int pageItems;
  public static final int menuCount;
  public static ObjectList currentList;
  public static int objCursor;
  public static int objScroll;
  public static boolean isBusy;
  public static int objDescScroll;
  public static ObjectList2 objectPool;
  public static int menuState2;
  public static int cursorCol;
  public static boolean hasTarget;
  public static ItemInfo[] itemTemplates;
  public static ObjectList2 goodsTable;
  public static ObjectList itemList;

  private void drawBagPage(ImageRenderer paramImageRenderer, Graphics paramGraphics) {
    fillScreen(paramGraphics, 0);

    drawBackground(paramImageRenderer, paramGraphics);

    ItemInfo[] arrayOfItemInfo = currentList.items;
    int i = currentList.scrollOffset;
    int j = currentList.size;
    int k = currentList.cursor;
    int m = currentList.visibleCount;

    // Stops at the window size or at the end of the list, whichever comes first, so a short last
    // page never reads past size.
    for (int n = 0; (n < m) && (n + i < j); n++) {
      int i1 = n + i;
      // Rows are 40 px apart starting at y 40. The third visible row (n = 2) sits at y 120.
      int i2 = 40 + n * 40;

      arrayOfItemInfo[i1].draw(paramImageRenderer, 18, i2, 39);
      if (k == i1)
      {
        // Three nested rectangles, each 1 px inside the last, form the cursor frame around the 40
        // px icon slot.
        paramGraphics.setColor(9519827);
        paramGraphics.drawRect(15, i2 - 3, 44, 34);
        paramGraphics.setColor(15529460);
        paramGraphics.drawRect(16, i2 - 2, 42, 32);
        paramGraphics.setColor(5253798);
        paramGraphics.drawRect(17, i2 - 1, 40, 30);

        drawPanel(paramGraphics, 63, 40, 165, 136);

        if (arrayOfItemInfo[i1].equipped)
          paramGraphics.setColor(6684672);
        else {
          paramGraphics.setColor(10143435);
        }

        paramGraphics.drawString(arrayOfItemInfo[i1].name, 66, 42, 20);

        // The glyph width is 255 divided by the 17 characters of the attribute strip, which is 15
        // px per glyph. The strip is indexed by the single character passed in.
        paramImageRenderer.drawText(getImage(44), "防", "力防灵体躲闪暴击护武经验气血等级金", 72, 64, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].duration), "0123456789/+-", 109, 67, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(44), "体", "力防灵体躲闪暴击护武经验气血等级金", 72, 88, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].hitRate), "0123456789/+-", 109, 90, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(44), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 113, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].critRate), "0123456789/+-", 109, 115, digitFontId, 11, 20, 0, 0);

        // This row draws from the 9-character strip of image 45, but it keeps the width of 15
        // worked out from the 17-character attribute strip.
        paramImageRenderer.drawText(getImage(45), "持有", "合计价格金钱持有数", 72, 138, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), ""+arrayOfItemInfo[i1].count, "0123456789/+-", 109, 140, digitFontId, 11, 20, 0, 0);

        // scroll the description line leftwards
        elapsed -= 3;

        paramGraphics.setColor(0);
        drawPanelColored(paramGraphics, 2, 278, 236, lineHeight + 4, 0);

        // Rounds the id down to a multiple of 4 so that every id in a block of four shares one
        // template's description. For example, ids 4 to 7 all read itemTemplates[4].
        int i3 = arrayOfItemInfo[i1].itemId - arrayOfItemInfo[i1].itemId % 4;
        ItemInfo localItemInfo = itemTemplates[i3];
        StringBuffer localStringBuffer = new StringBuffer();
        if (arrayOfItemInfo[i1].hitRate > 0)
          localStringBuffer.append("体+" + arrayOfItemInfo[i1].hitRate + ",");
        if (arrayOfItemInfo[i1].critRate > 0)
          localStringBuffer.append("灵+" + arrayOfItemInfo[i1].critRate + ",");
        if (arrayOfItemInfo[i1].cooldown > 0)
          localStringBuffer.append("力+" + arrayOfItemInfo[i1].cooldown + ",");
        if (arrayOfItemInfo[i1].duration > 0) {
          localStringBuffer.append("防+" + arrayOfItemInfo[i1].duration + ",");
        }
        localStringBuffer.append(localItemInfo.description);

        paramGraphics.setColor(9026249);
        // elapsed is a static shared by every list page, so the marquee position carries over when
        // the page changes unless a handler resets it.
        paramGraphics.drawString(localStringBuffer.toString(), elapsed, 280, 0);

        // wrap around once the text has left the screen
        if (elapsed + font.stringWidth(localStringBuffer.toString()) < 0) {
          elapsed = 240;
        }
      }
    }
    if (j > m) {
      // The bar spans the visible rows minus an 11 px margin. With 5 rows that is 40 * 5 - 11 =
      // 189.
      drawScrollBar(paramGraphics, 231, 40, 5, 40 * m - 11, i, m, j);
    }

    drawButtonIcon1(paramImageRenderer);
    drawButtonIcon4(paramImageRenderer);
  }

  private void handleItemInput2() {
    // Moving the cursor restarts the marquee at x 240 so the new item's text enters from the
    // right. Keys are left uncleared on this path.
    if (currentList.handleNavigation()) {
      elapsed = 240;
      return;
    }
    else {
      if (KeyInput.isKeyPressed(64)) {
        returnToMainGuarded();
      }
      else if (KeyInput.isKeyPressed(48)) {
        // The size check comes first because current() is not called on an empty list. The item is
        // removed only when pickUpItem returns true.
        if ((currentList.size > 0) && (pickUpItem(currentList.current()))) {
          returnToMainGuarded();

          // current() is read again after the state change, so that call must not move the cursor.
          currentList.remove(currentList.current());
        }
      }
      else {
        // No recognised key, so return without clearing the key state.
        return;
      }
    }
    KeyInput.clearKeys();
  }

  private static void initItemPage() {
    currentList = itemList.filterByGroup(5);
    currentList.setCursorWindow(0, 5, 36);
    elapsed = 240;
  }

  private void openStatusScreen() {
    setState(27, 4, null);
  }

  private void openMainMenu() {
    setState(22, 0, null);
  }

  private void drawShopList(ImageRenderer paramImageRenderer, Graphics paramGraphics) {
    fillScreen(paramGraphics, 0);

    drawBackground(paramImageRenderer, paramGraphics);

    ItemInfo[] arrayOfItemInfo = currentList.items;
    int i = currentList.scrollOffset;
    int j = currentList.size;
    int k = currentList.cursor;
    int m = currentList.visibleCount;

    for (int n = 0; (n < m) && (n + i < j); n++) {
      int i1 = n + i;
      int i2 = 40 + n * 40;

      arrayOfItemInfo[i1].draw(paramImageRenderer, 18, i2, 39);
      if (k == i1)
      {
        paramGraphics.setColor(9519827);
        paramGraphics.drawRect(15, i2 - 3, 44, 34);
        paramGraphics.setColor(15529460);
        paramGraphics.drawRect(16, i2 - 2, 42, 32);
        paramGraphics.setColor(5253798);
        paramGraphics.drawRect(17, i2 - 1, 40, 30);

        drawPanel(paramGraphics, 63, 40, 165, 156);

        if (arrayOfItemInfo[i1].equipped)
          paramGraphics.setColor(6684672);
        else {
          paramGraphics.setColor(10143435);
        }

        paramGraphics.drawString(arrayOfItemInfo[i1].name, 66, 42, 20);

        paramImageRenderer.drawText(getImage(44), "防", "力防灵体躲闪暴击护武经验气血等级金", 72, 64, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].duration), "0123456789/+-", 109, 67, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(44), "体", "力防灵体躲闪暴击护武经验气血等级金", 72, 88, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].hitRate), "0123456789/+-", 109, 80, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(44), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 113, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].critRate), "0123456789/+-", 109, 115, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(44), "力", "力防灵体躲闪暴击护武经验气血等级金", 72, 138, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), ""+arrayOfItemInfo[i1].cooldown, "0123456789/+-", 109, 140, digitFontId, 11, 20, 0, 0);

        paramImageRenderer.drawText(getImage(45), "持有", "合计价格金钱持有数", 72, 163, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);

        paramImageRenderer.drawText(getImage(30), ""+arrayOfItemInfo[i1].count, "0123456789/+-", 109, 165, digitFontId, 11, 20, 0, 0);

        // scroll the description line leftwards
        elapsed -= 3;

        paramGraphics.setColor(0);
        drawPanelColored(paramGraphics, 2, 278, 236, lineHeight + 4, 0);

        // Same rounding as on the bag page. Ids 8 to 11 all take their description from
        // itemTemplates[8].
        int i3 = arrayOfItemInfo[i1].itemId - arrayOfItemInfo[i1].itemId % 4;
        ItemInfo localItemInfo = itemTemplates[i3];
        StringBuffer localStringBuffer = new StringBuffer();
        if (arrayOfItemInfo[i1].hitRate > 0)
          localStringBuffer.append("体+" + arrayOfItemInfo[i1].hitRate + ",");
        if (arrayOfItemInfo[i1].critRate > 0)
          localStringBuffer.append("灵+" + arrayOfItemInfo[i1].critRate + ",");
        if (arrayOfItemInfo[i1].cooldown > 0)
          localStringBuffer.append("力+" + arrayOfItemInfo[i1].cooldown + ",");
        if (arrayOfItemInfo[i1].duration > 0) {
          localStringBuffer.append("防+" + arrayOfItemInfo[i1].duration + ",");
        }
        localStringBuffer.append(localItemInfo.description);

        paramGraphics.setColor(9026249);
        paramGraphics.drawString(localStringBuffer.toString(), elapsed, 280, 0);

        // wrap around once the text has left the screen
        if (elapsed + font.stringWidth(localStringBuffer.toString()) < 0) {
          elapsed = 240;
        }
      }
    }
    if (j > m) {
      drawScrollBar(paramGraphics, 231, 40, 5, 40 * m - 11, i, m, j);
    }

    drawButtonIcon1(paramImageRenderer);
    drawButtonIcon4(paramImageRenderer);
  }

  private void handleShopInput() {
    Object localItemInfo = null;

    // While locked, all input is ignored and pending keys are kept.
    if (Guard.isLocked())
    {
      return;
    }

    if (currentList.handleNavigation()) {
      // The shop restarts its marquee at x 120, not the 240 used by the item page.
      elapsed = 120;
      return;
    }
    else {
      if (KeyInput.isKeyPressed(64)) {
        openMainMenu();
      } else {
        if (KeyInput.isKeyPressed(48)) {
          if ((currentList.size > 0) && (pickUpItem(currentList.current()))) {
            openMainMenu();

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

  private static void initShopList() {
    currentList = itemList.filterByGroups(0, 6);
    currentList.setCursorWindow(0, 5, 36);
    // dirty doubles as list focus. It starts false, so the description and cursor frame stay
    // hidden until confirm.
    currentList.dirty = false;
  }

  private void openBuyScreen()
  {
    setState(30, 4, null);
  }

  private void returnToMainMenu() {
    currentList = null;
    // backPending is a one-shot flag. It is cleared before switching to state 10, so the next back
    // goes to state 20.
    if (backPending) {
      backPending = false;
      setState(10, 2, null);
    } else {
      setState(20, 0, null);
    }
  }

  private void drawListWithDescription(ImageRenderer paramImageRenderer, Graphics paramGraphics) {
    fillScreen(paramGraphics, 0);

    drawBackground(paramImageRenderer, paramGraphics);

    ItemInfo[] arrayOfItemInfo = currentList.items;
    int i = currentList.scrollOffset;
    int j = currentList.size;
    int k = currentList.cursor;
    int m = currentList.visibleCount;

    for (int n = 0; (n < m) && (n + i < j); n++) {
      int i1 = n + i;
      int i2 = 40 + n * 40;
      // This centres the text in the 40 px row. With a lineHeight of 16 the offset is (40 - 16 +
      // 3) / 4 = 6 px below the row top.
      int i3 = i2 + (40 - lineHeight + 3) / 4;

      drawPanel(paramGraphics, 18, i2, 200, 29);

      arrayOfItemInfo[i1].draw(paramImageRenderer, 18, i2, 39);

      paramGraphics.setColor(10143435);
      paramGraphics.drawString(arrayOfItemInfo[i1].name, 66, i3, 20);

      paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i1].count), "0123456789/+-", 192, i3 + 5, digitFontId, 11, 24, 0, 0);

      // The description and cursor frame appear only while the list has focus (dirty).
      if ((k == i1) && (currentList.dirty))
      {
        elapsed -= 3;
        // Here the wrap test runs before drawing, so a wrapped line is drawn at 240 in the same
        // frame.
        if (elapsed + font.stringWidth(arrayOfItemInfo[i1].description) < 0) {
          elapsed = 240;
        }

        paramGraphics.setColor(0);
        drawPanelColored(paramGraphics, 2, 278, 236, lineHeight + 4, 0);

        paramGraphics.setColor(9026249);
        paramGraphics.drawString(arrayOfItemInfo[i1].description, elapsed, 280, 0);

        paramGraphics.setColor(9519827);
        paramGraphics.drawRect(15, i2 - 3, 44, 34);
        paramGraphics.setColor(15529460);
        paramGraphics.drawRect(16, i2 - 2, 42, 32);
        paramGraphics.setColor(5253798);
        paramGraphics.drawRect(17, i2 - 1, 40, 30);
      }

    }

    if (j > m) {
      drawScrollBar(paramGraphics, 231, 40, 5, 40 * m - 11, i, m, j);
    }

    drawButtonIcon1(paramImageRenderer);
    drawButtonIcon4(paramImageRenderer);
  }

  /**
   * Two modes. With dirty set, keys drive the item list. Otherwise keys 1 and 2 cycle the menu
   * entries and confirm gives focus to the list.
   */
  private void handleListInput() {
    if (currentList.dirty) {
      if (currentList.handleNavigation()) {
        elapsed = 120;
        return;
      }
      if (KeyInput.isKeyPressed(48)) {
        if ((currentList == null) || (currentList.isEmpty())) {
          return;
        }
        ItemInfo localItemInfo;

        // The result of pickUpItem is ignored here. The list is rebuilt from groups 0 to 6 either
        // way, and it keeps focus with the cursor on the first entry.
        pickUpItem(localItemInfo = currentList.current());

        currentList = itemList.filterByGroups(0, 6);
        currentList.setCursorWindow(0, 5, 36);
        currentList.dirty = true;
        currentList.setCursorIndex(0);
        KeyInput.clearKeys();
        return;
      }

      if (KeyInput.isKeyPressed(64)) {
        currentList.dirty = false;
        currentList.cursor = 0;
        return;
      }
    } else {
      if (KeyInput.isKeyPressed(1)) {
        listIndex -= 1;
        if (listIndex < 0) {
          // Wraps to the last entry. With 3 entries, index -1 becomes 2.
          listIndex = mainMenuItems.length - 1;
        }
        selectMenuItem(listIndex);
        return;
      }
      if (KeyInput.isKeyPressed(2)) {
        listIndex += 1;
        if (listIndex > mainMenuItems.length - 1) {
          // Wraps past the last entry back to 0.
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
        // Confirm on an empty list leaves focus off, so no cursor lands on a missing item.
        if (currentList.isEmpty()) {
          return;
        }
        currentList.dirty = true;
        currentList.cursor = 0;
      }
    }
  }

  private static void resetListCursor() {
    objCursor = 0;
    objScroll = 0;
    isBusy = false;
    objDescScroll = 0;
  }

  private void openSellScreen()
  {
    setState(28, 4, null);
  }

  private void handleBackKey2() {
    if (backPending) {
      backPending = false;
      setState(10, 2, null);
    } else {
      setState(20, 0, null);
    }
  }

  private void drawObjectList(ImageRenderer paramImageRenderer, Graphics paramGraphics) {
    Object localObject = null;

    if (Guard.isSuspended())
    {
      return;
    }

    fillScreen(paramGraphics, 0);
    drawBackground(paramImageRenderer, paramGraphics);

    int i = goodsTable.size;
    for (int j = 0; (j < 6) && (j + objScroll < i); j++) {
      int k = j + objScroll;
      UnitData localUnitData = (UnitData)goodsTable.get(k);

      int i1 = 40 + j * 40;
      int i2 = i1 + (40 - lineHeight + 3) / 4;
      drawPanel(paramGraphics, 18, i1, 200, 29);
      localUnitData.draw(paramImageRenderer, 18, i1);
      paramGraphics.setColor(10143435);
      paramGraphics.drawString(localUnitData.name, 66, i2, 20);

      paramImageRenderer.drawText(getImage(30), String.valueOf(localUnitData.grade), "0123456789/+-", 192, i2 + 5, digitFontId, 11, 24, 0, 0);

      // The frame and the scrolling description appear only while the goods list has focus
      // (isBusy).
      if ((objCursor == k) && (isBusy))
      {
        objDescScroll -= 3;

        if (objDescScroll + font.stringWidth(localUnitData.description) < 0) {
          objDescScroll = 240;
        }
        paramGraphics.setColor(0);
        drawPanelColored(paramGraphics, 2, 278, 236, lineHeight + 4, 0);
        paramGraphics.setColor(9026249);
        paramGraphics.drawString(localUnitData.description, objDescScroll, 280, 0);
        paramGraphics.setColor(9519827);
        paramGraphics.drawRect(15, i1 - 3, 44, 34);
        paramGraphics.setColor(15529460);
        paramGraphics.drawRect(16, i1 - 2, 42, 32);
        paramGraphics.setColor(5253798);
        paramGraphics.drawRect(17, i1 - 1, 40, 30);
      }
    }
    if (i > 6) {
      // Fixed 6-row window, so the bar height is 40 * 6 - 11 = 229.
      drawScrollBar(paramGraphics, 231, 40, 5, 40 * 6 - 11, objScroll, 6, i);
    }

    drawButtonIcon1(paramImageRenderer);
    drawButtonIcon4(paramImageRenderer);
  }

  private void handleObjectListInput() {
    if (isBusy) {
      if (KeyInput.isKeyPressed(4)) {
        if (objCursor > 0) {
          objCursor -= 1;
          // The window follows the cursor up one row once the cursor leaves its top.
          if (objCursor < objScroll) {
            objScroll -= 1;
          }
        }
        // The marquee is reset even when the cursor was already at the top and did not move.
        objDescScroll = 120;
        return;
      }
      if (KeyInput.isKeyPressed(8)) {
        if (objCursor < goodsTable.size - 1) {
          objCursor += 1;
          // The last visible row is objScroll + 5. With objScroll 0, moving to cursor 6 shifts the
          // window to 1.
          if (objCursor > objScroll + 6 - 1) {
            objScroll += 1;
          }
        }
        objDescScroll = 120;
        return;
      }
      if (KeyInput.isKeyPressed(64)) {
        isBusy = false;
        objDescScroll = 120;
        return;
      }
    }
    else if (KeyInput.isKeyPressed(1)) {
      // Unlike handleListInput, the menu does not wrap here. At either end the key does nothing.
      if (listIndex > 0) {
        listIndex -= 1;
        selectMenuItem(listIndex);
        return;
      }
    }
    else if (KeyInput.isKeyPressed(2)) {
      if (listIndex + 1 < mainMenuItems.length) {
        listIndex += 1;
        selectMenuItem(listIndex);
        return;
      }
    }
    else {
      if (KeyInput.isKeyPressed(48)) {
        isBusy = true;
        return;
      }

      if (KeyInput.isKeyPressed(64)) {
        handleBackKey2();
        // isBusy is cleared after the state change, so the page reopens unfocused.
        isBusy = false;
      }
    }
  }

  private void initInventory()
  {
    // menuState2 0 with no target makes the tabbed page open on the item list, with neither tab
    // header nor hint image.
    menuState2 = 0;
    hasTarget = false;

    currentList = itemList.filterByGroup(0);
    currentList.setCursorWindow(0, 5, 38);
    currentList.dirty = false;

    objCursor = 0;
    objScroll = 0;
  }

  private void openSlotPage()
  {
    // The slot cursor always starts on the first column when the slot page opens.
    cursorCol = 0;
    setState(31, 4, null);
  }

  private void closeInventory() {
    currentList = null;
    if (backPending) {
      backPending = false;
      setState(10, 2, null);
    } else {
      setState(20, 0, null);
    }
  }

  // position of the first pool entry equal to the given object, or -1
  private static int indexOfObject(Object paramObject) {
    // Null pool entries are skipped. The match uses the pool element's equals.
    for (int i = 0; i < objectPool.size; i++) {
      Object localObject;
      if (((localObject = objectPool.get(i)) != null) && (localObject.equals(paramObject))) {
        return i;
      }
    }
    return -1;
  }

  private void drawTabbedPage(ImageRenderer paramImageRenderer, Graphics paramGraphics) {
    Object localObject = null;
    if (Guard.isLocked())
    {
      return;
    }

    fillScreen(paramGraphics, 0);

    paramImageRenderer.drawImage(getImage(33), 120, 160, 0, 3);

    drawBackground(paramImageRenderer, paramGraphics);

    // State 1 shows image 42 at the bottom. State 2 draws the tab header, whose region index 1 or
    // 0 follows hasTarget.
    if (menuState2 == 1)
      paramImageRenderer.drawImage(getImage(42), 120, 268, 0, 17);
    else if (menuState2 == 2) {
      paramImageRenderer.drawRegionAt(hasTarget ? 1 : 0, getImage(43), 71, 37, 0, 0, 31, 16);

      paramImageRenderer.drawImage(getImage(40), 47, 37, 0, 0);
      paramImageRenderer.drawImage(getImage(40), 111, 37, 2, 0);
    }

    // hasTarget picks the goods table over the item list. Both lists start at y 55, below the tab
    // header at y 37.
    if (!hasTarget)
    {
      ItemInfo[] arrayOfItemInfo = currentList.items;
      int i = currentList.scrollOffset;
      int j = currentList.size;
      int k = currentList.cursor;
      int m = currentList.visibleCount;

      int n = 0; int i1 = 0; int i2 = 0; int i3 = 0;

      for (int i4 = 0; (i4 < m) && (i4 + i < j); i4++) {
        int i5 = i4 + i;

        int i6 = 55 + i4 * 40;
        int i7 = i6 + (40 - lineHeight + 3) / 4;
        drawPanel(paramGraphics, 18, i6, 200, 29);
        arrayOfItemInfo[i5].draw(paramImageRenderer, 18, i6, 39);
        paramGraphics.setColor(10143435);
        paramGraphics.drawString(arrayOfItemInfo[i5].name, 66, i7, 20);
        paramImageRenderer.drawText(getImage(30), String.valueOf(arrayOfItemInfo[i5].count), "0123456789/+-", 192, i7 + 5, digitFontId, 11, 24, 0, 0);

        if (k == i5)
        {
          paramGraphics.setColor(9519827);
          paramGraphics.drawRect(15, i6 - 3, 44, 34);
          paramGraphics.setColor(15529460);
          paramGraphics.drawRect(16, i6 - 2, 42, 32);
          paramGraphics.setColor(5253798);
          paramGraphics.drawRect(17, i6 - 1, 40, 30);
        }
      }

      if (j > m)
        drawScrollBar(paramGraphics, 231, 55, 5, 40 * m - 11, i, m, j);
    }
    else
    {
      int i = goodsTable.size;

      int j = 0; int k = 0; int m = 0; int n = 0;

      for (int i1 = 0; (i1 < 5) && (i1 + objScroll < i); i1++) {
        int i2 = i1 + objScroll;
        UnitData localUnitData = (UnitData)goodsTable.get(i2);

        int i3 = 55 + i1 * 40;
        int i4 = i3 + (40 - lineHeight + 3) / 4;
        drawPanel(paramGraphics, 18, i3, 200, 29);
        localUnitData.draw(paramImageRenderer, 18, i3);
        paramGraphics.setColor(10143435);
        paramGraphics.drawString(localUnitData.name, 66, i4, 20);

        paramImageRenderer.drawText(getImage(30), String.valueOf(localUnitData.grade), "0123456789/+-", 192, i4 + 5, digitFontId, 11, 24, 0, 0);

        if (objCursor == i2)
        {
          paramGraphics.setColor(9519827);
          paramGraphics.drawRect(15, i3 - 3, 44, 34);

          paramGraphics.setColor(15529460);
          paramGraphics.drawRect(16, i3 - 2, 42, 32);
          paramGraphics.setColor(5253798);
          paramGraphics.drawRect(17, i3 - 1, 40, 30);
        }
      }
      if (i > 5) {
        // 189 is 40 * 5 - 11, the same formula the other lists use, fixed here at 5 rows.
        drawScrollBar(paramGraphics, 231, 55, 5, 189, objScroll, 5, i);
      }

    }

    drawGoodsSlots(paramImageRenderer, paramGraphics, 18, 288);

    paramImageRenderer.drawImage(getImage(41), 0, 288, 0, 0);

    if (menuState2 == 1) {
      paramGraphics.setColor(9519827);
      // The slot cursor steps 54 px per column. With cursorCol 2 the outer frame starts at x 123.
      paramGraphics.drawRect(15 + cursorCol * 54, 285, 44, 33);
      paramGraphics.setColor(15529460);
      paramGraphics.drawRect(16 + cursorCol * 54, 286, 42, 31);
      paramGraphics.setColor(5253798);
      paramGraphics.drawRect(17 + cursorCol * 54, 287, 40, 29);
    }

    drawButtonIcon1(paramImageRenderer);
    drawButtonIcon4(paramImageRenderer);
  }
}
