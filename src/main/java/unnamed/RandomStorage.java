package unnamed;

import java.util.Random;

/** Holds one {@link Random} per thread. */
public final class RandomStorage extends ThreadLocal<Random> {
    RandomStorage() {
    }

    /**
     * Runs on a thread's first get, so each thread gets its own fresh Random.
     */
    @Override
    @NonNullValue
    protected Random initialValue() {
        return new Random();
    }
}
