/*
 * Checks the generated resources by reading them the way the game does, so each check can only
 * pass once the data parses. A setup step runs once before all tests: it gathers the text of the
 * sources and starts a headless emulator that runs an empty MIDlet. The id sets come from regular
 * expressions over that source text, plus ids added by hand. Each id is then loaded and checked:
 * sprites are drawn into images, sounds must start with a MIDI header, and texts must not be
 * empty. The level file and the packager settings file are walked byte by byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Checks the generated resource files (src/res built by src/build/ResourceGenerator.java onto the
 * classpath root) through the game's own readers: every sprite the game names is loaded with
 * Sprite.loadFrames and drawn, every text id the code uses is read with
 * Resources.getLocalizedText, and every image, sound and the level file exist.
 *
 * The ids are taken from the sources in src/main/java, so an id added to the code must also be
 * added to src/res. lcdui needs a running MicroEmulator: a do-nothing MIDlet is started in its
 * headless emulator and the Resources canvas is created next to it.
 */
public class ResourcesTest {

    /** The MIDlet the emulator runs while the test uses lcdui. */
    public static class Probe extends MIDlet {
        /**
         * Every lifecycle method is left empty, because the emulator only needs some MIDlet
         * running so that lcdui calls have a display.
         */
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Holds all the top-level sources joined into one string, filled once in startEmulator before
     * any test uses ids or firstIds.
     */
    private static String code;

    @BeforeClass
    public static void startEmulator() throws Exception {
        StringBuilder all = new StringBuilder();
        // Only files directly in src/main/java are read, not its subfolders, and the path is
        // resolved against the working directory.
        for (File f : new File("src/main/java").listFiles()) {
            if (f.getName().endsWith(".java")) {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        code = all.toString();

        System.setProperty("java.awt.headless", "true");
        // The thread is a daemon so the still-running emulator does not keep the JVM alive after
        // the tests end.
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", Probe.class.getName()}), "headless-emulator");
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms until MicroEmulator reports a MIDlet access, and fails after 30
        // seconds.
        while (MIDletBridge.getMIDletAccess() == null) {
            if (System.currentTimeMillis() > end) {
                fail("MicroEmulator did not start the probe MIDlet");
            }
            Thread.sleep(20);
        }
        // Resources reads its files through the canvas's class (getResourceAsStream).
        Resources.canvasInstance = new Resources();
    }

    /** Every integer literal inside the parentheses of each call whose text matches call. */
    private static Set<Integer> ids(String call) {
        Set<Integer> result = new TreeSet<Integer>();
        // The argument list must contain no nested parentheses, so a call such as getText(f(2))
        // contributes nothing.
        Matcher m = Pattern.compile(call + "\\(([^()]*)\\)").matcher(code);
        while (m.find()) {
            // Only whole literals count: in "12, x3, 4.5" only 12 matches, since 3 follows a word
            // character and 4 and 5 touch a dot.
            Matcher n = Pattern.compile("(?<![\\w.])\\d+(?![\\w.])").matcher(m.group(1));
            while (n.find()) {
                result.add(Integer.valueOf(n.group()));
            }
        }
        return result;
    }

    /** The first argument of each call, when it is an integer literal. */
    private static Set<Integer> firstIds(String call) {
        Set<Integer> result = new TreeSet<Integer>();
        // Only a first argument written as digits and followed by a comma or ")" is taken, so
        // loadFrames(65588, true) yields 65588 and loadFrames(id) yields nothing.
        Matcher m = Pattern.compile(call + "\\((\\d+)[,)]").matcher(code);
        while (m.find()) {
            result.add(Integer.valueOf(m.group(1)));
        }
        return result;
    }

    private static int[] spriteTable() throws IOException {
        DataInputStream in = Resources.openResourceStream(196715);
        // Index 0 is never read and stays 0; the test loop also starts at 1, so 133 ids are
        // checked.
        int[] ids = new int[134];
        for (int index = 1; index < 134; index++) {
            ids[index] = in.readInt();
        }
        in.close();
        return ids;
    }

    /** Loads one sprite, draws every frame of it into an image and checks what it drew. */
    private static void drawSprite(int id) {
        short[] frames = Sprite.loadFrames(id);
        assertNotNull("frame data " + id, frames);
        Sprite sprite = new Sprite(frames, true);
        // The frame count follows a header of frames[0] value pairs, so with frames[0] = 3 it sits
        // at index 7.
        int count = frames[1 + 2 * frames[0]];
        for (int f = 0; f < count; f++) {
            sprite.setFrame(f);
            int w = sprite.getWidth();
            int h = sprite.getHeight();
            assertTrue("size of sprite " + id, w > 0 && h > 0);
            // The first box: DCTuxedo and GameCanvas read offsets +2, +3 and +4 (x, y, width).
            assertTrue("box of sprite " + id, sprite.getFrameData()[sprite.getFrameOffset()] > 0
                    && sprite.getFrameData()[sprite.getFrameOffset() + 4] > 0);
            // Drawing one pixel in from a black canvas of size w+2 by h+2 leaves a one-pixel
            // border that lies outside the sprite's bounds.
            Image canvas = Image.createImage(w + 2, h + 2);
            Graphics g = canvas.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, w + 2, h + 2);
            sprite.draw(g, 1 + sprite.getAnchorX(), 1 - sprite.getOffsetY());
            int[] rgb = new int[(w + 2) * (h + 2)];
            canvas.getRGB(rgb, 0, w + 2, 0, 0, w + 2, h + 2);
            // Index (w+2)+1 is pixel (1,1), the top-left corner inside the bounds, and h*(w+2)+w
            // is pixel (w,h), the bottom-right one; with w=10, h=4 these are indexes 13 and 58.
            assertTrue("sprite " + id + " frame " + f + " covers its bounds",
                    (rgb[(w + 2) + 1] & 0xFFFFFF) != 0 && (rgb[(h) * (w + 2) + w] & 0xFFFFFF) != 0);
            assertEquals("sprite " + id + " stays inside its bounds", 0, rgb[0] & 0xFFFFFF);
        }
        // Only checks that advancing the animation on the loaded data does not throw.
        sprite.update(1000);
    }

    @Test
    public void everySpriteOfTheSpriteTableLoadsAndDraws() throws IOException {
        int[] ids = spriteTable();
        for (int index = 1; index < 134; index++) {
            drawSprite(ids[index]);
        }
    }

    @Test
    public void everySpriteTheCodeNamesLoadsAndDraws() {
        Set<Integer> named = new TreeSet<Integer>();
        named.addAll(firstIds("Sprite\\.loadFrames"));
        named.addAll(firstIds("createIcon"));
        // DCTuxedo.createIcon replaces the last frame set of three icons.
        named.add(65588);
        named.add(65621);
        named.add(131198);
        // The lower bound makes the test fail if the call text changes and the pattern no longer
        // finds the calls, instead of checking an almost empty set.
        assertTrue(named.size() >= 30);
        for (int id : named) {
            drawSprite(id);
        }
        // A single frame set; switching to frame 4 and back checks that frame 4 exists and that
        // frame 0's data is found again.
        Sprite panel = new Sprite(new short[][] {Sprite.loadFrames(65627)}, false);
        panel.play(0, 0, false);
        panel.setFrame(4);
        panel.setFrame(0);
        assertTrue("panel tile width", panel.getFrameData()[panel.getFrameOffset() + 4] > 0);
    }

    @Test
    public void iconSetsAndAnimationsPlay() {
        Sprite icon = new Sprite(Sprite.loadFrameSet(new int[] {65661, 65661, 65661, 65588}), false);
        icon.play(3, -1, false);
        icon.update(250);
        assertTrue(!icon.isHidden() && !icon.isDone());
        // The third set is null, so playing it hides the sprite and gives it zero width, while set
        // 1 must finish within 1000.
        Sprite arrows = new Sprite(new short[][] {Sprite.loadFrames(131151), Sprite.loadFrames(65647), null}, false);
        arrows.play(2, 1, false);
        assertTrue(arrows.isHidden());
        assertEquals(0, arrows.getWidth());
        arrows.play(1, 1, false);
        arrows.update(1000);
        assertTrue(arrows.isDone());
    }

    @Test
    public void everyImageTheCodeNamesLoads() {
        Set<Integer> named = new TreeSet<Integer>();
        named.addAll(firstIds("Sprite\\.loadImage"));
        named.addAll(firstIds("Resources\\.loadImage"));
        // These ids are not passed to the calls as literal first arguments, so firstIds cannot
        // find them.
        named.add(65548);
        named.add(65549);
        assertTrue(named.size() >= 15);
        for (int id : named) {
            Image image = Resources.loadImage(id);
            assertTrue("image " + id, image.getWidth() > 0 && image.getHeight() > 0);
        }
    }

    @Test
    public void everySoundIsAMidiFile() {
        Set<Integer> named = new TreeSet<Integer>();
        named.addAll(firstIds("Resources\\.playSoundEffect"));
        named.addAll(firstIds("Resources\\.playMusic"));
        named.addAll(firstIds("Effects\\.play"));
        named.add(65539);
        named.add(65540);
        named.add(65541);
        named.add(65542);
        named.add(65543);
        for (int id : named) {
            byte[] midi = Resources.loadResourceBytes(id);
            // A Standard MIDI File starts with the "MThd" header chunk, and ISO-8859-1 maps each
            // byte to one character.
            assertEquals("sound " + id, "MThd", new String(midi, 0, 4, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void everyTextTheCodeUsesIsThere() {
        Set<Integer> used = new TreeSet<Integer>();
        used.addAll(ids("getLocalizedText"));
        used.addAll(ids("getString"));
        used.addAll(ids("getText"));
        // Soft keys name their text in the second argument, which ids() would mix with the first.
        Matcher m = Pattern.compile("createSoftKey\\(\\d+,\\s*(\\d+)").matcher(code);
        while (m.find()) {
            used.add(Integer.valueOf(m.group(1)));
        }
        // DCTuxedo.getUpgradeTextId: the shop's descriptions.
        for (int id = 60; id <= 76; id += 2) {
            used.add(id);
        }
        used.add(0);
        used.add(1);
        used.add(46);
        assertTrue(used.size() >= 130);
        for (int id : used) {
            String text = Resources.getLocalizedText(id);
            assertTrue("text " + id, text != null && text.length() > 0);
        }
        // Text 1 must hold the language code, and text 96 must contain one parameter that
        // replaceParameters fills with "3".
        assertEquals("en", Resources.getLocalizedText(1));
        assertEquals("Need 3 more stars.",
                Resources.replaceParameters(Resources.getLocalizedText(96), new String[] {"3"}));
    }

    /** The level file as GameCanvas.loadLevel walks it; level 44 is the world map. */
    @Test
    public void theLevelFileHoldsTheWorldMap() throws IOException {
        // The loop body runs once, for level 44.
        for (int level = 44; level == 44; level++) {
            DataInputStream in = Resources.openResourceStream(65538);
            in.read();
            // One byte is skipped, then one 4-byte entry per earlier level (176 bytes for level
            // 44); the next int gives how far to skip to reach the level's data.
            in.skip(level << 2);
            in.skip(in.readInt());
            int cols = in.read();
            int rows = in.read();
            // One byte per tile, then the record count; record 0 is a header whose last field is a
            // count of 2-byte values plus one more byte.
            in.skip(cols * rows);
            int records = in.readShort();
            assertEquals("record 0 first in level " + level, 0, in.read());
            in.skip(3);
            int mode = in.read();
            in.readShort();
            in.skip(in.readShort() * 2 + 1);
            int[][] regions = new int[256][];
            int count = 0;
            for (int r = 1; r < records; r++) {
                if (in.read() == 19) { // a decoration: three bytes
                    in.skip(3);
                    continue;
                }
                // Every other record is 11 bytes, stored by its first byte, the region number, so
                // a repeated number overwrites the earlier record.
                int[] v = new int[11];
                for (int i = 0; i < 11; i++) {
                    v[i] = in.read();
                }
                regions[v[0]] = v;
                count++;
            }
            in.close();
            if (level == 44) {
                assertEquals(2, mode);
                assertTrue(count >= 40);
                // Links (entries 7..10 here: up, right, down, left) go both ways; from region 39
                // every region but 0 is reached.
                boolean[] seen = new boolean[256];
                // A depth-first search over the links; an array of 256 is enough because each
                // region is pushed only once.
                int[] stack = new int[256];
                int top = 0;
                stack[top++] = 39;
                seen[39] = true;
                int reached = 1;
                while (top > 0) {
                    int[] region = regions[stack[--top]];
                    for (int k = 7; k <= 10; k++) {
                        int next = region[k];
                        if (next > 0) {
                            // The opposite direction is two steps around the four links: up (7)
                            // pairs with down (9), and left (10) pairs with right (8).
                            assertEquals(region[0], regions[next][7 + (k - 7 + 2) % 4]);
                            if (!seen[next]) {
                                seen[next] = true;
                                reached++;
                                stack[top++] = next;
                            }
                        }
                    }
                }
                assertEquals(39, reached);
            }
        }
    }

    @Test
    public void packagerSettingsAreSet() throws Exception {
        // The file holds records of one id byte followed by a UTF string until the stream is
        // empty, and a later record with the same id replaces an earlier one.
        DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream("p"));
        String[] p = new String[16];
        while (in.available() > 0) {
            int id = in.readByte();
            p[id] = in.readUTF();
        }
        assertEquals("en", p[7]);
        assertNotNull(p[5]);
        assertNotNull(p[6]);
        assertEquals("nolink", p[10]);
        assertTrue(Integer.parseInt(p[11]) > 0 && Integer.parseInt(p[12]) > 0);
    }
}
