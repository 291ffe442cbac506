package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ItemTable extends KeyInput implements Runnable, PlayerListener {
    public static boolean loaded;
    public boolean drawn;
    public static boolean paused;
    public static int elapsed;
    private int prevState;
    public boolean needsRedraw;
    public int stage;
    public boolean dirty;
    public static boolean busy;

    private static void releaseCamera() {
        camera = null;
        levelData = null;
    }

    /**
     * Loads the map /sm_N.bin once; it stays until unloadMap clears tileMap. The header is a
     * skipped byte, the value size in bytes, two skipped shorts, then width and height. After that
     * come width*height values, row by row.
     */
    public static void loadMapData(int fileNumber, int mapId) {
        ItemTable.mapId = mapId;
        if (ItemTable.mapId != -1) {
            tileSheet = getImage(38);
            if (visitedTiles == null) {
                // This has room for 12 maps, so mapId must be 0..11.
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
                    // An existing visited grid, for example one from loadGame, is kept so
                    // exploration survives reloading the map.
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
     * Marks the tile as visited and sets the 3x3 view origin so the window stays inside the map.
     * With mapWidth 10 and x 9, viewX becomes 7. y and x must lie inside the map or the visited
     * write throws.
     */
    public static void moveCursor(int mapId, int y, int x) {
        cursorX = x;
        cursorY = y;
        ItemTable.mapId = mapId;
        visitedTiles[mapId][y][x] = true;
        viewX = x;
        viewY = y;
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
     * Resets the cursor and view, and sets mapId to -1 so drawMapTiles draws nothing until a map
     * is set again.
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
                    // For example, 0x3005 gives tile index 4 with transform 3. A stored 0 gives
                    // index -1, which is never drawn.
                    int tileId = (tile & 4095) - 1;
                    int flip = (tile & '\uf000') >> 12;
                    // Each cell is 16 px, offset from the view origin. With x = viewX + 1, destX
                    // is 184 + 16 - 2 = 198.
                    int destX = 184 + (x << 4) - (viewX << 4) - 2;
                    int destY = 4 + (y << 4) - (viewY << 4) - 2;
                    int tilePosition = tileId << 4;

                    // Tiles not yet visited stay blank. The cursor overlay is only drawn over a
                    // visited tile.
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
     * Reads the chapter's entry from /pN.bin. It holds a layer count, then for each layer a flag,
     * cols, rows, tile width and tile height, followed by rows*cols values.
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
                            layerTiles[layer][row][col] = (short) input.readByte();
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
     * cheatMode.
     */
    private static void setupLayout() {
        cheatMode = layerFlag[layerCount - 1] == 1;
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
        layer2PixelW = layer2Rows * layer2TileW;
        // This sizes the buffer to the screen rounded to whole cells plus one spare cell. With 16
        // px cells, width is 240/16*16+16 = 256. With 24 px cells, height is (320+8)/24*24+24 =
        // 336.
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
        // cellWidth and cellHeight when cells are 16x16, or 16x8 in cheatMode.
        if (cheatMode) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }

        // This makes the next drawWorld repaint the whole visible range into the buffer instead of
        // only the edges.
        initialized3 = true;
    }

    /**
     * Consecutive entries with the same file index share one Image. tilesPerRow[i] is the image
     * width in tiles, e.g. 128 / 16 = 8.
     */
    public static void loadLayerImages() {
        if (layerImages == null) {
            layerImages = new Image[ImageNames.tileSizes[chapterId].length];
            tilesPerRow = new byte[layerImages.length];

            for (int i = 0; i < layerImages.length; i++) {
                try {
                    int fileIndex = ImageNames.tileSizes[chapterId][i];
                    if (i <= 0 || ImageNames.tileSizes[chapterId][i - 1] != fileIndex) {
                        layerImages[i] = Image.createImage("/" + ImageNames.tileFiles[fileIndex]);
                    } else {
                        layerImages[i] = layerImages[i - 1];
                    }
                } catch (IOException e) {
                    Log.logError(e, "!!! /" + ImageNames.tileFiles[ImageNames.tileSizes[chapterId][i]]);
                }

                tilesPerRow[i] = (byte) (layerImages[i].getWidth() / tileWidth[i]);
            }
        }

    }

    /**
     * Only the images are dropped. loadLayerImages rebuilds them because it checks for null.
     */
    public static void releaseLayerImages() {
        layerImages = null;
        System.gc();
    }

    private static void releaseAll() {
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

    private void drawWorld(ImageRenderer painter, Graphics g) {
        if (layerImages != null) {
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int screenX = camera.getX();
            int startX = camera.getY();
            int lastCellY = camera.itemWidth;
            int lastCellX = camera.itemHeight;
            // startY and endY are column indices taken from the camera X. startX2 and endX2 are
            // row indices taken from the camera Y. All four bounds are inclusive and are clamped
            // to the size of layer 0.
            int startY = screenX >> tileShiftX;
            int endY = screenX + lastCellY >> tileShiftX;
            int startX2 = startX / cellHeight;
            int endX2 = startX + lastCellX >> tileShiftY;
            if (startX2 < 0) {
                startX2 = 0;
            }

            if (endX2 >= layer0Rows) {
                endX2 = layer0Rows - 1;
            }

            if (startY < 0) {
                startY = 0;
            }

            if (endY >= layer0Cols) {
                endY = layer0Cols - 1;
            }

            // When paused, the bounds are computed but nothing is drawn, and the buffer
            // bookkeeping is left untouched.
            if (paused) {
                return;
            }

            if (useBuffer) {
                bufferPainter = getRenderer(bufferGraphics);
                if (initialized3) {
                    drawLeft = startY;
                    drawRight = endY;
                    drawTop = startX2;
                    drawBottom = endX2;
                    drawLayers(bufferPainter, bufferGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
                    initialized3 = false;
                } else {
                    // only redraw the columns and rows that scrolled into view
                    if (startY != drawLeft || endY != drawRight) {
                        if (endY > drawRight) {
                            drawLayers(bufferPainter, bufferGraphics, drawRight + 1, startX2, endY, endX2, true, 0, 0);
                        } else {
                            drawLayers(bufferPainter, bufferGraphics, startY, startX2, drawLeft - 1, endX2, true, 0, 0);
                        }

                        drawLeft = startY;
                        drawRight = endY;
                    }

                    if (startX2 != drawTop || endX2 != drawBottom) {
                        if (endX2 > drawBottom) {
                            drawLayers(bufferPainter, bufferGraphics, startY, drawBottom + 1, endY, endX2, true, 0, 0);
                        } else {
                            drawLayers(bufferPainter, bufferGraphics, startY, startX2, endY, drawTop - 1, true, 0, 0);
                        }

                        drawTop = startX2;
                        drawBottom = endX2;
                    }
                }

                // the buffer wraps around, so the visible area may be split into up to four pieces
                int bufStartX = screenX % bufferWidth;
                int bufStartY = startX % bufferHeight;
                int bufX = (screenX + lastCellY) % bufferWidth;
                int bufY = (startX + lastCellX) % bufferHeight;
                if (bufX > bufStartX) {
                    if (bufY > bufStartY) {
                        painter.drawRegion(bufferImage, bufStartX, bufStartY, lastCellY, lastCellX, 0, 0, 0, 0);
                    } else {
                        painter.drawRegion(bufferImage, bufStartX, bufStartY, lastCellY, lastCellX - bufY, 0, 0, 0, 0);
                        painter.drawRegion(bufferImage, bufStartX, 0, lastCellY, bufY, 0, 0, 0 + lastCellX - bufY, 0);
                    }
                } else if (bufY > bufStartY) {
                    painter.drawRegion(bufferImage, bufStartX, bufStartY, lastCellY - bufX, lastCellX, 0, 0, 0, 0);
                    painter.drawRegion(bufferImage, 0, bufStartY, bufX, lastCellX, 0, 0 + lastCellY - bufX, 0, 0);
                } else {
                    painter.drawRegion(bufferImage, bufStartX, bufStartY, lastCellY - bufX, lastCellX - bufY, 0, 0, 0, 0);
                    painter.drawRegion(bufferImage, bufStartX, 0, lastCellY - bufX, bufY, 0, 0, 0 + lastCellX - bufY, 0);
                    painter.drawRegion(bufferImage, 0, bufStartY, bufX, lastCellX - bufY, 0, 0 + lastCellY - bufX, 0, 0);
                    painter.drawRegion(bufferImage, 0, 0, bufX, bufY, 0, 0 + lastCellY - bufX, 0 + lastCellX - bufY, 0);
                }
            } else {
                // Without the buffer, every visible cell is drawn straight to the screen, offset
                // by the camera position.
                drawLayers(painter, g, startY, startX2, endY, endX2, false, screenX, startX);
            }

            g.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Draws only layers 0 and 1 over an inclusive cell range. The source position is (id %
     * tilesPerRow, id / tilesPerRow) in cells: id 21 with 8 per row gives cell (5, 2), which is
     * (80, 32) with 16 px cells.
     */
    private static void drawLayers(ImageRenderer painter, Graphics g, int left, int top, int right, int bottom, boolean useBuffer, int startX, int startY) {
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
                    // Wrapping by bufferTilesX puts column 17 of a 16-wide buffer at buffer x 16.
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
                    destX = col * cellWidth - startX;
                    destY = row * cellHeight - startY;
                    tileX = tileId % tilesPerRow[0] << tileShiftX;
                    tileY = tileId / tilesPerRow[0] << tileShiftY;
                    if (tileId >= 0) {
                        painter.drawRegion(layerImages[0], tileX, tileY, cellWidth, cellHeight, flip, destX, destY, 0);
                    }

                    tile = layerTiles[1][row][col];
                    tileId = (tile & 4095) - 1;
                    flip = (tile & '\uf000') >> 12;
                    destX = (col << tileShiftX) - startX;
                    destY = (row << tileShiftY) - startY;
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
     * saveState 1 asks whether to save, and 0 starts saving at once.
     */
    public final void setPaused(boolean paused) {
        setState(33, 4, null);
        if (paused) {
            saveState = 1;
        } else {
            saveState = 0;
        }

    }

    private void returnToMenu() {
        setState(prevState, 2, null);
    }

    private static void resetSaveState() {
        idleCount = 0;
        saveState = 0;
        finished = false;
    }

    /**
     * In state 1, key 48 starts the save and key 64 leaves without saving. In state 2, either key
     * leaves early.
     */
    private void handleSaveInput() {
        if (saveState == 1) {
            if (isPressed(48)) {
                saveState = 0;
            } else if (isPressed(64)) {
                returnToMenu();
                finished = true;
            }
        } else if (saveState == 2) {
            if (isPressed(48)) {
                returnToMenu();
                finished = true;
            } else if (isPressed(64)) {
                returnToMenu();
                finished = true;
            }
        }

    }

    /**
     * The save runs on the 5th tick so the "saving" label is shown first. The count then carries
     * on from 5, so the menu returns at 21, 16 ticks after the save. Only resetSaveState zeroes
     * idleCount.
     */
    private void updateSaveTimer() {
        if (saveState == 0) {
            ++idleCount;
            if (idleCount == 5) {
                saveGame();
                saveState = 2;
            }
        } else if (saveState == 2) {
            ++idleCount;
            if (idleCount > 20) {
                returnToMenu();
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
     * the busy flag, items as (id, count byte), bag ids, goods as (typeId, grade byte), 8 pool
     * slots, flags, then visitedTiles as nested byte lengths.
     */
    private static void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("XYtwo", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(chapterId);
            output.writeInt(Actor.player.hp);
            output.writeInt(Actor.player.mp);
            output.writeInt(Actor.player.gold);
            output.writeInt(Actor.player.exp);
            output.writeInt(Actor.player.level);
            output.writeInt(Actor.player.steps);
            output.writeInt(Actor.player.kills);
            output.writeInt(Actor.player.deaths);
            output.writeShort(Actor.player.bonusAtk);
            output.writeShort(Actor.player.bonusDef);
            output.writeShort(Actor.player.bonusSpd);
            output.writeShort(Actor.player.bonusLuck);
            output.writeInt(Actor.player.bonusGold);
            output.writeBoolean(busy);
            output.writeShort(itemList.size);

            ItemInfo data;
            int i;
            for (i = 0; i < itemList.size; i++) {
                data = itemList.items[i];
                // The count goes out as one byte, and loadGame re-adds the id that many times.
                output.writeShort(data.itemId);
                output.writeByte(data.count);
            }

            output.writeShort(bag.size);

            for (i = 0; i < bag.size; i++) {
                output.writeShort(bag.items[i].itemId);
            }

            output.writeShort(goodsTable.size);

            for (i = 0; i < goodsTable.size; i++) {
                UnitData data2 = (UnitData) goodsTable.get(i);
                output.writeShort(data2.typeId);
                // loadGame rebuilds the grade by calling upgrade grade - 1 times on a fresh unit.
                output.writeByte(data2.grade);
            }

            // 8 slots: type byte (-1 empty, 0 item, 1 unit) followed by its id
            for (i = 0; i < 8; i++) {
                Object data3;
                if ((data3 = objectPool.get(i)) == null) {
                    output.writeByte(-1);
                    output.writeShort(-1);
                } else if (data3 instanceof ItemInfo) {
                    output.writeByte(0);
                    output.writeShort(((ItemInfo) data3).itemId);
                } else {
                    output.writeByte(1);
                    output.writeShort(((UnitData) data3).typeId);
                }
            }

            output.writeShort(flags.length);

            for (i = 0; i < flags.length; i++) {
                output.writeShort(flags[i]);
            }

            int v;
            int u;
            // Each length is written as one byte. loadGame reads it signed and skips values ≤ 0,
            // so only lengths 1 to 127 come back, and a null level is written as length 0.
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
            // Record 1 is overwritten once it exists. On the first save the record is added, and
            // in a new store that record gets id 1.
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
     * Reads the layout written by saveGame. Player values go into the static player* and bonus*
     * fields here. Any exception is logged, which can leave the state half restored.
     */
    private static void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("XYtwo", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream output = new DataInputStream(byteStream);
            chapterId = output.readInt();
            playerHp = output.readInt();
            playerMp = output.readInt();
            playerGold = output.readInt();
            playerExp = output.readInt();
            playerLevel = output.readInt();
            playerSteps = output.readInt();
            playerKills = output.readInt();
            playerDeaths = output.readInt();
            bonusAtk = output.readShort();
            bonusDef = output.readShort();
            bonusSpd = output.readShort();
            bonusLuck = output.readShort();
            bonusGold = output.readInt();
            busy = output.readBoolean();
            itemList.clear();
            itemList = new ObjectList();
            short count = output.readShort();

            int i;
            int j;
            short itemId;
            for (i = 0; i < count; i++) {
                itemId = output.readShort();
                byte amount = output.readByte();

                for (j = 0; j < amount; j++) {
                    itemList.addById(itemId);
                }
            }

            bag.clear();
            bag = new ObjectList(5);
            count = output.readShort();

            for (i = 0; i < count; ++i) {
                // -1 marks an empty bag slot, which becomes a blank ItemInfo.
                if ((itemId = output.readShort()) != -1) {
                    // The bag slot holds the very ItemInfo found in itemList and marks it
                    // equipped, so itemList has to be rebuilt before the bag.
                    ItemInfo itemInfo = itemList.findById(itemId);
                    itemInfo.equipped = true;
                    bag.set(itemInfo, i);
                } else {
                    bag.set(new ItemInfo(), i);
                }
            }

            goodsTable.clear();
            count = output.readShort();

            for (i = 0; i < count; ++i) {
                UnitData unitData = new UnitData(output.readShort());
                byte grade = output.readByte();

                for (j = 1; j < grade; ++j) {
                    unitData.upgrade();
                }

                goodsTable.add(unitData);
            }

            objectPool.clear();
            objectPool.setSize(8);

            // Pool slots are resolved by id against the already rebuilt itemList and goodsTable,
            // taking the first match. An id with no match leaves the slot as setSize left it.
            label108:
            for (i = 0; i < 8; ++i) {
                byte objType = output.readByte();
                itemId = output.readShort();
                if (objType == 0) {
                    for (j = 0; j < itemList.size; ++j) {
                        ItemInfo itemInfo = itemList.items[j];
                        if (itemId == itemInfo.itemId) {
                            objectPool.set(itemInfo, i);
                            break;
                        }
                    }
                } else if (objType == 1) {
                    for (j = 0; j < goodsTable.size; ++j) {
                        UnitData unitData = (UnitData) goodsTable.get(j);
                        if (itemId == unitData.typeId) {
                            objectPool.set(unitData, i);
                            continue label108;
                        }
                    }
                } else {
                    objectPool.set((Object) null, i);
                }
            }

            count = output.readShort();

            // flags must already be at least as long as the saved count.
            for (i = 0; i < count; ++i) {
                flags[i] = output.readShort();
            }

            byte arraySize;
            // visitedTiles is only replaced when the save holds at least one level.
            if ((arraySize = output.readByte()) > 0) {
                visitedTiles = new boolean[arraySize][][];

                for (i = 0; i < arraySize; ++i) {
                    byte rowCount;
                    if ((rowCount = output.readByte()) > 0) {
                        visitedTiles[i] = new boolean[rowCount][];

                        for (j = 0; j < rowCount; ++j) {
                            byte columnSize;
                            if ((columnSize = output.readByte()) > 0) {
                                visitedTiles[i][j] = new boolean[columnSize];

                                for (int k = 0; k < columnSize; ++k) {
                                    visitedTiles[i][j][k] = output.readBoolean();
                                }
                            }
                        }
                    }
                }
            }

            recordStore.closeRecordStore();
            closeResource(output);
        } catch (Exception e) {
            Log.logError(e, "!!!lod");
        }

    }


    public static int task;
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

    public static ObjectList bag;

    public static ObjectList2 objectPool;

    public static ItemInfo[] itemTemplates;

    public static ObjectList2 goodsTable;

    public static short[] flags;

    public static ObjectList itemList;

    public static int chapterId;

    public static int playerHp;

    public static int playerMp;

    public static int playerGold;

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

    public static int saveState;

    public static int cameraX;

    public static int cameraY;

    public static short[][][] layerTiles;

    public static Image[] layerImages;

    public static byte[] tilesPerRow;

    public static boolean initialized3;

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

    public static int drawLeft;

    public static int drawRight;

    public static int drawTop;

    public static int drawBottom;

    public static int layer2Rows;

    public static int layer2Cols;

    public static int layer2TileW;

    public static int layer2TileH;

    public static int layer2PixelW;

    public static int idleCount;

    public static boolean finished;

    public static int entityCount;
    public static long timeStamp;
    public static ObjectList2 pendingEvents;
    public static int battleCount;
    public static byte[] sceneData;
    public static byte[] collisionData;
    public static short[] levelNumbers;
    public static MotionTracker camera;
    public static Actor levelData;
}
