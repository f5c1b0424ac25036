/*
 * At class load, builds a fixed collection holding one DefaultServiceProvider, converted into a
 * list through SequenceHelpers. Any Throwable while creating the provider is rethrown as
 * ServiceConfigurationError, which makes class initialization fail.
 */
package app.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

/**
 * Holds the {@link ServiceProvider} instances available to the app as {@link #providers}.
 */
public abstract class ServiceProviderHolder {
    public static final Collection providers;

    static {
        Iterator iterator;
        try {
            iterator = Arrays.asList(new ServiceProvider[]{new DefaultServiceProvider()}).iterator();
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }

        providers = (Collection) SequenceHelpers.toList(SequenceHelpers.fromIterator(iterator));
    }
}
