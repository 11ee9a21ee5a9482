/*
 * Supplies the delegating random source with this thread's Random from its thread-local storage,
 * and fails the null check if storage yields null.
 */
package unnamed;

import java.util.Random;

public final class RandomHolder extends DelegatingRandom {

    @NonNullValue
    private final RandomStorage implStorage = new RandomStorage();

    @Override
    @NonNullValue
    public Random getRandom() {
        Object obj = this.implStorage.get();
        NullChecks.checkNotNullValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
