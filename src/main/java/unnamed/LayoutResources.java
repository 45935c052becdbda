package unnamed;

/**
 * The same log as Logger, under the names the query and field code uses.
 */
public class LayoutResources extends Logger {
    protected static LayoutResources resources = new LayoutResources();

    public static LayoutResources getInstance() {
        return resources;
    }

    public static LayoutResources defaults() {
        return resources;
    }

    /**
     * Prints only when the logLevel property is at level or above, as Logger.debug does.
     */
    public static void log(String tag, int level, String msg) {
        debug(tag, level, msg);
    }

    /**
     * Errors logged here never carry an exception, so only the message prints.
     */
    public static void error(String tag, int level, String msg) {
        error(tag, level, msg, null);
    }
}
