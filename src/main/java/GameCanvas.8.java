import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static Image tileImage;
  private static Image backImage2;
  public static int frameCount;
  public static int offsetX;
  public static int frameCounter;
  public static int moveCount;
  public static int frameCount2;
  public static int ammo;

  public static short[][] entityData2;

  public static boolean enemyTable;
  public static byte currentMode;
  private static Sprite fontSprite;

  private static boolean dirty;
  private static int[] parallaxColors;

  public static int[][] entityData;

  public static short[] shortBuffer;

  public static Sprite[] spriteList;

  public static boolean[] flagArray;

  public static int mapWidth;

  public static int goldCount;

  public static int cursorX;
  public static int bronzeCount;
  public static boolean gameOver;

  static Sprite[] buttonSprites;

  public static Menu mainFont;
  public static int fontHeight;
  public static int lineSpacing;

  static int padLeft;

  static int attackMask;

  private static byte[] pendingMoves;
  private static int[] delayTable;

  static int cursorRow;

  static boolean fontLoaded;
  public static Menu dialog;
  static int dialogY;

  static String lastMessage;
  public static Sprite digitFont;
  public static Menu headerFont;
  public static Menu footerFont;
  public static int messageTimer;
  private static boolean advancedUnlocked;
  private static String labelMiddle;
  private static String labelTop;
  private static String labelBottom;
  private static String resultFormat;
  private static String statsTitle;
  private static String statsFormat;
  static String[] lookupKeys;
  private int retryCount = 0;
  private int frameDelay;

  private long startTime;
  static long elapsedTime;
  private static MIDlet midlet;
  private Image logoImage;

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

  private byte headerMarker = 2;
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
  private static int dataCursor;

  // Expected hashes of lookupKeys entries, offset by elapsedTime; guarded members return early on a mismatch
  static int integrityTokenA = 19526;
  private static long integrityTokenB = 1952935516;
  static long integrityTokenC = -1056868481;
  private static int integrityTokenD = 1942932262;
  private static int integrityTokenE = 518259976;
  private static int integrityTokenF = -808682139;
  private static int integrityTokenG = -1042405006;
  private static long integrityTokenH = 466702471;

  public final void run()
  {
    // The splash runs until elapsedTime reaches startTime, which takes 2048 / 64 = 32 shown
    // frames. Time only advances while the canvas is shown.
    while (elapsedTime < startTime)
    {
      if (!isShown())
        continue;
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      int i;
      if ((i = (int)(System.currentTimeMillis() - frameStart)) < this.frameDelay)
        try {
          Thread.sleep(this.frameDelay - i);
        } catch (Exception ignored) {
        }
      elapsedTime += this.frameDelay;
    }

    // This marks the splash as done: paint stops drawing, and currentTimeIfRunning starts
    // returning the clock.
    dataCursor += 1;
    // Any exception during the hand-off is swallowed, and the thread then simply ends.
    try {
      DCTuxedo gm = (DCTuxedo)midlet;
      GameMidlet.instance = gm;
      if (Assets.instance == null) {
        Assets.instance = new Assets();
      }
      Assets.midlet = gm;
      Assets.init(true);
      ((DCTuxedo)midlet).startGame();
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
      // Anchor 3 below is HCENTER|VCENTER, which centres the logo on the screen.
      if (this.logoImage != null)
        g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, 3);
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

  static void selectStage(int stage) {
    if (integrityTokenF != hashString(lookupKeys[14]) - elapsedTime) {
      return;
    }
    padLeft = stage;
    attackMask = getAttackMask(padLeft);
    buttonSprites[0].setFrame(0);
    buttonSprites[1].setFrame(0);
    buttonSprites[2].setFrame(0);
    buttonSprites[3].setFrame(0);
    // The camera target puts the entity at the screen centre, so an entity at x 400 on a 240-wide
    // screen gives 280.
    int i = entityData[padLeft][0] - (DCTuxedo.screenWidth >> 1);
    int j = entityData[padLeft][1] - (DCTuxedo.screenHeight >> 1);
    startCameraPan(i, j, cursorRow);
    if ((attackMask == 0) || (entityData[padLeft][2] <= 0)) {
      // dialogY 2 means the message is up. It is shown only from 0 and hidden only from 2, so each
      // step happens once per change.
      if ((isEvenFrame()) && (dialogY == 2)) {
        DCTuxedo.beginFadeOut();
        dialogY = 0;
      }
    } else if ((isEvenFrame()) && 
      (!DCTuxedo.achievements[21]) && 
      (lineSpacing != 12) && 
      (lineSpacing != 11) && 
      (dialogY == 0)) {
      DCTuxedo.showMessage(lastMessage);
      DCTuxedo.startFadeIn();
      dialogY = 2;
    }
  }

  public static void drawCurrentScreen()
  {
    if (integrityTokenA != hashString(lookupKeys[0]) - elapsedTime) {
      return;
    }
    Assets.release();
    // Every mode starts from a released set. Modes 3 and 8 load 1 and then 9 as well, while mode
    // 13 loads nothing and hands over to dialog.
    switch (lineSpacing) {
    case 0:
      if (DCTuxedo.achievements[32]) {
        Assets.load(204, 0);
      }
      Assets.load(9, 0);
      return;
    case 3:
    case 8:
      Assets.load(1, 0);
      break;
    case 1:
    case 5:
    case 10:
    case 11:
    case 12:
    case 15:
      if (!fontLoaded) {
        Assets.load(14, 0);
      }
      Assets.load(9, 0);
      return;
    case 13:
      dialog.activate();
      return;
    case 2:
    case 4:
    case 6:
    case 7:
    case 9:
    case 14:
    }
    Assets.load(9, 0);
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
      int r = (95 * progress + 255 * n) / 1500;
      int gVal = (252 * n + (progress << 5)) / 1500;
      int b = 126 * n / 1500;
      g.setColor(r << 16 | gVal << 8 | b);
      // A call with null graphics only measures and returns the width, which is used to centre the
      // text on x. y is centred on the scaled glyph height.
      x -= (drawDigits(null, 0, 0, number, scale) >> 1);
      y -= (digitSprite.getHeight() * scaledFactor >> 8 >> 1);
    }
    do {
      int digitWidth = 0;
      int activeIndex = firstDraw ? 10 : division;
      digitSprite.setFrame(activeIndex);

      short[] arr = digitSprite.getFrameData();
      int drawY = y - digitSprite.getOffsetY();

      int idx = digitSprite.frameOffset;
      // This skips arr[idx] five-short entries to reach the rectangle count. Each rectangle is 7
      // shorts: the first 3 are unused, then left, top, width and height.
      idx += arr[idx] * 5 + 1;
      int count = arr[idx];
      while (--count >= 0) {
        idx += 3;
        int left = arr[(idx += 1)];
        int top = arr[(idx += 1)];
        int right = left + arr[(++idx)];
        right = right * scaledFactor >> 8;
        int bottom = top + arr[(++idx)];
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
    // backImage2 is only loaded on the non-facingLeft path when entityData is set.
    if (DCTuxedo.facingLeft) {
      tileImage = Sprite.loadImage(786481, 0, 1);
    } else if (entityData != null) {
      switch (entityData[DCTuxedo.levelIndex][5]) {
      case 0:
        tileImage = Sprite.loadImage(524293, 0, 1);
        break;
      case 1:
        tileImage = Sprite.loadImage(524295, 0, 1);
        break;
      default:
        tileImage = Sprite.loadImage(524289, 0, 1);
      }
      backImage2 = Sprite.loadImage(524291, 0, 1);
    }
  }

  public static final void loadLabels() {
    if (integrityTokenB != hashString(lookupKeys[1]) - elapsedTime) {
      return;
    }
    labelMiddle = Assets.getText(127);
    labelTop = Assets.getText(129);
    labelBottom = Assets.getText(128);
    resultFormat = Assets.getText(DCTuxedo.paused2 ? 134 : 132);
    Assets.getText(133);
    statsTitle = Assets.getText(135);
    statsFormat = DCTuxedo.paused2 ? Assets.getText(131) : Assets.getText(130);
    // A flag value of 2 or more for the current level enables showing quality.
    advancedUnlocked = DCTuxedo.flags[DCTuxedo.levelIndex] >= 2;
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
    // headerFont is built once and reused, while footerFont below is rebuilt on every call.
    if (headerFont == null) {
      headerFont = new Menu();
      headerFont.setLayout(1, 4, 1);
      headerFont.centered = true;
      headerFont.setStyle(2);
    }
    if (grade == 3)
      headerFont.setItem(0, 1, labelTop, (Image[])null, -1);
    else if (grade == 0)
      headerFont.setItem(0, 1, labelBottom, (Image[])null, -1);
    else {
      headerFont.setItem(0, 1, labelMiddle, (Image[])null, -1);
    }

    // Without advancedUnlocked, the target is shown instead of quality.
    int displayQuality = advancedUnlocked ? quality : target;

    String[] resultFields = { 
      Integer.toString(score), 
      Integer.toString(displayQuality), 
      Integer.toString(grade) };

    headerFont.setItem(1, 1, Assets.format(resultFormat, resultFields), (Image[])null, -1);
    headerFont.settings[0] = 1;
    headerFont.settings[1] = 200;

    headerFont.setFrame(DCTuxedo.panels[0], DCTuxedo.panels[1], DCTuxedo.panels[1]);
    DCTuxedo.layoutPanel(headerFont, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight >> 1);

    // An example without paused2: 3 bronze, 2 odd stats and 1 mapWidth give 3 + 10 + 10 = 23.
    int ySum = 0;
    if (DCTuxedo.paused2) {
      ySum += getStat29() * 5;
    } else {
      ySum += bronzeCount;
      ySum += getOddStats() * 5;
      ySum += mapWidth * 10;
      ySum += goldCount * 15;
      ySum += cursorX * 20;
      ySum += Progress.bonusCount * 10;
    }
    int totalScore = 0;
    // Index 0 of bestScores is left out of the total.
    for (int i = 1; i < DCTuxedo.bestScores.length; i++) {
      totalScore += DCTuxedo.bestScores[i];
    }

    int currentBest = DCTuxedo.bestScores[DCTuxedo.levelIndex];
    // Only the displayed values change here; bestScores itself is not written.
    if (ySum > currentBest) {
      totalScore -= currentBest;
      totalScore += ySum;
      currentBest = ySum;
    }

    String[] statDetails = { 
      DCTuxedo.paused2 ? Integer.toString(getStat29()) : Integer.toString(getOddStats()), 

      Integer.toString(mapWidth), 
      Integer.toString(goldCount), 
      Integer.toString(cursorX), 
      Integer.toString(bronzeCount), 
      Integer.toString(Progress.bonusCount), 

      Integer.toString(ySum), Integer.toString(currentBest), Integer.toString(totalScore) };

    footerFont = new Menu();
    footerFont.setLayout(1, 2, 1);

    footerFont.setStyle(2);
    footerFont.settings[0] = 1;
    footerFont.settings[1] = 5;

    footerFont.setItem(0, 1, statsTitle, (Image[])null, -1);

    footerFont.setItem(1, 1, 
      Assets.format(
      statsFormat, statDetails), (Image[])null, -1);

    footerFont.setFrame(DCTuxedo.panels[0], DCTuxedo.panels[1], 
      DCTuxedo.panels[1]);
    DCTuxedo.layoutPanel(footerFont, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, 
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
    headerFont = null;
    footerFont = null;
  }

  public static final void drawCounter(Graphics g, int current, int total) {
    if (integrityTokenF != hashString(lookupKeys[14]) - elapsedTime) {
      return;
    }
    g.setColor(0);
    // Anchor 24 is TOP|RIGHT, so the text ends 5 pixels from the right edge.
    g.drawString(new StringBuffer().append(current).append("/")
      .append(total).toString(), DCTuxedo.screenWidth - 5, 5, 24);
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

  private static byte[] dataBuffer;

  // Decrypts dataBuffer with RC4 under a SHA-1 derived key and checks its SHA-1 checksum; null on failure
  private byte[] loadResource()
  {
    try {
      byte[] key = new byte[16];
      System.arraycopy(decodeString("66h8471f").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString("d5321741").getBytes(), 0, key, 8, 8);

      byte[] stream = dataBuffer;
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
      dataBuffer = loadResource();
      int offset = 0;
      for (int i = 0; i < lookupKeys.length; i++) {
        // Each entry becomes the decimal text of a big-endian int read at offset 4 * i.
        lookupKeys[i] = new StringBuffer().append("").append(
          (dataBuffer[offset] & 0xFF) << 24 | 
          (dataBuffer[(offset + 1)] & 0xFF) << 16 | 
          (dataBuffer[(offset + 2)] & 0xFF) << 8 | 
          dataBuffer[(offset + 3)] & 0xFF).toString();
        offset += 4;
      }
      // The image data follows the first 80 bytes, which is the room for 20 four-byte keys.
      this.logoImage = Image.createImage(dataBuffer, 80, dataBuffer.length - 80);
      dataBuffer = null;
      if (this.logoImage == null)
        midlet.notifyDestroyed();
    }
    catch (Exception ignored) {
      dataBuffer = null;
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
}
