/*
 * An animated picture built from frame data. Each short[] is one animation (a frame set); a Sprite
 * holds one or several of them and play(anim, ...) picks one. A null frame set is allowed and
 * draws nothing (isHidden).
 *
 * Frame set layout (all values are shorts; the packed entry read by loadFrames holds the length
 * of the array, then the array):
 *   [0]            m = number of images
 *   [1 + 2i]       high and low 16 bits of the resource id of image i (i = 0 .. m-1)
 *   [2 + 2i]
 *   [1 + 2m]       n = number of frames
 *   [2 + 2m + 2f]  offset of the record of frame f in this array (f = 0 .. n-1)
 *   [3 + 2m + 2f]  time the frame is shown, in ms
 *   frame record, at its offset:
 *     b = number of boxes, then b boxes of 5 shorts: kind, x, y, width, height
 *     p = number of parts, then p parts of 7 shorts: image, srcX, srcY, x, y, width, height
 * Box and part positions are relative to the anchor, the point passed to draw. So at
 * getFrameOffset(), +2 and +3 are the first box's x and y and +4 its width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /** Images of all frame sets loaded so far, by resource id. */
    private static Hashtable images = new Hashtable();

    /** Frame sets (animations); an entry may be null. */
    public short[][] frameData;
    /** Index of the current animation in frameData. */
    public int animIndex;
    /** Offset of the current frame's record in frameData[animIndex]; dataOffset is the same. */
    public int frameOffset;
    public int dataOffset;

    private int frame;
    private int frameTime;
    private int loopsLeft;
    private boolean done;

    /** Position, velocity and lifetime, moved by the callers. */
    public int posX, posY, velX, velY, timer;
    /** Values the callers keep with the sprite. */
    public int type, kind, valueA, valueB, targetX, targetY, switchState, heading, phase, value;

    /** One animation; it loops when loop is true, otherwise it plays once. */
    public Sprite(short[] frames, boolean loop) {
        this(new short[][] {frames}, loop);
    }

    public Sprite(short[][] frameSets, boolean loop) {
        frameData = frameSets;
        play(0, loop ? -1 : 1, true);
    }

    public static short[] loadFrames(int id) {
        short[] data = null;
        try {
            DataInputStream in = Resources.openResourceStream(id);
            data = new short[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            Log.log(e, "Sprite.loadFrames " + id);
            return null;
        }
        // The images are loaded now, so that drawing never reads a resource file.
        for (int i = 0; i < data[0]; i++) {
            getImage(data, i);
        }
        return data;
    }

    /** One frame set per id; repeated ids share one array. */
    public static short[][] loadFrameSet(int[] ids) {
        short[][] sets = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            sets[i] = i > 0 && ids[i] == ids[i - 1] ? sets[i - 1] : loadFrames(ids[i]);
        }
        return sets;
    }

    /** The image entry id; the two other arguments are not used. */
    public static Image loadImage(int id, int a, int b) {
        return Resources.loadImage(id);
    }

    /** Images are loaded with their frame data; this only starts an empty image table. */
    public static void preloadAll() {
        images = new Hashtable();
    }

    private static Image getImage(short[] data, int index) {
        Integer id = new Integer(data[1 + 2 * index] << 16 | data[2 + 2 * index] & 0xFFFF);
        Image image = (Image) images.get(id);
        if (image == null) {
            image = Resources.loadImage(id.intValue());
            images.put(id, image);
        }
        return image;
    }

    /**
     * Starts animation anim at its first frame. loops is the number of runs: -1 repeats forever
     * and 0 stops on the frame shown. Unless restart is true, asking again for the animation that
     * is running changes only the number of runs.
     */
    public void play(int anim, int loops, boolean restart) {
        loopsLeft = loops;
        if (restart || anim != animIndex || done) {
            animIndex = anim;
            frameTime = 0;
            setFrame(0);
        }
        done = loops == 0;
    }

    public void update(int ms) {
        short[] data = frameData[animIndex];
        if (done || data == null) {
            return;
        }
        frameTime += ms;
        int count = data[1 + 2 * data[0]];
        int time;
        while (!done && frameTime >= (time = data[3 + 2 * data[0] + 2 * frame]) && time > 0) {
            frameTime -= time;
            if (frame + 1 < count) {
                setFrame(frame + 1);
            } else if (loopsLeft < 0 || --loopsLeft > 0) {
                setFrame(0);
            } else {
                done = true;
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isHidden() {
        return frameData[animIndex] == null;
    }

    /** Shows frame f of the current animation (counted round the number of frames). */
    public void setFrame(int f) {
        short[] data = frameData[animIndex];
        if (data != null) {
            frame = f % data[1 + 2 * data[0]];
            frameOffset = dataOffset = data[2 + 2 * data[0] + 2 * frame];
        }
    }

    public void setSwitchState(int mode) {
        switchState = mode;
    }

    /** Draws the current frame's parts with its anchor at x, y. */
    public void draw(Graphics g, int x, int y) {
        short[] data = frameData[animIndex];
        if (data == null) {
            return;
        }
        int i = frameOffset;
        i += data[i] * 5 + 1;
        for (int parts = data[i++]; parts > 0; parts--, i += 7) {
            g.drawRegion(getImage(data, data[i]), data[i + 1], data[i + 2], data[i + 5], data[i + 6], 0,
                    x + data[i + 3], y + data[i + 4], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Bounds of the current frame's parts relative to the anchor: left, top, right, bottom. */
    private int bound(int side) {
        short[] data = frameData[animIndex];
        if (data == null) {
            return 0;
        }
        int i = frameOffset;
        i += data[i] * 5 + 1;
        int parts = data[i++];
        int result = 0;
        for (int p = 0; p < parts; p++, i += 7) {
            int v = side < 2 ? data[i + 3 + side] : data[i + 1 + side] + data[i + 3 + side];
            if (p == 0 || (side < 2 ? v < result : v > result)) {
                result = v;
            }
        }
        return result;
    }

    public int getWidth() {
        return bound(2) - bound(0);
    }

    public int getHeight() {
        return bound(3) - bound(1);
    }

    /** Distance from the left edge of the current frame to its anchor. */
    public int getAnchorX() {
        return -bound(0);
    }

    /** Top edge of the current frame relative to its anchor. */
    public int getOffsetY() {
        return bound(1);
    }

    public short[] getFrameData() {
        return frameData[animIndex];
    }

    public int getFrameOffset() {
        return frameOffset;
    }

    public int getFrameRecordOffset() {
        return frameOffset;
    }

    public short[] getHitboxData() {
        return frameData[animIndex];
    }
}
