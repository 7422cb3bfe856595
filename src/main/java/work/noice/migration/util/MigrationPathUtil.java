/*
 * Normalizes site paths and derives node names for migration. normalizePath yields a path that
 * starts with one slash, has no repeated or trailing slashes, and drops a trailing .htm, .html,
 * .php, .asp, .aspx or .jsp. joinPaths normalizes both sides first and relies on those guarantees.
 * safeNodeName works on its own.
 */
package work.noice.migration.util;

import java.util.regex.Pattern;

/**
 * Shared path and node naming helpers for migration planning/apply flows.
 */
public final class MigrationPathUtil {

    private static final String DEFAULT_PATH = "/";
    private static final Pattern MULTI_SLASH = Pattern.compile("/{2,}");
    private static final Pattern INVALID_NODE_NAME = Pattern.compile("[^a-zA-Z0-9._-]");

    private MigrationPathUtil() {}

    public static String normalizePath(String input) {
        if (input == null || input.trim().length() == 0) {
            return DEFAULT_PATH;
        }
        String path = input.trim().replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = MULTI_SLASH.matcher(path).replaceAll("/");
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The root "/" keeps its form. "a//b/index.html/" becomes "/a//b/index.html/", then
        // "/a/b/index.html/", then "/a/b/index.html", and finally "/a/b/index".
        if (path.length() > 1) {
            path = path.replaceAll("\\.html?$", "");
            path = path.replaceAll("\\.php$", "");
            path = path.replaceAll("\\.aspx?$", "");
            path = path.replaceAll("\\.jsp$", "");
        }
        return path;
    }

    public static String joinPaths(String left, String right) {
        final String safeLeft = normalizePath(left);
        final String safeRight = normalizePath(right);
        if (DEFAULT_PATH.equals(safeRight)) {
            return safeLeft;
        }
        if (DEFAULT_PATH.equals(safeLeft)) {
            return safeRight;
        }
        // A right side already under the left one is taken as complete, so joining "/site" and
        // "/site/about" gives "/site/about", not a doubled prefix.
        if (safeRight.startsWith(safeLeft + "/")) {
            return safeRight;
        }
        // A normalized path always starts with "/", so "/site" and "about" join to "/site/about".
        if (safeRight.startsWith("/")) {
            return safeLeft + safeRight;
        }
        return safeLeft + "/" + safeRight;
    }

    public static String safeNodeName(String input) {
        if (input == null || input.trim().length() == 0) {
            return "node";
        }
        String name = input.trim();
        // Backslashes become underscores before the invalid-character pass, so they never turn
        // into dashes.
        name = name.replaceAll("\\\\", "_");
        name = INVALID_NODE_NAME.matcher(name).replaceAll("-");
        name = name.replaceAll("--+", "-");
        while (name.startsWith("-")) {
            name = name.substring(1);
        }
        while (name.endsWith("-")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.length() == 0) {
            return "node";
        }
        // Truncation to 80 characters happens after dash trimming, so a cut name may end in a
        // dash. "My Page!" becomes "My-Page-" and then "My-Page".
        if (name.length() > 80) {
            return name.substring(0, 80);
        }
        return name;
    }
}
