/*
 * Runs the game as a MIDlet whose run() does one step per call and queues itself again with
 * Display.callSerially until paused or quitting. The first call loads packager properties from
 * resource "p", builds the language tables, picks the start language and sets state 2. Each later
 * call measures the frame time, advances the TrialScreen delay, calls update and refreshes the
 * screen. The first startApp starts a GameCanvas thread and later calls go through wake. pauseApp
 * and destroyApp set flags that stop the queuing, and run finishes the shutdown once quitting is
 * set.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * showScreen, openUrl and the trial-delay transition in run all dereference this, so it must
     * be set before they run.
     */
    static GameMidlet instance;
    /**
     * Set by destroyApp; once true, run stops queuing itself and performs the shutdown.
     */
    public boolean quitting;

    private long lastTime;
    /**
     * Ring buffer of the last 8 raw frame durations; frameIdx is the next slot to overwrite,
     * wrapped with & 7.
     */
    private int frameIdx;
    private int[] frameTimes;
    /**
     * Sum of the buffer entries each capped at 500, kept in step by subtracting an entry's capped
     * value before it is overwritten.
     */
    private int frameSum;

    private boolean initialized;
    private boolean destroyed;
    private boolean paused;
    /**
     * Set by wake and consumed by the next run, which calls setState(1) and clears paused.
     */
    private boolean resumePending;

    private static int startCount;

    public void run()
    {
        try {
            if (!initialized)
            {
                frameTimes = new int[8];
                initTiming();
                // Makes the first frame skip the trial timer, whose last frame time would
                // otherwise be a seeded value.
                GameMidlet.skipFrame = true;
                Resources.packagerProperties = new String[15];
                // resource "p" holds (1-based index byte, UTF string) records until end of stream
                try
				{
                    DataInputStream is = new DataInputStream(Resources.canvasInstance.getClass().getResourceAsStream("p"));
                    try
					{
					    while (true)
						{
						    // The byte is 1-based, so 1..15 fills slots 0..14; any exception, such
						    // as a missing resource or an index outside that range, is swallowed
						    // and keeps the slots read so far.
						    int n = is.readByte();
						    Resources.packagerProperties[n - 1] = is.readUTF();
						}
					}
					catch (EOFException eof)
					{
                        is.close();
					}
				}
				catch (Exception ex)
				{
				}
                int pairCount = 0;
                Vector languageTexts = new Vector();
                String languageName;
                // Probes languageIndex 0, 1, 2, ... until getLocalizedText(1) returns null; with
                // two languages, pairCount ends at 2 and the vector holds 6 strings.
                while(true)
                {
                    Resources.languageIndex = pairCount;
                    languageName = Resources.getLocalizedText(1);
                    if(languageName != null){
                        pairCount++;
                        languageTexts.addElement(Resources.getLocalizedText(0));
                        languageTexts.addElement(languageName);
                        languageTexts.addElement(Resources.getLocalizedText(46));
						continue;
					}
                    if(languageName == null){
                        Resources.languageInfo = new String[pairCount][2];
                        Resources.languageNames = new String[pairCount];
                        int dataIndex = 0;
                        int startKeyIdx = 0;
                        for(int i = 0; i < pairCount; i++){
                            // Read back in the order the triple was added: getLocalizedText(0),
                            // getLocalizedText(1), getLocalizedText(46).
                            Resources.languageInfo[i][0] = (String) languageTexts.elementAt(dataIndex++);
                            Resources.languageNames[i] = (String) languageTexts.elementAt(dataIndex++);
                            // packagerProperties[6] chooses the starting language; if nothing
                            // matches, or it is null, index 0 is used.
                            if(Resources.languageNames[i].equals(Resources.packagerProperties[6])){
                                startKeyIdx = i;
							}
                            Resources.languageInfo[i][1] = (String) languageTexts.elementAt(dataIndex++);
						}
                        // Probing left languageIndex at pairCount, one past the last language, so
                        // it must be reset here.
                        Resources.languageIndex = startKeyIdx;
                        Resources.softKeyTable = new Hashtable();
                        Resources.leftSoftKeyId = -1;
                        Resources.rightSoftKeyId = -1;
                        Resources.labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        this.setState(2);
                        this.initialized = true;
                        break;
					}
				}
			}
            else if (this.resumePending)
            {
		        this.setState(1);
                this.paused = false;
                this.resumePending = false;
                Resources.refreshScreen();
			}
            if (!this.paused && !this.quitting)
            {
                GameMidlet a2 = this;
                long a_11;
                // rolling average over the last 8 frame durations, each capped at 500 ms
                int i = (int)((a_11 = GameCanvas.currentTimeIfRunning()) - a2.lastTime);
                a2.lastTime = a_11;
                a2.frameSum -= Math.min(a2.frameTimes[a2.frameIdx],500);
                a2.frameSum += Math.min(i,500);
                a2.frameTimes[a2.frameIdx] = i;
                a2.frameIdx = a2.frameIdx + 1 & 7;
                i =  a2.frameSum >> 3;
                if(!skipFrame){
                    TrialScreen ll = Resources.getSharedHelper();
                    int a1 = this.currentFrameTime();
                    // A delay of 0 disables the timer; once accumulated ticks exceed it, the
                    // helper switches to screen 1 and the state becomes 5.
                    if(ll.finished && ll.delayMillis != 0){
                        ll.ticks += a1;
                        if(ll.ticks > ll.delayMillis){
                            ll.screenIndex = 1;
                            ll.finished = false;
                            instance.setState(4 + 1);
						}
					}
				}
                skipFrame = false;
                this.update(i);
                Resources.refreshScreen();
			}
            // A frame of well under 1 ms averages to 0 and no timer would advance: give each
            // frame at least 10 ms.
            Thread.sleep(10);
		}
		catch (Exception ex)
		{
		}
        finally
		{
            // Sits in finally so an exception in one step does not end the loop.
            if (!this.quitting && !this.paused)
            {
                Display.getDisplay(this).callSerially(this);
            }
		}
        // destroyed is true only after destroyApp(true), which already called setState(3), so this
        // shutdown runs only for a non-forced quit.
        if (this.quitting && !this.destroyed)
        {
            Resources.stopSoundEffect();
            Resources.stopMusic();
            this.setState(3);
            this.notifyDestroyed();
        }
	}

    public void destroyApp(boolean unconditional)
	{
		Resources.stopSoundEffect();
		Resources.stopMusic();
		// With false, destroyed stays false and the next run does setState(3) and notifyDestroyed
		// itself.
		this.destroyed = unconditional;
		this.quitting = true;
		if (unconditional)
		{
			this.setState(3);
			return;
		}
	}

    public void pauseApp()
	{
		// Setting paused stops run from queuing itself; the check makes repeated calls harmless.
		if (!this.paused)
		{
			Resources.pauseMusic();
			Resources.stopSoundEffect();
			this.setState(0);
			this.paused = true;
		}
	}

    public void startApp()
	{
		// The first start creates the canvas thread; every later start is a resume.
		if (startCount == 0)
		{
			GameCanvas canvas = new GameCanvas(this);
			new Thread(canvas).start();
			startCount += 1;
			return;
		}
		this.wake();
	}

    public abstract void paint(Graphics g);

    public abstract void update(int ticks);

    public abstract void onKey(int oldAction, int newAction);

    public abstract void setState(int state);

    public abstract String[][] getMenuItems();

    public abstract String getMenuLabel(int index);

    public Menu createScreenState()
	{
		return new Menu();
	}

    /**
     * Seeds all 8 slots with 40, so the first averages come out as 320 >> 3 = 40.
     */
    public void initTiming()
    {
        this.lastTime = GameCanvas.currentTimeIfRunning();
        this.frameIdx = 0;
        for (int i = 0; i < 8; i++)
        {
            this.frameTimes[i] = 40;
        }
        this.frameSum = 320;
    }

    /**
     * frameIdx has already advanced past the newest entry, so this reads the previous slot,
     * wrapping 0 to 7; the value is raw, not capped.
     */
    public final int currentFrameTime()
    {
        int i;
        if ((i = this.frameIdx - 1) < 0)
        {
            i = 7;
        }
        return this.frameTimes[i];
    }

    public static void showScreen(Displayable d)
    {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * Returns true when platformRequest does not throw, and then starts a non-forced quit.
     */
    public static boolean openUrl(String url)
	{
        boolean opened = true;
        try
        {
            instance.platformRequest(url);
            instance.destroyApp(false);
        }
        catch(Exception ex)
        {
            opened = false;
        }
        return opened;
	}

    /**
     * Resets lastTime so the pause is not counted as a frame, and queues run only when the loop is
     * not already running, which keeps it to a single chain.
     */
    public final void wake()
    {
        if (this.initialized)
        {
            this.lastTime = System.currentTimeMillis();
            this.resumePending = true;
            if (!this.paused)
            {
                return;
            }
        }
        Display.getDisplay(this).callSerially(this);
    }

    static
    {
        startCount = 0;
    }

    static boolean skipFrame;
}
