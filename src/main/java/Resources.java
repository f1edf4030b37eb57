/*
 * Loads packed resource files, localized text, packager settings, sounds and record store data,
 * and acts as the single full-screen canvas that forwards painting, key and visibility events to
 * one GameMidlet listener. attachListener must run before anything else, because almost every
 * static method reaches the platform through the one canvas instance; loadConfiguration must run
 * next, because it builds the soft key table, label font, language list and default language.
 * Resource IDs carry a file index in the upper 16 bits and an entry index in the lower 16 bits.
 * loadFile keeps exactly one whole file in fileData, and extractEntry copies single entries out
 * of it. Sound effects and music share the player helpers and never play at the same time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is ever made, by attachListener, and the static screen, key mapping and sound
 * methods all go through it.
 */
public final class Resources extends GameCanvas implements PlayerListener {

    /* ****************************************************************************
     *
     * 	STATIC FIELDS
     *
     **************************************************************************** */

    /**
     * Application listener.
     */
    private static GameMidlet appListener;

    /**
     * When set, <code>hideNotify</code> does not pause the app.
     */
    private static boolean pauseSuppressed;

    /**
     * When set, the next <code>showNotify</code> does not resume the app.
     */
    private static boolean resumeSuppressed;

    /**
     * Currently displayed soft keys: ID (-1 = none), label, image and priority.
     */
    static int leftSoftKeyId;
    private static String leftSoftKeyLabel;
    private static Image leftSoftKeyImage;
    private static int leftSoftKeyPriority;
    static int rightSoftKeyId;
    private static String rightSoftKeyLabel;
    private static Image rightSoftKeyImage;
    private static int rightSoftKeyPriority;

    /**
     * Soft key properties. Keys are soft key IDs combined with a property flag: 0 = label RID,
     * 0x1000000 = label, 0x2000000 = image, 0x3000000 = priority.
     */
    static Hashtable softKeyTable;

    /**
     * Font for soft key labels.
     */
    static Font labelFont;

    /**
     * Flag that allows <code>paint()</code> to draw; set only during <code>refreshScreen()</code>.
     */
    private static boolean repainting;

    /**
     * The single canvas instance.
     */
    static Resources canvasInstance;

    /**
     * Only element 0 is ever used, because getMimeTypeIndex always returns 0, so every sound
     * resource is handed to the player as MIDI data.
     */
    private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

    /**
     * MMAPI player for currently playing sound effect. Set to null if no sound effect is playing.
     */
    private static Player effectPlayer;

    /**
     * MMAPI player for currently playing music. Set to null if no music is playing.
     */
    private static Player musicPlayer;

    /**
     * Music resource currently playing. (-1 = none)
     */
    private static int musicResourceId;

    /**
     * The sound effect and music volumes, a value from 0 to 5.
     */
    private static int effectVolume;
    private static int musicVolume;

    /**
     * MIDI loop count: 1 = play once; 3 = play three times; -1 = loop forever. Remembered for
     * resuming.
     */
    private static int musicLoopCount;

    /**
     * Flags for which <code>clearCache</code> frees the loaded file data.
     */
    public static int cacheClearMask = 4;

    /**
     * Storage mode: 0 = bundled resource files, 1 = record store.
     */
    private static int storageMode;

    /**
     * Name of the storage file that is currently loaded.
     */
    private static String loadedFileName;

    /**
     * The actual data from the loaded storage file.
     */
    private static byte[] fileData;

    /**
     * Current language index.
     */
    static int languageIndex;

    /**
     * All language names.
     */
    static String[] languageNames;

    /**
     * Information for each language: element 0 holds text entry 0 and element 1 holds text
     * entry 46 of the language.
     */
    static String[][] languageInfo;

    /**
     * Settings from packager, indexed by property ID - 1.
     */
    static String[] packagerProperties;

    /**
     * When set to true, this will prevent writes to record store.
     */
    private static boolean recordWritesBlocked;

    /**
     * Keys for character cycling modes.
     */
    private static char[][][] keyCharTable;

    /**
     * Shared dialog helper instance.
     */
    private static TrialScreen helperInstance;

    /**
     * Create a Resources object.
     */
    public Resources() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
        // instead of suppressing the game-action keys.
        super(false);
        // Full-screen mode removes the platform's own command area, so the soft key captions have
        // to be painted by drawSoftKeys.
        setFullScreenMode(true);
    }

    /* ****************************************************************************
     *
     * 	SYSTEM METHODS
     *
     **************************************************************************** */

    public static void clearCache(int clearFlags) {
        // Clear cached file data if the given flags match the clear mask.
        if ((clearFlags & cacheClearMask) != 0) {
            // Clearing the name as well as the data makes the next loadFile call read from
            // storage again. With the default mask 4, clearCache(4) or clearCache(6) frees the
            // data, while clearCache(1) does nothing.
            loadedFileName = null;
            fileData = null;
        }
    }

    /**
     * Starting clears pauseSuppressed so that later hideNotify calls pause the app again, and sets
     * resumeSuppressed so the showNotify caused by showing the canvas does not call startApp a
     * second time.
     */
    public static void setAppStarted(boolean started) {
        if (started) {
            pauseSuppressed = false;
            resumeSuppressed = true;
            GameMidlet.showScreen(canvasInstance);
        } else {
            pauseSuppressed = true;
        }
    }

    /**
     * Set the application listener to receive calls from the display.
     * @param listener Application listener to receive calls from the display
     */
    public static void attachListener(GameMidlet listener) {
        // The canvas is created lazily and only once, so a later call with another listener only
        // swaps the listener and keeps the same canvas.
        if (canvasInstance == null) {
            canvasInstance = new Resources();
        }
        appListener = listener;
    }

    /* ****************************************************************************
     *
     * 	MMAPI
     *
     **************************************************************************** */

    /**
     * Get current sound effect volume level.
     * @return Sound effect volume level from zero to 5.
     */
    public static int getSoundEffectVolume() {
        return effectVolume;
    }

    public static int getMusicVolume() {
        return musicVolume;
    }

    /**
     * Vibration is not a setting of this toolkit, so it always reads as off (0).
     */
    public static int getVibration() {
        return 0;
    }

    /**
     * Vibrate for given milliseconds, a negative duration giving the default pulse; nothing is
     * done while vibration is off.
     */
    public static void vibrate(int duration) {
        if (getVibration() != 0) {
            Display.getDisplay(GameMidlet.instance).vibrate(duration < 0 ? 100 : duration);
        }
    }

    /**
     * Start playing the sound effect with given resource ID.
     * @param sndResId Sound resource to play
     * @param loopCount Loop count of the effect
     */
    public static void playSoundEffect(int sndResId, int loopCount) {
        // Do not play if volume is zero or the sound is disabled.
        if (effectVolume != 0 && sndResId != -1) {
            // Stop music if it is played.
            stopMusic();

            // Stop the old effect, if playing.
            stopSoundEffect();

            // Start playing the effect.
            effectPlayer = startPlayer(sndResId, loopCount, effectVolume);
        }
    }

    public static void stopSoundEffect() {
        closePlayer(effectPlayer);
        effectPlayer = null;
    }

    /**
     * Invoked by the application to notify the system that the volume
     * should be changed to the specified level.
     * @param level Sound effect volume level from zero to 5
     */
    public static void setSoundEffectVolume(int level) {
        // An out-of-range level is only logged and is still stored. startPlayer later multiplies
        // it by 20, so 0 to 5 covers the VolumeControl range 0 to 100.
        if (level < 0 || level > 5) {
            Log.log("MMAPISound.setSoundEffectVolume() - illegal volume " + level);
        }

        effectVolume = level;

        // Stop potential already playing effect when setting volume to zero.
        if (effectVolume == 0) stopSoundEffect();
    }

    /* ****************************************************************************
     *
     * 	FILE LOADING METHODS
     *
     **************************************************************************** */

    /**
     * Load a resource entry and return a data input stream over its data.
     * @param resourceId Resource ID of the entry to load
     * @return Data input stream to parse or null if the ID is -1
     */
    public static DataInputStream openResourceStream(int resourceId) {
        if (resourceId != -1) {
            // Entry loading goes through the single-file cache, so reading an entry from another
            // file evicts the file that was loaded before.
            byte[] entry = loadResourceBytes(resourceId);
            return new DataInputStream(new ByteArrayInputStream(entry));
        }
        return null;
    }

    public static byte[] readRecord(String name) {
        GameMidlet.skipFrame = true;
        byte[] result = null;
        try {
            // Passing false means a missing store is not created; it throws instead, and the empty
            // catch turns any failure into a null result.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is read; setRecord always recreates the store and adds one record,
            // which is the first and so gets ID 1. The store is closed even when that fails.
            try {
                result = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Replace the record store with given name by one holding given data. Nothing is written while
     * record writes are blocked.
     * @param name Record store name
     * @param data Data to store, or null to only delete the record store
     */
    public static void setRecord(String name, byte[] data) {
        GameMidlet.skipFrame = true;
        // The blocked check comes after skipFrame is set, so the frame is skipped even when
        // nothing is written.
        if (recordWritesBlocked) {
            return;
        }
        Log.log(name.length() <= 10,
            "Record store name length should be less or equal to ten characters. You are using " + name + ".");
        try {
            // Deleting first guarantees that the new store holds just one record with ID 1, the
            // one readRecord reads. A missing store throws here, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                // When data is null the method stops after the delete, which is how a record store
                // gets removed.
                RecordStore rs = RecordStore.openRecordStore(name, true);
                try {
                    rs.addRecord(data, 0, data.length);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                Log.log(e, "Toolkit::setRecord()");
            }
        }
    }

    /**
     * Replace the record store with given name by one holding given data. While record writes are
     * blocked, only write mode 1 writes.
     * @param name Record store name
     * @param data Data to store, or null to only delete the record store
     * @param writeMode 1 to write even while record writes are blocked
     */
    public static void setRecord(String name, byte[] data, int writeMode) {
        GameMidlet.skipFrame = true;
        // Only write mode 1 bypasses the block. Any other mode behaves exactly like the
        // two-argument overload.
        if (recordWritesBlocked && writeMode != 1) {
            return;
        }
        Log.log(name.length() <= 10,
            "Record store name length should be less or equal to ten characters. You are using " + name + ".");
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                try {
                    rs.addRecord(data, 0, data.length);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                Log.log(e, "Toolkit::setRecord()");
            }
        }
    }

    public static void setRecordStoreWritable(boolean writable) {
        // The flag is stored inverted, so passing false blocks every later setRecord except write
        // mode 1 of the three-argument overload.
        recordWritesBlocked = !writable;
    }

    public static byte[] loadResourceBytes(int eIdx) {
        byte[] result = null;
        if (eIdx != -1) {
            // First, ensure that the file is loaded. Split index to it and entry.
            int fIdx = (eIdx >>> 16);
            // For example, ID 0x00020005 loads file "r2" and then returns entry 5 from it. The
            // unsigned shift keeps the file index positive even when the top bit is set.
            eIdx &= 0xFFFF;

            // Load data into common byte array. This does not load again an already loaded file.
            loadFile("r" + fIdx);

            // Extract data from loaded packaged file. This returns only the requested entry from the file.
            result = extractEntry(eIdx);
        }
        return result;
    }

    public static Image loadImage(int imgResId) {
        Image result = null;
        if (imgResId != -1) {
			// A -1 ID skips loading and returns null, while any other ID is decoded by
			// Image.createImage from the extracted entry bytes.
			byte[] imageData = loadResourceBytes(imgResId);
            result = Image.createImage(imageData, 0, imageData.length);
        }
        return result;
    }

    public static void clearFileCache() {
        // This frees the cache unconditionally, unlike clearCache, which checks the mask.
        loadedFileName = null;
        fileData = null;
    }

    /* ****************************************************************************
     *
     * 	LANGUAGE SUPPORT METHODS - class Localization
     *
     **************************************************************************** */

    public static void setLanguage(int langId) {
        // The null check lets loadConfiguration probe language indices before languageNames
        // exists. A bad index is logged but still stored.
        if (languageNames != null && (langId < 0 || langId >= languageNames.length)) {
            Log.log("Illegal language index: " + langId);
        }

        // Set current language into global variable.
        languageIndex = langId;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static String getLanguageName() {
        // The stored index is used directly, so an index that setLanguage accepted outside the
        // range throws here.
        return languageNames[languageIndex];
    }

    /**
     * Get the information of all languages.
     * @return Information array with one element per language
     */
    public static String[][] getLanguageInfo() {
        // The internal array itself is returned, so changes made by a caller change the stored
        // language information.
        return languageInfo;
    }

    public static String getLocalizedText(int resourceId) {
        String result = null;
        if (resourceId != -1) {
            try {
                // Split ID to file index and entry index.
                int fIdx = resourceId >>> 16;
                // For example, ID 0x00010003 in language 2 loads file "l2_1" and reads entry 3.
                int eIdx = resourceId & 0xFFFF;

                // Load the right combination of the file and language index.
                String fileName = "l" + languageIndex + "_" + fIdx;
                // If the language file is missing, loadFile leaves fileData null, extractEntry
                // then throws, and the catch below returns null; loadConfiguration relies on this
                // to detect the end of the language list.
                loadFile(fileName);

                // Extract the resource entry and convert it from UTF-8 to a String.
                byte[] entryData = extractEntry(eIdx);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(entryData));
                // readUTF expects the entry to start with a two-byte length followed by modified
                // UTF-8 bytes.
                result = in.readUTF();
                in.close();
            } catch (Exception e) {
                Log.log(e, "Localization::getText - catch all");
            }
        }
        return result;
    }

    public static String replaceParameters(String source, String[] params) {
        try {
            // A single parameter replaces "%U", while several use numbered markers: with two
            // parameters "%0U" takes params[0] and "%1U" takes params[1]. Only the first
            // occurrence of each marker is replaced, and a missing marker leaves the text
            // unchanged.
            if (params.length == 1) {
                source = replaceFirstOccurrence(source, "%U", params[0]);
            } else {
                for (int i = 0; i < params.length; ++i) {
                    // A null params array throws here and is caught, so the source string is
                    // returned unchanged.
                    source = replaceFirstOccurrence(source, "%" + i + "U", params[i]);
                }
            }
        } catch (Exception e) {
            Log.log(e, "Localization::replaceParameters()");
        }
        return source;
    }

    /* ****************************************************************************
     *
     *     SCREEN METHODS
     *
     **************************************************************************** */

    public static void refreshScreen() {
        // The flag is raised only around a synchronous repaint, so paint draws only for this call
        // and platform-triggered repaints draw nothing. serviceRepaints makes the paint happen
        // before the flag is lowered.
        repainting = true;
        canvasInstance.repaint();
        canvasInstance.serviceRepaints();
        repainting = false;
    }

    public static int getScreenWidth() {
        return canvasInstance.getWidth();
    }

    public static int getScreenHeight() {
        return canvasInstance.getHeight();
    }

    public static int getBottomBarHeight() {
        // The font height plus 6 pixels of padding; a small font 12 pixels high gives 18.
        // labelFont exists only after loadConfiguration.
        return labelFont.getHeight() + 2 +    // text
            2 + 2;                            // spacing
    }

    /**
     * Get the packager property value by given ID.
     * @param propIdx ID of property, from 1 to 15
     * @return Property value
     */
    public static String getPackagerProperty(int propIdx) {
        Log.log(propIdx > 0 && propIdx <= 15, "Illegal packager property ID " + propIdx);
        // ID 1 maps to element 0 and ID 15 to element 14. ID 7, at element 6, is the language name
        // that loadConfiguration uses to choose the default language.
        return packagerProperties[propIdx - 1];
    }

    private static void loadFile(String storage) {
        // Do not load again if the same file is required for consecutive calls (this happens often when
        // loading graphics and sounds from the same file).
        if (storage.equals(loadedFileName)) {
            // Only one file is cached at a time, keyed by its name, so calls that alternate
            // between two files reload each one every time.
            return;
        }

        // The name is recorded before reading starts, and the catch below resets it so a failed
        // load is tried again next time.
        GameMidlet.skipFrame = true;

        // Remember current load file name.
        loadedFileName = storage;

        InputStream in = null;
        try {
            // Load according to the storage mode.
            switch (storageMode) {
                // Bundled files.
                case 0: {
                    // The first four bytes hold the file size.
                    int size = 4;
                    fileData = new byte[size];
                    in = canvasInstance.getClass().getResourceAsStream(storage);
                    // The 4-byte header is read into a temporary array just so readIntAt can
                    // decode it.
                    in.read(fileData, 0, size);
                    // The size in the header counts the whole file, header included, because
                    // reading continues at offset 4 up to that size.
                    size = readIntAt(0);
                    // The new array's first four bytes are not filled from the stream;
                    // extractEntry reads only from offset 4 onward.
                    fileData = new byte[size];

                    // Read resource data.
                    int loaded = 4;
                    while (loaded < size) {
                        // read may return fewer bytes than requested, so the loop keeps reading
                        // until the buffer is full.
                        loaded += in.read(fileData, loaded, size - loaded);
                    }
                    in.close();
                    break;
                }

                // Saved data.
                case 1: {
                    // Storage mode 1 uses the same name as a record store name. storageMode is
                    // never assigned in this class, so mode 0 is always used.
                    fileData = readRecord(storage);
                    break;
                }
            }
        } catch (Exception e) {
            Log.log(e, "Toolkit::loadFile()");
            // Clearing both fields turns any failure into a null fileData, which later makes
            // extractEntry throw inside the caller's catch.
            loadedFileName = null;
            fileData = null;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeFailed) {
                }
            }
        }
    }

    private static int getMimeTypeIndex() {
        // The fixed 0 selects "audio/midi" from mimeTypes.
        return 0;
    }

    /**
     * Create a player for given sound entry.
     * @param soundResourceId Sound resource ID
     * @return Player for given sound or null if creation failed.
     */
    private static Player createPlayerFor(int soundResourceId) {
        try {
            byte[] soundData = loadResourceBytes(soundResourceId);
            InputStream soundStream = new ByteArrayInputStream(soundData);
            // Any failure, including a -1 or unloadable resource, is caught below and gives a null
            // player.
            Player result = Manager.createPlayer(soundStream, mimeTypes[getMimeTypeIndex()]);
            // Registering the canvas routes every player event to playerUpdate, which only logs
            // it.
            result.addPlayerListener(canvasInstance);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static int readIntAt(int pos) {
        // Big-endian: bytes 00 00 01 2C give 300. Masking with 0xFF stops sign extension of bytes
        // above 0x7F.
        return (((fileData[pos] & 0xFF) << 24) |
            ((fileData[pos + 1] & 0xFF) << 16) |
            ((fileData[pos + 2] & 0xFF) << 8) |
            (fileData[pos + 3] & 0xFF));
    }

    /* ****************************************************************************
     *
     * 	CANVAS PAINT AND INPUT METHODS
     *
     **************************************************************************** */

    public final void paint(Graphics g) {
        // Note: do NOT draw filled rect to clear screen, only game can know what needs to be cleared.

        // Do not allow auto-repaints.
        if (repainting) {
            // The game draws first and the soft keys last so they appear on top. Nothing clears
            // the screen beforehand.
            appListener.paint(g);
            drawSoftKeys(g);
        }
    }

    public final void showNotify() {
        Log.log("ShowNotify");
        // The flag is consumed by exactly one showNotify, so only the first show after
        // setAppStarted(true) skips startApp.
        if (resumeSuppressed) {
            resumeSuppressed = false;
            return;
        }

        try {
            // Throwable is caught so no error from the listener escapes into the platform's
            // notification call.
            appListener.startApp();
        } catch (Throwable e) {
            Log.log(e, "MIDP2Canvas::showNotify() catch-all");
        }
    }

    public final void hideNotify() {
        Log.log("HideNotify");
        try {
            // Pausing happens only while pauseSuppressed is clear, which setAppStarted(true)
            // arranges.
            if (!pauseSuppressed) appListener.pauseApp();
        } catch (Throwable e) {
            Log.log(e, "MIDP2Canvas::hideNotify() catch-all");
        }
    }

    /**
     * Called when a key is pressed. Soft keys (-6 left, -7 right) are passed on as the displayed
     * soft key ID with event type 3, other keys with event type 0.
     */
    public final void keyPressed(int keyCode) {
        // The listener receives the displayed soft key's ID, not the key code, with event type 3.
        // A press on an empty soft key slot is dropped.
        if (keyCode == -6) {
            if (leftSoftKeyId != -1) {
                appListener.onKey(leftSoftKeyId, 3);
            }
        } else if (keyCode == -7) {
            if (rightSoftKeyId != -1) {
                appListener.onKey(rightSoftKeyId, 3);
            }
        } else {
            // Event types sent to onKey are 0 for press, 1 for release, 2 for repeat and 3 for
            // soft key.
            appListener.onKey(keyCode, 0);
        }
    }

    /**
     * Called when a key is released.
     */
    public final void keyReleased(int keyCode) {
        // Soft key releases are dropped, so the listener never gets a type 1 event for them.
        if (keyCode == -6) {
            // Soft keys are handled on press only.
        } else if (keyCode == -7) {
            // Soft keys are handled on press only.
        } else {
            // Every non-soft key release is forwarded with its raw key code.
            appListener.onKey(keyCode, 1);
        }
    }

    /**
     * Called when a key is held down.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode == -6) {
            // Soft keys are handled on press only.
        } else if (keyCode == -7) {
            // Soft keys are handled on press only.
        } else {
            // Repeats of non-soft keys are forwarded with type 2.
            appListener.onKey(keyCode, 2);
        }
    }

    /**
     * Map a key code to the digit key code of its game action. Digit, star and pound keys are
     * returned as they are.
     * @param keyCode Key code to map
     * @return Digit key code, or 0 if the key has no mapped game action
     */
    public static int getNumericKeyCode(int keyCode) {
        // Keys the keypad already reports as digits, star or pound pass through without consulting
        // game actions.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction throws for key codes the device does not know. The catch leaves action
            // at 0, which makes the method return 0.
            action = canvasInstance.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Direction and fire actions map onto the keypad layout: UP gives KEY_NUM2, LEFT KEY_NUM4,
        // FIRE KEY_NUM5, RIGHT KEY_NUM6 and DOWN KEY_NUM8. Other actions such as GAME_A give 0.
        if (action != 0) {
            int result;
            if (action == FIRE) {
                result = KEY_NUM5;
            } else if (action == UP) {
                result = KEY_NUM2;
            } else if (action == DOWN) {
                result = KEY_NUM8;
            } else if (action == LEFT) {
                result = KEY_NUM4;
            } else if (action == RIGHT) {
                result = KEY_NUM6;
            } else {
                result = 0;
            }
            return result;
        }
        return 0;
    }

    /**
     * Get the characters cycled by a digit key in given input mode.
     * @param keyCode Digit key code
     * @param mode Input mode index
     * @return Characters of the key, or null if the key is not a digit key or the mode has none
     */
    public static char[] getKeyChars(int keyCode, int mode) {
        if (keyCharTable == null) {
            // The table is built once, on first use. Mode 1 is never filled, so its rows stay null
            // and getKeyChars returns null for every digit in mode 1. A mode of 4 or more throws.
            keyCharTable = new char[4][10][];
            keyCharTable[0] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
                { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
                { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
            keyCharTable[2] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' },
                { '7' }, { '8' }, { '9' } };
            keyCharTable[3] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' },
                { '7' }, { '8' }, { '9' } };
            // In mode 0, key 1 cycles through '1' and '_' instead of only '1'.
            keyCharTable[0][1] = new char[] { '1', '_' };
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // For example, KEY_NUM7 in mode 0 gives P, Q, R, S, 7, with the digit always last in
            // the cycle.
            return keyCharTable[mode][keyCode - KEY_NUM0];
        }
        return null;
    }

    /* ****************************************************************************
     *
     * 	SOUND METHODS
     *
     **************************************************************************** */

    public final void playerUpdate(Player player, String pEvent, Object eData) {
        // All player events are only logged. Ending or looping a sound does not change
        // effectPlayer or musicPlayer.
        Log.log("MMAPISound::playerUpdate(): player event " + pEvent);
    }

    public static void playMusic(int resourceId, int loopCount) {
        // Do not play music if volume is zero or the sound is disabled.
        if (musicVolume != 0 && resourceId != -1) {
            // Stop effect if it is being played.
            stopSoundEffect();

            // Stop old music and start the new one.
            stopMusic();

            // Start playing the music.
            musicLoopCount = loopCount;
            // The loop count and resource are remembered so resumeMusic can rebuild a closed
            // player. If startPlayer fails it can return null, and resumeMusic then has nothing to
            // resume.
            musicPlayer = startPlayer(resourceId, loopCount, musicVolume);

            // Remember what sound resource is currently playing.
            musicResourceId = resourceId;
        }
    }

    /**
     * Stop music.
     */
    public static void stopMusic() {
        closePlayer(musicPlayer);
        // Resetting the resource ID and player means a later resumeMusic does nothing after
        // stopMusic.
        musicResourceId = -1;
        musicPlayer = null;
    }

    /**
     * Pause the music currently playing.
     */
    public static void pauseMusic() {
        // stop keeps the player's resources and position, so resumeMusic can continue with start
        // instead of rebuilding.
        if (musicPlayer != null) {
            try {
                // Stop player without freeing any resources.
                musicPlayer.stop();
            } catch (Exception e) {
                Log.log(e, "MMAPISounds.pauseMusic() - catch all");
            }
        }
    }

    /**
     * Resume playing the current music.
     */
    public static void resumeMusic() {
        // Check whether there is music to resume.
        if (musicVolume != 0 && musicPlayer != null) {
            try {
                // Recreate the player if it has been closed.
                if (musicPlayer.getState() == Player.CLOSED) {
                    // A closed player, for example one closed by setMusicVolume, is rebuilt from
                    // the remembered resource and loop count, so the music starts again from the
                    // beginning.
                    musicPlayer = startPlayer(musicResourceId, musicLoopCount, musicVolume);
                } else {
                    // Just start the player to resume.
                    musicPlayer.start();
                }
            } catch (Exception e) {
                Log.log(e, "MMAPISounds.resumeMusic() - catch all");
            }
        }
    }

    /**
     * Invoked by the application to notify the system that the volume
     * should be changed to the specified level.
     * @param volume Music volume level from zero to 5
     */
    public static void setMusicVolume(int volume) {
        if (volume < 0 || volume > 5) {
            Log.log("MMAPISound.setMusicVolume() - illegal volume " + volume);
        }

        // As with sound effects, an out-of-range volume is logged but still applied.
        musicVolume = volume;

        // Stop play when setting volume to zero.
        if (musicVolume == 0) {
            stopMusic();
        } else {
            // Close the playing music and restart it at the new volume.
            closePlayer(musicPlayer);
            // Volume is set only when a player is built, so changing it closes the player and lets
            // resumeMusic rebuild it at the new level. When no music is playing, musicPlayer is
            // null and nothing starts.
            resumeMusic();
        }
    }

    /* ****************************************************************************
     *
     * 	SOFT KEY METHODS
     *
     **************************************************************************** */

    public static void setSoftKeyLabel(int softKeyID, String label) {
        // The label is stored under the 0x1000000 property key, and the on-screen copy is updated
        // at once if the key is currently displayed on either side.
        softKeyTable.put(new Integer(0x1000000 | softKeyID), label);
        if (leftSoftKeyId == softKeyID) {
            leftSoftKeyLabel = label;
        }
        if (rightSoftKeyId == softKeyID) {
            rightSoftKeyLabel = label;
        }
    }

    public static void createSoftKey(int keyId, int labelRid, Image image, int priority) {
        // Replacing an existing key is only logged; the puts below overwrite its properties.
        if (softKeyTable.containsKey(new Integer(keyId))) {
            Log.log("MIDP2Canvas::createSoftKey() Trying to replace existing soft key.");
        }
        if (labelRid == -1) {
            Log.log("MIDP2Canvas::createSoftKey() Trying to create soft key without label text.");
        }

        // Store the label RID, the resolved label, the optional image and the priority.
        softKeyTable.put(new Integer(keyId),
            new Integer(labelRid));
        // The label is resolved once, in the current language. A later language change does not
        // update it unless setSoftKeyLabel is called.
        softKeyTable.put(new Integer(0x1000000 | keyId),
            getLocalizedText(labelRid));
        // With a null image no image entry is written, so drawSoftKeys falls back to drawing the
        // label.
        if (image != null) {
            softKeyTable.put(new Integer(0x2000000 | keyId), image);
        }
        softKeyTable.put(new Integer(0x3000000 | keyId),
            new Integer(priority));
    }

    /**
     * Display a defined soft key.
     * @param keyId Soft key ID to be displayed
     * @param sideMode 0 = choose side by priority, 1 = left, other = right
     */
    public static void setSoftKey(int keyId, int sideMode) {
        // Get properties for the soft key.
        String label = (String) softKeyTable.get(new Integer(0x1000000 | keyId));
        Image image = (Image) softKeyTable.get(new Integer(0x2000000 | keyId));
        // The key must have been created with createSoftKey first; otherwise the priority lookup
        // returns null and this line throws.
        int prio = ((Integer) softKeyTable.get(new Integer(0x3000000 | keyId))).intValue();
        boolean storeAsLeft = true;

        if (label == null) {
            Log.log("MIDP2Canvas::setSoftKey() Illegal soft key ID " + keyId);
        }
        if (sideMode < 0 || sideMode > 3) {
            Log.log("MIDP2Canvas::setSoftKey() Illegal soft key priority " + sideMode +
                ". Should be between 0 and 2.");
        }
        if (leftSoftKeyId != -1 && rightSoftKeyId != -1) {
            Log.log("MIDP2Canvas::setSoftKey() Trying to set third softkey.");
        }

        // keyToStore holds a displayed key that the new one pushes to the other side; -1 means
        // nothing is displaced.
        int keyToStore = -1;
        if (sideMode == 0) {
            // Priorities 0 and 1 prefer the left side. An empty left side takes the new key. A
            // lower number than the current left key's moves that key right, and otherwise the new
            // key goes right.
            if (prio == 0 || prio == 1) {
                if (leftSoftKeyId != -1) {
                    if (prio < leftSoftKeyPriority) {
                        keyToStore = leftSoftKeyId;
                    } else {
                        storeAsLeft = false;
                    }
                }
            } else {
                // This is where we end up if the new key is of low priority.
                if (rightSoftKeyId == -1) {
                    // Other priorities prefer the right side. If the right is occupied, a higher
                    // number than the current right key's pushes that key left, and otherwise the
                    // new key falls back to the left.
                    storeAsLeft = false;
                } else {
                    if (prio > rightSoftKeyPriority) {
                        storeAsLeft = false;
                        keyToStore = rightSoftKeyId;
                    }
                }
            }

            // Move the displaced key to the other side.
            if (keyToStore != -1) {
                // clearSoftKeys empties both sides before the displaced key is placed again, so
                // afterwards only the displaced key and the new key are shown. For example, left
                // key A with priority 1 and new key B with priority 0 leave A on the right and B
                // on the left.
                clearSoftKeys();
                if (storeAsLeft) {
                    // Mode 3 is not 1, so the recursive call puts the displaced key on the right
                    // without running the priority logic again.
                    setSoftKey(keyToStore, 3);
                } else {
                    // Mode 1 forces the displaced right key onto the left.
                    setSoftKey(keyToStore, 1);
                }
            }
        } else if (sideMode != 1) {
            // Explicit mode 1 keeps storeAsLeft true and places the key left; modes 2 and 3 place
            // it right.
            storeAsLeft = false;
        }

        // Store data to attributes of class which is later used for updating the required parts of GUI.
        if (storeAsLeft) {
            leftSoftKeyId = keyId;
            leftSoftKeyImage = image;
            leftSoftKeyLabel = label;
            leftSoftKeyPriority = prio;
        } else {
            rightSoftKeyId = keyId;
            rightSoftKeyImage = image;
            rightSoftKeyLabel = label;
            rightSoftKeyPriority = prio;
        }
    }

    /**
     * Clear displayed soft keys. This sets the IDs to -1 and the captions and images to null.
     */
    public static void clearSoftKeys() {
        // Priorities are not reset. They matter again only after a new key is stored on that side.
        leftSoftKeyId = -1;
        leftSoftKeyImage = null;
        leftSoftKeyLabel = null;
        rightSoftKeyId = -1;
        rightSoftKeyImage = null;
        rightSoftKeyLabel = null;
    }

    /**
     * Replace the first occurrence of given substring in given string. Do not replace other occurrences.
     * @param source Source string
     * @param substring Substring to be replaced in string
     * @param replacement Replacement for first occurrence
     * @return String with first occurrence of given substring replaced by given replacement
     */
    private static String replaceFirstOccurrence(String source, String substring, String replacement) {
        int idx;
        // Only the first match is replaced, so a marker repeated in the text is filled just once.
        if ((idx = source.indexOf(substring)) >= 0) {
            return source.substring(0, idx) + replacement + source.substring(idx + substring.length());
        } else {
            return source;
        }
    }

    private static Player startPlayer(int resourceId, int loopCount, int volume) {
        Player p = null;
        try {
            // A null player from createPlayerFor makes the next call throw; the catch then logs it
            // and null is returned.
            p = createPlayerFor(resourceId);

            // Move the player to prefetched state unless it is already there.
            if (p.getState() != Player.PREFETCHED) p.prefetch();

            // Set the loop count for the sound.
            p.setLoopCount(loopCount);

            // Set media volume.
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // Levels 0 to 5 are scaled by 20 to the VolumeControl range 0 to 100, so level 3
                // gives 60. Without a VolumeControl the device default volume is used.
                vc.setLevel(volume * 20);
            }

            // Start the sound.
            p.start();
        } catch (Exception e) {
            // A failure after creation still returns the player, possibly not started, so the
            // caller keeps a reference it can close.
            Log.log(e, "MMAPISounds.playMidi() - catch all");
        }
        return p;
    }

    private static byte[] extractEntry(int idx) {
        // Total size of the loaded file.
        int size = fileData.length;

        // Read count of entries in the file.
        int entries = readIntAt(4);

        // Read start and end index for the entry from table of contents.
        int start = readIntAt(8 + idx * 4);
        // The table at offset 8 holds one 4-byte absolute start offset per entry, and each entry
        // ends where the next begins.
        int count;
        // The last entry has no next offset and runs to the end of the file. For example, with 3
        // entries, entry 2 ends at fileData.length and entry 1 ends at the offset stored at byte
        // 16.
        if (idx == entries - 1) {
            count = size - start;
        } else {
            // An index of entries or more reads past the table, so callers must pass a valid entry
            // index.
            count = readIntAt(8 + idx * 4 + 4) - start;
        }

        // Read resource entry data into array and return it.
        byte[] result = new byte[count];
        // The copy lets the returned bytes outlive the cached file, which the next file load
        // replaces.
        System.arraycopy(fileData, start, result, 0, count);
        return result;
    }

    public static void loadConfiguration() {
        // This needs canvasInstance, so attachListener must run first. Soft key methods and
        // getBottomBarHeight depend on the state set up here.
        GameMidlet.skipFrame = true;

        // Read packager properties from binary file.
        packagerProperties = new String[15];
        try {
            final String P_INDEXFILE = "p";
            // The file "p" is a series of records, each made of one byte holding a property ID
            // from 1 to 15 followed by a UTF string, read until end of file.
            DataInputStream in = new DataInputStream(canvasInstance.getClass().getResourceAsStream(P_INDEXFILE));

            // Read in properties.
            try {
                while (true) {
                    byte propertyId = in.readByte();
                    // Each ID stores its value at ID - 1, so a repeated ID keeps the last value
                    // read. An ID outside 1 to 15 throws and is caught by the outer catch, which
                    // stops reading.
                    packagerProperties[propertyId - 1] = in.readUTF();
                }
            } catch (EOFException e) {
                in.close();
            }
        } catch (Exception e) {
            Log.log(e, "Reading configuration binary");
        }

        // Read in available language names and languages. First, find how many languages we
        // have. Languages are maintained as triplets of strings. Finish iteration when failed to
        // find next language.
        int languageCount = 0;
        String langName;
        Vector allLanguages = new Vector();
        while (true) {
            // Languages are probed in order 0, 1, 2 and so on. Entries 0, 1 and 46 all live in
            // file 0, so each probe loads "l<n>_0"; the first missing file makes entry 1 null and
            // ends the loop. With files l0_0 and l1_0 present, two languages and six strings are
            // collected.
            setLanguage(languageCount);

            // See if we can find next language by reading its name.
            if ((langName = getLocalizedText(1)) != null) {
                ++languageCount;
                allLanguages.addElement(getLocalizedText(0));
                allLanguages.addElement(langName);
                allLanguages.addElement(getLocalizedText(46));
            } else {
                break;
            }
        }

        // Split the triplets into language names and 2-element information arrays.
        languageInfo = new String[languageCount][2];
        languageNames = new String[languageCount];
        int elementIdx = 0;
        int hintIdx = 0;
        for (int i = 0; i < languageCount; ++i) {
            languageInfo[i][0] = (String) allLanguages.elementAt(elementIdx++);
            languageNames[i] = (String) allLanguages.elementAt(elementIdx++);
            // The language whose name equals packager property 7 becomes the default. Without a
            // match, or without that property, language 0 is used.
            if (languageNames[i].equals(packagerProperties[6])) {
                hintIdx = i;
            }
            languageInfo[i][1] = (String) allLanguages.elementAt(elementIdx++);
        }

        // Set the hinted default language.
        setLanguage(hintIdx);


        // Init soft key handling.
        softKeyTable = new Hashtable();
        // -1 marks both sides as empty, which keyPressed, setSoftKey and drawSoftKeys test for.
        leftSoftKeyId = -1;
        rightSoftKeyId = -1;

        // Init label font.
        labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Paint the soft key captions on the canvas. This is called from within paint().
     * @param g Graphics object to use for drawing soft key captions
     */
    private static void drawSoftKeys(Graphics g) {
        // Make sure we can draw to the full canvas - text may clip and show up on top of other rendering if the clip is not reset.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        // Captions sit 2 pixels above the bottom edge; on a 320-pixel-high screen, images end at y
        // 318 and text at 317.
        int softKeyLabelY = getScreenHeight() - 2;
        g.setFont(labelFont);

        // Draw the image if set, else the label in white with a black outline.
        if (leftSoftKeyId != -1) {
            if (leftSoftKeyImage != null) {
                // The top-left anchor is shifted up by the image height so the image's bottom edge
                // lands on softKeyLabelY.
                g.drawImage(leftSoftKeyImage, 2,
                    softKeyLabelY - leftSoftKeyImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else {
                int textX = 3;
                int textY = softKeyLabelY - 1;
                // The black copies drawn one pixel left, up, right and down form an outline, and
                // the final white copy is drawn on top so the text stays readable on any
                // background.
                g.setColor(0x000000);
                int anchor = Graphics.BOTTOM | Graphics.LEFT;
                g.drawString(leftSoftKeyLabel, textX - 1, textY, anchor);
                g.drawString(leftSoftKeyLabel, textX, textY - 1, anchor);
                g.drawString(leftSoftKeyLabel, textX + 1, textY, anchor);
                g.drawString(leftSoftKeyLabel, textX, textY + 1, anchor);
                g.setColor(0xffffff);
                g.drawString(leftSoftKeyLabel, textX, textY, anchor);
            }
        }
        if (rightSoftKeyId != -1) {
            if (rightSoftKeyImage != null) {
                // The x position subtracts the image width so the image's right edge sits 2 pixels
                // from the screen edge.
                g.drawImage(rightSoftKeyImage,
                    getScreenWidth() - 2 - rightSoftKeyImage.getWidth(),
                    softKeyLabelY - rightSoftKeyImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else {
                // Right-anchored text ends 2 pixels from the right edge regardless of label width.
                int textX = getScreenWidth() - 2;
                int textY = softKeyLabelY - 1;
                g.setColor(0x000000);
                int anchor = Graphics.BOTTOM | Graphics.RIGHT;
                g.drawString(rightSoftKeyLabel, textX - 1, textY, anchor);
                g.drawString(rightSoftKeyLabel, textX, textY - 1, anchor);
                g.drawString(rightSoftKeyLabel, textX + 1, textY, anchor);
                g.drawString(rightSoftKeyLabel, textX, textY + 1, anchor);
                g.setColor(0xffffff);
                g.drawString(rightSoftKeyLabel, textX, textY, anchor);
            }
        }
    }

    /**
     * Stop playing a player and return its used resources.
     * @param p Player to close
     */
    private static void closePlayer(Player p) {
        try {
            // A null player is skipped, so callers may pass effectPlayer or musicPlayer without
            // checking; exceptions from close are only logged.
            if (p != null) p.close();
        } catch (Exception e) {
            Log.log(e, "MMAPISounds.pauseMusic() - catch all");
        }
    }

    /* ****************************************************************************
     *
     * 	SHARED INSTANCES
     *
     **************************************************************************** */

    /**
     * Get the shared TrialScreen instance, creating it on first use.
     * @return Shared TrialScreen instance
     */
    public static TrialScreen getSharedHelper() {
        if (helperInstance == null) {
            // The helper is created on the first call and the same instance is returned
            // afterwards.
            helperInstance = new TrialScreen();
        }
        return helperInstance;
    }

    /**
     * Create a new high score data holder.
     * @return New HighScoreBoard
     */
    public static HighScoreBoard createHighScoreBoard() {
        // Unlike the helper, a new holder is created on every call.
        return new HighScoreBoard();
    }
}
