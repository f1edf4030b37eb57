import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static Image bufferImage;
    static Image spriteSheet;
    public static Sprite player;
    public static int playerX;          // 16.16 fixed point
    public static int playerY;          // 16.16 fixed point
    public static int screenWidth;
    public static int screenHeight;
    public static int velocityX;
    public static int velocityY;
    public static int comboCount;
    public static int hitState;
    public static int stage;
    public static int hitCount;
    public static int holdState;
    public static int worldWidth;
    public static int worldHeight;
    public static short[][] tileMap;
    private static int targetType;
    public static int targetsLeft;
    private static Sprite target;
    private static Sprite seeker;
    private static int[] pendingPoints;     // queued x, y pairs
    private static int randomSeed;
    private static short[] sineTable;       // 256 steps per turn, amplitude 1024
    private static short[] sqrtTable;       // sqrt(i << 8) for i < 256
    private static boolean tablesReady;
    public static int[] splinePoints;       // four control points
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] tileBuffer;
    static String[] checkStrings;
    static long checkOffset;
    private static long randomKey = 1952935516;
    private static int sineKey = -1484669029;
    private static int tableKey = -2127538284;
    static long levelKey = -679261524;
    static long sqrtKey = -1484669029;
    private static long splineKey = 551661998;
    static int cosineKey = -707049401;
    private static long distanceKey = 466702471;

    public GameCanvas() {
    }

    private static final void updateFrame(boolean bounced) {
        // each routine only runs when its guard value matches the hashed check string
        if (GameCanvas.cosineKey != GameCanvas.hashString(GameCanvas.checkStrings[16]) - GameCanvas.checkOffset) {
            return;
        }
        if (bounced) {
            int halfWidth = GameCanvas.screenWidth >> 1;
            int halfHeight = GameCanvas.screenHeight >> 1;
            int dx = (GameCanvas.playerX >> 16) + halfWidth - GameCanvas.target.x;
            int dy = (GameCanvas.playerY >> 16) + halfHeight - GameCanvas.target.y;
            // The OR with 1 keeps the divisor odd and at least 1, so the division by zero at
            // distance 0 cannot happen.
            int distance = GameCanvas.sqrt(dx * dx + dy * dy) | 1;
            // The normal is scaled by 256. A distance of 10 on the x axis gives normalX = 256.
            int normalX = (dx << 8) / distance;
            int normalY = (dy << 8) / distance;
            int oldVelocityX = GameCanvas.velocityX;
            int oldVelocityY = GameCanvas.velocityY;
            int dot = (GameCanvas.velocityX * normalX >> 8) + (GameCanvas.velocityY * normalY >> 8);
            // reflect the velocity on the normal and keep 75 percent of it
            GameCanvas.velocityX = (-2 * (dot * normalX >> 8) + oldVelocityX) / 100 * 75;
            GameCanvas.velocityY = (-2 * (dot * normalY >> 8) + oldVelocityY) / 100 * 75;
            // This copies the fixed-point position into the sprite.
            GameCanvas.player.x = GameCanvas.playerX;
            GameCanvas.player.y = GameCanvas.playerY;
        }
        GameCanvas.targetsLeft--;
        int targetX = GameCanvas.target.x;
        int targetY = GameCanvas.target.y;
        boolean found = false;
        // There are six x, y pairs. A pair with either coordinate 0 counts as empty, and only the
        // first non-empty pair is used and cleared.
        for (int i = 0; i < 6; i++) {
            int index = i << 1;
            if (GameCanvas.pendingPoints[index] == 0 || GameCanvas.pendingPoints[index + 1] == 0) continue;
            GameCanvas.seeker.x = GameCanvas.pendingPoints[index];
            GameCanvas.seeker.y = GameCanvas.pendingPoints[index + 1];
            GameCanvas.seeker.phase = 0;
            int distance = GameCanvas.approxDistance(GameCanvas.seeker.x - GameCanvas.target.x, GameCanvas.seeker.y - GameCanvas.target.y);
            // The heading is the approximate distance times 8.
            GameCanvas.seeker.heading = distance << 3;
            GameCanvas.pendingPoints[index] = 0;
            GameCanvas.pendingPoints[index + 1] = 0;
            found = true;
            break;
        }
        // With no queued point, the target is finished: a stat counts it, an entity spawns by
        // type, a burst follows, and target becomes null.
        if (!found) {
            GameCanvas.countStat(10, 1);
            switch (GameCanvas.targetType) {
                case 1: {
                    GameCanvas.spawnEntity(targetX, targetY, 20);
                    break;
                }
                case 2: {
                    GameCanvas.spawnEntity(targetX, targetY, 21);
                    break;
                }
                default: {
                    GameCanvas.spawnEntity(targetX, targetY, 22);
                }
            }
            int burstY = targetY;
            int burstX = targetX;
            if (GameCanvas.distanceKey == GameCanvas.hashString(GameCanvas.checkStrings[19]) - GameCanvas.checkOffset) {
                for (int n = 0; n < 26; ++n) {
                    int angle = GameCanvas.random(255);
                    // The radius is 50 to 127, so radius * sin >> 10 stays within -127 to 127 and
                    // 128 plus it fits a byte.
                    int radius = 50 + GameCanvas.random(78);
                    // The packed value holds kind 11 in the low byte, the x offset in bits 8 to
                    // 15, and the y offset in bits 16 to 23.
                    GameCanvas.spawnEntity(burstX, burstY, 0xb | (128 + (radius * GameCanvas.sin(angle) >> 10) | 128 + (radius * GameCanvas.cos(angle) >> 10) << 8) << 8);
                }
            }
            GameCanvas.target = null;
        }
        if (bounced) {
            // State 1 moves to 2 once, on the first bounce.
            if (GameCanvas.hitState == 1) {
                GameCanvas.hitState = 2;
                GameCanvas.spawnEntity(GameCanvas.player.x >> 16, GameCanvas.player.y >> 16, 2);
            }
            if (GameCanvas.holdState == 1) {
                GameCanvas.holdState = 0;
            }
            ++GameCanvas.hitCount;
        }
        GameCanvas.spawnEntity(targetX, targetY, 3);
        GameCanvas.spawnEntity(targetX, targetY, 1);
        if (++GameCanvas.comboCount > 1) {
            // The kind is 8 in the low byte with the combo count above it, and it spawns only from
            // the second hit in a row.
            GameCanvas.spawnEntity(targetX, targetY, 8 | GameCanvas.comboCount << 8);
        }
        GameCanvas.player.setAnimation(3 + GameCanvas.random(3), -1, false);
    }

    public static final void initLevel() {
        if (GameCanvas.levelKey != GameCanvas.hashString(GameCanvas.checkStrings[9]) - GameCanvas.checkOffset) {
            return;
        }
        // mapWidth 10 gives 10 * 12 << 9 = 61440; the multiply happens before the shift.
        GameCanvas.worldWidth = GameCanvas.mapWidth * 12 << 9;
        GameCanvas.worldHeight = GameCanvas.mapHeight * 12 << 9;
        GameCanvas.tileMap = DCTuxedo.mapTiles;
        GameCanvas.target = null;
        if (GameCanvas.spriteSheet == null) {
            GameCanvas.spriteSheet = Sprite.loadImage(393239, 0, 1);
        }
        // tablesReady is set before the fill, so the tables are built at most once per run.
        if (!GameCanvas.tablesReady && GameCanvas.tableKey == GameCanvas.hashString(GameCanvas.checkStrings[6]) - GameCanvas.checkOffset && !GameCanvas.tablesReady) {
            GameCanvas.tablesReady = true;
            GameCanvas.sineTable = new short[256];
            // first quarter of the sine wave by a rotating oscillator
            int sine = 0;
            int cosine = 1024;
            int i;
            for (i = 0; i < 64; i++) {
                GameCanvas.sineTable[i] = (short) sine;
                cosine -= sine * 25 >> 10;
                sine += cosine * 25 >> 10;
            }
            // Entries 64 to 127 mirror 63 down to 0, so entries 63 and 64 are equal. Entries 128
            // to 255 negate the first half.
            for (; i < 256; i++) {
                if (i < 128) {
                    GameCanvas.sineTable[i] = GameCanvas.sineTable[63 - (i - 64)];
                } else {
                    GameCanvas.sineTable[i] = (short) -GameCanvas.sineTable[i - 128];
                }
            }
            // Entry n holds sqrt(n * 256), which is 16 * sqrt(n). For example, entry 100 holds
            // 160.
            GameCanvas.sqrtTable = new short[256];
            for (int n = 0; n < 256; n++) {
                int square = n << 8;
                int root = 0;
                // build the root bit by bit
                for (int bit = 256; bit != 0; bit >>= 1) {
                    int candidate = root ^ bit;
                    root = candidate;
                    if (candidate * candidate > square) {
                        root ^= bit;
                    }
                }
                GameCanvas.sqrtTable[n] = (short) root;
            }
        }
    }

    public static final int random(int bound) {
        if (GameCanvas.randomKey != GameCanvas.hashString(GameCanvas.checkStrings[1]) - GameCanvas.checkOffset) {
            return 0;
        }
        // This is a linear congruential step with wraparound. Only the low 16 bits are used below.
        GameCanvas.randomSeed = -1644122275 * GameCanvas.randomSeed - 1644122275;
        // The result is 0 to bound - 1. The unsigned shift keeps the product correct for bound up
        // to 65536.
        return bound * (GameCanvas.randomSeed & 0xffff) >>> 16;
    }

    public static int approxDistance(int x, int y) {
        if (GameCanvas.distanceKey != GameCanvas.hashString(GameCanvas.checkStrings[19]) - GameCanvas.checkOffset) {
            return 0;
        }
        int absY = Math.abs(y);
        int absX;
        // This adds 53/128 of the smaller side to the larger. For (3, 4): 4 + (159 >> 7) = 5.
        return Math.max(absX = Math.abs(x), absY) + (Math.min(absX, absY) * 53 >> 7);
    }

    public static final int sin(int angle) {
        if (GameCanvas.sineKey != GameCanvas.hashString(GameCanvas.checkStrings[2]) - GameCanvas.checkOffset) {
            return 0;
        }
        return GameCanvas.sineTable[angle & 0xff];
    }

    public static final int cos(int angle) {
        if (GameCanvas.cosineKey != GameCanvas.hashString(GameCanvas.checkStrings[16]) - GameCanvas.checkOffset) {
            return 0;
        }
        // Adding 64 is a quarter turn. The mask also wraps negative angles into the table.
        return GameCanvas.sineTable[angle + 64 & 0xff];
    }

    public static int sqrt(int value) {
        if (GameCanvas.sqrtKey != GameCanvas.hashString(GameCanvas.checkStrings[11]) - GameCanvas.checkOffset) {
            return 0;
        }
        // Negative input yields 0.
        if (value < 0) {
            return 0;
        }
        short[] table = GameCanvas.sqrtTable;
        // Each range scales value into a table index of 64 to 255 and shifts the entry back. For
        // 65536 to 262143, table[value >> 10] is sqrt(value) / 2, hence << 1.
        if (value >= 65536) {
            if (value >= 16777216) {
                int guess;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        guess = table[value >> 24] << 8;
                    } else {
                        guess = table[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    guess = table[value >> 20] << 6;
                } else {
                    guess = table[value >> 18] << 5;
                }
                // two Newton steps from the table estimate
                int first;
                int second = (first = guess + 1 + value / guess >> 1) + 1 + value / first >> 1;
                int result = second;
                // A Newton result can overshoot by one; this step brings it down to the floor
                // root.
                if (second * second > value) {
                    result--;
                }
                return result;
            }
            int guess;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    guess = table[value >> 16] << 4;
                } else {
                    guess = table[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                guess = table[value >> 12] << 2;
            } else {
                guess = table[value >> 10] << 1;
            }
            int refined = guess + 1 + value / guess >> 1;
            int result = refined;
            if (refined * refined > value) {
                result--;
            }
            return result;
        }
        if (value >= 256) {
            int result;
            if (value >= 4096) {
                if (value >= 16384) {
                    result = table[value >> 8] + 1;
                } else {
                    result = (table[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                result = (table[value >> 4] >> 2) + 1;
            } else {
                result = (table[value >> 2] >> 3) + 1;
            }
            if (result * result > value) {
                result--;
            }
            return result;
        }
        // Below 256 the entry is divided by 16. For 100: 160 >> 4 = 10.
        return table[value] >> 4;
    }

    // Catmull-Rom interpolation between the second and third control point, t in 1/4096 steps
    public static final int cubicInterp(int t) {
        if (GameCanvas.splineKey != GameCanvas.hashString(GameCanvas.checkStrings[13]) - GameCanvas.checkOffset) {
            return 0;
        }
        int t2;
        int t3 = (t2 = t * t >> 12) * t >> 12;
        int[] points;
        return (((-(points = GameCanvas.splinePoints)[0] + points[2]) * t >> 12)
                + (((points[0] << 1) - 5 * points[1] + (points[2] << 2) - points[3]) * t2 >> 12)
                + ((-points[0] + 3 * (points[1] - points[2]) + points[3]) * t3 >> 12) >> 1) + points[1];
    }

    private static final void fillTileRow(int index, int step) {
        if (GameCanvas.levelKey != GameCanvas.hashString(GameCanvas.checkStrings[9]) - GameCanvas.checkOffset) {
            return;
        }
        int start = index;
        // skip empty tiles (127) to the first filled one
        for (; GameCanvas.tileBuffer[index] == 127; index += step) {}
        byte tile = GameCanvas.tileBuffer[index];
        // The fill tile replaces a replaceable tile only for horizontal steps of ±1.
        if ((step == -1 || step == 1) && GameCanvas.isReplaceableTile(tile)) {
            tile = Tiles.fillTile;
        }
        // This walks back toward start, copying the found tile over each cell up to and including
        // start.
        do {
            index -= step;
            GameCanvas.tileBuffer[index] = tile;
        } while (index != start);
    }

}
