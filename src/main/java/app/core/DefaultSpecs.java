/*
 * Holds one default context loader and three retry policies, each built from its own resource
 * provider, with their numeric arguments passed through unchanged.
 */
package app.core;

public abstract class DefaultSpecs {
    public static final ContextLoader DEFAULT_SPEC = new ContextLoader(new ResourceLoader(DefaultSpecProvider.INSTANCE), null, 14);
    public static final RetryPolicy SPEC_SMALL = new RetryPolicy(new ResourceLoader(SmallSpecProvider.INSTANCE), 1, 12, null, 56);
    public static final RetryPolicy SPEC_MEDIUM = new RetryPolicy(new ResourceLoader(MediumSpecProvider.INSTANCE), 1, 31, null, 56);
    public static final RetryPolicy SPEC_LARGE = new RetryPolicy(new ResourceLoader(LargeSpecProvider.INSTANCE), 1, 7, null, 56);

    static {
        // Runs after the field initializers above and checks that the name provider yields a
        // non-null name.
        NullChecks.checkNotNull(SpecNameProvider.INSTANCE.getName(), "name");
    }
}
