/*
 * describe casts the inherited target to Formatter and returns its format result for a fresh
 * StringBuilder and the fixed value 5.
 */
package app.core;

public final class DescriptionFormatter extends FormatterBase {

    public DescriptionFormatter(Parser parser) {
        super(parser);
    }

    @Override
    public final String describe() throws PreallocatedException, ReadFailure {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = (Formatter) target;
        return formatter.format(sb, 5);
    }
}
