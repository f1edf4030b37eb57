import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs DCTuxedo in MicroEmulator's Headless emulator inside the test JVM (surefire gives each test
 * class a fresh JVM, since the game's state is static), waits for game state and sends keys the
 * way the emulator's keypad does. A destroyed MIDlet cannot be restarted in the same JVM (Headless
 * shows its launcher instead and does not end the JVM), so a test that ends the game runs it in a
 * child JVM: runInChild.
 */
final class GameHarness {

    static final String[] ARGS = {"--rms", "memory", "--appclassloader", "system", "DCTuxedo"};

    /** MicroEmulator's default device: left and right soft keys, and the keypad digits. */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    private GameHarness() {
    }

    /** Starts the game; returns at once. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(ARGS), "headless-emulator");
        emulator.setDaemon(true);
        emulator.start();
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // state not built yet
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable on the emulator's screen, or null. */
    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key through the emulator's display, as its keypad does. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** From launch to the main menu: OK on the trial screen, Yes to sound, a key on the logo. */
    static boolean toMainMenu() throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            int scene = DCTuxedo.currentScene, menu = intField(DCTuxedo.class, "activeMenu");
            if (scene == 0 && menu == 2 && intField(DCTuxedo.class, "pendingMenu") == -1) {
                return true;
            }
            Thread.sleep(300);
            if (scene == DCTuxedo.currentScene && menu == intField(DCTuxedo.class, "activeMenu")
                    && (scene == 18 || scene == 2 || scene == 0 && menu == 1)) {
                press(scene == 2 ? FIRE : SOFT_LEFT);
            }
        }
        return false;
    }

    /** On the main menu: moves the focus to item idx and chooses it. */
    static void chooseMainMenuItem(int idx) throws InterruptedException {
        Menu main = ((Menu[]) field(DCTuxedo.class, "menus"))[2];
        for (int i = 0; i < 10 && main.selected != idx; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A static field of a game class, whatever its visibility. */
    static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(owner.getName() + "." + name, e);
        }
    }

    static int intField(Class<?> owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    /**
     * Runs scenario (a Runnable with a public no-argument constructor, in the test classpath) in a
     * child JVM after the game has been started there, and returns everything the child printed.
     * The child ends when the scenario returns or after timeoutMs.
     */
    static String runInChild(Class<? extends Runnable> scenario, long timeoutMs) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(classPath);
        command.add(GameHarness.class.getName());
        command.add(scenario.getName());
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = child.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                }
            } catch (Exception ignored) {
                // the child is gone
            }
        });
        reader.start();
        if (!child.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            child.destroyForcibly();
        }
        reader.join(5000);
        return output.toString("UTF-8");
    }

    /** Child JVM entry of runInChild: starts the game, runs the scenario named by args[0], exits. */
    public static void main(String[] args) throws Exception {
        start();
        ((Runnable) Class.forName(args[0]).getDeclaredConstructor().newInstance()).run();
        System.exit(0);
    }
}
