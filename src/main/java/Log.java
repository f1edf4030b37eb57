/*
 * Debug output. Resources and LevelController report through it; nothing depends on it.
 * Everything goes to System.out, which MicroEmulator shows as its log.
 */
public final class Log {

    private Log() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** An assertion: the message is logged when the condition does not hold. */
    public static void log(boolean condition, String message) {
        if (!condition) {
            System.out.println("ASSERT: " + message);
        }
    }

    public static void log(Throwable e, String where) {
        System.out.println(where + ": " + e);
    }
}
