package app.core;

import java.util.regex.Pattern;

/**
 * Compiles the pattern for ${...} template variables.
 */
public abstract class TemplateConstants {
    public static final int DEFAULT_VALUE = 0x00;

    static {
        // The match is lazy up to the first }, so ${a}${b} gives two matches.
        Pattern.compile("\\$\\{(.*?)\\}");
    }
}
