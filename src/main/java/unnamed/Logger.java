package unnamed;

/**
 * The engine's log. Warnings and errors always go to standard error with their tag and level;
 * debug messages only when the system property "unnamed.logLevel" is set to their level or above.
 */
public class Logger {
    protected static Logger instance = new Logger();
    /**
     * Defaults to -1 when the property is unset, so no debug message of level 0 or above prints.
     */
    protected static int logLevel = Integer.getInteger("unnamed.logLevel", -1).intValue();

    public static Logger getInstance() {
        return instance;
    }

    protected static void print(String kind, String tag, int level, String msg) {
        System.err.println(kind + " [" + tag + "/" + level + "] " + msg);
    }

    public static void warn(String tag, int level, String msg) {
        print("WARNING", tag, level, msg);
    }

    public static void error(String tag, int level, String msg, Exception e) {
        // e is optional and only its toString is added, not a stack trace.
        print("ERROR", tag, level, msg + (e == null ? "" : ": " + e));
    }

    public static void debug(String tag, int level, String msg) {
        if (level <= logLevel) {
            print("DEBUG", tag, level, msg);
        }
    }
}
