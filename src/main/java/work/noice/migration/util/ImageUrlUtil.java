package work.noice.migration.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small parser helpers for inline image URL extraction/replacement in rich text.
 */
public final class ImageUrlUtil {

    /**
     * Group 1 is the whole URL. It may start with a scheme, "//", "/", "./" or "../", must end in
     * one of the listed extensions (any case, pdf included), and may carry a query up to
     * whitespace, a quote or an angle bracket. A parenthesis ends it, query included, so a CSS
     * url(...) gives only the address.
     */
    private static final Pattern IMAGE_URL_PATTERN = Pattern.compile(
            "(?i)(?!url\\()((?:(?:https?:)?//|/|\\./|\\.\\./)?[A-Za-z0-9._~!$&*+,;=:@%\\-/]+\\.(?:jpg|jpeg|png|gif|webp|svg|bmp|avif|heic|tiff|pdf)(?:\\?[^\\s\"'<>()]*)?)"
    );

    private ImageUrlUtil() {}

    /**
     * Extracts image-like URLs from text in document order and removes duplicates.
     */
    public static List<String> extractImageUrls(String text) {
        if (text == null || text.length() == 0) {
            return Collections.emptyList();
        }
        final Matcher matcher = IMAGE_URL_PATTERN.matcher(text);
        // Insertion order is kept and repeats are dropped, so the first occurrence sets a URL's
        // position.
        final Set<String> out = new LinkedHashSet<String>();
        while (matcher.find()) {
            final String url = matcher.group(1);
            if (url != null && url.length() > 0) {
                out.add(url);
            }
        }
        return new ArrayList<String>(out);
    }

    /**
     * Replaces source image URLs with destination URLs while preserving unmapped values.
     */
    public static String replaceImageUrls(String text, Map<String, String> urlMap) {
        if (text == null || text.length() == 0 || urlMap == null || urlMap.isEmpty()) {
            return text;
        }
        final Matcher matcher = IMAGE_URL_PATTERN.matcher(text);
        final StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            final String original = matcher.group(1);
            // The lookup uses the exact matched text. A URL that is not in the map is written back
            // unchanged.
            final String replacement = urlMap.get(original);
            // Quoted so that "$" and "\" in URLs are taken literally, not as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement != null ? replacement : original));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Derives a clean file name from an image URL.
     */
    public static String deriveFileName(String value) {
        if (value == null || value.length() == 0) {
            return "image.bin";
        }
        String path;
        try {
            // URI.create throws IllegalArgumentException on invalid syntax, such as spaces. The
            // raw value, query included, is then used instead, which is why "?" is stripped below.
            final URI uri = URI.create(value);
            path = uri.getPath();
        } catch (IllegalArgumentException ignored) {
            path = value;
        }
        // getPath is null for opaque URIs such as "mailto:x". A path ending in "/" has no file
        // name.
        if (path == null || path.trim().length() == 0 || path.endsWith("/")) {
            return "image.bin";
        }
        int slash = path.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < path.length()) {
            path = path.substring(slash + 1);
        }
        int question = path.indexOf('?');
        if (question >= 0) {
            path = path.substring(0, question);
        }
        if (path.length() == 0) {
            return "image.bin";
        }
        if (!path.contains(".")) {
            return path + ".bin";
        }
        return path;
    }
}
