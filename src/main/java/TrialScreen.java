/*
 * Gates a trial version. The constructor reads packager settings for a link, a delay and a play
 * limit, and counts each launch in a one-byte record store. Each frame, updateScreen takes a key
 * code, builds its three menus on the first call (an intro with plays left, a status screen and a
 * final screen), shows the one at screenIndex and maps its selected command to a result.
 * handleKeyEvent lets key codes 2 and 4 choose which screen comes next. When enabled is false,
 * updateScreen returns 2 at once and getText returns null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TrialScreen implements Runnable {

	private Menu[] screens;

	Menu currentScreen;

	/**
	 * Index of the menu to show; set to 1 once the play limit is passed and to 2 when
	 * handleKeyEvent gets code 4.
	 */
	int screenIndex = 0;

	int ticks;

	/**
	 * Milliseconds, from packager property 10 given in seconds; stays 0 when the property is
	 * absent.
	 */
	int delayMillis;

	boolean finished;

	/**
	 * Launches counted so far, this one included; stays 0 when no play limit is set.
	 */
	private int playCount;

	/**
	 * Allowed launches from property 11; when it is 0 or absent, no launches are counted.
	 */
	private int maxPlays;

	private boolean linkEnabled;

	private String link;

	boolean enabled;

	public TrialScreen() {
		String value = null;
		this.link = (value = Resources.packagerProperties[9]);
		// Any link value, even "nolink", enables the trial flow; "nolink" only leaves out the link
		// command.
		this.enabled = this.link != null;
		if ("nolink".equals(value)) {
			this.linkEnabled = false;
		} else {
			this.linkEnabled = true;
		}
		if ((value = Resources.packagerProperties[10]) != null) {
			this.delayMillis = Integer.parseInt(value) * 1000;
		}
		if ((value = Resources.packagerProperties[11]) != null) {
			this.maxPlays = Integer.parseInt(value);
			if (this.maxPlays != 0) {
				// Count this launch in the persistent play counter
				byte[] record;
				if ((record = Resources.readRecord("pc")) != null) {
					this.playCount = record[0];
				} else {
					record = new byte[1];
				}
				// A stored 3 becomes 4 and is written back; the byte cast stores 127 plus one as
				// -128.
				record[0] = (byte) ++this.playCount;
				String storeName = "pc";
				GameMidlet.skipFrame = true;
				try {
					// The store is deleted and created again so it holds just this record; errors
					// from a missing store are ignored.
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception ignored) {
				}

				if (record != null) {
					try {
						RecordStore store;
						(store = RecordStore.openRecordStore(storeName, true))
								.addRecord(record, 0, record.length);
						store.closeRecordStore();
					} catch (Exception ignored) {
					}
				}

				// With maxPlays 5, the sixth launch makes playCount 6 and starts on screen 1.
				if (this.playCount > this.maxPlays) {
					this.screenIndex = 1;
				}
			}
		}
	}

	/**
	 * Returns true when it handled the code: 2 makes the record store read-only and goes back to
	 * screen 0, or to screen 1 once the limit is passed; 4 clears finished and moves to screen 2.
	 */
	public final boolean handleKeyEvent(int keyCode) {
		if (!this.enabled) {
			return false;
		} else if (keyCode == 2) {
			Resources.setRecordStoreWritable(false);
			if (this.playCount > this.maxPlays) {
				this.screenIndex = 1;
			} else {
				this.screenIndex = 0;
			}

			return true;
		} else if (keyCode == 4) {
			this.finished = false;
			this.screenIndex = 2;
			return true;
		} else {
			return false;
		}
	}

	public final int updateScreen(int key) {
		if (!this.enabled) {
			return 2;
		} else {
			int result = 0;
			boolean doExit = false;
			if (this.screens == null) {
				String introText = Resources.getLocalizedText(146);
				String statusText;
				if (this.maxPlays > 0) {
					// The remaining count treats this launch as still left: maxPlays 5 and
					// playCount 2 give 5 - 2 + 1 = 4.
					introText = introText + "\\n"
							+ Resources.replaceParameters(Resources.getLocalizedText(149),
									new String[] { ""
											+ (this.maxPlays - this.playCount + 1) });
					if (this.playCount > this.maxPlays) {
						statusText = Resources.getLocalizedText(148);
					} else {
						statusText = Resources.getLocalizedText(147);
					}
				} else {
					statusText = Resources.getLocalizedText(147);
				}
				String detailText;
				String finalText;
				// Without a link, the status and final screens share the same alternate text, and
				// the 24 command is not added.
				if (this.linkEnabled) {
					Resources.createSoftKey(24, 144, null, 0);
					detailText = statusText + "\\n" + Resources.getLocalizedText(150);
					finalText = Resources.getLocalizedText(153);
				} else {
					detailText = statusText + "\\n" + Resources.getLocalizedText(151);
					finalText = Resources.getLocalizedText(151);
				}

				this.screens = new Menu[3];
				this.screens[0] = GameMidlet.instance.createScreenState();
				this.screens[0].setLayout(1, 2, 0);
				this.screens[0].addTitle(Resources.getLocalizedText(145), null, 1);
				this.screens[0].addItem(1, 1, introText, (Image[]) null, 0);
				this.screens[0].setCommand(1, 0);
				this.screens[0].setSize(Resources.canvasInstance.getWidth(),
						Resources.canvasInstance.getHeight());
				this.screens[1] = GameMidlet.instance.createScreenState();
				this.screens[1].setLayout(1, 2, 0);
				this.screens[1].addTitle(Resources.getLocalizedText(145), null, 1);
				this.screens[1].addItem(1, 1, detailText, (Image[]) null, 0);
				if (this.linkEnabled) {
					this.screens[1].setCommand(24, 0);
				}

				// The commands carry the option codes handled below: 24 opens the link, 6 exits, and
				// 1 or 5 continue.
				this.screens[1].setCommand(6, 1);
				this.screens[1].setSize(Resources.canvasInstance.getWidth(),
						Resources.canvasInstance.getHeight());
				this.screens[2] = GameMidlet.instance.createScreenState();
				this.screens[2].setLayout(1, 2, 0);
				this.screens[2].addTitle(Resources.getLocalizedText(145), null, 1);
				this.screens[2].addItem(1, 1, finalText, (Image[]) null, 0);
				if (this.linkEnabled) {
					this.screens[2].setCommand(24, 0);
				}

				// Once the limit is passed, the final screen offers only exit (6); otherwise it
				// offers continue (5).
				if (this.playCount > this.maxPlays) {
					this.screens[2].setCommand(6, 1);
				} else {
					this.screens[2].setCommand(5, 1);
				}

				this.screens[2].setSize(Resources.canvasInstance.getWidth(),
						Resources.canvasInstance.getHeight());
			}

			// A screen made current waits one call before its selection is read.
			if (this.currentScreen != null
					&& this.currentScreen == this.screens[this.screenIndex]) {
				int[] selection;
				if ((selection = this.currentScreen.tick(key)) != null) {
					// The continue codes set finished and return 4; the link and exit codes return
					// 3 and close the app.
					if (selection[1] == 1) {
						this.finished = true;
						result = 4;
					} else if (selection[1] == 24) {
						GameMidlet.openUrl(this.link);
						result = 3;
						doExit = true;
					} else if (selection[1] == 5) {
						this.finished = true;
						result = 4;
					} else if (selection[1] == 6) {
						result = 3;
						doExit = true;
					}
				}
			} else {
				this.currentScreen = this.screens[this.screenIndex];
				this.currentScreen.reset();
			}

			// Any result resets the index and drops the menus, so the next run builds them again
			// with the current counts.
			if (result != 0) {
				this.screenIndex = 0;
				Resources.clearSoftKeys();
				this.currentScreen = null;
				this.screens = null;
			}

            if(doExit)
            {
                try {
                    // destroyApp is called with false, and its exceptions are ignored, so the
                    // result is still returned.
                    GameMidlet.instance.destroyApp(false);
                }
                catch(Exception exception) { }
            }
            return result;
            
		}
	}

	public final void draw(Graphics g) {
		if (this.currentScreen != null) {
			this.currentScreen.draw(g, 0, 0);
		}
	}

	public final void handleKey(int key, int type) {
		if (this.currentScreen != null) {
			this.currentScreen.handleKey(key, type);
		}
	}

	/**
	 * The main menu label of the trial entry, or null while the trial flow is disabled.
	 */
	public final String getText() {
		if (!this.enabled) {
			return null;
		}
		return Resources.getLocalizedText(152);
	}

	public final void run() {
	}
}
