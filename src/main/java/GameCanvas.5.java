import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Image tileImage;

    private static Image backImage;

    public static Sprite currentScreen;
    public static int camX;
    public static int camY;
    public static int viewWidth;
    public static int viewHeight;
    public static int playerSpeed;
    public static int frameCount;
    public static int hitCount2;
    public static int firstSpawn;
    public static int spawnState;
    public static boolean spawnFlag;
    public static int moveCount;
    public static int spritesSpawned;
    public static int cameraX;
    public static int cameraY;
    public static boolean modeFlag;
    public static byte currentMode;
    private static Sprite altSprite;
    public static Sprite cursorSprite;
    private static int exitLeft;
    private static int exitTop;
    private static int exitBase;
    private static Sprite currentSong;
    private static Sprite fontSprite;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public static short[] shortBuffer;
    public static Sprite[] spriteList;
    public static int mapWidth;
    public static int goldCount;
    public static int cursorX;
    public static int bronzeCount;
    private static int textIndex;
    private static int textOffset;
    public static short stats[];
    private static int lastKey;
    private static int keyHeld;
    public static int pressedCount;
    public static int releasedCount;
    public static int mouseX;
    public static int mouseY;
    public static int gravity;
    public static int jumpHeight;
    public static int friction;

    private static final int[] delayTable;

    static String[] lookupKeys;
    static long elapsedTime;

    // guard values, each compared against the hash of a lookup key minus elapsedTime
    static int integrityTokenA = 19526;
    private static long integrityTokenB = 1952935516;
    private static int keyBits = -1484669029;
    private static long KEY_EDGE = 1324138052;
    static int keyGuardMove = 1841584988;
    static long keyC7 = -1056868481;
    private static int keyGuardInit = -2127538284;
    private static int integrityTokenD = 1942932262;
    static long keyDE = -679261524;
    static long keyGuardAttack = -282332950;
    private static long keyGuardSelect = 19547;
    private static int integrityTokenG = -1042405006;

    /**
     * The slot is always cleared at the end, so callers must not read spriteList[index]
     * afterwards. If the guard fails, the sprite is left in place. countStat runs for every kind,
     * including kinds with no case here.
     */
    private static void dropSprite(int index)
    {
        if(keyC7 != (hashString(lookupKeys[5]) - elapsedTime))
        {
            return;
        }

        int kind;
        switch(kind = spriteList[index].kind)
        {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            {
                // posX and posY are the 16.16 top-left of the sprite, so adding half a tile gives
                // its centre in pixels.
                int cx = (spriteList[index].posX >> 16) + (tileWidth >> 1);
                int cy = (spriteList[index].posY >> 16) + (tileHeight >> 1);

                if(kind == 8)
                {
                    spawnEntity(cx, cy, 17);
                }
                else if(kind == 6)
                {
                    spawnEntity(cx, cy, 18);
                }
                else
                {
                    spawnEntity(cx, cy, 5);
                }
                spawnEntity(cx, cy, 1);
                // From the second drop onward, the running count is packed above the low byte. For
                // example, hitCount2 = 3 gives 8 | (3 << 8) = 776.
                hitCount2++;
                if(hitCount2 > 1)
                {
                    spawnEntity(cx, cy, 8 | (hitCount2 << 8));
                }
            }
            break;

            case 14:
            {
                if(nextRandom(2) == 0)
                {
                    spawnEntity((spriteList[index].posX >> 16) + (tileWidth >> 1), (spriteList[index].posY >> 16) + (tileHeight >> 1), 1);
                }
                else
                {
                    spawnEntity((spriteList[index].posX >> 16) + (tileWidth >> 1), (spriteList[index].posY >> 16) + (tileHeight >> 1), 16);
                }
            }
            break;
        }
        countStat(kind, 1);
        spriteList[index] = null;
    }


    public static final void paintSprites(Graphics g)
    {
        if(keyGuardMove != (hashString(lookupKeys[4]) - elapsedTime))
        {
            return;
        }

        // Both loops assume spriteList has exactly 40 slots. Kinds 0 and 2 are never drawn.
        for(int i = 0; i < 40; i++)
        {
            if(spriteList[i] != null)
            {
                int kind = spriteList[i].kind;
                int x = (spriteList[i].posX >> 16) - cameraX;
                int y = (spriteList[i].posY >> 16) - cameraY;

                switch(kind)
                {
                    case 0:
                    case 2:
                        break;

                    default:
                    {
                        // The culling box is twice the sprite's size, centred on its drawing
                        // point.
                        if(rectsOverlap(x - spriteList[i].getWidth(), y - spriteList[i].getHeight(), spriteList[i].getWidth() * 2, spriteList[i].getHeight() * 2 , 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight))
                        {
                            spriteList[i].paint(g, x, y);
                        }
                    }
                    break;
                }
            }
        }

        if(!DCTuxedo.bonusEnabled)
        {
            return;
        }

        if(keyBits == (hashString(lookupKeys[2]) - elapsedTime))
        {
            g.setColor(0x000000);
            g.drawLine(exitLeft - cameraX, exitTop - cameraY, exitLeft - cameraX, exitBase - cameraY);
            if(currentMode == 0)
            {
                // cursorSprite and currentSong positions are plain pixels, not 16.16 like the
                // entries in spriteList.
                cursorSprite.paint(g, cursorSprite.posX - cameraX, cursorSprite.posY - cameraY);
            }
            else
            {
                altSprite.paint(g, cursorSprite.posX - cameraX, cursorSprite.posY - cameraY);
            }
        }

        if(integrityTokenD == (hashString(lookupKeys[8]) - elapsedTime) && (currentSong != null))
        {
            // flying to its target along an arc
            if((fontSprite.posX != 0) && (fontSprite.posY != 0))
            {
                // Interpolates from the item to the target by valueA / valueB. valueB must stay
                // non-zero while a target is set; the update clears the target and valueB
                // together.
                int px = currentSong.posX + ((fontSprite.posX - currentSong.posX) * fontSprite.valueA) / fontSprite.valueB;
                int py = currentSong.posY + ((fontSprite.posY - currentSong.posY) * fontSprite.valueA) / fontSprite.valueB;

                // The arc's sine argument runs from 0 at the start of the flight to 128 when
                // valueA reaches valueB.
                py += (-64 * sin((fontSprite.valueA << 7) / fontSprite.valueB)) >> 10;

                fontSprite.paint(g, px - cameraX, py - cameraY);
            }
            else
            {
                currentSong.paint(g, currentSong.posX - cameraX, currentSong.posY - cameraY);
            }
        }
    }


    public static final void updateSprites(int delta)
    {
        if(keyGuardMove != (hashString(lookupKeys[4]) - elapsedTime))
        {
            return;
        }
        int screenWidth = viewWidth;
        int screenHeight = viewHeight;
        int screenLeft = (currentScreen.posX >> 16) - (screenWidth >> 1);
        int screenTop = (currentScreen.posY >> 16) - (screenHeight >> 1);
        int halfScrWidth = screenWidth >> 1;
        int halfScrHeight = screenHeight >> 1;
        // The player is treated as a circle whose radius is the smaller half of the view. A
        // 240x320 view gives a radius of 120.
        int screenRadius = (halfScrWidth < halfScrHeight ? halfScrWidth : halfScrHeight);
        int screenCX = screenLeft + halfScrWidth;
        int screenCY = screenTop + halfScrHeight;

        for(int i = 0; i < 40; i++)
        {
            if(spriteList[i] != null)
            {
                int kind = spriteList[i].kind;
                int x = spriteList[i].posX >> 16;
                int y = spriteList[i].posY >> 16;

                if(kind == 0)
                {
                    continue;
                }

                // sprites whose tile has been emptied are removed
                if(kind != 2 && kind != 3 && kind != 15 && getTile(spriteList[i].valueA, spriteList[i].valueB) == Game.tileEmpty)
                {
                    // The slot is now null, so nothing below may touch spriteList[i]. Kinds 2, 3
                    // and 15 are excluded because their valueA and valueB are not tile
                    // coordinates.
                    dropSprite(i);
                    continue;
                }

                switch(kind)
                {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    {
                        Sprite sprite = spriteList[i];
                        sprite.update(delta);
                        short[] boxData = spriteList[i].getFrameData();
                        int frameIndex = spriteList[i].getFrameIndex();
                        // The frame data holds the hit circle at frameIndex + 2: x offset, y
                        // offset, radius.
                        int baseIdx = frameIndex + 2;
                        int hitX = x + boxData[baseIdx++];
                        int hitY = y + boxData[baseIdx++];
                        short hitRadius = boxData[baseIdx++];
                        int hitSize = hitRadius << 1;
                        // circle collision
                        if(rectsOverlap(screenCX - screenRadius, screenCY - screenRadius, screenRadius << 1, screenRadius << 1, hitX - hitRadius, hitY - hitRadius, hitSize, hitSize))
                        {
                            // The square overlap only rejects cheaply; the exact test compares
                            // squared distances.
                            int distX = screenCX - hitX;
                            int distY = screenCY - hitY;
                            int radiusSum = screenRadius + hitRadius;
                            int dotVelocityNormal = 0;
                            int savedX, savedY;
                            if(distX * distX + distY * distY < radiusSum * radiusSum)
                            {
                                savedX = camX;
                                savedY = camY;

                                //do correction
                                int dx = ((camX >> 16) + halfScrWidth) - hitX;
                                int dy = ((camY >> 16) + halfScrHeight) - hitY;
                                int dDist;

                                // OR-ing in 1 keeps the divisor at least 1 when the hit centre and
                                // the view centre coincide, so the two divisions below can never
                                // divide by zero.
                                dDist = sqrt((dx * dx) + (dy * dy)) | 1;

                                // The unit normal is scaled by 256, and the dot products below
                                // shift right by 8 to undo that scale. Here playerSpeed and
                                // frameCount are used as the x and y velocity, and the reflection
                                // is v - 2(v·n)n.
                                int unitX = (dx << 8) / dDist;
                                int unitY = (dy << 8) / dDist;

                                // reflect the velocity on the collision normal
                                dotVelocityNormal = ((playerSpeed * unitX) >> 8) + ((frameCount * unitY) >> 8);
                                // The reflected velocity is divided by 100 before it is scaled by
                                // shortBuffer[6], so shortBuffer[6] acts as a percentage and the
                                // remainder is lost. For example, a reflected component of 250
                                // with shortBuffer[6] = 80 gives 250 / 100 * 80 = 160, not 200.
                                // Any component below 100 in magnitude becomes 0.
                                playerSpeed = (((-2 * ((dotVelocityNormal * unitX) >> 8)) + playerSpeed) / 100) * shortBuffer[6];
                                frameCount = (((-2 * ((dotVelocityNormal * unitY) >> 8)) + frameCount) / 100) * shortBuffer[6];

                                currentScreen.posX = savedX;
                                currentScreen.posY = savedY;

                                // Kind 3 bounces the player but is never removed.
                                if(kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8 || kind == 9
                                        || kind == 11 || kind == 12 || kind == 13)
                                {
                                    dropSprite(i);
                                }

                                // Moves 1 to 2 only once, so this spawn happens at most once.
                                if(firstSpawn == 1)
                                {
                                    firstSpawn = 2;
                                    spawnEntity((currentScreen.posX >> 16), (currentScreen.posY >> 16), 2);
                                }

                                if(spritesSpawned == 1)
                                {
                                    spritesSpawned = 0;
                                }

                                moveCount++;

                                if(kind == 3)
                                {
                                    spawnEntity((currentScreen.posX >> 16), (currentScreen.posY >> 16), 1);
                                }

                                if(Progress.hasFeature(DCTuxedo.featureMask, 1))
                                {
                                    // This is 15 * 60 = 900.
                                    Progress.bonusTimer = 15 * 60;
                                }

                                currentScreen.playAnim(3 + nextRandom(3), -1, false);
                            }
                        }
                    }
                    break;

                    case 15:
                    {
                        if((spriteList[i].delay == 0))
                        {
                            // Only runs while delay is 0. valueA and valueB hold the area's start
                            // tile above bit 16 and its size in the low byte. For example, (3 <<
                            // 16) | 4 covers columns 3 to 6.
                            if(checkHitboxes(screenLeft, screenTop, screenWidth, screenHeight, x, y, spriteList[i]))
                            {
                                // area start in the high bits, size in the low byte
                                int aux_iniX = spriteList[i].valueA >> 16;
                                int aux_iniY = spriteList[i].valueB >> 16;
                                int aux_incX = aux_iniX + (spriteList[i].valueA & 0xff);
                                int aux_incY = aux_iniY + (spriteList[i].valueB & 0xff);

                                for(int cx = (int)(spriteList[i].valueA >> 16);
                                        cx < aux_incX; cx++)
                                {
                                    for(int cy = (int)(spriteList[i].valueB >> 16);
                                            cy < aux_incY; cy++)
                                    {
                                        int currentTile;
                                        // Toggles tiles between tileGoal and tileEmpty and leaves
                                        // all other tiles as they are. The effect spawns only
                                        // where column and row parity match, which is every other
                                        // tile.
                                        if((currentTile = getTile(cx, cy)) == Game.tileGoal)
                                        {
                                            setTile(cx, cy, Game.tileEmpty);
                                            if((cx & 1) == (cy & 1))
                                            {
                                                spawnEntity(cx * tileWidth, cy * tileHeight, 3);
                                            }
                                        }
                                        else if(currentTile == Game.tileEmpty)
                                        {
                                            setTile(cx, cy, Game.tileGoal);
                                            if((cx & 1) == (cy & 1))
                                            {
                                                spawnEntity(cx * tileWidth, cy * tileHeight, 3);
                                            }
                                        }
                                    }
                                }

                                spriteList[i].setMode(1);
                            }
                        }
                    }
                    break;
                }
            }
        }

        if(!DCTuxedo.bonusEnabled)
        {
            return;
        }

        if(integrityTokenB == (hashString(lookupKeys[1]) - elapsedTime))
        {
            if(currentMode == 0)
            {
                cursorSprite.update(delta);
            }
            else
            {
                altSprite.update(delta);
            }
        }

        if(integrityTokenA == (hashString(lookupKeys[0]) - elapsedTime) && (currentSong != null))
        {
            currentSong.update(delta);
            fontSprite.update(delta);

            //is it flying to a target?
            if((fontSprite.posX == 0) || (fontSprite.posY == 0))
            {
                // A target with either coordinate at 0 means "not flying". The painter uses the
                // same rule, since it needs both to be non-zero.
                int cx = currentSong.posX;
                int cy = currentSong.posY;

                int sw = viewWidth;
                int sh = viewHeight;
                int sx = ((currentScreen.posX) >> 16) - (sw >> 1);
                int sy = ((currentScreen.posY) >> 16) - (sh >> 1);

                //stand over something?
                if(getTile(cx / tileWidth, (cy / tileHeight) + 1) == Game.tileEmpty)
                {
                    // Returning here is safe because this block is the last work in the method.
                    updateFrame(false);
                    return;
                }

                //collision with player?
                if(checkHitboxes(sx, sy, sw, sh, cx, cy, currentSong))
                {
                    updateFrame(true);
                }
            }
            else
            {
                //flying: advance until it reaches the target
                fontSprite.valueA += delta;
                // Once valueA passes valueB, the item snaps to the target. Zeroing all four fields
                // ends the flight.
                if(fontSprite.valueA > fontSprite.valueB)
                {
                    currentSong.posX = fontSprite.posX;
                    currentSong.posY = fontSprite.posY;

                    fontSprite.valueA = fontSprite.posX = fontSprite.posY = fontSprite.valueB = 0;
                }
            }
        }
    }

    public static final void countStat(int step, int num)
    {
        if(keyGuardInit != (hashString(lookupKeys[6]) - elapsedTime))
        {
            return;
        }
        // Each step owns two slots, num 0 at step * 2 and num 1 at step * 2 + 1. For example,
        // countStat(14, 1) increments stats[29]. resetStats clears 32 entries, so steps 0 to 15
        // are covered. A num other than 0 or 1 still increments a slot but adds no score.
        stats[(step << 1) + num]++;

        if(num == 0)
        {
            textOffset += Game.scoreValues[step];
        }
        else if(num == 1)
        {
            textIndex += Game.scoreValues[step];
        }
    }

    public static final void resetStats()
    {
        if(keyGuardInit != (hashString(lookupKeys[6]) - elapsedTime))
        {
            return;
        }
        mapWidth = goldCount = cursorX = bronzeCount = textIndex = textOffset = 0;

        // If stats is null, only the counters are cleared.
        if(stats != null)
        {
            for(int i = 0; i < 32; i++)
            {
                stats[i] = 0;
            }
        }
    }

    public static final int getEvenStats()
    {
        if(keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
        {
            return (0);
        }
        // These are the num 0 slots for steps 4 to 13, the kinds dropSprite counts. A failed guard
        // returns 0, which cannot be told apart from a real zero.
        return (stats[8] + stats[10] + stats[12] + stats[14] + stats[16] + stats[18] + stats[20] + stats[22] + stats[24] + stats[26]);
    }

    public static final int getOddStats()
    {
        if(keyGuardSelect != (hashString(lookupKeys[17]) - elapsedTime))
        {
            return (0);
        }
        // These are the num 1 slots for steps 4 to 13. dropSprite always counts into these.
        return (stats[9] + stats[11] + stats[13] + stats[15] + stats[17] + stats[19] + stats[21] + stats[23] + stats[25] + stats[27]);
    }

    public static final int getStat28()
    {
        if(keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
        {
            return (0);
        }
        return (stats[28]);
    }

    public static final int getStat29()
    {
        if(integrityTokenG != (hashString(lookupKeys[18]) - elapsedTime))
        {
            return (0);
        }
        return (stats[29]);
    }

    /**
     * Returns true when the pixel is outside the map or on any tile other than tileWall or
     * tileSolid, which matches the tiles tryMove treats as blocking. Returns false if the guard
     * fails.
     */
    private static boolean CP_moveCheck(int x1, int y1)
    {
        if(integrityTokenG != (hashString(lookupKeys[18]) - elapsedTime))
        {
            return false;
        }
        if((x1 < 0) || (x1 > (mapCols * tileWidth) - 1) || (y1 < 0) ||
                (y1 > (mapRows * tileHeight) - 1))
        {
            return true;
        }

        int tile = getTile(x1 / tileWidth, y1 / tileHeight);

        if((Game.tileWall != tile) && (Game.tileSolid != tile))
        {
            return true;
        }

        return false;
    }

    public static int moveTo(int posX, int posY, int w, int h, int dx, int dy, int mode)
    {
        if(keyDE != hashString(lookupKeys[9]) - elapsedTime)
        {
            return 0;
        }
        // posX, posY, dx and dy are 16.16 fixed point, and all tests below use whole pixels. If
        // the whole move stays inside one pixel, hcx and hcy are 0, and s is forced to 1 so that
        // the current pixel is still tested once.
        int x = (int)(posX >> 16);
        int y = (int)(posY >> 16);

        //Check collision range
        int hcx = (int)(((posX + dx) >> 16) - x);
        int hcy = (int)(((posY + dy) >> 16) - y);
        mouseY = 0;
        gravity = 0;
        jumpHeight = dx;
        friction = dy;

        //subdivide
        int s = Math.max(Math.abs(hcx), Math.abs(hcy));
        s = s == 0 ? 1 : s;
        int n = 1, lnx = 0, lny = 0;
        int xPixelTiles, yPixelTiles, xPixel, yPixel;
        int value = 0;


        while(n <= s)
        {
            // Walks the line one pixel at a time along the longer axis. For hcx = 5 and hcy = 2, s
            // = 5, and the offsets tried are (1,0), (2,0), (3,1), (4,1) and (5,2).
            lnx = ((n * hcx) / s);
            lny = ((n * hcy) / s);

            xPixelTiles = x + lnx;
            yPixelTiles = y + lny;

            value = 0;
            // If this guard fails, value stays 0 on every step, so the move is never blocked.
            if(KEY_EDGE == (hashString(lookupKeys[3]) - elapsedTime))
            {
                // Returns 3 when the box leaves the map and sets mouseY and gravity to 125.
                // Touching the last pixel row or column already counts as outside. In state 1002,
                // a box above the top edge gives 0 without reading any tile, so tryMove never sees
                // a negative row there.
                if(DCTuxedo.state == 1002)
                {
                    // the top of the map is open in this state
                    if((xPixelTiles < 0 || (xPixelTiles + w > mapCols * tileWidth - 1)
                            || yPixelTiles + h > mapRows * tileHeight - 1))
                    {
                        value = 3;
                        mouseY = 125;
                        gravity = 125;
                    }
                    else if(yPixelTiles < 0)
                    {
                        value = 0;
                    }
                    else
                    {
                        // The corners are tried in a fixed order: bottom-left, bottom-right,
                        // top-left, top-right. The first non-zero result wins and leaves lastKey,
                        // keyHeld and pressedCount describing that corner.
                        value = tryMove(xPixelTiles, yPixelTiles + h, mode);
                        if(value == 0)
                        {
                            if((value = tryMove(xPixelTiles + w, yPixelTiles + h, mode)) == 0)
                            {
                                if((value = tryMove(xPixelTiles, yPixelTiles, mode)) == 0)
                                {
                                    value = tryMove(xPixelTiles + w, yPixelTiles, mode);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if((xPixelTiles < 0 || (xPixelTiles + w > mapCols * tileWidth - 1)
                            || yPixelTiles < 0
                            || yPixelTiles + h > mapRows * tileHeight - 1))
                    {
                        value = 3;
                        mouseY = 125;
                        gravity = 125;
                    }
                    else
                    {
                        value = tryMove(xPixelTiles, yPixelTiles + h, mode);
                        if(value == 0)
                        {
                            if((value = tryMove(xPixelTiles + w, yPixelTiles + h, mode)) == 0)
                            {
                                if((value = tryMove(xPixelTiles, yPixelTiles, mode)) == 0)
                                {
                                    value = tryMove(xPixelTiles + w, yPixelTiles, mode);
                                }
                            }
                        }
                    }
                }
            }

            // On a hit, jumpHeight and friction become the offset of the last free step back in
            // 16.16. For example, hcx = 5 with a hit at n = 3 gives (5 * 2 / 5) << 16 = 2 << 16. A
            // hit on the first step gives 0. The fractional part of dx is always dropped.
            if(value != 0)
            {
                //collision detected: keep the last free step
                jumpHeight = hcx * (n - 1) / s << 16;
                friction = hcy * (n - 1) / s << 16;
                break;
            }

            n++;
        }

        if(value != 0)
        {
            boolean fallingInsideHole = false;

            // Value 2 comes from a partly blocking tile. The tile and point recorded by the last
            // tryMove are read here, so nothing may call tryMove between the loop and this block.
            // An id not found in blockerIds falls into the first group, because typeFound starts
            // at 0.
            if(value == 2)
            {
                // center of the sprite
                int spritePosY = (int)(y + (h >> 1));
                int spritePosX = (int)(x + (w >> 1));
                if(KEY_EDGE == (hashString(lookupKeys[3]) - elapsedTime))
                {
                    int checkX = lastKey;
                    int checkY = keyHeld;
                    xPixelTiles = checkX / tileWidth;
                    yPixelTiles = checkY / tileHeight;
                    int currentTile = pressedCount;
                    int typeFound = 0;
                    for(int i = 0; i < Game.blockerIds.length; i++)
                    {
                        if(Game.blockerIds[i] == currentTile)
                        {
                            typeFound = i;
                        }
                    }
                    //offset inside the tile
                    xPixel = (int)(spritePosX - (xPixelTiles * tileWidth));
                    // This is the offset of the sprite centre from the top-left of the recorded
                    // tile. Each group of five blocker ids has its own region and its own fixed
                    // slide velocity.
                    yPixel = (int)(spritePosY - (yPixelTiles * tileHeight));
                    if(typeFound < 5)
                    {
                        if(isPointInside(0, tileHeight, xPixel, yPixel, 5, 0, tileWidth, tileHeight - 5))
                        {
                            releasedCount = -160;
                            mouseX = 200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 10)
                    {
                        if(isPointInside(0, 0, xPixel, yPixel, tileWidth, 5, 5, tileHeight))
                        {
                            releasedCount = -160;
                            mouseX = -200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 15)
                    {
                        if(isPointInside(tileWidth, 0, xPixel, yPixel, -5, 5, tileWidth - 5, tileHeight + 5))
                        {
                            releasedCount = 160;
                            mouseX = -200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 20)
                    {
                        if(isPointInside(tileWidth, tileHeight, xPixel, yPixel, tileWidth - 5, 0, 0, tileHeight - 5))
                        {
                            releasedCount = 160;
                            mouseX = 200;
                            fallingInsideHole = true;
                        }
                    }
                }

                if(!fallingInsideHole)
                {
                    mouseY = shortBuffer[7];
                    gravity = shortBuffer[8];
                }
            }

            //bounce off the blocked sides
            if(value != 2)
            {
                // releasedCount is the horizontal response and mouseX the vertical one. Each is
                // set opposite to the direction of travel when CP_moveCheck reports the leading
                // edge as blocked.
                if(dx > 0)
                {
                    //Going to right
                    if(CP_moveCheck(x + w + lnx, y) || CP_moveCheck(x + w + lnx, y + h))
                    {
                        releasedCount = -256;
                    }
                }
                else if(dx < 0)
                {
                    if(CP_moveCheck(x + lnx, y) ||
                            CP_moveCheck(x + lnx, y + h))
                    {
                        releasedCount = 256;
                    }
                }

                if(dy > 0)
                {
                    //Going down
                    if(CP_moveCheck(x, y + h + lny) ||
                            CP_moveCheck(x + w, y + h + lny))
                    {
                        mouseX = -256;
                    }
                }
                else if(dy < 0)
                {
                    if(CP_moveCheck(x, y + lny) ||
                            CP_moveCheck(x + w, y + lny))
                    {
                        mouseX = 256;
                    }
                }
            }

            //no bounce found: push back against the movement
            if(!fallingInsideHole && releasedCount == 0 && mouseX == 0)
            {
                // releasedCount and mouseX are not cleared in this method, so this fallback only
                // runs if the caller zeroed them first. With dx and dy both 0, the push is +256
                // horizontally.
                if(dy > 0)
                {
                    mouseX = -256;
                }
                else if(dy < 0)
                {
                    mouseX = 256;
                }
                else
                {
                    if(dx > 0)
                    {
                        releasedCount = -256;
                    }
                    else
                    {
                        releasedCount = 256;
                    }
                }
            }

            // Value 3 is excluded because no tryMove produced it, so lastKey and keyHeld could
            // still hold an earlier hit. The five calls below cover the hit tile and its four
            // direct neighbours.
            if((mode == 1) && (value != 3))
            {
                if(Progress.hasFeature(DCTuxedo.featureMask, 8))
                {
                    int tileX = (int)(lastKey / tileWidth);
                    int tileY = (int)(keyHeld / tileHeight);

                    if(keyGuardSelect == (hashString(lookupKeys[17]) - elapsedTime))
                    {
                        paintTile(tileX, tileY);
                        paintTile(tileX, tileY - 1);
                        paintTile(tileX, tileY + 1);
                        paintTile(tileX - 1, tileY);
                        paintTile(tileX + 1, tileY);
                    }
                }
            }
        }

        return value;
    }

    /**
     * Returns 0 for tileWall or tileSolid and 1 for any other tile. A tile for which
     * isBlockingTile is true gives 2 only when the point crosses that tile's edge, and 0
     * otherwise.
     */
    private static int tryMove(int spritePosX, int spritePosY, int mode)
    {
        if(integrityTokenB != (hashString(lookupKeys[1]) - elapsedTime))
        {
            return 0;
        }

        int xPixelTiles = spritePosX / tileWidth;
        int yPixelTiles = spritePosY / tileHeight;

        int value = 1;
        int tile = getTile(xPixelTiles, yPixelTiles);

        if(Game.tileWall == tile || Game.tileSolid == tile)
        {
            value = 0;
        }

        if(isBlockingTile(tile))
        {
            int xPixel = (int)(spritePosX - (xPixelTiles * tileWidth));
            int yPixel = (int)(spritePosY - (yPixelTiles * tileHeight));

            //Check collision from point to segment
            boolean partCol = false;

            // typeFound starts at 10000, so a blocking tile missing from blockerIds matches no
            // group and never collides.
            if(keyGuardMove == (hashString(lookupKeys[4]) - elapsedTime))
            {
                int tw = tileWidth;
                int th = tileHeight;
                int typeFound = 10000;
                for(int i = 0; i < Game.blockerIds.length; i++)
                {
                    if(Game.blockerIds[i] == tile)
                    {
                        typeFound = i;
                    }
                }
                if(typeFound < 5)
                {
                    partCol = segmentsCross(xPixel, yPixel, -2, -1, tw, -1, tw, th);
                }
                else if(typeFound < 10)
                {
                    partCol = segmentsCross(xPixel, yPixel, tw, -1, tw, th, -2, th);
                }
                else if(typeFound < 15)
                {
                    partCol = segmentsCross(xPixel, yPixel, -1, -1, tw + 1, th, -1, th);
                }
                else if(typeFound < 20)
                {
                    partCol = segmentsCross(xPixel, yPixel, -1, -1, tw + 1, -1, -1, th);
                }
            }

            value = partCol ? 2 : 0;
        }

        // Modes 1 and 2 may change the map. Any other mode only records the hit. Column 1 of
        // tileTable is the replacement tile, and a 0 in column 2 makes the tile passable after it
        // is taken.
        if(value != 0)
        {
            boolean allDiamondsTaker = true;

            switch(mode)
            {
                case 1:
                {
                    for(int i = 0; i < Game.tileTable.length; i++)
                    {
                        if(tile == Game.tileTable[i][0])
                        {
                            // While spritesSpawned is non-zero, a listed tile is always emptied
                            // and passed through, whatever its tileTable row says.
                            if(spritesSpawned != 0)
                            {
                                bronzeCount++;
                                setTile(xPixelTiles, yPixelTiles, Game.tileEmpty);
                                Progress.changed = true;

                                spawnEntity(currentScreen.posX >> 16, currentScreen.posY >> 16, 12);

                                allDiamondsTaker = false;
                                value = 0;
                            }
                            else
                            {
                                //remove tile from map
                                setTile(xPixelTiles, yPixelTiles, Game.tileTable[i][1]);

                                //add to stats if removed
                                if(Game.tileTable[i][1] == Game.tileEmpty)
                                {
                                    bronzeCount++;
                                }

                                Progress.changed = true;
                                spawnEntity(currentScreen.posX >> 16, currentScreen.posY >> 16, 12);

                                if(Game.tileTable[i][2] == 0)
                                {
                                    allDiamondsTaker = false;
                                    value = 0;
                                }
                            }

                            if(tile == Game.tileCrate)
                            {
                                drawExplosion(xPixelTiles, yPixelTiles);
                            }
                            break;
                        }
                    }
                    // This runs when the tile had no tileTable row, or when its row kept it solid.
                    if(allDiamondsTaker)
                    {
                        setEnemyBounds(tile);
                    }
                }
                break;

                case 2:
                {
                    for(int i = 0; i < Game.tileTable.length; i++)
                    {
                        if(tile == Game.tileTable[i][0])
                        {
                            //remove tile from map
                            setTile(xPixelTiles, yPixelTiles, Game.tileTable[i][1]);
                            if(Game.tileTable[i][2] == 0)
                            {
                                allDiamondsTaker = false;
                                value = 0;
                            }

                            if(tile == Game.tileDoorA ||
                                    tile == Game.tileDoorB)
                            {
                                if(nextRandom(2) % 2 == 0)
                                {
                                    spawnEntity(spritePosX + (tileWidth >> 1), spritePosY + (tileHeight >> 1), 1);
                                }
                                else
                                {
                                    spawnEntity(spritePosX + (tileWidth >> 1), spritePosY + (tileHeight >> 1), 16);
                                }
                                countStat(14, 1);
                            }

                            if(tile == Game.tileCrate)
                            {
                                drawExplosion(xPixelTiles, yPixelTiles);
                            }
                            break;
                        }
                    }
                    if(allDiamondsTaker)
                    {
                        setEnemyBounds(tile);
                    }
                }
                break;
            }

            // Records the tile and pixel of the last non-zero result for moveTo's slope and paint
            // steps.
            pressedCount = tile;

            lastKey = spritePosX;
            keyHeld = spritePosY;
        }

        return value;
    }


}
