import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static Image backImage2;
   public static Sprite activeSprite;
   public static int itemCount;
   public static int frameCounter;
   public static int gameState;
   public static int levelNumber;
   public static int mapOffsetX;
   public static int frameCount2;
   public static int ammo;
   public static int coins;
   public static int cameraX;
   public static int cameraY;
   public static short[][] entityData2;
   public static boolean enemyTable;
   public static byte currentMode;
   private static Sprite altSprite;
   public static Sprite cursorSprite;
   private static int exitLeft;
   private static int exitTop;
   private static int exitBase;
   private static int menuFlagMax;
   public static int fadeStep;
   public static int activeCount;
   private static Sprite currentSong;
   private static Sprite fontSprite;
   private static int[] colorTable;
   private static Sprite[] parallaxLayers;
   private static int[] parallaxColors;
   public static int entityCount;
   public static int tileWidth;
   public static int tileHeight;
   public static int mapCols;
   public static int mapRows;
   public static int delayCounter;
   public static int waitCounter;
   private static byte[] tileMap;
   public static int[][] entityData;
   public static int[] itemTable;
   public static int[] positionY;
   public static short[] shortBuffer;
   public static Sprite[] spriteList;
   private static final int[] frameIndexByType;
   public static boolean gameOver;
   public static int lastAnim;
   private static int fxX;
   private static int fxY;
   private static int fxW;
   private static int fxH;
   static int fontWidth;
   static String[] lookupKeys;
   static long elapsedTime;
   private static long keyGuardBattle = 1324138052L;
   static long integrityTokenC = -1056868481L;
   private static int integrityTokenD = 1942932262;
   private static int integrityTokenE = 518259976;
   private static long keyEval = 551661998L;
   static long keyGuardAttack = -282332950L;
   private static long keyGuardSelect = 19547L;
   private static int integrityTokenG = -1042405006;
   private static long integrityTokenH = 466702471L;

    public static void loadLevel(DataInputStream input, int level, boolean mapLoadOnly, int direction) {
        // Any failure, such as reading past the end of the data or an index outside the tables, is
        // rethrown with the statics partly updated.
        try {
            // Nothing is loaded unless the key check matches.
            if (keyEval != hashKey(lookupKeys[13]) - elapsedTime) {
                return;
            }
            int itemIndex = 0;
            fontSprite = null;
            currentSong = null;
            altSprite = null;
            cursorSprite = null;
            gameOver = false;

            // skip over the header
            input.read();
            // The header is one byte followed by a table of 4-byte offsets, one per level;
            // skipping level * 4 bytes lands on this level's entry, so level 3 skips 12 bytes.
            input.skip(level << 2);

            // skip to the level we're requested
            input.skip(input.readInt());

            mapCols = input.read();
            mapRows = input.read();

            // padding added around maps smaller than the screen
            int padLeft = 0;
            int padTop = 0;
            int padBottom = 0;

            // Padding applies only for directions 1 and 2 and grows a map to one tile more than
            // fits the screen: a 176-pixel-wide screen gives minCols 9. Both directions pad on the
            // left; direction 1 pads below the map, direction 2 above it.
            if (direction == 1 || direction == 2) {
                int minCols = DCTuxedo.screenWidth / 20 + 1;
                int minRows = DCTuxedo.screenHeight / 16 + 1;
                if (minCols > mapCols) {
                    if (direction == 1) {
                        padLeft = minCols - mapCols;
                    } else if (direction == 2) {
                        padLeft = minCols - mapCols;
                    }

                    mapCols = minCols;
                }

                if (minRows > mapRows) {
                    if (direction == 1) {
                        padBottom = minRows - mapRows;
                    } else if (direction == 2) {
                        padTop = minRows - mapRows;
                    }

                    mapRows = minRows;
                }
            }

            int tileAmount = mapCols * mapRows;
            tileMap = null;
            tileMap = new byte[tileAmount];
            int col = 0;
            int row = 0;

            for (int tileIndex = 0; tileIndex < tileAmount; tileIndex++) {
                // Only cells inside the loaded area consume a byte from the stream, in row-major
                // order. Every other cell gets the value 127, so 127 must never be stored as a
                // real tile or the fill pass below would replace it.
                if (col >= padLeft && col < mapCols && row >= padTop && row < mapRows - padBottom) {
                    byte tile = input.readByte();
                    // Level 44 keeps every tile as stored: no exit gating, no tooth count and no
                    // death flag.
                    if (level != 44) {
                        // Below level 44 the exit stays closed until progress bit 64 is set.
                        if (tile == Game.TILE_EXIT_ON && level < 44
                                && !Progress.canProgress(DCTuxedo.featureMask, 64)) {
                            tile = Game.TILE_EXIT_OFF;
                        }

                        if (tile == Game.TILE_TOOTH || tile == Game.TILE_SPECIAL_TOOTH) {
                            countStat(14, 0);
                        }

                        if (tile == Game.TILE_BLOCK_DEATH) {
                            gameOver = true;
                        }
                    }

                    tileMap[tileIndex] = tile;
                } else {
                    // placeholder for padding tiles, filled in below
                    tileMap[tileIndex] = 127;
                }

                col++;
                if (col >= mapCols) {
                    col = 0;
                    row++;
                }
            }

            boolean topBorder = direction == 2;

            // The padding is filled only when this key check matches; otherwise the 127 markers
            // stay in the map.
            if (integrityTokenE == hashKey(lookupKeys[10]) - elapsedTime
                    && (padLeft != 0 || padTop != 0 || padBottom != 0)) {
                int fillCol = 0;
                int fillRow = 0;
                int bottomStart = mapRows - padBottom;
                int rightEdge = mapCols;
                int total = mapCols * mapRows;

                // Cells are visited row by row from the top, so bottom padding, which copies from
                // one row up, always refers to a row already visited.
                for (int tileIndex = 0; tileIndex < total; tileIndex++) {
                    if (tileMap[tileIndex] == 127) {
                        // Corner cells, outside both the loaded rows and the loaded columns, get a
                        // border tile. With direction 2 the corners above the map get the top
                        // border.
                        if (fillCol < padLeft && fillRow < padTop || fillCol < padLeft && fillRow >= bottomStart
                                || fillCol >= rightEdge && fillRow < padTop
                                || fillCol >= rightEdge && fillRow >= bottomStart) {
                            if (topBorder) {
                                if (fillRow < padTop) {
                                    tileMap[tileIndex] = Game.TILE_BORDER_TOP;
                                } else {
                                    tileMap[tileIndex] = Game.TILE_BORDER_BOTTOM;
                                }
                            } else {
                                tileMap[tileIndex] = Game.TILE_BORDER_BOTTOM;
                            }
                        } else if (fillRow < padTop) {
                            // fill top row
                            fillTileRow(tileIndex, mapCols);
                        } else if (fillRow >= bottomStart) {
                            // fill bottom row
                            fillTileRow(tileIndex, -mapCols);
                        } else if (fillCol < padLeft) {
                            // fill left column
                            fillTileRow(tileIndex, 1);
                        } else if (fillCol >= rightEdge) {
                            // fill right column
                            fillTileRow(tileIndex, -1);
                        }
                    }

                    fillCol++;
                    if (fillCol >= mapCols) {
                        fillCol = 0;
                        fillRow++;
                    }
                }
            }

            // Each record starts with a type byte, and its payload size is fixed by the type. An
            // unknown type reads no payload, so the records after it stay aligned only if it
            // carries none.
            short mapObjectAmount = input.readShort();
            spriteList = null;
            spriteList = new Sprite[40];

            // These tables are created once, on the first load, and reused after that. Entity
            // slots are replaced only by type 18 records, so entries from an earlier level stay
            // unless they are overwritten. itemTable holds 20 items of three ints, and positionY
            // has room for every entity plus those 20 items.
            if (entityData == null) {
                entityData = new int[entityCount][];
                itemTable = new int[60];
                positionY = null;
                positionY = new int[entityCount + 20];
            }

            // The type 0 record must come before any record that places objects, because tileWidth
            // and tileHeight are set there. Records before it would use the previous level's
            // sizes.
            for (int mapObjectIncrementor = 0; mapObjectIncrementor < mapObjectAmount; mapObjectIncrementor++) {
                switch (input.read()) {
                    case 0: {
                        int mapObjDifficulty = input.read();
                        int mapObjEntryMode = input.read();
                        // Only bit 1 of this byte is kept.
                        int byteFoo = input.read() >> 1 & 1;
                        int mapObjMode = input.read();
                        short musicId = input.readShort();
                        DCTuxedo.debugMode = byteFoo == 1;
                        DCTuxedo.muted = mapObjMode == 2;
                        DCTuxedo.paused2 = mapObjMode == 3;
                        DCTuxedo.facingLeft = mapObjMode == 4;
                        lastAnim = musicId;
                        short mapObjDescRows = input.readShort();
                        input.read();

                        // With zero rows, the buffer from the previous load is kept.
                        if (mapObjDescRows > 0) {
                            shortBuffer = null;
                            shortBuffer = new short[mapObjDescRows];
                        }

                        for (int descIndex = 0; descIndex < mapObjDescRows; descIndex++) {
                            shortBuffer[descIndex] = input.readShort();
                        }

                        // A map-only load stops here, after the header record, so sprites,
                        // entities and tile sizes are left as they were.
                        if (mapLoadOnly) {
                            return;
                        }

                        if (DCTuxedo.muted) {
                            tileWidth = 40;
                            tileHeight = 5;
                            // These sizes are in pixels. Muted mode uses 40-by-5 tiles and trims
                            // 10 and 8 pixels, so 30 columns give 1190.
                            delayCounter = tileWidth * mapCols - 10;
                            waitCounter = tileHeight * mapRows - 8;
                        } else if (DCTuxedo.facingLeft) {
                            tileWidth = 40;
                            tileHeight = 40;
                            delayCounter = tileWidth * mapCols;
                            waitCounter = tileHeight * mapRows;
                        } else {
                            tileWidth = 20;
                            tileHeight = 16;
                            // Only this mode sets these two values, 240 << 9 = 122880 and 192 << 9
                            // = 98304; the other modes keep earlier values.
                            mapOffsetX = tileWidth * 12 << 9;
                            frameCount2 = tileHeight * 12 << 9;
                            delayCounter = tileWidth * mapCols;
                            waitCounter = tileHeight * mapRows;
                        }

                        // The start position is in 16.16 fixed point. Multiplication binds before
                        // the shift, so column 3 with 20-pixel tiles gives 60 << 16 = 3932160.
                        ammo = mapObjDifficulty * tileWidth << 16;
                        coins = (mapObjEntryMode + padTop) * tileHeight << 16;
                        break;
                    }

                    case 7: {
                        int spriteCol = input.read() + padLeft;
                        int spriteRow = input.read() + padTop;
                        int offsetX = input.read();
                        int offsetY = input.read();
                        int slot;
                        if ((slot = allocSprite(spriteCol, spriteRow, 3)) != -1) {
                            // Offsets are whole pixels, shifted into the 16.16 position set by
                            // allocSprite.
                            spriteList[slot].posX += offsetX << 16;
                            spriteList[slot].posY += offsetY << 16;
                        }

                        break;
                    }

                    case 8: {
                        int variant = input.read();
                        // Variants map to sprite types 4 and up; only types 4 to 9 get a random
                        // timer.
                        allocSprite(input.read() + padLeft, input.read() + padTop, 4 + variant);
                        break;
                    }

                    case 10:
                        // Centres the view on the given tile, then clamps it to the map. The upper
                        // clamp runs last, so on a map narrower than the screen the view ends
                        // negative.
                        Progress.viewX = (input.read() + padLeft) * tileWidth - (DCTuxedo.screenWidth >> 1);
                        Progress.viewY = (input.read() + padTop) * tileHeight - (DCTuxedo.screenHeight >> 1);

                        if (Progress.viewX < 0) {
                            Progress.viewX = 0;
                        }

                        if (Progress.viewY < 0) {
                            Progress.viewY = 0;
                        }

                        if (Progress.viewX > delayCounter - DCTuxedo.screenWidth) {
                            Progress.viewX = delayCounter - DCTuxedo.screenWidth;
                        }

                        if (Progress.viewY > waitCounter - DCTuxedo.screenHeight) {
                            Progress.viewY = waitCounter - DCTuxedo.screenHeight;
                        }
                        break;

                    case 11: {
                        int spriteCol = input.read() + padLeft;
                        int spriteRow = input.read() + padTop;
                        int targetCol = input.read() + padLeft;
                        int targetRow = input.read() + padTop;
                        int fractionX = input.read();
                        int fractionY = input.read();
                        int slot;
                        if ((slot = allocSprite(spriteCol, spriteRow, 15)) != -1) {
                            // The tile number goes in the high 16 bits and a one-byte fraction in
                            // the low bits.
                            spriteList[slot].targetX = targetCol << 16 | fractionX;
                            spriteList[slot].targetY = targetRow << 16 | fractionY;
                        }
                        break;
                    }

                    case 12: {
                        int variant;
                        // Only variants 0 and 1 have their own frames; every other value uses the
                        // third set.
                        menuFlagMax = (variant = input.read()) + 1;
                        int songFrame;
                        int fontFrame;
                        if (variant == 0) {
                            songFrame = 4;
                            fontFrame = 3;
                        } else if (variant == 1) {
                            songFrame = 7;
                            fontFrame = 6;
                        } else {
                            songFrame = 10;
                            fontFrame = 9;
                        }

                        countStat(10, 0);
                        currentSong = new Sprite(entityData2[songFrame], true);
                        fontSprite = new Sprite(entityData2[fontFrame], true);
                        fontSprite.posX = 0;
                        fontSprite.posY = 0;

                        // Six pixel points stored as x,y pairs.
                        colorTable = new int[12];

                        currentSong.posX = (input.read() + padLeft) * tileWidth;
                        currentSong.posY = (input.read() + padTop) * tileHeight;
                        colorTable[0] = (input.read() + padLeft) * tileWidth;
                        colorTable[1] = (input.read() + padTop) * tileHeight;
                        colorTable[2] = (input.read() + padLeft) * tileWidth;
                        colorTable[3] = (input.read() + padTop) * tileHeight;
                        colorTable[4] = (input.read() + padLeft) * tileWidth;
                        colorTable[5] = (input.read() + padTop) * tileHeight;
                        colorTable[6] = (input.read() + padLeft) * tileWidth;
                        colorTable[7] = (input.read() + padTop) * tileHeight;
                        colorTable[8] = (input.read() + padLeft) * tileWidth;
                        colorTable[9] = (input.read() + padTop) * tileHeight;
                        colorTable[10] = (input.read() + padLeft) * tileWidth;
                        colorTable[11] = (input.read() + padTop) * tileHeight;
                        activeCount = 1;
                        fadeStep = 1;
                        // A point counts only if both coordinates are nonzero, so a point on
                        // column 0 or row 0 without padding is treated as absent. activeCount and
                        // fadeStep both end at 1 plus the number of points, at most 7.
                        for (int pair = 0; pair < 6; pair++) {
                            int pairIndex = pair << 1;
                            if (colorTable[pairIndex] != 0 && colorTable[pairIndex + 1] != 0) {
                                activeCount++;
                                fadeStep++;
                            }
                        }

                        int exitCol = input.read() + padLeft;
                        int exitRow = input.read() + padTop;
                        int depth = Math.abs(input.read());

                        cursorSprite = new Sprite(entityData2[32], true);
                        altSprite = new Sprite(entityData2[129], false);
                        currentMode = 0;
                        cursorSprite.posX = exitCol * tileWidth;
                        cursorSprite.posY = exitRow * tileHeight;

                        short[] frameData = cursorSprite.getFrameData();
                        int frameOffset = cursorSprite.getFrameOffset();

                        // Frame data entries 2 and 3 offset the exit from its tile corner.
                        exitLeft = cursorSprite.posX + frameData[frameOffset + 2];
                        exitTop = cursorSprite.posY + frameData[frameOffset + 3];
                        cursorSprite.targetX = exitLeft;
                        cursorSprite.targetY = exitTop + (tileHeight << 1);
                        exitBase = exitTop;

                        // Depth 1 snaps exitBase up to the top of its tile row, and each further
                        // level raises it one more row. With exitTop 53, 16-pixel tiles and depth
                        // 3: 53 - 5 - 32 = 16.
                        if (depth > 0) {
                            exitBase -= exitTop % tileHeight;
                        }

                        if (depth > 1) {
                            exitBase -= tileHeight * (depth - 1);
                        }
                        break;
                    }

                    case 13: {
                        int baseX = (input.read() + padLeft) * tileWidth;
                        int baseY = (input.read() + padTop) * tileHeight;
                        Game.machineType = input.readShort();
                        Game.machineState = input.read();
                        Game.machineWidth = input.readShort();
                        Game.machineHeight = input.readShort();
                        // These are pixel offsets inside the tile, which are then stored in 16.16.
                        int machinePosX = baseX + input.read();
                        int machinePosY = baseY + input.read();
                        Game.machineX = machinePosX << 16;
                        Game.machineY = machinePosY << 16;
                        Game.machineDelay = input.readShort();
                        break;
                    }

                    case 14: {
                        int conveyorCol = input.read() + padLeft;
                        int conveyorRow = input.read() + padTop;
                        short speed = input.readShort();
                        short length = input.readShort();
                        short phase = input.readShort();
                        Game.conveyorX = conveyorCol * tileWidth;
                        // The conveyor sits on the bottom edge of its tile row.
                        Game.conveyorY = (conveyorRow + 1) * tileHeight;
                        Game.conveyorSpeed = speed;
                        Game.conveyorLength = length;
                        Game.conveyorPhase = phase;
                        break;
                    }

                    case 15: {
                        int flagCol = input.read() + padLeft;
                        int flagRow = input.read() + padTop;
                        int offsetX = input.read();
                        input.read();
                        Game.flagX = flagCol * tileWidth + offsetX;
                        // Vertical centre of the tile.
                        Game.flagY = flagRow * tileHeight + (tileHeight >> 1);
                        break;
                    }

                    case 16: {
                        int areaCol = input.read() + padLeft;
                        int areaRow = input.read() + padTop;
                        int areaCols = input.read();
                        int areaRows = input.read();
                        fxX = areaCol * tileWidth;
                        fxY = areaRow * tileHeight;
                        fxW = areaCols * tileWidth;
                        fxH = areaRows * tileHeight;
                        break;
                    }

                    case 17: {
                        input.read();
                        break;
                    }

                    case 18: {
                        // Entity records are 11 bytes, and the seventh is ignored. Entity and item
                        // positions do not add the padding offsets. entityIndex must stay below
                        // entityCount.
                        int entityIndex = input.read();
                        int entityCol = input.read();
                        int entityRow = input.read();
                        int entityKind = input.read();
                        int entityGroup = input.read();
                        int entityValue = input.read();
                        input.read();
                        int link1 = input.read();
                        int link2 = input.read();
                        int link3 = input.read();
                        int link4 = input.read();
                        entityData[entityIndex] = new int[10];
                        entityData[entityIndex][0] = entityCol * tileWidth;
                        entityData[entityIndex][1] = entityRow * tileHeight;
                        entityData[entityIndex][2] = entityValue;
                        entityData[entityIndex][3] = entityIndex;
                        entityData[entityIndex][4] = entityKind;
                        entityData[entityIndex][5] = entityGroup;
                        entityData[entityIndex][6] = link1;
                        entityData[entityIndex][7] = link2;
                        entityData[entityIndex][8] = link3;
                        entityData[entityIndex][9] = link4;
                        // odd rows are shifted by half a tile
                        if (entityRow % 2 == 1) {
                            entityData[entityIndex][0] += 20;
                        }

                        // fontWidth keeps the highest entity index seen and is not reset by a
                        // load.
                        if (fontWidth < entityIndex) {
                            fontWidth = entityIndex;
                        }
                        break;
                    }

                    case 19:
                        // Each item takes three ints: type + 1, x and y. The +1 keeps 0 free to
                        // mean an empty slot, which tileCost relies on. At most 20 items fit.
                        itemTable[itemIndex * 3 + 1] = input.read() * tileWidth;
                        itemTable[itemIndex * 3 + 2] = input.read() * tileHeight;
                        itemTable[itemIndex * 3] = input.read() + 1;
                        itemIndex++;
                        break;

                    default:
                        break;
                }
            }

            if (DCTuxedo.muted) {
                if (DCTuxedo.flags.length > 39) {
                    DCTuxedo.flags[39] = 5;
                }

                if (keyGuardBattle == hashKey(lookupKeys[3]) - elapsedTime) {
                    // Run twice so that entities switched on by the first pass can in turn switch
                    // on entities that link to them.
                    updateEntityFlags();
                    updateEntityFlags();
                    boolean found = false;
                    // difficulty2 advances when a switched-on kind 3 entity belongs to the group
                    // one below it; it goes no higher than 4.
                    for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
                        if (entityData[entityIndex] != null && entityData[entityIndex][4] == 3
                                && DCTuxedo.flags[entityIndex] >= 2
                                && entityData[entityIndex][5] == DCTuxedo.difficulty2 - 1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        switch (DCTuxedo.difficulty2) {
                            case 1:
                                DCTuxedo.difficulty2 = 2;
                                enemyTable = true;
                                break;

                            case 2:
                                DCTuxedo.difficulty2 = 3;
                                enemyTable = true;
                                break;

                            case 3:
                                DCTuxedo.difficulty2 = 4;
                                enemyTable = true;
                                break;

                            default:
                                break;
                        }
                    }
                }

                if (keyGuardSelect == hashKey(lookupKeys[17]) - elapsedTime) {
                    // Slot 0 of positionY is never written or sorted. Items are stored as 256 +
                    // index, so entity indices must stay below 256.
                    int orderCount = entityCount;
                    orderCount += 20;

                    // entities keep their index, items are stored as 256 + item index
                    for (int orderIndex = 1; orderIndex < orderCount; orderIndex++) {
                        if (orderIndex < entityCount) {
                            positionY[orderIndex] = orderIndex;
                        } else {
                            int item = orderIndex - entityCount;
                            positionY[orderIndex] = 256 + item;
                        }
                    }

                    // This is a bubble sort by y (tileCost). Empty entries cost Integer.MAX_VALUE
                    // and sink to the end. If tileCost's check fails, every cost is 0 and nothing
                    // moves.
                    boolean sorted;
                    do {
                        sorted = true;

                        for (int orderIndex = 1; orderIndex < orderCount - 1; orderIndex++) {
                            if (tileCost(positionY[orderIndex]) > tileCost(positionY[orderIndex + 1])) {
                                int swap = positionY[orderIndex];
                                positionY[orderIndex] = positionY[orderIndex + 1];
                                positionY[orderIndex + 1] = swap;
                                sorted = false;
                            }
                        }
                    } while (!sorted);
                }
            }

            input.close();
            Assets.select(Assets.current);
            DCTuxedo.bonusEnabled = currentSong != null;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * This is the sort key for positionY entries. Values below 256 are entity indices and values
     * from 256 are item slots. It returns the pixel y, or Integer.MAX_VALUE for an empty entry.
     */
    private static int tileCost(int i) {
        if (integrityTokenD != hashKey(lookupKeys[8]) - elapsedTime) {
            return 0;
        }

        if (i < 256) {
            if (entityData[i] != null) {
                return entityData[i][1];
            }
        } else {
            int j = (i - 256) * 3;

            if (itemTable[j] != 0) {
                return itemTable[j + 2];
            }
        }

        return 0x7fffffff;
    }

    /**
     * Spreads switches along links. A link value above 0 names another entity, and that entity
     * counts when its flag is 2 or more. Kind 0 entities become fully on (2); other kinds only
     * move from 0 to 1, so they do not pass the switch on.
     */
    private static void updateEntityFlags() {
        if (integrityTokenC != hashKey(lookupKeys[5]) - elapsedTime) {
            return;
        }
        for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
            if (entityData[entityIndex] != null) {
                boolean linked = false;

                for (int link = 6; link <= 9; link++) {
                    if (entityData[entityIndex][link] > 0 && DCTuxedo.flags[entityData[entityIndex][link]] >= 2) {
                        linked = true;
                    }
                }

                if (linked && entityData[entityIndex][4] == 0) {
                    DCTuxedo.flags[entityIndex] = 2;
                } else if (linked && entityData[entityIndex][4] > 0 && DCTuxedo.flags[entityIndex] == 0) {
                    DCTuxedo.flags[entityIndex] = 1;
                }
            }
        }
    }

    /**
     * Themes are 0 to 3; any other value leaves the previous layers and colours. Colours are
     * 0xRRGGBB, in the order sky top, sky bottom, ground top, ground bottom, as drawBackdrop uses
     * them.
     */
    public static void applyBackdropTheme(int np) {
        if (keyEval != hashKey(lookupKeys[13]) - elapsedTime) {
            return;
        }

        if (parallaxLayers == null) {
            parallaxLayers = new Sprite[2];
        }

        if (parallaxColors == null) {
            parallaxColors = new int[] {0, 0, 0, 0};
        }

        if (np == 0) {
            parallaxLayers[0] = new Sprite(entityData2[109], false);
            parallaxLayers[1] = new Sprite(entityData2[108], false);

            parallaxColors[0] = 16752725;
            parallaxColors[1] = 16776573;
            parallaxColors[2] = 10086143;
            parallaxColors[3] = 9272959;
        } else if (np == 1) {
            parallaxLayers[0] = new Sprite(entityData2[111], false);
            parallaxLayers[1] = new Sprite(entityData2[110], false);

            parallaxColors[0] = 9161471;
            parallaxColors[1] = 16707585;
            parallaxColors[2] = 11132138;
            parallaxColors[3] = 16580607;
        } else if (np == 2) {
            parallaxLayers[0] = new Sprite(entityData2[112], false);
            // This theme has no front layer; drawBackdrop skips the layer when it is null.
            parallaxLayers[1] = null;

            parallaxColors[0] = 5609137;
            parallaxColors[1] = 8678737;
            parallaxColors[2] = 8678737;
            parallaxColors[3] = 12870685;
        } else if (np == 3) {
            parallaxLayers[0] = new Sprite(entityData2[113], false);
            parallaxLayers[1] = new Sprite(entityData2[114], false);

            parallaxColors[0] = 4572397;
            parallaxColors[1] = 15914200;
            parallaxColors[2] = 16777215;
            parallaxColors[3] = 11983859;
        }
    }

    public static void drawMap(Graphics g) {
        if (integrityTokenG != hashKey(lookupKeys[18]) - elapsedTime) {
            return;
        }

        drawBackdrop(g, false);
        drawTiles(g, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, cameraX, cameraY);

        int viewWidth = DCTuxedo.screenWidth;
        int viewHeight = DCTuxedo.screenHeight;
        int scrollX = cameraX;
        int scrollY = cameraY;
        if (integrityTokenH == hashKey(lookupKeys[19]) - elapsedTime) {
            // This is an overlay pass for tile values up to 11, cut from backImage2 in 20-pixel
            // cells. With an 80-pixel-wide sheet, tile 6 comes from x 40, y 20.
            int firstCol = scrollX / 20;
            int firstRow = scrollY / tileHeight;
            int lastCol = firstCol + viewWidth / 20 + 2;
            int lastRow = firstRow + viewHeight / tileHeight + 2;
            int offsetX = firstCol * 20 - scrollX;
            int drawY = (lastRow - 1) * tileHeight - scrollY;
            int shiftX = -offsetX;
            int drawX = 0;
            int sheetCols = backImage2.getWidth() / 20;

            // rows are drawn bottom to top
            for (int row = lastRow - 1; row >= firstRow; row--) {
                int tileIndex = row * mapCols + firstCol;
                for (int col = firstCol; col < lastCol; col++) {
                    byte tile;
                    if (tileIndex >= 0 && tileIndex < tileMap.length && (tile = tileMap[tileIndex]) <= 11) {
                        int srcX = tile % sheetCols * 20;
                        int srcY = tile / sheetCols * 20;
                        // The clip limits drawing to one cell so the rest of the sheet stays
                        // hidden. It is reset to the full screen after the loop.
                        g.setClip(drawX - shiftX, drawY, 20, 20);
                        g.drawImage(backImage2, drawX - srcX - shiftX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    drawX += tileWidth;
                    tileIndex++;
                }
                drawY -= tileHeight;
                drawX = 0;
            }
            g.setClip(0, 0, Assets.screenImage.getWidth(), Assets.screenImage.getHeight());
        }
    }

    static void drawBackdrop(Graphics g, boolean flag) {
        if (keyGuardAttack != hashKey(lookupKeys[15]) - elapsedTime) {
            return;
        }

        // The backdrop is 220 pixels wide and at least 220 tall, with a 110-pixel sky band above
        // the horizon and a 110-pixel ground band below it.
        int backHeight = 220;
        if (220 < DCTuxedo.screenHeight) {
            backHeight = DCTuxedo.screenHeight;
        }
        int rangeX = 220 - DCTuxedo.screenWidth;
        int rangeY = backHeight - DCTuxedo.screenHeight;
        int shiftX;
        int shiftY;
        if (flag) {
            shiftX = -parallaxLayers[0].getAnchorX();
            shiftY = 0;
        } else {
            // scroll the backdrop in proportion to the camera position
            int spanX = DCTuxedo.screenWidth - delayCounter | 1;
            int spanY = DCTuxedo.screenHeight - waitCounter | 1;
            int percentX = 100 * cameraX / spanX;
            int percentY = 100 * cameraY / spanY;
            shiftX = rangeX * percentX / 100;
            shiftY = rangeY * percentY / 100;
        }

        int horizon;
        int skyTop;
        // skyTop equals shiftY. Solid colour fills any gap above the sky band and below the ground
        // band.
        if ((skyTop = (horizon = shiftY + 110) - 110) > 0) {
            g.setColor(parallaxColors[0]);
            g.fillRect(0, 0, DCTuxedo.screenWidth, skyTop);
        }

        int groundBottom;
        if ((groundBottom = horizon + 110) < DCTuxedo.screenHeight) {
            g.setColor(parallaxColors[3]);
            g.fillRect(0, groundBottom, DCTuxedo.screenWidth, DCTuxedo.screenHeight - groundBottom);
        }

        GraphicsUtil.fillGradient(g, 0, skyTop, DCTuxedo.screenWidth, 110, parallaxColors[0],
                parallaxColors[1], 5);
        GraphicsUtil.fillGradient(g, 0, horizon, DCTuxedo.screenWidth, 110, parallaxColors[2],
                parallaxColors[3], 5);

        int step = parallaxLayers[0].getWidth();
        int anchor = parallaxLayers[0].getAnchorX();
        int drawX;
        // Steps forward to the first copy that reaches the screen; a layer width of 0 would never
        // end the loop.
        for (drawX = 110 - step + shiftX; drawX + step <= 0; drawX += step) {}

        for (; drawX - anchor < DCTuxedo.screenWidth; drawX += step) {
            parallaxLayers[0].draw(g, drawX, horizon);
        }

        if (parallaxLayers[1] != null) {
            int frontStep;
            // The front layer drifts one full width every 4000 counts of DCTuxedo.itemCount, so a
            // 100-pixel layer at count 6000 is shifted 50 pixels.
            int scroll = (frontStep = parallaxLayers[1].getWidth()) * (DCTuxedo.itemCount % 4000) / 4000;
            int frontX;
            for (frontX = 110 - frontStep + shiftX - scroll; frontX < -frontStep; frontX += frontStep) {}

            for (; frontX < DCTuxedo.screenWidth + 110; frontX += frontStep) {
                parallaxLayers[1].draw(g, frontX, horizon);
            }
        }
    }

    /**
     * Takes the first free of the 40 slots and returns its index, or -1 when all are taken.
     * Position is in 16.16 fixed point, so (x << 16) * tileWidth equals (x * tileWidth) << 16.
     */
    private static int allocSprite(int x, int y, int type) {
        if (integrityTokenE != hashKey(lookupKeys[10]) - elapsedTime) {
            return 0;
        }

        for (int slot = 0; slot < spriteList.length; slot++) {
            if (spriteList[slot] == null) {
                spriteList[slot] = new Sprite(entityData2[frameIndexByType[type]], true);
                spriteList[slot].type = type;
                spriteList[slot].posX = (x << 16) * tileWidth;
                spriteList[slot].posY = (y << 16) * tileHeight;
                spriteList[slot].targetX = x;
                // The target holds the tile column and the row below the sprite.
                spriteList[slot].targetY = y + 1;
                if (type == 4
                        || type == 5
                        || type == 6
                        || type == 7
                        || type == 8
                        || type == 9) {
                    spriteList[slot].timer = nextRandom(2500);
                }

                countStat(type, 0);
                return slot;
            }
        }

        return -1;
    }
}
