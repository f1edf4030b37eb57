import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state here is static, so every instance of this canvas shares it and it outlives
 * any one instance. Only the key, timing and buffer fields further down belong to a single canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Image tileImage;
    private static Image overlayTileImage;
    static Image backImage;
    public static Sprite actorSprite;
    public static int prevActorX;
    public static int prevActorY;
    public static int actorWidth;
    public static int actorHeight;
    public static int velocityX;
    public static int velocityY;
    public static int level;
    public static int moveScaleX;
    public static int moveScaleY;
    public static int spawnX;
    public static boolean vibratePending;
    public static int spawnY;
    public static int cameraX;
    public static int cameraY;
    public static int stage;
    public static int combo;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int tileSize;
    public static short[][] spriteData;
    public static boolean needsRedraw;
    public static byte currentMode;
    private static Sprite altSprite;
    public static Sprite cursorSprite;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int shakeX;
    private static int shakeY;
    public static int hopperSteps;
    public static int hopperStepsLeft;
    private static Sprite hopperSprite;
    private static Sprite hopperFlight;
    private static int[] hopperPoints;
    private static int paletteIndex;
    private static short[] paletteData;
    private static short[] spriteOffsets;
    private static boolean loaded;
    private static Sprite[] effectSprites;
    private static int[] effectTimers;
    public static int hitCount;
    public static int[] scoreDigits;
    public static int combo2Count;
    public static int mapHeight;
    public static int combo3Count;
    public static int combo4Count;
    public static int cursorY;
    public static int tilesCleared;
    private static byte[] mapData;
    public static int[][] layerData;
    public static int[] entityX;
    public static int[] entityY;
    public static short[] entityTypes;
    public static Sprite[] spriteList;
    public static int selectedIndex;
    public static boolean[] flagArray;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTimer;
    public static boolean hasDeathTiles;
    private static int gameOverTimer;
    public static int levelTarget;
    private static int animFrame;
    public static short[] stats;
    private static int statIndex;
    private static int statTimer;
    public static int lastHitTile;
    public static int collisionNormalX;
    public static int collisionNormalY;
    public static int collisionFriction;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragEndX;
    public static int dragEndY;
    private static int touchTimer;
    private static int touchState;
    static int pointerX;
    static int pointerY;
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;
    private static int labelColor;
    private static int labelTimer;
    private static Sprite[] itemIcons;
    private static int layoutIndex;
    static Sprite[] boardSprites;
    public static Menu resultMenu;
    public static int messageTimer;
    static int messageIndex;
    public static int musicIndex;
    static int soundIndex;
    static int volume;
    private static int loadStep;
    private static int panElapsed;
    private static byte[] saveData;
    static int bestScore;
    static int totalScore;
    static int bonusScore;
    static int timeBonus;
    static boolean soundEnabled;
    static int lastAttributeIndex;
    static boolean vibrationEnabled;
    public static Menu statsMenu;
    private static int textScroll;
    static int inputMode;
    static int textLine;
    static String titleText;
    static String scoreText;
    static String levelText;
    static String timeText;
    static String livesText;
    static String pauseText;
    static String continueText;
    public static Sprite[] attackDirectionSprites;
    public static byte difficulty;
    public static int itemCount;
    public static Sprite digitFont;
    public static Menu dialogFont;
    public static Menu hudFont;
    public static int hudX;
    private static boolean hudVisible;
    public static int hudY;
    private static String startText;
    private static String optionsText;
    private static String helpText;
    private static String aboutText;
    private static String exitText;
    private static String backText;
    private int retryCount = 0;
    private int frameDelay;
    private long startTime;
    /**
     * This is static while startTime is per instance, so it can be read without a reference to a
     * canvas.
     */
    static long elapsedTime;
    private static MIDlet midlet;
    private Image logoImage;
    private byte headerMarker = 2;
    /**
     * This array is final and sized once at 256 entries, so it is never replaced during the life
     * of a canvas. Any index outside 0 to 255 throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] rc4State = new byte[256];
    private int bufferPos;
    private int bufferLimit;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] packetSizes;
    static int checkCode = 19526;
    private static long checkStamp = 1952935516;
    private static int checkMask = -1484669029;
    private static long checkSeed = 1324138052;
    static int checkKey = 1841584988;
    static long checkSum = -1056868481;
    private static int checkShift = -2127538284;
    private static long checkBase = -1874924638;
    private static int checkToken = 1942932262;
    static long checkMark = -679261524;
    private static int checkFlag = 518259976;
    static long checkLimit = -1484669029;
    private static int checkOffset = -1165753490;
    private static long checkPhase = 551661998;
    private static int checkStep = -808682139;
    static long checkTag = -282332950;
    static int checkHash = -707049401;
    private static long checkBias = 19547;
    private static int checkPad = -1042405006;
    private static long checkTail = 466702471;


	public static int paddingX;

	public static int paddingY;

	/**
	 * This field is not assigned in the static block, so it starts at the int default of 0. It is
	 * public and non-final, so any class can change it.
	 */
	public static int gameState;

	/**
	 * The seed is private, so only this class can read or reseed it. Its starting value comes from
	 * the clock in the static block.
	 */
	private static int randomSeed;

	private static boolean running;

	public static int entityCount;

	public static int[] splinePoints;

	/**
	 * Being final fixes only the array reference, which this class assigns once. The elements
	 * themselves can still be overwritten by code in this class.
	 */
	private static final int[] frameIndexByType;

	/**
	 * This flag is public and non-final, so it can be set from any class.
	 */
	public static boolean needsRepaint;

	private static Sprite[] entities;

	/**
	 * This field is final, but that fixes only the outer array. Each inner row and every element
	 * in it can still be changed.
	 */
	private static final int[][] entityTypeSpecs;

	/**
	 * Only the reference is final. The 16 elements remain writable.
	 */
	private static final int[] delayTable;

	/**
	 * This field is package-private, so any class in the same package can read it or replace its
	 * entries.
	 */
	static String[] lookupKeys;

	/**
	 * This field is not final, so the reference could be replaced after initialization. Its
	 * contents are the bytes written in the static block.
	 */
	private static byte[] encodedData;

	/**
	 * This field is private and starts at 0. Only this class can move it.
	 */
	private static int dataCursor;

	static {
		// This block runs once, when the class is first initialized, before any instance exists.
		// It is the only place that assigns these fields. If any statement here throws,
		// initialization fails: the first use gets ExceptionInInitializerError, and every later
		// use of GameCanvas fails as well.
		lookupKeys = new String[20];
		// The block writes every index from 0 to 2193, so this length must always equal one more
		// than the highest index written below. A shorter array makes class initialization throw
		// ArrayIndexOutOfBoundsException. A longer one leaves zero bytes at the end. The entries
		// are signed Java bytes in the range -128..127, so a reader that wants 0..255 has to mask
		// with 0xFF; for example -113 & 0xFF gives 143. A static block compiles into a single
		// method, and the JVM limits one method to 65535 bytes of bytecode, so this list of single
		// assignments cannot grow without bound.
		encodedData = new byte[2194];
		// This is set explicitly to 0, which is also the int default. The value is the same either
		// way.
		dataCursor = 0;
		// Both padding values start at 10. They are public and non-final, so they can be changed
		// from outside after initialization.
		paddingX = 10;
		paddingY = 10;
		// The cast keeps only the low 32 bits of the millisecond clock, so the seed can be
		// negative and differs from launch to launch. For example, a reading of 4294967301 ms
		// becomes 5. Anything derived from this seed cannot be reproduced from one run to the
		// next.
		randomSeed = (int) System.currentTimeMillis();
		// This starts false, the same as the boolean default. Only this class can change it,
		// because the field is private.
		running = false;
		// 40 is only the starting value. The field is public and non-final, so other classes may
		// overwrite it at run time.
		entityCount = 40;
		// This gives six counters, indices 0 to 5, all starting at 0. The array is public, so any
		// class can read or change the elements.
		splinePoints = new int[6];
		// This array has 16 entries (indices 0 to 15), the same length as delayTable. An index
		// that is in range for one is therefore in range for the other. Entries 0 to 2 and 10 to
		// 14 are zero.
		frameIndexByType = new int[] { 0, 0, 0, 54, 58, 59, 14, 60, 15, 13, 0, 0, 0, 0, 0, 2 };
		// This starts false, the same as the boolean default. The field is public, so any class
		// can set it.
		needsRepaint = false;
		// There are 50 slots, and each holds null until something assigns it. Valid indices are 0
		// to 49.
		entities = new Sprite[50];
		// The table has 23 rows of 3 ints each, so valid row indices are 0 to 22 and column
		// indices 0 to 2. Row 0 is all zeros. Rows 1 and 19 hold identical values, so a search by
		// content cannot tell them apart. In every row the third column is 0 or 1. Rows 16 to 22
		// have no matching index in frameIndexByType or delayTable, which hold only 16 entries; using
		// one of those indices there would throw.
		entityTypeSpecs = new int[][] { { 0, 0, 0 }, { 62, 750, 0 }, { 43, 2000, 1 }, { 57, 900, 0 }, { 0, 1500, 1 },
				{ 61, 1500, 1 }, { 42, 1500, 0 }, { 0, 900, 0 }, { 28, 1500, 0 }, { 27, 600, 0 }, { 26, 600, 0 },
				{ 25, 800, 0 }, { 24, 800, 0 }, { 23, 500, 0 }, { 19, 800, 0 }, { 20, 700, 0 }, { 22, 1400, 0 },
				{ 16, 1500, 0 }, { 17, 1500, 0 }, { 62, 750, 0 }, { 5, 1500, 0 }, { 8, 1500, 0 }, { 11, 1500, 0 } };
		// This array has 16 entries, matching frameIndexByType. Entries 0, 3, 8, 9, 12, 13 and 14 are
		// zero, so a zero here does not mark the end of the data.
		delayTable = new int[] { 0, 2500, 125, 0, 1000, 2500, 300, 400, 0, 0, 2500, 900, 0, 0, 0, 600 };
		// Encoded data table
		encodedData[0] = 2;
		encodedData[1] = 30;
		encodedData[2] = 119;
		encodedData[3] = -113;
		encodedData[4] = 115;
		encodedData[5] = 4;
		encodedData[6] = -17;
		encodedData[7] = 40;
		encodedData[8] = -65;
		encodedData[9] = -103;
		encodedData[10] = 78;
		encodedData[11] = 121;
		encodedData[12] = -29;
		encodedData[13] = 6;
		encodedData[14] = -50;
		encodedData[15] = -112;
		encodedData[16] = -19;
		encodedData[17] = -99;
		encodedData[18] = -91;
		encodedData[19] = 73;
		encodedData[20] = 21;
		encodedData[21] = 36;
		encodedData[22] = 70;
		encodedData[23] = 14;
		encodedData[24] = 109;
		encodedData[25] = -7;
		encodedData[26] = -59;
		encodedData[27] = -98;
		encodedData[28] = 95;
		encodedData[29] = 94;
		encodedData[30] = 96;
		encodedData[31] = -80;
		encodedData[32] = -111;
		encodedData[33] = 125;
		encodedData[34] = -59;
		encodedData[35] = -84;
		encodedData[36] = -69;
		encodedData[37] = -38;
		encodedData[38] = 53;
		encodedData[39] = -117;
		encodedData[40] = -88;
		encodedData[41] = 12;
		encodedData[42] = 54;
		encodedData[43] = 29;
		encodedData[44] = 105;
		encodedData[45] = 94;
		encodedData[46] = -4;
		encodedData[47] = 21;
		encodedData[48] = 60;
		encodedData[49] = -56;
		encodedData[50] = 61;
		encodedData[51] = 50;
		encodedData[52] = 60;
		encodedData[53] = 6;
		encodedData[54] = -94;
		encodedData[55] = -94;
		encodedData[56] = -37;
		encodedData[57] = -60;
		encodedData[58] = -111;
		encodedData[59] = -119;
		encodedData[60] = -2;
		encodedData[61] = -63;
		encodedData[62] = -2;
		encodedData[63] = 73;
		encodedData[64] = 67;
		encodedData[65] = -106;
		encodedData[66] = -95;
		encodedData[67] = -64;
		encodedData[68] = -29;
		encodedData[69] = -18;
		encodedData[70] = -128;
		encodedData[71] = -42;
		encodedData[72] = 49;
		encodedData[73] = -43;
		encodedData[74] = -79;
		encodedData[75] = -25;
		encodedData[76] = 83;
		encodedData[77] = 125;
		encodedData[78] = 11;
		encodedData[79] = -26;
		encodedData[80] = 82;
		encodedData[81] = 28;
		encodedData[82] = 6;
		encodedData[83] = -37;
		encodedData[84] = -122;
		encodedData[85] = 59;
		encodedData[86] = -11;
		encodedData[87] = -78;
		encodedData[88] = 13;
		encodedData[89] = -86;
		encodedData[90] = 43;
		encodedData[91] = 44;
		encodedData[92] = -121;
		encodedData[93] = 123;
		encodedData[94] = 80;
		encodedData[95] = -54;
		encodedData[96] = 125;
		encodedData[97] = -33;
		encodedData[98] = -29;
		encodedData[99] = -75;
		encodedData[100] = -61;
		encodedData[101] = -83;
		encodedData[102] = -126;
		encodedData[103] = -48;
		encodedData[104] = -78;
		encodedData[105] = 41;
		encodedData[106] = -24;
		encodedData[107] = 97;
		encodedData[108] = -102;
		encodedData[109] = -5;
		encodedData[110] = 58;
		encodedData[111] = 83;
		encodedData[112] = 83;
		encodedData[113] = -5;
		encodedData[114] = -47;
		encodedData[115] = -16;
		encodedData[116] = -54;
		encodedData[117] = 112;
		encodedData[118] = 76;
		encodedData[119] = -20;
		encodedData[120] = 49;
		encodedData[121] = 108;
		encodedData[122] = -74;
		encodedData[123] = -124;
		encodedData[124] = 105;
		encodedData[125] = 65;
		encodedData[126] = -53;
		encodedData[127] = 77;
		encodedData[128] = 29;
		encodedData[129] = 43;
		encodedData[130] = 38;
		encodedData[131] = -34;
		encodedData[132] = -15;
		encodedData[133] = 121;
		encodedData[134] = -34;
		encodedData[135] = 120;
		encodedData[136] = 73;
		encodedData[137] = -75;
		encodedData[138] = -104;
		encodedData[139] = -21;
		encodedData[140] = -93;
		encodedData[141] = 97;
		encodedData[142] = 77;
		encodedData[143] = 26;
		encodedData[144] = -3;
		encodedData[145] = -62;
		encodedData[146] = -70;
		encodedData[147] = -114;
		encodedData[148] = 69;
		encodedData[149] = 80;
		encodedData[150] = -73;
		encodedData[151] = -76;
		encodedData[152] = 99;
		encodedData[153] = -71;
		encodedData[154] = 107;
		encodedData[155] = -6;
		encodedData[156] = 24;
		encodedData[157] = -20;
		encodedData[158] = 50;
		encodedData[159] = -121;
		encodedData[160] = 91;
		encodedData[161] = 67;
		encodedData[162] = 57;
		encodedData[163] = 127;
		encodedData[164] = 113;
		encodedData[165] = 44;
		encodedData[166] = -71;
		encodedData[167] = -57;
		encodedData[168] = 17;
		encodedData[169] = 57;
		encodedData[170] = 82;
		encodedData[171] = 62;
		encodedData[172] = 125;
		encodedData[173] = 64;
		encodedData[174] = 86;
		encodedData[175] = 92;
		encodedData[176] = -53;
		encodedData[177] = 78;
		encodedData[178] = 83;
		encodedData[179] = 96;
		encodedData[180] = -124;
		encodedData[181] = 30;
		encodedData[182] = -44;
		encodedData[183] = 105;
		encodedData[184] = -29;
		encodedData[185] = -74;
		encodedData[186] = -23;
		encodedData[187] = -104;
		encodedData[188] = 119;
		encodedData[189] = -44;
		encodedData[190] = 104;
		encodedData[191] = -116;
		encodedData[192] = -9;
		encodedData[193] = 85;
		encodedData[194] = 124;
		encodedData[195] = 52;
		encodedData[196] = -118;
		encodedData[197] = -113;
		encodedData[198] = -29;
		encodedData[199] = 100;
		encodedData[200] = 110;
		encodedData[201] = 127;
		encodedData[202] = -32;
		encodedData[203] = -86;
		encodedData[204] = -38;
		encodedData[205] = 50;
		encodedData[206] = 80;
		encodedData[207] = 101;
		encodedData[208] = 101;
		encodedData[209] = 125;
		encodedData[210] = -20;
		encodedData[211] = -8;
		encodedData[212] = 17;
		encodedData[213] = -19;
		encodedData[214] = 12;
		encodedData[215] = 60;
		encodedData[216] = -39;
		encodedData[217] = 103;
		encodedData[218] = 59;
		encodedData[219] = -83;
		encodedData[220] = 47;
		encodedData[221] = 11;
		encodedData[222] = -56;
		encodedData[223] = -40;
		encodedData[224] = -104;
		encodedData[225] = 81;
		encodedData[226] = -80;
		encodedData[227] = -54;
		encodedData[228] = 17;
		encodedData[229] = 117;
		encodedData[230] = -64;
		encodedData[231] = 70;
		encodedData[232] = -24;
		encodedData[233] = -79;
		encodedData[234] = 95;
		encodedData[235] = 83;
		encodedData[236] = -75;
		encodedData[237] = 30;
		encodedData[238] = 86;
		encodedData[239] = -18;
		encodedData[240] = 92;
		encodedData[241] = -16;
		encodedData[242] = 59;
		encodedData[243] = 56;
		encodedData[244] = 50;
		encodedData[245] = -28;
		encodedData[246] = -30;
		encodedData[247] = -120;
		encodedData[248] = 81;
		encodedData[249] = 71;
		encodedData[250] = 56;
		encodedData[251] = 39;
		encodedData[252] = 20;
		encodedData[253] = -127;
		encodedData[254] = -98;
		encodedData[255] = -99;
		encodedData[256] = -83;
		encodedData[257] = 120;
		encodedData[258] = 91;
		encodedData[259] = -98;
		encodedData[260] = 90;
		encodedData[261] = 83;
		encodedData[262] = -77;
		encodedData[263] = 53;
		encodedData[264] = -47;
		encodedData[265] = 39;
		encodedData[266] = -59;
		encodedData[267] = -53;
		encodedData[268] = -9;
		encodedData[269] = 89;
		encodedData[270] = 121;
		encodedData[271] = 44;
		encodedData[272] = 37;
		encodedData[273] = 56;
		encodedData[274] = -46;
		encodedData[275] = -95;
		encodedData[276] = -103;
		encodedData[277] = 80;
		encodedData[278] = -59;
		encodedData[279] = -106;
		encodedData[280] = -123;
		encodedData[281] = -121;
		encodedData[282] = -112;
		encodedData[283] = 5;
		encodedData[284] = -104;
		encodedData[285] = 17;
		encodedData[286] = 1;
		encodedData[287] = -95;
		encodedData[288] = 82;
		encodedData[289] = 1;
		encodedData[290] = -53;
		encodedData[291] = 1;
		encodedData[292] = 1;
		encodedData[293] = 92;
		encodedData[294] = 87;
		encodedData[295] = 49;
		encodedData[296] = 91;
		encodedData[297] = 58;
		encodedData[298] = 100;
		encodedData[299] = -113;
		encodedData[300] = -96;
		encodedData[301] = -32;
		encodedData[302] = -47;
		encodedData[303] = 18;
		encodedData[304] = 0;
		encodedData[305] = 115;
		encodedData[306] = -13;
		encodedData[307] = 72;
		encodedData[308] = 65;
		encodedData[309] = 125;
		encodedData[310] = -1;
		encodedData[311] = 26;
		encodedData[312] = -67;
		encodedData[313] = 30;
		encodedData[314] = -49;
		encodedData[315] = 86;
		encodedData[316] = 46;
		encodedData[317] = 41;
		encodedData[318] = -50;
		encodedData[319] = 52;
		encodedData[320] = -12;
		encodedData[321] = 31;
		encodedData[322] = -54;
		encodedData[323] = -116;
		encodedData[324] = -116;
		encodedData[325] = 43;
		encodedData[326] = 38;
		encodedData[327] = -18;
		encodedData[328] = 53;
		encodedData[329] = 37;
		encodedData[330] = -40;
		encodedData[331] = 45;
		encodedData[332] = 90;
		encodedData[333] = 64;
		encodedData[334] = -46;
		encodedData[335] = -59;
		encodedData[336] = 121;
		encodedData[337] = 21;
		encodedData[338] = -100;
		encodedData[339] = -53;
		encodedData[340] = 80;
		encodedData[341] = 70;
		encodedData[342] = 74;
		encodedData[343] = -54;
		encodedData[344] = 82;
		encodedData[345] = -102;
		encodedData[346] = 90;
		encodedData[347] = 57;
		encodedData[348] = -114;
		encodedData[349] = -15;
		encodedData[350] = 116;
		encodedData[351] = -128;
		encodedData[352] = -30;
		encodedData[353] = 12;
		encodedData[354] = -96;
		encodedData[355] = -106;
		encodedData[356] = 100;
		encodedData[357] = -103;
		encodedData[358] = -27;
		encodedData[359] = 82;
		encodedData[360] = 30;
		encodedData[361] = -78;
		encodedData[362] = -20;
		encodedData[363] = -36;
		encodedData[364] = 106;
		encodedData[365] = 35;
		encodedData[366] = -79;
		encodedData[367] = 116;
		encodedData[368] = 124;
		encodedData[369] = 34;
		encodedData[370] = -68;
		encodedData[371] = 1;
		encodedData[372] = -47;
		encodedData[373] = 17;
		encodedData[374] = 94;
		encodedData[375] = -72;
		encodedData[376] = 69;
		encodedData[377] = 82;
		encodedData[378] = 41;
		encodedData[379] = 42;
		encodedData[380] = 54;
		encodedData[381] = 80;
		encodedData[382] = -50;
		encodedData[383] = -12;
		encodedData[384] = -117;
		encodedData[385] = 119;
		encodedData[386] = -61;
		encodedData[387] = -48;
		encodedData[388] = -57;
		encodedData[389] = -47;
		encodedData[390] = -104;
		encodedData[391] = -92;
		encodedData[392] = 77;
		encodedData[393] = -93;
		encodedData[394] = -28;
		encodedData[395] = -19;
		encodedData[396] = 14;
		encodedData[397] = -22;
		encodedData[398] = -111;
		encodedData[399] = -47;
		encodedData[400] = 1;
		encodedData[401] = 95;
		encodedData[402] = -9;
		encodedData[403] = 14;
		encodedData[404] = -88;
		encodedData[405] = -70;
		encodedData[406] = -27;
		encodedData[407] = 47;
		encodedData[408] = 106;
		encodedData[409] = 44;
		encodedData[410] = 17;
		encodedData[411] = -101;
		encodedData[412] = 33;
		encodedData[413] = -109;
		encodedData[414] = 125;
		encodedData[415] = -74;
		encodedData[416] = 40;
		encodedData[417] = -56;
		encodedData[418] = -30;
		encodedData[419] = -85;
		encodedData[420] = 65;
		encodedData[421] = -84;
		encodedData[422] = -20;
		encodedData[423] = -106;
		encodedData[424] = -49;
		encodedData[425] = 78;
		encodedData[426] = 122;
		encodedData[427] = -37;
		encodedData[428] = 113;
		encodedData[429] = -41;
		encodedData[430] = -100;
		encodedData[431] = 38;
		encodedData[432] = -18;
		encodedData[433] = -40;
		encodedData[434] = -61;
		encodedData[435] = 124;
		encodedData[436] = 83;
		encodedData[437] = -88;
		encodedData[438] = 58;
		encodedData[439] = -112;
		encodedData[440] = -25;
		encodedData[441] = 101;
		encodedData[442] = 120;
		encodedData[443] = 55;
		encodedData[444] = -52;
		encodedData[445] = -31;
		encodedData[446] = -2;
		encodedData[447] = -119;
		encodedData[448] = 57;
		encodedData[449] = 84;
		encodedData[450] = 48;
		encodedData[451] = -115;
		encodedData[452] = -102;
		encodedData[453] = 27;
		encodedData[454] = 81;
		encodedData[455] = -46;
		encodedData[456] = 18;
		encodedData[457] = 1;
		encodedData[458] = -21;
		encodedData[459] = -97;
		encodedData[460] = 1;
		encodedData[461] = 34;
		encodedData[462] = 96;
		encodedData[463] = 53;
		encodedData[464] = 42;
		encodedData[465] = 14;
		encodedData[466] = 4;
		encodedData[467] = 101;
		encodedData[468] = -79;
		encodedData[469] = -17;
		encodedData[470] = -61;
		encodedData[471] = 40;
		encodedData[472] = -113;
		encodedData[473] = 124;
		encodedData[474] = -31;
		encodedData[475] = -2;
		encodedData[476] = -85;
		encodedData[477] = -104;
		encodedData[478] = 120;
		encodedData[479] = 45;
		encodedData[480] = 68;
		encodedData[481] = -62;
		encodedData[482] = 68;
		encodedData[483] = 15;
		encodedData[484] = -83;
		encodedData[485] = 69;
		encodedData[486] = 105;
		encodedData[487] = 43;
		encodedData[488] = -14;
		encodedData[489] = 12;
		encodedData[490] = 59;
		encodedData[491] = 110;
		encodedData[492] = 85;
		encodedData[493] = -98;
		encodedData[494] = -36;
		encodedData[495] = 104;
		encodedData[496] = -74;
		encodedData[497] = 6;
		encodedData[498] = 92;
		encodedData[499] = 98;
		encodedData[500] = 39;
		encodedData[501] = -59;
		encodedData[502] = 124;
		encodedData[503] = -36;
		encodedData[504] = 114;
		encodedData[505] = -11;
		encodedData[506] = -18;
		encodedData[507] = 64;
		encodedData[508] = -124;
		encodedData[509] = -104;
		encodedData[510] = -29;
		encodedData[511] = 66;
		encodedData[512] = -17;
		encodedData[513] = 83;
		encodedData[514] = 94;
		encodedData[515] = 115;
		encodedData[516] = 70;
		encodedData[517] = 29;
		encodedData[518] = 70;
		encodedData[519] = 9;
		encodedData[520] = -23;
		encodedData[521] = -67;
		encodedData[522] = -79;
		encodedData[523] = 7;
		encodedData[524] = 17;
		encodedData[525] = -90;
		encodedData[526] = -55;
		encodedData[527] = 94;
		encodedData[528] = -111;
		encodedData[529] = -21;
		encodedData[530] = -12;
		encodedData[531] = -66;
		encodedData[532] = 111;
		encodedData[533] = -107;
		encodedData[534] = -78;
		encodedData[535] = -91;
		encodedData[536] = 22;
		encodedData[537] = -99;
		encodedData[538] = -85;
		encodedData[539] = 9;
		encodedData[540] = 28;
		encodedData[541] = -64;
		encodedData[542] = 105;
		encodedData[543] = 127;
		encodedData[544] = 106;
		encodedData[545] = 45;
		encodedData[546] = 115;
		encodedData[547] = -6;
		encodedData[548] = -72;
		encodedData[549] = 95;
		encodedData[550] = -43;
		encodedData[551] = -24;
		encodedData[552] = -26;
		encodedData[553] = 124;
		encodedData[554] = 97;
		encodedData[555] = 96;
		encodedData[556] = -54;
		encodedData[557] = -23;
		encodedData[558] = -87;
		encodedData[559] = 65;
		encodedData[560] = 89;
		encodedData[561] = -22;
		encodedData[562] = 19;
		encodedData[563] = 55;
		encodedData[564] = -120;
		encodedData[565] = 74;
		encodedData[566] = 81;
		encodedData[567] = -70;
		encodedData[568] = 60;
		encodedData[569] = -34;
		encodedData[570] = 31;
		encodedData[571] = -74;
		encodedData[572] = 25;
		encodedData[573] = -36;
		encodedData[574] = 42;
		encodedData[575] = 104;
		encodedData[576] = 91;
		encodedData[577] = 44;
		encodedData[578] = -101;
		encodedData[579] = -67;
		encodedData[580] = 75;
		encodedData[581] = 95;
		encodedData[582] = 21;
		encodedData[583] = 94;
		encodedData[584] = 105;
		encodedData[585] = -113;
		encodedData[586] = -43;
		encodedData[587] = 52;
		encodedData[588] = -13;
		encodedData[589] = 79;
		encodedData[590] = -106;
		encodedData[591] = -5;
		encodedData[592] = 79;
		encodedData[593] = -106;
		encodedData[594] = -16;
		encodedData[595] = -128;
		encodedData[596] = 13;
		encodedData[597] = 28;
		encodedData[598] = 101;
		encodedData[599] = 106;
		encodedData[600] = 23;
		encodedData[601] = -21;
		encodedData[602] = 127;
		encodedData[603] = -39;
		encodedData[604] = -19;
		encodedData[605] = -87;
		encodedData[606] = 36;
		encodedData[607] = 10;
		encodedData[608] = -72;
		encodedData[609] = -91;
		encodedData[610] = 65;
		encodedData[611] = 59;
		encodedData[612] = 1;
		encodedData[613] = -2;
		encodedData[614] = 84;
		encodedData[615] = 91;
		encodedData[616] = -13;
		encodedData[617] = -84;
		encodedData[618] = -85;
		encodedData[619] = -55;
		encodedData[620] = -78;
		encodedData[621] = -41;
		encodedData[622] = 25;
		encodedData[623] = -8;
		encodedData[624] = -122;
		encodedData[625] = 122;
		encodedData[626] = -105;
		encodedData[627] = 85;
		encodedData[628] = 5;
		encodedData[629] = 114;
		encodedData[630] = 62;
		encodedData[631] = -120;
		encodedData[632] = 118;
		encodedData[633] = 122;
		encodedData[634] = -127;
		encodedData[635] = 27;
		encodedData[636] = -116;
		encodedData[637] = 86;
		encodedData[638] = -25;
		encodedData[639] = 19;
		encodedData[640] = -22;
		encodedData[641] = -8;
		encodedData[642] = 37;
		encodedData[643] = -27;
		encodedData[644] = 68;
		encodedData[645] = 69;
		encodedData[646] = 105;
		encodedData[647] = 69;
		encodedData[648] = -101;
		encodedData[649] = -19;
		encodedData[650] = 11;
		encodedData[651] = 61;
		encodedData[652] = 7;
		encodedData[653] = -28;
		encodedData[654] = -53;
		encodedData[655] = 82;
		encodedData[656] = -34;
		encodedData[657] = -94;
		encodedData[658] = -22;
		encodedData[659] = -120;
		encodedData[660] = -122;
		encodedData[661] = 11;
		encodedData[662] = -51;
		encodedData[663] = -34;
		encodedData[664] = -115;
		encodedData[665] = -68;
		encodedData[666] = -10;
		encodedData[667] = 11;
		encodedData[668] = 97;
		encodedData[669] = -56;
		encodedData[670] = -55;
		encodedData[671] = -12;
		encodedData[672] = 20;
		encodedData[673] = -127;
		encodedData[674] = -55;
		encodedData[675] = 60;
		encodedData[676] = -102;
		encodedData[677] = -74;
		encodedData[678] = 113;
		encodedData[679] = -76;
		encodedData[680] = -60;
		encodedData[681] = 12;
		encodedData[682] = 8;
		encodedData[683] = 45;
		encodedData[684] = -113;
		encodedData[685] = 46;
		encodedData[686] = -108;
		encodedData[687] = -98;
		encodedData[688] = 8;
		encodedData[689] = 60;
		encodedData[690] = 90;
		encodedData[691] = 89;
		encodedData[692] = 52;
		encodedData[693] = 90;
		encodedData[694] = -59;
		encodedData[695] = 3;
		encodedData[696] = 18;
		encodedData[697] = 23;
		encodedData[698] = -73;
		encodedData[699] = -27;
		encodedData[700] = -12;
		encodedData[701] = -24;
		encodedData[702] = 110;
		encodedData[703] = -113;
		encodedData[704] = -89;
		encodedData[705] = -20;
		encodedData[706] = 88;
		encodedData[707] = 121;
		encodedData[708] = 109;
		encodedData[709] = -36;
		encodedData[710] = 24;
		encodedData[711] = 76;
		encodedData[712] = -115;
		encodedData[713] = 125;
		encodedData[714] = -19;
		encodedData[715] = -63;
		encodedData[716] = 102;
		encodedData[717] = -42;
		encodedData[718] = 64;
		encodedData[719] = -69;
		encodedData[720] = 124;
		encodedData[721] = 82;
		encodedData[722] = 116;
		encodedData[723] = -37;
		encodedData[724] = -53;
		encodedData[725] = -90;
		encodedData[726] = -45;
		encodedData[727] = -50;
		encodedData[728] = 126;
		encodedData[729] = 103;
		encodedData[730] = -27;
		encodedData[731] = 43;
		encodedData[732] = -37;
		encodedData[733] = 32;
		encodedData[734] = -41;
		encodedData[735] = -55;
		encodedData[736] = 95;
		encodedData[737] = -50;
		encodedData[738] = 83;
		encodedData[739] = -66;
		encodedData[740] = 49;
		encodedData[741] = 29;
		encodedData[742] = 100;
		encodedData[743] = -81;
		encodedData[744] = -48;
		encodedData[745] = -21;
		encodedData[746] = 122;
		encodedData[747] = 79;
		encodedData[748] = 55;
		encodedData[749] = 83;
		encodedData[750] = 99;
		encodedData[751] = -90;
		encodedData[752] = -2;
		encodedData[753] = 31;
		encodedData[754] = -54;
		encodedData[755] = 86;
		encodedData[756] = 30;
		encodedData[757] = 73;
		encodedData[758] = -31;
		encodedData[759] = -7;
		encodedData[760] = -86;
		encodedData[761] = -14;
		encodedData[762] = -60;
		encodedData[763] = 56;
		encodedData[764] = -112;
		encodedData[765] = -108;
		encodedData[766] = -91;
		encodedData[767] = 111;
		encodedData[768] = -100;
		encodedData[769] = -65;
		encodedData[770] = 57;
		encodedData[771] = -103;
		encodedData[772] = -104;
		encodedData[773] = 62;
		encodedData[774] = 99;
		encodedData[775] = 69;
		encodedData[776] = -13;
		encodedData[777] = -112;
		encodedData[778] = 1;
		encodedData[779] = 76;
		encodedData[780] = 109;
		encodedData[781] = 23;
		encodedData[782] = -84;
		encodedData[783] = 122;
		encodedData[784] = 124;
		encodedData[785] = -64;
		encodedData[786] = 85;
		encodedData[787] = -63;
		encodedData[788] = 35;
		encodedData[789] = -85;
		encodedData[790] = -52;
		encodedData[791] = -118;
		encodedData[792] = -4;
		encodedData[793] = -86;
		encodedData[794] = -44;
		encodedData[795] = -27;
		encodedData[796] = 56;
		encodedData[797] = 58;
		encodedData[798] = -59;
		encodedData[799] = -75;
		encodedData[800] = -120;
		encodedData[801] = 64;
		encodedData[802] = 102;
		encodedData[803] = 64;
		encodedData[804] = -56;
		encodedData[805] = -10;
		encodedData[806] = -57;
		encodedData[807] = 39;
		encodedData[808] = -49;
		encodedData[809] = -94;
		encodedData[810] = 68;
		encodedData[811] = -59;
		encodedData[812] = 22;
		encodedData[813] = -14;
		encodedData[814] = 118;
		encodedData[815] = 2;
		encodedData[816] = 50;
		encodedData[817] = -21;
		encodedData[818] = -61;
		encodedData[819] = 8;
		encodedData[820] = -103;
		encodedData[821] = -47;
		encodedData[822] = -81;
		encodedData[823] = 0;
		encodedData[824] = -83;
		encodedData[825] = 40;
		encodedData[826] = 63;
		encodedData[827] = 76;
		encodedData[828] = -120;
		encodedData[829] = -6;
		encodedData[830] = -41;
		encodedData[831] = -74;
		encodedData[832] = -53;
		encodedData[833] = -35;
		encodedData[834] = 79;
		encodedData[835] = -99;
		encodedData[836] = -46;
		encodedData[837] = 120;
		encodedData[838] = 40;
		encodedData[839] = -120;
		encodedData[840] = 38;
		encodedData[841] = 18;
		encodedData[842] = 3;
		encodedData[843] = 92;
		encodedData[844] = -97;
		encodedData[845] = 36;
		encodedData[846] = 105;
		encodedData[847] = 50;
		encodedData[848] = -35;
		encodedData[849] = -66;
		encodedData[850] = -79;
		encodedData[851] = -10;
		encodedData[852] = -41;
		encodedData[853] = 86;
		encodedData[854] = 9;
		encodedData[855] = -64;
		encodedData[856] = 123;
		encodedData[857] = -76;
		encodedData[858] = -78;
		encodedData[859] = 58;
		encodedData[860] = 21;
		encodedData[861] = -109;
		encodedData[862] = -124;
		encodedData[863] = 70;
		encodedData[864] = 16;
		encodedData[865] = -107;
		encodedData[866] = -84;
		encodedData[867] = 52;
		encodedData[868] = -93;
		encodedData[869] = 90;
		encodedData[870] = -1;
		encodedData[871] = -1;
		encodedData[872] = 96;
		encodedData[873] = -33;
		encodedData[874] = 66;
		encodedData[875] = -120;
		encodedData[876] = 45;
		encodedData[877] = 6;
		encodedData[878] = 12;
		encodedData[879] = 79;
		encodedData[880] = 6;
		encodedData[881] = -25;
		encodedData[882] = -8;
		encodedData[883] = -34;
		encodedData[884] = -29;
		encodedData[885] = -72;
		encodedData[886] = -5;
		encodedData[887] = 33;
		encodedData[888] = -6;
		encodedData[889] = -100;
		encodedData[890] = 53;
		encodedData[891] = -13;
		encodedData[892] = -59;
		encodedData[893] = -85;
		encodedData[894] = 26;
		encodedData[895] = 102;
		encodedData[896] = -85;
		encodedData[897] = 41;
		encodedData[898] = -37;
		encodedData[899] = 73;
		encodedData[900] = -92;
		encodedData[901] = 25;
		encodedData[902] = -18;
		encodedData[903] = 23;
		encodedData[904] = -69;
		encodedData[905] = -50;
		encodedData[906] = 30;
		encodedData[907] = -17;
		encodedData[908] = 30;
		encodedData[909] = -44;
		encodedData[910] = -25;
		encodedData[911] = 7;
		encodedData[912] = 29;
		encodedData[913] = -61;
		encodedData[914] = -101;
		encodedData[915] = 11;
		encodedData[916] = 33;
		encodedData[917] = -70;
		encodedData[918] = 117;
		encodedData[919] = -98;
		encodedData[920] = 124;
		encodedData[921] = 67;
		encodedData[922] = -20;
		encodedData[923] = 49;
		encodedData[924] = 110;
		encodedData[925] = -32;
		encodedData[926] = 104;
		encodedData[927] = 94;
		encodedData[928] = -117;
		encodedData[929] = 30;
		encodedData[930] = -115;
		encodedData[931] = 34;
		encodedData[932] = -6;
		encodedData[933] = 86;
		encodedData[934] = 95;
		encodedData[935] = -8;
		encodedData[936] = 9;
		encodedData[937] = -43;
		encodedData[938] = -22;
		encodedData[939] = -30;
		encodedData[940] = -90;
		encodedData[941] = 96;
		encodedData[942] = -109;
		encodedData[943] = -103;
		encodedData[944] = 99;
		encodedData[945] = -109;
		encodedData[946] = 16;
		encodedData[947] = -22;
		encodedData[948] = 10;
		encodedData[949] = 27;
		encodedData[950] = 4;
		encodedData[951] = -38;
		encodedData[952] = -61;
		encodedData[953] = 73;
		encodedData[954] = 90;
		encodedData[955] = 61;
		encodedData[956] = -122;
		encodedData[957] = 27;
		encodedData[958] = 28;
		encodedData[959] = 64;
		encodedData[960] = 124;
		encodedData[961] = -120;
		encodedData[962] = -78;
		encodedData[963] = 124;
		encodedData[964] = -128;
		encodedData[965] = 54;
		encodedData[966] = -91;
		encodedData[967] = 91;
		encodedData[968] = -19;
		encodedData[969] = 87;
		encodedData[970] = 70;
		encodedData[971] = -13;
		encodedData[972] = -84;
		encodedData[973] = 117;
		encodedData[974] = 82;
		encodedData[975] = -108;
		encodedData[976] = -16;
		encodedData[977] = -11;
		encodedData[978] = 114;
		encodedData[979] = -39;
		encodedData[980] = -76;
		encodedData[981] = -57;
		encodedData[982] = -95;
		encodedData[983] = -79;
		encodedData[984] = -6;
		encodedData[985] = 44;
		encodedData[986] = 38;
		encodedData[987] = 20;
		encodedData[988] = 57;
		encodedData[989] = 52;
		encodedData[990] = -88;
		encodedData[991] = -26;
		encodedData[992] = 96;
		encodedData[993] = 20;
		encodedData[994] = 13;
		encodedData[995] = 77;
		encodedData[996] = 9;
		encodedData[997] = -11;
		encodedData[998] = 63;
		encodedData[999] = 20;
		encodedData[1000] = -65;
		encodedData[1001] = 67;
		encodedData[1002] = 98;
		encodedData[1003] = -62;
		encodedData[1004] = 0;
		encodedData[1005] = 45;
		encodedData[1006] = 32;
		encodedData[1007] = -51;
		encodedData[1008] = -21;
		encodedData[1009] = 15;
		encodedData[1010] = 1;
		encodedData[1011] = -26;
		encodedData[1012] = 45;
		encodedData[1013] = -110;
		encodedData[1014] = 8;
		encodedData[1015] = 53;
		encodedData[1016] = -100;
		encodedData[1017] = -86;
		encodedData[1018] = 91;
		encodedData[1019] = 20;
		encodedData[1020] = 76;
		encodedData[1021] = -71;
		encodedData[1022] = 32;
		encodedData[1023] = -21;
		encodedData[1024] = 84;
		encodedData[1025] = -79;
		encodedData[1026] = 36;
		encodedData[1027] = 40;
		encodedData[1028] = 127;
		encodedData[1029] = 27;
		encodedData[1030] = -79;
		encodedData[1031] = 82;
		encodedData[1032] = 97;
		encodedData[1033] = -23;
		encodedData[1034] = 109;
		encodedData[1035] = -51;
		encodedData[1036] = -100;
		encodedData[1037] = 16;
		encodedData[1038] = -54;
		encodedData[1039] = -120;
		encodedData[1040] = -120;
		encodedData[1041] = -21;
		encodedData[1042] = 127;
		encodedData[1043] = -51;
		encodedData[1044] = 113;
		encodedData[1045] = 106;
		encodedData[1046] = 27;
		encodedData[1047] = 119;
		encodedData[1048] = -6;
		encodedData[1049] = 72;
		encodedData[1050] = 106;
		encodedData[1051] = -78;
		encodedData[1052] = 31;
		encodedData[1053] = 92;
		encodedData[1054] = 63;
		encodedData[1055] = -2;
		encodedData[1056] = 99;
		encodedData[1057] = 32;
		encodedData[1058] = -86;
		encodedData[1059] = 42;
		encodedData[1060] = -112;
		encodedData[1061] = 21;
		encodedData[1062] = 60;
		encodedData[1063] = 46;
		encodedData[1064] = -43;
		encodedData[1065] = 85;
		encodedData[1066] = 94;
		encodedData[1067] = 68;
		encodedData[1068] = 98;
		encodedData[1069] = -7;
		encodedData[1070] = -80;
		encodedData[1071] = -114;
		encodedData[1072] = 74;
		encodedData[1073] = 12;
		encodedData[1074] = -91;
		encodedData[1075] = -119;
		encodedData[1076] = 90;
		encodedData[1077] = 103;
		encodedData[1078] = 57;
		encodedData[1079] = 19;
		encodedData[1080] = -62;
		encodedData[1081] = -23;
		encodedData[1082] = 121;
		encodedData[1083] = 26;
		encodedData[1084] = 98;
		encodedData[1085] = 42;
		encodedData[1086] = 85;
		encodedData[1087] = 10;
		encodedData[1088] = -125;
		encodedData[1089] = -22;
		encodedData[1090] = -110;
		encodedData[1091] = 30;
		encodedData[1092] = 34;
		encodedData[1093] = -14;
		encodedData[1094] = 79;
		encodedData[1095] = 92;
		encodedData[1096] = -42;
		encodedData[1097] = -2;
		encodedData[1098] = 10;
		encodedData[1099] = -52;
		encodedData[1100] = -42;
		encodedData[1101] = -65;
		encodedData[1102] = 29;
		encodedData[1103] = -91;
		encodedData[1104] = -27;
		encodedData[1105] = 90;
		encodedData[1106] = 115;
		encodedData[1107] = 71;
		encodedData[1108] = -80;
		encodedData[1109] = 65;
		encodedData[1110] = 30;
		encodedData[1111] = 49;
		encodedData[1112] = -16;
		encodedData[1113] = -33;
		encodedData[1114] = -121;
		encodedData[1115] = -59;
		encodedData[1116] = -17;
		encodedData[1117] = 112;
		encodedData[1118] = -90;
		encodedData[1119] = 79;
		encodedData[1120] = -58;
		encodedData[1121] = -69;
		encodedData[1122] = -53;
		encodedData[1123] = 46;
		encodedData[1124] = 88;
		encodedData[1125] = 15;
		encodedData[1126] = -34;
		encodedData[1127] = 116;
		encodedData[1128] = 70;
		encodedData[1129] = -65;
		encodedData[1130] = -57;
		encodedData[1131] = -47;
		encodedData[1132] = -94;
		encodedData[1133] = -52;
		encodedData[1134] = -80;
		encodedData[1135] = -7;
		encodedData[1136] = -108;
		encodedData[1137] = 44;
		encodedData[1138] = -68;
		encodedData[1139] = -123;
		encodedData[1140] = 6;
		encodedData[1141] = 95;
		encodedData[1142] = 38;
		encodedData[1143] = 50;
		encodedData[1144] = 48;
		encodedData[1145] = -13;
		encodedData[1146] = -19;
		encodedData[1147] = -73;
		encodedData[1148] = 87;
		encodedData[1149] = 35;
		encodedData[1150] = 42;
		encodedData[1151] = -7;
		encodedData[1152] = -84;
		encodedData[1153] = 40;
		encodedData[1154] = 125;
		encodedData[1155] = -84;
		encodedData[1156] = -21;
		encodedData[1157] = 37;
		encodedData[1158] = 4;
		encodedData[1159] = -117;
		encodedData[1160] = -117;
		encodedData[1161] = 7;
		encodedData[1162] = 126;
		encodedData[1163] = -96;
		encodedData[1164] = -68;
		encodedData[1165] = -95;
		encodedData[1166] = -113;
		encodedData[1167] = -26;
		encodedData[1168] = 70;
		encodedData[1169] = 16;
		encodedData[1170] = -66;
		encodedData[1171] = -104;
		encodedData[1172] = -13;
		encodedData[1173] = 30;
		encodedData[1174] = -92;
		encodedData[1175] = 53;
		encodedData[1176] = 79;
		encodedData[1177] = 112;
		encodedData[1178] = 39;
		encodedData[1179] = 19;
		encodedData[1180] = -35;
		encodedData[1181] = -83;
		encodedData[1182] = -70;
		encodedData[1183] = 27;
		encodedData[1184] = 86;
		encodedData[1185] = -46;
		encodedData[1186] = 4;
		encodedData[1187] = 74;
		encodedData[1188] = 73;
		encodedData[1189] = 102;
		encodedData[1190] = -13;
		encodedData[1191] = -29;
		encodedData[1192] = -80;
		encodedData[1193] = 85;
		encodedData[1194] = -49;
		encodedData[1195] = 101;
		encodedData[1196] = 118;
		encodedData[1197] = 90;
		encodedData[1198] = -108;
		encodedData[1199] = 1;
		encodedData[1200] = 99;
		encodedData[1201] = -2;
		encodedData[1202] = 77;
		encodedData[1203] = -14;
		encodedData[1204] = -124;
		encodedData[1205] = 23;
		encodedData[1206] = -38;
		encodedData[1207] = 118;
		encodedData[1208] = 9;
		encodedData[1209] = -72;
		encodedData[1210] = 38;
		encodedData[1211] = 49;
		encodedData[1212] = 98;
		encodedData[1213] = -80;
		encodedData[1214] = 103;
		encodedData[1215] = -56;
		encodedData[1216] = -22;
		encodedData[1217] = -121;
		encodedData[1218] = 5;
		encodedData[1219] = -87;
		encodedData[1220] = 126;
		encodedData[1221] = 65;
		encodedData[1222] = -121;
		encodedData[1223] = 6;
		encodedData[1224] = 2;
		encodedData[1225] = 43;
		encodedData[1226] = -85;
		encodedData[1227] = -93;
		encodedData[1228] = 78;
		encodedData[1229] = 18;
		encodedData[1230] = -27;
		encodedData[1231] = -48;
		encodedData[1232] = -123;
		encodedData[1233] = 33;
		encodedData[1234] = -38;
		encodedData[1235] = 70;
		encodedData[1236] = -46;
		encodedData[1237] = 117;
		encodedData[1238] = 89;
		encodedData[1239] = -84;
		encodedData[1240] = -106;
		encodedData[1241] = 76;
		encodedData[1242] = 87;
		encodedData[1243] = 37;
		encodedData[1244] = 103;
		encodedData[1245] = 68;
		encodedData[1246] = -50;
		encodedData[1247] = -38;
		encodedData[1248] = 21;
		encodedData[1249] = 121;
		encodedData[1250] = -24;
		encodedData[1251] = -113;
		encodedData[1252] = 48;
		encodedData[1253] = 95;
		encodedData[1254] = 11;
		encodedData[1255] = -114;
		encodedData[1256] = -78;
		encodedData[1257] = 52;
		encodedData[1258] = 10;
		encodedData[1259] = -19;
		encodedData[1260] = 124;
		encodedData[1261] = -59;
		encodedData[1262] = 113;
		encodedData[1263] = 67;
		encodedData[1264] = -61;
		encodedData[1265] = -21;
		encodedData[1266] = 64;
		encodedData[1267] = -100;
		encodedData[1268] = -123;
		encodedData[1269] = -41;
		encodedData[1270] = -88;
		encodedData[1271] = 12;
		encodedData[1272] = -80;
		encodedData[1273] = -79;
		encodedData[1274] = 71;
		encodedData[1275] = -70;
		encodedData[1276] = 92;
		encodedData[1277] = 63;
		encodedData[1278] = 23;
		encodedData[1279] = -116;
		encodedData[1280] = -74;
		encodedData[1281] = 122;
		encodedData[1282] = 43;
		encodedData[1283] = -128;
		encodedData[1284] = 115;
		encodedData[1285] = 31;
		encodedData[1286] = 30;
		encodedData[1287] = 44;
		encodedData[1288] = -34;
		encodedData[1289] = -28;
		encodedData[1290] = -100;
		encodedData[1291] = -26;
		encodedData[1292] = 5;
		encodedData[1293] = 49;
		encodedData[1294] = 86;
		encodedData[1295] = 78;
		encodedData[1296] = 58;
		encodedData[1297] = -114;
		encodedData[1298] = -117;
		encodedData[1299] = 19;
		encodedData[1300] = -58;
		encodedData[1301] = 70;
		encodedData[1302] = 14;
		encodedData[1303] = 59;
		encodedData[1304] = -60;
		encodedData[1305] = 83;
		encodedData[1306] = -7;
		encodedData[1307] = -1;
		encodedData[1308] = 75;
		encodedData[1309] = -75;
		encodedData[1310] = -85;
		encodedData[1311] = -32;
		encodedData[1312] = -17;
		encodedData[1313] = 8;
		encodedData[1314] = -12;
		encodedData[1315] = 24;
		encodedData[1316] = 71;
		encodedData[1317] = -51;
		encodedData[1318] = 113;
		encodedData[1319] = 18;
		encodedData[1320] = -7;
		encodedData[1321] = 76;
		encodedData[1322] = 108;
		encodedData[1323] = 1;
		encodedData[1324] = 78;
		encodedData[1325] = 83;
		encodedData[1326] = 8;
		encodedData[1327] = 59;
		encodedData[1328] = 13;
		encodedData[1329] = -113;
		encodedData[1330] = -25;
		encodedData[1331] = -10;
		encodedData[1332] = 48;
		encodedData[1333] = -124;
		encodedData[1334] = 16;
		encodedData[1335] = -65;
		encodedData[1336] = -102;
		encodedData[1337] = 90;
		encodedData[1338] = 3;
		encodedData[1339] = -88;
		encodedData[1340] = 107;
		encodedData[1341] = -48;
		encodedData[1342] = -42;
		encodedData[1343] = -104;
		encodedData[1344] = 27;
		encodedData[1345] = 11;
		encodedData[1346] = 110;
		encodedData[1347] = 26;
		encodedData[1348] = 2;
		encodedData[1349] = -12;
		encodedData[1350] = -109;
		encodedData[1351] = -66;
		encodedData[1352] = 55;
		encodedData[1353] = -116;
		encodedData[1354] = 17;
		encodedData[1355] = -65;
		encodedData[1356] = 114;
		encodedData[1357] = 36;
		encodedData[1358] = 77;
		encodedData[1359] = 24;
		encodedData[1360] = 56;
		encodedData[1361] = -72;
		encodedData[1362] = -77;
		encodedData[1363] = -44;
		encodedData[1364] = 84;
		encodedData[1365] = -45;
		encodedData[1366] = -63;
		encodedData[1367] = -113;
		encodedData[1368] = 59;
		encodedData[1369] = 112;
		encodedData[1370] = -5;
		encodedData[1371] = -36;
		encodedData[1372] = 79;
		encodedData[1373] = -7;
		encodedData[1374] = -107;
		encodedData[1375] = -108;
		encodedData[1376] = 22;
		encodedData[1377] = -94;
		encodedData[1378] = -24;
		encodedData[1379] = 52;
		encodedData[1380] = -18;
		encodedData[1381] = -85;
		encodedData[1382] = -108;
		encodedData[1383] = 113;
		encodedData[1384] = -76;
		encodedData[1385] = 103;
		encodedData[1386] = 101;
		encodedData[1387] = 84;
		encodedData[1388] = 65;
		encodedData[1389] = 117;
		encodedData[1390] = 48;
		encodedData[1391] = -51;
		encodedData[1392] = 109;
		encodedData[1393] = -36;
		encodedData[1394] = 83;
		encodedData[1395] = 80;
		encodedData[1396] = -48;
		encodedData[1397] = 97;
		encodedData[1398] = -112;
		encodedData[1399] = 35;
		encodedData[1400] = -44;
		encodedData[1401] = 61;
		encodedData[1402] = 9;
		encodedData[1403] = -77;
		encodedData[1404] = 84;
		encodedData[1405] = 109;
		encodedData[1406] = 45;
		encodedData[1407] = -111;
		encodedData[1408] = 29;
		encodedData[1409] = 21;
		encodedData[1410] = 102;
		encodedData[1411] = 67;
		encodedData[1412] = 82;
		encodedData[1413] = 17;
		encodedData[1414] = -104;
		encodedData[1415] = -81;
		encodedData[1416] = -122;
		encodedData[1417] = 62;
		encodedData[1418] = 62;
		encodedData[1419] = 38;
		encodedData[1420] = 21;
		encodedData[1421] = -40;
		encodedData[1422] = 62;
		encodedData[1423] = -94;
		encodedData[1424] = -3;
		encodedData[1425] = 104;
		encodedData[1426] = -78;
		encodedData[1427] = 73;
		encodedData[1428] = -98;
		encodedData[1429] = 45;
		encodedData[1430] = 97;
		encodedData[1431] = -80;
		encodedData[1432] = 41;
		encodedData[1433] = 53;
		encodedData[1434] = 3;
		encodedData[1435] = 122;
		encodedData[1436] = -70;
		encodedData[1437] = -52;
		encodedData[1438] = 82;
		encodedData[1439] = 117;
		encodedData[1440] = 126;
		encodedData[1441] = -123;
		encodedData[1442] = 42;
		encodedData[1443] = -8;
		encodedData[1444] = -79;
		encodedData[1445] = -127;
		encodedData[1446] = 109;
		encodedData[1447] = -127;
		encodedData[1448] = 1;
		encodedData[1449] = -128;
		encodedData[1450] = 30;
		encodedData[1451] = 11;
		encodedData[1452] = -37;
		encodedData[1453] = 56;
		encodedData[1454] = -36;
		encodedData[1455] = 4;
		encodedData[1456] = -65;
		encodedData[1457] = 19;
		encodedData[1458] = -24;
		encodedData[1459] = -40;
		encodedData[1460] = -6;
		encodedData[1461] = 91;
		encodedData[1462] = 6;
		encodedData[1463] = 124;
		encodedData[1464] = 86;
		encodedData[1465] = 111;
		encodedData[1466] = -41;
		encodedData[1467] = 108;
		encodedData[1468] = -56;
		encodedData[1469] = 121;
		encodedData[1470] = -41;
		encodedData[1471] = -40;
		encodedData[1472] = -79;
		encodedData[1473] = 82;
		encodedData[1474] = -122;
		encodedData[1475] = -128;
		encodedData[1476] = -46;
		encodedData[1477] = 89;
		encodedData[1478] = 70;
		encodedData[1479] = 89;
		encodedData[1480] = 65;
		encodedData[1481] = 124;
		encodedData[1482] = 25;
		encodedData[1483] = -100;
		encodedData[1484] = -66;
		encodedData[1485] = -93;
		encodedData[1486] = -96;
		encodedData[1487] = 33;
		encodedData[1488] = -23;
		encodedData[1489] = 127;
		encodedData[1490] = -68;
		encodedData[1491] = 117;
		encodedData[1492] = -84;
		encodedData[1493] = 116;
		encodedData[1494] = 110;
		encodedData[1495] = -114;
		encodedData[1496] = 104;
		encodedData[1497] = -4;
		encodedData[1498] = 115;
		encodedData[1499] = -73;
		encodedData[1500] = -92;
		encodedData[1501] = -9;
		encodedData[1502] = 57;
		encodedData[1503] = 28;
		encodedData[1504] = -46;
		encodedData[1505] = 43;
		encodedData[1506] = -103;
		encodedData[1507] = -19;
		encodedData[1508] = 67;
		encodedData[1509] = -97;
		encodedData[1510] = -8;
		encodedData[1511] = 24;
		encodedData[1512] = 86;
		encodedData[1513] = -7;
		encodedData[1514] = -68;
		encodedData[1515] = 46;
		encodedData[1516] = -88;
		encodedData[1517] = 40;
		encodedData[1518] = 60;
		encodedData[1519] = -81;
		encodedData[1520] = 98;
		encodedData[1521] = 120;
		encodedData[1522] = -1;
		encodedData[1523] = -41;
		encodedData[1524] = 23;
		encodedData[1525] = -117;
		encodedData[1526] = 35;
		encodedData[1527] = -102;
		encodedData[1528] = 81;
		encodedData[1529] = -9;
		encodedData[1530] = -82;
		encodedData[1531] = -85;
		encodedData[1532] = 101;
		encodedData[1533] = -16;
		encodedData[1534] = -50;
		encodedData[1535] = -78;
		encodedData[1536] = -5;
		encodedData[1537] = -58;
		encodedData[1538] = -90;
		encodedData[1539] = -53;
		encodedData[1540] = -35;
		encodedData[1541] = 90;
		encodedData[1542] = 57;
		encodedData[1543] = 59;
		encodedData[1544] = 85;
		encodedData[1545] = -16;
		encodedData[1546] = -20;
		encodedData[1547] = 116;
		encodedData[1548] = 96;
		encodedData[1549] = 118;
		encodedData[1550] = 101;
		encodedData[1551] = -85;
		encodedData[1552] = 10;
		encodedData[1553] = 2;
		encodedData[1554] = -42;
		encodedData[1555] = 59;
		encodedData[1556] = 29;
		encodedData[1557] = 17;
		encodedData[1558] = -75;
		encodedData[1559] = -66;
		encodedData[1560] = 112;
		encodedData[1561] = 52;
		encodedData[1562] = 39;
		encodedData[1563] = -97;
		encodedData[1564] = 34;
		encodedData[1565] = -31;
		encodedData[1566] = 18;
		encodedData[1567] = 18;
		encodedData[1568] = -15;
		encodedData[1569] = 79;
		encodedData[1570] = -4;
		encodedData[1571] = 80;
		encodedData[1572] = 70;
		encodedData[1573] = 40;
		encodedData[1574] = 46;
		encodedData[1575] = -127;
		encodedData[1576] = 111;
		encodedData[1577] = -27;
		encodedData[1578] = 81;
		encodedData[1579] = 41;
		encodedData[1580] = -118;
		encodedData[1581] = 84;
		encodedData[1582] = -96;
		encodedData[1583] = 80;
		encodedData[1584] = 42;
		encodedData[1585] = 118;
		encodedData[1586] = -84;
		encodedData[1587] = -53;
		encodedData[1588] = -23;
		encodedData[1589] = -110;
		encodedData[1590] = -33;
		encodedData[1591] = 121;
		encodedData[1592] = 123;
		encodedData[1593] = 2;
		encodedData[1594] = 14;
		encodedData[1595] = -86;
		encodedData[1596] = -38;
		encodedData[1597] = -65;
		encodedData[1598] = -17;
		encodedData[1599] = 44;
		encodedData[1600] = -30;
		encodedData[1601] = -125;
		encodedData[1602] = -99;
		encodedData[1603] = -109;
		encodedData[1604] = -117;
		encodedData[1605] = -8;
		encodedData[1606] = -73;
		encodedData[1607] = 6;
		encodedData[1608] = 35;
		encodedData[1609] = -50;
		encodedData[1610] = -41;
		encodedData[1611] = 126;
		encodedData[1612] = 30;
		encodedData[1613] = 71;
		encodedData[1614] = 9;
		encodedData[1615] = 54;
		encodedData[1616] = -54;
		encodedData[1617] = 100;
		encodedData[1618] = -99;
		encodedData[1619] = -42;
		encodedData[1620] = -101;
		encodedData[1621] = 86;
		encodedData[1622] = 36;
		encodedData[1623] = 36;
		encodedData[1624] = 78;
		encodedData[1625] = -15;
		encodedData[1626] = 77;
		encodedData[1627] = -4;
		encodedData[1628] = -40;
		encodedData[1629] = 112;
		encodedData[1630] = -118;
		encodedData[1631] = -11;
		encodedData[1632] = -79;
		encodedData[1633] = 14;
		encodedData[1634] = -113;
		encodedData[1635] = -112;
		encodedData[1636] = 8;
		encodedData[1637] = 4;
		encodedData[1638] = -26;
		encodedData[1639] = 127;
		encodedData[1640] = -97;
		encodedData[1641] = 91;
		encodedData[1642] = 83;
		encodedData[1643] = -18;
		encodedData[1644] = -27;
		encodedData[1645] = -118;
		encodedData[1646] = -117;
		encodedData[1647] = -116;
		encodedData[1648] = -81;
		encodedData[1649] = -104;
		encodedData[1650] = 50;
		encodedData[1651] = -56;
		encodedData[1652] = 8;
		encodedData[1653] = 78;
		encodedData[1654] = -21;
		encodedData[1655] = -39;
		encodedData[1656] = -33;
		encodedData[1657] = -57;
		encodedData[1658] = -115;
		encodedData[1659] = -28;
		encodedData[1660] = 111;
		encodedData[1661] = 1;
		encodedData[1662] = 124;
		encodedData[1663] = -42;
		encodedData[1664] = 10;
		encodedData[1665] = -20;
		encodedData[1666] = -52;
		encodedData[1667] = 48;
		encodedData[1668] = -82;
		encodedData[1669] = 47;
		encodedData[1670] = -123;
		encodedData[1671] = -65;
		encodedData[1672] = 50;
		encodedData[1673] = -113;
		encodedData[1674] = -11;
		encodedData[1675] = -33;
		encodedData[1676] = 4;
		encodedData[1677] = 23;
		encodedData[1678] = -70;
		encodedData[1679] = -93;
		encodedData[1680] = 114;
		encodedData[1681] = 73;
		encodedData[1682] = -47;
		encodedData[1683] = -117;
		encodedData[1684] = -19;
		encodedData[1685] = -67;
		encodedData[1686] = -116;
		encodedData[1687] = -91;
		encodedData[1688] = -49;
		encodedData[1689] = -4;
		encodedData[1690] = 55;
		encodedData[1691] = 66;
		encodedData[1692] = -89;
		encodedData[1693] = 85;
		encodedData[1694] = -64;
		encodedData[1695] = -1;
		encodedData[1696] = 40;
		encodedData[1697] = 4;
		encodedData[1698] = 14;
		encodedData[1699] = -90;
		encodedData[1700] = 125;
		encodedData[1701] = 116;
		encodedData[1702] = -68;
		encodedData[1703] = 29;
		encodedData[1704] = 19;
		encodedData[1705] = -46;
		encodedData[1706] = -107;
		encodedData[1707] = 91;
		encodedData[1708] = 48;
		encodedData[1709] = 23;
		encodedData[1710] = -83;
		encodedData[1711] = 41;
		encodedData[1712] = -37;
		encodedData[1713] = -30;
		encodedData[1714] = -113;
		encodedData[1715] = 100;
		encodedData[1716] = -78;
		encodedData[1717] = 14;
		encodedData[1718] = 16;
		encodedData[1719] = 126;
		encodedData[1720] = 16;
		encodedData[1721] = 48;
		encodedData[1722] = -61;
		encodedData[1723] = -18;
		encodedData[1724] = -80;
		encodedData[1725] = 44;
		encodedData[1726] = -10;
		encodedData[1727] = 104;
		encodedData[1728] = 19;
		encodedData[1729] = 46;
		encodedData[1730] = -84;
		encodedData[1731] = 25;
		encodedData[1732] = 71;
		encodedData[1733] = -41;
		encodedData[1734] = 12;
		encodedData[1735] = -87;
		encodedData[1736] = 93;
		encodedData[1737] = -85;
		encodedData[1738] = 108;
		encodedData[1739] = -3;
		encodedData[1740] = 63;
		encodedData[1741] = -126;
		encodedData[1742] = -66;
		encodedData[1743] = -4;
		encodedData[1744] = 84;
		encodedData[1745] = 119;
		encodedData[1746] = -27;
		encodedData[1747] = 66;
		encodedData[1748] = 105;
		encodedData[1749] = 104;
		encodedData[1750] = -45;
		encodedData[1751] = 101;
		encodedData[1752] = 39;
		encodedData[1753] = 95;
		encodedData[1754] = -5;
		encodedData[1755] = -85;
		encodedData[1756] = 93;
		encodedData[1757] = -67;
		encodedData[1758] = -93;
		encodedData[1759] = -95;
		encodedData[1760] = -7;
		encodedData[1761] = -77;
		encodedData[1762] = 69;
		encodedData[1763] = 72;
		encodedData[1764] = 29;
		encodedData[1765] = -61;
		encodedData[1766] = 64;
		encodedData[1767] = -76;
		encodedData[1768] = 52;
		encodedData[1769] = -93;
		encodedData[1770] = -87;
		encodedData[1771] = -55;
		encodedData[1772] = 99;
		encodedData[1773] = -33;
		encodedData[1774] = 57;
		encodedData[1775] = 0;
		encodedData[1776] = 108;
		encodedData[1777] = 46;
		encodedData[1778] = 84;
		encodedData[1779] = 127;
		encodedData[1780] = -43;
		encodedData[1781] = 86;
		encodedData[1782] = 56;
		encodedData[1783] = 125;
		encodedData[1784] = -55;
		encodedData[1785] = -26;
		encodedData[1786] = -83;
		encodedData[1787] = 103;
		encodedData[1788] = -77;
		encodedData[1789] = 39;
		encodedData[1790] = -37;
		encodedData[1791] = 79;
		encodedData[1792] = 37;
		encodedData[1793] = -55;
		encodedData[1794] = 7;
		encodedData[1795] = 75;
		encodedData[1796] = -81;
		encodedData[1797] = 124;
		encodedData[1798] = -14;
		encodedData[1799] = -108;
		encodedData[1800] = 40;
		encodedData[1801] = -114;
		encodedData[1802] = 17;
		encodedData[1803] = -33;
		encodedData[1804] = 2;
		encodedData[1805] = -32;
		encodedData[1806] = -49;
		encodedData[1807] = -81;
		encodedData[1808] = -22;
		encodedData[1809] = -92;
		encodedData[1810] = 119;
		encodedData[1811] = -107;
		encodedData[1812] = 90;
		encodedData[1813] = -24;
		encodedData[1814] = -81;
		encodedData[1815] = -8;
		encodedData[1816] = -19;
		encodedData[1817] = -32;
		encodedData[1818] = 19;
		encodedData[1819] = 112;
		encodedData[1820] = -61;
		encodedData[1821] = 83;
		encodedData[1822] = -101;
		encodedData[1823] = 102;
		encodedData[1824] = -77;
		encodedData[1825] = 17;
		encodedData[1826] = -80;
		encodedData[1827] = -107;
		encodedData[1828] = 90;
		encodedData[1829] = -86;
		encodedData[1830] = -1;
		encodedData[1831] = -29;
		encodedData[1832] = -1;
		encodedData[1833] = 48;
		encodedData[1834] = -14;
		encodedData[1835] = 39;
		encodedData[1836] = 116;
		encodedData[1837] = -42;
		encodedData[1838] = -74;
		encodedData[1839] = -42;
		encodedData[1840] = -22;
		encodedData[1841] = 54;
		encodedData[1842] = 109;
		encodedData[1843] = -64;
		encodedData[1844] = 21;
		encodedData[1845] = 113;
		encodedData[1846] = 29;
		encodedData[1847] = 118;
		encodedData[1848] = 41;
		encodedData[1849] = 59;
		encodedData[1850] = 113;
		encodedData[1851] = -123;
		encodedData[1852] = -118;
		encodedData[1853] = -83;
		encodedData[1854] = -111;
		encodedData[1855] = 34;
		encodedData[1856] = -24;
		encodedData[1857] = 8;
		encodedData[1858] = -51;
		encodedData[1859] = -26;
		encodedData[1860] = -122;
		encodedData[1861] = 86;
		encodedData[1862] = 13;
		encodedData[1863] = -54;
		encodedData[1864] = 34;
		encodedData[1865] = -128;
		encodedData[1866] = 126;
		encodedData[1867] = 96;
		encodedData[1868] = -28;
		encodedData[1869] = -79;
		encodedData[1870] = 102;
		encodedData[1871] = 103;
		encodedData[1872] = 37;
		encodedData[1873] = -84;
		encodedData[1874] = 90;
		encodedData[1875] = -2;
		encodedData[1876] = -52;
		encodedData[1877] = -28;
		encodedData[1878] = 97;
		encodedData[1879] = 95;
		encodedData[1880] = -14;
		encodedData[1881] = 18;
		encodedData[1882] = -19;
		encodedData[1883] = -34;
		encodedData[1884] = -115;
		encodedData[1885] = -36;
		encodedData[1886] = 29;
		encodedData[1887] = 59;
		encodedData[1888] = -27;
		encodedData[1889] = 93;
		encodedData[1890] = 97;
		encodedData[1891] = 67;
		encodedData[1892] = 42;
		encodedData[1893] = 60;
		encodedData[1894] = -63;
		encodedData[1895] = -74;
		encodedData[1896] = 50;
		encodedData[1897] = 43;
		encodedData[1898] = -88;
		encodedData[1899] = -20;
		encodedData[1900] = 8;
		encodedData[1901] = 53;
		encodedData[1902] = 16;
		encodedData[1903] = 60;
		encodedData[1904] = -75;
		encodedData[1905] = -29;
		encodedData[1906] = 62;
		encodedData[1907] = 73;
		encodedData[1908] = 65;
		encodedData[1909] = -128;
		encodedData[1910] = -59;
		encodedData[1911] = -82;
		encodedData[1912] = 45;
		encodedData[1913] = -33;
		encodedData[1914] = -113;
		encodedData[1915] = 101;
		encodedData[1916] = 74;
		encodedData[1917] = -11;
		encodedData[1918] = 62;
		encodedData[1919] = 57;
		encodedData[1920] = -108;
		encodedData[1921] = -124;
		encodedData[1922] = 30;
		encodedData[1923] = 30;
		encodedData[1924] = 121;
		encodedData[1925] = 68;
		encodedData[1926] = 66;
		encodedData[1927] = 41;
		encodedData[1928] = 18;
		encodedData[1929] = -99;
		encodedData[1930] = 106;
		encodedData[1931] = 124;
		encodedData[1932] = -113;
		encodedData[1933] = -15;
		encodedData[1934] = 73;
		encodedData[1935] = 10;
		encodedData[1936] = 33;
		encodedData[1937] = 17;
		encodedData[1938] = 121;
		encodedData[1939] = 53;
		encodedData[1940] = 24;
		encodedData[1941] = 0;
		encodedData[1942] = 41;
		encodedData[1943] = -102;
		encodedData[1944] = 99;
		encodedData[1945] = -79;
		encodedData[1946] = 70;
		encodedData[1947] = -107;
		encodedData[1948] = 91;
		encodedData[1949] = -6;
		encodedData[1950] = -10;
		encodedData[1951] = 63;
		encodedData[1952] = 101;
		encodedData[1953] = -4;
		encodedData[1954] = -82;
		encodedData[1955] = -5;
		encodedData[1956] = -49;
		encodedData[1957] = -24;
		encodedData[1958] = 46;
		encodedData[1959] = 0;
		encodedData[1960] = -82;
		encodedData[1961] = 7;
		encodedData[1962] = 46;
		encodedData[1963] = -90;
		encodedData[1964] = 108;
		encodedData[1965] = 42;
		encodedData[1966] = 52;
		encodedData[1967] = 42;
		encodedData[1968] = 40;
		encodedData[1969] = 72;
		encodedData[1970] = 64;
		encodedData[1971] = 70;
		encodedData[1972] = 103;
		encodedData[1973] = -76;
		encodedData[1974] = -125;
		encodedData[1975] = -41;
		encodedData[1976] = -79;
		encodedData[1977] = -77;
		encodedData[1978] = 61;
		encodedData[1979] = -69;
		encodedData[1980] = 23;
		encodedData[1981] = -76;
		encodedData[1982] = 58;
		encodedData[1983] = 94;
		encodedData[1984] = -65;
		encodedData[1985] = -61;
		encodedData[1986] = 89;
		encodedData[1987] = -91;
		encodedData[1988] = -118;
		encodedData[1989] = 38;
		encodedData[1990] = 5;
		encodedData[1991] = 68;
		encodedData[1992] = -104;
		encodedData[1993] = -1;
		encodedData[1994] = -9;
		encodedData[1995] = 90;
		encodedData[1996] = 3;
		encodedData[1997] = -101;
		encodedData[1998] = -79;
		encodedData[1999] = 38;
		encodedData[2000] = 103;
		encodedData[2001] = -104;
		encodedData[2002] = -17;
		encodedData[2003] = 78;
		encodedData[2004] = -93;
		encodedData[2005] = 104;
		encodedData[2006] = 10;
		encodedData[2007] = -108;
		encodedData[2008] = -29;
		encodedData[2009] = 81;
		encodedData[2010] = -12;
		encodedData[2011] = 13;
		encodedData[2012] = 77;
		encodedData[2013] = -91;
		encodedData[2014] = -109;
		encodedData[2015] = -126;
		encodedData[2016] = 75;
		encodedData[2017] = 127;
		encodedData[2018] = 122;
		encodedData[2019] = -47;
		encodedData[2020] = -116;
		encodedData[2021] = -70;
		encodedData[2022] = -14;
		encodedData[2023] = 64;
		encodedData[2024] = -67;
		encodedData[2025] = -126;
		encodedData[2026] = 35;
		encodedData[2027] = -88;
		encodedData[2028] = 59;
		encodedData[2029] = -121;
		encodedData[2030] = -103;
		encodedData[2031] = 39;
		encodedData[2032] = -42;
		encodedData[2033] = 89;
		encodedData[2034] = -7;
		encodedData[2035] = -98;
		encodedData[2036] = 3;
		encodedData[2037] = 45;
		encodedData[2038] = 112;
		encodedData[2039] = 29;
		encodedData[2040] = -115;
		encodedData[2041] = -68;
		encodedData[2042] = -94;
		encodedData[2043] = -44;
		encodedData[2044] = 124;
		encodedData[2045] = -55;
		encodedData[2046] = 62;
		encodedData[2047] = 102;
		encodedData[2048] = 21;
		encodedData[2049] = 112;
		encodedData[2050] = -58;
		encodedData[2051] = -47;
		encodedData[2052] = -32;
		encodedData[2053] = 16;
		encodedData[2054] = -51;
		encodedData[2055] = 97;
		encodedData[2056] = 27;
		encodedData[2057] = -81;
		encodedData[2058] = -105;
		encodedData[2059] = -17;
		encodedData[2060] = -25;
		encodedData[2061] = 31;
		encodedData[2062] = -94;
		encodedData[2063] = -29;
		encodedData[2064] = -22;
		encodedData[2065] = 120;
		encodedData[2066] = -4;
		encodedData[2067] = 8;
		encodedData[2068] = -39;
		encodedData[2069] = 20;
		encodedData[2070] = -124;
		encodedData[2071] = -70;
		encodedData[2072] = -110;
		encodedData[2073] = -49;
		encodedData[2074] = 105;
		encodedData[2075] = -50;
		encodedData[2076] = -73;
		encodedData[2077] = 5;
		encodedData[2078] = -18;
		encodedData[2079] = 120;
		encodedData[2080] = 110;
		encodedData[2081] = 53;
		encodedData[2082] = -13;
		encodedData[2083] = 116;
		encodedData[2084] = -57;
		encodedData[2085] = -55;
		encodedData[2086] = -35;
		encodedData[2087] = 87;
		encodedData[2088] = 105;
		encodedData[2089] = 46;
		encodedData[2090] = 92;
		encodedData[2091] = -86;
		encodedData[2092] = 121;
		encodedData[2093] = -102;
		encodedData[2094] = 76;
		encodedData[2095] = 0;
		encodedData[2096] = 124;
		encodedData[2097] = 17;
		encodedData[2098] = 15;
		encodedData[2099] = -91;
		encodedData[2100] = 23;
		encodedData[2101] = -4;
		encodedData[2102] = -67;
		encodedData[2103] = 30;
		encodedData[2104] = 41;
		encodedData[2105] = 32;
		encodedData[2106] = -73;
		encodedData[2107] = 47;
		encodedData[2108] = -41;
		encodedData[2109] = 84;
		encodedData[2110] = 83;
		encodedData[2111] = 7;
		encodedData[2112] = 29;
		encodedData[2113] = 82;
		encodedData[2114] = -43;
		encodedData[2115] = 90;
		encodedData[2116] = 82;
		encodedData[2117] = 8;
		encodedData[2118] = 105;
		encodedData[2119] = -50;
		encodedData[2120] = -3;
		encodedData[2121] = -125;
		encodedData[2122] = -100;
		encodedData[2123] = -109;
		encodedData[2124] = -33;
		encodedData[2125] = 114;
		encodedData[2126] = 46;
		encodedData[2127] = 82;
		encodedData[2128] = 13;
		encodedData[2129] = 82;
		encodedData[2130] = -84;
		encodedData[2131] = -25;
		encodedData[2132] = -35;
		encodedData[2133] = -9;
		encodedData[2134] = -85;
		encodedData[2135] = -60;
		encodedData[2136] = 61;
		encodedData[2137] = 83;
		encodedData[2138] = -92;
		encodedData[2139] = -98;
		encodedData[2140] = -14;
		encodedData[2141] = -43;
		encodedData[2142] = 101;
		encodedData[2143] = -21;
		encodedData[2144] = -109;
		encodedData[2145] = 17;
		encodedData[2146] = 21;
		encodedData[2147] = -126;
		encodedData[2148] = -89;
		encodedData[2149] = -48;
		encodedData[2150] = 5;
		encodedData[2151] = 82;
		encodedData[2152] = -122;
		encodedData[2153] = 120;
		encodedData[2154] = -61;
		encodedData[2155] = -83;
		encodedData[2156] = -25;
		encodedData[2157] = 46;
		encodedData[2158] = 53;
		encodedData[2159] = -100;
		encodedData[2160] = 109;
		encodedData[2161] = -126;
		encodedData[2162] = 110;
		encodedData[2163] = 101;
		encodedData[2164] = 126;
		encodedData[2165] = -120;
		encodedData[2166] = -91;
		encodedData[2167] = 0;
		encodedData[2168] = -119;
		encodedData[2169] = 102;
		encodedData[2170] = 43;
		encodedData[2171] = -103;
		encodedData[2172] = 13;
		encodedData[2173] = 118;
		encodedData[2174] = -33;
		encodedData[2175] = -118;
		encodedData[2176] = 91;
		encodedData[2177] = -37;
		encodedData[2178] = -63;
		encodedData[2179] = 18;
		encodedData[2180] = 126;
		encodedData[2181] = 1;
		encodedData[2182] = -2;
		encodedData[2183] = -51;
		encodedData[2184] = -25;
		encodedData[2185] = -124;
		encodedData[2186] = -125;
		encodedData[2187] = 91;
		encodedData[2188] = -100;
		encodedData[2189] = -18;
		encodedData[2190] = 72;
		encodedData[2191] = 78;
		encodedData[2192] = -67;
		// This is the last slot. Index 2193 is 2194 minus 1, which matches the length allocated
		// for encodedData.
		encodedData[2193] = 86;
	}


    private static Image bufferImage;
    static Image spriteSheet;
    public static int comboCount;
    public static int shotState;
    public static int piercing;
    private static int hopperVariant;
    private static short[] sineTable;       // 256 steps per turn, amplitude 1024
    private static short[] sqrtTable;       // sqrt(i << 8) for i < 256
    private static boolean tablesReady;
    public static int tileWidth;
    public static int tileHeight;
    private static byte[] tileMap;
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

    private static final void advanceHopper(boolean bounced) {
        // each routine only runs when its guard value matches the hashed check string
        if (GameCanvas.cosineKey != GameCanvas.hashString(GameCanvas.lookupKeys[16]) - GameCanvas.elapsedTime) {
            return;
        }
        if (bounced) {
            int halfWidth = GameCanvas.actorWidth >> 1;
            int halfHeight = GameCanvas.actorHeight >> 1;
            int dx = (GameCanvas.prevActorX >> 16) + halfWidth - GameCanvas.hopperSprite.posX;
            int dy = (GameCanvas.prevActorY >> 16) + halfHeight - GameCanvas.hopperSprite.posY;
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
            GameCanvas.actorSprite.posX = GameCanvas.prevActorX;
            GameCanvas.actorSprite.posY = GameCanvas.prevActorY;
        }
        GameCanvas.hopperStepsLeft--;
        int targetX = GameCanvas.hopperSprite.posX;
        int targetY = GameCanvas.hopperSprite.posY;
        boolean found = false;
        // There are six x, y pairs. A pair with either coordinate 0 counts as empty, and only the
        // first non-empty pair is used and cleared.
        for (int i = 0; i < 6; i++) {
            int index = i << 1;
            if (GameCanvas.hopperPoints[index] == 0 || GameCanvas.hopperPoints[index + 1] == 0) continue;
            GameCanvas.hopperFlight.posX = GameCanvas.hopperPoints[index];
            GameCanvas.hopperFlight.posY = GameCanvas.hopperPoints[index + 1];
            GameCanvas.hopperFlight.valueA = 0;
            int distance = GameCanvas.approxDistance(GameCanvas.hopperFlight.posX - GameCanvas.hopperSprite.posX, GameCanvas.hopperFlight.posY - GameCanvas.hopperSprite.posY);
            // The heading is the approximate distance times 8.
            GameCanvas.hopperFlight.valueB = distance << 3;
            GameCanvas.hopperPoints[index] = 0;
            GameCanvas.hopperPoints[index + 1] = 0;
            found = true;
            break;
        }
        // With no queued point, the target is finished: a stat counts it, an entity spawns by
        // type, a burst follows, and target becomes null.
        if (!found) {
            GameCanvas.countStat(10, 1);
            switch (GameCanvas.hopperVariant) {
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
            if (GameCanvas.distanceKey == GameCanvas.hashString(GameCanvas.lookupKeys[19]) - GameCanvas.elapsedTime) {
                for (int n = 0; n < 26; ++n) {
                    int angle = GameCanvas.nextRandom(255);
                    // The radius is 50 to 127, so radius * sin >> 10 stays within -127 to 127 and
                    // 128 plus it fits a byte.
                    int radius = 50 + GameCanvas.nextRandom(78);
                    // The packed value holds kind 11 in the low byte, the x offset in bits 8 to
                    // 15, and the y offset in bits 16 to 23.
                    GameCanvas.spawnEntity(burstX, burstY, 0xb | (128 + (radius * GameCanvas.sin(angle) >> 10) | 128 + (radius * GameCanvas.cos(angle) >> 10) << 8) << 8);
                }
            }
            GameCanvas.hopperSprite = null;
        }
        if (bounced) {
            // State 1 moves to 2 once, on the first bounce.
            if (GameCanvas.shotState == 1) {
                GameCanvas.shotState = 2;
                GameCanvas.spawnEntity(GameCanvas.actorSprite.posX >> 16, GameCanvas.actorSprite.posY >> 16, 2);
            }
            if (GameCanvas.piercing == 1) {
                GameCanvas.piercing = 0;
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
        GameCanvas.actorSprite.play(3 + GameCanvas.nextRandom(3), -1, false);
    }

    public static final void initLevel() {
        if (GameCanvas.levelKey != GameCanvas.hashString(GameCanvas.lookupKeys[9]) - GameCanvas.elapsedTime) {
            return;
        }
        // tileWidth 10 gives 10 * 12 << 9 = 61440; the multiply happens before the shift.
        GameCanvas.moveScaleX = GameCanvas.tileWidth * 12 << 9;
        GameCanvas.moveScaleY = GameCanvas.tileHeight * 12 << 9;
        GameCanvas.spriteData = DCTuxedo.spriteData;
        GameCanvas.hopperSprite = null;
        if (GameCanvas.spriteSheet == null) {
            GameCanvas.spriteSheet = Sprite.loadImage(393239, 0, 1);
        }
        // tablesReady is set before the fill, so the tables are built at most once per run.
        if (!GameCanvas.tablesReady && GameCanvas.tableKey == GameCanvas.hashString(GameCanvas.lookupKeys[6]) - GameCanvas.elapsedTime && !GameCanvas.tablesReady) {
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

    public static final int nextRandom(int bound) {
        if (GameCanvas.randomKey != GameCanvas.hashString(GameCanvas.lookupKeys[1]) - GameCanvas.elapsedTime) {
            return 0;
        }
        // This is a linear congruential step with wraparound. Only the low 16 bits are used below.
        GameCanvas.randomSeed = -1644122275 * GameCanvas.randomSeed - 1644122275;
        // The result is 0 to bound - 1. The unsigned shift keeps the product correct for bound up
        // to 65536.
        return bound * (GameCanvas.randomSeed & 0xffff) >>> 16;
    }

    public static int approxDistance(int x, int y) {
        if (GameCanvas.distanceKey != GameCanvas.hashString(GameCanvas.lookupKeys[19]) - GameCanvas.elapsedTime) {
            return 0;
        }
        int absY = Math.abs(y);
        int absX;
        // This adds 53/128 of the smaller side to the larger. For (3, 4): 4 + (159 >> 7) = 5.
        return Math.max(absX = Math.abs(x), absY) + (Math.min(absX, absY) * 53 >> 7);
    }

    public static final int sin(int angle) {
        if (GameCanvas.sineKey != GameCanvas.hashString(GameCanvas.lookupKeys[2]) - GameCanvas.elapsedTime) {
            return 0;
        }
        return GameCanvas.sineTable[angle & 0xff];
    }

    public static final int cos(int angle) {
        if (GameCanvas.cosineKey != GameCanvas.hashString(GameCanvas.lookupKeys[16]) - GameCanvas.elapsedTime) {
            return 0;
        }
        // Adding 64 is a quarter turn. The mask also wraps negative angles into the table.
        return GameCanvas.sineTable[angle + 64 & 0xff];
    }

    public static int sqrt(int value) {
        if (GameCanvas.sqrtKey != GameCanvas.hashString(GameCanvas.lookupKeys[11]) - GameCanvas.elapsedTime) {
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
        if (GameCanvas.splineKey != GameCanvas.hashString(GameCanvas.lookupKeys[13]) - GameCanvas.elapsedTime) {
            return 0;
        }
        int tSquared;
        int tCubed = (tSquared = t * t >> 12) * t >> 12;
        int[] points;
        return (((-(points = GameCanvas.splinePoints)[0] + points[2]) * t >> 12)
                + (((points[0] << 1) - 5 * points[1] + (points[2] << 2) - points[3]) * tSquared >> 12)
                + ((-points[0] + 3 * (points[1] - points[2]) + points[3]) * tCubed >> 12) >> 1) + points[1];
    }

    private static final void fillTileRow(int index, int step) {
        if (GameCanvas.levelKey != GameCanvas.hashString(GameCanvas.lookupKeys[9]) - GameCanvas.elapsedTime) {
            return;
        }
        int start = index;
        // skip empty tiles (127) to the first filled one
        for (; GameCanvas.tileMap[index] == 127; index += step) {}
        byte tile = GameCanvas.tileMap[index];
        // The fill tile replaces a replaceable tile only for horizontal steps of ±1.
        if ((step == -1 || step == 1) && GameCanvas.isReplaceableTile(tile)) {
            tile = Game.fillTile;
        }
        // This walks back toward start, copying the found tile over each cell up to and including
        // start.
        do {
            index -= step;
            GameCanvas.tileMap[index] = tile;
        } while (index != start);
    }

    // A tile with a row in Game.tileRules changes when it is hit or taken, so the left and right
    // padding gets the plain fill tile instead of a copy of it.
    private static final boolean isReplaceableTile(byte tile) {
        for (int i = 0; i < Game.tileRules.length; i++) {
            if (Game.tileRules[i][0] == tile) {
                return true;
            }
        }
        return false;
    }
   public static Sprite activeSprite;
   public static int frameCounter;
   public static int levelNumber;
   public static boolean progressAdvanced;
   private static int exitLeft;
   private static int exitTop;
   private static int exitBase;
   static Sprite[] parallaxLayers;
   static int[] parallaxColors;
   public static int mapCols;
   public static int mapRows;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int[][] entityData;
   public static int[] itemTable;
   public static int[] drawOrder;
   public static short[] physicsParams;
   private static int cameraBoundX;
   private static int cameraBoundY;
   private static int cameraBoundWidth;
   private static int cameraBoundHeight;
   static int maxEntityIndex;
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
            if (keyEval != hashString(lookupKeys[13]) - elapsedTime) {
                return;
            }
            int itemIndex = 0;
            hopperFlight = null;
            hopperSprite = null;
            altSprite = null;
            cursorSprite = null;
            hasDeathTiles = false;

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
                                && !LevelController.hasFlag(DCTuxedo.upgradeFlags, 64)) {
                            tile = Game.TILE_EXIT_OFF;
                        }

                        if (tile == Game.TILE_TOOTH || tile == Game.TILE_SPECIAL_TOOTH) {
                            countStat(14, 0);
                        }

                        if (tile == Game.TILE_BLOCK_DEATH) {
                            hasDeathTiles = true;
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
            if (integrityTokenE == hashString(lookupKeys[10]) - elapsedTime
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
            // unless they are overwritten. itemTable holds 20 items of three ints, and drawOrder
            // has room for every entity plus those 20 items.
            if (entityData == null) {
                entityData = new int[entityCount][];
                itemTable = new int[60];
                drawOrder = null;
                drawOrder = new int[entityCount + 20];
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
                        int debugFlag = input.read() >> 1 & 1;
                        int mapObjMode = input.read();
                        short target = input.readShort();
                        DCTuxedo.debugMode = debugFlag == 1;
                        DCTuxedo.muted = mapObjMode == 2;
                        DCTuxedo.bonusStage = mapObjMode == 3;
                        DCTuxedo.facingLeft = mapObjMode == 4;
                        levelTarget = target;
                        short mapObjDescRows = input.readShort();
                        input.read();

                        // With zero rows, the buffer from the previous load is kept.
                        if (mapObjDescRows > 0) {
                            physicsParams = null;
                            physicsParams = new short[mapObjDescRows];
                        }

                        for (int descIndex = 0; descIndex < mapObjDescRows; descIndex++) {
                            physicsParams[descIndex] = input.readShort();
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
                            mapPixelWidth = tileWidth * mapCols - 10;
                            mapPixelHeight = tileHeight * mapRows - 8;
                        } else if (DCTuxedo.facingLeft) {
                            tileWidth = 40;
                            tileHeight = 40;
                            mapPixelWidth = tileWidth * mapCols;
                            mapPixelHeight = tileHeight * mapRows;
                        } else {
                            tileWidth = 20;
                            tileHeight = 16;
                            // Only this mode sets these two values, 240 << 9 = 122880 and 192 << 9
                            // = 98304; the other modes keep earlier values.
                            moveScaleX = tileWidth * 12 << 9;
                            moveScaleY = tileHeight * 12 << 9;
                            mapPixelWidth = tileWidth * mapCols;
                            mapPixelHeight = tileHeight * mapRows;
                        }

                        // The start position is in 16.16 fixed point. Multiplication binds before
                        // the shift, so column 3 with 20-pixel tiles gives 60 << 16 = 3932160.
                        spawnX = mapObjDifficulty * tileWidth << 16;
                        spawnY = (mapObjEntryMode + padTop) * tileHeight << 16;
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
                        LevelController.scrollX = (input.read() + padLeft) * tileWidth - (DCTuxedo.screenWidth >> 1);
                        LevelController.scrollY = (input.read() + padTop) * tileHeight - (DCTuxedo.screenHeight >> 1);

                        if (LevelController.scrollX < 0) {
                            LevelController.scrollX = 0;
                        }

                        if (LevelController.scrollY < 0) {
                            LevelController.scrollY = 0;
                        }

                        if (LevelController.scrollX > mapPixelWidth - DCTuxedo.screenWidth) {
                            LevelController.scrollX = mapPixelWidth - DCTuxedo.screenWidth;
                        }

                        if (LevelController.scrollY > mapPixelHeight - DCTuxedo.screenHeight) {
                            LevelController.scrollY = mapPixelHeight - DCTuxedo.screenHeight;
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
                            spriteList[slot].valueA = targetCol << 16 | fractionX;
                            spriteList[slot].valueB = targetRow << 16 | fractionY;
                        }
                        break;
                    }

                    case 12: {
                        int variant;
                        // Only variants 0 and 1 have their own frames; every other value uses the
                        // third set.
                        hopperVariant = (variant = input.read()) + 1;
                        int hopperFrame;
                        int flightFrame;
                        if (variant == 0) {
                            hopperFrame = 4;
                            flightFrame = 3;
                        } else if (variant == 1) {
                            hopperFrame = 7;
                            flightFrame = 6;
                        } else {
                            hopperFrame = 10;
                            flightFrame = 9;
                        }

                        countStat(10, 0);
                        hopperSprite = new Sprite(spriteData[hopperFrame], true);
                        hopperFlight = new Sprite(spriteData[flightFrame], true);
                        hopperFlight.posX = 0;
                        hopperFlight.posY = 0;

                        // Six pixel points stored as x,y pairs.
                        hopperPoints = new int[12];

                        hopperSprite.posX = (input.read() + padLeft) * tileWidth;
                        hopperSprite.posY = (input.read() + padTop) * tileHeight;
                        hopperPoints[0] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[1] = (input.read() + padTop) * tileHeight;
                        hopperPoints[2] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[3] = (input.read() + padTop) * tileHeight;
                        hopperPoints[4] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[5] = (input.read() + padTop) * tileHeight;
                        hopperPoints[6] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[7] = (input.read() + padTop) * tileHeight;
                        hopperPoints[8] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[9] = (input.read() + padTop) * tileHeight;
                        hopperPoints[10] = (input.read() + padLeft) * tileWidth;
                        hopperPoints[11] = (input.read() + padTop) * tileHeight;
                        hopperStepsLeft = 1;
                        hopperSteps = 1;
                        // A point counts only if both coordinates are nonzero, so a point on
                        // column 0 or row 0 without padding is treated as absent. hopperStepsLeft and
                        // hopperSteps both end at 1 plus the number of points, at most 7.
                        for (int pair = 0; pair < 6; pair++) {
                            int pairIndex = pair << 1;
                            if (hopperPoints[pairIndex] != 0 && hopperPoints[pairIndex + 1] != 0) {
                                hopperStepsLeft++;
                                hopperSteps++;
                            }
                        }

                        int exitCol = input.read() + padLeft;
                        int exitRow = input.read() + padTop;
                        int depth = Math.abs(input.read());

                        cursorSprite = new Sprite(spriteData[32], true);
                        altSprite = new Sprite(spriteData[133], false);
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
                        Game.heading = input.readShort();
                        Game.speed = input.read();
                        Game.cameraX = input.readShort();
                        Game.cameraY = input.readShort();
                        // These are pixel offsets inside the tile, which are then stored in 16.16.
                        int machinePosX = baseX + input.read();
                        int machinePosY = baseY + input.read();
                        Game.launcherX = machinePosX << 16;
                        Game.launcherY = machinePosY << 16;
                        Game.delay = input.readShort();
                        break;
                    }

                    case 14: {
                        int conveyorCol = input.read() + padLeft;
                        int conveyorRow = input.read() + padTop;
                        short speed = input.readShort();
                        short length = input.readShort();
                        short phase = input.readShort();
                        Game.endX = conveyorCol * tileWidth;
                        // The conveyor sits on the bottom edge of its tile row.
                        Game.endY = (conveyorRow + 1) * tileHeight;
                        Game.dialSwingPercent = speed;
                        Game.dialSpeedPercent = length;
                        Game.mode = phase;
                        break;
                    }

                    case 15: {
                        int flagCol = input.read() + padLeft;
                        int flagRow = input.read() + padTop;
                        int offsetX = input.read();
                        input.read();
                        Game.hintX = flagCol * tileWidth + offsetX;
                        // Vertical centre of the tile.
                        Game.hintY = flagRow * tileHeight + (tileHeight >> 1);
                        break;
                    }

                    case 16: {
                        int areaCol = input.read() + padLeft;
                        int areaRow = input.read() + padTop;
                        int areaCols = input.read();
                        int areaRows = input.read();
                        cameraBoundX = areaCol * tileWidth;
                        cameraBoundY = areaRow * tileHeight;
                        cameraBoundWidth = areaCols * tileWidth;
                        cameraBoundHeight = areaRows * tileHeight;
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

                        // maxEntityIndex keeps the highest entity index seen and is not reset by a
                        // load.
                        if (maxEntityIndex < entityIndex) {
                            maxEntityIndex = entityIndex;
                        }
                        break;
                    }

                    case 19:
                        // Each item takes three ints: type + 1, x and y. The +1 keeps 0 free to
                        // mean an empty slot, which drawOrderY relies on. At most 20 items fit.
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
                if (DCTuxedo.levelStates.length > 39) {
                    DCTuxedo.levelStates[39] = 5;
                }

                if (keyGuardBattle == hashString(lookupKeys[3]) - elapsedTime) {
                    // Run twice so that entities switched on by the first pass can in turn switch
                    // on entities that link to them.
                    updateEntityFlags();
                    updateEntityFlags();
                    boolean found = false;
                    // progressLevel advances when a switched-on kind 3 entity belongs to the group
                    // one below it; it goes no higher than 4.
                    for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
                        if (entityData[entityIndex] != null && entityData[entityIndex][4] == 3
                                && DCTuxedo.levelStates[entityIndex] >= 2
                                && entityData[entityIndex][5] == DCTuxedo.progressLevel - 1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        switch (DCTuxedo.progressLevel) {
                            case 1:
                                DCTuxedo.progressLevel = 2;
                                progressAdvanced = true;
                                break;

                            case 2:
                                DCTuxedo.progressLevel = 3;
                                progressAdvanced = true;
                                break;

                            case 3:
                                DCTuxedo.progressLevel = 4;
                                progressAdvanced = true;
                                break;

                            default:
                                break;
                        }
                    }
                }

                if (keyGuardSelect == hashString(lookupKeys[17]) - elapsedTime) {
                    // Slot 0 of drawOrder is never written or sorted. Items are stored as 256 +
                    // index, so entity indices must stay below 256.
                    int orderCount = entityCount;
                    orderCount += 20;

                    // entities keep their index, items are stored as 256 + item index
                    for (int orderIndex = 1; orderIndex < orderCount; orderIndex++) {
                        if (orderIndex < entityCount) {
                            drawOrder[orderIndex] = orderIndex;
                        } else {
                            int item = orderIndex - entityCount;
                            drawOrder[orderIndex] = 256 + item;
                        }
                    }

                    // This is a bubble sort by y (drawOrderY). Empty entries cost Integer.MAX_VALUE
                    // and sink to the end. If drawOrderY's check fails, every cost is 0 and nothing
                    // moves.
                    boolean sorted;
                    do {
                        sorted = true;

                        for (int orderIndex = 1; orderIndex < orderCount - 1; orderIndex++) {
                            if (drawOrderY(drawOrder[orderIndex]) > drawOrderY(drawOrder[orderIndex + 1])) {
                                int swap = drawOrder[orderIndex];
                                drawOrder[orderIndex] = drawOrder[orderIndex + 1];
                                drawOrder[orderIndex + 1] = swap;
                                sorted = false;
                            }
                        }
                    } while (!sorted);
                }
            }

            input.close();
            Resources.clearCache(Resources.cacheClearMask);
            DCTuxedo.bonusEnabled = hopperSprite != null;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * This is the sort key for drawOrder entries. Values below 256 are entity indices and values
     * from 256 are item slots. It returns the pixel y, or Integer.MAX_VALUE for an empty entry.
     */
    private static int drawOrderY(int entry) {
        if (integrityTokenD != hashString(lookupKeys[8]) - elapsedTime) {
            return 0;
        }

        if (entry < 256) {
            if (entityData[entry] != null) {
                return entityData[entry][1];
            }
        } else {
            int itemBase = (entry - 256) * 3;

            if (itemTable[itemBase] != 0) {
                return itemTable[itemBase + 2];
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
        if (integrityTokenC != hashString(lookupKeys[5]) - elapsedTime) {
            return;
        }
        for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
            if (entityData[entityIndex] != null) {
                boolean linked = false;

                for (int link = 6; link <= 9; link++) {
                    if (entityData[entityIndex][link] > 0 && DCTuxedo.levelStates[entityData[entityIndex][link]] >= 2) {
                        linked = true;
                    }
                }

                if (linked && entityData[entityIndex][4] == 0) {
                    DCTuxedo.levelStates[entityIndex] = 2;
                } else if (linked && entityData[entityIndex][4] > 0 && DCTuxedo.levelStates[entityIndex] == 0) {
                    DCTuxedo.levelStates[entityIndex] = 1;
                }
            }
        }
    }

    /**
     * Themes are 0 to 3; any other value leaves the previous layers and colours. Colours are
     * 0xRRGGBB, in the order sky top, sky bottom, ground top, ground bottom, as drawBackdrop uses
     * them.
     */
    public static void applyBackdropTheme(int theme) {
        if (keyEval != hashString(lookupKeys[13]) - elapsedTime) {
            return;
        }

        if (parallaxLayers == null) {
            parallaxLayers = new Sprite[2];
        }

        if (parallaxColors == null) {
            parallaxColors = new int[] {0, 0, 0, 0};
        }

        if (theme == 0) {
            parallaxLayers[0] = new Sprite(spriteData[113], false);
            parallaxLayers[1] = new Sprite(spriteData[112], false);

            parallaxColors[0] = 16752725;
            parallaxColors[1] = 16776573;
            parallaxColors[2] = 10086143;
            parallaxColors[3] = 9272959;
        } else if (theme == 1) {
            parallaxLayers[0] = new Sprite(spriteData[115], false);
            parallaxLayers[1] = new Sprite(spriteData[114], false);

            parallaxColors[0] = 9161471;
            parallaxColors[1] = 16707585;
            parallaxColors[2] = 11132138;
            parallaxColors[3] = 16580607;
        } else if (theme == 2) {
            parallaxLayers[0] = new Sprite(spriteData[116], false);
            // This theme has no front layer; drawBackdrop skips the layer when it is null.
            parallaxLayers[1] = null;

            parallaxColors[0] = 5609137;
            parallaxColors[1] = 8678737;
            parallaxColors[2] = 8678737;
            parallaxColors[3] = 12870685;
        } else if (theme == 3) {
            parallaxLayers[0] = new Sprite(spriteData[117], false);
            parallaxLayers[1] = new Sprite(spriteData[118], false);

            parallaxColors[0] = 4572397;
            parallaxColors[1] = 15914200;
            parallaxColors[2] = 16777215;
            parallaxColors[3] = 11983859;
        }
    }

    public static void drawMap(Graphics g) {
        if (integrityTokenG != hashString(lookupKeys[18]) - elapsedTime) {
            return;
        }

        drawBackdrop(g, false);
        drawTiles(g, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, cameraX, cameraY);

        int viewWidth = DCTuxedo.screenWidth;
        int viewHeight = DCTuxedo.screenHeight;
        int scrollX = cameraX;
        int scrollY = cameraY;
        if (integrityTokenH == hashString(lookupKeys[19]) - elapsedTime) {
            // This is an overlay pass for tile values up to 11, cut from overlayTileImage in 20-pixel
            // cells. With an 80-pixel-wide sheet, tile 6 comes from x 40, y 20.
            int firstCol = scrollX / 20;
            int firstRow = scrollY / tileHeight;
            int lastCol = firstCol + viewWidth / 20 + 2;
            int lastRow = firstRow + viewHeight / tileHeight + 2;
            int offsetX = firstCol * 20 - scrollX;
            int drawY = (lastRow - 1) * tileHeight - scrollY;
            int shiftX = -offsetX;
            int drawX = 0;
            int sheetCols = overlayTileImage.getWidth() / 20;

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
                        g.drawImage(overlayTileImage, drawX - srcX - shiftX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    drawX += tileWidth;
                    tileIndex++;
                }
                drawY -= tileHeight;
                drawX = 0;
            }
            g.setClip(0, 0, Resources.canvasInstance.getWidth(), Resources.canvasInstance.getHeight());
        }
    }

    static void drawBackdrop(Graphics g, boolean noScroll) {
        if (keyGuardAttack != hashString(lookupKeys[15]) - elapsedTime) {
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
        if (noScroll) {
            shiftX = -parallaxLayers[0].getAnchorX();
            shiftY = 0;
        } else {
            // scroll the backdrop in proportion to the camera position
            int spanX = DCTuxedo.screenWidth - mapPixelWidth | 1;
            int spanY = DCTuxedo.screenHeight - mapPixelHeight | 1;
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

        Menu.drawGradient(g, 0, skyTop, DCTuxedo.screenWidth, 110, parallaxColors[0],
                parallaxColors[1], 5);
        Menu.drawGradient(g, 0, horizon, DCTuxedo.screenWidth, 110, parallaxColors[2],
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
            // The front layer drifts one full width every 4000 counts of DCTuxedo.parallaxTime, so a
            // 100-pixel layer at count 6000 is shifted 50 pixels.
            int scroll = (frontStep = parallaxLayers[1].getWidth()) * (DCTuxedo.parallaxTime % 4000) / 4000;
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
        if (integrityTokenE != hashString(lookupKeys[10]) - elapsedTime) {
            return 0;
        }

        for (int slot = 0; slot < spriteList.length; slot++) {
            if (spriteList[slot] == null) {
                spriteList[slot] = new Sprite(spriteData[frameIndexByType[type]], true);
                spriteList[slot].kind = type;
                spriteList[slot].posX = (x << 16) * tileWidth;
                spriteList[slot].posY = (y << 16) * tileHeight;
                spriteList[slot].valueA = x;
                // The target holds the tile column and the row below the sprite.
                spriteList[slot].valueB = y + 1;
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
    public static int spawnState;
    public static boolean spawnFlag;
    public static boolean modeFlag;
    private static int takenValueTotal;
    private static int placedValueTotal;
    private static int hitPointX;
    private static int hitPointY;
    public static int bounceFactor;
    public static int allowedMoveX;
    public static int allowedMoveY;

    // guard values, each compared against the hash of a lookup key minus elapsedTime
    static int integrityTokenA = 19526;
    private static long integrityTokenB = 1952935516;
    private static int keyBits = -1484669029;
    private static long KEY_EDGE = 1324138052;
    static int keyGuardMove = 1841584988;
    static long keyC7 = -1056868481;
    private static int keyGuardInit = -2127538284;
    static long keyDE = -679261524;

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
                // example, comboCount = 3 gives 8 | (3 << 8) = 776.
                comboCount++;
                if(comboCount > 1)
                {
                    spawnEntity(cx, cy, 8 | (comboCount << 8));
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
                            spriteList[i].draw(g, x, y);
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
                // cursorSprite and hopperSprite positions are plain pixels, not 16.16 like the
                // entries in spriteList.
                cursorSprite.draw(g, cursorSprite.posX - cameraX, cursorSprite.posY - cameraY);
            }
            else
            {
                altSprite.draw(g, cursorSprite.posX - cameraX, cursorSprite.posY - cameraY);
            }
        }

        if(integrityTokenD == (hashString(lookupKeys[8]) - elapsedTime) && (hopperSprite != null))
        {
            // flying to its target along an arc
            if((hopperFlight.posX != 0) && (hopperFlight.posY != 0))
            {
                // Interpolates from the item to the target by valueA / valueB. valueB must stay
                // non-zero while a target is set; the update clears the target and valueB
                // together.
                int px = hopperSprite.posX + ((hopperFlight.posX - hopperSprite.posX) * hopperFlight.valueA) / hopperFlight.valueB;
                int py = hopperSprite.posY + ((hopperFlight.posY - hopperSprite.posY) * hopperFlight.valueA) / hopperFlight.valueB;

                // The arc's sine argument runs from 0 at the start of the flight to 128 when
                // valueA reaches valueB.
                py += (-64 * sin((hopperFlight.valueA << 7) / hopperFlight.valueB)) >> 10;

                hopperFlight.draw(g, px - cameraX, py - cameraY);
            }
            else
            {
                hopperSprite.draw(g, hopperSprite.posX - cameraX, hopperSprite.posY - cameraY);
            }
        }
    }


    public static final void updateSprites(int delta)
    {
        if(keyGuardMove != (hashString(lookupKeys[4]) - elapsedTime))
        {
            return;
        }
        int screenWidth = actorWidth;
        int screenHeight = actorHeight;
        int screenLeft = (actorSprite.posX >> 16) - (screenWidth >> 1);
        int screenTop = (actorSprite.posY >> 16) - (screenHeight >> 1);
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
                        int recordOffset = spriteList[i].getFrameRecordOffset();
                        // The frame data holds the hit circle at recordOffset + 2: x offset, y
                        // offset, radius.
                        int baseIdx = recordOffset + 2;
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
                                savedX = prevActorX;
                                savedY = prevActorY;

                                //do correction
                                int dx = ((prevActorX >> 16) + halfScrWidth) - hitX;
                                int dy = ((prevActorY >> 16) + halfScrHeight) - hitY;
                                int dDist;

                                // OR-ing in 1 keeps the divisor at least 1 when the hit centre and
                                // the view centre coincide, so the two divisions below can never
                                // divide by zero.
                                dDist = sqrt((dx * dx) + (dy * dy)) | 1;

                                // The unit normal is scaled by 256, and the dot products below
                                // shift right by 8 to undo that scale. Here velocityX and
                                // velocityY are used as the x and y velocity, and the reflection
                                // is v - 2(v·n)n.
                                int unitX = (dx << 8) / dDist;
                                int unitY = (dy << 8) / dDist;

                                // reflect the velocity on the collision normal
                                dotVelocityNormal = ((velocityX * unitX) >> 8) + ((velocityY * unitY) >> 8);
                                // The reflected velocity is divided by 100 before it is scaled by
                                // physicsParams[6], so physicsParams[6] acts as a percentage and the
                                // remainder is lost. For example, a reflected component of 250
                                // with physicsParams[6] = 80 gives 250 / 100 * 80 = 160, not 200.
                                // Any component below 100 in magnitude becomes 0.
                                velocityX = (((-2 * ((dotVelocityNormal * unitX) >> 8)) + velocityX) / 100) * physicsParams[6];
                                velocityY = (((-2 * ((dotVelocityNormal * unitY) >> 8)) + velocityY) / 100) * physicsParams[6];

                                actorSprite.posX = savedX;
                                actorSprite.posY = savedY;

                                // Kind 3 bounces the player but is never removed.
                                if(kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8 || kind == 9
                                        || kind == 11 || kind == 12 || kind == 13)
                                {
                                    dropSprite(i);
                                }

                                // Moves 1 to 2 only once, so this spawn happens at most once.
                                if(shotState == 1)
                                {
                                    shotState = 2;
                                    spawnEntity((actorSprite.posX >> 16), (actorSprite.posY >> 16), 2);
                                }

                                if(piercing == 1)
                                {
                                    piercing = 0;
                                }

                                hitCount++;

                                if(kind == 3)
                                {
                                    spawnEntity((actorSprite.posX >> 16), (actorSprite.posY >> 16), 1);
                                }

                                if(LevelController.hasFlag(DCTuxedo.upgradeFlags, 1))
                                {
                                    // This is 15 * 60 = 900.
                                    LevelController.recoverTimer = 15 * 60;
                                }

                                actorSprite.play(3 + nextRandom(3), -1, false);
                            }
                        }
                    }
                    break;

                    case 15:
                    {
                        if((spriteList[i].switchState == 0))
                        {
                            // Only runs while switchState is 0. valueA and valueB hold the area's start
                            // tile above bit 16 and its size in the low byte. For example, (3 <<
                            // 16) | 4 covers columns 3 to 6.
                            if(checkHitboxes(screenLeft, screenTop, screenWidth, screenHeight, x, y, spriteList[i]))
                            {
                                // area start in the high bits, size in the low byte
                                int areaStartCol = spriteList[i].valueA >> 16;
                                int areaStartRow = spriteList[i].valueB >> 16;
                                int areaEndCol = areaStartCol + (spriteList[i].valueA & 0xff);
                                int areaEndRow = areaStartRow + (spriteList[i].valueB & 0xff);

                                for(int cx = spriteList[i].valueA >> 16;
                                        cx < areaEndCol; cx++)
                                {
                                    for(int cy = spriteList[i].valueB >> 16;
                                            cy < areaEndRow; cy++)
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

                                spriteList[i].setSwitchState(1);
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

        if(integrityTokenA == (hashString(lookupKeys[0]) - elapsedTime) && (hopperSprite != null))
        {
            hopperSprite.update(delta);
            hopperFlight.update(delta);

            //is it flying to a target?
            if((hopperFlight.posX == 0) || (hopperFlight.posY == 0))
            {
                // A target with either coordinate at 0 means "not flying". The painter uses the
                // same rule, since it needs both to be non-zero.
                int cx = hopperSprite.posX;
                int cy = hopperSprite.posY;

                int sw = actorWidth;
                int sh = actorHeight;
                int sx = ((actorSprite.posX) >> 16) - (sw >> 1);
                int sy = ((actorSprite.posY) >> 16) - (sh >> 1);

                //stand over something?
                if(getTile(cx / tileWidth, (cy / tileHeight) + 1) == Game.tileEmpty)
                {
                    // Returning here is safe because this block is the last work in the method.
                    advanceHopper(false);
                    return;
                }

                //collision with player?
                if(checkHitboxes(sx, sy, sw, sh, cx, cy, hopperSprite))
                {
                    advanceHopper(true);
                }
            }
            else
            {
                //flying: advance until it reaches the target
                hopperFlight.valueA += delta;
                // Once valueA passes valueB, the item snaps to the target. Zeroing all four fields
                // ends the flight.
                if(hopperFlight.valueA > hopperFlight.valueB)
                {
                    hopperSprite.posX = hopperFlight.posX;
                    hopperSprite.posY = hopperFlight.posY;

                    hopperFlight.valueA = hopperFlight.posX = hopperFlight.posY = hopperFlight.valueB = 0;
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
            placedValueTotal += Game.statWeights[step];
        }
        else if(num == 1)
        {
            takenValueTotal += Game.statWeights[step];
        }
    }

    public static final void resetStats()
    {
        if(keyGuardInit != (hashString(lookupKeys[6]) - elapsedTime))
        {
            return;
        }
        combo2Count = combo3Count = combo4Count = tilesCleared = takenValueTotal = placedValueTotal = 0;

        // If stats is null, only the counters are cleared.
        if(stats != null)
        {
            for(int i = 0; i < 32; i++)
            {
                stats[i] = 0;
            }
        }
    }

    public static final int getTargetsTotal()
    {
        if(keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
        {
            return (0);
        }
        // These are the num 0 slots for steps 4 to 13, the kinds dropSprite counts. A failed guard
        // returns 0, which cannot be told apart from a real zero.
        return (stats[8] + stats[10] + stats[12] + stats[14] + stats[16] + stats[18] + stats[20] + stats[22] + stats[24] + stats[26]);
    }

    public static final int getTargetsHit()
    {
        if(keyGuardSelect != (hashString(lookupKeys[17]) - elapsedTime))
        {
            return (0);
        }
        // These are the num 1 slots for steps 4 to 13. dropSprite always counts into these.
        return (stats[9] + stats[11] + stats[13] + stats[15] + stats[17] + stats[19] + stats[21] + stats[23] + stats[25] + stats[27]);
    }

    public static final int getTeethTotal()
    {
        if(keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
        {
            return (0);
        }
        return (stats[28]);
    }

    public static final int getTeethTaken()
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
        // the whole move stays inside one pixel, hcx and hcy are 0, and steps is forced to 1 so
        // that the current pixel is still tested once.
        int x = posX >> 16;
        int y = posY >> 16;

        //Check collision range
        int hcx = ((posX + dx) >> 16) - x;
        int hcy = ((posY + dy) >> 16) - y;
        collisionFriction = 0;
        bounceFactor = 0;
        allowedMoveX = dx;
        allowedMoveY = dy;

        //subdivide
        int steps = Math.max(Math.abs(hcx), Math.abs(hcy));
        steps = steps == 0 ? 1 : steps;
        int n = 1, stepX = 0, stepY = 0;
        int xPixelTiles, yPixelTiles, xPixel, yPixel;
        int value = 0;


        while(n <= steps)
        {
            // Walks the line one pixel at a time along the longer axis. For hcx = 5 and hcy = 2,
            // steps = 5, and the offsets tried are (1,0), (2,0), (3,1), (4,1) and (5,2).
            stepX = ((n * hcx) / steps);
            stepY = ((n * hcy) / steps);

            xPixelTiles = x + stepX;
            yPixelTiles = y + stepY;

            value = 0;
            // If this guard fails, value stays 0 on every step, so the move is never blocked.
            if(KEY_EDGE == (hashString(lookupKeys[3]) - elapsedTime))
            {
                // Returns 3 when the box leaves the map and sets collisionFriction and bounceFactor to 125.
                // Touching the last pixel row or column already counts as outside. In state 1002,
                // a box above the top edge gives 0 without reading any tile, so tryMove never sees
                // a negative row there.
                if(DCTuxedo.currentScene == 1002)
                {
                    // the top of the map is open in this state
                    if((xPixelTiles < 0 || (xPixelTiles + w > mapCols * tileWidth - 1)
                            || yPixelTiles + h > mapRows * tileHeight - 1))
                    {
                        value = 3;
                        collisionFriction = 125;
                        bounceFactor = 125;
                    }
                    else if(yPixelTiles < 0)
                    {
                        value = 0;
                    }
                    else
                    {
                        // The corners are tried in a fixed order: bottom-left, bottom-right,
                        // top-left, top-right. The first non-zero result wins and leaves hitPointX,
                        // hitPointY and lastHitTile describing that corner.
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
                        collisionFriction = 125;
                        bounceFactor = 125;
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

            // On a hit, allowedMoveX and allowedMoveY become the offset of the last free step back in
            // 16.16. For example, hcx = 5 with a hit at n = 3 gives (5 * 2 / 5) << 16 = 2 << 16. A
            // hit on the first step gives 0. The fractional part of dx is always dropped.
            if(value != 0)
            {
                //collision detected: keep the last free step
                allowedMoveX = hcx * (n - 1) / steps << 16;
                allowedMoveY = hcy * (n - 1) / steps << 16;
                break;
            }

            n++;
        }

        if(value != 0)
        {
            boolean fallingInsideHole = false;

            // Value 2 comes from a partly blocking tile. The tile and point recorded by the last
            // tryMove are read here, so nothing may call tryMove between the loop and this block.
            // An id not found in slopeTiles falls into the first group, because typeFound starts
            // at 0.
            if(value == 2)
            {
                // center of the sprite
                int spritePosY = y + (h >> 1);
                int spritePosX = x + (w >> 1);
                if(KEY_EDGE == (hashString(lookupKeys[3]) - elapsedTime))
                {
                    int checkX = hitPointX;
                    int checkY = hitPointY;
                    xPixelTiles = checkX / tileWidth;
                    yPixelTiles = checkY / tileHeight;
                    int currentTile = lastHitTile;
                    int typeFound = 0;
                    for(int i = 0; i < Game.slopeTiles.length; i++)
                    {
                        if(Game.slopeTiles[i] == currentTile)
                        {
                            typeFound = i;
                        }
                    }
                    //offset inside the tile
                    xPixel = spritePosX - (xPixelTiles * tileWidth);
                    // This is the offset of the sprite centre from the top-left of the recorded
                    // tile. Each group of five blocker ids has its own region and its own fixed
                    // slide velocity.
                    yPixel = spritePosY - (yPixelTiles * tileHeight);
                    if(typeFound < 5)
                    {
                        if(isPointInside(0, tileHeight, xPixel, yPixel, 5, 0, tileWidth, tileHeight - 5))
                        {
                            collisionNormalX = -160;
                            collisionNormalY = 200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 10)
                    {
                        if(isPointInside(0, 0, xPixel, yPixel, tileWidth, 5, 5, tileHeight))
                        {
                            collisionNormalX = -160;
                            collisionNormalY = -200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 15)
                    {
                        if(isPointInside(tileWidth, 0, xPixel, yPixel, -5, 5, tileWidth - 5, tileHeight + 5))
                        {
                            collisionNormalX = 160;
                            collisionNormalY = -200;
                            fallingInsideHole = true;
                        }
                    }
                    else if(typeFound < 20)
                    {
                        if(isPointInside(tileWidth, tileHeight, xPixel, yPixel, tileWidth - 5, 0, 0, tileHeight - 5))
                        {
                            collisionNormalX = 160;
                            collisionNormalY = 200;
                            fallingInsideHole = true;
                        }
                    }
                }

                if(!fallingInsideHole)
                {
                    collisionFriction = physicsParams[7];
                    bounceFactor = physicsParams[8];
                }
            }

            //bounce off the blocked sides
            if(value != 2)
            {
                // collisionNormalX is the horizontal response and collisionNormalY the vertical one. Each is
                // set opposite to the direction of travel when CP_moveCheck reports the leading
                // edge as blocked.
                if(dx > 0)
                {
                    //Going to right
                    if(CP_moveCheck(x + w + stepX, y) || CP_moveCheck(x + w + stepX, y + h))
                    {
                        collisionNormalX = -256;
                    }
                }
                else if(dx < 0)
                {
                    if(CP_moveCheck(x + stepX, y) ||
                            CP_moveCheck(x + stepX, y + h))
                    {
                        collisionNormalX = 256;
                    }
                }

                if(dy > 0)
                {
                    //Going down
                    if(CP_moveCheck(x, y + h + stepY) ||
                            CP_moveCheck(x + w, y + h + stepY))
                    {
                        collisionNormalY = -256;
                    }
                }
                else if(dy < 0)
                {
                    if(CP_moveCheck(x, y + stepY) ||
                            CP_moveCheck(x + w, y + stepY))
                    {
                        collisionNormalY = 256;
                    }
                }
            }

            //no bounce found: push back against the movement
            if(!fallingInsideHole && collisionNormalX == 0 && collisionNormalY == 0)
            {
                // collisionNormalX and collisionNormalY are not cleared in this method, so this fallback only
                // runs if the caller zeroed them first. With dx and dy both 0, the push is +256
                // horizontally.
                if(dy > 0)
                {
                    collisionNormalY = -256;
                }
                else if(dy < 0)
                {
                    collisionNormalY = 256;
                }
                else
                {
                    if(dx > 0)
                    {
                        collisionNormalX = -256;
                    }
                    else
                    {
                        collisionNormalX = 256;
                    }
                }
            }

            // Value 3 is excluded because no tryMove produced it, so hitPointX and hitPointY could
            // still hold an earlier hit. The five calls below cover the hit tile and its four
            // direct neighbours.
            if((mode == 1) && (value != 3))
            {
                if(LevelController.hasFlag(DCTuxedo.upgradeFlags, 8))
                {
                    int tileX = hitPointX / tileWidth;
                    int tileY = hitPointY / tileHeight;

                    if(keyGuardSelect == (hashString(lookupKeys[17]) - elapsedTime))
                    {
                        blastTile(tileX, tileY);
                        blastTile(tileX, tileY - 1);
                        blastTile(tileX, tileY + 1);
                        blastTile(tileX - 1, tileY);
                        blastTile(tileX + 1, tileY);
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
            int xPixel = spritePosX - (xPixelTiles * tileWidth);
            int yPixel = spritePosY - (yPixelTiles * tileHeight);

            //Check collision from point to segment
            boolean partCol = false;

            // typeFound starts at 10000, so a blocking tile missing from slopeTiles matches no
            // group and never collides.
            if(keyGuardMove == (hashString(lookupKeys[4]) - elapsedTime))
            {
                int tw = tileWidth;
                int th = tileHeight;
                int typeFound = 10000;
                for(int i = 0; i < Game.slopeTiles.length; i++)
                {
                    if(Game.slopeTiles[i] == tile)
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
        // tileRules is the replacement tile, and a 0 in column 2 makes the tile passable after it
        // is taken.
        if(value != 0)
        {
            boolean stillSolid = true;

            switch(mode)
            {
                case 1:
                {
                    for(int i = 0; i < Game.tileRules.length; i++)
                    {
                        if(tile == Game.tileRules[i][0])
                        {
                            // While piercing is non-zero, a listed tile is always emptied
                            // and passed through, whatever its tileRules row says.
                            if(piercing != 0)
                            {
                                tilesCleared++;
                                setTile(xPixelTiles, yPixelTiles, Game.tileEmpty);
                                vibratePending = true;

                                spawnEntity(actorSprite.posX >> 16, actorSprite.posY >> 16, 12);

                                stillSolid = false;
                                value = 0;
                            }
                            else
                            {
                                //remove tile from map
                                setTile(xPixelTiles, yPixelTiles, Game.tileRules[i][1]);

                                //add to stats if removed
                                if(Game.tileRules[i][1] == Game.tileEmpty)
                                {
                                    tilesCleared++;
                                }

                                vibratePending = true;
                                spawnEntity(actorSprite.posX >> 16, actorSprite.posY >> 16, 12);

                                if(Game.tileRules[i][2] == 0)
                                {
                                    stillSolid = false;
                                    value = 0;
                                }
                            }

                            if(tile == Game.tileCrate)
                            {
                                explodeAt(xPixelTiles, yPixelTiles);
                            }
                            break;
                        }
                    }
                    // This runs when the tile had no tileRules row, or when its row kept it solid.
                    if(stillSolid)
                    {
                        setCollisionData(tile);
                    }
                }
                break;

                case 2:
                {
                    for(int i = 0; i < Game.tileRules.length; i++)
                    {
                        if(tile == Game.tileRules[i][0])
                        {
                            //remove tile from map
                            setTile(xPixelTiles, yPixelTiles, Game.tileRules[i][1]);
                            if(Game.tileRules[i][2] == 0)
                            {
                                stillSolid = false;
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
                                explodeAt(xPixelTiles, yPixelTiles);
                            }
                            break;
                        }
                    }
                    if(stillSolid)
                    {
                        setCollisionData(tile);
                    }
                }
                break;
            }

            // Records the tile and pixel of the last non-zero result for moveTo's slope and paint
            // steps.
            lastHitTile = tile;

            hitPointX = spritePosX;
            hitPointY = spritePosY;
        }

        return value;
    }
	public static int mainState;
	public static int subState;
	public static int tickCount;
	public static int[] positionX;
	public static int cameraMode;
	private static int panStartX;
	private static int panStartY;
	static int panTargetX;
	static int panTargetY;
	private static int panDuration;
	private static int lastFreedEntitySlot;
	static int territoryCount;
	private static int turnCount;
	static int attackOrigin;
	static int attackTarget;
	static int scrollOffset;
	private static int dealIndex;
	static int selectedOption;
	private static long keyGuardPhase = -1874924638;
	static long keyClear = -679261524;
	private static int seedN = -1165753490;
	private static int integrityTokenF = -808682139;


	/**
	 * Each method here first compares one integrity token with hashString of a lookup key minus
	 * elapsedTime, and on a mismatch returns at once with no effect, or with false or 0.
	 */
	private static void explodeAt(int tileX, int tileY)
	{
		if (integrityTokenD != (hashString(lookupKeys[8]) - elapsedTime))
		{
			return;
		}
		int px = tileX * tileWidth;
		int py = tileY * tileHeight;
		spawnEntity(px, py, 3);
		// Debris entities appear at the centre and at the four diagonals 20 px away.
		spawnEntity(px - 20, py + 20, 3);
		spawnEntity(px - 20, py - 20, 3);
		spawnEntity(px + 20, py - 20, 3);
		spawnEntity(px + 20, py + 20, 3);

		// 3x9
		for (int k = 0; k < 3; k++)
		{
			blastTile(tileX - 1 + k, tileY - 4);
			blastTile(tileX - 1 + k, tileY + 4);
		}

		// 5x7
		int ring = 0;
		for (int m = 0; m < 5; m++)
		{
			blastTile(tileX - 2 + m, tileY - 3);
			blastTile(tileX - 2 + m, tileY + 3);
			if (ring == 2)
			{
				blastTile(tileX - 2 + m, tileY - 3);
				blastTile(tileX - 2 + m, tileY + 3);
			}
			ring++;
		}

		// 7x5
		int row = 0;
		for (int col = 0; col < 7; col++)
		{
			blastTile(tileX - 3 + col, tileY - 2);
			blastTile(tileX - 3 + col, tileY - 1);
			blastTile(tileX - 3 + col, tileY);
			blastTile(tileX - 3 + col, tileY + 1);
			blastTile(tileX - 3 + col, tileY + 2);
			if (row > 1 && row < 5)
			{
				blastTile(tileX - 3 + col, tileY - 2);
				blastTile(tileX - 3 + col, tileY + 2);
			}
			if (row > 0 && row < 6)
			{
				blastTile(tileX - 3 + col, tileY - 1);
				blastTile(tileX - 3 + col, tileY);
				blastTile(tileX - 3 + col, tileY + 1);
			}
			row++;
		}
	}

	private static void blastTile(int tileX, int tileY)
	{
		if (keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
		{
			return;
		}
		// Cells outside the map are ignored, so a blast near the edge can pass coordinates that go
		// past the map.
		if (tileX < 0)
		{
			return;
		}
		if (tileY < 0)
		{
			return;
		}
		if (tileX > mapCols - 1)
		{
			return;
		}
		if (tileY > mapRows - 1)
		{
			return;
		}
		int tileType = getTile(tileX, tileY);
		// Only the first rule that matches the tile is applied. A tile painted twice in one blast
		// goes through two rule steps, which is why explodeAt repaints some inner cells.
		for (int rule = 0; rule < Game.tileRules.length; rule++)
		{
			if (tileType == Game.tileRules[rule][0])
			{
				if (DCTuxedo.bonusStage && (tileType == Game.pickupTileA || tileType == Game.pickupTileB))
				{
					// Each pickup tile drops entity type 1 or 16 at the centre of the tile, chosen
					// with equal odds.
					if ((nextRandom(2) & 1) == 0)
					{
						spawnEntity(tileX * tileWidth + (tileWidth >> 1), tileY * tileHeight + (tileHeight >> 1), 1);
					}
					else
					{
						spawnEntity(tileX * tileWidth + (tileWidth >> 1), tileY * tileHeight + (tileHeight >> 1), 16);
					}
					countStat(14, 1);
				}
				byte newTile = Game.tileRules[rule][1];
				// The tile is converted before explodeAt runs, so the recursive blast finds
				// the converted tile in this cell instead of the bomb.
				setTile(tileX, tileY, newTile);
				if (newTile == Game.bronzeTile)
				{
					tilesCleared++;
				}
				if (tileType == Game.bombTile)
				{
					explodeAt(tileX, tileY);
				}
				return;
			}
		}
	}

	private static void setCollisionData(int type)
	{
		if (integrityTokenD != (hashString(lookupKeys[8]) - elapsedTime))
		{
			return;
		}
		int notFound = 1;
		// tileCollisionData is read as triples of (type, index, index), and both indexes point into
		// physicsParams. Types that are not listed use physicsParams[7] and physicsParams[8].
		int count = Game.tileCollisionData.length / 3;
		for (int n = 0; n < count; n++)
		{
			int base = n * 3;
			if (Game.tileCollisionData[base] == type)
			{
				collisionFriction = physicsParams[Game.tileCollisionData[base + 1]];
				bounceFactor = physicsParams[Game.tileCollisionData[base + 2]];
				notFound = 0;
				break;
			}
		}
		if (notFound == 1)
		{
			collisionFriction = physicsParams[7];
			bounceFactor = physicsParams[8];
		}
	}

	private static boolean isBlockingTile(int type)
	{
		if (integrityTokenH != (hashString(lookupKeys[19]) - elapsedTime))
		{
			return false;
		}
		for (int idx = 0; idx < Game.blockingTiles.length; idx++)
		{
			if (Game.blockingTiles[idx] == type)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean checkHitboxes(int x, int y, int w, int h, int baseX, int baseY, Sprite sprite)
	{
		if (integrityTokenB != (hashString(lookupKeys[1]) - elapsedTime))
		{
			return false;
		}
		short[] hitboxData = sprite.getHitboxData();
		Sprite spriteCopy = sprite;
		int idx = (sprite.frameData[spriteCopy.animIndex] == null ? -1 : spriteCopy.dataOffset);
		// The hitbox record is a count, then five shorts per box. The first short of each box is
		// skipped, and the other four are x and y relative to the base point, then width and
		// height. A frame without data has no boxes.
		short count = idx < 0 ? 0 : hitboxData[idx++];
		for (int n = 0; n < count; n++)
		{
			idx++;
			if (rectsOverlap(x, y, w, h, baseX + hitboxData[idx++], baseY + hitboxData[idx++], hitboxData[idx++], hitboxData[idx++]))
			{
				return true;
			}
		}
		return false;
	}

	private static final boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		if (integrityTokenH != (hashString(lookupKeys[19]) - elapsedTime))
		{
			return false;
		}
		int d1 = (y1 - -1) * (x3 - x2) - (x1 - x2) * (y3 - -1);
		int d2 = (y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3);
		if (((d1 * d2 > 0 ? 1 : 0) & (d2 * ((y1 - y4) * (x2 - x4) - (x1 - x4) * (-1 - y4)) > 0 ? 1 : 0)) != 0)
		{
			return true;
		}
		return false;
	}

	private static boolean isPointInside(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		if (keyGuardSelect != (hashString(lookupKeys[17]) - elapsedTime))
		{
			return false;
		}
		int dx = x4 - x3;
		int dy = y4 - y3;
		if (dx * (y1 - y3) * (dx * (y2 - y3)) + dy * (x1 - x3) * (dy * (x2 - x3)) >= 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean rectsOverlap(int x, int y, int w, int h, int ox, int oy, int ow, int oh)
	{
		if (keyGuardPhase != (hashString(lookupKeys[7]) - elapsedTime))
		{
			return false;
		}
		// The comparisons are strict, so rectangles that only touch along an edge do not overlap.
		if (y + h > oy && y < oy + oh && x + w > ox && x < ox + ow)
		{
			return true;
		}
		return false;
	}

	public static final void resetCamera()
	{
		if (keyBits != (hashString(lookupKeys[2]) - elapsedTime))
		{
			return;
		}
		cameraMode = 0;
		panElapsed = 0;
		panDuration = 0;
	}

	public static final void startCameraPan(int targetX, int targetY, int duration)
	{
		if (keyGuardMove != (hashString(lookupKeys[4]) - elapsedTime))
		{
			return;
		}
		cameraMode = 1;
		panStartX = cameraX;
		panStartY = cameraY;
		panTargetX = targetX;
		panTargetY = targetY;
		panDuration = duration;
		panElapsed = 0;
	}

	public static final void updateCamera(int dt, int wantX, int wantY)
	{
		if (seedN != (hashString(lookupKeys[12]) - elapsedTime))
		{
			return;
		}
		switch (cameraMode)
		{
			case 0:
				cameraX = wantX;
				cameraY = wantY;
				break;
			case 1:
				// Linear pan. panElapsed is capped at panDuration, so a duration of 0 snaps
				// straight to the target and never reaches the division. Example: a pan from 0 to
				// 100 over 400 shows 25 after 100 units of dt.
				panElapsed = Math.min(panElapsed + dt, panDuration);
				if (panElapsed == panDuration)
				{
					cameraX = panTargetX;
					cameraY = panTargetY;
					cameraMode = 0;
					break;
				}
				cameraX = panStartX + (panTargetX - panStartX) * panElapsed / panDuration;
				cameraY = panStartY + (panTargetY - panStartY) * panElapsed / panDuration;
				break;
			case 3:
				if (Game.smoothScroll)
				{
					if (panElapsed == 0)
					{
						panStartX = cameraX;
						panStartY = cameraY;
						panElapsed = 1;
					}
					panTargetX = wantX;
					panTargetY = wantY;
					panElapsed = Math.min(panElapsed + dt, 512);
					if (panElapsed == 512)
					{
						cameraX = wantX;
						cameraY = wantY;
						break;
					}
					// panElapsed runs from 1 to 512 and >> 9 divides by 512, so at 256 the camera
					// has covered half the distance from where the ease began to wantX/wantY.
					cameraX = panStartX + ((panTargetX - panStartX) * panElapsed >> 9);
					cameraY = panStartY + ((panTargetY - panStartY) * panElapsed >> 9);
					break;
				}
				// Without smooth scrolling the ease state is reset, so a later switch back starts
				// a new ease from the current camera.
				panElapsed = 0;
				// falls through to the bounded follow
			case 2:
				// When the bounding box is narrower than the screen the view is centred on it;
				// otherwise wantX is clamped so the view stays inside the box.
				if (cameraBoundWidth < DCTuxedo.screenWidth)
				{
					cameraX = cameraBoundX + (cameraBoundWidth >> 1) - (DCTuxedo.screenWidth >> 1);
				}
				else
				{
					cameraX = wantX;
					if (wantX < cameraBoundX)
					{
						cameraX = cameraBoundX;
					}
					if (cameraX > cameraBoundX + cameraBoundWidth - DCTuxedo.screenWidth)
					{
						cameraX = cameraBoundX + cameraBoundWidth - DCTuxedo.screenWidth;
					}
				}
				if (cameraBoundHeight < DCTuxedo.screenHeight)
				{
					cameraY = cameraBoundY + (cameraBoundHeight >> 1) - (DCTuxedo.screenHeight >> 1);
				}
				else
				{
					cameraY = wantY;
					if (wantY < cameraBoundY)
					{
						cameraY = cameraBoundY;
					}
					if (cameraY > cameraBoundY + cameraBoundHeight - DCTuxedo.screenHeight)
					{
						cameraY = cameraBoundY + cameraBoundHeight - DCTuxedo.screenHeight;
					}
				}
				break;
		}
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		if (DCTuxedo.currentScene == 1004)
		{
			if (cameraY < tileHeight)
			{
				cameraY = tileHeight;
			}
		}
		else if (cameraY < 0)
		{
			cameraY = 0;
		}
		// The upper clamp runs after the lower one, so when mapPixelWidth is smaller than the
		// screen width, cameraX ends up negative.
		int maxX = mapPixelWidth - DCTuxedo.screenWidth;
		if (cameraX > maxX)
		{
			cameraX = maxX;
		}
		int maxY = mapPixelHeight - DCTuxedo.screenHeight;
		if (cameraY > maxY)
		{
			cameraY = maxY;
		}
	}

	public static final void clearEntities()
	{
		if (keyGuardPhase != (hashString(lookupKeys[7]) - elapsedTime))
		{
			return;
		}
		for (int n = 0; n < 50; n++)
		{
			entities[n] = null;
		}
		lastFreedEntitySlot = 0;
	}

	public static final void updateEntities(int dt)
	{
		if (integrityTokenA != (hashString(lookupKeys[0]) - elapsedTime))
		{
			return;
		}
		for (int n = 0; n < 50; n++)
		{
			if (entities[n] != null)
			{
				switch (entities[n].type)
				{
					case 2:
					case 5:
					case 6:
						entities[n].posX += entities[n].velX * dt;
						entities[n].posY += entities[n].velY * dt;
						entities[n].velY += 25 * dt;
						break;
					case 8:
						entities[n].posY += entities[n].velY * dt;
						entities[n].velY += 20 * dt;
						// A type 8 entity slows while rising and then stays still, because velY is
						// never allowed above 0.
						if (entities[n].velY > 0)
						{
							entities[n].velY = 0;
						}
						break;
					case 11:
					case 19:
						entities[n].posX += entities[n].velX * dt;
						entities[n].posY += entities[n].velY * dt;
						break;
					case 17:
					case 18:
					case 20:
					case 21:
					case 22:
						entities[n].posX += entities[n].velX * dt;
						entities[n].posY += entities[n].velY * dt;
						entities[n].velY += 15 * dt;
						break;
				}
				entities[n].update(dt);
				entities[n].timer -= dt;
				// A slot is freed once its timer runs out, and it is remembered so the next
				// spawnEntity tries it first.
				if (entities[n].timer <= 0)
				{
					entities[n] = null;
					lastFreedEntitySlot = n;
				}
			}
		}
	}

	public static final void drawEntities(Graphics graphics)
	{
		if (integrityTokenB != (hashString(lookupKeys[1]) - elapsedTime))
		{
			return;
		}
		for (int n = 0; n < 50; n++)
		{
			if (entities[n] != null)
			{
				int type = entities[n].type;
				int screenX = (entities[n].posX >> 16) - cameraX;
				int screenY = (entities[n].posY >> 16) - cameraY;
				switch (type)
				{
					case 8:
						drawDigits(graphics, screenX, screenY, entities[n].timer, entities[n].velX);
						break;
					case 11:
					case 19:
						entities[n].draw(graphics, screenX, screenY);
						break;
					default:
						entities[n].draw(graphics, screenX, screenY);
						break;
				}
			}
		}
	}

	public static final void spawnEntity(int x, int y, int typeInfo)
	{
		if (keyClear != (hashString(lookupKeys[9]) - elapsedTime))
		{
			return;
		}
		// The low 8 bits of typeInfo hold the entity type and the remaining bits a per-type
		// parameter. For types 11 and 19 the parameter packs two velocities biased by 128: a low
		// byte of 160 gives velX = 32 << 5 = 1024.
		int param = typeInfo >> 8;
		int type = typeInfo & 255;
		int slot = 0;
		// lastFreedEntitySlot holds the slot freed most recently, so the search can start there;
		// otherwise it scans from slot 0. When all 50 slots are taken the spawn is dropped without
		// notice.
		if (lastFreedEntitySlot < 49 && entities[lastFreedEntitySlot] == null)
		{
			slot = lastFreedEntitySlot;
		}
		int replaceable = 0;
		if (type == 20 || type == 21 || type == 22 || type == 5 || type == 17 || type == 18 || type == 6 || type == 8)
		{
			replaceable = 1;
		}
		for (; slot < 50; slot++)
		{
			// The types listed above may take over a slot held by a type 11 spark, so sparks give
			// way when the array is full.
			if (entities[slot] == null || (replaceable != 0 && entities[slot].type == 11))
			{
				if (entities[slot] != null)
				{
					entities[slot] = null;
				}
				entities[slot] = new Sprite(spriteData[entityTypeSpecs[type][0]], entityTypeSpecs[type][2] == 1);
				// Positions are 16.16 fixed point; drawEntities shifts them right by 16 to get
				// pixels.
				entities[slot].posX = x << 16;
				entities[slot].posY = y << 16;
				entities[slot].velX = 0;
				entities[slot].velY = 0;
				entities[slot].type = type;
				entities[slot].timer = entityTypeSpecs[type][1];
				switch (type)
				{
					case 2:
					case 5:
					case 6:
						entities[slot].velX = nextRandom(5000) - 2500;
						entities[slot].velY = -7250;
						break;
					case 8:
						// For type 8, velX carries the parameter rather than a speed.
						// updateEntities never moves type 8 along x, and drawEntities hands velX
						// to drawDigits.
						entities[slot].velX = param;
						entities[slot].velY = -10000;
						break;
					case 11:
					case 19:
						entities[slot].velX = ((param & 255) - 128) << 5;
						entities[slot].velY = ((param >> 8) - 128) << 5;
						break;
					case 17:
					case 18:
						entities[slot].velX = nextRandom(5000) - 2500;
						entities[slot].velY = -1250;
						break;
				}
				return;
			}
		}
	}

	public static final void spawnSparks(int x, int y)
	{
		if (integrityTokenA != (hashString(lookupKeys[0]) - elapsedTime))
		{
			return;
		}
		int speedX = collisionNormalX;
		int speedY = collisionNormalY;
		// OR-ing in 1 keeps the divisor nonzero when both speeds are 0. stepX and stepY form the
		// direction scaled so that a length of 1 becomes 256.
		int dist = approxDistance(speedX, speedY) | 1;
		int stepX = (speedX << 8) / dist;
		int stepY = (speedY << 8) / dist;
		int sideY = -stepY;
		int sideX = stepX;
		for (int k = 0; k < 8; k++)
		{
			// The first four sparks fly to one side of the direction and the last four to the
			// other. Note that sideY ends up in the low byte, so it becomes velX.
			if (k == 4)
			{
				sideY = stepY;
				sideX = -stepX;
			}
			// type 11 in the low byte, biased x/y velocities packed above it
			spawnEntity(x + (stepX * nextRandom(8) >> 8), y + (stepY * nextRandom(8) >> 8), 11 | (128 + (sideY * (64 + nextRandom(64)) >> 8) | 128 + (sideX * (64 + nextRandom(64)) >> 8) << 8) << 8);
		}
		spawnEntity(x, y, 10);
	}

	static void drawItem(Graphics graphics, int x, int y, int index)
	{
		if (keyGuardSelect != (hashString(lookupKeys[17]) - elapsedTime))
		{
			return;
		}
		if (index >= 0 && index < tileMap.length)
		{
			int px = x;
			int py = y;
			byte itemIndex;
			if ((itemIndex = tileMap[index]) == 22)
			{
				return;
			}
			int cols = backImage.getWidth() / 28;
			int srcX = itemIndex % cols * 28;
			int srcY = itemIndex / cols * 15;
			// The clip limits drawing to one 28x15 cell, and the whole sheet is drawn offset so
			// that only the chosen item shows. Item 22 is skipped.
			graphics.setClip(px, py, 28, 15);
			graphics.drawImage(backImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			return;
		}
	}

	static void drawTiles(Graphics graphics, int startX, int width, int height, int camX, int camY)
	{
		if (keyBits != (hashString(lookupKeys[2]) - elapsedTime))
		{
			return;
		}
		int startCol = camX / tileWidth;
		int startRow = camY / tileHeight;
		// The extra 2 columns and rows cover the partly visible tiles at both edges of the view.
		int endCol = startCol + width / tileWidth + 2;
		int endRow = startRow + height / tileHeight + 2;
		int startOffX = startCol * tileWidth - camX;
		int drawY = startRow * tileHeight - camY;
		int negOffset = -startOffX;
		int drawX = 0;
		int sheetCols = tileImage.getWidth() / tileWidth;
		for (int row = startRow; row < endRow; row++)
		{
			int index = row * mapCols + startCol;
			for (int col = startCol; col < endCol; col++)
			{
				if (index >= 0 && index < tileMap.length)
				{
					int tileIdx = tileMap[index];
					int flip = 0;
					if (DCTuxedo.facingLeft)
					{
						flip = 1;
					}
					else if (tileIdx > 11)
					{
						flip = 1;
						tileIdx = tileIdx - 11 - 1;
					}
					if (flip != 0)
					{
						int srcX = tileIdx % sheetCols * tileWidth;
						int srcY = tileIdx / sheetCols * tileHeight;
						graphics.setClip(drawX - negOffset, drawY, tileWidth, tileHeight);
						graphics.drawImage(tileImage, drawX - srcX - negOffset, drawY - srcY, Graphics.TOP | Graphics.LEFT);
					}
				}
				drawX += tileWidth;
				index++;
			}
			drawY += tileHeight;
			drawX = 0;
		}
		graphics.setClip(0, 0, Resources.canvasInstance.getWidth(), Resources.canvasInstance.getHeight());
	}

	public static int getTile(int x, int y)
	{
		if (integrityTokenD != (hashString(lookupKeys[8]) - elapsedTime))
		{
			return 0;
		}
		// Masking with 255 turns the signed byte into a value from 0 to 255. Nothing checks bounds
		// here, so x and y must already lie inside the map.
		return tileMap[y * mapCols + x] & 255;
	}

	private static void setTile(int x, int y, byte type)
	{
		if (keyGuardBattle != (hashString(lookupKeys[3]) - elapsedTime))
		{
			return;
		}
		tileMap[y * mapCols + x] = type;
	}

	public static void drawTransition(Graphics graphics, Menu menu, int progress)
	{
		if (keyGuardSelect != (hashString(lookupKeys[17]) - elapsedTime))
		{
			return;
		}
		drawScreen(graphics, menu, progress);
	}

	public static void drawScreen(Graphics graphics, Menu menu, int progress)
	{
		if (keyGuardPhase != (hashString(lookupKeys[7]) - elapsedTime))
		{
			return;
		}
		drawPanel(graphics, menu, progress, true);
	}

	public static void drawPanel(Graphics graphics, Menu menu, int progress, boolean forceFull)
	{
		if (integrityTokenH != (hashString(lookupKeys[19]) - elapsedTime))
		{
			return;
		}
		graphics.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		int panelX = menu.menuX;
		int panelY = menu.menuY;
		int panelW, panelH;
		// At progress 0 to 512 the panel grows from the centre of the screen, reaching half size
		// at 256. Above 512 it sits at the menu's own position and its contents are painted.
		if (progress > 512)
		{
			panelW = menu.menuWidth;
			panelH = menu.menuHeight;
		}
		else
		{
			panelW = menu.menuWidth * progress / 512;
			panelH = menu.menuHeight * progress / 512;
			panelX = (DCTuxedo.screenWidth >> 1) - (panelW >> 1);
			panelY = (DCTuxedo.screenHeight >> 1) - (panelH >> 1);
		}
		graphics.setColor(15724527);
		graphics.fillRect(panelX, panelY, panelW - 1, panelH - 1);
		if (progress > 512)
		{
			menu.paint(graphics);
		}
		graphics.setColor(0);
		graphics.drawLine(panelX, panelY, panelX + panelW, panelY);
		graphics.drawLine(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH - 1);
		graphics.drawLine(panelX, panelY, panelX, panelY + panelH);
		graphics.drawLine(panelX + panelW - 1, panelY, panelX + panelW - 1, panelY + panelH);
	}

	static boolean isPlayerTurn()
	{
		if (keyGuardAttack != (hashString(lookupKeys[15]) - elapsedTime))
		{
			return false;
		}
		if (turnCount % 2 == 0)
		{
			return true;
		}
		return false;
	}

	static void loadLevel()
	{
		if (integrityTokenF != (hashString(lookupKeys[14]) - elapsedTime))
		{
			return;
		}

		attackOrigin = 1;
		attackTarget = 1;
		dealIndex = 1;
		selectedOption = 0;
		turnCount = 0;
		scrollOffset = 0;
		try
		{
			territoryCount = 0;
			entityData = null;
			// Any exception while reading is swallowed, so initBoard and the steps after it still
			// run even if the load fails.
			loadLevel(Resources.openResourceStream(65538), 45 + nextRandom(3), false, 3);
			Resources.clearCache(Resources.cacheClearMask);
		}
		catch (Exception ignored)
		{
		}
		initBoard();
		for (int n = 0; n < territoryCount; n++)
		{
			if (entityData[n][2] > 1)
			{
				selectTerritory(n);
			}
		}
		selectNextAttacker(1);
		// The camera jumps straight to panTargetX/panTargetY with no pan.
		cameraX = panTargetX;
		cameraY = panTargetY;
	}

	static final int getDirection()
	{
		if (integrityTokenC != (hashString(lookupKeys[5]) - elapsedTime))
		{
			return 0;
		}
		int x1 = entityData[attackTarget][0];
		int y1 = entityData[attackTarget][1];
		int x2 = entityData[attackOrigin][0];
		int y2 = entityData[attackOrigin][1];
		// Returns 0 when the target is directly below, 2 when it is above or at the same point, 3
		// when it is to the right, 1 when it is to the left, and -1 when the two are not on the
		// same row or column. Example: (5,3) to (5,7) gives 0.
		if (x1 == x2)
		{
			if (y1 < y2)
			{
				return 0;
			}
			return 2;
		}
		else if (y1 == y2)
		{
			if (x1 < x2)
			{
				return 3;
			}
			return 1;
		}
		return -1;
	}

	public static int offsetX;

	public static int offsetY;

	private static int[][] blockData;

	public static Menu endGameMenu;

	/** time the end of level dialog has been shown */
	public static int dialogTime;

	/** current phase of the turn */
	public static int boardPhase;

	/** selected territory */
	static int selectedTerritory;

	/** directions in which the selected territory can attack */
	static int attackMask;

	/** units left to share out */
	private static int unitsToShare;

	/** units to add to each territory */
	private static byte[] unitsToAdd;

	/** unit counts of the attacking and defending territory */
	static int sourceValue, destValue;

	/** the player is choosing a territory to attack */
	static boolean selectingTarget;

	/** timer for next state of program */
	static int iStateTimeout;

	static boolean skipCameraPan;

	public static Menu dialog;

	/** units handed to the current territory */
	static int dealAmount;

	/** id of the hint message being shown */
	static int shownHintId;

	/** strings for dialog messages */
	static String msgPickEnemy, msgNotYours, msgNoEnemyNear, msgTooFewUnits, msgNoAttackLeft, msgNextEndsTurn;

	public static int roundsWon;

	private static String labelMiddle;
	static int keyGuardRetreat = -707049401; // 16

	/**
	 * Updates the game for one frame.
	 */
	public static final void update(int t) {
		if (keyGuardPhase != hashString(lookupKeys[7]) - elapsedTime) {
			return;
		}
		boardSprites[0].update(t);
		boardSprites[1].update(t);
		boardSprites[2].update(t);
		boardSprites[3].update(t);

		updateCamera(t, cameraX, cameraY);

		if (iStateTimeout > 0) {
			iStateTimeout = iStateTimeout - t;
		}
		boolean updateTransition = true;

		switch (boardPhase) {
			case 0 : {
				// Key bits 4, 2, 1 and 8 stand for up, right, left and down. They match attackMask
				// bits 1, 2, 8 and 4 and neighbour indexes 6, 7, 9 and 8.
				if (selectingTarget) {
					// choose the direction to attack in
					if ((DCTuxedo.inputFlags & 4) != 0 && (attackMask & 1) != 0) {
						DCTuxedo.inputFlags &= ~4;
						int target;
						if ((target = entityData[selectedTerritory][6]) != 0) {
							selectTarget(selectedTerritory, target);
						}
					}
					if ((DCTuxedo.inputFlags & 2) != 0 && (attackMask & 2) != 0) {
						DCTuxedo.inputFlags &= ~2;
						int target;
						if ((target = entityData[selectedTerritory][7]) != 0) {
							selectTarget(selectedTerritory, target);
						}
					}
					if ((DCTuxedo.inputFlags & 1) != 0 && (attackMask & 8) != 0) {
						DCTuxedo.inputFlags &= ~1;
						int target;
						if ((target = entityData[selectedTerritory][9]) != 0) {
							selectTarget(selectedTerritory, target);
						}
					}
					if ((DCTuxedo.inputFlags & 8) != 0 && (attackMask & 4) != 0) {
						DCTuxedo.inputFlags &= ~8;
						int target;
						if ((target = entityData[selectedTerritory][8]) != 0) {
							selectTarget(selectedTerritory, target);
						}
					}
					if ((DCTuxedo.inputFlags & 16) != 0) {
						selectingTarget = false;
						DCTuxedo.inputFlags &= ~16;
						boardSprites[19].setFrame(0);
						if (shownHintId == 3) {
							DCTuxedo.closeMessage();
							shownHintId = 0;
						}
					}
					break;
				}
				// move the selection to a neighbouring territory
				if ((DCTuxedo.inputFlags & 4) != 0 && entityData[selectedTerritory][6] > 0) {
					// Neighbour index 0 means no territory, because slot 0 is the placeholder.
					// Clearing the key bit makes a held key move the selection only once.
					selectTerritory(entityData[selectedTerritory][6]);
					DCTuxedo.inputFlags &= ~4;
					if (shownHintId == 1 || shownHintId == 4 || shownHintId == 6) {
						DCTuxedo.closeMessage();
						shownHintId = 0;
					}
				}
				if ((DCTuxedo.inputFlags & 2) != 0 && entityData[selectedTerritory][7] > 0) {
					selectTerritory(entityData[selectedTerritory][7]);
					DCTuxedo.inputFlags &= ~2;
					if (shownHintId == 1 || shownHintId == 4 || shownHintId == 6) {
						DCTuxedo.closeMessage();
						shownHintId = 0;
					}
				}
				if ((DCTuxedo.inputFlags & 1) != 0 && entityData[selectedTerritory][9] > 0) {
					selectTerritory(entityData[selectedTerritory][9]);
					DCTuxedo.inputFlags &= ~1;
					if (shownHintId == 1 || shownHintId == 4 || shownHintId == 6) {
						DCTuxedo.closeMessage();
						shownHintId = 0;
					}
				}
				if ((DCTuxedo.inputFlags & 8) != 0 && entityData[selectedTerritory][8] > 0) {
					selectTerritory(entityData[selectedTerritory][8]);
					DCTuxedo.inputFlags &= ~8;
					if (shownHintId == 1 || shownHintId == 4 || shownHintId == 6) {
						DCTuxedo.closeMessage();
						shownHintId = 0;
					}
				}
				if ((DCTuxedo.inputFlags & 16) != 0) {
					// check for an own territory
					if (entityData[selectedTerritory][2] > 0) {
						// check for more than one unit and an enemy next to it
						if (entityData[selectedTerritory][2] > 1) {
							if (getAttackMask(selectedTerritory) != 0) {
								selectingTarget = true;
								boardSprites[19].setFrame(1);
								DCTuxedo.shownHints[21] = true;
								DCTuxedo.closeMessage();
								shownHintId = 0;
								if (isPlayerTurn() && !DCTuxedo.shownHints[22]) {
									shownHintId = 3;
									DCTuxedo.showMessage(msgPickEnemy);
									DCTuxedo.openMessage();
								}
							} else if (isPlayerTurn()) {
								shownHintId = 4;
								DCTuxedo.showMessage(msgNoEnemyNear);
								DCTuxedo.openMessage();
							}
							DCTuxedo.inputFlags &= ~16;
						} else {
							if (isPlayerTurn() && !DCTuxedo.shownHints[30]) {
								shownHintId = 6;
								DCTuxedo.showMessage(msgTooFewUnits);
								DCTuxedo.openMessage();
							}
						}
					} else {
						if (isPlayerTurn() && !DCTuxedo.shownHints[25]) {
							shownHintId = 4;
							DCTuxedo.showMessage(msgNotYours);
							DCTuxedo.openMessage();
						}
					}

					if (shownHintId == 8) {
						DCTuxedo.menuSelection = 0;
						DCTuxedo.closeMessage();
					}
				}
				break;
			}
			case 1 :
			case 10 :
				// The result animation uses one set of sprites for the last 500 timer units of the
				// delay and another set before that.
				if (iStateTimeout < 500) {
					boardSprites[21].update(t);
					boardSprites[27].update(t);
					boardSprites[26].update(t);
				} else {
					boardSprites[20].update(t);
					boardSprites[22].update(t);
					boardSprites[23].update(t);
				}
				// fall through
			case 2 :
				if (iStateTimeout <= 0) {
					if (isPlayerTurn() && DCTuxedo.shownHints[22] && !DCTuxedo.shownHints[32]) {
						DCTuxedo.shownHints[32] = true;
						shownHintId = 8;
						DCTuxedo.showMessage(msgNextEndsTurn);
						DCTuxedo.openMessage();
					}
					// Phase 10 follows a lost attack and phase 1 a won one when isPlayerTurn()
					// holds, and they report 10 and 15. Both then check whether the map is
					// complete.
					if (boardPhase == 10) {
						DCTuxedo.recordScore(10);
						setPhase(0);
					} else {
						if (boardPhase == 1) {
							DCTuxedo.recordScore(15);
						}
						// check for game end
						if (!endGameIfComplete(0)) {
							setPhase(0);
						}
					}
				}
				break;
			case 3 :
			case 8 :
			case 9 : {
				updateTransition = false;
				dialogTime += t;
				endGameMenu.tick(t);
				break;
			}
			case 4 : {
				if (iStateTimeout > 0) {
					// Blinks the selection sprite, switching frame every 250 timer units of the
					// remaining delay. For example, 600 gives frame 0 and 400 gives frame 1.
					boardSprites[19].setFrame(iStateTimeout / 250 % 2);
					break;
				}
				// get next computer move; the turn ends when none is left
				boolean endTurn;
				search : {
					if (keyGuardRetreat != hashString(lookupKeys[16]) - elapsedTime) {
						endTurn = false;
						break search;
					}
					if (attackMask != 0) {
						int start = nextRandom(4);
						// Starting at a random direction spreads the computer's choices over all
						// four sides. An enemy of equal size is attacked on a coin toss and a
						// weaker one always. A stronger one is skipped here.
						for (int k = start; k < start + 4; k++) {
							int direction = k % 4;
							if ((attackMask & 1 << direction) != 0) {
								int target = entityData[selectedTerritory][6 + direction];
								if (Math.abs(entityData[target][2]) == Math.abs(entityData[selectedTerritory][2]) && nextRandom(2) == 0) {
									selectTarget(selectedTerritory, target);
									endTurn = false;
									break search;
								}
								if (Math.abs(entityData[target][2]) < Math.abs(entityData[selectedTerritory][2])) {
									selectTarget(selectedTerritory, target);
									endTurn = false;
									break search;
								}
							}
						}
					}
					// look for another own territory next to a weaker enemy
					int originState = entityData[selectedTerritory][2];
					int next = selectedTerritory + territoryCount;
					for (int n = 0; n < territoryCount - 1; n++) {
						// Starts one slot before selectedTerritory and walks forward with wrap-around. With
						// territoryCount 5 and selectedTerritory 3 the order is 2, 3, 4, 0. Slot 0 holds
						// state 0, so the sign test never picks it.
						int index = (next - 1) % territoryCount;
						int state = entityData[index][2];
						if ((originState > 0 && state > 0 || originState < 0 && state < 0) && getAttackMask(index) != 0) {
							for (int direction = 0; direction < 4; direction++) {
								int neighbour;
								if ((neighbour = entityData[index][6 + direction]) != 0) {
									int neighbourState = entityData[neighbour][2];
									if ((state > 0 && neighbourState < 0 || state < 0 && neighbourState > 0)
											&& Math.abs(neighbourState) < Math.abs(state)) {
										selectTerritory(index);
										endTurn = false;
										break search;
									}
								}
							}
						}
						next++;
					}
					endTurn = true;
				}
				if (endTurn) {
					shareOutUnits();
				}
				break;
			}
			case 5 :
				if (iStateTimeout < 500) {
					boardSprites[21].update(t);
					boardSprites[27].update(t);
					boardSprites[26].update(t);
				} else {
					boardSprites[20].update(t);
					boardSprites[22].update(t);
					boardSprites[23].update(t);
				}
				// fall through
			case 6 :
				if (iStateTimeout <= 0 && !endGameIfComplete(0)) {
					setPhase(4);
				}
				break;
			case 7 : {
				if (iStateTimeout <= 0) {
					// After a turn ends, isPlayerTurn() decides between player input (phase 0) and
					// the computer's move (phase 4).
					if (isPlayerTurn()) {
						setPhase(0);
					} else {
						setPhase(4);
					}
				}
				break;
			}
			case 11 : {
				// show the units added to the current territory
				int spriteIndex = 13;
				if (!isPlayerTurn()) {
					spriteIndex += 2;
				}
				boardSprites[spriteIndex].update(t);
				if (iStateTimeout > 0 && !skipCameraPan) {
					break;
				}
				boardSprites[spriteIndex].setFrame(0);
				if (dealIndex > territoryCount) {
					chooseEnemy();
					skipCameraPan = false;
					break;
				}
				setPhase(12);
				break;
			}
			case 12 : {
				// Repeats while nothing was dealt and slots remain.
				do {
					int start = dealIndex;
					int next;
					if (keyEval == hashString(lookupKeys[13]) - elapsedTime) {
						int j = start;
						while (true) {
							if (j >= territoryCount) {
								// no more units to hand out
								next = -1;
								break;
							}
							if (unitsToAdd[j] > 0) {
								dealAmount = unitsToAdd[j];
								// Adds to the size on the owner's side, so a bear territory grows
								// more negative.
								if (entityData[j][2] < 0) {
									entityData[j][2] -= dealAmount;
								} else {
									entityData[j][2] += dealAmount;
								}
								selectedTerritory = j;
								// The next pass resumes after this slot, and -1 marks that every
								// slot has been dealt.
								next = j + 1;
								break;
							}
							j++;
						}
					} else {
						next = 0;
					}
					dealIndex = next;
				} while (dealAmount == 0 && dealIndex != -1);

				if (dealIndex == -1) {
					chooseEnemy();
					skipCameraPan = false;
				} else {
					setPhase(11);
				}
				break;
			}
			case 13 : {
				updateTransition = false;
				dialog.tick(t);
				break;
			}
			case 15 : {
				if (iStateTimeout <= 0) {
					battle(attackOrigin, attackTarget);
				}

				// The direction is offset by 4 on even frames, so attackDirectionSprites needs 8 entries, all of
				// which selectTarget resets.
				int frame = getDirection();
				if (isPlayerTurn()) {
					frame += 4;
				}
				attackDirectionSprites[frame].update(t);
				break;
			}
			default :
				break;
		}
		if (updateTransition) {
			DCTuxedo.updateMessageBox(t);
		}
	}

	/**
	 * Selects the next territory of the current side that can attack.
	 */
	static final boolean selectNextAttacker(int levelId) {
		if (keyGuardRetreat != hashString(lookupKeys[16]) - elapsedTime) {
			return false;
		}
		int originState = entityData[selectedTerritory][2];
		// Walks the slots after selectedTerritory with wrap-around, skipping placeholder slot 0. With
		// territoryCount 5 and selectedTerritory 3 the order is 4, 5, 1, 2. Slot 5 is never filled by
		// initBoard, which is why the row is checked for null.
		int slotCursor = selectedTerritory + territoryCount + 1;
		for (int k = 0; k < territoryCount - 1; k++) {
			// get next item in turn
			int index = (slotCursor - 1) % territoryCount + 1;

			if (entityData[index] != null) {
				int state = entityData[index][2];
				// check for a territory of the same side that can attack
				if ((originState > 0 && state > 0 || originState < 0 && state < 0) && getAttackMask(index) != 0) {
					selectTerritory(index);
					if (isPlayerTurn()) {
						setPhase(2);
					} else {
						setPhase(6);
					}
					return true;
				}
			}
			slotCursor++;
		}
		return false;
	}

	/**
	 * Initialise level details.
	 */
	static final void initBoard() {
		if (keyGuardInit != hashString(lookupKeys[6]) - elapsedTime) {
			return;
		}
		int column, row;

		// create a territory for every free tile of the level
		entityData = new int[tileMap.length][];
		// Counting starts at 1 so slot 0 stays an all-zero placeholder, and a neighbour index of 0
		// can mean no neighbour.
		territoryCount = 1;
		entityData[0] = new int[10];
		for (int i = 0; i < tileMap.length; i++) {
			if (tileMap[i] == 0) {
				entityData[territoryCount] = new int[10];
				// convert to map based positions
				column = i % mapCols;
				row = i / mapCols;
				entityData[territoryCount][0] = column * tileWidth;
				entityData[territoryCount][1] = row * tileHeight;
				territoryCount++;
			}
		}
		// set neighbour index positions
		for (int i = 0; i < territoryCount; i++) {
			// Positions are stored in pixels, so dividing by the tile size turns them back into
			// column and row.
			column = entityData[i][0] / tileWidth;
			row = entityData[i][1] / tileHeight;
			for (int k = 0; k < territoryCount; k++) {
				// check for territory on left
				if (((column - 1) == (entityData[k][0] / tileWidth)) && (row == (entityData[k][1] / tileHeight))) {
					entityData[i][9] = k;
				}
				// check for territory on right
				if (((column + 1) == (entityData[k][0] / tileWidth)) && (row == (entityData[k][1] / tileHeight))) {
					entityData[i][7] = k;
				}
				// check for territory above
				if ((column == (entityData[k][0] / tileWidth)) && ((row - 1) == (entityData[k][1] / tileHeight))) {
					entityData[i][6] = k;
				}
				// check for territory below
				if ((column == (entityData[k][0] / tileWidth)) && ((row + 1) == (entityData[k][1] / tileHeight))) {
					entityData[i][8] = k;
				}
			}
		}

		// calculate number of each player's territories... randomly arranged
		// using difficulty level to determine number of penguin territories
		int bearSlots, penguinSlots;
		switch (difficulty) {
			case 1 : {
				// territoryCount includes the placeholder slot, so the two shares add up to one
				// less. With 11, difficulty 1 gives 5 bear and 5 penguin slots, difficulty 2
				// gives 6 bear slots, and the default gives 6 penguin slots.
				bearSlots = (territoryCount - 1) >> 1;
				penguinSlots = territoryCount - 1 - bearSlots;
				break;
			}
			case 2 : {
				bearSlots = (territoryCount - 1) * 65 / 100;
				penguinSlots = territoryCount - 1 - bearSlots;
				break;
			}
			case 3 : {
				// Each increase of roundsWon removes one penguin slot, down to a minimum of one.
				// With territoryCount 21 and roundsWon 3 this is 13 - 3 = 10.
				penguinSlots = ((territoryCount - 1) * 65) / 100 - roundsWon;
				bearSlots = territoryCount - 1 - penguinSlots;
				if (penguinSlots < 1) {
					penguinSlots = 1;
					bearSlots = territoryCount - 2;
				}
				String debugText = "bear territories = ";
				debugText = debugText + bearSlots + " penguin territories = " + penguinSlots;
				break;
			}
			default : {
				penguinSlots = (territoryCount - 1) * 65 / 100;
				bearSlots = territoryCount - 1 - penguinSlots;
			}
				break;
		}

		// Three units per slot. Giving each territory its first unit below uses one, leaving two
		// per slot to share out.
		int bearBalls = bearSlots * 3, penguinBalls = penguinSlots * 3;
		String debugText = "bears = ";
		debugText = debugText + bearBalls + " penguins = " + penguinBalls;
		int freeSlot;
		for (int i = 1; i < territoryCount; i++) {
			// give each territory to the side that has more left
			int owner;
			// Owners alternate, taking from whichever side has more slots left. Ties go to the
			// bears.
			if (penguinSlots > bearSlots) {
				owner = 1;
				penguinSlots--;
				penguinBalls--;
			} else {
				owner = -1;
				bearSlots--;
				bearBalls--;
			}
			// Retries random slots after placeholder slot 0 until one owned by no side turns up.
			while (entityData[(freeSlot = 1 + nextRandom(territoryCount - 1))][2] != 0) {
			}
			entityData[freeSlot][2] = owner;
		}

		// share the remaining units out among each side's territories
		for (int i = 0; i < penguinBalls; i++) {
			int slot = 1 + nextRandom(territoryCount - 1);
			while (entityData[slot][2] < 0) {
				slot = 1 + nextRandom(territoryCount - 1);
			}
			entityData[slot][2]++;
			// Units over 6 (under -6 for bears) are dropped, so a side can end up with fewer units
			// than it was given.
			if (entityData[slot][2] > 6) {
				entityData[slot][2] = 6;
			}
		}
		for (int i = 0; i < bearBalls; i++) {
			int slot = 1 + nextRandom(territoryCount - 1);
			while (entityData[slot][2] > 0) {
				slot = 1 + nextRandom(territoryCount - 1);
			}
			entityData[slot][2]--;
			if (entityData[slot][2] < -6) {
				entityData[slot][2] = -6;
			}
		}
	}

	/**
	 * Shares out new units among the current side's territories and starts
	 * handing them out.
	 */
	static final void shareOutUnits() {
		if (keyGuardInit != hashString(lookupKeys[6]) - elapsedTime) {
			return;
		}
		// fade out the display then reset the hint
		DCTuxedo.closeMessage();
		shownHintId = 0;

		// the number of units to share out follows the number of own territories
		unitsToShare = 0;
		boolean bPenguinTurn = isPlayerTurn();
		for (int i = 0; i < territoryCount; i++) {
			if (bPenguinTurn) {
				if (entityData[i][2] > 0) {
					unitsToShare++;
				}
			} else {
				if (entityData[i][2] < 0) {
					unitsToShare++;
				}
			}
		}
		// scale the number of units by difficulty
		if (difficulty == 0) {
			// Difficulty 0 adds half and difficulty 1 a quarter, rounded down. The count is then
			// forced odd, so it is never 0: 7 territories give 11 at difficulty 0, 9 at difficulty
			// 1 and 7 otherwise.
			unitsToShare = (unitsToShare * 3) >> 1;
		} else if (difficulty == 1) {
			unitsToShare += unitsToShare >> 2;
		}
		// keep the count odd
		unitsToShare |= 1;

		unitsToAdd = null;
		unitsToAdd = new byte[territoryCount];

		boolean bEnd = false;
		boolean allFull = false;
		while (!bEnd) {
			allFull = true;

			for (int i = 0; i < territoryCount; i++) {
				int enemyMask;
				if (bPenguinTurn) {
					// Pending moves count toward the cap, so dealing never takes a territory past
					// 6 units (-6 for bears).
					if (entityData[i][2] > 0 && (entityData[i][2] + unitsToAdd[i]) < 6) {
						enemyMask = getOpposingMask(i);
						// territories next to an enemy are more likely to get units
						if ((enemyMask != 0 && nextRandom(4) <= 2) || (enemyMask == 0 && nextRandom(2) == 0)) {
							unitsToAdd[i]++;
							unitsToShare--;
						}
						allFull = false;
					}
				} else {
					if (entityData[i][2] < 0 && (entityData[i][2] - unitsToAdd[i]) > -6) {
						enemyMask = getOpposingMask(i);
						// territories next to an enemy are more likely to get units
						if ((enemyMask != 0 && nextRandom(4) <= 2) || (enemyMask == 0 && nextRandom(2) == 0)) {
							unitsToAdd[i]++;
							unitsToShare--;
						}
						allFull = false;
					}
				}
				if (unitsToShare <= 0) {
					bEnd = true;
					break;
				}
			}

			// stop when every territory is full
			if (allFull) {
				// allFull stays true only when no own territory had room, and any unitsToShare still
				// owed is then dropped.
				break;
			}
		}

		// selectTerritory is called on every penguin territory in turn, ending on the one with the
		// highest index.
		if (bPenguinTurn) {
			for (int i = 0; i < territoryCount; i++) {
				if (entityData[i][2] > 0) {
					selectTerritory(i);
				}
			}
		}

		// Dealing starts at slot 1, past the placeholder.
		dealIndex = 1;
		setPhase(12);
	}

	/**
	 * Returns the directions in which the territory can attack; a territory
	 * with a single unit cannot attack.
	 */
	private static int getAttackMask(int base) {
		// Returning 0 here also means no attack is offered.
		if (keyGuardAttack != hashString(lookupKeys[15]) - elapsedTime) {
			return 0;
		}
		if (Math.abs(entityData[base][2]) == 1) {
			return 0;
		}
		return getOpposingMask(base);
	}

	/**
	 * Returns a bit for every direction that holds an enemy territory.
	 */
	private static int getOpposingMask(int base) {
		if (integrityTokenC != hashString(lookupKeys[5]) - elapsedTime) {
			return 0;
		}
		int originState = entityData[base][2];
		int neighbourState = 0;
		int neighbour = 0;
		int attackMask = 0;
		for (int k = 0; k < 4; k++) {
			// Bit k stands for neighbour index 6 + k: 1 up, 2 right, 4 down, 8 left. Empty
			// neighbours (index 0) and unowned ones never set a bit.
			if ((neighbour = entityData[base][6 + k]) != 0) {
				neighbourState = entityData[neighbour][2];
				// check for a territory of the other side
				if ((originState > 0 && neighbourState < 0) || (originState < 0 && neighbourState > 0)) {
					attackMask |= 1 << k;
				}
			}
		}
		return attackMask;
	}

	/**
	 * Initialise status of turn with update delay.
	 */
	static void setPhase(int phase) {
		if (integrityTokenC != hashString(lookupKeys[5]) - elapsedTime) {
			return;
		}
		// tell the player when no attack is possible
		if (phase == 0 && keyGuardMove == hashString(lookupKeys[4]) - elapsedTime && isPlayerTurn()) {
			// Only a positive territory with at least two units and an adjacent enemy counts. If
			// none exists, the no-attack message is shown.
			int i = 0;
			for (; i < territoryCount; i++) {
				if (entityData[i][2] > 1 && getAttackMask(i) != 0) {
					break;
				}
			}
			if (i == territoryCount) {
				DCTuxedo.showMessage(msgNoAttackLeft);
				DCTuxedo.openMessage();
				shownHintId = 7;
			}
		}

		boardPhase = phase;
		// The phase indexes delayTable directly. The same delay is the camera pan time, so the pan
		// ends as the phase does.
		iStateTimeout = delayTable[phase];

		if (!skipCameraPan) {
			// Centres the camera on the selected territory. A territory at x 200 on a 176 pixel
			// wide screen gives 112.
			startCameraPan(entityData[selectedTerritory][0] - (DCTuxedo.screenWidth >> 1), entityData[selectedTerritory][1] - (DCTuxedo.screenHeight >> 1), iStateTimeout);
		}

		setPhaseSoftKeys();
	}

	/**
	 * Ends the turn and selects a territory of the other side, preferring one
	 * that can attack.
	 */
	private static final void chooseEnemy() {
		if (integrityTokenG != hashString(lookupKeys[18]) - elapsedTime) {
			return;
		}
		// setPhase runs before the new selection, so its camera pan targets the previously
		// selected territory.
		setPhase(7);

		turnCount++;

		int maxValue = -1;

		int originState = entityData[selectedTerritory][2];
		// maxValue ends as the last territory of the other side found, and it is used when none of
		// them can attack.
		for (int i = 0; i < territoryCount; i++) {
			int targetState = entityData[i][2];
			// check for a territory of the other side
			if ((originState > 0 && targetState < 0) || (originState < 0 && targetState > 0)) {
				maxValue = i;
				if (getAttackMask(i) != 0) {
					selectTerritory(i);
					return;
				}
			}
		}

		selectTerritory(maxValue);
	}

	/**
	 * Displays the end level message if completed level. With 1 the level is
	 * won, with another value than 0 it is lost.
	 */
	static final boolean endGameIfComplete(int msgId) {
		if (integrityTokenH != hashString(lookupKeys[19]) - elapsedTime) {
			return false;
		}
		boolean mapCompleted = false;

		// check if the map is completed
		if (keyGuardAttack == hashString(lookupKeys[15]) - elapsedTime) {
			// all territories have to belong to the side of the first one
			int firstState = entityData[1][2];
			// Unowned slots (state 0) do not stop the check. Slot 1 is the reference because slot
			// 0 is the placeholder.
			mapCompleted = true;
			for (int h = 2; h < territoryCount; h++) {
				int state = entityData[h][2];
				if ((firstState > 0 && state < 0) || (firstState < 0 && state > 0)) {
					mapCompleted = false;
					break;
				}
			}
		}

		if (!mapCompleted && msgId == 0) {
			return false;
		}

		// With msgId 0, a completed map counts as won when isPlayerTurn() holds and as lost
		// otherwise. isPlayerTurn() marks the penguin turn in shareOutUnits. Phase 3 shows the win
		// dialog and phase 8 the loss dialog.
		if (msgId == 1 || (msgId == 0 && isPlayerTurn())) {
			String format = null;

			// At difficulty 3 the win message shows roundsWon + 1 and the loss message shows
			// roundsWon.
			if (difficulty == 3) {
				format = Resources.getLocalizedText(117);
				format = Resources.replaceParameters(format, new String[] {
					"" + (roundsWon + 1)
				});
			} else {
				format = Resources.getLocalizedText(115);
			}

			endGameMenu = DCTuxedo.createTextMenu(null, format);
			endGameMenu.reset();

			dialogTime = 0;
			setPhase(3);
		} else {
			String format = null;

			if (difficulty == 3) {
				format = Resources.getLocalizedText(118);
				format = Resources.replaceParameters(format, new String[] {
					"" + roundsWon
				});
			} else {
				format = Resources.getLocalizedText(116);
			}

			endGameMenu = DCTuxedo.createTextMenu(null, format);
			endGameMenu.reset();
			dialogTime = 0;
			setPhase(8);
		}
		return true;
	}

	/**
	 * Select target for attack.
	 */
	private static final void selectTarget(int originIndex, int targetIndex) {
		if (keyGuardSelect != hashString(lookupKeys[17]) - elapsedTime) {
			return;
		}
		int i;
		for (i = 0; i < 8; i++) {
			attackDirectionSprites[i].setFrame(0);
		}

		attackOrigin = originIndex;
		attackTarget = targetIndex;
		setPhase(15);
	}

	/**
	 * Executes the attack and determines the result.
	 */
	static final boolean battle(int sourceIndex, int destIndex) {
		if (keyGuardBattle != hashString(lookupKeys[3]) - elapsedTime) {
			return false;
		}
		boolean bWin = true;

		// close the attack hint
		if (isPlayerTurn()) {
			if (shownHintId == 3) {
				DCTuxedo.shownHints[22] = true;
				DCTuxedo.closeMessage();
				shownHintId = 0;
			}
		}
		selectingTarget = false;
		boardSprites[19].setFrame(0);

		int sourceState = entityData[sourceIndex][2];
		int destState = entityData[destIndex][2];

		// Only the sign is kept: -1 for bears, 1 for penguins.
		int sourceSign = (sourceState < 0) ? -1 : 1;
		boardSprites[22].setFrame(0);
		boardSprites[23].setFrame(0);

		sourceValue = sourceState;
		destValue = destState;

		int attackRoll = 0;
		int attackers = Math.abs(sourceState) - 1;
		int defenders = Math.abs(destState);

		// Every attacking unit but one rolls 1 + nextRandom(5), and the defender rolls for each of
		// its units. The attacker must score strictly higher, so ties go to the defender. A 4 unit
		// attack on 2 units is 3 rolls against 2.
		for (int i = 0; i < attackers; i++) {
			attackRoll += 1 + nextRandom(5);
		}

		// winning attack depends on size of player and enemy territory
		int defenceRoll = 0;
		for (int i = 0; i < defenders; i++) {
			defenceRoll += 1 + nextRandom(5);
		}

		int losses;
		if (attackRoll > defenceRoll) {
			// The attacker keeps a single unit whether it wins or loses. selectedTerritory was the origin
			// given to selectTarget, so the attackMask recomputed below is 0, since one unit
			// cannot attack.
			entityData[sourceIndex][2] = sourceSign;

			losses = nextRandom(defenders);

			// the attacking units move in, minus some losses
			if (sourceSign < 0) {
				// The conquered territory takes the attacker's sign and the attackers that moved
				// in, less losses, with at least one unit. A penguin attack from 5 units leaves
				// 4 - losses.
				entityData[destIndex][2] = (attackers * sourceSign) + losses;
				if (entityData[destIndex][2] >= 0) {
					entityData[destIndex][2] = -1;
				}
			} else {
				entityData[destIndex][2] = (attackers * sourceSign) - losses;
				if (entityData[destIndex][2] <= 0) {
					entityData[destIndex][2] = 1;
				}
			}

			if (isPlayerTurn()) {
				setPhase(1);
			} else {
				setPhase(5);
			}

			// directions the selected territory can still attack in
			attackMask = getAttackMask(selectedTerritory);
		} else {
			// The defender loses nextRandom(attackers + 1) units (losses), but is
			// clamped back to one unit of its own side. The attacker again has one unit, so
			// attackMask becomes 0.
			bWin = false;
			entityData[sourceIndex][2] = sourceSign;

			losses = nextRandom(attackers + 1);
			// the defender loses some units but keeps at least one
			if (entityData[destIndex][2] < 0) {
				entityData[destIndex][2] += losses;

				if (entityData[destIndex][2] >= 0) {
					entityData[destIndex][2] = -1;
				}
			} else {
				entityData[destIndex][2] -= losses;

				if (entityData[destIndex][2] <= 0) {
					entityData[destIndex][2] = 1;
				}
			}

			if (isPlayerTurn()) {
				setPhase(10);
			} else {
				setPhase(5);
			}

			// directions the selected territory can still attack in
			attackMask = getAttackMask(selectedTerritory);
		}

		return bWin;
	}

  private static boolean dirty;

  static boolean fontLoaded;

  static String msgFireToAttack;
  private static boolean advancedUnlocked;
  private static String labelTop;
  private static String labelBottom;
  private static String resultFormat;
  private static String statsTitle;
  private static String statsFormat;

  public GameCanvas(MIDlet owner)
  {
    this.frameDelay = 64;
    this.startTime = 2048L;
    elapsedTime = 0L;
    midlet = owner;
    // Resources load before the canvas is shown, so the logo exists for the first paint. On
    // failure the MIDlet is asked to end.
    loadResources();

    setFullScreenMode(true);

    Display.getDisplay(midlet).setCurrent(this);
  }

  public final void run()
  {
    // The splash runs until elapsedTime reaches startTime, which takes 2048 / 64 = 32 shown
    // frames. Time only advances while the canvas is shown.
    while (elapsedTime < startTime)
    {
      if (!isShown()) {
        // Without a yield this loop may never see the canvas become visible.
        Thread.yield();
        continue;
      }
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      int frameTime;
      if ((frameTime = (int)(System.currentTimeMillis() - frameStart)) < this.frameDelay)
        try {
          Thread.sleep(this.frameDelay - frameTime);
        } catch (Exception ignored) {
        }
      elapsedTime += this.frameDelay;
    }

    // This marks the splash as done: paint stops drawing, and currentTimeIfRunning starts
    // returning the clock.
    dataCursor += 1;
    // Any exception during the hand-off is swallowed, and the thread then simply ends.
    try {
      DCTuxedo game = (DCTuxedo)midlet;
      GameMidlet.instance = game;
      Resources.attachListener(game);
      Resources.setAppStarted(true);
      ((DCTuxedo)midlet).wake();
    }
    catch (Exception ignored)
    {
    }
  }

  static final int hashString(String text)
  {
    // getBytes uses the platform default encoding, so for non-ASCII text the hash depends on it.
    byte[] bytes = text.getBytes();
    int i = 147;
    try
    {
      int j = bytes.length;
      // Bytes are mixed from last to first and are sign-extended before the XOR.
      while (j > 0)
        i = i * 147 ^ bytes[(--j)];
    } catch (Exception ignored) {
    }
    return i;
  }

  public final void paint(Graphics g)
  {
    if (dataCursor < 1) {
      // One lookupKeys entry is decoded per painted frame. The 20 entries need 20 of the 32 splash
      // frames, so all are decoded before the guarded members run.
      if (this.retryCount < 20) {
        lookupKeys[this.retryCount] = decodeString(lookupKeys[this.retryCount]);
        this.retryCount += 1;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      if (this.logoImage != null)
        g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public static boolean isTamperedB()
  {
    // An int hash minus the long elapsedTime is computed as a long, so the comparison cannot wrap.
    return integrityTokenC != hashString(lookupKeys[5]) - elapsedTime;
  }

  public static boolean isTamperedA()
  {
    return integrityTokenA != hashString(lookupKeys[0]) - elapsedTime;
  }

  private static void writeInt(byte[] buffer, int offset, int value)
  {
    buffer[offset] = ((byte)(value >> 24));
    buffer[(offset + 1)] = ((byte)(value >>> 16));
    buffer[(offset + 2)] = ((byte)(value >>> 8));
    buffer[(offset + 3)] = ((byte)value);
  }

  private static int readInt(byte[] buffer, int offset)
  {
    return (buffer[offset] & 0xFF) << 24 | (buffer[(offset + 1)] & 0xFF) << 16 | 
      (buffer[(offset + 2)] & 0xFF) << 8 | buffer[(offset + 3)] & 0xFF;
  }

  static void selectTerritory(int stage) {
    if (integrityTokenF != hashString(lookupKeys[14]) - elapsedTime) {
      return;
    }
    selectedTerritory = stage;
    attackMask = getAttackMask(selectedTerritory);
    boardSprites[0].setFrame(0);
    boardSprites[1].setFrame(0);
    boardSprites[2].setFrame(0);
    boardSprites[3].setFrame(0);
    // The camera target puts the entity at the screen centre, so an entity at x 400 on a 240-wide
    // screen gives 280.
    int targetX = entityData[selectedTerritory][0] - (DCTuxedo.screenWidth >> 1);
    int targetY = entityData[selectedTerritory][1] - (DCTuxedo.screenHeight >> 1);
    startCameraPan(targetX, targetY, iStateTimeout);
    if ((attackMask == 0) || (entityData[selectedTerritory][2] <= 0)) {
      // shownHintId 2 means the message is up. It is shown only from 0 and hidden only from 2, so each
      // step happens once per change.
      if ((isPlayerTurn()) && (shownHintId == 2)) {
        DCTuxedo.closeMessage();
        shownHintId = 0;
      }
    } else if ((isPlayerTurn()) && 
      (!DCTuxedo.shownHints[21]) && 
      (boardPhase != 12) && 
      (boardPhase != 11) && 
      (shownHintId == 0)) {
      DCTuxedo.showMessage(msgFireToAttack);
      DCTuxedo.openMessage();
      shownHintId = 2;
    }
  }

  public static void setPhaseSoftKeys()
  {
    if (integrityTokenA != hashString(lookupKeys[0]) - elapsedTime) {
      return;
    }
    Resources.clearSoftKeys();
    // Every mode starts from a released set. Modes 3 and 8 load 1 and then 9 as well, while mode
    // 13 loads nothing and hands over to dialog.
    switch (boardPhase) {
    case 0:
      if (DCTuxedo.shownHints[32]) {
        Resources.setSoftKey(204, 0);
      }
      Resources.setSoftKey(9, 0);
      return;
    case 3:
    case 8:
      Resources.setSoftKey(1, 0);
      break;
    case 1:
    case 5:
    case 10:
    case 11:
    case 12:
    case 15:
      if (!fontLoaded) {
        Resources.setSoftKey(14, 0);
      }
      Resources.setSoftKey(9, 0);
      return;
    case 13:
      dialog.reset();
      return;
    case 2:
    case 4:
    case 6:
    case 7:
    case 9:
    case 14:
    }
    Resources.setSoftKey(9, 0);
  }

  private static final int drawDigits(Graphics g, int x, int y, int number, int scale)
  {
    if (integrityTokenH != hashString(lookupKeys[19]) - elapsedTime) {
      return 0;
    }
    int totalWidth = 0;
    int remaining = 10;
    Sprite digitSprite = digitFont;
    int progress = number;
    int division = scale;

    boolean firstDraw = true;

    // Alpha follows n = 1500 - number. It rises over 0..375, stays at 255 up to 1125, and falls
    // after that. For example, number 1312 gives n = 188 and alpha = 188 * 256 / 375 = 128.
    int n = 1500 - number;
    int alpha;
    if (n > 375) {
      if (n > 1125) {
        alpha = 255 - ((n - 1125 << 8) / 375);
      } else {
        alpha = 255;
      }
    } else {
      alpha = (n << 8) / 375;
    }

    // This doubles alpha, so scaledFactor runs from 256 (1x) to 768 (3x) in steps of 1/256. Alpha
    // 128 gives 512, which is 2x.
    int clippedAlpha = alpha << 9 >> 8;
    int scaledFactor = 256 + clippedAlpha;

    if (g != null) {
      int red = (95 * progress + 255 * n) / 1500;
      int green = (252 * n + (progress << 5)) / 1500;
      int blue = 126 * n / 1500;
      g.setColor(red << 16 | green << 8 | blue);
      // A call with null graphics only measures and returns the width, which is used to centre the
      // text on x. y is centred on the scaled glyph height.
      x -= (drawDigits(null, 0, 0, number, scale) >> 1);
      y -= (digitSprite.getHeight() * scaledFactor >> 8 >> 1);
    }
    do {
      int digitWidth = 0;
      int activeIndex = firstDraw ? 10 : division;
      digitSprite.setFrame(activeIndex);

      short[] glyphData = digitSprite.getFrameData();
      int drawY = y - digitSprite.getOffsetY();

      int idx = digitSprite.frameOffset;
      // This skips glyphData[idx] five-short entries to reach the rectangle count. Each rectangle
      // is 7 shorts: the first 3 are unused, then left, top, width and height.
      idx += glyphData[idx] * 5 + 1;
      int count = glyphData[idx];
      while (--count >= 0) {
        idx += 3;
        int left = glyphData[(idx += 1)];
        int top = glyphData[(idx += 1)];
        int right = left + glyphData[(++idx)];
        right = right * scaledFactor >> 8;
        int bottom = top + glyphData[(++idx)];
        bottom = bottom * scaledFactor >> 8;
        left = left * scaledFactor >> 8;

        digitWidth = Math.max(digitWidth, right);

        if (g != null) {
          top = top * scaledFactor >> 8;
          bottom -= top;
          right -= left;
          g.fillRect(x + left, drawY + top, right, bottom);
        }
      }
      if (firstDraw) {
        firstDraw = false;
        // The first glyph gets one extra pixel per whole scale step as spacing.
        digitWidth += (scaledFactor >> 8);
      }
      x += digitWidth;
      totalWidth += digitWidth;
    }
    while ((remaining /= 10) > 0);
    return totalWidth;
  }

  public static final void loadScreenImages() {
    if (integrityTokenH != hashString(lookupKeys[19]) - elapsedTime) {
      return;
    }
    // overlayTileImage is only loaded on the non-facingLeft path when entityData is set.
    if (DCTuxedo.facingLeft) {
      tileImage = Sprite.loadImage(786481, 0, 1);
    } else if (entityData != null) {
      switch (entityData[DCTuxedo.currentLevel][5]) {
      case 0:
        tileImage = Sprite.loadImage(524293, 0, 1);
        break;
      case 1:
        tileImage = Sprite.loadImage(524295, 0, 1);
        break;
      default:
        tileImage = Sprite.loadImage(524289, 0, 1);
      }
      overlayTileImage = Sprite.loadImage(524291, 0, 1);
    }
  }

  public static final void loadLabels() {
    if (integrityTokenB != hashString(lookupKeys[1]) - elapsedTime) {
      return;
    }
    labelMiddle = Resources.getLocalizedText(127);
    labelTop = Resources.getLocalizedText(129);
    labelBottom = Resources.getLocalizedText(128);
    resultFormat = Resources.getLocalizedText(DCTuxedo.bonusStage ? 134 : 132);
    Resources.getLocalizedText(133);
    statsTitle = Resources.getLocalizedText(135);
    statsFormat = DCTuxedo.bonusStage ? Resources.getLocalizedText(131) : Resources.getLocalizedText(130);
    // A flag value of 2 or more for the current level enables showing quality.
    advancedUnlocked = DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2;
  }

  public static final int checkStatus() {
    if (integrityTokenF != hashString(lookupKeys[14]) - elapsedTime)
      return 0;
    return 0;
  }

  /**
   * loadLabels must run first. The labels and formats it sets are read here and are nulled by
   * clearDialogs.
   */
  public static final void showResultDialog(int score, int target, int quality) {
    if (integrityTokenG != hashString(lookupKeys[18]) - elapsedTime)
      return;
    messageTimer = 0;
    // target is passed as the low threshold and quality as the high one.
    byte grade = classifyValue(score, target, quality);
    // resultMenu is built once and reused, while statsMenu below is rebuilt on every call.
    if (resultMenu == null) {
      resultMenu = new Menu();
      resultMenu.setLayout(1, 4, 1);
      resultMenu.centered = true;
      resultMenu.setMode(2);
    }
    if (grade == 3)
      resultMenu.addItem(0, 1, labelTop, null, -1);
    else if (grade == 0)
      resultMenu.addItem(0, 1, labelBottom, null, -1);
    else {
      resultMenu.addItem(0, 1, labelMiddle, null, -1);
    }

    // Without advancedUnlocked, the target is shown instead of quality.
    int displayQuality = advancedUnlocked ? quality : target;

    String[] resultFields = { 
      Integer.toString(score), 
      Integer.toString(displayQuality), 
      Integer.toString(grade) };

    resultMenu.addItem(1, 1, Resources.replaceParameters(resultFormat, resultFields), null, -1);
    resultMenu.setCommand(1, 0);
    resultMenu.setCommand(200, 1);

    resultMenu.setRenderers(DCTuxedo.textRenderers[0], DCTuxedo.textRenderers[1], DCTuxedo.textRenderers[1]);
    DCTuxedo.setMenuBounds(resultMenu, 5, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight >> 1);

    // An example without bonusStage: 3 bronze, 2 odd stats and 1 combo2Count give 3 + 10 + 10 = 23.
    int ySum = 0;
    if (DCTuxedo.bonusStage) {
      ySum += getTeethTaken() * 5;
    } else {
      ySum += tilesCleared;
      ySum += getTargetsHit() * 5;
      ySum += combo2Count * 10;
      ySum += combo3Count * 15;
      ySum += combo4Count * 20;
      ySum += LevelController.bonusPoints * 10;
    }
    int totalScore = 0;
    // Index 0 of levelScores is left out of the total.
    for (int i = 1; i < DCTuxedo.levelScores.length; i++) {
      totalScore += DCTuxedo.levelScores[i];
    }

    int currentBest = DCTuxedo.levelScores[DCTuxedo.currentLevel];
    // Only the displayed values change here; levelScores itself is not written.
    if (ySum > currentBest) {
      totalScore -= currentBest;
      totalScore += ySum;
      currentBest = ySum;
    }

    String[] statDetails = { 
      DCTuxedo.bonusStage ? Integer.toString(getTeethTaken()) : Integer.toString(getTargetsHit()), 

      Integer.toString(combo2Count), 
      Integer.toString(combo3Count), 
      Integer.toString(combo4Count), 
      Integer.toString(tilesCleared), 
      Integer.toString(LevelController.bonusPoints), 

      Integer.toString(ySum), Integer.toString(currentBest), Integer.toString(totalScore) };

    statsMenu = new Menu();
    statsMenu.setLayout(1, 2, 1);

    statsMenu.setMode(2);
    statsMenu.setCommand(1, 0);
    statsMenu.setCommand(5, 1);

    statsMenu.addItem(0, 1, statsTitle, null, -1);

    statsMenu.addItem(1, 1, 
      Resources.replaceParameters(
      statsFormat, statDetails), null, -1);

    statsMenu.setRenderers(DCTuxedo.textRenderers[0], DCTuxedo.textRenderers[1], 
      DCTuxedo.textRenderers[1]);
    DCTuxedo.setMenuBounds(statsMenu, 5, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, 
      DCTuxedo.screenHeight >> 1);
  }

  public static final void clearDialogs() {
    if (integrityTokenE != hashString(lookupKeys[10]) - elapsedTime) {
      return;
    }
    labelMiddle = null;
    labelTop = null;
    labelBottom = null;
    resultFormat = null;
    statsTitle = null;
    statsFormat = null;
    resultMenu = null;
    statsMenu = null;
  }

  public static final void drawCounter(Graphics g, int current, int total) {
    if (integrityTokenF != hashString(lookupKeys[14]) - elapsedTime) {
      return;
    }
    g.setColor(0);
    // The anchor is TOP|RIGHT, so the text ends 5 pixels from the right edge.
    g.drawString(new StringBuffer().append(current).append("/")
      .append(total).toString(), DCTuxedo.screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
  }

  public static final byte classifyValue(int value, int lowThreshold, int highThreshold) {
    if (integrityTokenD != hashString(lookupKeys[8]) - elapsedTime) {
      return 0;
    }
    int result = 0;

    // The midpoint is taken from the difference so that low + high cannot overflow. With 10 and 20
    // the midpoint is 15: 20 gives 3, 15 to 19 and anything above 20 give 2, 10 to 14 give 1, and
    // below 10 gives 0.
    int midThreshold = lowThreshold + ((highThreshold - lowThreshold) / 2);

    if (value == highThreshold) {
      result = 3;
    } else if (value >= midThreshold) {
      result = 2;
    } else if ((value >= lowThreshold) && (value < midThreshold)) {
      result = 1;
    }
    return (byte)result;
  }

  private void initRc4(byte[] key) {
    for (int k = 0; k < 256; k++) {
      this.rc4State[k] = ((byte)k);
    }
    int m = 0;
    for (int k = 0; k < 256; k++) {
      byte b2 = this.rc4State[k];
      // The index wraps to 0..255 after the addition, and signed bytes still give the right value
      // modulo 256. Key bytes repeat via k % key.length.
      m = m + b2 + key[(k % key.length)] & 0xFF;
      byte b1 = this.rc4State[k];
      this.rc4State[k] = this.rc4State[m];
      this.rc4State[m] = b1;
    }

    this.bufferPos = 0;
    this.bufferLimit = 0;
  }

  // Reads from input starting at index 8 and writes to output starting at index 0
  private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
  {
    // Positions carry over between calls, so consecutive calls continue one keystream. initRc4
    // resets them to zero.
    int m = this.bufferPos;
    int k = this.bufferLimit;

    for (int n = 0; n < length; n++) {
      m = m + 1 & 0xFF;
      k = k + this.rc4State[m] & 0xFF;
      byte b = this.rc4State[m];
      this.rc4State[m] = this.rc4State[k];
      this.rc4State[k] = b;
      int keyIndex = this.rc4State[m] + this.rc4State[k] & 0xFF;
      output[n] = ((byte)(input[(8 + n)] ^ this.rc4State[keyIndex]));
    }

    this.bufferPos = m;
    this.bufferLimit = k;
  }

  private final void resetDigest()
  {
    this.digestA = 1732584193;
    this.digestB = -271733879;
    this.digestC = -1732584194;
    this.digestD = 271733878;
    this.digestE = 0;
    this.byteCount = 0L;
    this.bufferLength = 0;

    // These are the standard SHA-1 initial values, and digestE gets its start value here,
    // replacing the 0 set above.
    this.digestE = -1009589776;
    this.blockBuffer = new byte[64];
    this.packetSizes = new int[80];
  }

  // SHA-1 compression of one 64-byte block
  private void processBlock(byte[] block, int offset)
  {
    int[] words = this.packetSizes;

    int i = 0;
    for (int j = offset; i < 16; i++)
    {
      words[i] = 
        block[j] << 24 | (block[(j + 1)] & 0xFF) << 16 | 
        (block[(j + 2)] & 0xFF) << 8 | block[(j + 3)] & 0xFF;

      j += 4;
    }

    for (i = 16; i < 80; i++) {
      int k = words[(i - 3)] ^ words[(i - 8)] ^ words[(i - 14)] ^ words[(i - 16)];
      words[i] = (k << 1 | k >>> 31);
    }

    int a = this.digestA;
    int b = this.digestB;
    int c = this.digestC;
    int d = this.digestD;
    int e = this.digestE;

    for (i = 0; i < 20; i++) {
      int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i] + 1518500249;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    for (i = 20; i < 40; i++) {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] + 1859775393;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    for (i = 40; i < 60; i++) {
      int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[i] - 1894007588;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    for (i = 60; i < 80; i++) {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] - 899497514;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    this.digestA += a;
    this.digestB += b;
    this.digestC += c;
    this.digestD += d;
    this.digestE += e;

    this.byteCount += 512L;
  }

  private void updateDigest(byte[] data, int offset, int length)
  {
    // A partial block is topped up first. If the input cannot fill it, the input is simply
    // appended below.
    if (this.bufferLength > 0) {
      int k = 64 - this.bufferLength;
      if (length >= k) {
        System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, k);
        processBlock(this.blockBuffer, 0);
        this.bufferLength = 0;
        offset += k;
        length -= k;
      }
    }
    while (length >= 64)
    {
      processBlock(data, offset);
      offset += 64;
      length -= 64;
    }

    System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, length);
    this.bufferLength += length;
  }

  private final byte[] finishDigest()
  {
    byte[] digest = new byte[20];
    byte[] buffer;

    if ((buffer = this.blockBuffer) != null) {
      int pos = this.bufferLength;
      // byteCount already counts bits, because processBlock adds 512 per block. One full block
      // plus 10 buffered bytes gives 512 + 80 = 592.
      long bitCount = this.byteCount + (pos << 3);
      // Padding starts with 0x80. Past offset 56 there is no room for the 8-byte length, so that
      // block is zero-filled and compressed, and a fresh block carries the length.
      buffer[(pos++)] = -128;
      if (pos > 56) {
        while (pos < 64)
        {
          buffer[(pos++)] = 0;
        }
        processBlock(buffer, 0);
        pos = 0;
      }

      while (pos < 56) {
        buffer[(pos++)] = 0;
      }
      writeInt(buffer, 56, (int)(bitCount >> 32));
      writeInt(buffer, 60, (int)bitCount);
      processBlock(buffer, 0);
      // The buffers are dropped here, so a second call without resetDigest skips the padding and
      // returns the same words.
      this.blockBuffer = null;
      this.packetSizes = null;
    }

    writeInt(digest, 0, this.digestA);
    writeInt(digest, 4, this.digestB);
    writeInt(digest, 8, this.digestC);
    writeInt(digest, 12, this.digestD);
    writeInt(digest, 16, this.digestE);

    return digest;
  }

  // Decrypts encodedData with RC4 under a SHA-1 derived key and checks its SHA-1 checksum; null on failure
  private byte[] loadResource()
  {
    try {
      byte[] key = new byte[16];
      System.arraycopy(decodeString("66h8471f").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString("d5321741").getBytes(), 0, key, 8, 8);

      byte[] stream = encodedData;
      int streamLength = stream.length;
      // The smallest accepted stream is 36 bytes: 8 header bytes, 8 bytes of size and marker, and
      // a 20-byte SHA-1 checksum.
      if ((streamLength < 36) || (stream[0] != this.headerMarker)) {
        throw new IllegalArgumentException();
      }
      // The RC4 key is the SHA-1 of stream bytes 1 to 7 followed by the 16-byte key, so it is 20
      // bytes long.
      resetDigest();
      updateDigest(stream, 1, 7);
      updateDigest(key, 0, key.length);
      byte[] rc4Key = finishDigest();
      initRc4(rc4Key);

      byte[] decryptedData = new byte[streamLength - 8];
      rc4Crypt(stream, 8, decryptedData, 0, streamLength - 8);

      // The checksum covers the 8 plain header bytes and the decrypted data up to its last 20
      // bytes, which hold the expected hash.
      resetDigest();
      updateDigest(stream, 0, 8);
      updateDigest(decryptedData, 0, streamLength - 28);
      byte[] computedHash = finishDigest();

      for (int i = 0; i < 20; i++) {
        if (computedHash[i] != decryptedData[(streamLength - 28 + i)]) {
          throw new IllegalArgumentException();
        }
      }
      int expectedSize = readInt(decryptedData, 0);
      int magic = readInt(decryptedData, 4);

      // The payload starts after the size and marker and is streamLength - 36 bytes long. A
      // smaller expectedSize makes arraycopy throw, so the method returns null. A larger one
      // leaves trailing zeros.
      byte[] result = new byte[expectedSize];
      if (magic == -1) {
        System.arraycopy(decryptedData, 8, result, 0, streamLength - 36);
      } else {
        throw new IllegalArgumentException();
      }

      return result;
    }
    catch (Exception ignored) {
    }
    return null;
  }

  private void loadResources() {
    try {
      encodedData = loadResource();
      int offset = 0;
      for (int i = 0; i < lookupKeys.length; i++) {
        // Each entry becomes the decimal text of a big-endian int read at offset 4 * i.
        lookupKeys[i] = new StringBuffer().append("").append(
          (encodedData[offset] & 0xFF) << 24 | 
          (encodedData[(offset + 1)] & 0xFF) << 16 | 
          (encodedData[(offset + 2)] & 0xFF) << 8 | 
          encodedData[(offset + 3)] & 0xFF).toString();
        offset += 4;
      }
      // The image data follows the first 80 bytes, which is the room for 20 four-byte keys.
      this.logoImage = Image.createImage(encodedData, 80, encodedData.length - 80);
      encodedData = null;
      if (this.logoImage == null)
        midlet.notifyDestroyed();
    }
    catch (Exception ignored) {
      encodedData = null;
      midlet.notifyDestroyed();
    }
  }

  private static String decodeString(String input)
  {
    char[] str = new char[input.length()];
    int j = input.length();
    input.getChars(0, j, str, 0);

    int k = 0;

    for (int i = 0; i < str.length; i++) {
      // Each char is reduced by 1 and then XORed with its index.
      str[i] = ((char)(str[i] - 1 ^ k++));
    }
    return new String(str);
  }

  /**
   * The unchecked cast lets a checked Throwable be thrown without a throws clause for it.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw ((T)throwable);
  }

  public static long currentTimeIfRunning()
  {
    return dataCursor >= 1 ? System.currentTimeMillis() : 0L;
  }

  // Border sprite of the message and menu panels, set once at start-up by DCTuxedo.
  public static Sprite frameSprite;
  // A level sprite that DCTuxedo drops when the overlays are cleared.
  public static Sprite shadowHint;
  // Count-up timer of the stats page of a level result; the page's grow timer is messageTimer.
  public static int resultTimer;
  // Low star threshold (par) of the level just played, passed to classifyValue and showResultDialog.
  public static int roundTarget;

  // Sprites of the 1002 level, created by LevelController.
  public static Sprite bigFont;
  public static Sprite smallFont;
  public static Sprite scoreCardStars;
  public static Sprite scoreCardIcon;
  public static Sprite numberEffect;
  public static Sprite sparkImage;
  // 1002 shot state: tracking flag, re-aim charges, the player's screen offset from the camera and
  // the zoom timer in ms.
  public static boolean boardTrackingFlag;
  public static int boostCharges;
  public static int viewX;
  public static int viewY;
  public static int zoomTimer;

  public static void setSprite(Sprite sprite)
  {
    frameSprite = sprite;
  }

  // The stats page count-up starts again from 0 when the stats page is shown.
  public static int getResultTimerStart()
  {
    return 0;
  }

  /**
   * Staged loader of the board game (scene 1004). DCTuxedo calls it once per frame with steps 0 to
   * 11 and enters the board after the last step, which sets up the board as loadLevel() does.
   * Before that it gives the board what it reads and nothing else assigns: its sprites from the ones
   * enterScene(1004) loads (boardSprites [0..3] updated every frame, [13]/[15] the dealt units,
   * [19] the selection, [20..27] the battle result; slots the board never reads stay blank; attackDirectionSprites
   * the 8 attack directions), its hint texts 119..125, its backdrop and, after the map, its tiles.
   */
  public static void initBoardStep(int step)
  {
    if (step == 0) {
      int[] ids = {93, 94, 95, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 105, 106, 107, 108, 0, 0, 91, 127, 128, 129, 130, 0, 0, 131, 132};
      boardSprites = new Sprite[28];
      for (int i = 0; i < 28; i++) {
        boardSprites[i] = new Sprite(spriteData[ids[i]], true);
      }
      attackDirectionSprites = new Sprite[8];
      for (int i = 0; i < 8; i++) {
        attackDirectionSprites[i] = new Sprite(spriteData[97 + i], true);
      }
    } else if (step == 1) {
      msgPickEnemy = Resources.getLocalizedText(119);
      msgNotYours = Resources.getLocalizedText(120);
      msgNoEnemyNear = Resources.getLocalizedText(121);
      msgTooFewUnits = Resources.getLocalizedText(122);
      msgNoAttackLeft = Resources.getLocalizedText(123);
      msgNextEndsTurn = Resources.getLocalizedText(124);
      msgFireToAttack = Resources.getLocalizedText(125);
      applyBackdropTheme(1);
    } else if (step == 11) {
      loadLevel();
      loadScreenImages();
    }
  }

  /**
   * Input of the board game: key bits in DCTuxedo.inputFlags as update reads them (4 up, 1 left,
   * 2 right, 8 down, 16 fire), soft key 9 pauses, and the open dialogs get the keys. The other soft
   * keys setPhaseSoftKeys shows: 204 ends the player's turn (phase 0), 14 skips the dealing and 1
   * (the end dialog of phases 3 and 8) goes back to the main menu.
   */
  public static void onKeyPress(int key, int type)
  {
    if (type == 3 && key == 9) {
      DCTuxedo.openMenu(4);
      return;
    }
    if (type == 3 && key == 204 && boardPhase == 0) {
      selectingTarget = false;
      shareOutUnits();
      return;
    }
    if (type == 3 && key == 14) {
      skipCameraPan = true;
      return;
    }
    if (type == 3 && key == 1 && (boardPhase == 3 || boardPhase == 8)) {
      Effects.play(65539, -1, false);
      DCTuxedo.openMenu(2);
      return;
    }
    if (boardPhase == 13) {
      dialog.handleKey(key, type);
      return;
    }
    if ((boardPhase == 3 || boardPhase == 8 || boardPhase == 9) && endGameMenu != null) {
      endGameMenu.handleKey(key, type);
      return;
    }
    int bit;
    switch (Resources.getNumericKeyCode(key)) {
    case KEY_NUM2:
      bit = 4;
      break;
    case KEY_NUM4:
      bit = 1;
      break;
    case KEY_NUM5:
      bit = 16;
      break;
    case KEY_NUM6:
      bit = 2;
      break;
    case KEY_NUM8:
      bit = 8;
      break;
    default:
      return;
    }
    if (type == 0) {
      DCTuxedo.inputFlags |= bit;
    } else if (type == 1) {
      DCTuxedo.inputFlags &= ~bit;
    }
  }

  /**
   * Paint of the board game: the map, each territory's unit count in its side's colour (positive
   * for penguins, negative for bears), a frame on the selected territory, the message box and the
   * open dialog.
   */
  public static void drawBoard(Graphics g)
  {
    drawBackdrop(g, false);
    drawTiles(g, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, cameraX, cameraY);
    for (int i = 1; i < territoryCount; i++) {
      if (entityData[i] != null) {
        int x = entityData[i][0] - cameraX;
        int y = entityData[i][1] - cameraY;
        g.setColor(entityData[i][2] > 0 ? 255 : 16711680);
        g.drawString(Integer.toString(Math.abs(entityData[i][2])), x + (tileWidth >> 1), y + (tileHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
        if (i == selectedTerritory) {
          g.drawRect(x, y, tileWidth - 1, tileHeight - 1);
        }
      }
    }
    DCTuxedo.paintMessageBox(g);
    if (boardPhase == 13) {
      drawScreen(g, dialog, 1024);
    } else if ((boardPhase == 3 || boardPhase == 8 || boardPhase == 9) && endGameMenu != null) {
      drawScreen(g, endGameMenu, dialogTime);
    }
  }

  /**
   * HUD of the 1002 level: "current/total" at the top right as drawCounter draws it, with the icon
   * to its left.
   */
  public static final void drawHud(Graphics g, int current, int total, boolean showIcon, Sprite icon)
  {
    drawCounter(g, current, total);
    if (showIcon) {
      int textWidth = g.getFont().stringWidth(current + "/" + total);
      icon.draw(g, DCTuxedo.screenWidth - 5 - textWidth - icon.getWidth(), 5);
    }
  }

  // Score card state of the 1002 result page. Its text comes from showResultDialog, so nothing is
  // kept here.
  public static final void drawScoreCard(int hits, int target, int total, int timer, boolean flag)
  {
  }

  /**
   * Snow over the level: 32 white flakes, each with its own column, fall speed (20 to 35 pixels a
   * second) and sway, scrolling at half the camera speed. time is in ms.
   */
  public static final void drawSnow(Graphics g, int time)
  {
    g.setColor(16777215);
    for (int i = 0; i < 32; i++) {
      int speed = 20 + (i * 7 & 15);
      int x = (i * 97 + (sin((time >> 4) + (i << 3)) >> 7) - (cameraX >> 1)) % DCTuxedo.screenWidth;
      int y = (i * 53 + time / 1000 * speed + time % 1000 * speed / 1000 - (cameraY >> 1)) % DCTuxedo.screenHeight;
      if (x < 0) {
        x += DCTuxedo.screenWidth;
      }
      if (y < 0) {
        y += DCTuxedo.screenHeight;
      }
      g.fillRect(x, y, 1 + (i & 1), 1 + (i & 1));
    }
  }

  // The animated sprite of type 2 levels, the same frames as that theme's backdrop layer.
  public static final void loadBossSprite()
  {
    sparkImage = new Sprite(spriteData[112], true);
  }

  // Starts the placed marker's animation; paintSprites and updateSprites show altSprite at the
  // marker once currentMode is 1.
  public static final void placeMarker(int x, int y)
  {
    altSprite.play(0, 1, true);
  }
}
