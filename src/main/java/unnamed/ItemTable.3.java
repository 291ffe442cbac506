package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class ItemTable extends KeyInput implements Runnable, PlayerListener {

    public boolean needsRedraw;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int cellUnit;
    public static final int lineHeight;
    public static final int labelFontSize;
    public static final int digitFontId;
    public static final int margin;
    private int screenId;
    public static int tickCounter;
    public static boolean initialized2;
    public static int buyQuantity;
    public static int menuState;
    public static int scrollX;
    public static int holdTicks;
    public static boolean needsReload;
    public ObjectList shopItems;
    public static int loadState;
    private static boolean quantityMode;
    public static UnitData[] shopItems2;
    public int panelX;
    public int panelY;
    public int descScrollX;
    public int page;
    public int[] cursorPos = new int[4];
    public String message;
    public boolean messageTimed;
    public boolean messageShowing;
    public boolean messageModal;
    public int messageTimer;
    public int messageX;
    public int messageY;
    public static ObjectList bag;
    public static ObjectList currentList;
    public static ItemInfo[] itemTemplates;
    public static ObjectList2 goodsTable;
    public static ObjectList itemList;

    // Shop screen: buy / sell / upgrade menu and the item lists behind it
    private void drawMenu(ImageRenderer renderer, Graphics graphics) {
        if (initialized2) {
            fillScreen(graphics, 0);
            renderer.drawImage(getImage(33), 0, 0, 0, 0);
            renderer.drawImage(getImage(4), 0, 0, 0, 0);

            switch (menuState) {
                case 0 -> {
                    int farmPanelW = cellUnit * 6;
                    int optionH = lineHeight + 4;
                    // The high 16 bits of the packed anchor result are used as the x offset. The
                    // short cast keeps its sign before it is taken from the 120 px centre line.
                    int farmPanelX = 120 - (short) (ImageRenderer.anchorOffset(17, 0, farmPanelW,
                            (lineHeight + 4)) >> 16);
                    drawPanel(graphics, farmPanelX, 54, farmPanelW, optionH);
                    drawPanel(graphics, farmPanelX, 99, farmPanelW, optionH);
                    drawPanel(graphics, farmPanelX, 144, farmPanelW, optionH);

                    if (loadState == 0) {
                        drawFrame(graphics, farmPanelX, 54, farmPanelW, optionH);
                    } else if (loadState == 1) {
                        drawFrame(graphics, farmPanelX, 99, farmPanelW, optionH);
                    } else {
                        drawFrame(graphics, farmPanelX, 144, farmPanelW, optionH);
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
                        if (pressed(64)) {
                            menuState = 0;
                            currentList.cursor = 0;
                            currentList.scrollOffset = 0;
                        }
                        drawButtonIcon4(renderer);
                    } else {
                        int listStartY = 0;
                        int listHeight = 0;
                        ItemInfo[] itemArray = currentList.items;
                        int firstVisibleIndex = currentList.scrollOffset;
                        int visibleItemCount = currentList.size;
                        int cursorIndex = currentList.cursor;
                        int maxVisibleItems = currentList.visibleCount;

                        for (int i = 0; i < maxVisibleItems; ++i) {
                            int itemIndex;
                            if ((itemIndex = firstVisibleIndex + i) >= visibleItemCount) {
                                break;
                            }

                            int yPos = 28 + i * 36;

                            int price = itemArray[itemIndex].defensePower;
                            if (menuState == 2) {
                                // Selling pays half the listed price, rounded down by the shift.
                                // For example, 75 >> 1 = 37.
                                price = itemArray[itemIndex].defensePower >> 1;
                            } else if (menuState == 3) {
                                // upgrade price comes from the item's upgrade target
                                if (itemArray[itemIndex].upgradeId != -1) {
                                    // For an upgrade, the price shown is that of the target
                                    // template, not of the owned item.
                                    price = itemTemplates[itemArray[itemIndex].upgradeId].defensePower;
                                } else {
                                    price = 0;
                                }
                            }
                            int itemBoxY = 28 + i * 36;
                            drawPanel(graphics, 6, itemBoxY, 224, 29);
                            itemArray[itemIndex].drawIcon(renderer, 6, yPos, 39);
                            // This centres the text in the 29 px row box. With a lineHeight of 17,
                            // it gives (12 + 3) / 4 = 3 px below the box top.
                            int textOffsetY = itemBoxY + ((29 - lineHeight) + 3) / 4;

                            if (menuState == 3 && itemArray[itemIndex].upgradeId == -1) {
                                renderer.drawText(getImage(31), "--", "0123456789/+-", 220, textOffsetY + 2, digitFontId, 11, 24, 1, 0);
                            } else {
                                renderer.drawText(getImage(30), String.valueOf(price), "0123456789/+-", 220, textOffsetY + 2, digitFontId, 11, 24, 0, 0);
                            }

                            if (itemArray[itemIndex].equipped) {
                                graphics.setColor(0x660000);
                            } else {
                                graphics.setColor(0x9ac6cb);
                            }

                            graphics.drawString(itemArray[itemIndex].name, 50, textOffsetY, 20);
                            if (cursorIndex == itemIndex) {
                                // Only the selected row's description scrolls, moving 3 px left
                                // each frame. It restarts at 240 (the right edge) once it has
                                // fully left the screen.
                                scrollX -= 3;
                                drawFrame(graphics, 6, itemBoxY, 224, 29);
                                drawPanelColored(graphics, 2, 248, 236, 52, 0);
                                // Types 0 and 6 show the plain description. All other types get a
                                // prefix listing each positive stat bonus, followed by the
                                // template description.
                                if (itemArray[itemIndex].type == 0 || itemArray[itemIndex].type == 6) {
                                    graphics.setColor(0x89bac9);
                                    graphics.drawString(itemArray[itemIndex].description, scrollX, 251, 0);
                                } else {
                                    int templateId = itemArray[itemIndex].itemId;
                                    // The description comes from the base template of the item's
                                    // group of four: the id is rounded down to a multiple of 4, so
                                    // ids 12 to 15 all read template 12.
                                    templateId -= templateId % 4;
                                    ItemInfo refItem = itemTemplates[templateId];
                                    StringBuffer descBuilder = new StringBuffer();

                                    if (itemArray[itemIndex].hitRate > 0) {
                                        descBuilder.append(new StringBuffer().append("体+").append(itemArray[itemIndex].hitRate).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].critRate > 0) {
                                        descBuilder.append(new StringBuffer().append("灵+").append(itemArray[itemIndex].critRate).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].cooldown > 0) {
                                        descBuilder.append(new StringBuffer().append("力+").append(itemArray[itemIndex].cooldown).append(",").toString());
                                    }
                                    if (itemArray[itemIndex].duration > 0) {
                                        descBuilder.append(new StringBuffer().append("防+").append(itemArray[itemIndex].duration).append(",").toString());
                                    }
                                    descBuilder.append(refItem.description);
                                    graphics.setColor(0x89bac9);
                                    graphics.drawString(descBuilder.toString(), scrollX, 251, 0);
                                    if ((scrollX + font.stringWidth(descBuilder.toString())) < 0) {
                                        scrollX = 240;
                                    }
                                }

                                // This records which visible row holds the cursor, so the quantity
                                // box can be drawn next to it.
                                listStartY = i;
                                renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, margin, 16, 36, 0, 0);
                                renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (margin << 1), 297, digitFontId, 11, 36, 0, 0);
                                renderer.drawText(getImage(45), "持有数", "合计价格金钱持有数", 102, 298, margin, 16, 36, 0, 0);
                                int ownedIdx;
                                // The owned count is looked up by itemId in the inventory, and 0
                                // is shown when the item is absent.
                                if ((ownedIdx = itemList.indexOfId(itemArray[itemIndex].itemId)) != -1) {
                                    renderer.drawText(getImage(30), String.valueOf(itemList.items[ownedIdx].count), "0123456789/+-", 106 + margin * 3, 297, digitFontId, 11, 36, 0, 0);
                                } else {
                                    renderer.drawText(getImage(30), String.valueOf(0), "0123456789/+-", 106 + margin * 3, 297, digitFontId, 11, 36, 0, 0);
                                }
                            }
                        }

                        // quantity and total price box next to the selected row
                        if (quantityMode) {
                            int QuantityBoxY = 28 + listStartY * 36 + 6;
                            drawPanelColored(graphics, 60, QuantityBoxY, 100, 52, 0x52524a);
                            renderer.drawText(getImage(45), "合计", "合计价格金钱持有数", 62, QuantityBoxY + 2, margin, 16, 0, 0, 0);
                            renderer.drawText(getImage(45), "价格", "合计价格金钱持有数", 62, QuantityBoxY + 16 + 8, margin, 16, 0, 0, 0);
                            renderer.drawText(getImage(30), String.valueOf(buyQuantity), "0123456789/+-", 130, QuantityBoxY + 2, digitFontId, 11, 17, 0, 0);
                            // Buy and sell totals scale with the quantity. The upgrade total is
                            // the target price alone, whatever the quantity.
                            listHeight = currentList.current().defensePower * buyQuantity;
                            if (menuState == 2) {
                                listHeight = (currentList.current().defensePower >> 1) * buyQuantity;
                            } else if (menuState == 3) {
                                if (currentList.current().upgradeId != -1) {
                                    listHeight = itemTemplates[currentList.current().upgradeId].defensePower;
                                } else {
                                    listHeight = 0;
                                }
                            }
                            renderer.drawText(getImage(30), String.valueOf(listHeight), "0123456789/+-", 130, QuantityBoxY + 16 + 8, digitFontId, 11, 17, 0, 0);
                            renderer.drawRegionAt(0, getImage(0), 137, QuantityBoxY + 2, 0, 0, 7, 4);
                            renderer.drawRegionAt(0, getImage(0), 137, QuantityBoxY + 3 + 4, 1, 0, 7, 4);
                        }

                        drawButtonIcon1(renderer);
                        drawButtonIcon4(renderer);
                        // The scroll bar appears only when the list is longer than the visible
                        // window.
                        if (visibleItemCount > maxVisibleItems) {
                            drawScrollBar(graphics, 231, 28, 5, maxVisibleItems * 36 - 7, firstVisibleIndex, maxVisibleItems, visibleItemCount);
                        }
                    }
                }
            }
        }
    }

    private void handleInput2() {
        if (!messageShowing) {
            switch (menuState) {
                case 0:
                    if (pressed(48)) {
                        // loadState picks the option: 0 buys from the shop list, 1 sells from the
                        // whole inventory, and 2 upgrades from a filtered copy of it.
                        if (loadState == 0) {
                            menuState = 1;
                            currentList = shopItems;
                        } else if (loadState == 1) {
                            menuState = 2;
                            currentList = itemList;
                            currentList.setCursorWindow(0, 6, 40);
                        } else {
                            menuState = 3;
                            currentList = itemList.filterEnabled();
                            currentList.setCursorWindow(0, 6, 40);
                        }

                        // The description marquee restarts from mid-screen whenever a list opens
                        // or the cursor moves.
                        scrollX = 120;
                        consume();
                        return;
                    }

                    if (pressed(4)) {
                        // loadState stays within 0..2, matching the three options drawn at y 54,
                        // 99 and 144.
                        if (loadState > 0) {
                            --loadState;
                        }
                        return;
                    }

                    if (pressed(8)) {
                        if (loadState < 2) {
                            ++loadState;
                        }
                        return;
                    }

                    if (pressed(64)) {
                        consume();
                        setStateWithArgs(10, 2, null);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    // Outside quantity mode, navigation is handled first; a true result means the
                    // cursor moved.
                    if (!quantityMode) {
                        if (currentList.handleNavigation()) {
                            scrollX = 120;
                            return;
                        }

                        if (pressed(48)) {
                            // Entering quantity mode always starts at a quantity of 1, with no
                            // key-repeat delay built up.
                            holdTicks = 0;
                            buyQuantity = 1;
                            quantityMode = true;
                            consume();
                        } else if (pressed(64)) {
                            menuState = 0;
                            currentList.cursor = 0;
                            currentList.scrollOffset = 0;
                            consume();
                        }
                        return;
                    }

                    if (pressed(4)) {
                        // loadState is unchanged inside the submenu, so 0 here means buying.
                        // Buying is capped at 99; selling is capped at the count owned.
                        if (loadState == 0) {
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

                    if (pressed(8)) {
                        if (buyQuantity > 1) {
                            --buyQuantity;
                        }
                        return;
                    }

                    int previousMaxQuantity;
                    // holding a key repeats the change after a short delay
                    if (held(4)) {
                        ++holdTicks;
                        if (holdTicks > 10) {
                            if (loadState == 0) {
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

                    if (held(8)) {
                        ++holdTicks;
                        if (holdTicks > 10 && buyQuantity > 1) {
                            --buyQuantity;
                        }
                        return;
                    }

                    // Mask 12 covers both the 4 and 8 bits, so releasing either key restarts the
                    // repeat delay.
                    if (released(12)) {
                        holdTicks = 0;
                        return;
                    }

                    if (pressed(48)) {
                        if (currentList != null && currentList.size != 0) {
                            previousMaxQuantity = currentList.current().defensePower * buyQuantity;
                            // This is what changes hands: the full total when buying, half the
                            // total (rounded down) when selling. For example, a price of 30 and a
                            // quantity of 3 give 90 to buy and 45 to sell.
                            int quantityLeft = loadState == 0 ? previousMaxQuantity : previousMaxQuantity >> 1;

                            if (loadState == 0) {
                                // If the player lacks the gold, quantity mode stays open so the
                                // count can be lowered and confirmed again.
                                if (Sprite.Player2.gold >= quantityLeft) {
                                    quantityMode = false;
                                    Sprite.Player2.gold -= quantityLeft;
                                    // Each unit bought is added as its own copy.
                                    for (int i = 0; i < buyQuantity; ++i) {
                                        itemList.add(currentList.current().copy());
                                    }
                                } else {
                                    showMessage("金钱不足", true, false);
                                }
                            } else {
                                quantityMode = false;
                                // An item worth nothing leaves quantity mode without changing gold
                                // or inventory.
                                if (quantityLeft > 0) {
                                    Sprite.Player2.gold += quantityLeft;
                                    // selling the last equipped piece takes it off
                                    if (currentList.current().equipped && currentList.current().count <= buyQuantity) {
                                        bag.set(new ItemInfo(), bag.indexOfId(currentList.current().itemId));
                                        Sprite.Player2.refreshLevel(Sprite.Player2.level);
                                    }

                                    // Each pass removes one unit of the selected item.
                                    for (int i = 0; i < buyQuantity; ++i) {
                                        itemList.remove(currentList.current());
                                        currentList = itemList;
                                    }
                                }
                            }

                            consume();
                            return;
                        }
                        return;
                    }

                    if (pressed(64)) {
                        quantityMode = false;
                        consume();
                        return;
                    }
                    break;
                case 3:
                    if (currentList.handleNavigation()) {
                        scrollX = 120;
                        return;
                    }

                    if (pressed(48)) {
                        // After an upgrade, the filtered list is rebuilt and the cursor window
                        // reset, because the set of entries may have changed.
                        upgradeItem(currentList.current());
                        currentList = itemList.filterEnabled();
                        currentList.setCursorWindow(0, 6, 40);
                        consume();
                    } else if (pressed(64)) {
                        consume();
                        menuState = 0;
                    }
                    break;
            }
        }
    }

    /**
     * This returns the shop to its unopened state: drawing stops, the list is dropped, the
     * quantity goes back to 1 and the screen images are released.
     */
    public static void reset() {
        needsReload = true;
        initialized2 = false;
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
        consume();
    }

    /**
     * This resets both skill-page cursors and the marquee, then loads every image the shop and
     * skill pages draw.
     */
    private void open() {
        descScrollX = 0;
        panelX = 0;
        panelY = 0;
        needsReload = false;
        initialized2 = true;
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
        consume();
    }

    /**
     * This drops the skill list and releases the skill-page images.
     */
    private static void close2() {
        shopItems2 = null;
        needsReload = true;
        initialized2 = false;
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(22);
        releaseImageAt(23);
        releaseImageAt(24);
        releaseImageAt(44);
        releaseImageAt(45);
        consume();
    }

    private void handleSkillInput() {
        switch (page) {
            case 0:
                if (pressed(4)) {
                    if (cursorPos[page] > 0) {
                        --cursorPos[page];
                    }
                    return;
                }

                if (pressed(8)) {
                    // The top skill menu has only two options, so the cursor stays at 0 or 1.
                    if (cursorPos[page] < 1) {
                        ++cursorPos[page];
                    }
                    return;
                }

                if (pressed(48)) {
                    // Option 0 opens the buy page and option 1 opens the upgrade page.
                    switch (cursorPos[page]) {
                        case 0:
                            page = 1;
                            break;
                        case 1:
                            page = 2;
                            break;
                    }
                    consume();
                    return;
                }

                if (pressed(64)) {
                    setStateWithArgs(10, 2, null);
                    return;
                }
                break;
            case 1:
                if (pressed(4)) {
                    if (panelX > 0) {
                        --panelX;
                        // panelY is the first visible row of a six-row window. Moving up past it
                        // scrolls the window up by one.
                        if (panelX < panelY) {
                            --panelY;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (pressed(8)) {
                    if (panelX < shopItems2.length - 1) {
                        ++panelX;
                        // Moving past the last visible row scrolls the window down. For example,
                        // with panelY 0, selecting index 6 makes panelY 1.
                        if (panelX > panelY + 6 - 1) {
                            ++panelY;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                UnitData shopItem;
                if (pressed(64)) {
                    this.page = 0;
                    descScrollX = 120;
                    panelX = 0;
                    panelY = 0;
                    consume();
                } else if (pressed(48)) {
                    shopItem = shopItems2[panelX];

                    // The checks run in order: already owned (matched by typeId), then gold, then
                    // level. Gold is spent only after all three pass.
                    for (int i = 0; i < goodsTable.size; ++i) {
                        if (((UnitData) goodsTable.get(i)).typeId == shopItem.typeId) {
                            showMessage("技能已存在", true, false);
                            return;
                        }
                    }

                    if (Sprite.Player2.gold < shopItem.baseValue) {
                        showMessage("金钱不足", true, false);
                        return;
                    }

                    // The unit's attack field serves as the required player level here and on the
                    // buy page display.
                    if (Sprite.Player2.level < shopItem.attack) {
                        showMessage("等级不足", true, false);
                        return;
                    }

                    showMessage("购买成功", true, false);
                    Sprite.Player2.gold -= shopItem.baseValue;
                    goodsTable.add(shopItem);
                    consume();
                }
                break;
            case 2:
                if (pressed(4)) {
                    if (panelX > 0) {
                        --panelX;
                        if (panelX < panelY) {
                            --panelY;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (pressed(8)) {
                    if (panelX < goodsTable.size - 1) {
                        ++panelX;
                        if (panelX > panelY + 6 - 1) {
                            ++panelY;
                        }
                    }
                    descScrollX = 120;
                    return;
                }

                if (pressed(64)) {
                    page = 0;
                    descScrollX = 120;
                    panelX = 0;
                    panelY = 0;
                    consume();
                } else if (pressed(48)) {
                    shopItem = (UnitData) goodsTable.get(panelX);
                    // Gold is checked before the grade cap, so a player short of gold sees that
                    // message even at the highest grade.
                    if (Sprite.Player2.gold < shopItem.getGradeValue()) {
                        showMessage("金钱不足", true, false);
                        return;
                    }

                    // Grade 4 is the highest; the upgrade page shows "--" for it.
                    if (shopItem.grade >= 4) {
                        showMessage("已经为最大等级", true, false);
                        return;
                    }

                    showMessage("升级成功", true, false);
                    Sprite.Player2.gold -= shopItem.getGradeValue();
                    shopItem.upgrade();
                    consume();
                }
                break;
        }
    }

    private void drawSkillPage(ImageRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(33), 0, 0, 0, 0);
        renderer.drawImage(getImage(4), 0, 0, 0, 0);

        switch (page) {
            case 0:
                int skillPanelW = cellUnit * 6;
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
                int length = shopItems2.length;
                int yPos;
                int stringY;

                for (int i = 0; i < 6; ++i) {
                    int j = panelY + i;
                    if (j >= length) {
                        break;
                    }

                    UnitData unit = shopItems2[j];
                    int yPos3 = 28 + i * 36;
                    stringY = yPos3 + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, yPos3, 224, 29);
                    unit.draw(renderer, 6, yPos3);
                    graphics.setColor(0x9ac6cb);
                    graphics.drawString(unit.name, 50, stringY, 20);
                    boolean owned = false;

                    int k;
                    for (k = 0; k < goodsTable.size; ++k) {
                        if (((UnitData) goodsTable.get(k)).typeId == unit.typeId) {
                            owned = true;
                            break;
                        }
                    }

                    // Owned skills show "--". Skills above the player's level show their price
                    // drawn with image 31, and the rest with image 30.
                    if (owned) {
                        renderer.drawText(getImage(31), "--", "0123456789/+-", 220, stringY + 5, digitFontId, 11, 24, 1, 0);
                    } else if (Sprite.Player2.level < unit.attack) {
                        renderer.drawText(getImage(31), String.valueOf(unit.baseValue), "0123456789/+-", 220, stringY + 5, digitFontId, 11, 24, 0, 0);
                    } else {
                        renderer.drawText(getImage(30), String.valueOf(unit.baseValue), "0123456789/+-", 220, stringY + 5, digitFontId, 11, 24, 0, 0);
                    }

                    if (panelX == j) {
                        descScrollX -= 3;
                        if (descScrollX + font.stringWidth(unit.description) < 0) {
                            descScrollX = 240;
                        }

                        graphics.setColor(0);
                        drawPanelColored(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(0x89bac9);
                        graphics.drawString(unit.description, descScrollX, 251, 0);
                        graphics.setColor(0x9142d3);
                        // Three nested rectangles frame the icon of the selected row.
                        graphics.drawRect(3, yPos3 - 3, 44, 34);
                        graphics.setColor(0xecf5f4);
                        graphics.drawRect(4, yPos3 - 2, 42, 32);
                        graphics.setColor(0x502aa6);
                        graphics.drawRect(5, yPos3 - 1, 40, 30);
                        renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, margin, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (margin << 1), 300, digitFontId, 11, 36, 0, 0);
                    }
                }

                if (length > 6) {
                    drawScrollBar(graphics, 231, 28, 5, 209, panelY, 6, length);
                }

                drawButtonIcon1(renderer);
                drawButtonIcon4(renderer);
                // The buy page draws its buttons above and returns here; the upgrade page falls
                // through to the shared calls below.
                return;
            case 2:
                int len = goodsTable.size;
                int k;
                for (k = 0; k < 6; ++k) {
                    int j = panelY + k;
                    if (j >= len) {
                        break;
                    }
                    UnitData unit = (UnitData) goodsTable.get(j);
                    yPos = 28 + k * 36;
                    stringY = yPos + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, yPos, 224, 29);
                    unit.draw(renderer, 6, yPos);
                    graphics.setColor(0x9ac6cb);
                    graphics.drawString(unit.name, 50, stringY, 20);
                    if (unit.grade == 4) {
                        renderer.drawText(getImage(31), "--", "0123456789/+-", 220, stringY + 5, digitFontId, 11, 24, 1, 0);
                    } else {
                        renderer.drawText(getImage(30), String.valueOf(unit.getGradeValue()), "0123456789/+-", 220, stringY + 5, digitFontId, 11, 24, 0, 0);
                    }

                    if (panelX == j) {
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
                        renderer.drawText(getImage(45), "金钱", "合计价格金钱持有数", 10, 300, margin, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(Sprite.Player2.gold), "0123456789/+-", 14 + (margin << 1), 300, digitFontId, 11, 36, 0, 0);
                        renderer.drawText(getImage(44), "等级", "力防灵体躲闪暴击护武经验气血等级金", 102, 300, labelFontSize, 16, 36, 0, 0);
                        renderer.drawText(getImage(30), String.valueOf(unit.grade), "0123456789/+-", 106 + margin * 3, 300, digitFontId, 11, 36, 0, 0);
                    }
                }

                if (len > 6) {
                    drawScrollBar(graphics, 231, 28, 5, 209, panelY, 6, len);
                }
                break;
            default:
                // Unknown pages draw only the background, with no buttons.
                return;
        }

        drawButtonIcon1(renderer);
        drawButtonIcon4(renderer);
    }

    public final void showMessage(String text, boolean modal, boolean timed) {
        messageModal = modal;
        messageShowing = true;
        message = text;
        messageTimer = 0;
        messageTimed = timed;
        // Subtraction binds tighter than the shift, so this is (240 - (w + 4)) >> 1, which centres
        // a box 4 px wider than the text. A text width of 100 gives (240 - 104) >> 1 = 68.
        messageX = 240 - (font.stringWidth(this.message) + 4) >> 1;
        if (screenId == 10) {
            messageY = 106;
        } else {
            // This centres the box vertically on the 320 px screen, with the same precedence as
            // above.
            messageY = 320 - (lineHeight + 4) >> 1;
        }
    }

    private void clearMessageText() {
        message = null;
    }

    private void hideMessage() {
        Object ignored = null;
        // The message stays on screen while the guard is active.
        if (Guard.isActive()) {
            return;
        }

        messageShowing = false;
        clearMessageText();
    }

    private void updateMessageTimer() {
        // A timed message closes on the 11th tick after it was shown.
        if (messageTimed) {
            ++messageTimer;
            if (messageTimer > 10) {
                hideMessage();
            }
        }
    }

    private void handleMessageInput() {
        // Only modal, untimed messages are dismissed by a key, using mask 112.
        if (messageModal && !messageTimed && pressed(112)) {
            message.equals("金钱不足");
            hideMessage();
            consume();
        }
    }
}
