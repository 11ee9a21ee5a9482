/*
 * Repeatable postcondition annotation for methods, kept at runtime; each use names a qualifier
 * class, an expected boolean result and its expressions.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PostconditionMarker
@Repeatable(RepeatableMarker.RepeatableContainer.class)
@Target({ElementType.METHOD})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface RepeatableMarker {

    public Class<? extends Annotation> qualifier();
    public boolean result();
    public String[] expression();

    @Target({ElementType.METHOD})
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @PostconditionMarker
    @interface RepeatableContainer {
        // Holds the uses when one method carries several; the compiler wraps them here.
        public RepeatableMarker[] value();
    }

}
