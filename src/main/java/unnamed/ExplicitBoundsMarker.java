/*
 * Qualifier annotation kept at runtime for type uses and type parameters, applicable to explicit
 * lower and upper bounds, defaulting to lower bounds, with two listed supertypes.
 */
package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SupertypesMarker({PrimarySupertype.class, AlternateSupertype.class})
@ApplicableLocations({BoundLocation.EXPLICIT_LOWER_BOUND, BoundLocation.EXPLICIT_UPPER_BOUND})
@Documented
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@DefaultLocation(BoundLocation.LOWER_BOUND)
@QualifierMarker
public @interface ExplicitBoundsMarker {
}
