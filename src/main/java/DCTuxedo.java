/*
 * Runs the game's top-level scene machine. onKey, update and paint each branch on currentScene,
 * while scene changes are only requested (setNextScene, openMenu, enterScene) and then applied at
 * the start of the next update by applyNextScene and applyPendingMenu. enterScene marks the sprite
 * slots a scene needs and routes through loader scene 1000, which loads one marked slot per
 * update, then runs up to twelve setup steps before switching to the target. The world map (scenes
 * 13 and 22) keeps a 16.16 fixed-point camera and player that walk between linked entries of
 * GameCanvas.entityData, and the shop, message box and menus are small timed state machines over
 * the same static fields. Progress is written to record g each time the map is entered and read
 * back in the first-run loader, and the sound volume is kept in record s.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only needsRepaint and showSplash are instance fields; every other field is static, so the scene
 * machine, the map, the shop and the message box share one copy of their state, and other classes
 * read or write the public ones directly.
 */
public class DCTuxedo
        extends GameMidlet {
    /**
     * Screen size is cached by step 0 of runStartupStep; the camera clamps, the message box, the
     * menus and the paint code all read these, so nothing that lays out the screen may run before
     * that step.
     */
    public static int screenHeight;
    public static int screenWidth;
    private static Image titleImage;
    /**
     * Title text loaded in updateSceneState; the logo scene wraps and draws it after three seconds
     * when neither images[1] nor images[3] was loaded.
     */
    private static String statusText;
    /**
     * Four startup images: slot 2 is loaded by initAssets for menu 1, and slots 0, 1 and 3 by
     * loadUiImages. The logo scene drops slots 0 and 2 when it ends, and initMenus uses slot 3 as
     * the main menu title when it exists.
     */
    private static Image[] images;
    /**
     * Set once the key sequence has been typed. It enables the star-key and 7-key shortcuts, makes
     * saveGame skip writing, and stops recordScore and finishLevel from submitting to the score
     * board.
     */
    public static boolean unlocked = false;
    /**
     * Number of sequence keys matched so far; it goes back to 0 after a full match.
     */
    private static int cheatIndex;
    // Key codes that must be typed in sequence on the main menu to enable the cheat mode.
    private static byte[] cheatSequence = new byte[]{50, 54, 56, 50, 55, 50, 56, 52, 50};
    /**
     * Scene requested for the next update. applyNextScene consumes it and sets it to -1, so two
     * requests in the same frame leave only the last one.
     */
    private static int nextScene;
    /**
     * Scene that onKey, update and paint branch on: 0 hosts the menus, 1, 23 and 24 are staged
     * loaders, 1000 loads sprites for enterScene, 13 and 22 show the world map, 20 the shop, and
     * 1001, 1002 and 1004 hand play to Game, LevelController and GameCanvas.
     */
    public static int currentScene;
    /**
     * Scene left by the last switch. Menu 4 uses it to offer resuming and to choose its items, and
     * handleMenuAction uses it to decide where command 13 leads.
     */
    private static int previousScene;
    /**
     * Copy of previousScene held while menu 24 or 25 asks for confirmation; it is restored if the
     * player goes back.
     */
    private static int savedScene;
    /**
     * Next sprite slot the loader examines. Slot 0 is never a sprite: the loader uses that step to
     * pick the intro picture.
     */
    private static int loadIndex;
    /**
     * Marked slots loaded so far; compared with loadTotal to decide when the setup steps may
     * start, and added to loadTicks for the loading bar.
     */
    private static int loadedCount;
    /**
     * Number of slots marked 1 by enterScene for the scene being loaded.
     */
    private static int loadTotal;
    /**
     * Stays false until paint has shown the loading screen once, so the first, possibly slow, load
     * step runs only after a frame with the bar is on screen.
     */
    private static boolean loadingPaintable;
    /**
     * Scene that enterScene is loading for; it becomes the next scene when loadTicks reaches 12.
     */
    private static int loadingScene;
    /**
     * Setup steps run by loadLevelSprites after all sprites are in; 12 means done.
     */
    private static int loadTicks;
    /**
     * Menus by number, 26 slots. A slot stays null until initAssets, initMenus, initGameMenus,
     * initExtraMenus or syncMenuValues builds it.
     */
    private static Menu[] menus;
    /**
     * For each menu, the menu opened when its back command is used.
     */
    private static int[] backMenus;
    /**
     * Menu queued by openMenu. applyPendingMenu makes it active once scene 0 is current and then
     * sets this to -1.
     */
    private static int pendingMenu;
    /**
     * Menu shown and ticked while scene 0 is current.
     */
    private static int activeMenu = -1;
    /**
     * Frame data for the clouds drifting up behind the menus, loaded once in updateSceneState.
     */
    private static short[][] cloudFrames;
    /**
     * Cloud sprite slots; a null slot is free, and cloudCount holds how many are in use.
     */
    private static Sprite[] clouds;
    private static int cloudCount;
    /**
     * Icons for menu items: twenty slots built by createIcon in updateSceneState.
     */
    private static Sprite[] menuIcons;
    /**
     * Input bits: 1, 2, 4 and 8 for keys 4, 6, 2 and 8, and 0x10 for key 5 or an accept command.
     * Gameplay scenes set them on press and clear them on release, while text screens read any
     * non-zero value as a request to leave.
     */
    public static int inputFlags;
    /**
     * Score board created in initMenus; finishLevel and recordScore submit to it, and scene 15
     * shows it.
     */
    private static HighScoreBoard scoreBoard;
    /**
     * Helper returned by Resources.getSharedHelper in startup step 10. Its handleKeyEvent answers
     * decide when scene 18 is shown, and scene 18 updates and draws it.
     */
    private static TrialScreen dialog;
    /**
     * Milliseconds spent in the logo or loader scene; reset when those scenes are entered.
     */
    private static int sceneTimer;
    /**
     * Shared scratch slots: [0] menu tune (1 wanted, 2 after Effects.play accepted it), [1] step
     * of the staged loaders and of scene 17, [2] set when options exist or packager property 7 is
     * present, [3] options changed, [4] and [5] scene and menu queued by queueScene, [6] and [7]
     * scene and menu reached after scene 18, [8] selection of menu 0.
     */
    public static int[] sceneState = new int[9];
    /**
     * Set when scene 18 ends with result 4, or when the startup check of the helper returns true.
     * While it is set, saveGame writes nothing and saveOptions leaves the record store read-only
     * after its own write.
     */
    private static boolean fromSave;
    /**
     * Set by update when a throttled scene has advanced, and cleared by paint for the scenes that
     * draw only after a change.
     */
    private boolean needsRepaint;
    /**
     * Milliseconds gathered since the last simulation tick. Scenes tick only once more than 20 ms
     * have gathered, and never with more than 200 ms.
     */
    private static int frameAccumulator;
    /**
     * Timers for gameplay effects: snowTime grows in scene 1002 only when fastMode is set or the
     * level's field 5 is 2, and parallaxTime also scrolls the menu backdrop in drawSkyBackground.
     */
    public static int snowTime;
    public static int parallaxTime;
    /**
     * Face, style and size passed to Font.getFont, one row for each entry of fonts.
     */
    private static final int[][] fontSpecs = new int[][]{{32, 0, 16}, {32, 0, 0}, {32, 0, 8}};
    public static Font[] fonts;
    public static TextRenderer[] textRenderers;
    /**
     * Frame data per sprite slot, 134 slots allocated in updateSceneState. spriteLoadState holds 0
     * for unused, 1 for marked to load and 2 for loaded, and spriteIds holds the resource id of
     * each slot, read from a table.
     */
    public static short[][] spriteData;
    public static byte[] spriteLoadState;
    public static int[] spriteIds;
    // Camera position, velocity and target are kept in 16.16 fixed point.
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera velocity in 16.16 units per millisecond, set by startCameraMove and zeroed when the
     * pan time runs out.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Milliseconds left in the current camera pan.
     */
    private static int cameraMoveTime;
    /**
     * Point the camera pans to: the current level's map position minus half the screen, in 16.16.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Level the player stands on or walks to; it indexes GameCanvas.entityData, levelStates and
     * levelScores.
     */
    public static int currentLevel;
    /**
     * Map decoration and marker sprites built in loadLevelSprites from spriteData.
     * releaseLoadedSprites clears levelSprites, so they are rebuilt after every reload.
     */
    public static Sprite[] overlaySprites;
    public static Sprite[] levelSprites;
    /**
     * Wipe progress in milliseconds, 0 to 512. enterScene zeroes it for the map scenes, and scene
     * 22 sets it straight to 512.
     */
    public static int transitionProgress;
    /**
     * Player position on the map in 16.16 pixels; it moves toward walkTarget while moveDirection
     * is not -1.
     */
    private static int playerMapX;
    private static int playerMapY;
    /**
     * Map position of the level being walked to, in 16.16; the walk snaps to it on arrival.
     */
    private static int walkTargetX;
    private static int walkTargetY;
    /**
     * -1 while standing; 0 walking with y decreasing, 1 with x increasing, 2 with y increasing, 3
     * with x decreasing.
     */
    private static int moveDirection;
    private static Sprite playerSprite;
    /**
     * Idle timer in ms. A positive value counts down to the next idle animation, a negative one
     * triggers it, and 0 waits for the current animation to end.
     */
    private static int idleTimer;
    public static boolean actionLocked;
    public static boolean pendingAction;
    public static boolean musicEnabled;
    public static boolean bonusStage;
    public static boolean menuLocked;
    public static boolean fastMode;
    // Level-header flags and board state written by GameCanvas (and read by LevelController).
    public static boolean debugMode;
    public static boolean muted;
    public static boolean facingLeft;
    public static boolean bonusEnabled;
    public static int menuSelection;
    /**
     * Per-level progress: 0 and 1 not cleared, 2 to 4 cleared with one to three stars, and 5 set
     * by the unlocked shortcut and by mode 2 of finishLevel. Saved with the game.
     */
    public static byte[] levelStates;
    /**
     * Best points per level; their sum is the total that finishLevel submits to the board.
     */
    public static int[] levelScores;
    /**
     * Stars held. Each level adds only its best star count, so a replay adds just the improvement.
     * It is compared with getUpgradeCost and is never reduced by a purchase.
     */
    public static int score;
    /**
     * Stars gained over all finishes, repeats included, unlike score.
     */
    public static int starsEarned;
    /**
     * Map entries whose field 5 is below this value are drawn. It also picks the backdrop variant
     * in loadLevelSpritesSetup, and reaching 4 leads to the end screens in applyNextScene.
     */
    public static byte progressLevel;
    /**
     * Milliseconds spent on a text or intro screen. It is passed to GameCanvas.drawScreen and
     * gives scene 22 its five-second limit.
     */
    private static int sceneProgress;
    /**
     * Upgrades bought, which indexes getUpgradeCost; upgradeFlags holds bit 1 << n for each shop
     * item n that was bought.
     */
    public static int upgradeCount;
    public static int upgradeFlags;
    /**
     * When set, the next entry to scene 0 rebuilds all menus, the game menus included.
     */
    public static boolean pendingReset;
    private boolean showSplash;
    private static String[] splashLines;
    private static Font splashFont;
    private static Menu shopMenu;
    /**
     * Shop step: 0 and 5 are short delays before and after, 1 is choosing, 3 is reading an item's
     * description, and 2 and 4 are timed changes into and out of 3.
     */
    private static byte shopState;
    private static int stateTimer;
    private static Menu rewardMenu;
    /**
     * -1 means the star counter is steady. A positive value counts milliseconds of blinking and is
     * switched back to -1 after 15 s.
     */
    public static int alertTimer = -1;
    /**
     * Message box step: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
     */
    public static int messageState;
    /**
     * Height of the message box in pixels: one text line plus 10.
     */
    public static int messageHeight = 0;
    /**
     * Set while text 94 or 95 is in the message box, so moving on the map can swap between them.
     */
    public static boolean hintShown;
    public static int messageAnim;
    public static Menu messageBox;
    /**
     * Hints already shown: 33 flags saved with the game, of which this class uses slots 12 and 27.
     */
    public static boolean[] shownHints;
    /**
     * Pictures for the loading screen; one of the four is picked at random on each load.
     */
    private static Sprite[] introSprites;
    private static Sprite introSprite;

    /**
     * Stars needed for the next upgrade, stepping with upgradeCount: 0 needs 5, then 10, 20, 30,
     * 40, 50, 65, 80, and 96 from the ninth purchase on. Since score is never reduced, upgrade n
     * becomes affordable once total stars reach its cost; for example, with upgradeCount 2 and a
     * score of 20 the shop opens after a level.
     */
    public static final int getUpgradeCost() {
        switch (upgradeCount) {
            case 0: {
                return 5;
            }
            case 1: {
                return 10;
            }
            case 2: {
                return 20;
            }
            case 3: {
                return 30;
            }
            case 4: {
                return 40;
            }
            case 5: {
                return 50;
            }
            case 6: {
                return 65;
            }
            case 7: {
                return 80;
            }
        }
        return 96;
    }

    /**
     * Allows purchases while upgradeCount is 0 to 8, which is nine purchases, one for each flag
     * bit that addUpgrade can set.
     */
    public static final boolean canUpgrade() {
        if (upgradeCount > 8) {
            return false;
        }
        return true;
    }

    public final Menu createScreenState() {
        return new Menu();
    }

    /**
     * Routes one key event by scene. type 0 is a press and type 1 a release, with the keypad code
     * in action; type 3 carries a soft key command id in key. Most branches either pass the event
     * to the showing Menu or only set inputFlags, leaving the reaction to update, so scene changes
     * still happen between frames.
     */
    public final void onKey(int key, int type) {
        int action = Resources.getNumericKeyCode(key);
        switch (currentScene) {
            case 0: {
                if (type == 0) {
                    // The sequence is matched on raw key codes, and only presses count.
                    if (key == cheatSequence[cheatIndex]) {
                        ++cheatIndex;
                        if (cheatIndex == cheatSequence.length) {
                            cheatIndex = 0;
                            unlocked = true;
                            DCTuxedo.openMenu(9);
                        }
                    } else {
                        // A wrong key starts the sequence over, and may itself be its first key.
                        cheatIndex = key == cheatSequence[0] ? 1 : 0;
                    }
                }
                // Any key on the menus marks the menu tune as wanted; update starts it once a menu
                // that allows it is active.
                if (sceneState[0] == 0) {
                    sceneState[0] = 1;
                }
                // With a menu active, the menu gets the key and this method ends.
                if (activeMenu != -1) {
                    menus[activeMenu].handleKey(key, type);
                    return;
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                // Key 5 or star on the logo screen sets the bit that update uses to skip ahead.
                if (type == 0 && (action == Canvas.KEY_NUM5 || action == Canvas.KEY_STAR)) {
                    inputFlags |= 0x10;
                    return;
                }
                break;
            }
            case 3: {
                // Command 14 or key 5 sets the accept bit in scene 3.
                if (type == 3 && key == 14) {
                    inputFlags |= 0x10;
                }
                if (type == 0 && action == Canvas.KEY_NUM5) {
                    inputFlags |= 0x10;
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                // Commands 7, 2 and 1 leave the text screen through inputFlags: 7 sets bit 1 and
                // the others set 0x10, which update reads as accept.
                if (type == 3 && key == 7) {
                    inputFlags |= 1;
                    return;
                }
                if (type == 3 && key == 2) {
                    inputFlags |= 0x10;
                    return;
                }
                if (type == 3 && key == 1) {
                    inputFlags |= 0x10;
                    return;
                }
                // Other keys go to the text menu of the scene: 16 for scene 6, 17 for 7, 19 for 9
                // and 18 for 8.
                if (currentScene == 6) {
                    menus[16].handleKey(key, type);
                } else if (currentScene == 7) {
                    menus[17].handleKey(key, type);
                } else if (currentScene == 9) {
                    menus[19].handleKey(key, type);
                } else {
                    menus[18].handleKey(key, type);
                }
                if (type == 0 && action == Canvas.KEY_NUM5) {
                    inputFlags |= 0x10;
                    return;
                }
                break;
            }
            case 13: {
                if (type == 0) {
                    switch (action) {
                        case Canvas.KEY_STAR: {
                            // Unlocked shortcut for an uncleared level: an entry of type 3 is set
                            // to state 5, any other to three stars with three stars added to score
                            // and starsEarned; the map then reloads.
                            if (unlocked && levelStates[currentLevel] < 2) {
                                if (GameCanvas.entityData[currentLevel][4] == 3) {
                                    levelStates[currentLevel] = 5;
                                } else {
                                    levelStates[currentLevel] = 4;
                                    score += 3;
                                    starsEarned += 3;
                                }
                                DCTuxedo.enterScene(13);
                            }
                            break;
                        }
                        // Keys 2, 4, 6 and 8 try to walk along the matching link of the current
                        // entry, and key 5 tries to enter the current level.
                        case Canvas.KEY_NUM2: {
                            DCTuxedo.moveCharacter(2);
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            DCTuxedo.moveCharacter(0);
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            DCTuxedo.moveCharacter(4);
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            DCTuxedo.moveCharacter(1);
                            break;
                        }
                        // Unlocked shortcut: makes sure the stats array exists, then jumps to the
                        // end screen that matches the current score.
                        case Canvas.KEY_NUM7: {
                            if (unlocked) {
                                if (GameCanvas.stats == null) {
                                    GameCanvas.stats = new short[32];
                                    GameCanvas.resetStats();
                                }
                                DCTuxedo.showRewardScreenIfNeeded();
                            }
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            DCTuxedo.moveCharacter(3);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (type == 3) {
                    if (key == 9) {
                        DCTuxedo.openMenu(4);
                    }
                    // Command 205 is the soft key that setMapSoftKeys shows for entering a level,
                    // and it uses the same test as moveCharacter(4): standing still, an index
                    // below 39 and a level type above 0. A cleared level goes to scene 21 first;
                    // otherwise play scene 1001 loads.
                    if (key == 205 && moveDirection == -1 && currentLevel < 39 && GameCanvas.entityData[currentLevel][4] > 0) {
                        messageState = 0;
                        messageAnim = 0;
                        hintShown = false;
                        if (levelStates[currentLevel] >= 2) {
                            DCTuxedo.setNextScene(21);
                            return;
                        }
                        DCTuxedo.enterScene(1001);
                        return;
                    }
                }
                break;
            }
            case 14: {
                SmsFormScreen.handleKey(key, type);
                return;
            }
            case 15: {
                scoreBoard.handleKey(key, type);
                return;
            }
            case 16: {
                OptionsMenu.handleKey(key, type);
                return;
            }
            case 17: {
                return;
            }
            case 18: {
                dialog.handleKey(key, type);
                break;
            }
            case 20: {
                // The shop first forwards keys to whichever of its two menus is showing, and then
                // interprets the key itself.
                if (shopState == 1) {
                    shopMenu.handleKey(key, type);
                } else if (shopState == 3) {
                    rewardMenu.handleKey(key, type);
                }
                if (type == 0) {
                    switch (action) {
                        case Canvas.KEY_NUM5: {
                            // Key 5 on a description buys the selected item, shows a hint and
                            // returns to the map by setting the next scene, without a reload.
                            if (shopState == 3) {
                                Resources.clearSoftKeys();
                                DCTuxedo.addUpgrade(shopMenu.selected);
                                DCTuxedo.showLevelHint(3);
                                DCTuxedo.setNextScene(13);
                                break;
                            }
                            // Key 5 in the list builds a description box for the selected item,
                            // with back (5) and buy (201) commands, and switches to it.
                            if (shopState == 1) {
                                rewardMenu = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(DCTuxedo.getUpgradeTextId(shopMenu.selected)));
                                rewardMenu.setCommand(5, 1);
                                rewardMenu.setCommand(201, 0);
                                DCTuxedo.setShopState(3);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (type == 3) {
                    // Command 0 in the list does the same as key 5.
                    if (key == 0) {
                        if (shopState == 1) {
                            rewardMenu = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(DCTuxedo.getUpgradeTextId(shopMenu.selected)));
                            rewardMenu.setCommand(5, 1);
                            rewardMenu.setCommand(201, 0);
                            DCTuxedo.setShopState(3);
                            return;
                        }
                        break;
                    }
                    // Command 201 buys from the description and reloads the map through
                    // enterScene.
                    if (key == 201) {
                        if (shopState == 3) {
                            Resources.clearSoftKeys();
                            DCTuxedo.addUpgrade(shopMenu.selected);
                            DCTuxedo.enterScene(13);
                            return;
                        }
                        break;
                    }
                    // Command 5 steps back: from the description to the list, and from the list to
                    // state 5, which leaves the shop after half a second.
                    if (key == 5) {
                        if (shopState == 3) {
                            DCTuxedo.setShopState(1);
                            return;
                        }
                        if (shopState == 1) {
                            DCTuxedo.setShopState(5);
                            return;
                        }
                    }
                }
                break;
            }
            case 21: {
                // On the pre-level screen, command 2 or key 5 sets the accept bit and command 7
                // sets bit 8. update starts the level for 0x10 and returns to the map for any
                // other bit.
                if (type == 3 && key == 2) {
                    inputFlags |= 0x10;
                    return;
                }
                if (type == 3 && key == 7) {
                    inputFlags |= 8;
                    return;
                }
                if (type == 0) {
                    switch (action) {
                        case Canvas.KEY_NUM5: {
                            inputFlags |= 0x10;
                            inputFlags |= 0x10;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                menus[21].handleKey(key, type);
                return;
            }
            case 22: {
                // Command 14 or key 5 ends scene 22 early through inputFlags; command 9 opens menu
                // 4 instead.
                if (type == 3 && key == 14) {
                    inputFlags |= 0x10;
                }
                if (type == 0 && action == Canvas.KEY_NUM5) {
                    inputFlags |= 0x10;
                }
                if (type == 3 && key == 9) {
                    DCTuxedo.openMenu(4);
                    return;
                }
                break;
            }
            case 24: {
                return;
            }
            case 1001: {
                // Keys in scene 1001 go first to the menu for the current Game phase: the retry
                // menu in phase 2, the result menu in phase 5 and the stats menu in phase 6.
                if (Game.phase == 2) {
                    Game.retryMenu.handleKey(key, type);
                } else if (GameCanvas.resultMenu != null) {
                    if (Game.phase == 5) {
                        GameCanvas.resultMenu.handleKey(key, type);
                    } else if (Game.phase == 6) {
                        GameCanvas.statsMenu.handleKey(key, type);
                    }
                }
                if (type == 0) {
                    switch (action) {
                        case Canvas.KEY_STAR: {
                            // Unlocked shortcut: closes the message box, copies Game.bonusTotal
                            // into LevelController.bonusPoints and GameCanvas.bonusScore, and
                            // moves Game to phase 3.
                            if (unlocked && !actionLocked) {
                                DCTuxedo.closeMessage();
                                LevelController.bonusPoints = GameCanvas.bonusScore = Game.bonusTotal;
                                Game.phase = 3;
                            }
                            break;
                        }
                        case Canvas.KEY_NUM2: {
                            // Presses set the bits that the game reads each tick, and the matching
                            // releases below clear them, so a held key keeps its bit on.
                            inputFlags |= 4;
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            inputFlags |= 1;
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            inputFlags |= 0x10;
                            Game.continuePressed = true;
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            inputFlags |= 2;
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            inputFlags |= 8;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (type == 1) {
                    switch (action) {
                        case Canvas.KEY_NUM2: {
                            inputFlags &= ~4;
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            inputFlags &= ~1;
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            inputFlags &= ~0x10;
                            Game.continuePressed = false;
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            inputFlags &= ~2;
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            inputFlags &= ~8;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // In phase 2, command 202 starts the round again and 203 returns to the map; both
                // restore the single soft key 9.
                if (Game.phase == 2) {
                    if (type == 3 && key == 202) {
                        Resources.clearSoftKeys();
                        Resources.setSoftKey(9, 0);
                        Game.initRound();
                        inputFlags &= ~0x10;
                        return;
                    }
                    if (type == 3 && key == 203) {
                        Resources.clearSoftKeys();
                        Resources.setSoftKey(9, 0);
                        DCTuxedo.enterScene(13);
                        return;
                    }
                    break;
                }
                // Outside phases 5 and 6, only command 9, which opens menu 4, is handled.
                if (Game.phase != 5 && Game.phase != 6) {
                    if (type == 3 && key == 9) {
                        DCTuxedo.openMenu(4);
                        return;
                    }
                    break;
                }
                // In phases 5 and 6, command 1 continues, 200 switches to the stats view and 5 to
                // the result view, each restarting the message timer.
                if (key == 1) {
                    Game.continuePressed = true;
                }
                if (key == 200) {
                    GameCanvas.messageTimer = 0;
                    GameCanvas.statsMenu.reset();
                    Game.phase = 6;
                }
                if (key == 5) {
                    GameCanvas.resultTimer = GameCanvas.getResultTimerStart();
                    GameCanvas.messageTimer = 0;
                    GameCanvas.resultMenu.reset();
                    Game.phase = 5;
                    return;
                }
                break;
            }
            case 1002: {
                // Scene 1002 mirrors 1001, with LevelController phases 3 and 4 as the result and
                // stats views.
                if (GameCanvas.resultMenu != null) {
                    if (LevelController.phase == 3) {
                        GameCanvas.resultMenu.handleKey(key, type);
                    } else if (LevelController.phase == 4) {
                        GameCanvas.statsMenu.handleKey(key, type);
                    }
                }
                if (type == 3) {
                    if (key == 9) {
                        DCTuxedo.openMenu(4);
                    }
                    if (LevelController.phase == 3 || LevelController.phase == 4) {
                        if (key == 1) {
                            LevelController.actionPressed = true;
                        }
                        if (key == 200) {
                            GameCanvas.messageTimer = 0;
                            GameCanvas.statsMenu.reset();
                            LevelController.phase = 4;
                        }
                        if (key == 5) {
                            GameCanvas.resultTimer = GameCanvas.getResultTimerStart();
                            GameCanvas.messageTimer = 0;
                            GameCanvas.resultMenu.reset();
                            LevelController.phase = 3;
                        }
                    }
                }
                if (type == 0) {
                    switch (action) {
                        case Canvas.KEY_STAR: {
                            // Unlocked shortcut: closes the message box and counts stat 7 once per
                            // target. A bonus stage then goes to phase 5 with a camera pan that
                            // puts the cursor at the screen centre, 3500 being passed to
                            // startCameraPan; otherwise the phase becomes 2.
                            if (unlocked && !actionLocked) {
                                DCTuxedo.closeMessage();
                                int eventCount = GameCanvas.getTargetsTotal();
                                for (int counter = 0; counter < eventCount; ++counter) {
                                    GameCanvas.countStat(7, 1);
                                }
                                if (bonusStage) {
                                    LevelController.markerTimer = 0;
                                    LevelController.phase = 5;
                                    int centerX = GameCanvas.cursorSprite.posX;
                                    int centerY = GameCanvas.cursorSprite.posY;
                                    GameCanvas.startCameraPan(centerX - (screenWidth >> 1), centerY - (screenHeight >> 1), 3500);
                                    break;
                                }
                                LevelController.phase = 2;
                            }
                            break;
                        }
                        case Canvas.KEY_NUM2: {
                            inputFlags |= 4;
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            inputFlags |= 1;
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            inputFlags |= 0x10;
                            LevelController.actionPressed = true;
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            inputFlags |= 2;
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            inputFlags |= 8;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Releases of keys 2, 4, 6 and 8 clear their bit and return; key 5 also clears
                // actionPressed.
                if (type == 1) {
                    switch (action) {
                        case Canvas.KEY_NUM2: {
                            inputFlags &= ~4;
                            return;
                        }
                        case Canvas.KEY_NUM4: {
                            inputFlags &= ~1;
                            return;
                        }
                        case Canvas.KEY_NUM5: {
                            inputFlags &= ~0x10;
                            LevelController.actionPressed = false;
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            inputFlags &= ~2;
                            return;
                        }
                        case Canvas.KEY_NUM8: {
                            inputFlags &= ~8;
                            return;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 1004: {
                GameCanvas.onKeyPress(key, type);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Scene 9 once score reaches 96, the last upgrade cost, otherwise scene 7; both go through
     * enterScene, so loaded sprites are freed.
     */
    private static void showRewardScreenIfNeeded() {
        if (score >= 96) {
            DCTuxedo.enterScene(9);
            return;
        }
        DCTuxedo.enterScene(7);
    }

    /**
     * Puts the player at (x, y), already in 16.16, and frames the camera on them. The camera
     * starts centred on the player, and startCameraMove then sets a 1024 ms pan toward the current
     * level. Because the clamps run after the velocity is computed, only the start point is
     * clamped. For example, screenWidth 176 gives screenWidth << 15 = 88 << 16, which is half the
     * screen in 16.16.
     */
    public static void placePlayer(int x, int y) {
        playerMapX = x;
        playerMapY = y;
        cameraTargetX = GameCanvas.entityData[currentLevel][0] - (screenWidth >> 1) << 16;
        cameraTargetY = GameCanvas.entityData[currentLevel][1] - (screenHeight >> 1) << 16;
        walkTargetX = GameCanvas.entityData[currentLevel][0] << 16;
        walkTargetY = GameCanvas.entityData[currentLevel][1] << 16;
        cameraX = playerMapX - (screenWidth << 15);
        cameraY = playerMapY - (screenHeight << 15);
        DCTuxedo.startCameraMove(1024);
        // The camera never goes left of 0, and never past the right edge when the map is wider
        // than the screen. Vertically, tileHeight is the upper limit, and the early return skips
        // the bottom check once that limit applies.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (GameCanvas.mapPixelWidth > screenWidth && cameraX >> 16 > GameCanvas.mapPixelWidth - screenWidth) {
            cameraX = GameCanvas.mapPixelWidth - screenWidth << 16;
        }
        if (cameraY >> 16 < GameCanvas.tileHeight) {
            cameraY = GameCanvas.tileHeight << 16;
            return;
        }
        if (GameCanvas.mapPixelHeight > screenHeight && cameraY >> 16 > GameCanvas.mapPixelHeight - screenHeight) {
            cameraY = GameCanvas.mapPixelHeight - screenHeight << 16;
        }
    }

    /**
     * Aims the camera at the current level and the walk at its position, then sets a
     * per-millisecond velocity that covers the distance in frames ms. For example, a target 100
     * pixels right of the camera is 100 << 16 = 6553600 away; divided by 1024 that gives 6400 per
     * ms, so 1024 ms of updateCamera brings the camera there. Integer division drops less than one
     * pixel.
     */
    private static final void startCameraMove(int frames) {
        cameraTargetX = GameCanvas.entityData[currentLevel][0] - (screenWidth >> 1) << 16;
        cameraTargetY = GameCanvas.entityData[currentLevel][1] - (screenHeight >> 1) << 16;
        walkTargetX = GameCanvas.entityData[currentLevel][0] << 16;
        walkTargetY = GameCanvas.entityData[currentLevel][1] << 16;
        cameraVelX = (cameraTargetX - cameraX) / frames;
        cameraVelY = (cameraTargetY - cameraY) / frames;
        cameraMoveTime = frames;
    }

    /**
     * Reacts to four event codes. 2 restarts at startup scene 24; 0 silences effects and sound and
     * opens menu 4, or the main menu from the logo; 1 clears the splash and input and may restart
     * the menu tune; 5 frees loaded sprites and shows scene 18, which returns to menu 2.
     */
    public final void setState(int event) {
        if (event == 2) {
            DCTuxedo.setNextScene(24);
        }
        if (event == 0) {
            sceneState[0] = 0;
            Menu.holdFrames = 0;
            // Loader scenes 1, 24 and 1000 are left as they are. Scenes 0, 2, 14, 15, 16 and 18 do
            // not get menu 4, and of those only logo scene 2 switches, to main menu 2.
            if (currentScene != 1 && currentScene != 1000 && currentScene != 24) {
                if (currentScene != 0 && currentScene != 16 && currentScene != 14 && currentScene != 15 && currentScene != 1 && currentScene != 24 && currentScene != 18 && currentScene != 2) {
                    DCTuxedo.openMenu(4);
                } else if (currentScene == 2) {
                    DCTuxedo.openMenu(2);
                }
            }
            Effects.setEnabled(false);
            Resources.stopSoundEffect();
        }
        if (event == 1) {
            this.showSplash = false;
            // The tune restarts only in scene 0 with a menu other than 0, 1, 3, 4 or 5 active, and
            // sceneState[0] becomes 2 only if Effects.play accepts.
            if (currentScene == 0 && activeMenu != 4 && activeMenu != 5 && activeMenu != 1 && activeMenu != 0 && activeMenu != 3 && Effects.play(65539, -1, false)) {
                sceneState[0] = 2;
            }
            Menu.holdFrames = 0;
            inputFlags = 0;
        }
        if (event == 5) {
            // Sprites are freed first so the dialog scene starts without them. sceneState[6] 0 and
            // sceneState[7] 2 make scene 18 end on menu 2.
            DCTuxedo.releaseLoadedSprites();
            DCTuxedo.setNextScene(18);
            sceneState[6] = 0;
            sceneState[7] = 2;
        }
    }

    /**
     * Builds the options screen of scene 16 with four title and description pairs and three
     * images; the fourth entry has no image.
     */
    private static void initOptionsMenu() {
        Effects.setEnabled(true);
        Resources.clearSoftKeys();
        OptionsMenu.setup(new String[]{Resources.getLocalizedText(27), Resources.getLocalizedText(29), Resources.getLocalizedText(31), Resources.getLocalizedText(33)}, null, new String[]{Resources.getLocalizedText(28), Resources.getLocalizedText(30), Resources.getLocalizedText(32), Resources.getLocalizedText(57)}, new Image[]{Resources.loadImage(65552), Resources.loadImage(65553), Resources.loadImage(65554), null});
    }

    public final String[][] getMenuItems() {
        return new String[][]{{Resources.getLocalizedText(140)}};
    }

    /**
     * Decimal text of value; for example, 42 becomes the text 42.
     */
    public final String getMenuLabel(int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    public final void markTime() {
        System.currentTimeMillis();
    }

    /**
     * Runs one frame of the current scene with delta ms elapsed. A queued scene and then a queued
     * menu are applied first, so a change requested in the last frame takes effect before any
     * scene logic. Throttled scenes gather delta and tick once more than 20 ms have built up,
     * capped at 200: calls of 15 ms tick on every second call with 30, and a 500 ms stall ticks
     * once with 200. An exception is printed and the rest of the frame is dropped.
     */
    public final void update(int delta) {
        try {
            DCTuxedo.applyNextScene();
            DCTuxedo.applyPendingMenu();
            // Starts the menu tune once sceneState[0] is 1, which a key on the menus or opening
            // menu 4 or 5 sets; it waits while menu 0, 1, 3, 4 or 5 is active.
            if (currentScene == 0 && activeMenu != 4 && activeMenu != 5 && activeMenu != 1 && activeMenu != 0 && activeMenu != 3 && sceneState[0] == 1 && Effects.play(65539, -1, false)) {
                sceneState[0] = 2;
            }
            switch (currentScene) {
                case 0: {
                    // Menus from 2 on have the cloud backdrop and tick at the throttled rate with
                    // the clouds; menus 0 and 1 tick on every call.
                    if (activeMenu >= 2) {
                        frameAccumulator += delta;
                        if (frameAccumulator > 20) {
                            if (frameAccumulator > 200) {
                                frameAccumulator = 200;
                            }
                            DCTuxedo.handleMenuAction();
                            DCTuxedo.updateClouds(frameAccumulator);
                            this.needsRepaint = true;
                            frameAccumulator = 0;
                            return;
                        }
                        return;
                    }
                    DCTuxedo.handleMenuAction();
                    this.needsRepaint = true;
                    return;
                }
                case 1: {
                    DCTuxedo.updateSceneState(delta);
                    return;
                }
                case 2: {
                    // Logo timing: images[0] shows until 3 s and the second picture until 6 s. A
                    // key before 3 s jumps to 3000 and a key after it jumps to 6000, so two
                    // presses skip the scene.
                    sceneTimer += delta;
                    if (inputFlags != 0) {
                        if (sceneTimer < 3000) {
                            sceneTimer = 3000;
                        } else {
                            sceneTimer = 6000;
                        }
                        inputFlags = 0;
                    }
                    // The logo images are dropped before the main menu opens.
                    if (sceneTimer >= 6000) {
                        images[0] = null;
                        images[2] = null;
                        DCTuxedo.openMenu(2);
                        return;
                    }
                    return;
                }
                case 3:
                case 5: {
                    return;
                }
                case 6:
                case 7:
                case 8:
                case 9: {
                    // All four text screens share this throttled path; sceneProgress feeds their
                    // drawing.
                    frameAccumulator += delta;
                    if (frameAccumulator > 20) {
                        if (frameAccumulator > 200) {
                            frameAccumulator = 200;
                        }
                        if (currentScene == 6) {
                            menus[16].tick(frameAccumulator);
                        } else if (currentScene == 9) {
                            menus[19].tick(frameAccumulator);
                        } else if (currentScene == 8) {
                            menus[18].tick(frameAccumulator);
                        } else {
                            menus[17].tick(frameAccumulator);
                        }
                        DCTuxedo.updateCamera(frameAccumulator);
                        sceneProgress += frameAccumulator;
                        // Any input bit leaves the screen. Scene 8 goes to the end screen that
                        // matches the score. Scene 6 resets progress on accept and opens the main
                        // menu either way. Scenes 7 and 9 finish the level in mode 2 on accept and
                        // go to scene 6 otherwise.
                        if (inputFlags != 0) {
                            if (currentScene == 8) {
                                DCTuxedo.showRewardScreenIfNeeded();
                            } else if (currentScene != 7 && currentScene != 9) {
                                if (currentScene == 6) {
                                    if ((inputFlags & 0x10) != 0) {
                                        DCTuxedo.resetGame();
                                    }
                                    DCTuxedo.openMenu(2);
                                } else {
                                    DCTuxedo.enterScene(22);
                                }
                            } else if ((inputFlags & 0x10) != 0) {
                                DCTuxedo.finishLevel(2);
                            } else {
                                DCTuxedo.setNextScene(6);
                            }
                        }
                        this.needsRepaint = true;
                        frameAccumulator = 0;
                    }
                    return;
                }
                case 13: {
                    break;
                }
                case 14: {
                    // A non-zero result from the form ends it: the menu tune restarts and the main
                    // menu opens.
                    if (SmsFormScreen.processState(delta) != 0) {
                        Effects.play(65539, -1, false);
                        DCTuxedo.openMenu(2);
                        return;
                    }
                    return;
                }
                case 15: {
                    // Result 1 from the board ends it, resuming Effects.currentTune before the
                    // main menu opens.
                    if (scoreBoard.tick(delta) == 1) {
                        Effects.play(Effects.currentTune, -1, true);
                        DCTuxedo.openMenu(2);
                        return;
                    }
                    return;
                }
                case 16: {
                    if (OptionsMenu.tick(delta) != 0) {
                        DCTuxedo.openMenu(2);
                        return;
                    }
                    return;
                }
                case 17: {
                    DCTuxedo.updateSceneTransition();
                    return;
                }
                case 18: {
                    int result;
                    // Result 4 sets fromSave. Then the return target in sceneState[6] decides: 13
                    // with result 3 goes to the main menu instead, 17 goes to the main menu
                    // through scene 17, 0 opens menu sceneState[7], and any other value becomes
                    // the next scene.
                    if ((result = dialog.updateScreen(delta)) != 0) {
                        fromSave = result == 4;
                        if (result == 3 && sceneState[6] == 13) {
                            DCTuxedo.openMenu(2);
                            return;
                        }
                        if (sceneState[6] == 17) {
                            DCTuxedo.queueScene(0, 2);
                            return;
                        }
                        if (sceneState[6] == 0) {
                            DCTuxedo.openMenu(sceneState[7]);
                            return;
                        }
                        DCTuxedo.setNextScene(sceneState[6]);
                        return;
                    }
                    return;
                }
                case 20: {
                    // The shop draws over the map, so the camera is clamped the same way as in
                    // updateCamera before the shop ticks.
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (GameCanvas.mapPixelWidth > screenWidth && cameraX >> 16 > GameCanvas.mapPixelWidth - screenWidth) {
                        cameraX = GameCanvas.mapPixelWidth - screenWidth << 16;
                    }
                    if (cameraY >> 16 < GameCanvas.tileHeight) {
                        cameraY = GameCanvas.tileHeight << 16;
                    } else if (GameCanvas.mapPixelHeight > screenHeight && cameraY >> 16 > GameCanvas.mapPixelHeight - screenHeight) {
                        cameraY = GameCanvas.mapPixelHeight - screenHeight << 16;
                    }
                    DCTuxedo.updateShop(delta);
                    return;
                }
                case 21: {
                    // Accept starts the level. Any other bit returns to the map, showing hint 95,
                    // or 94 on level 39, while level 1 is uncleared.
                    sceneProgress += delta;
                    menus[21].tick(delta);
                    if (inputFlags != 0) {
                        if ((inputFlags & 0x10) != 0) {
                            DCTuxedo.enterScene(1001);
                            return;
                        }
                        if (levelStates[1] < 2) {
                            if (currentLevel != 39) {
                                DCTuxedo.showMessage(Resources.getLocalizedText(95));
                            } else {
                                DCTuxedo.showMessage(Resources.getLocalizedText(94));
                            }
                            DCTuxedo.openMessage();
                            hintShown = true;
                        }
                        DCTuxedo.setNextScene(13);
                        return;
                    }
                    return;
                }
                case 22: {
                    // Scene 22 skips the wipe by setting its progress to the end, then runs the
                    // shared map code below.
                    transitionProgress = 512;
                    break;
                }
                case 23: {
                    // Restarts the startup work over four updates: the step goes to 25, then
                    // commands are defined, then every menu is rebuilt, then menu 5 opens through
                    // scene 17. paint draws sceneState[1] as the bar.
                    if (sceneState[1] == 100) {
                        DCTuxedo.queueScene(0, 5);
                        return;
                    }
                    if (sceneState[1] == 75) {
                        DCTuxedo.initMenus(true);
                        sceneState[1] = 100;
                        return;
                    }
                    if (sceneState[1] == 25) {
                        DCTuxedo.defineCommands();
                        sceneState[1] = 75;
                        return;
                    }
                    sceneState[1] = 25;
                    return;
                }
                case 24: {
                    DCTuxedo.runStartupStep();
                    return;
                }
                case 1000: {
                    // The sprite loader waits until paint has shown the loading screen once. After
                    // that each update does one step: slot 0 picks the intro picture, each later
                    // call loads one marked slot, and once loadedCount reaches loadTotal the setup
                    // steps of loadLevelSprites run, one per update.
                    if (loadingPaintable) {
                        if (loadedCount < loadTotal && loadIndex < 134) {
                            if (loadIndex == 0) {
                                // Slot 0 takes two updates when an intro picture is wanted: the
                                // first loads one of four sprites at random and returns without
                                // advancing, and the second finds introSprite set and moves on. A
                                // load for scene 3 shows images[3] instead, so no sprite is
                                // picked.
                                if (introSprites == null) {
                                    introSprites = new Sprite[4];
                                }
                                if (loadingScene != 3) {
                                    if (introSprite == null) {
                                        int slot;
                                        switch (slot = GameCanvas.nextRandom(4)) {
                                            case 0: {
                                                introSprites[slot] = new Sprite(Sprite.loadFrames(spriteIds[119]), false);
                                                break;
                                            }
                                            case 1: {
                                                introSprites[slot] = new Sprite(Sprite.loadFrames(spriteIds[120]), false);
                                                break;
                                            }
                                            case 2: {
                                                introSprites[slot] = new Sprite(Sprite.loadFrames(spriteIds[121]), false);
                                                break;
                                            }
                                            case 3: {
                                                introSprites[slot] = new Sprite(Sprite.loadFrames(spriteIds[122]), false);
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        introSprite = introSprites[slot];
                                        return;
                                    }
                                } else {
                                    introSprite = null;
                                }
                                ++loadIndex;
                                return;
                            }
                            // A marked slot loads only if its data is missing, then it is counted
                            // and set to 2, so a slot is never counted twice.
                            if (spriteLoadState[loadIndex] == 1) {
                                if (spriteData[loadIndex] == null) {
                                    spriteData[loadIndex] = Sprite.loadFrames(spriteIds[loadIndex]);
                                }
                                ++loadedCount;
                                spriteLoadState[loadIndex] = 2;
                            }
                            // Moves loadIndex on to the next slot still marked 1, stopping at 134.
                            if (loadedCount < loadTotal) {
                                while (loadIndex < 134 && spriteLoadState[loadIndex] != 1) {
                                    ++loadIndex;
                                }
                            }
                            return;
                        }
                        // loadTicks is passed as the step number, starting at 0.
                        DCTuxedo.loadLevelSprites(loadTicks);
                        return;
                    }
                    return;
                }
                case 1001: {
                    // The three play scenes pass the throttled step to their controller and
                    // request a repaint.
                    frameAccumulator += delta;
                    if (frameAccumulator > 20) {
                        if (frameAccumulator > 200) {
                            frameAccumulator = 200;
                        }
                        Game.tick(frameAccumulator);
                        this.needsRepaint = true;
                        frameAccumulator = 0;
                        return;
                    }
                    return;
                }
                case 1002: {
                    frameAccumulator += delta;
                    if (frameAccumulator > 20) {
                        if (frameAccumulator > 200) {
                            frameAccumulator = 200;
                        }
                        LevelController.update(frameAccumulator);
                        // snowTime advances only when fastMode is set or the level's field 5 is 2.
                        if (fastMode || GameCanvas.entityData[currentLevel][5] == 2) {
                            snowTime += frameAccumulator;
                        }
                        parallaxTime += frameAccumulator;
                        this.needsRepaint = true;
                        frameAccumulator = 0;
                        return;
                    }
                    return;
                }
                case 1004: {
                    frameAccumulator += delta;
                    if (frameAccumulator > 20) {
                        if (frameAccumulator > 200) {
                            frameAccumulator = 200;
                        }
                        GameCanvas.update(frameAccumulator);
                        this.needsRepaint = true;
                        frameAccumulator = 0;
                        return;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Map update shared by scenes 13 and 22.
            frameAccumulator += delta;
            // While the wipe runs (transitionProgress below 512 ms), nothing on the map moves.
            if (frameAccumulator > 20) {
                if (frameAccumulator > 200) {
                    frameAccumulator = 200;
                }
                if (transitionProgress < 512) {
                    transitionProgress += frameAccumulator;
                } else {
                    // Scene 22 ends after 5 s or on any input. The camera snaps onto the current
                    // level with no pan left, and the next scene is 13, without a reload.
                    if (currentScene == 22) {
                        sceneProgress += frameAccumulator;
                        if (sceneProgress > 5000 || inputFlags != 0) {
                            cameraX = GameCanvas.entityData[currentLevel][0] - (screenWidth >> 1) << 16;
                            cameraY = GameCanvas.entityData[currentLevel][1] - (screenHeight >> 1) << 16;
                            cameraVelX = 0;
                            cameraVelY = 0;
                            cameraMoveTime = 0;
                            DCTuxedo.setNextScene(13);
                        }
                    }
                    // On scene 13 the message box animates, and a running alert timer counts real
                    // delta until it passes 15 s and switches off.
                    if (currentScene == 13) {
                        DCTuxedo.updateMessageBox(frameAccumulator);
                        if (alertTimer > 0) {
                            if (alertTimer > 15000) {
                                alertTimer = -1;
                            } else {
                                alertTimer += delta;
                            }
                        }
                    }
                    // Only decoration sprites 2 and 12 to 15 and overlay 3 are advanced here.
                    levelSprites[2].update(frameAccumulator);
                    levelSprites[13].update(frameAccumulator);
                    levelSprites[14].update(frameAccumulator);
                    levelSprites[15].update(frameAccumulator);
                    levelSprites[12].update(frameAccumulator);
                    if (overlaySprites != null && overlaySprites[3] != null) {
                        overlaySprites[3].update(frameAccumulator);
                    }
                    DCTuxedo.updateCamera(frameAccumulator);
                    // A walk moves 4500 units of 16.16 per ms, about 0.069 pixels; a 40 ms tick
                    // moves 180000, about 2.75 pixels. When the position passes walkTarget it
                    // snaps to it, stops, restores the soft keys and plays one random animation
                    // from 2 to 5 once.
                    switch (moveDirection) {
                        case -1: {
                            // Idle loop: when an animation has ended and the timer is 0, animation
                            // 2 loops and a wait of 1 to 4 s starts. When the wait runs out, a
                            // random animation from 2 to 5 plays once and the timer returns to 0
                            // until that one finishes.
                            if (playerSprite.isDone() && idleTimer == 0) {
                                playerSprite.play(2, -1, false);
                                idleTimer = 1000 + GameCanvas.nextRandom(3000);
                                break;
                            }
                            if (idleTimer < 0) {
                                playerSprite.play(2 + GameCanvas.nextRandom(4), 1, false);
                                idleTimer = 0;
                                break;
                            }
                            if (idleTimer > 0) {
                                idleTimer -= delta;
                            }
                            break;
                        }
                        case 0: {
                            playerMapY -= 4500 * frameAccumulator;
                            if (playerMapY < walkTargetY) {
                                playerMapY = walkTargetY;
                                moveDirection = -1;
                                DCTuxedo.setMapSoftKeys();
                                playerSprite.play(2 + GameCanvas.nextRandom(4), 1, false);
                            }
                            break;
                        }
                        case 1: {
                            playerMapX += 4500 * frameAccumulator;
                            if (playerMapX > walkTargetX) {
                                playerMapX = walkTargetX;
                                moveDirection = -1;
                                DCTuxedo.setMapSoftKeys();
                                playerSprite.play(2 + GameCanvas.nextRandom(4), 1, false);
                            }
                            break;
                        }
                        case 2: {
                            playerMapY += 4500 * frameAccumulator;
                            if (playerMapY > walkTargetY) {
                                playerMapY = walkTargetY;
                                moveDirection = -1;
                                DCTuxedo.setMapSoftKeys();
                                playerSprite.play(2 + GameCanvas.nextRandom(4), 1, false);
                            }
                            break;
                        }
                        case 3: {
                            playerMapX -= 4500 * frameAccumulator;
                            if (playerMapX < walkTargetX) {
                                playerMapX = walkTargetX;
                                moveDirection = -1;
                                DCTuxedo.setMapSoftKeys();
                                playerSprite.play(2 + GameCanvas.nextRandom(4), 1, false);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    playerSprite.update(frameAccumulator);
                }
                this.needsRepaint = true;
                frameAccumulator = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one setup step after the sprites for loadingScene are in; step is loadTicks. The map
     * scenes finish in a single call. Scenes 1001, 1002 and 1004 stay unfinished, so they receive
     * steps 0 to 11 through Game.runStage, LevelController.initLevelStep or
     * GameCanvas.initBoardStep. When loadTicks reaches 12, the file cache is cleared and
     * loadingScene becomes the next scene.
     */
    private static void loadLevelSprites(int step) {
        boolean finished = true;
        switch (loadingScene) {
            case 13:
            case 20:
            case 22: {
                // The map scenes show hint 95, or 94 on level 39, while level 1 is uncleared, then
                // go on into the level loading they share with 1001.
                if (levelStates[1] < 2) {
                    if (currentLevel != 39) {
                        DCTuxedo.showMessage(Resources.getLocalizedText(95));
                    } else {
                        DCTuxedo.showMessage(Resources.getLocalizedText(94));
                    }
                    DCTuxedo.openMessage();
                    hintShown = true;
                }
            }
            // fall through
            case 1001: {
                // Step 0 loads the map data for every scene in this group and clears the resource
                // cache.
                if (step == 0) {
                    try {
                        GameCanvas.loadLevel(Resources.openResourceStream(65538), 44, false, 4);
                        Resources.clearCache(Resources.cacheClearMask);
                    }
                    catch (Exception ex) {
                    }
                    // For the map scenes, the player sprite and the marker and decoration sprites
                    // are built from the freshly loaded slots. They are built only when null, and
                    // releaseLoadedSprites nulls them before each reload.
                    if (loadingScene != 1001) {
                        GameCanvas.loadScreenImages();
                        if (playerSprite == null) {
                            // Eight animations taken from fixed slots; the map code plays 0 and 1
                            // while walking and 2 to 5 while idle.
                            playerSprite = new Sprite(new short[][]{spriteData[69], spriteData[70], spriteData[47], spriteData[51], spriteData[52], spriteData[49], spriteData[50], spriteData[48]}, true);
                        }
                        // The player starts on the current level, converted to 16.16.
                        if (GameCanvas.entityData[currentLevel] != null) {
                            DCTuxedo.placePlayer(GameCanvas.entityData[currentLevel][0] << 16, GameCanvas.entityData[currentLevel][1] << 16);
                        }
                        moveDirection = -1;
                        playerSprite.play(2, -1, false);
                        if (levelSprites == null) {
                            levelSprites = new Sprite[16];
                            levelSprites[0] = new Sprite(spriteData[77], false);
                            levelSprites[1] = new Sprite(spriteData[78], false);
                            levelSprites[2] = new Sprite(spriteData[80], true);
                            levelSprites[3] = new Sprite(spriteData[79], false);
                            levelSprites[4] = new Sprite(spriteData[81], false);
                            levelSprites[6] = new Sprite(spriteData[85], false);
                            levelSprites[7] = new Sprite(spriteData[123], false);
                            levelSprites[8] = new Sprite(spriteData[124], false);
                            levelSprites[9] = new Sprite(spriteData[125], false);
                            levelSprites[10] = new Sprite(spriteData[126], false);
                            levelSprites[13] = new Sprite(spriteData[82], true);
                            levelSprites[14] = new Sprite(spriteData[12], true);
                            levelSprites[11] = new Sprite(spriteData[86], false);
                            levelSprites[12] = new Sprite(spriteData[83], true);
                            levelSprites[15] = new Sprite(spriteData[84], true);
                        }
                        if (overlaySprites == null) {
                            overlaySprites = new Sprite[4];
                            overlaySprites[0] = new Sprite(spriteData[87], false);
                            overlaySprites[1] = new Sprite(spriteData[88], false);
                            overlaySprites[2] = new Sprite(spriteData[89], false);
                            overlaySprites[3] = new Sprite(spriteData[90], true);
                        }
                    }
                }
                // Scene 1001 runs Game.runStage for each step from 0 to 11, clearing the cache
                // again on step 0.
                if (loadingScene == 1001) {
                    finished = false;
                    if (step == 0) {
                        Resources.clearCache(Resources.cacheClearMask);
                    }
                    Game.runStage(step);
                } else if (loadingScene == 20) {
                    // The shop builds its menus in its single setup step.
                    DCTuxedo.openShop();
                } else if (loadingScene == 22) {
                    // Scene 22 starts the camera on the first entry of type 3 whose state is 0 or
                    // 1, clamped, and pans back toward the current level for 5 s. With no such
                    // entry, the camera stays where placePlayer put it.
                    sceneProgress = 0;
                    for (int index = 1; index < GameCanvas.entityCount; ++index) {
                        if (GameCanvas.entityData[index] != null && (levelStates[index] == 1 || levelStates[index] == 0) && GameCanvas.entityData[index][4] == 3) {
                            cameraX = GameCanvas.entityData[index][0] - (screenWidth >> 1) << 16;
                            cameraY = GameCanvas.entityData[index][1] - (screenHeight >> 1) << 16;
                            if (cameraX < 0) {
                                cameraX = 0;
                            } else if (GameCanvas.mapPixelWidth > screenWidth && cameraX >> 16 > GameCanvas.mapPixelWidth - screenWidth) {
                                cameraX = GameCanvas.mapPixelWidth - screenWidth << 16;
                            }
                            if (cameraY >> 16 < GameCanvas.tileHeight) {
                                cameraY = GameCanvas.tileHeight << 16;
                            } else if (GameCanvas.mapPixelHeight > screenHeight && cameraY >> 16 > GameCanvas.mapPixelHeight - screenHeight) {
                                cameraY = GameCanvas.mapPixelHeight - screenHeight << 16;
                            }
                            DCTuxedo.startCameraMove(5000);
                            break;
                        }
                    }
                }
                break;
            }
            case 1002: {
                finished = false;
                LevelController.initLevelStep(step);
                break;
            }
            case 1004: {
                finished = false;
                GameCanvas.initBoardStep(step);
                break;
            }
            default: {
                break;
            }
        }
        // A finished step jumps straight to 12; others count up by one per call, giving twelve
        // ticks on the bar.
        if (finished) {
            loadTicks = 12;
        } else {
            ++loadTicks;
        }
        if (loadTicks >= 12) {
            Resources.clearFileCache();
            nextScene = loadingScene;
            introSprite = null;
        }
    }

    /**
     * Keeps two clouds drifting up behind the menus. When fewer than two exist, the missing ones
     * are placed in free slots on this call and start moving on the next. Otherwise each cloud
     * lives 3 to 5 s, after which its slot is freed and a new cloud appears on the next call.
     */
    private static void updateClouds(int delta) {
        int screenW = screenWidth;
        int screenH = screenHeight;
        parallaxTime += delta;
        if (cloudCount < 2) {
            int spawn = 2 - cloudCount;
            cloudCount += spawn;
            for (int spawnIndex = 0; spawnIndex < spawn; ++spawnIndex) {
                int slot = 0;
                while (slot < clouds.length) {
                    if (clouds[slot] != null) {
                        ++slot;
                        continue;
                    }
                    clouds[slot] = new Sprite(cloudFrames[GameCanvas.nextRandom(3)], true);
                    clouds[slot].timer = 3000 + GameCanvas.nextRandom(2000);
                    clouds[slot].posX = GameCanvas.nextRandom(screenWidth) << 16;
                    // A new cloud starts up to 30 pixels below the screen, with a random sideways
                    // speed and a fixed upward speed.
                    clouds[slot].posY = screenHeight + GameCanvas.nextRandom(30) << 16;
                    clouds[slot].velX = GameCanvas.nextRandom(5000) - 2500;
                    clouds[slot].velY = -24500;
                    break;
                }
            }
        } else if (cloudCount > 0) {
            for (int index = 0; index < clouds.length; ++index) {
                if (clouds[index] == null) continue;
                clouds[index].timer -= delta;
                if (clouds[index].timer > 0) {
                    // Speeds scale with the screen size (x by width >> 7, y by height >> 8), and a
                    // downward pull of 25 per ms slows the rise. For example, with width 176, velX
                    // 1000 and 20 ms, 176*1000*20 >> 7 = 27500, under half a pixel in 16.16.
                    clouds[index].posX += screenW * clouds[index].velX * delta >> 7;
                    clouds[index].posY += screenH * clouds[index].velY * delta >> 8;
                    clouds[index].velY += 25 * delta;
                    clouds[index].update(delta);
                    continue;
                }
                --cloudCount;
                clouds[index] = null;
            }
        }
    }

    /**
     * Moves the camera by its velocity for delta ms and clamps it to the map. When the pan time
     * runs out, the velocity is zeroed before this frame's move.
     */
    private static void updateCamera(int delta) {
        if (cameraMoveTime > 0) {
            cameraMoveTime -= delta;
            if (cameraMoveTime <= 0) {
                cameraVelX = 0;
                cameraVelY = 0;
                cameraMoveTime = 0;
            }
        }
        cameraX += cameraVelX * delta;
        cameraY += cameraVelY * delta;
        // x is kept between 0 and mapPixelWidth - screenWidth when the map is wider than the
        // screen, and y between tileHeight and mapPixelHeight - screenHeight when it is taller,
        // compared in whole pixels.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (GameCanvas.mapPixelWidth > screenWidth && cameraX >> 16 > GameCanvas.mapPixelWidth - screenWidth) {
            cameraX = GameCanvas.mapPixelWidth - screenWidth << 16;
        }
        if (cameraY >> 16 < GameCanvas.tileHeight) {
            cameraY = GameCanvas.tileHeight << 16;
            return;
        }
        if (GameCanvas.mapPixelHeight > screenHeight && cameraY >> 16 > GameCanvas.mapPixelHeight - screenHeight) {
            cameraY = GameCanvas.mapPixelHeight - screenHeight << 16;
        }
    }

    /**
     * The switch happens at the start of the next update, in applyNextScene.
     */
    public static final void setNextScene(int scene) {
        nextScene = scene;
    }

    /**
     * Asks for scene 0 and a menu; at the start of the next update the scene is applied first,
     * then the menu.
     */
    public static final void openMenu(int scene) {
        nextScene = 0;
        pendingMenu = scene;
    }

    /**
     * Makes the queued menu active, resets it, and clears input and Menu.holdFrames. Menu 0's
     * selection is copied into sceneState[8], and opening menu 4 or 5 disables effects and marks
     * the tune as wanted for later.
     */
    private static final void applyPendingMenu() {
        if (pendingMenu != -1 && currentScene == 0) {
            activeMenu = pendingMenu;
            menus[activeMenu].reset();
            pendingMenu = -1;
            if (activeMenu == 0) {
                sceneState[8] = menus[activeMenu].selected;
            }
            if (activeMenu != 1 && activeMenu != 0 && (activeMenu == 4 || activeMenu == 5)) {
                Effects.setEnabled(false);
                sceneState[0] = 1;
            }
            inputFlags = 0;
            Menu.holdFrames = 0;
            return;
        }
    }

    /**
     * Switches to nextScene and runs that scene's entry code. Menu 4 is rebuilt first through
     * syncMenuValues so its items match the scene just left. Afterwards the frame accumulator and
     * the midlet timing are reset, so the first frame of the new scene does not receive time spent
     * loading.
     */
    private static final void applyNextScene() {
        if (nextScene == -1) {
            return;
        }
        inputFlags = 0;
        previousScene = currentScene;
        currentScene = nextScene;
        nextScene = -1;
        DCTuxedo.syncMenuValues();
        switch (currentScene) {
            case 0: {
                sceneTimer = 0;
                inputFlags = 0;
                // pendingReset rebuilds every menu, the game menus included, before the menus
                // show.
                if (pendingReset) {
                    DCTuxedo.initMenus(true);
                    pendingReset = false;
                }
                if (previousScene == 16) {
                    Effects.play(65539, -1, false);
                }
                // Returning to menu 2, 4 or 21 reloads the backdrop sprites, because enterScene
                // freed them.
                if (activeMenu != 2 && activeMenu != 4 && activeMenu != 21) break;
                DCTuxedo.loadLevelSpritesSetup();
                break;
            }
            // Scene 23 also disables effects, then shares scene 1's reset of the step counter,
            // timer, input and soft keys.
            case 23: {
                Effects.setEnabled(false);
            }
            // fall through
            case 1: {
                sceneState[1] = 0;
                sceneTimer = 0;
                inputFlags = 0;
                GameMidlet.instance.initTiming();
                Resources.clearSoftKeys();
                break;
            }
            case 2: {
                Effects.play(65539, -1, false);
                sceneTimer = 0;
                inputFlags = 0;
                break;
            }
            // Scene 5 resets the step counter, then shares the loader's quiet setup without soft
            // keys.
            case 5: {
                sceneState[1] = 0;
            }
            // fall through
            case 1000: {
                inputFlags = 0;
                Resources.clearSoftKeys();
                Effects.setEnabled(false);
                break;
            }
            // Text screens restart their timers and reset their own text menu.
            case 6:
            case 7:
            case 8:
            case 9: {
                sceneTimer = 0;
                inputFlags = 0;
                sceneProgress = 0;
                if (currentScene == 8) {
                    menus[18].reset();
                    break;
                }
                if (currentScene == 6) {
                    menus[16].reset();
                    break;
                }
                if (currentScene == 7) {
                    menus[17].reset();
                    break;
                }
                if (currentScene == 9) {
                    menus[19].reset();
                }
                break;
            }
            // Entering the map drops the result menus and saves progress. When GameCanvas reports
            // progressAdvanced, the map is left again at once: progressLevel 4 leads to the end
            // screens, and any other advance to the intro pan of scene 22.
            case 13: {
                GameCanvas.resultMenu = null;
                GameCanvas.statsMenu = null;
                DCTuxedo.saveGame();
                if (GameCanvas.progressAdvanced) {
                    GameCanvas.progressAdvanced = false;
                    if (progressLevel == 4) {
                        DCTuxedo.showRewardScreenIfNeeded();
                        break;
                    }
                    DCTuxedo.enterScene(22);
                    break;
                }
                Effects.play(65541, -1, false);
                DCTuxedo.setMapSoftKeys();
                break;
            }
            case 14: {
                Effects.setEnabled(false);
                Resources.clearSoftKeys();
                SmsFormScreen.setTitle(Resources.getLocalizedText(26));
                break;
            }
            case 15: {
                Effects.setEnabled(true);
                Resources.clearSoftKeys();
                scoreBoard.reset(0);
                break;
            }
            case 16: {
                DCTuxedo.initOptionsMenu();
                break;
            }
            case 18: {
                Effects.setEnabled(true);
                Resources.clearSoftKeys();
                break;
            }
            case 20: {
                if (shopState == 3) {
                    rewardMenu.reset();
                    break;
                }
                if (shopState == 1) {
                    shopMenu.reset();
                }
                break;
            }
            case 21: {
                sceneProgress = 0;
                inputFlags = 0;
                menus[21].reset();
                break;
            }
            case 22: {
                Resources.clearSoftKeys();
                Resources.setSoftKey(14, 0);
                sceneTimer = 0;
                inputFlags = 0;
                sceneProgress = 0;
                break;
            }
            case 24: {
                sceneState[1] = 0;
                break;
            }
            // The backdrop theme is applied only when arriving from the menu scene, the transition
            // scene or a reload of the same scene. Then the soft keys or the menu of the current
            // Game phase are restored.
            case 1001: {
                if (previousScene == 0 || previousScene == 17 || previousScene == 1001) {
                    GameCanvas.applyBackdropTheme(3);
                }
                if (Game.phase == 2) {
                    Game.retryMenu.reset();
                } else if (Game.phase != 4 && Game.phase != 5) {
                    if (Game.phase == 6) {
                        GameCanvas.statsMenu.reset();
                    } else {
                        Resources.clearSoftKeys();
                        Resources.setSoftKey(9, 0);
                    }
                } else {
                    GameCanvas.resultMenu.reset();
                }
                Effects.play(65542, -1, false);
                break;
            }
            // Same as 1001, with the theme taken from field 5 of the current level and
            // LevelController phases 2 to 4.
            case 1002: {
                if (previousScene == 0 || previousScene == 17 || previousScene == 1002) {
                    GameCanvas.applyBackdropTheme(GameCanvas.entityData[currentLevel][5]);
                }
                if (LevelController.phase != 2 && LevelController.phase != 3) {
                    if (LevelController.phase == 4) {
                        GameCanvas.statsMenu.reset();
                    } else {
                        Resources.clearSoftKeys();
                        Resources.setSoftKey(9, 0);
                    }
                } else {
                    GameCanvas.resultMenu.reset();
                }
                Effects.play(65539, -1, false);
                break;
            }
            // The board gets theme 1 and the soft keys of its phase, and its dialog is reset when
            // boardPhase is 13.
            case 1004: {
                if (previousScene == 0 || previousScene == 17 || previousScene == 1004) {
                    GameCanvas.applyBackdropTheme(1);
                }
                GameCanvas.setPhaseSoftKeys();
                if (GameCanvas.boardPhase == 13) {
                    GameCanvas.dialog.reset();
                }
                Effects.play(65543, -1, false);
                break;
            }
            default: {
                break;
            }
        }
        frameAccumulator = 0;
        GameMidlet.instance.initTiming();
    }

    /**
     * -1 stops the current effect; any other id goes to Resources.playSoundEffect.
     */
    public static final void playSound(int id) {
        if (id == -1) {
            Resources.stopSoundEffect();
            return;
        }
        Resources.playSoundEffect(id, 1);
    }

    /**
     * Writes progress to record g unless the sequence is unlocked or fromSave is set; the cache is
     * cleared either way. Layout: progressLevel byte, score byte, upgradeCount and upgradeFlags
     * ints, one byte per levelStates entry, one int per levelScores entry, 33 booleans, then
     * currentLevel as a byte. With 40 levels that is 1+1+4+4+40+160+33+1 = 244 bytes, and loadGame
     * must read in exactly this order.
     */
    private static void saveGame() {
        if (!unlocked && !fromSave) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            try {
                out.writeByte(progressLevel);
                out.writeByte(score);
                out.writeInt(upgradeCount);
                out.writeInt(upgradeFlags);
                for (int index = 0; index < levelStates.length; ++index) {
                    out.writeByte(levelStates[index]);
                }
                for (int index = 0; index < levelScores.length; ++index) {
                    out.writeInt(levelScores[index]);
                }
                for (int index = 0; index < shownHints.length; ++index) {
                    out.writeBoolean(shownHints[index]);
                }
                out.writeByte(currentLevel);
                Resources.setRecord("g", byteOut.toByteArray());
            }
            catch (Exception ex) {
                Resources.setRecord("g", null);
            }
        }
        Resources.clearCache(Resources.cacheClearMask);
    }

    /**
     * Clears every level state, score and shown hint, sets progressLevel to 1 and score and
     * upgrades to 0, puts the player on level 39, and passes null for record g.
     */
    private static void resetGame() {
        for (int index = 0; index < levelStates.length; ++index) {
            levelStates[index] = 0;
            levelScores[index] = 0;
        }
        for (int index = 0; index < shownHints.length; ++index) {
            shownHints[index] = false;
        }
        progressLevel = 1;
        score = 0;
        upgradeCount = 0;
        upgradeFlags = 0;
        currentLevel = 39;
        Resources.setRecord("g", null);
    }

    /**
     * Allocates the progress arrays sized by GameCanvas.entityCount and fills them from record g
     * in the order saveGame writes. A missing record or any read error falls through to resetGame,
     * and the labelled break skips the reset on success.
     */
    private static void loadGame() {
        levelStates = new byte[GameCanvas.entityCount];
        levelScores = new int[GameCanvas.entityCount];
        shownHints = new boolean[33];
        loaded: {
            byte[] recordBytes;
            if ((recordBytes = Resources.readRecord("g")) != null) {
                try {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream in = new DataInputStream(byteIn);
                    progressLevel = in.readByte();
                    score = in.readByte();
                    upgradeCount = in.readInt();
                    upgradeFlags = in.readInt();
                    for (int index = 0; index < levelStates.length; ++index) {
                        levelStates[index] = in.readByte();
                    }
                    for (int index = 0; index < levelScores.length; ++index) {
                        levelScores[index] = in.readInt();
                    }
                    for (int index = 0; index < shownHints.length; ++index) {
                        shownHints[index] = in.readBoolean();
                    }
                    currentLevel = in.readByte();
                    break loaded;
                }
                catch (Exception ex) {
                }
            }
            DCTuxedo.resetGame();
        }
        Resources.clearCache(Resources.cacheClearMask);
    }

    /**
     * Ticks the active menu and acts on what it returns. action[0] 1 means an item was chosen:
     * action[1] is a menu number from 1 to 25 or a command from 102 up. action[0] 0 means a soft
     * key command, with its id in action[1]. Scene changes are only queued here, so they happen
     * next frame.
     */
    private static final void handleMenuAction() {
        int[] action;
        if ((action = menus[activeMenu].tick(GameMidlet.instance.currentFrameTime())) != null) {
            if (action[0] == 1) {
                int target;
                // Numbers 1 to 25 open that menu with its first item selected.
                if ((target = action[1]) > 0 && target < 26) {
                    DCTuxedo.openMenu(target);
                    if (menus[target] != null) {
                        menus[target].select(0);
                    }
                }
                if (target == 103) {
                    DCTuxedo.setNextScene(15);
                }
                if (target == 104) {
                    DCTuxedo.setNextScene(16);
                }
                if (target == 105) {
                    DCTuxedo.setNextScene(14);
                }
                // 111 opens the helper dialog in scene 18, returning to menu 2 when it ends.
                if (target == 111) {
                    sceneState[6] = 0;
                    sceneState[7] = 2;
                    dialog.handleKeyEvent(4);
                    DCTuxedo.setNextScene(18);
                }
                if (target == 109) {
                    DCTuxedo.setNextScene(1);
                }
                // 106 is the volume item: music and effects both take menu value 3, a sample
                // plays, and sceneState[3] marks the options for saving on the way out.
                if (target == 106) {
                    Menu menu = menus[activeMenu];
                    Resources.setMusicVolume(menu.getValue(3));
                    Resources.setSoundEffectVolume(menu.getValue(3));
                    Resources.playSoundEffect(65540, 1);
                    sceneState[3] = 1;
                    DCTuxedo.updateOptionValues();
                }
                // 102 starts play: the helper dialog if it asks for it (returning to the map), the
                // intro pan if level 1 is still at state 0, the shop if an upgrade is affordable,
                // otherwise the map.
                if (target == 102) {
                    if (dialog.handleKeyEvent(3)) {
                        sceneState[6] = 13;
                        DCTuxedo.setNextScene(18);
                    } else if (levelStates[1] == 0) {
                        DCTuxedo.enterScene(22);
                    } else if (DCTuxedo.canUpgrade() && DCTuxedo.getUpgradeCost() <= score) {
                        DCTuxedo.enterScene(20);
                    } else {
                        DCTuxedo.enterScene(13);
                    }
                }
                if (target == 112) {
                    DCTuxedo.enterScene(1004);
                }
                // 113 reloads play scene 1001; with changed options it also queues the scene left
                // and the save through scene 17 first.
                if (target == 113) {
                    if (sceneState[3] == 1) {
                        sceneState[4] = 1001;
                        DCTuxedo.queueScene(previousScene, -1);
                    }
                    DCTuxedo.enterScene(1001);
                }
                // 108 resumes the scene that led to the menu, going through scene 17 when options
                // changed so saveOptions runs.
                if (target == 108) {
                    if (sceneState[3] == 1) {
                        DCTuxedo.queueScene(previousScene, -1);
                    } else {
                        DCTuxedo.setNextScene(previousScene);
                    }
                }
            }
            if (action[0] == 0) {
                int target;
                // Back (5) opens the parent from backMenus. Leaving menu 4 or 5 with changed
                // options goes through scene 17 to save them, and leaving menu 5 restarts the menu
                // tune.
                if ((target = action[1]) == 5) {
                    if (activeMenu != 4 && activeMenu != 5 || sceneState[3] != 1) {
                        DCTuxedo.openMenu(backMenus[activeMenu]);
                    } else {
                        DCTuxedo.queueScene(0, backMenus[activeMenu]);
                    }
                    if (activeMenu == 5) {
                        Effects.play(65539, -1, false);
                        sceneState[0] = 2;
                    }
                }
                // Command 13, which menu 4 carries, leaves it. From the board (1004) menu 25 asks
                // first, and from play (1001, 1002) menu 24 does, with the scene kept in
                // savedScene. From anywhere else it goes straight to the main menu.
                if (target == 13) {
                    messageState = 0;
                    messageAnim = 0;
                    hintShown = false;
                    if (previousScene == 1004) {
                        savedScene = previousScene;
                        DCTuxedo.openMenu(25);
                    } else if (previousScene != 1001 && previousScene != 1002) {
                        Effects.play(65539, -1, false);
                        DCTuxedo.queueScene(0, 2);
                    } else {
                        savedScene = previousScene;
                        DCTuxedo.openMenu(24);
                    }
                }
                switch (activeMenu) {
                    // Menu 1 asks about sound: command 2 sets music and effects to 3 if effects
                    // were at 0, and any other command mutes both. Then scene 1 loads.
                    case 1: {
                        if (target == 2) {
                            if (Resources.getSoundEffectVolume() == 0) {
                                Resources.setSoundEffectVolume(3);
                                Resources.setMusicVolume(3);
                            }
                        } else {
                            Resources.setSoundEffectVolume(0);
                            Resources.setMusicVolume(0);
                        }
                        DCTuxedo.queueScene(1, 0);
                        return;
                    }
                    case 2: {
                        if (target == 6) {
                            DCTuxedo.openMenu(3);
                            return;
                        }
                        break;
                    }
                    // Menu 3: command 2 sets the midlet's quitting flag, and anything else returns
                    // to menu 2.
                    case 3: {
                        if (target == 2) {
                            GameMidlet.instance.quitting = true;
                            return;
                        }
                        DCTuxedo.openMenu(2);
                        return;
                    }
                    case 7: {
                        if (target == 1) {
                            DCTuxedo.openMenu(5);
                        }
                        break;
                    }
                    case 9: {
                        if (target == 5) {
                            DCTuxedo.openMenu(backMenus[activeMenu]);
                            return;
                        }
                        break;
                    }
                    // Menu 20 confirms a reset: command 7 goes back, and command 2 clears progress
                    // and opens the main menu.
                    case 20: {
                        if (target == 7) {
                            DCTuxedo.openMenu(backMenus[activeMenu]);
                            return;
                        }
                        if (target == 2) {
                            DCTuxedo.resetGame();
                            DCTuxedo.openMenu(2);
                            return;
                        }
                        break;
                    }
                    // Menus 24 and 25: command 7 goes back to menu 4, restoring previousScene from
                    // savedScene before menu 4 is rebuilt; command 2 leaves play for the main
                    // menu.
                    case 24:
                    case 25: {
                        if (target == 7) {
                            DCTuxedo.openMenu(backMenus[activeMenu]);
                            previousScene = savedScene;
                            DCTuxedo.syncMenuValues();
                            return;
                        }
                        if (target == 2) {
                            Effects.play(65539, -1, false);
                            DCTuxedo.queueScene(0, 2);
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * First-run loader of scene 1, one stage per update, with sceneState[1] as the bar value.
     * Stage 0 only moves to 25; then come UI images, cloud frames and icons; then saved progress
     * and the base menus; then the game menus, the sprite id table and level data; then the logo
     * scene. Each stage returns so paint can show progress between stages.
     */
    private static final void updateSceneState(int delta) {
        if (delta > 0) {
            sceneTimer += delta;
        }
        if (sceneState[1] == 0) {
            sceneState[1] = 25;
            return;
        }
        if (sceneState[1] == 25) {
            statusText = Resources.getLocalizedText(4);
            DCTuxedo.loadUiImages();
            sceneState[0] = 1;
            // Cloud frames load only while clouds is still null, which also guards the allocation
            // of the five cloud slots below.
            if (clouds == null) {
                cloudFrames = new short[4][];
                cloudFrames[0] = Sprite.loadFrames(65641);
                cloudFrames[1] = Sprite.loadFrames(65568);
                cloudFrames[2] = Sprite.loadFrames(131172);
                cloudFrames[3] = Sprite.loadFrames(131143);
            }
            if (menuIcons == null) {
                menuIcons = new Sprite[20];
                menuIcons[0] = DCTuxedo.createIcon(65566);
                menuIcons[1] = DCTuxedo.createIcon(131153);
                menuIcons[2] = DCTuxedo.createIcon(65556);
                menuIcons[3] = DCTuxedo.createIcon(131168);
                menuIcons[4] = DCTuxedo.createIcon(131166);
                menuIcons[5] = DCTuxedo.createIcon(65623);
                menuIcons[6] = DCTuxedo.createIcon(65645);
                menuIcons[7] = DCTuxedo.createIcon(131161);
                menuIcons[8] = DCTuxedo.createIcon(65661);
                menuIcons[9] = DCTuxedo.createIcon(65588);
                menuIcons[10] = DCTuxedo.createIcon(131091);
                menuIcons[11] = DCTuxedo.createIcon(65666);
                menuIcons[12] = DCTuxedo.createIcon(65682);
                menuIcons[13] = DCTuxedo.createIcon(131101);
                menuIcons[14] = DCTuxedo.createIcon(131160);
                menuIcons[15] = DCTuxedo.createIcon(65621);
                menuIcons[16] = DCTuxedo.createIcon(131155);
                menuIcons[17] = DCTuxedo.createIcon(131103);
                menuIcons[18] = DCTuxedo.createIcon(131196);
                menuIcons[19] = DCTuxedo.createIcon(131198);
            }
            if (clouds == null) {
                clouds = new Sprite[5];
            }
            sceneState[1] = 50;
            return;
        }
        if (sceneState[1] == 50) {
            DCTuxedo.loadGame();
            DCTuxedo.initMenus(false);
            inputFlags = 0;
            sceneState[1] = 75;
            return;
        }
        if (sceneState[1] == 75) {
            DCTuxedo.initGameMenus();
            // The slot tables must exist before loadLevelSpritesSetup below fills the backdrop
            // slots. The id table starts at slot 1, so slot 0 stays 0 and is never loaded.
            spriteData = new short[134][];
            spriteLoadState = new byte[134];
            spriteIds = new int[134];
            DataInputStream stream = Resources.openResourceStream(196715);
            try {
                for (int index = 1; index < 134; ++index) {
                    spriteIds[index] = stream.readInt();
                }
                stream.close();
            }
            catch (IOException ex) {
            }
            Resources.clearCache(Resources.cacheClearMask);
            GameCanvas.initLevel();
            GameCanvas.setSprite(new Sprite(new short[][]{Sprite.loadFrames(65627)}, false));
            DCTuxedo.loadLevelSpritesSetup();
            sceneState[1] = 80;
            return;
        }
        if (sceneState[1] == 80) {
            sceneState[1] = 100;
            DCTuxedo.setNextScene(2);
        }
    }

    /**
     * Loads the backdrop sprites for progressLevel and applies the matching theme. variant is
     * progressLevel - 1 clamped to 0..2: level 1 uses slots 112 and 113, level 2 slots 114 and
     * 115, level 3 and above slot 116. The slots are marked 2, so the next enterScene frees them.
     */
    private static void loadLevelSpritesSetup() {
        int variant;
        if ((variant = progressLevel - 1) < 0) {
            variant = 0;
        }
        if (variant > 2) {
            variant = 2;
        }
        switch (variant) {
            case 0: {
                spriteData[113] = Sprite.loadFrames(131244);
                spriteData[112] = Sprite.loadFrames(131246);
                spriteLoadState[113] = 2;
                spriteLoadState[112] = 2;
                break;
            }
            case 1: {
                spriteData[115] = Sprite.loadFrames(131284);
                spriteData[114] = Sprite.loadFrames(131282);
                spriteLoadState[115] = 2;
                spriteLoadState[114] = 2;
                break;
            }
            default: {
                spriteData[116] = Sprite.loadFrames(131307);
                spriteLoadState[116] = 2;
                break;
            }
        }
        GameCanvas.applyBackdropTheme(variant);
    }

    /**
     * Reaches a target through scene 17: a non-zero scene becomes the next scene, while scene 0
     * opens the given menu. Scene 17 also saves the options, so paths that changed them use this.
     */
    private static final void queueScene(int scene, int menu) {
        sceneState[4] = scene;
        sceneState[5] = menu;
        sceneState[1] = 0;
        DCTuxedo.setNextScene(17);
    }

    /**
     * Waits one update (step 0 to 50), then goes to the queued target and saves the options, which
     * also clears the options-changed flag.
     */
    private static final void updateSceneTransition() {
        if (sceneState[1] == 0) {
            sceneState[1] = 50;
            return;
        }
        if (sceneState[4] == 0) {
            DCTuxedo.openMenu(sceneState[5]);
        } else {
            DCTuxedo.setNextScene(sceneState[4]);
        }
        DCTuxedo.saveOptions();
    }

    /**
     * Copies the effect volume and a 0 or 1 vibration flag into values 3 and 4 of menus 5 and 4;
     * nothing happens until menu 5 exists.
     */
    private static final void updateOptionValues() {
        if (menus != null && menus[5] != null) {
            int volume = Resources.getSoundEffectVolume();
            Menu optionsMenu = menus[5];
            optionsMenu.setValue(3, volume);
            optionsMenu.setValue(4, Resources.getVibration() == 0 ? 0 : 1);
            Menu pauseMenu = menus[4];
            pauseMenu.setValue(3, volume);
            pauseMenu.setValue(4, Resources.getVibration() == 0 ? 0 : 1);
            return;
        }
    }

    /**
     * Writes the effect volume as one int to record s. The store is made writable just for this
     * and left read-only afterwards while fromSave is set.
     */
    private static final void saveOptions() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            out.writeInt(Resources.getSoundEffectVolume());
        }
        catch (Exception ex) {
        }
        Resources.setRecordStoreWritable(true);
        Resources.setRecord("s", byteOut.toByteArray());
        sceneState[3] = 0;
        Resources.setRecordStoreWritable(!fromSave);
    }

    /**
     * Starts at volume 3 for music and effects, then takes the saved int from record s if present;
     * an unreadable record keeps 3.
     */
    private static final void loadOptions() {
        byte[] recordBytes = Resources.readRecord("s");
        Resources.setSoundEffectVolume(3);
        Resources.setMusicVolume(3);
        if (recordBytes != null) {
            try {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream in = new DataInputStream(byteIn);
                int volume = in.readInt();
                Resources.setSoundEffectVolume(volume);
                Resources.setMusicVolume(volume);
            }
            catch (Exception ex) {
            }
            sceneState[2] = 1;
        }
        if (Resources.getPackagerProperty(7) != null) {
            sceneState[2] = 1;
        }
    }

    /**
     * Fills the screen and draws the splash text centred. The text is wrapped once to seven
     * eighths of the width and cached. The block is centred vertically by half its line count
     * times the font height; for example, 5 lines of 14 pixels on a 208-pixel screen start at 104
     * - 35 = 69.
     */
    private static void drawSplashText(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
        g.setColor(0);
        g.setFont(splashFont);
        if (splashLines == null) {
            splashLines = DCTuxedo.wrapText(Resources.replaceParameters(Resources.getLocalizedText(142), new String[]{Resources.getLocalizedText(4)}), Resources.getScreenWidth() - Resources.getScreenWidth() / 8, splashFont);
        }
        int lineY = Resources.getScreenHeight() / 2 - splashLines.length * splashFont.getHeight() / 2;
        for (int lineIndex = 0; lineIndex < splashLines.length; ++lineIndex) {
            int lineX = Resources.getScreenWidth() / 2 - splashFont.stringWidth(splashLines[lineIndex]) / 2;
            g.drawString(splashLines[lineIndex], lineX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += splashFont.getHeight();
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, using the font's character widths. Each line
     * takes characters until its width reaches maxWidth, then breaks after the last space seen,
     * dropping that space, or, with no space, before the character that crossed the width. For
     * example, with 6-pixel characters and maxWidth 24, the text ab cd gives ab and cd. Empty text
     * yields one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int start = 0;
        int paragraphEnd = 0;
        int length = text.length();
        Vector<String> lines = new Vector<String>();
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (paragraphEnd < length) {
            // Paragraphs are separated by a literal backslash-n sequence.
            if ((paragraphEnd = text.indexOf("\\n", start)) == -1) {
                paragraphEnd = length;
            }
            boolean lastLine = false;
            while (!lastLine) {
                int position = start;
                int lineWidth = 0;
                int lastSpace = -1;
                while (lineWidth < maxWidth && position < paragraphEnd) {
                    char character = text.charAt(position);
                    lineWidth += font.charWidth(character);
                    ++position;
                    if (character == ' ') {
                        lastSpace = position;
                    }
                }
                // Only a stretch that reaches the paragraph end within the width is the
                // paragraph's last line; after it the two-character break marker is skipped.
                if (position == paragraphEnd && lineWidth <= maxWidth) {
                    lastLine = true;
                } else if (lastSpace != -1) {
                    // lastSpace is one past the space, so this ends the line just before it, and
                    // the increment below steps over it.
                    position = lastSpace - 1;
                } else {
                    --position;
                }
                lines.addElement(text.substring(start, position));
                if (lastLine && position < length) {
                    position += 2;
                } else if (lastSpace != -1) {
                    ++position;
                }
                start = position;
            }
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = lines.elementAt(index);
        }
        return result;
    }

    /**
     * Draws the current scene. The splash text is drawn first when showSplash is set. Scenes that
     * use needsRepaint draw only after update has advanced them, and then clear the flag; an
     * exception is printed and the frame is skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            if (this.showSplash) {
                DCTuxedo.drawSplashText(graphics);
            }
            switch (currentScene) {
                case 0: {
                    if (this.needsRepaint) {
                        // Menus from 2 on are drawn over the sky backdrop; menus 0 and 1 are drawn
                        // alone.
                        if (activeMenu >= 2) {
                            DCTuxedo.drawSkyBackground(graphics);
                        }
                        menus[activeMenu].draw(graphics, 0, 0);
                        break;
                    }
                    return;
                }
                case 1: {
                    DCTuxedo.drawLoadingBar(graphics);
                    break;
                }
                case 2: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // After 3 s the second logo shows: images[1], else images[3], else the title
                    // text wrapped and centred.
                    if (sceneTimer > 3000) {
                        if (images[1] != null) {
                            graphics.drawImage(images[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (images[3] != null) {
                            graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        String[] lines = Menu.wrapLines(statusText, textRenderers[0], screenWidth);
                        int lineY = (screenHeight >> 1) - (lines.length * textRenderers[0].getLineHeight() >> 1);
                        for (int index = 0; index < lines.length; ++index) {
                            textRenderers[0].drawString(graphics, lines[index], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += textRenderers[0].getLineHeight();
                        }
                        return;
                    }
                    if (images != null && images[0] != null) {
                        graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                    return;
                }
                case 5:
                case 23:
                case 1000: {
                    // Bar value: loaded slots plus setup steps, out of loadTotal + 12; scene 23
                    // uses its step counter out of 100. For example, 28 slots with 10 loaded and
                    // no steps give 10/40, and on a 176-pixel screen (176 - 51) * 10 / 40 = 31
                    // pixels.
                    int progress = loadedCount + loadTicks;
                    int total = loadTotal + 12;
                    if (currentScene == 23) {
                        progress = sceneState[1];
                        total = 100;
                    }
                    graphics.setColor(5226992);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // A load for scene 3 shows images[3]; otherwise the randomly picked intro
                    // sprite shows, if any.
                    if (loadingScene == 3) {
                        graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (introSprite != null) {
                        introSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
                    }
                    int barY = screenHeight - (screenHeight >> 3) - 4;
                    graphics.setColor(16777215);
                    graphics.drawRect(25, barY, screenWidth - 50, 4);
                    graphics.setColor(16552004);
                    graphics.fillRect(26, barY + 1, (screenWidth - 50 - 1) * progress / total, 3);
                    // Lets the loader start its steps (see loadingPaintable).
                    loadingPaintable = true;
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (this.needsRepaint) {
                        graphics.setColor(5226992);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (currentScene == 7) {
                            GameCanvas.drawScreen(graphics, menus[17], sceneProgress);
                        } else if (currentScene == 6) {
                            GameCanvas.drawScreen(graphics, menus[16], sceneProgress);
                        } else if (currentScene == 9) {
                            GameCanvas.drawScreen(graphics, menus[19], sceneProgress);
                        }
                        this.needsRepaint = false;
                        break;
                    }
                    return;
                }
                case 13:
                case 22: {
                    if (this.needsRepaint) {
                        // During the wipe the map and counter are drawn under it. amount is
                        // transitionProgress squared >> 10, rising from 0 to 255 over 512 ms,
                        // slowly at first: at 256 ms it is 64. The message box is drawn only on
                        // scene 13 after the wipe.
                        if (transitionProgress < 512) {
                            DCTuxedo.drawWorldMap(graphics);
                            DCTuxedo.drawHudCounter(graphics);
                            DCTuxedo.drawWipe(graphics, transitionProgress * transitionProgress << 8 >> 18, 0);
                        } else {
                            DCTuxedo.drawWorldMap(graphics);
                            if (currentScene == 13) {
                                DCTuxedo.paintMessageBox(graphics);
                            }
                            DCTuxedo.drawHudCounter(graphics);
                        }
                        this.needsRepaint = false;
                        break;
                    }
                    return;
                }
                case 14: {
                    DCTuxedo.drawGradientBackground(graphics);
                    SmsFormScreen.draw(graphics);
                    break;
                }
                case 15: {
                    DCTuxedo.drawGradientBackground(graphics);
                    scoreBoard.draw(graphics);
                    break;
                }
                case 16: {
                    DCTuxedo.drawGradientBackground(graphics);
                    OptionsMenu.draw(graphics);
                    break;
                }
                case 17: {
                    break;
                }
                case 18: {
                    DCTuxedo.drawGradientBackground(graphics);
                    dialog.draw(graphics);
                    break;
                }
                case 20: {
                    DCTuxedo.drawShop(graphics);
                    break;
                }
                case 21: {
                    DCTuxedo.drawSkyBackground(graphics);
                    GameCanvas.drawScreen(graphics, menus[21], sceneProgress);
                    return;
                }
                case 24: {
                    DCTuxedo.drawLoadingBar(graphics);
                    break;
                }
                case 1001: {
                    if (this.needsRepaint) {
                        Game.draw(graphics);
                        this.needsRepaint = false;
                        break;
                    }
                    return;
                }
                case 1002: {
                    if (this.needsRepaint) {
                        LevelController.paint(graphics);
                        this.needsRepaint = false;
                        break;
                    }
                    return;
                }
                case 1004: {
                    if (this.needsRepaint) {
                        GameCanvas.drawBoard(graphics);
                        this.needsRepaint = false;
                        break;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the map at the camera's whole-pixel position: tiles, then roads, then type-0 entries,
     * then the other entries and items in drawOrder with the player placed among them. Before
     * loadLevelSprites has built the sprites, it only fills the screen.
     */
    private static void drawWorldMap(Graphics g) {
        if (levelSprites == null) {
            g.setColor(5232383);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        GameCanvas.drawTiles(g, 0, screenWidth, screenHeight, camX, camY);
        // Road sprite 9 gives the vertical step and the half width of the end boxes, and sprite 7
        // the horizontal step and half height.
        int halfRoadWidth = levelSprites[9].getWidth();
        int roadBoxWidth = halfRoadWidth << 1;
        int verticalStep = levelSprites[9].getHeight();
        int horizontalStep = levelSprites[7].getWidth();
        int halfRoadHeight = levelSprites[7].getHeight();
        int roadBoxHeight = halfRoadHeight << 1;
        // Roads between connected levels.
        for (int level = 1; level < GameCanvas.entityCount; ++level) {
            // Only entries whose field 5 is below progressLevel are shown, for roads and markers
            // alike.
            if (GameCanvas.entityData[level] != null && GameCanvas.entityData[level][5] < progressLevel) {
                int x = GameCanvas.entityData[level][0] - camX;
                int y = GameCanvas.entityData[level][1] - camY;
                // Only links 7 and 8 get roads: link 7 as a horizontal road to that entry's x,
                // link 8 as a vertical road to its y. A road is drawn when a box around either of
                // its ends overlaps the screen.
                for (int link = 7; link <= 8; ++link) {
                    if (GameCanvas.entityData[level][link] > 0 && GameCanvas.entityData[GameCanvas.entityData[level][link]] != null) {
                        boolean visible = false | GameCanvas.rectsOverlap(0, 0, screenWidth, screenHeight, x - halfRoadWidth, y - halfRoadHeight, roadBoxWidth, roadBoxHeight);
                        int spanX;
                        int spanY;
                        boolean anyVisible;
                        if (link == 8) {
                            spanX = 1;
                            // y already has camY removed, so adding it back makes spanY the map
                            // distance to the linked entry; spanX works the same way.
                            spanY = GameCanvas.entityData[GameCanvas.entityData[level][link]][1] - y - camY;
                            anyVisible = visible | GameCanvas.rectsOverlap(0, 0, screenWidth, screenHeight, x - halfRoadWidth, y + spanY - halfRoadHeight, roadBoxWidth, roadBoxHeight);
                        } else {
                            spanX = GameCanvas.entityData[GameCanvas.entityData[level][link]][0] - x - camX;
                            spanY = 1;
                            anyVisible = visible | GameCanvas.rectsOverlap(0, 0, screenWidth, screenHeight, x + spanX - halfRoadWidth, y - halfRoadHeight, roadBoxWidth, roadBoxHeight);
                        }
                        if (anyVisible) {
                            // Roads between two entries with a non-zero state use sprites 7 and 9,
                            // other roads sprites 8 and 10, tiled under a clip the size of the
                            // road.
                            if (levelStates[level] != 0 && levelStates[GameCanvas.entityData[level][link]] != 0) {
                                if (link != 6 && link != 8) {
                                    g.setClip(x, 0, spanX, screenHeight);
                                    for (int px = x; px < x + spanX; px += horizontalStep) {
                                        levelSprites[7].draw(g, px, y);
                                    }
                                } else {
                                    g.setClip(0, y, screenWidth, spanY);
                                    for (int py = y; py < y + spanY; py += verticalStep) {
                                        levelSprites[9].draw(g, x, py);
                                    }
                                }
                            } else if (link != 6 && link != 8) {
                                g.setClip(x, 0, spanX, screenHeight);
                                for (int px = x; px < x + spanX; px += horizontalStep) {
                                    levelSprites[8].draw(g, px, y);
                                }
                            } else {
                                g.setClip(0, y, screenWidth, spanY);
                                for (int py = y; py < y + spanY; py += verticalStep) {
                                    levelSprites[10].draw(g, x, py);
                                }
                            }
                        }
                    }
                }
            }
        }
        // drawOrder holds entity numbers below 256 and item entries from 256 up; 20 slots beyond
        // entityCount are walked so the items are reached too.
        int drawCount = GameCanvas.entityCount;
        drawCount += 20;
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int order = 1; order < drawCount; ++order) {
            int level;
            // Type-0 entries with a non-zero state are drawn first, under everything else.
            if ((level = GameCanvas.drawOrder[order]) < 256 && GameCanvas.entityData[level] != null && GameCanvas.entityData[level][5] < progressLevel && levelStates[level] != 0) {
                int x = GameCanvas.entityData[level][0] - camX;
                int y = GameCanvas.entityData[level][1] - camY;
                if (GameCanvas.entityData[level][4] == 0 && GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[0])) {
                    levelSprites[0].draw(g, x, y);
                }
            }
        }
        // Player screen position from the 16.16 map coordinates, with fixed offsets of 6 and 2
        // pixels.
        int playerX = (playerMapX - cameraX >> 16) + 6;
        int playerY = (playerMapY - cameraY >> 16) + 1 + 1;
        boolean playerDrawn = false;
        int lastY = 0;
        // Level markers and decorations in depth order; the player is inserted by y position.
        for (int order = 1; order < drawCount; ++order) {
            int entry;
            // Items are triples in itemTable: kind (0 for none, else overlay sprite kind - 1), x
            // and y.
            if ((entry = GameCanvas.drawOrder[order]) >= 256) {
                int base = (entry - 256) * 3;
                if (GameCanvas.itemTable[base + 0] != 0) {
                    int x = GameCanvas.itemTable[base + 1] - camX;
                    int y = GameCanvas.itemTable[base + 2] - camY;
                    // The player is drawn just before the first element whose y is below theirs,
                    // coming after one at or above their y.
                    if (!playerDrawn && playerSprite != null && lastY <= playerY && y > playerY) {
                        playerSprite.draw(g, playerX, playerY);
                        playerDrawn = true;
                    }
                    lastY = y;
                    if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, overlaySprites[GameCanvas.itemTable[base + 0] - 1])) {
                        overlaySprites[GameCanvas.itemTable[base + 0] - 1].draw(g, x, y);
                    }
                }
            } else if (GameCanvas.entityData[entry] != null && GameCanvas.entityData[entry][5] < progressLevel && GameCanvas.entityData[entry][4] != 0) {
                int x = GameCanvas.entityData[entry][0] - camX;
                int y = GameCanvas.entityData[entry][1] - camY;
                // Markers by state. State 0 shows sprite 13 for type 3 and 3 otherwise; state 1
                // shows 13 for types 2 and 3 and 2 otherwise. Cleared entries show 15 on level 39,
                // 13 and 11 for type 2, else 4, plus the star badge for states 2 to 4 unless the
                // type is 3.
                switch (levelStates[entry]) {
                    case 0: {
                        if (GameCanvas.entityData[entry][4] == 3) {
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(g, x, y);
                            }
                            break;
                        }
                        if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[3])) {
                            levelSprites[3].draw(g, x, y);
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.entityData[entry][4] == 2) {
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(g, x, y);
                            }
                            break;
                        }
                        if (GameCanvas.entityData[entry][4] == 3) {
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(g, x, y);
                            }
                            break;
                        }
                        if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[2])) {
                            levelSprites[2].draw(g, x, y);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        if (entry == 39) {
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[15])) {
                                levelSprites[15].draw(g, x, y);
                            }
                            break;
                        }
                        if (GameCanvas.entityData[entry][4] == 2) {
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[13])) {
                                levelSprites[13].draw(g, x, y);
                            }
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[11])) {
                                levelSprites[11].draw(g, x, y);
                            }
                        } else if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[4])) {
                            levelSprites[4].draw(g, x, y);
                        }
                        if (GameCanvas.entityData[entry][4] != 3 && levelStates[entry] >= 2 && levelStates[entry] <= 4) {
                            // Badge frames 1 to 3 stand for one to three stars.
                            levelSprites[6].setFrame(levelStates[entry] - 2 + 1);
                            if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[6])) {
                                levelSprites[6].draw(g, x, y);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Type 3 entries get one more sprite: 12 once cleared and 14 before.
                if (GameCanvas.entityData[entry][4] == 3) {
                    if (levelStates[entry] != 1 && levelStates[entry] != 0) {
                        if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[12])) {
                            levelSprites[12].draw(g, x, y);
                        }
                    } else if (GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[14])) {
                        levelSprites[14].draw(g, x, y);
                    }
                }
                if (entry != 39 && GameCanvas.entityData[entry][4] == 2 && GameCanvas.checkHitboxes(0, 0, screenWidth, screenHeight, x, y, levelSprites[11])) {
                    levelSprites[11].draw(g, x, y);
                }
                if (!playerDrawn && playerSprite != null && lastY <= playerY && y > playerY) {
                    playerSprite.draw(g, playerX, playerY);
                    playerDrawn = true;
                }
                lastY = y;
            }
        }
        // If no element was below the player, the player is drawn last.
        if (!playerDrawn && playerSprite != null) {
            playerSprite.draw(g, playerX, playerY);
        }
    }

    /**
     * Vertical gradient in 10 steps over the whole screen, behind the full-screen UI scenes.
     */
    private static void drawGradientBackground(Graphics g) {
        Menu.drawGradient(g, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * Sky behind the menus and scene 21: horizon at four fifths of the height, solid bands above
     * and below two 75-pixel gradients, two parallax layers, then the clouds. For example, with
     * height 208 the horizon is 167, the top band ends at 107 where the first gradient starts, and
     * the bottom band would start at 227, past the screen, so it is skipped.
     */
    private static void drawSkyBackground(Graphics graphics) {
        int horizonY;
        int topBandEnd;
        if ((topBandEnd = (horizonY = screenHeight - screenHeight / 5) - 60) > 0) {
            graphics.setColor(GameCanvas.parallaxColors[0]);
            graphics.fillRect(0, 0, screenWidth, topBandEnd);
        }
        int bottomBandStart;
        if ((bottomBandStart = horizonY + 60) < screenHeight) {
            graphics.setColor(GameCanvas.parallaxColors[3]);
            graphics.fillRect(0, bottomBandStart, screenWidth, screenHeight - bottomBandStart);
        }
        Menu.drawGradient(graphics, 0, topBandEnd, screenWidth, 75, GameCanvas.parallaxColors[0], GameCanvas.parallaxColors[1], 5);
        Menu.drawGradient(graphics, 0, horizonY, screenWidth, 75, GameCanvas.parallaxColors[2], GameCanvas.parallaxColors[3], 5);
        int layerWidth = GameCanvas.parallaxLayers[0].getWidth();
        int layerAnchorX = GameCanvas.parallaxLayers[0].getAnchorX();
        int parallaxOffset1;
        // The first layer moves one layer width every 4 s and the second every 10 s. Copies are
        // drawn rightward from the offset until one starts past the screen, allowing for the
        // layer's anchor.
        for (parallaxOffset1 = -layerWidth * (parallaxTime % 4000) / 4000; parallaxOffset1 + layerWidth < 0; parallaxOffset1 += layerWidth) {
        }
        for (; parallaxOffset1 - layerAnchorX < screenWidth; parallaxOffset1 += layerWidth) {
            GameCanvas.parallaxLayers[0].draw(graphics, parallaxOffset1, horizonY);
        }
        if (GameCanvas.parallaxLayers[1] != null) {
            int parallaxOffset2;
            for (parallaxOffset2 = -layerWidth * (parallaxTime % 10000) / 10000; parallaxOffset2 + layerWidth < 0; parallaxOffset2 += layerWidth) {
            }
            for (; parallaxOffset2 - layerAnchorX < screenWidth; parallaxOffset2 += layerWidth) {
                GameCanvas.parallaxLayers[1].draw(graphics, parallaxOffset2, horizonY);
            }
        }
        if (cloudCount > 0) {
            for (int cloudIndex = 0; cloudIndex < clouds.length; ++cloudIndex) {
                if (clouds[cloudIndex] != null) {
                    clouds[cloudIndex].draw(graphics, clouds[cloudIndex].posX >> 16, clouds[cloudIndex].posY >> 16);
                }
            }
        }
    }

    /**
     * Fills the screen and, up to step 100, draws a 42 by 6 outline near the bottom centre, filled
     * 39 * step / 100 pixels wide; for example, step 50 fills 19 pixels.
     */
    private static final void drawLoadingBar(Graphics graphics) {
        int barX = (screenWidth >> 1) - 21;
        int barY = screenHeight - 12;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (sceneState[1] <= 100) {
            graphics.setColor(0);
            graphics.drawRect(barX, barY, 42, 6);
            graphics.fillRect(barX + 2, barY + 2, 39 * sceneState[1] / 100, 3);
        }
    }

    /**
     * Registers every soft key command the menus and scenes use: command id, text id, optional
     * image and a last value passed on to Resources.
     */
    private static final void defineCommands() {
        Resources.createSoftKey(1, 44, null, 0);
        Resources.createSoftKey(0, 46, null, 0);
        Resources.createSoftKey(2, 47, null, 0);
        Resources.createSoftKey(5, 48, null, 2);
        Resources.createSoftKey(6, 49, null, 3);
        Resources.createSoftKey(14, 18, null, 0);
        Resources.createSoftKey(7, 50, null, 2);
        Resources.createSoftKey(9, 51, Resources.loadImage(65546), 2);
        Resources.createSoftKey(13, 52, null, 2);
        Resources.createSoftKey(200, 20, null, 0);
        Resources.createSoftKey(201, 3, null, 0);
        Resources.createSoftKey(202, 43, null, 0);
        Resources.createSoftKey(203, 109, null, 2);
        Resources.createSoftKey(204, 19, null, 0);
        Resources.createSoftKey(205, 21, null, 0);
        Resources.createSoftKey(3, 53, null, 1);
        Resources.createSoftKey(8, 54, null, 4);
        Resources.createSoftKey(11, 55, null, 2);
        Resources.createSoftKey(12, 56, null, 0);
    }

    /**
     * Slots 0, 1 and 3 are for the logo and the menu title; slot 2 comes from initAssets.
     */
    private static final void loadUiImages() {
        images[0] = Resources.loadImage(65544);
        images[1] = Resources.loadImage(-1);
        images[3] = Resources.loadImage(65545);
    }

    /**
     * Both branches stop the current effect through playSound(-1).
     */
    public static final void playRandomMusic() {
        switch (GameCanvas.nextRandom(2)) {
            case 0: {
                DCTuxedo.playSound(-1);
                return;
            }
            default: {
                DCTuxedo.playSound(-1);
                return;
            }
        }
    }

    /**
     * Builds the base menus: main menu 2, quit confirmation 3, menu 4 through syncMenuValues,
     * options 5 and text menu 22; when full is set, the game menus too. Menus 2, 3, 5 and 22 are
     * always created anew, while menu 4 is created only if missing and then rebuilt.
     */
    private static final void initMenus(boolean full) {
        if (menus == null) {
            menus = new Menu[26];
        }
        if (scoreBoard == null) {
            scoreBoard = Resources.createHighScoreBoard();
        }
        menus[2] = new Menu();
        menus[2].setLayout(0, 9, 0);
        // With a title image the title has no text; otherwise the text with id 4 is the title.
        if (images[3] != null) {
            menus[2].addTitle(null, images[3], 1);
        } else {
            menus[2].addTitle(Resources.getLocalizedText(4), images[3], 1);
        }
        menus[2].setCommand(0, 0);
        menus[2].setCommand(6, 1);
        String dialogText;
        // The helper's entry appears first only when it has text; packager properties 5 and 6 each
        // add one more entry.
        if ((dialogText = dialog.getText()) != null) {
            menus[2].addIconItem(0, 0, dialogText, menuIcons[2], 111);
        }
        menus[2].addIconItem(1, 0, Resources.getLocalizedText(5), menuIcons[10], 102);
        menus[2].addIconItem(2, 0, Resources.getLocalizedText(15), menuIcons[17], 112);
        menus[2].addIconItem(3, 0, Resources.getLocalizedText(7), menuIcons[3], 10);
        menus[2].addIconItem(5, 0, Resources.getLocalizedText(8), menuIcons[13], 5);
        menus[2].addIconItem(4, 0, scoreBoard.getLabel(), menuIcons[7], 103);
        if (Resources.getPackagerProperty(5) != null) {
            menus[2].addIconItem(6, 0, Resources.getLocalizedText(33), menuIcons[2], 104);
        }
        if (Resources.getPackagerProperty(6) != null) {
            menus[2].addIconItem(7, 0, Resources.getLocalizedText(34), menuIcons[16], 105);
        }
        menus[2].addIconItem(8, 0, Resources.getLocalizedText(14), menuIcons[0], 22);
        menus[2].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[2].select(0);
        menus[3] = new Menu();
        menus[3].setLayout(1, 1, 3);
        menus[3].setCommand(2, 0);
        menus[3].setCommand(7, 1);
        menus[3].addItem(0, 1, Resources.getLocalizedText(13), null, -1);
        menus[3].addTitle(Resources.getLocalizedText(49), null, 1);
        menus[3].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        if (menus[4] == null) {
            menus[4] = new Menu();
        }
        DCTuxedo.syncMenuValues();
        menus[5] = new Menu();
        backMenus[5] = 2;
        menus[5].setLayout(0, 8, 0);
        menus[5].setCommand(0, 0);
        menus[5].setCommand(5, 1);
        menus[5].addTitle(Resources.getLocalizedText(8), null, 1);
        DCTuxedo.addOptionItems(menus[5]);
        menus[5].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[22] = new Menu();
        menus[22].setLayout(1, 3, 0);
        menus[22].addTitle(Resources.getLocalizedText(14), null, 1);
        // Shows text 23 or 24 depending on packager property 10, then the title image, then text
        // 25.
        if (Resources.getPackagerProperty(10) == null) {
            menus[22].addItem(0, 1, Resources.getLocalizedText(23), null, -1);
        } else {
            menus[22].addItem(0, 1, Resources.getLocalizedText(24), null, -1);
        }
        titleImage = Sprite.loadImage(131108, 0, 1);
        menus[22].addItem(1, 1, null, new Image[]{titleImage}, -1);
        menus[22].addItem(2, 1, Resources.getLocalizedText(25), null, -1);
        menus[22].setCommand(5, 1);
        backMenus[22] = 2;
        menus[22].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        if (full) {
            DCTuxedo.initGameMenus();
        }
    }

    /**
     * Builds the text screens of initExtraMenus, menu 10 with five entries leading to text pages
     * 11 to 15, reset confirmation 20, pre-level text 21, menu 9 (opened when the key sequence
     * completes) and the leave confirmations 24 and 25. Then it syncs option values and clears the
     * soft keys.
     */
    private static final void initGameMenus() {
        DCTuxedo.initExtraMenus();
        menus[10] = new Menu();
        menus[10].setLayout(0, 5, 0);
        menus[10].addTitle(Resources.getLocalizedText(7), null, 1);
        menus[10].addItem(0, 0, Resources.getLocalizedText(85), null, 11);
        menus[10].addItem(1, 0, Resources.getLocalizedText(88), null, 12);
        menus[10].addItem(2, 0, Resources.getLocalizedText(86), null, 13);
        menus[10].addItem(3, 0, Resources.getLocalizedText(87), null, 14);
        menus[10].addItem(4, 0, Resources.getLocalizedText(89), null, 15);
        menus[10].setCommand(0, 0);
        menus[10].setCommand(5, 1);
        backMenus[10] = 2;
        menus[10].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[10].select(0);
        menus[11] = new Menu();
        menus[11].setLayout(1, 1, 0);
        menus[11].addTitle(Resources.getLocalizedText(85), null, 1);
        String subtitle = Resources.getLocalizedText(79);
        // The two texts are joined by two literal backslash-n pairs, the same break marker this
        // class's wrapText splits on.
        String fullText = new StringBuffer().append(subtitle).append("\\n\\n").append(Resources.getLocalizedText(80)).toString();
        menus[11].addItem(0, 1, fullText, null, 0);
        backMenus[11] = 10;
        menus[11].setCommand(5, 1);
        menus[11].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[12] = new Menu();
        menus[12].setLayout(1, 1, 0);
        menus[12].addTitle(Resources.getLocalizedText(88), null, 1);
        menus[12].addItem(0, 1, Resources.getLocalizedText(82), null, 0);
        backMenus[12] = 10;
        menus[12].setCommand(5, 1);
        menus[12].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[13] = new Menu();
        menus[13].setLayout(1, 1, 0);
        menus[13].addTitle(Resources.getLocalizedText(86), null, 1);
        menus[13].addItem(0, 1, Resources.getLocalizedText(83), null, 0);
        backMenus[13] = 10;
        menus[13].setCommand(5, 1);
        menus[13].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[14] = new Menu();
        menus[14].setLayout(1, 1, 0);
        menus[14].addTitle(Resources.getLocalizedText(87), null, 1);
        menus[14].addItem(0, 1, Resources.getLocalizedText(84), null, 0);
        backMenus[14] = 10;
        menus[14].setCommand(5, 1);
        menus[14].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[15] = new Menu();
        menus[15].setLayout(1, 1, 0);
        menus[15].addTitle(Resources.getLocalizedText(89), null, 1);
        menus[15].addItem(0, 1, Resources.getLocalizedText(81), null, 0);
        backMenus[15] = 10;
        menus[15].setCommand(5, 1);
        menus[15].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[20] = new Menu();
        menus[20].setLayout(1, 1, 3);
        menus[20].addTitle(Resources.getLocalizedText(16), null, 1);
        menus[20].addItem(0, 1, Resources.getLocalizedText(17), null, 0);
        backMenus[20] = 5;
        menus[20].setCommand(2, 0);
        menus[20].setCommand(7, 1);
        menus[20].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[21] = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(90));
        menus[21].setCommand(2, 0);
        menus[21].setCommand(7, 1);
        menus[9] = new Menu();
        menus[9].setLayout(1, 3, 3);
        menus[9].addItem(0, 1, Resources.getLocalizedText(141), null, -1);
        menus[9].setCommand(5, 1);
        backMenus[9] = 2;
        menus[9].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[24] = new Menu();
        menus[24].setLayout(1, 1, 3);
        menus[24].addTitle(Resources.getLocalizedText(10), null, 1);
        menus[24].addItem(0, 1, Resources.getLocalizedText(137), null, 0);
        backMenus[24] = 4;
        menus[24].setCommand(2, 0);
        menus[24].setCommand(7, 1);
        menus[24].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menus[25] = new Menu();
        menus[25].setLayout(1, 1, 3);
        menus[25].addTitle(Resources.getLocalizedText(10), null, 1);
        menus[25].addItem(0, 1, Resources.getLocalizedText(138), null, 0);
        backMenus[25] = 4;
        menus[25].setCommand(2, 0);
        menus[25].setCommand(7, 1);
        menus[25].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        DCTuxedo.updateOptionValues();
        Resources.clearSoftKeys();
    }

    /**
     * Text screens for scenes 6, 7, 8 and 9; scene 8's text is empty and its menu gets no commands
     * here.
     */
    private static void initExtraMenus() {
        menus[18] = DCTuxedo.createTextMenu(null, "");
        menus[17] = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(77));
        menus[17].setCommand(2, 0);
        menus[17].setCommand(7, 1);
        menus[19] = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(139));
        menus[19].setCommand(2, 0);
        menus[19].setCommand(7, 1);
        menus[16] = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(17));
        menus[16].setCommand(2, 0);
        menus[16].setCommand(7, 1);
    }

    /**
     * Adds the volume item (value 3, range 0 to 5, command 106) set to the current effect volume.
     * Menu 4 also gets item 113 when play scene 1001 or 1002 was left, and every other menu gets
     * item 20, which opens the reset confirmation.
     */
    private static final void addOptionItems(Menu menu) {
        if (menu == null) {
            return;
        }
        String[] difficulties = new String[]{Resources.getLocalizedText(37), Resources.getLocalizedText(36)};
        menu.addValueItem(3, Resources.getLocalizedText(39), menuIcons[8], 0, 5, 106);
        menu.setValue(3, Resources.getSoundEffectVolume());
        if (menus[4] == menu && (previousScene == 1001 || previousScene == 1002)) {
            menus[4].addIconItem(6, 0, Resources.getLocalizedText(9), menuIcons[12], 113);
        }
        if (menus[4] != menu) {
            menu.addIconItem(6, 0, Resources.getLocalizedText(16), menuIcons[11], 20);
        }
    }

    /**
     * Rebuilds menu 4 from scratch for the scene just left, once menu 4 exists. A previousScene of
     * 0 is replaced by savedScene first, and item 108 for going back appears only when the result
     * is non-zero.
     */
    public static final void syncMenuValues() {
        if (menus != null && menus[4] != null) {
            if (previousScene == 0) {
                previousScene = savedScene;
            }
            menus[4] = new Menu();
            backMenus[4] = 2;
            menus[4].setLayout(0, 8, 0);
            menus[4].setCommand(0, 0);
            menus[4].setCommand(13, 1);
            menus[4].addTitle(Resources.getLocalizedText(51), null, 1);
            if (previousScene != 0) {
                menus[4].addIconItem(0, 0, Resources.getLocalizedText(6), menuIcons[1], 108);
            }
            DCTuxedo.addOptionItems(menus[4]);
            menus[4].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
            DCTuxedo.updateOptionValues();
            return;
        }
    }

    /**
     * Allocates the image and menu tables and builds menu 1, the first question after startup; it
     * needs the textRenderers from startup step 60.
     */
    private static final void initAssets() {
        images = new Image[4];
        images[2] = Sprite.loadImage(131099, 0, 1);
        menus = new Menu[26];
        backMenus = new int[26];
        menus[1] = new Menu();
        menus[1].setLayout(1, 2, 3);
        menus[1].setCommand(2, 0);
        menus[1].setCommand(7, 1);
        menus[1].addItem(0, 1, null, new Image[]{images[2]}, -1);
        menus[1].addItem(1, 1, Resources.getLocalizedText(42), null, -1);
        menus[1].setMode(1);
        menus[1].setRenderers(textRenderers[0], textRenderers[1], textRenderers[1]);
        menus[1].setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
    }

    /**
     * Frees every slot not in state 0 or 1, keeping marked slots, and drops the sprites built from
     * slot data so they are rebuilt after the next load.
     */
    private static final void releaseLoadedSprites() {
        for (int index = 0; index < 134; ++index) {
            if (spriteLoadState[index] != 0 && spriteLoadState[index] != 1) {
                spriteLoadState[index] = 0;
                spriteData[index] = null;
            }
        }
        levelSprites = null;
        playerSprite = null;
        GameCanvas.shadowHint = null;
    }

    /**
     * Starts a scene that needs sprites. It frees loaded slots, clears old marks, marks the slots
     * the scene uses, counts them into loadTotal and goes to loader scene 1000, or straight to the
     * scene when nothing is marked. A slot marked twice counts once.
     */
    public static void enterScene(int scene) {
        Effects.setEnabled(false);
        DCTuxedo.releaseLoadedSprites();
        for (int index = 0; index < 134; ++index) {
            if (spriteLoadState[index] != 2) {
                spriteLoadState[index] = 0;
            }
        }
        // Mark the sprites each scene needs; they are loaded step by step in scene 1000.
        switch (scene) {
            case 13:
            case 20:
            case 22: {
                transitionProgress = 0;
                spriteLoadState[69] = 1;
                spriteLoadState[70] = 1;
                spriteLoadState[47] = 1;
                spriteLoadState[77] = 1;
                spriteLoadState[78] = 1;
                spriteLoadState[80] = 1;
                spriteLoadState[81] = 1;
                spriteLoadState[85] = 1;
                spriteLoadState[79] = 1;
                spriteLoadState[82] = 1;
                spriteLoadState[86] = 1;
                spriteLoadState[12] = 1;
                spriteLoadState[83] = 1;
                spriteLoadState[84] = 1;
                spriteLoadState[123] = 1;
                spriteLoadState[124] = 1;
                spriteLoadState[125] = 1;
                spriteLoadState[126] = 1;
                spriteLoadState[87] = 1;
                spriteLoadState[88] = 1;
                spriteLoadState[89] = 1;
                spriteLoadState[90] = 1;
                spriteLoadState[50] = 1;
                spriteLoadState[49] = 1;
                spriteLoadState[48] = 1;
                spriteLoadState[52] = 1;
                spriteLoadState[51] = 1;
                spriteLoadState[91] = 1;
                break;
            }
            case 1001: {
                spriteLoadState[24] = 1;
                spriteLoadState[23] = 1;
                spriteLoadState[77] = 1;
                spriteLoadState[78] = 1;
                spriteLoadState[70] = 1;
                spriteLoadState[53] = 1;
                spriteLoadState[54] = 1;
                spriteLoadState[58] = 1;
                spriteLoadState[42] = 1;
                spriteLoadState[66] = 1;
                spriteLoadState[72] = 1;
                spriteLoadState[73] = 1;
                spriteLoadState[56] = 1;
                spriteLoadState[58] = 1;
                spriteLoadState[59] = 1;
                spriteLoadState[55] = 1;
                spriteLoadState[47] = 1;
                spriteLoadState[75] = 1;
                spriteLoadState[76] = 1;
                spriteLoadState[67] = 1;
                spriteLoadState[68] = 1;
                spriteLoadState[69] = 1;
                spriteLoadState[109] = 1;
                spriteLoadState[111] = 1;
                spriteLoadState[110] = 1;
                spriteLoadState[34] = 1;
                spriteLoadState[65] = 1;
                spriteLoadState[60] = 1;
                spriteLoadState[64] = 1;
                spriteLoadState[45] = 1;
                spriteLoadState[30] = 1;
                spriteLoadState[21] = 1;
                spriteLoadState[31] = 1;
                spriteLoadState[1] = 1;
                spriteLoadState[29] = 1;
                spriteLoadState[28] = 1;
                spriteLoadState[27] = 1;
                spriteLoadState[25] = 1;
                spriteLoadState[71] = 1;
                spriteLoadState[117] = 1;
                spriteLoadState[118] = 1;
                spriteLoadState[50] = 1;
                spriteLoadState[49] = 1;
                spriteLoadState[48] = 1;
                spriteLoadState[52] = 1;
                spriteLoadState[51] = 1;
                // ladder, waiting items and item frames that Game.runStage builds for this mode
                spriteLoadState[18] = spriteLoadState[39] = spriteLoadState[44] = spriteLoadState[46] = spriteLoadState[63] = 1;
                break;
            }
            case 1002: {
                spriteLoadState[4] = 1;
                spriteLoadState[3] = 1;
                spriteLoadState[7] = 1;
                spriteLoadState[6] = 1;
                spriteLoadState[10] = 1;
                spriteLoadState[9] = 1;
                spriteLoadState[35] = 1;
                spriteLoadState[133] = 1;
                spriteLoadState[36] = 1;
                spriteLoadState[37] = 1;
                spriteLoadState[38] = 1;
                spriteLoadState[39] = 1;
                spriteLoadState[40] = 1;
                spriteLoadState[41] = 1;
                spriteLoadState[2] = 1;
                spriteLoadState[42] = 1;
                spriteLoadState[74] = 1;
                spriteLoadState[43] = 1;
                spriteLoadState[44] = 1;
                spriteLoadState[32] = 1;
                spriteLoadState[33] = 1;
                spriteLoadState[46] = 1;
                spriteLoadState[64] = 1;
                spriteLoadState[57] = 1;
                spriteLoadState[75] = 1;
                spriteLoadState[76] = 1;
                spriteLoadState[62] = 1;
                spriteLoadState[31] = 1;
                spriteLoadState[61] = 1;
                spriteLoadState[63] = 1;
                spriteLoadState[13] = 1;
                spriteLoadState[14] = 1;
                spriteLoadState[15] = 1;
                spriteLoadState[16] = 1;
                spriteLoadState[17] = 1;
                spriteLoadState[45] = 1;
                spriteLoadState[60] = 1;
                spriteLoadState[23] = 1;
                spriteLoadState[29] = 1;
                spriteLoadState[28] = 1;
                spriteLoadState[27] = 1;
                spriteLoadState[65] = 1;
                spriteLoadState[26] = 1;
                spriteLoadState[22] = 1;
                if (GameCanvas.entityData[currentLevel][5] == 0) {
                    spriteLoadState[113] = 1;
                    spriteLoadState[112] = 1;
                } else if (GameCanvas.entityData[currentLevel][5] == 1) {
                    spriteLoadState[115] = 1;
                    spriteLoadState[114] = 1;
                } else if (GameCanvas.entityData[currentLevel][5] == 3) {
                    // Backdrop theme 3, which the region's group 3 selects (applyBackdropTheme);
                    // without its layers drawBackdrop never ends.
                    spriteLoadState[117] = 1;
                    spriteLoadState[118] = 1;
                } else {
                    spriteLoadState[116] = 1;
                }
                spriteLoadState[18] = 1;
                spriteLoadState[19] = 1;
                spriteLoadState[20] = 1;
                spriteLoadState[5] = 1;
                spriteLoadState[8] = 1;
                spriteLoadState[11] = 1;
                // The player's animations 7 and 9, the combo digits and the shot counter of
                // LevelController.
                spriteLoadState[34] = 1;
                spriteLoadState[47] = 1;
                spriteLoadState[77] = 1;
                spriteLoadState[78] = 1;
                spriteLoadState[79] = 1;
                spriteLoadState[80] = 1;
                break;
            }
            case 1004: {
                spriteLoadState[91] = 1;
                spriteLoadState[105] = 1;
                spriteLoadState[107] = 1;
                spriteLoadState[106] = 1;
                spriteLoadState[108] = 1;
                spriteLoadState[127] = 1;
                spriteLoadState[128] = 1;
                spriteLoadState[130] = 1;
                spriteLoadState[129] = 1;
                spriteLoadState[132] = 1;
                spriteLoadState[131] = 1;
                spriteLoadState[114] = 1;
                spriteLoadState[115] = 1;
                spriteLoadState[97] = 1;
                spriteLoadState[98] = 1;
                spriteLoadState[99] = 1;
                spriteLoadState[100] = 1;
                spriteLoadState[101] = 1;
                spriteLoadState[102] = 1;
                spriteLoadState[103] = 1;
                spriteLoadState[104] = 1;
                spriteLoadState[93] = 1;
                spriteLoadState[94] = 1;
                spriteLoadState[95] = 1;
                spriteLoadState[96] = 1;
                spriteLoadState[92] = 1;
                break;
            }
            default: {
                break;
            }
        }
        // Count of distinct marked slots; the loader adds one per loaded slot until loadedCount
        // matches it.
        loadTotal = 0;
        for (int index = 0; index < 134; ++index) {
            if (spriteLoadState[index] == 1) {
                ++loadTotal;
            }
        }
        loadTicks = 0;
        loadedCount = 0;
        loadIndex = 0;
        loadingPaintable = false;
        loadingScene = scene;
        // With nothing to load, the loading screen is skipped.
        if (loadTotal == 0) {
            DCTuxedo.setNextScene(loadingScene);
            return;
        }
        DCTuxedo.setNextScene(1000);
    }

    /**
     * Level data id for the play scene being loaded: field 2 of the current entry for 1001 and
     * field 3 for 1002, using entry 1 while currentLevel is 0; -1 for any other scene.
     */
    public static int getLevelToLoad() {
        switch (loadingScene) {
            case 1001: {
                if (currentLevel > 0) {
                    return GameCanvas.entityData[currentLevel][2];
                }
                return GameCanvas.entityData[1][2];
            }
            case 1002: {
                if (currentLevel > 0) {
                    return GameCanvas.entityData[currentLevel][3];
                }
                return GameCanvas.entityData[1][3];
            }
        }
        return -1;
    }

    /**
     * Text box in mode 2 with an optional title, command 1, the shared renderers and bounds from
     * setMenuBounds.
     */
    public static Menu createTextMenu(String title, String text) {
        Menu menu = new Menu();
        menu.setLayout(1, 2, 0);
        if (title != null) {
            menu.addTitle(title, null, 1);
        }
        menu.addItem(1, 1, text, null, -1);
        menu.setMode(2);
        menu.setCommand(1, 0);
        menu.setRenderers(textRenderers[0], textRenderers[1], textRenderers[1]);
        DCTuxedo.setMenuBounds(menu, 0, screenHeight >> 2, screenWidth - 0, screenHeight >> 1);
        return menu;
    }

    /**
     * Creates the message box as a menu whose title holds the text, placed above the bottom bar.
     * Its height is one line of renderer 1 plus 10: a 14-pixel line gives 24, so on a 208-pixel
     * screen with a 20-pixel bar the box starts at 164.
     */
    public static void initMessage() {
        messageBox = new Menu();
        messageBox.setLayout(1, 0, 0);
        messageBox.addTitle("", null, 1);
        messageBox.setMode(8);
        messageBox.setBounds(0, DCTuxedo.getMessageY(), screenWidth, screenHeight);
        messageBox.setRenderers(textRenderers[1], null, null);
        messageHeight = textRenderers[1].getLineHeight() + 8 + 2;
        messageBox.scrollY = 0;
        messageState = 0;
        messageAnim = 0;
    }

    /**
     * Replaces the text and repositions the box; openMessage and closeMessage decide whether it
     * shows.
     */
    public static void showMessage(String text) {
        messageBox.addTitle(text, null, 1);
        messageBox.setBounds(0, DCTuxedo.getMessageY(), screenWidth, screenHeight);
        messageBox.scrollY = 0;
    }

    /**
     * Starts sliding the box in from messageAnim 0.
     */
    public static final void openMessage() {
        messageAnim = 0;
        messageState = 1;
    }

    /**
     * Starts sliding out only if the box is shown or coming in.
     */
    public static final void closeMessage() {
        if (messageState == 1 || messageState == 2) {
            messageState = 3;
        }
    }

    /**
     * Alpha is messageAnim >> 2 while sliding, 0 to 255 over 1020 ms, and 255 while shown.
     */
    public static final void paintMessageBox(Graphics graphics) {
        if (messageState == 0) {
            return;
        }
        DCTuxedo.drawMenuPanel(graphics, messageBox, messageState != 2 ? messageAnim >> 2 : 255);
    }

    public static final int getMessageY() {
        return screenHeight - Resources.getBottomBarHeight() - messageHeight;
    }

    /**
     * Advances the box. Sliding in lasts 1020 ms, after which the box is shown. While shown, a
     * non-zero messageAnim runs a 256 ms pulse back to 0. Sliding out counts messageAnim down to 0
     * and hides the box. The menu ticks in every state except hidden.
     */
    public static final void updateMessageBox(int delta) {
        switch (messageState) {
            case 0: {
                return;
            }
            case 1: {
                messageAnim += delta;
                if (messageAnim > 1020) {
                    messageAnim = 0;
                    messageState = 2;
                }
                break;
            }
            case 2: {
                if (messageAnim != 0) {
                    messageAnim += delta;
                    if (messageAnim > 256) {
                        messageAnim = 0;
                    }
                }
                break;
            }
            case 3: {
                messageAnim -= delta;
                if (messageAnim < 0) {
                    messageAnim = 0;
                    messageState = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        messageBox.tick(delta);
    }

    /**
     * Draws the box frame and, when fully shown, its text. While sliding, slideX shifts the box,
     * entering from the right as alpha grows and leaving to the left; for example, width 176 and
     * alpha 128 give slideX = 176 - 88 = 88. During a pulse the height shrinks to half at
     * messageAnim 128, and alpha 254 keeps the text hidden.
     */
    public static final void drawMenuPanel(Graphics g, Menu panel, int alpha) {
        if (alpha == 0) {
            return;
        }
        int width = panel.menuWidth;
        int height = messageHeight;
        int x = panel.menuX;
        int y = panel.contentTop - 4;
        GameCanvas.frameSprite.play(0, 0, false);
        GameCanvas.frameSprite.setFrame(0);
        short tileWidth = GameCanvas.frameSprite.getFrameData()[GameCanvas.frameSprite.getFrameOffset() + 4];
        g.setClip(0, 0, screenWidth, screenHeight);
        int slideX = 0;
        if (alpha != 255) {
            switch (messageState) {
                case 1: {
                    slideX = screenWidth - (screenWidth * alpha >> 8);
                    break;
                }
                case 3: {
                    slideX = -screenWidth + (screenWidth * alpha >> 8);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (messageState == 2 && messageAnim != 0) {
            height = (height >> 1) + (Math.abs(messageAnim - 128) * height >> 8);
            alpha = 254;
        }
        g.setColor(16777215);
        g.fillRect(slideX + x, y + 1, width, height - 1);
        int right = x + width;
        // Tiles the top and bottom edges across the panel; the last tile is pulled back to end at
        // the right edge, after which the loop ends.
        for (int offset = x; offset < right; offset += tileWidth) {
            if (offset + tileWidth > right) {
                offset = right - tileWidth;
            }
            GameCanvas.frameSprite.setFrame(0);
            GameCanvas.frameSprite.draw(g, slideX + offset, y);
            GameCanvas.frameSprite.setFrame(4);
            GameCanvas.frameSprite.draw(g, slideX + offset, y + height);
        }
        if (alpha == 255) {
            g.setClip(0, 0, screenWidth, screenHeight);
            panel.paint(g);
        }
    }

    /**
     * Timed shop steps: 500 ms before the list shows, 1000 ms for each change around the
     * description, and 500 ms in state 5 before returning to the map.
     */
    public static final void updateShop(int delta) {
        switch (shopState) {
            case 0: {
                stateTimer += delta;
                if (stateTimer > 500) {
                    DCTuxedo.setShopState(1);
                    return;
                }
                break;
            }
            case 1: {
                stateTimer += delta;
                shopMenu.tick(delta);
                return;
            }
            case 2: {
                stateTimer += delta;
                if (stateTimer > 1000) {
                    DCTuxedo.setShopState(3);
                }
                rewardMenu.tick(delta);
                return;
            }
            case 3: {
                stateTimer += delta;
                rewardMenu.tick(delta);
                return;
            }
            case 4: {
                stateTimer += delta;
                if (stateTimer > 1000) {
                    DCTuxedo.setShopState(1);
                }
                rewardMenu.tick(delta);
                return;
            }
            case 5: {
                stateTimer += delta;
                if (stateTimer > 500) {
                    DCTuxedo.setNextScene(13);
                    return;
                }
                break;
            }
            default: {
                shopMenu.tick(delta);
                break;
            }
        }
    }

    /**
     * Draws the map, then the shop list or the description, passing drawScreen a progress value:
     * 1001 when still, stateTimer while reading and 10001 - stateTimer in state 4.
     */
    private static final void drawShop(Graphics g) {
        DCTuxedo.drawWorldMap(g);
        switch (shopState) {
            case 2: {
                GameCanvas.drawScreen(g, rewardMenu, 1001);
                return;
            }
            case 3: {
                GameCanvas.drawScreen(g, rewardMenu, stateTimer);
                return;
            }
            case 4: {
                GameCanvas.drawScreen(g, rewardMenu, 10001 - stateTimer);
                return;
            }
            default: {
                GameCanvas.drawScreen(g, shopMenu, 1001);
                return;
            }
        }
    }

    /**
     * Resets the menu of the new state and restarts stateTimer.
     */
    private static final void setShopState(int state) {
        if (state == 3) {
            rewardMenu.reset();
        } else if (state == 1) {
            shopMenu.reset();
        }
        stateTimer = 0;
        shopState = (byte)state;
    }

    /**
     * Sets bit 1 << upgrade for items 0 to 8 through LevelController.withFlag and counts the
     * purchase; any other value is only counted. For example, upgrade 3 sets bit 8.
     */
    public static final void addUpgrade(int upgrade) {
        switch (upgrade) {
            case 0: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 1);
                break;
            }
            case 1: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 2);
                break;
            }
            case 2: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 4);
                break;
            }
            case 3: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 8);
                break;
            }
            case 4: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 16);
                break;
            }
            case 5: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 32);
                break;
            }
            case 6: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 64);
                break;
            }
            case 7: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 128);
                break;
            }
            case 8: {
                upgradeFlags = LevelController.withFlag(upgradeFlags, 256);
                break;
            }
            default: {
                break;
            }
        }
        ++upgradeCount;
    }

    /**
     * Each item's description id is its list label id plus one; for example, item 3 is listed with
     * 67 and described with 68.
     */
    private static final int getUpgradeTextId(int upgrade) {
        switch (upgrade) {
            case 0: {
                return 60;
            }
            case 1: {
                return 62;
            }
            case 2: {
                return 64;
            }
            case 3: {
                return 68;
            }
            case 4: {
                return 66;
            }
            case 5: {
                return 70;
            }
            case 6: {
                return 72;
            }
            case 7: {
                return 76;
            }
            case 8: {
                return 74;
            }
        }
        return 0;
    }

    /**
     * Builds the shop list from upgrades not yet owned, at most one per chain: 0 then 7, 1 then 2,
     * 3, 4 then 6, and 5 then 8. Items 7 and 5 need progressLevel 2 and item 8 needs 3. Each
     * item's id is its upgrade number, which addUpgrade and getUpgradeTextId use. The first item's
     * description goes into the message box.
     */
    public static final void openShop() {
        shopMenu = new Menu();
        shopMenu.focusBarColor = 9688060;
        shopMenu.setLayout(0, 9, 0);
        shopMenu.addTitle(Resources.getLocalizedText(58), null, 1);
        shopMenu.setRenderers(textRenderers[0], null, null);
        if (!LevelController.hasFlag(upgradeFlags, 1)) {
            shopMenu.addIconItem(0, 0, Resources.getLocalizedText(59), null, 0);
        } else if (progressLevel >= 2 && !LevelController.hasFlag(upgradeFlags, 128)) {
            shopMenu.addIconItem(7, 0, Resources.getLocalizedText(75), null, 7);
        }
        if (!LevelController.hasFlag(upgradeFlags, 2)) {
            shopMenu.addIconItem(1, 0, Resources.getLocalizedText(61), null, 1);
        } else if (!LevelController.hasFlag(upgradeFlags, 4)) {
            shopMenu.addIconItem(2, 0, Resources.getLocalizedText(63), null, 2);
        }
        if (!LevelController.hasFlag(upgradeFlags, 8)) {
            shopMenu.addIconItem(3, 0, Resources.getLocalizedText(67), null, 3);
        }
        if (!LevelController.hasFlag(upgradeFlags, 16)) {
            shopMenu.addIconItem(4, 0, Resources.getLocalizedText(65), null, 4);
        } else if (!LevelController.hasFlag(upgradeFlags, 64)) {
            shopMenu.addIconItem(6, 0, Resources.getLocalizedText(71), null, 6);
        }
        if (progressLevel >= 2) {
            if (!LevelController.hasFlag(upgradeFlags, 32)) {
                shopMenu.addIconItem(5, 0, Resources.getLocalizedText(69), null, 5);
            } else if (progressLevel >= 3 && !LevelController.hasFlag(upgradeFlags, 256)) {
                shopMenu.addIconItem(8, 0, Resources.getLocalizedText(73), null, 8);
            }
        }
        shopMenu.setMode(2);
        shopMenu.select(0);
        DCTuxedo.showMessage(Resources.getLocalizedText(DCTuxedo.getUpgradeTextId(shopMenu.selected)));
        int panelHeight = screenHeight >> 1;
        int panelY = 0 == panelHeight ? 0 : 0 - panelHeight >> 1;
        DCTuxedo.setMenuBounds(shopMenu, 0, panelY, screenWidth - 0, panelHeight);
        shopMenu.setCommand(0, 0);
        shopMenu.setCommand(-1, 1);
        DCTuxedo.setShopState(1);
    }

    /**
     * Draws score against the next cost. While alertTimer runs the counter blinks, shown when
     * alertTimer % 2000 is above 1000: at 1500 it shows, at 2500 it does not.
     */
    public static void drawHudCounter(Graphics g) {
        int cost = DCTuxedo.getUpgradeCost();
        if (alertTimer == -1 || alertTimer % 2000 > 1000) {
            GameCanvas.drawCounter(g, score, cost);
        }
    }

    /**
     * Submits a single run's points to board -1 unless the sequence is unlocked.
     */
    public static void recordScore(int points) {
        if (!unlocked) {
            scoreBoard.submitScore(-1, new int[]{points}, "");
        }
    }

    /**
     * Records a finished level. previousStars is levelStates - 1, so states 2 to 4 give 1 to 3 and
     * lower states give 0; a better star count replaces the old one in score and in the level
     * state. For example, 2 stars earlier (state 3) and 3 now add 1 to score and set state 4. A
     * new best point value updates levelScores and submits their total. Then the shop opens if an
     * upgrade is affordable; otherwise a hint shows and the map loads.
     */
    public static void finishLevel(int mode) {
        int previousStars;
        if ((previousStars = levelStates[currentLevel] - 2 + 1) < 0) {
            previousStars = 0;
        }
        byte stars = 0;
        if (mode == 0) {
            if ((stars = GameCanvas.classifyValue(GameCanvas.getTeethTaken(), GameCanvas.roundTarget, GameCanvas.getTeethTotal())) > previousStars) {
                score -= previousStars;
                score += stars;
                levelStates[currentLevel] = (byte)(2 + stars - 1);
            }
            starsEarned += stars;
            // Mode 0 gives 5 points per tooth taken.
            DCTuxedo.recordScore(GameCanvas.getTeethTaken());
            int points;
            if ((points = GameCanvas.getTeethTaken() * 5) > levelScores[currentLevel]) {
                levelScores[currentLevel] = points;
                int total = 0;
                for (int index = 0; index < levelScores.length; ++index) {
                    total += levelScores[index];
                }
                if (!unlocked) {
                    scoreBoard.submitScore(0, new int[]{total}, "");
                }
            }
        } else if (mode == 1) {
            if ((stars = GameCanvas.classifyValue(GameCanvas.getTargetsHit(), GameCanvas.roundTarget, GameCanvas.getTargetsTotal())) > previousStars) {
                score -= previousStars;
                score += stars;
                levelStates[currentLevel] = (byte)(2 + stars - 1);
            }
            starsEarned += stars;
            // Example: 40 tiles, 6 targets, one double combo and a bonus of 2 give 40 + 30 + 10 +
            // 20 = 100.
            int points = GameCanvas.tilesCleared * 1 + GameCanvas.getTargetsHit() * 5 + GameCanvas.combo2Count * 10 + GameCanvas.combo3Count * 15 + GameCanvas.combo4Count * 20 + LevelController.bonusPoints * 10;
            DCTuxedo.recordScore(points);
            if (points > levelScores[currentLevel]) {
                levelScores[currentLevel] = points;
                int total = 0;
                for (int index = 0; index < levelScores.length; ++index) {
                    total += levelScores[index];
                }
                if (!unlocked) {
                    scoreBoard.submitScore(0, new int[]{total}, "");
                }
            }
        } else if (mode == 2 && (stars = GameCanvas.classifyValue(GameCanvas.getTargetsHit(), GameCanvas.roundTarget, GameCanvas.getTargetsTotal())) > 0) {
            levelStates[currentLevel] = 5;
        }
        alertTimer = -1;
        messageAnim = 0;
        messageState = 0;
        if (DCTuxedo.canUpgrade() && DCTuxedo.getUpgradeCost() <= score) {
            DCTuxedo.enterScene(20);
        } else {
            DCTuxedo.showLevelHint(stars);
            DCTuxedo.enterScene(13);
        }
        if (playerSprite != null) {
            playerSprite.play(2, -1, false);
        }
        moveDirection = -1;
    }

    /**
     * Shows at most one hint. First, once only, hint 105 when stars were earned and link 9 leads
     * to a type-2 entry other than 39. Else hint 95, or 94 on level 39, while level 1 is
     * uncleared. Else, once only, when score is 1 to 4, hint 96 with the stars still missing
     * (score 3 against cost 5 shows 2), starting the counter blink.
     */
    private static final void showLevelHint(int stars) {
        if (!shownHints[27] && stars != 0 && GameCanvas.entityData[currentLevel][9] != 0 && GameCanvas.entityData[GameCanvas.entityData[currentLevel][9]][4] == 2 && GameCanvas.entityData[currentLevel][9] != 39) {
            DCTuxedo.showMessage(Resources.getLocalizedText(105));
            DCTuxedo.openMessage();
            shownHints[27] = true;
            return;
        }
        if (levelStates[1] < 2) {
            if (currentLevel != 39) {
                DCTuxedo.showMessage(Resources.getLocalizedText(95));
            } else {
                DCTuxedo.showMessage(Resources.getLocalizedText(94));
            }
            DCTuxedo.openMessage();
            hintShown = true;
            return;
        }
        if (!shownHints[12] && score >= 1 && score < 5) {
            DCTuxedo.showMessage(Resources.replaceParameters(Resources.getLocalizedText(96), new String[]{Integer.toString(DCTuxedo.getUpgradeCost() - score)}));
            DCTuxedo.openMessage();
            shownHints[12] = true;
            alertTimer = 1;
        }
    }

    /**
     * Icon built from four frame sets, the first three the same; three ids use a different set for
     * the last one.
     */
    public static final Sprite createIcon(int id) {
        if (id != -1) {
            int lastFrame = id;
            if (id == 65661) {
                lastFrame = 65588;
            } else if (id == 131196) {
                lastFrame = 131198;
            } else if (id == 131160) {
                lastFrame = 65621;
            }
            return new Sprite(Sprite.loadFrameSet(new int[]{id, id, id, lastFrame}), false);
        }
        return null;
    }

    /**
     * Covers part of the screen in one colour, shrinking as amount grows from 0 to 256, with a
     * wave along the edge. Style 0 draws 5-pixel rows whose width goes from w at amount 0 to about
     * nothing at 256. Style 1 (mode 3) draws 4-pixel columns whose top moves down with amount. The
     * other modes only change the wave's start, step and size.
     */
    public static final void drawWipe(Graphics g, int amount, int mode) {
        int style = 0;
        int phase = 0;
        int amplitude = 20;
        int phaseStep = 3;
        if (mode == 1) {
            phaseStep = 2;
            amplitude = 40;
            phase = 256;
        } else if (mode == 2) {
            phaseStep = 10;
            amplitude = 10;
            phase = 24;
        } else if (mode == 3) {
            phase = 43;
            style = 1;
        } else if (mode == 4) {
            phaseStep = 2;
            amplitude = 14;
            phase = 18;
        }
        int w = screenWidth;
        int h = screenHeight;
        int angle = phase;
        g.setColor(5226992);
        switch (style) {
            case 0: {
                for (int y = 0; y < screenHeight; y += 5) {
                    angle += phaseStep;
                    g.fillRect(0, y, w - (amount * (w + (GameCanvas.sin(angle) * amplitude >> 10)) >> 8), 5);
                }
                break;
            }
            case 1: {
                for (int x = 0; x < screenWidth; x += 4) {
                    ++angle;
                    int top = amount * (h + (GameCanvas.sin(angle) * 60 >> 10)) >> 8;
                    g.fillRect(x, top, 4, h - top);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Map soft keys: 14 in scene 22; otherwise 9, plus 205 when standing on an enterable level,
     * the same test key 5 uses.
     */
    private static final void setMapSoftKeys() {
        Resources.clearSoftKeys();
        if (currentScene == 22) {
            Resources.setSoftKey(14, 0);
            return;
        }
        Resources.setSoftKey(9, 0);
        if (moveDirection == -1 && currentLevel < 39 && GameCanvas.entityData[currentLevel][4] > 0) {
            Resources.setSoftKey(205, 0);
        }
    }

    /**
     * Starts a walk or enters a level. Moves 0 to 3 use links 9, 7, 6 and 8 of the current entry
     * and walk with x decreasing, x increasing, y decreasing and y increasing. A walk needs the
     * player standing, a link, and either the current or the target level cleared. The player
     * starts from the current level's position, currentLevel switches to the target at once, and
     * update carries the position there.
     */
    private static final void moveCharacter(int move) {
        switch (move) {
            case 0: {
                if (moveDirection == -1 && GameCanvas.entityData[currentLevel][9] > 0 && (levelStates[currentLevel] >= 2 || levelStates[currentLevel] < 2 && levelStates[GameCanvas.entityData[currentLevel][9]] >= 2)) {
                    playerMapX = GameCanvas.entityData[currentLevel][0] << 16;
                    playerMapY = GameCanvas.entityData[currentLevel][1] << 16;
                    currentLevel = GameCanvas.entityData[currentLevel][9];
                    playerSprite.play(1, -1, false);
                    moveDirection = 3;
                    DCTuxedo.setMapSoftKeys();
                    DCTuxedo.startCameraMove(1024);
                    // When hint 94 or 95 is showing, its text changes to 94 after a link-9 walk
                    // and to 95 after a link-7 walk.
                    if (messageState != 0 && hintShown) {
                        DCTuxedo.showMessage(Resources.getLocalizedText(94));
                        return;
                    }
                }
                break;
            }
            case 1: {
                if (moveDirection == -1 && GameCanvas.entityData[currentLevel][7] > 0 && (levelStates[currentLevel] >= 2 || levelStates[currentLevel] < 2 && levelStates[GameCanvas.entityData[currentLevel][7]] >= 2)) {
                    playerMapX = GameCanvas.entityData[currentLevel][0] << 16;
                    playerMapY = GameCanvas.entityData[currentLevel][1] << 16;
                    currentLevel = GameCanvas.entityData[currentLevel][7];
                    playerSprite.play(0, -1, false);
                    moveDirection = 1;
                    DCTuxedo.setMapSoftKeys();
                    DCTuxedo.startCameraMove(1024);
                    if (messageState != 0 && hintShown) {
                        DCTuxedo.showMessage(Resources.getLocalizedText(95));
                        return;
                    }
                }
                break;
            }
            case 2: {
                if (moveDirection == -1 && GameCanvas.entityData[currentLevel][6] > 0 && (levelStates[currentLevel] >= 2 || levelStates[currentLevel] < 2 && levelStates[GameCanvas.entityData[currentLevel][6]] >= 2)) {
                    playerMapX = GameCanvas.entityData[currentLevel][0] << 16;
                    playerMapY = GameCanvas.entityData[currentLevel][1] << 16;
                    currentLevel = GameCanvas.entityData[currentLevel][6];
                    playerSprite.play(0, -1, false);
                    moveDirection = 0;
                    DCTuxedo.setMapSoftKeys();
                    DCTuxedo.startCameraMove(1024);
                    return;
                }
                break;
            }
            case 3: {
                if (moveDirection == -1 && GameCanvas.entityData[currentLevel][8] > 0 && (levelStates[currentLevel] >= 2 || levelStates[currentLevel] < 2 && levelStates[GameCanvas.entityData[currentLevel][8]] >= 2)) {
                    playerMapX = GameCanvas.entityData[currentLevel][0] << 16;
                    playerMapY = GameCanvas.entityData[currentLevel][1] << 16;
                    currentLevel = GameCanvas.entityData[currentLevel][8];
                    playerSprite.play(1, -1, false);
                    moveDirection = 2;
                    DCTuxedo.setMapSoftKeys();
                    DCTuxedo.startCameraMove(1024);
                    return;
                }
                break;
            }
            // Move 4 enters the level after hiding the message box: a cleared level shows scene 21
            // first, and any other loads play scene 1001.
            case 4: {
                if (moveDirection == -1 && currentLevel < 39 && GameCanvas.entityData[currentLevel][4] > 0) {
                    messageState = 0;
                    messageAnim = 0;
                    hintShown = false;
                    if (levelStates[currentLevel] >= 2) {
                        DCTuxedo.setNextScene(21);
                        return;
                    }
                    DCTuxedo.enterScene(1001);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Startup scene 24 takes one step per update, in tens: 0 screen size, 10 options, commands and
     * the helper, 20 sprite preload, 30 fonts, 40 menu scroll arrows, 60 text renderers, 80 base
     * assets and menu 1, 90 message box. The order matters: the renderers need the fonts, and menu
     * 1 and the message box need the renderers. At 100 the helper decides between scene 18 and
     * menu 1.
     */
    private static final void runStartupStep() {
        int step;
        if ((step = sceneState[1]) == 0) {
            screenWidth = Resources.getScreenWidth();
            screenHeight = Resources.getScreenHeight();
        } else if (step == 10) {
            DCTuxedo.loadOptions();
            DCTuxedo.defineCommands();
            dialog = Resources.getSharedHelper();
        } else if (step == 20) {
            try {
                Sprite.preloadAll();
            }
            catch (Exception ex) {
            }
        } else if (step == 30) {
            Resources.loadImage(65547);
            fonts = new Font[3];
            fonts[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
            fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
            fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
        } else if (step == 40) {
            short[] firstFrames = Sprite.loadFrames(131151);
            short[] secondFrames = Sprite.loadFrames(65647);
            Sprite firstArrow = new Sprite(new short[][]{firstFrames, secondFrames, null}, false);
            short[] thirdFrames = Sprite.loadFrames(131187);
            short[] fourthFrames = Sprite.loadFrames(131209);
            Menu.setScrollArrows(firstArrow, new Sprite(new short[][]{thirdFrames, fourthFrames, null}, false));
        } else if (step != 50) {
            if (step == 60) {
                textRenderers = new TextRenderer[4];
                Image fontImage = Resources.loadImage(65548);
                Image fontImage2 = Resources.loadImage(65549);
                try {
                    textRenderers[0] = new TextRenderer(fonts[0], 0);
                    textRenderers[1] = new TextRenderer(fonts[1], 0);
                    textRenderers[3] = new TextRenderer(fonts[1], -1);
                }
                catch (Exception ex) {
                }
                Menu.initRenderers(textRenderers[0], textRenderers[0], textRenderers[0]);
            } else if (step != 70) {
                if (step == 80) {
                    DCTuxedo.initAssets();
                } else if (step == 90) {
                    DCTuxedo.initMessage();
                }
            }
        }
        sceneState[1] += 10;
        if (sceneState[1] >= 100) {
            if (dialog.handleKeyEvent(2)) {
                fromSave = true;
                DCTuxedo.setNextScene(18);
                sceneState[6] = 0;
                sceneState[7] = 1;
                return;
            }
            DCTuxedo.openMenu(1);
        }
    }

    /**
     * Places the menu at column x with width w, from the top of the screen over its full height.
     */
    public static void setMenuBounds(Menu menu, int x, int y, int w, int h) {
        menu.setBounds(x, 0, w, screenHeight);
    }
}
