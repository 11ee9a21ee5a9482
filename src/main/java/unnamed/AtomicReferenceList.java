/*
 * Array-backed list of references that grows on demand: reads past the end give null, and a write
 * past the end allocates a larger atomic array, copies the old slots and then publishes it through
 * the volatile field. A negative index reaches the atomic array and throws
 * IndexOutOfBoundsException.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class AtomicReferenceList<T> {

    @NonNullValue
    private volatile AtomicReferenceArray<T> array;

    public AtomicReferenceList(int i) {
        this.array = new AtomicReferenceArray<>(i);
    }

    public final int size() {
        return this.array.length();
    }

    @NullableValue
    public final T get(int i) {
        AtomicReferenceArray<T> atomicReferenceArray = this.array;
        if (i < atomicReferenceArray.length()) {
            return atomicReferenceArray.get(i);
        }
        return null;
    }

    public final void set(int i, @NullableValue T t) {
        AtomicReferenceArray<T> atomicReferenceArray = this.array;
        int length = atomicReferenceArray.length();
        if (i < length) {
            atomicReferenceArray.set(i, t);
            return;
        }
        // grow to hold the index, at least doubling the current length
        AtomicReferenceArray<T> atomicReferenceArray2 = new AtomicReferenceArray<>(RangeUtils.coerceAtLeast(i + 1, length * 2));
        // Example: with length 4, set(9) allocates max(10, 8) = 10 slots; slots 0 to 3 are copied
        // and slots 4 to 8 stay null.
        for (int i2 = 0; i2 < length; i2++) {
            atomicReferenceArray2.set(i2, atomicReferenceArray.get(i2));
        }
        atomicReferenceArray2.set(i, t);
        this.array = atomicReferenceArray2;
    }
}
