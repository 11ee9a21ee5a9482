/*
 * Holds the I/O parallelism property name and returns the I/O dispatcher; neither method reads its
 * dispatchers argument, and useDirectly does nothing.
 */
package unnamed;

public final class CoroutinesConfig {

    @NonNullValue
    public static final String PARALLELISM_PROPERTY_NAME = "kotlinx.coroutines.io.parallelism";

    @DeprecatedApi(level = DeprecationSeverity.HIDDEN, message = "Should not be used directly")
    public static void useDirectly(CoroutineDispatchers dispatchers) {
    }

    public static final TaskDispatcher getDefaultDispatcher(CoroutineDispatchers dispatchers) {
        return CoroutineDispatchers.io();
    }
}
