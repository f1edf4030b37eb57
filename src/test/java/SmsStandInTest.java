import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 12 with the stand-in of stubs/: main menu item 105 (slot 7) shows the intro, going on shows
 * the form (phone number field and the game's text 26). Send with a typed number: MicroEmulator
 * opens org.microemu.cldc.sms.Connection for sms://, which writes the number and the text to the
 * output, and the screen says "sent". An empty number returns to the form, a number the stand-in
 * refuses (as a phone does "*") shows the failure screen, Cancel on the intro or form leaves.
 * One game for the class; each test starts and ends on the main menu.
 */
public class SmsStandInTest {

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void startOnTheMainMenu() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        GameHarness.start();
        assertTrue("main menu", GameHarness.toMainMenu());
    }

    /** Main menu item 105, then OK on the intro; returns the form once it is on the screen. */
    private static Form openForm() throws Exception {
        openIntro();
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("the form", GameHarness.waitFor(() -> GameHarness.current() instanceof Form && GameHarness.current().isShown(), 5000));
        Thread.sleep(500); // the canvas has been told it is hidden, as before a user's command
        return (Form) GameHarness.current();
    }

    private static void openIntro() throws Exception {
        assertTrue("main menu", GameHarness.toMainMenu());
        GameHarness.chooseMainMenuItem(7);
        assertTrue("intro", GameHarness.waitFor(() -> DCTuxedo.currentScene == 14, 5000) && shown(0, 5000));
    }

    /** Types the number into the form's phone field and chooses the form's command, as its soft key does. */
    private static void command(String field, String number) {
        ((TextField) GameHarness.field(SmsFormScreen.class, "phoneField")).setString(number);
        Displayable form = GameHarness.current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) GameHarness.field(SmsFormScreen.class, field), form);
    }

    /** Waits until the screen of that state is on the canvas, ready for its soft key. */
    private static boolean shown(int state, long timeoutMs) throws InterruptedException {
        return GameHarness.waitFor(() -> GameHarness.intField(SmsFormScreen.class, "state") == state
                && SmsFormScreen.currentScreen == ((Menu[]) GameHarness.field(SmsFormScreen.class, "menuScreens"))[state]
                && Resources.canvasInstance.isShown(), timeoutMs);
    }

    @Test(timeout = 30000)
    public void aMessageSentToATypedNumberReachesTheStandIn() throws Exception {
        Form form = openForm();
        assertEquals(2, form.size());
        assertSame(GameHarness.field(SmsFormScreen.class, "phoneField"), form.get(0));
        assertEquals(Resources.getLocalizedText(26), ((StringItem) form.get(1)).getText());
        command("sendCommand", "5551234");
        assertTrue("sent", shown(3, 10000));
        assertTrue(out.toString(), out.toString().contains("SMS stand-in: to sms://5551234: " + Resources.getLocalizedText(26)));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("OK: main menu", GameHarness.toMainMenu());
    }

    @Test(timeout = 30000)
    public void sendWithAnEmptyNumberReturnsToTheForm() throws Exception {
        Form form = openForm();
        int before = out.size();
        command("sendCommand", "");
        assertTrue("please enter a number", shown(5, 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("the form again", GameHarness.waitFor(() -> GameHarness.current() instanceof Form && GameHarness.current().isShown(), 5000));
        assertNotSame(form, GameHarness.current());
        assertFalse(out.toString(), out.toString().substring(before).contains("SMS stand-in"));
        command("cancelCommand", "");
        assertTrue("main menu", GameHarness.toMainMenu());
    }

    @Test(timeout = 30000)
    public void cancelOnTheIntroOrTheFormReturnsToTheMainMenu() throws Exception {
        openIntro();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("Back on the intro: main menu", GameHarness.toMainMenu());
        openForm();
        command("cancelCommand", "5551234");
        assertTrue("Cancel on the form: main menu", GameHarness.toMainMenu());
    }

    @Test(timeout = 30000)
    public void aNumberThePhoneRefusesShowsTheFailureScreen() throws Exception {
        openForm();
        int before = out.size();
        command("sendCommand", "555*1");
        assertTrue("failed", shown(4, 10000));
        assertFalse(out.toString(), out.toString().substring(before).contains("SMS stand-in"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("OK: main menu", GameHarness.toMainMenu());
    }
}
