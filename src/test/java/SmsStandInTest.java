import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 12 with the stand-in of stubs/: main menu item 105 (slot 7), go on from the intro, type a
 * number in the form and Send: MicroEmulator opens org.microemu.cldc.sms.Connection for sms://,
 * which writes the number and the game's text (text 26) to the output, and the screen says "sent".
 */
public class SmsStandInTest {

    @Test(timeout = 90000)
    public void aMessageSentToATypedNumberReachesTheStandIn() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        GameHarness.start();
        assertTrue("main menu", GameHarness.toMainMenu());
        GameHarness.chooseMainMenuItem(7);
        assertTrue("scene 14", GameHarness.waitFor(() -> DCTuxedo.currentScene == 14, 5000));
        Thread.sleep(300);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Send only once the form is on the screen and the canvas has been told so, as a user would.
        assertTrue("the form", GameHarness.waitFor(() -> GameHarness.current() instanceof Form && GameHarness.current().isShown(), 5000));
        Thread.sleep(500);
        ((TextField) GameHarness.field(SmsFormScreen.class, "phoneField")).setString("5551234");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
                (Command) GameHarness.field(SmsFormScreen.class, "sendCommand"), GameHarness.current());
        assertTrue("sent", GameHarness.waitFor(() -> GameHarness.intField(SmsFormScreen.class, "state") == 3, 10000));
        assertTrue(out.toString(), out.toString().contains("SMS stand-in: to sms://5551234: " + Resources.getLocalizedText(26)));
        assertEquals(Resources.canvasInstance, GameHarness.current());
    }
}
