package app.core;

import java.util.List;
import java.util.Locale;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Links in chat answers: markdown links [label](url) are shown as their label and made clickable. */
public final class LinkUtils {
    /** Group 1 is the label, group 2 the target. */
    public static final Regex urlPattern = new Regex("\\[([^\\]\\n]*)\\]\\(([^)\\s]+)\\)");
    /** A label that starts with a scheme. */
    public static final Regex domainPattern = new Regex("^https?://", RegexOption.IGNORE_CASE);
    /** A label that looks like a web address. */
    public static final Regex tldCheck = new Regex("^(?:https?://)?(?:[a-z0-9-]+\\.)+[a-z]{2,63}(?:[/?#:]\\S*)?$", RegexOption.IGNORE_CASE);
    /** A well-formed host name. */
    public static final Regex domainCheck = new Regex("^(?:[a-z0-9-]{1,63}\\.)+[a-z0-9-]{2,63}$");

    private LinkUtils() {}

    /** The target if it is an http(s) link, else null (the markdown then stays as text). */
    public static String extractLink(String raw) {
        if (raw == null) return null;
        String url = raw.trim();
        String lower = url.toLowerCase(Locale.ROOT);
        return (lower.startsWith("https://") || lower.startsWith("http://")) && url.length() > lower.indexOf("//") + 2 ? url : null;
    }

    /** Lower-case host of a link, without scheme, user info, port, path, query or fragment. */
    public static String normalizeUrl(String url) {
        String s = url.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0) s = s.substring(0, i);
        }
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    public static void appendText(String text, StringBuilder sb, List<LinkSpan> links) {
        sb.append(text);
    }

    public static void appendLink(String label, String url, StringBuilder sb, List<LinkSpan> links) {
        int start = sb.length();
        sb.append(label);
        links.add(new LinkSpan(start, sb.length(), url));
    }
}
