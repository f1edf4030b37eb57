import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Trial gate shown before play. Screen 0 is the intro, screen 1 is used once the play limit is
 * exceeded, and screen 2 is the closing screen.
 */
public final class TrialScreen implements Runnable {

	private Menu[] screens;

	Menu currentScreen;

	int screenIndex = 0;

	int ticks;

	int delayMillis;

	boolean finished;

	private int playCount;

	private int maxPlays;

	private boolean linkEnabled;

	private String link;

	boolean enabled;

	public TrialScreen() {
		// A null link disables the whole trial flow. The value "nolink" keeps the flow but hides
		// the link option.
		String value = null;
		this.link = (value = Assets.settings[9]);
		this.enabled = this.link != null;
		if ("nolink".equals(value)) {
			this.linkEnabled = false;
		} else {
			this.linkEnabled = true;
		}
		if ((value = Assets.settings[10]) != null) {
			// The setting is in seconds, so "3" gives 3000.
			this.delayMillis = Integer.parseInt(value) * 1000;
		}
		if ((value = Assets.settings[11]) != null) {
			this.maxPlays = Integer.parseInt(value);
			// A limit of 0 means unlimited plays, and the stored counter is left untouched.
			if (this.maxPlays != 0) {
				// Count this launch in the persistent play counter
				byte[] record;
				if ((record = Assets.readRecord("pc")) != null) {
					this.playCount = record[0];
				} else {
					record = new byte[1];
				}
				record[0] = (byte) ++this.playCount;
				String storeName = "pc";
				GameMidlet.skipFrame = true;
				try {
					// The store is deleted and recreated so it always holds exactly one record,
					// the latest count.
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

				// With a limit of 3, the fourth launch starts on the limit screen.
				if (this.playCount > this.maxPlays) {
					this.screenIndex = 1;
				}
			}
		}
	}

	/**
	 * Key 2 resumes and returns to the screen matching the play count. Key 4 jumps to the closing
	 * screen. Returns true only when the key was consumed.
	 */
	public final boolean handleKeyEvent(int keyCode) {
		if (!this.enabled) {
			return false;
		} else if (keyCode == 2) {
			Assets.setPaused(false);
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

	/**
	 * Returns 0 while showing, 4 to continue into the game, 3 when the app is being closed, and 2
	 * when disabled.
	 */
	public final int updateScreen(int key) {
		if (!this.enabled) {
			return 2;
		} else {
			int result = 0;
			boolean doExit = false;
			if (this.screens == null) {
				String introText = Assets.getText(146);
				String statusText;
				if (this.maxPlays > 0) {
					// Remaining plays include this one: a limit of 5 with a count of 1 shows 5.
					introText = introText + "\\n"
							+ Assets.format(Assets.getText(149),
									new String[] { ""
											+ (this.maxPlays - this.playCount + 1) });
					if (this.playCount > this.maxPlays) {
						statusText = Assets.getText(148);
					} else {
						statusText = Assets.getText(147);
					}
				} else {
					statusText = Assets.getText(147);
				}
				String detailText;
				String finalText;
				if (this.linkEnabled) {
					Assets.drawNotice(24, 144, null, 0);
					detailText = statusText + "\\n" + Assets.getText(150);
					finalText = Assets.getText(153);
				} else {
					detailText = statusText + "\\n" + Assets.getText(151);
					finalText = Assets.getText(151);
				}

				this.screens = new Menu[3];
				this.screens[0] = GameMidlet.instance.createScreenState();
				this.screens[0].setLayout(1, 2, 0);
				this.screens[0].setTitle(Assets.getText(145), null);
				this.screens[0].addItem(1, 1, introText, (Image[]) null, 0);
				this.screens[0].itemParams[0] = 1;
				this.screens[0].setSize(Assets.background.getWidth(),
						Assets.background.getHeight());
				this.screens[1] = GameMidlet.instance.createScreenState();
				this.screens[1].setLayout(1, 2, 0);
				this.screens[1].setTitle(Assets.getText(145), null);
				this.screens[1].addItem(1, 1, detailText, (Image[]) null, 0);
				if (this.linkEnabled) {
					this.screens[1].itemParams[0] = 24;
				}

				// itemParams carry the option codes handled below: 24 opens the link, 6 exits, and
				// 1 or 5 continue.
				this.screens[1].itemParams[1] = 6;
				this.screens[1].setSize(Assets.background.getWidth(),
						Assets.background.getHeight());
				this.screens[2] = GameMidlet.instance.createScreenState();
				this.screens[2].setLayout(1, 2, 0);
				this.screens[2].setTitle(Assets.getText(145), null);
				this.screens[2].addItem(1, 1, finalText, (Image[]) null, 0);
				if (this.linkEnabled) {
					this.screens[2].itemParams[0] = 24;
				}

				// Over the limit, the closing screen only offers exit (6); otherwise it offers
				// continue (5).
				if (this.playCount > this.maxPlays) {
					this.screens[2].itemParams[1] = 6;
				} else {
					this.screens[2].itemParams[1] = 5;
				}

				this.screens[2].setSize(Assets.background.getWidth(),
						Assets.background.getHeight());
			}

			// A screen is entered on one call and only takes input from the next, so the first
			// call after a switch returns 0.
			if (this.currentScreen != null
					&& this.currentScreen == this.screens[this.screenIndex]) {
				int[] selection;
				if ((selection = this.currentScreen.handleInput(key)) != null) {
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
				this.currentScreen.enter();
			}

			// Any result tears the screens down, so the next run rebuilds them and starts again at
			// screen 0.
			if (result != 0) {
				this.screenIndex = 0;
				Assets.clearScreen();
				this.currentScreen = null;
				this.screens = null;
			}

            if(doExit)
            {
                try {
                    GameMidlet.instance.destroyApp(false);
                }
                catch(Exception exception) { }
            }
            return result;
            
		}
	}

	public final void run() {
	}
}
