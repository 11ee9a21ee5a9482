/*
 * Predicate over Strings whose test casts its argument and hands it to a static check on
 * IntentSanitizer.Builder; and, negate and or build combined predicates through PredicateDefaults.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * {@link Predicate} that checks Strings through {@link IntentSanitizer.Builder}.
 */
public final class SanitizerPredicate implements Predicate {

    @Override
    public Predicate and(Predicate other) {
        return PredicateDefaults.and(this, other);
    }

    @Override
    public Predicate negate() {
        return PredicateDefaults.negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return PredicateDefaults.or(this, other);
    }

    @Override
    public final boolean test(Object value) {
        // A non-String argument makes this cast throw ClassCastException.
        return IntentSanitizer.Builder.OooO00o((String) value);
    }
}
